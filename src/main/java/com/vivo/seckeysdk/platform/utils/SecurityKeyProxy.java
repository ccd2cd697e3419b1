/*
 * Implements SecurityKeyApi by packing each request into one reflective call of a keystore-side
 * operate method and converting the reply into this package's VivoSecurityKeyResult. The
 * constructor picks the route by platform level: up to Android 8.1 it takes the system KeyStore
 * singleton and its binder field, and on later releases it instantiates a platform service proxy
 * class by name. init must run first to store the context and package name. Each operation then
 * reads the app's first signing public key as Base64, checks input size, and passes operation and
 * key-type codes with the data. Problems surface as result code -201 for rejected input or -1000
 * for an unrecognized reply.
 */
package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.platform.SecurityKeyApi;
import com.vivo.seckeysdk.utils.HashUtil;
import com.vivo.seckeysdk.utils.ReflectionUtils;
import com.vivo.seckeysdk.utils.SecurityKeyLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public final class SecurityKeyProxy implements SecurityKeyApi {

    /**
     * context
     */
    private Context context = null;

    /**
     * 包名
     */
    private String packageName = null;

    /**
     * Receiver for the reflective calls: the KeyStore singleton on older platforms, otherwise a
     * newly built instance of the class named in keystoreClassName.
     */
    private Object keystoreService = null;
    /**
     * Class against which method names are resolved; it starts empty and is set by the
     * constructor.
     */
    private String keystoreClassName = "";

    /**
     * 签名公钥 hash
     */
    private String packageHash = "";

    /**
     * keystore binder
     */
    private Object keystoreBinder = null;

    /**
     * Only ordinals are sent, so declaration order is the code table: NONE 0, ENCRYPT 1, DECRYPT
     * 2, SIGN 3, VERIFY 4, UPDATE 5, GET_UNIQUE_ID 7, EXPORT_KEY 10. Reordering or inserting
     * constants changes the codes sent.
     */
    public enum OperateType {
        NONE,
        ENCRYPT,
        DECRYPT,
        SIGN,
        VERIFY,
        UPDATE,
        UPDATE_WITH_NAME,
        GET_UNIQUE_ID,
        WRITE_SFS,
        READ_SFS,
        EXPORT_KEY,
        END
    }

    /**
     * Ids and ordinals agree for NONE, EK and SK but differ for VK (id 4, ordinal 3) and END (id
     * 5, ordinal 4), so the code sent depends on whether a caller uses getId() or ordinal().
     */
    public enum KeyType {
        /**
         * 无
         */
        NONE(0),
        /**
         * 加密密钥
         */
        EK(1),
        /**
         * 签名密钥
         */
        SK(2),
        /**
         * 校验密钥
         */
        VK(4),
        END(5);

        private int id;

        KeyType(int id) {
            this.id = id;
        }

        final int getId() {
            return id;
        }
    }

    /**
     * Sent by ordinal, so AES is 1 and RSA is 2; the same ordinals select the size limits in
     * encryptOperation and decryptOperation.
     */
    public enum EncryptType {
        NONE,
        AES,
        RSA,
        END
    }

    public SecurityKeyProxy() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            keystoreClassName = "android.security.KeyStore";
            keystoreService = ReflectionUtils.invokeStatic("android.security.KeyStore", "getInstance",
                    new Class[0], new Object[0]);
            // The binder is read from the KeyStore instance. invokeKeystore uses it as the
            // receiver on this route, while getKeystoreUniqueId uses keystoreService on both
            // routes; on newer platforms keystoreBinder stays null.
            keystoreBinder = ReflectionUtils.getStaticField(keystoreClassName, keystoreService, "mBinder");
        } else {
            keystoreClassName = "com.vivo.services.cipher.utils.SecurityKeyProxy";
            keystoreService = ReflectionUtils.newInstance("com.vivo.services.cipher.utils.SecurityKeyProxy");
        }
    }

    @Override
    public final String getKeystoreUniqueId() {
        // A null reply becomes an empty string rather than null.
        Object obj = ReflectionUtils.invokeMethod(keystoreClassName,
                "vivoKeystoreGetUniqueID", keystoreService, new Class[0], new Object[0]);
        return obj == null ? "" : (String) obj;
    }

    @Override
    public final VivoSecurityKeyResult decrypt(int timeout, int keyVersion, byte[] cipherText) {
        // AES decryption passes the encryption key id, 1.
        return decryptOperation(timeout, EncryptType.AES.ordinal(), KeyType.EK.getId(), keyVersion, cipherText);
    }

    @Override
    public final VivoSecurityKeyResult decryptRsa(int timeout, int keyVersion, byte[] cipherText) {
        // RSA decryption passes KeyType.SK's id, 2, as the key type.
        return decryptOperation(timeout, EncryptType.RSA.ordinal(), KeyType.SK.getId(), keyVersion, cipherText);
    }

    /**
     * Prefers the name stored by init, which for the "android" package carries the caller's class
     * suffix. It falls back to the context's package name, and returns null when there is no
     * context.
     */
    private String resolvePackageName() {
        if (packageName != null) {
            return packageName;
        }

        return context != null ? context.getPackageName() : null;
    }

    /**
     * Reads this app's own package, not a remote caller's, and Base64-encodes the public key of
     * its first signature. Base64.DEFAULT inserts line breaks and a trailing newline, and that
     * exact text is both sent and hashed. Returns null with no context, no signature or any lookup
     * error.
     */
    private String getPublicKeyBase64() {
        if (context == null) {
            SecurityKeyLogger.logWarning("SecurityKeyProxy", "SecurityKeyContext is null");
            return null;
        }
        String pkgName = context.getPackageName();
        String key = null;
        PackageManager pm = context.getPackageManager();
        if (pkgName == null || pm == null) {
            return key;
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures.length > 0) {
                PublicKey publicKey = (PublicKey) ReflectionUtils.invokeMethodOn(Signature.class, "getPublicKey",
                        packageInfo.signatures[0], new Class[0], new Object[0]);
                if (publicKey != null) {
                    key = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            SecurityKeyLogger.logError("SecurityKeyProxy", "NameNotFoundException", e);
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKeyProxy", "Exception", e);
        }
        return key;
    }

    @Override
    public final VivoSecurityKeyResult encrypt(int timeout, byte[] plainText) {
        return encryptOperation(timeout, EncryptType.AES.ordinal(), KeyType.EK.getId(), plainText);
    }

    @Override
    public final VivoSecurityKeyResult encryptRsa(int timeout, byte[] plainText) {
        return encryptOperation(timeout, EncryptType.RSA.ordinal(), KeyType.VK.getId(), plainText);
    }

    /**
     * Returns -201 before any keystore call for empty input, AES input over 0x32000 (204800) bytes
     * or RSA input over 245 bytes. Other algorithm values only need to be non-empty. Key version
     * is sent as 0.
     */
    private VivoSecurityKeyResult encryptOperation(int timeout, int algorithm, int keyType, byte[] plainText) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        if (plainText == null || plainText.length == 0
                || (algorithm == EncryptType.AES.ordinal() && plainText.length > 0x32000)
                || (algorithm == EncryptType.RSA.ordinal() && plainText.length > 245)) {
            SecurityKeyLogger.logWarning("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeKeystore(timeout, OperateType.ENCRYPT.ordinal(), algorithm,
                keyType, packageName, 0, publicKeyBase64, plainText);
    }

    @Override
    public final VivoSecurityKeyResult exportKey(int timeout, int keyType) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        // Sends algorithm 0, no data and the caller's keyType unchanged.
        return invokeKeystore(timeout, OperateType.EXPORT_KEY.ordinal(), 0,
                keyType, packageName, 0, publicKeyBase64, null);
    }

    @Override
    public final VivoSecurityKeyResult getUniqueId(int timeout) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        // Sends algorithm 0, key type 0 and no data.
        return invokeKeystore(timeout, OperateType.GET_UNIQUE_ID.ordinal(), 0,
                0, packageName, 0, publicKeyBase64, null);
    }

    @Override
    public final boolean init(Context context, String simpleClassName) {
        if (context == null) {
            return false;
        }
        this.context = context;
        this.packageName = context.getPackageName();
        if (packageName.equals("android")) {
            if (simpleClassName == null) {
                return false;
            }
            packageName = packageName + "." + simpleClassName;
        }
        return true;
    }

    @Override
    public final String getPackageHash() {
        // Computed lazily and cached. An empty result is not kept, so calls without a context or
        // after a failure retry each time.
        if (TextUtils.isEmpty(packageHash)) {
            packageHash = computePackageHash();
        }
        return packageHash;
    }

    /**
     * SHA-256 over the bytes of the Base64 key text, line breaks included, rendered as hex by
     * HashUtil. Returns an empty string when no key is available or hashing throws.
     */
    private String computePackageHash() {
        String ret = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String pubkey64 = getPublicKeyBase64();
            if (pubkey64 == null) {
                return "";
            }

            digest.update(pubkey64.getBytes());

            ret = HashUtil.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            SecurityKeyLogger.logError("SecurityKeyProxy", "Error: " + e.getMessage(), e);
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKeyProxy", "Error: " + e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public final VivoSecurityKeyResult sign(int timeout, byte[] plainText) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        if (plainText == null
                || plainText.length == 0
                || plainText.length > 0x32000) {
            SecurityKeyLogger.logWarning("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult(-201);
        }
        // Signing sends algorithm 0, KeyType.SK.ordinal() (2) and key version 0; input must be 1
        // to 0x32000 bytes.
        return invokeKeystore(timeout, OperateType.SIGN.ordinal(),
                0, KeyType.SK.ordinal(), packageName, 0, publicKeyBase64, plainText);
    }

    @Override
    public final VivoSecurityKeyResult update(int timeout, int tosType, byte[] upateRequest) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        // Only null is rejected; an empty array is forwarded, and tosType travels in the key-type
        // slot.
        if (upateRequest == null) {
            SecurityKeyLogger.logWarning("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeKeystore(timeout, OperateType.UPDATE.ordinal(), 0,
                tosType, packageName, 0, publicKeyBase64, upateRequest);
    }

    @Override
    public final VivoSecurityKeyResult verify(int timeout, int keyVersion, byte[] signMsg) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        // Accepts 1 to 205056 bytes, 256 more than the sign limit.
        if (signMsg == null
                || signMsg.length == 0
                || signMsg.length > 205056) {
            SecurityKeyLogger.logWarning("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult(-201);
        }
        // Verification sends KeyType.VK.ordinal() (3) and the caller's key version.
        return invokeKeystore(timeout, OperateType.VERIFY.ordinal(), 0,
                KeyType.VK.ordinal(), packageName, keyVersion, publicKeyBase64, signMsg);
    }

    /**
     * Accepts 1 to 204816 bytes for AES (16 more than the encrypt limit) and 1 to 256 for RSA;
     * other algorithm values only need to be non-empty. The caller's key version is forwarded.
     */
    private VivoSecurityKeyResult decryptOperation(int timeout, int algorithm, int keyType, int version, byte[] cipherText) {
        String publicKeyBase64 = getPublicKeyBase64();
        String packageName = resolvePackageName();
        if (cipherText == null || cipherText.length == 0
                || (algorithm == EncryptType.AES.ordinal() && cipherText.length > 204816)
                || (algorithm == EncryptType.RSA.ordinal() && cipherText.length > 256)) {
            SecurityKeyLogger.logWarning("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult(-201);
        }
        return invokeKeystore(timeout, OperateType.DECRYPT.ordinal(), algorithm,
                keyType, packageName, version, publicKeyBase64, cipherText);
    }

    /**
     * Both routes call a method with the same nine-parameter signature, and the seventh argument,
     * a String, is always null. Older platforms resolve it on the IKeystoreService interface
     * against the binder, and newer ones on keystoreClassName against keystoreService. The int
     * arguments are boxed into the argument array.
     */
    private VivoSecurityKeyResult invokeKeystore(int timeout, int operateType, int algorithm,
                                                 int keyType, String packageName, int keyVersion,
                                                 String publicKeyBase64, byte[] operateData) {
        int apilevel = Build.VERSION.SDK_INT;
        Object result;
        if (apilevel <= Build.VERSION_CODES.O_MR1) {
            result = ReflectionUtils.invokeMethod("android.security.IKeystoreService", "vivoSecurityKeyOperate", keystoreBinder,
                    new Class[]{int.class, int.class, int.class, int.class, String.class, int.class, String.class, String.class, byte[].class},
                    new Object[]{timeout, operateType, algorithm, keyType, packageName, keyVersion, null, publicKeyBase64, operateData});
        } else {
            result = ReflectionUtils.invokeMethod(keystoreClassName, "vivoSecurityKeyOperate", keystoreService,
                    new Class[]{int.class, int.class, int.class, int.class, String.class, int.class, String.class, String.class, byte[].class},
                    new Object[]{timeout, operateType, algorithm, keyType, packageName, keyVersion, null, publicKeyBase64, operateData});
        }
        return toVivoResult(result);
    }

    /**
     * Copies the six fields from whichever of the two platform result classes came back; null or
     * any other type yields code -1000.
     */
    private static VivoSecurityKeyResult toVivoResult(Object obj) {
        VivoSecurityKeyResult result = null;
        if (obj instanceof com.vivo.services.cipher.utils.VivoSecurityKeyResult) {
            com.vivo.services.cipher.utils.VivoSecurityKeyResult vivoInternalResult = (com.vivo.services.cipher.utils.VivoSecurityKeyResult) obj;
            result = new VivoSecurityKeyResult(vivoInternalResult.resultCode,
                    vivoInternalResult.operateData,
                    vivoInternalResult.keyVersion,
                    vivoInternalResult.uniqueId,
                    vivoInternalResult.publicKeyHash,
                    vivoInternalResult.needUpdateKey
            );
        } else if (obj instanceof android.security.keymaster.VivoSecurityKeyResult) {
            android.security.keymaster.VivoSecurityKeyResult vivoPublicSdkResult = (android.security.keymaster.VivoSecurityKeyResult) obj;
            result = new VivoSecurityKeyResult(vivoPublicSdkResult.resultCode,
                    vivoPublicSdkResult.operateData,
                    vivoPublicSdkResult.keyVersion,
                    vivoPublicSdkResult.uniqueId,
                    vivoPublicSdkResult.publicKeyHash,
                    vivoPublicSdkResult.needUpdateKey
            );
        }
        return result == null ? new VivoSecurityKeyResult(-1000) : result;
    }
}
