/*
 * Helpers for upgrade-package checks and request data. It builds random nonces, checks the package
 * format string, verifies hex-encoded signatures against built-in EC and RSA public keys, and
 * hashes device identity together with update content. Both verifiers decode the signature through
 * hexToBytes and report every failure as false instead of throwing. All hashes come from sha256,
 * which returns lowercase hex.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.text.TextUtils;

import f0.FingerprintSdk;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 *
 * 升级包安全相关检查
 */
public class UpgradeSecurityHelper {

    private static final String TAG = "Updater/UpgradeSecurityHelper";

    public static final String KEY_NONCE = "nonce";
    public static final String KEY_FINGERPRINT = "hwFingerprint";
    public static final String KEY_TIME_STAMP = "timeStamp";
    public static final String KEY_V_POST_VERSION = "vpost-version";

    public static String getNonce() {
        // A random UUID with its hyphens removed, which gives 32 lowercase hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static String getFingerprintWithDownload(Context context, String url,
                                                    String timestamp, boolean sysTag) {
        FingerprintSdk.Support.ensureAvailable();
        return "";
    }

    public static String getFingerprintWithNormal(Context context, boolean sysTag) {
        FingerprintSdk.Support.ensureAvailable();
        return "";
    }

    public static boolean checkPkgStatus(String paramString) {
        boolean isOK = false;
        // Only the exact string 2.0 passes; null, 2 or 2.00 all return false.
        if (TextUtils.equals("2.0", paramString)) {
            isOK = true;
        }
        return isOK;
    }

    private static byte[] hexToBytes(String hex) {
        try {
            // Null, empty and odd-length input give null. A non-hex pair makes parseInt throw,
            // which the catch below also turns into null.
            if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
                return null;
            }

            byte[] buf = new byte[hex.length() / 2]; //每两个十六进制字符对应一个字节
            StringBuffer headStr = new StringBuffer(hex);
            // With even length the last pair starts at length minus 2, so every byte of buf is
            // filled.
            for (int i = 0; i < headStr.length() - 1; i += 2) {
                String byteString = hex.substring(i, i + 2);
                int char2Byte = Integer.parseInt(byteString, 16);
                // For example, 7f parses to 127 and ff to 255, which the byte cast stores as -1.
                buf[i / 2] = (byte) char2Byte;
            }
            return buf;
        } catch (Exception e) {
            LogUtils.e(TAG, "<hexToBytes>" + e.getMessage());
            return null;
        }
    }

    private static String getPublickKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxBG2Wh3lQ/1+eBOhm063GkBye1DZ4dpZfWq69k3TZLEV/bi1g0YMCCszp2o7uOTAyDiNPzp1Ydbu7Aeh1IPr5GfoelW9qys45tIvEZvIqKO+XH9YR144vTQvIEclATwph6QOpo5njeFNJm2Yp56WuoxukqbWeg2tZlB7CPNJKwPkC8XgNkadJXavlFYty5ZWEjhBoWYxRLOBMPWMdFZGn4VSA5OJSx7RcCDPzgDwfDSSaoVqPMF143ZGcbzRb+84aU/FLVtOJBmSt5HTw3cJFb9U95usUtvoh6IlzRDgYE9/gHreyp8D9w7ArjHoXWhxX1wv7R5bggiJm5xOXXYsQwIDAQAB";
    }

    /**
     * @param src      ：源码
     * @param signByEc :签名
     * @return verified :true or false
     */
    public static boolean verifierSignByEC(String src, String signByEc) {
        Signature signature;
        boolean verified = false;

        try {
            // Source and signature are logged only when checkDeMode is true.
            if (UToolsUtils.checkDeMode()) {
                LogUtils.i(TAG, "<verifierSign> src:" + src + ", sign:" + signByEc);
            }

            //EC-P384曲线公钥
            String publicKeyStr = "MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEB8WI0W0PMDw8rYf6UrM4zkB4OKdjhKccp6Q8F0j8xMrsdpMVWaZaLaJhRcq6IgfDjFsVCLFD+Lf4gWr96fMFuWosk7O0o7ameHssYE5Im7asoPnrnOvunmM0HG5UQpGV";
            // The Base64 text decodes to an X.509 SubjectPublicKeyInfo structure, which is the
            // format X509EncodedKeySpec expects.
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKeyStr));

            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            signature = Signature.getInstance("SHA256WithECDSA");
            signature.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signer must have signed the same
            // byte encoding of src.
            signature.update(src.getBytes());

            verified = signature.verify(hexToBytes(signByEc));
        } catch (Exception e) {
            // Any exception, such as a malformed key, a bad hex signature or a null src, lands
            // here and leaves verified false.
            LogUtils.e(TAG, "<verifierSign>" + e.getMessage());
        }
        return verified;
    }

    /**
     * @param src        ：源码
     * @param signByRSA :签名
     * @return verified :true or false
     */
    public static boolean verifierSignByRSA(String src, String signByRSA) {
        boolean verified = false;
        String pubKey = getPublickKey();
        try {
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decodeBase64(pubKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            //验证签名，因为只有公钥，所以只能验证签名是否正确
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(src.getBytes());
            // Same steps as the EC check, but with the RSA key from getPublickKey and
            // SHA256withRSA.
            verified = signature.verify(hexToBytes(signByRSA));
        } catch (Exception e) {
            LogUtils.e(TAG, "<verifierSignByRSA>" + e.getMessage());
        }
        return verified;
    }

    public static String getAppInfoSrcData(Context context, String updateContent) {
        // 产品型号
        String productModel = VersionUtils.getModelRo();
        String hardwareVersion = VersionUtils.getHardwareVersion();
        String imeil = null;
        // On pads the serial number takes the place of the IMEI.
        if (APIVersionUtils.isPad()) {
            imeil = VersionUtils.getSn();
        } else {
            imeil = VersionUtils.getImeiByCache(context);
        }

        // Identifiers shorter than 20 characters are hashed; longer ones are used raw. A null
        // stays null and appears as the text null in the concatenation below.
        if (imeil != null && imeil.length() < 20) {
            imeil = sha256(imeil);
        }
        String emmcID = VersionUtils.getEmmcId();
        String emmcID256 = sha256(emmcID);
        String softVersion = VersionUtils.getSoftVersion();

        // Fields are joined without separators, so the final digest depends on their order and
        // content together. The result is a 64-character hex SHA-256.
        String srcData = productModel + hardwareVersion + imeil + emmcID256 + softVersion + updateContent;
        return sha256(srcData);
    }

    public final static String sha256(String source) {
        // DigestUtils hashes the string's UTF-8 bytes, and encodeHex turns the 32-byte digest into
        // 64 lowercase hex characters.
        byte[] hex = DigestUtils.sha256(source);
        return new String(Hex.encodeHex(hex));
    }
}
