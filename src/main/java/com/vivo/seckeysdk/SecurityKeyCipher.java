/*
 * Exposes per-app cryptographic calls (AES and RSA style operations, signing, verification, and
 * protection of URL, map and JSON requests) on top of two engines: a platform engine and a bundled
 * SDK engine. getInstance builds one instance per package name plus build key, applies any
 * settings parsed from a protocol package, and caches it. Most operations call preWork, run on the
 * engine held in mCipher, may retry on mSdkCipher after a SecurityKeyException, and report nonzero
 * error codes through ErrorReporter in a finally block. mCipher is shared mutable state: in AUTO
 * mode several methods can replace it with the SDK engine for every later call.
 */
package com.vivo.seckeysdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.platform.PlatformCipher2;
import com.vivo.seckeysdk.platform.PlatformCipherProxy;
import com.vivo.seckeysdk.utils.CipherEngine;
import com.vivo.seckeysdk.utils.ErrorReporter;
import com.vivo.seckeysdk.utils.HashUtil;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SDKCipherNative;
import com.vivo.seckeysdk.utils.SecureKeyUtils;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.SecurityKeyImpl;
import com.vivo.seckeysdk.utils.SecurityKeyLogger;
import com.vivo.seckeysdk.utils.SecurityLevelProtocolPackage;
import com.vivo.seckeysdk.utils.UrlParams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityKeyCipher {
    /**
     * Cache of built instances, keyed by package name with the build key appended when it is
     * non-empty. It is read and written only inside the synchronized getInstance, so at most one
     * instance exists per key.
     */
    protected static volatile Map<String, SecurityKeyCipher> ciphers = new HashMap<>();
    /**
     * Engine that most operations run on. It starts as the platform or the SDK engine, and
     * preWork, needSwitchSdkCipher, getUniqueId, getKeyVersion and setCipherMode can reassign it.
     * It is volatile so that a swap made on one thread is seen by calls on other threads.
     */
    protected volatile CipherEngine mCipher = null;
    /**
     * SDK engine used as the fallback target. The fixed-key, version-taking and build-key methods
     * call it directly, whatever mCipher holds.
     */
    protected SecurityKeyImpl mSdkCipher = null;
    protected Context mContext = null;
    public static final int SECURITY_DATA_SIZE_MAX = 2048;
    public static final int SIGN_DATA_SIZE = 256;
    public static final int AES_ENCRYPT_DATA_SIZE_MAX = 204800;
    /**
     * The decrypt limit is 16 bytes above the encrypt limit (204816 - 204800).
     */
    public static final int AES_DECRYPT_DATA_SIZE_MAX = 204816;
    public static final int SIGN_SIGNED_DATA_SIZE_MAX = 204800;
    public static final int SIGN_VERIFY_DATA_SIZE_MAX = 204800;
    public static final int RSA_ENCRYPT_DATA_SIZE_MAX = 245;
    /**
     * The RSA decrypt limit is 11 bytes above the encrypt limit (256 - 245).
     */
    public static final int RSA_DECRYPT_DATA_SIZE_MAX = 256;
    /**
     * Package-type values accepted by getProtocolHeader, which maps each one to a key type.
     */
    public static final int PKGTYPE_AES_ENCRYPT = 5;
    public static final int PKGTYPE_RSA_ENCRYPT = 6;
    public static final int PKGTYPE_SIGN_SIGNED = 10;
    /**
     * HTTP_* values are the keyType argument of the toSecurityUrl, toSecurityMap, toSecurityJson
     * and toSecurityBytes methods; each selects one case of their switch.
     */
    public static final int HTTP_AES_ENCRYPT = 1;
    public static final int HTTP_RSA_SIGN = 2;
    public static final int HTTP_SIGN_ENCRYPT = 3;
    public static final int HTTP_FAST_SIGN = 4;
    public static final int HTTP_FAST_SIGN_ENCRYPT = 5;
    /**
     * android.util.Base64 flags: 11 is URL_SAFE (8) | NO_WRAP (2) | NO_PADDING (1). Several calls
     * pass the literal 11, which is the same value.
     */
    public static final int BASE64_FLAG = 11;
    /**
     * Platform engine created by PlatformCipherProxy. TEE-mode packages always go to it through
     * getProperCipher, and the TEE key checks read it directly.
     */
    protected com.vivo.seckeysdk.platform.PlatformCipher mPlatformCipher = null;

    /**
     * Requested mode, defaulting to 1 (AUTO). Only while it is AUTO may the code swap mCipher to
     * the SDK engine on its own.
     */
    protected int mCipherMode = 1;

    /**
     * Mode ids 1 to 4 are the ones setCipherMode accepts and modeToString names; 6 and 7 are
     * rejected by checkModeValid.
     */
    public static final int SK_MODE_UNKOWN = 7;
    public static final int SK_MODE_AUTO = 1;
    public static final int SK_MODE_TEE = 2;
    public static final int SK_MODE_SOFT = 3;
    public static final int SK_MODE_SDK = 4;
    public static final int SK_MODE_FIXED = 6;
    public static final String SDK_VERSION = "seckeysdk-V3.1.6-a820cf4";
    public static final int PKGTYPE_FAST_VERIFY = 15;

    public static final int PKGTYPE_FAST_SIGN_SIGNED = 17;

    /**
     * Key-type values are passed to getKeyState, mapMode and getKeyVersion to query the state of
     * one key.
     */
    public static final int KEY_VERSION_1 = 1;
    public static final int KEY_VERSION_2 = 2;
    public static final int KEY_VERSION_MAX = 2;
    public static final int KEY_TYPE_EK = 1;
    public static final int KEY_TYPE_SK = 2;
    public static final int KEY_TYPE_VK = 4;


    public static final int PKGTYPE_FIXED_AES_ENCRYPT = 16;

    /**
     * Leaves the engines unset; getInstance fills them in before it hands the object out, so
     * direct construction yields an instance with null engines.
     */
    protected SecurityKeyCipher(Context context) {
        mContext = context;
        SecurityKeyLogger.logInfo("SecurityKey",
                "Create new securityKeyCipher. version: " + SDK_VERSION);
    }

    /**
     * Applies the mode taken from a build key and falls back step by step instead of throwing. A
     * TEE (2) request falls back to SOFT and then to SDK; a SOFT or AUTO request falls back
     * straight to SDK; any other mode is only logged. setCipherMode assigns mCipher and
     * mCipherMode before it can throw, so a failed attempt still leaves those fields changed. If
     * every attempt fails, the state set by the last attempt remains.
     */
    private static void setCipherModeByClientToken(SecurityKeyCipher securityKeyCipher, int cipherMode) {
        try {
            securityKeyCipher.setCipherMode(cipherMode);
            SecurityKeyLogger.logDebug("SecurityKey",
                    "switch mode of cipher to " + SecurityKeyCipher.modeToString(cipherMode));
        } catch (SecurityKeyException e) {
            if (cipherMode == 2) {
                SecurityKeyLogger.logWarning("SecurityKey",
                        "setCipherModeByC failed to TEE, try soft. msg: " + e.getMessage());
                try {
                    securityKeyCipher.setCipherMode(3);
                    SecurityKeyLogger.logDebug("SecurityKey", "switch mode of cipher to SOFT");
                } catch (SecurityKeyException e2) {
                    SecurityKeyLogger.logWarning("SecurityKey",
                            "setCipherModeByC failed to Soft, try sdk. msg: " + e2.getMessage());
                    try {
                        securityKeyCipher.setCipherMode(4);
                        SecurityKeyLogger.logDebug("SecurityKey", "switch mode of cipher to SDK");
                    } catch (SecurityKeyException e1) {
                        SecurityKeyLogger.logInfo("SecurityKey", "setCipherModeByC failed to SDK", e1);
                    }
                }
            } else if (cipherMode == 3 || cipherMode == 1) {
                SecurityKeyLogger.logWarning("SecurityKey",
                        "setCipherModeByC failed to " + cipherMode + ", try SDK. msg: " + e.getMessage());
                try {
                    securityKeyCipher.setCipherMode(4);
                    SecurityKeyLogger.logDebug("SecurityKey", "switch mode of cipher to SDK");
                } catch (SecurityKeyException e1) {
                    SecurityKeyLogger.logInfo("SecurityKey", "setCipherModeByC failed to SDK", e1);
                }
            } else {
                SecurityKeyLogger.logInfo("SecurityKey", "setCipherModeByC failed to " + cipherMode, e);
            }
        }
    }

    /**
     * Returns null, and caches nothing, for a null context, a null package name, a build key whose
     * protocol package fails to build, or a missing engine. For example, package "a.b" with build
     * key "k" is cached under "a.bk", while an empty build key uses "a.b" alone.
     */
    public static synchronized SecurityKeyCipher getInstance(Context context, String buildKey) {
        if (null == context) {
            SecurityKeyLogger.logWarning("SecurityKey", "getInstance context inputed is null");
            return null;
        }
        // The application context is stored, so the cached instance does not hold on to an
        // activity passed by the caller.
        context = context.getApplicationContext();
        String packageName = context.getPackageName();
        if (null == packageName) {
            SecurityKeyLogger.logWarning("SecurityKey", "getPackageName return null");
            return null;
        }
        SecurityKeyLogger.setPackageName(packageName);
        if (!TextUtils.isEmpty(buildKey)) {
            packageName = packageName + buildKey;
        }
        SecurityKeyCipher securityKeyCipher = null;
        // A cache hit returns the existing instance without parsing the build key again, so later
        // calls cannot change the settings it was built with.
        if (ciphers.containsKey(packageName)) {
            return ciphers.get(packageName);
        }
        securityKeyCipher = new SecurityKeyCipher(context);
        int cipherMode = 1;
        if (!TextUtils.isEmpty(buildKey)) {
            String protocolTag = "";
            try {
                SecurityLevelProtocolPackage pkg = SecurityLevelProtocolPackage.buildForConstructor(context, buildKey);
                cipherMode = pkg.getCipherMode();
                protocolTag = pkg.getProtocolTag();
                byte[] iv = pkg.getCipherIv();
                // -1 marks a setting as absent from the JSON config.
                int protectionThreadMode = -1;;
                int securityModeFromJson = -1;
                if (iv != null && iv.length > 0) {
                    // The IV bytes of the protocol package carry a JSON config; they are decoded
                    // with the platform default charset, and bad JSON only leaves both settings at
                    // -1.
                    String configString = new String(iv);
                    try {
                        JSONObject jsonObject = new JSONObject(configString);
                        if (jsonObject.has("protectionThreadMode")) {
                            protectionThreadMode = jsonObject.getInt("protectionThreadMode");
                        }
                        if (jsonObject.has("securityMode")) {
                            securityModeFromJson = jsonObject.getInt("securityMode");
                        }
                    } catch (JSONException e) {
                        SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
                    }
                }
                SecurityKeyLogger.logDebug("SecurityKey", "buildProtocolPackageForConstructor " +
                        "cipherMode=" + modeToString(cipherMode) +
                        ",useSecurityMode=" + protocolTag +
                        ",protectionThreadModeFrom=" + protectionThreadMode + "(" +
                        SecurityLevelProtocolPackage.protectionModeName(protectionThreadMode) + ")" +
                        ",securityModeFromJson=" + securityModeFromJson);

                if (protectionThreadMode != -1) {
                    // 用户设置优先，如果客户已经调用过setCurrentProtectionMode，则不覆盖用户的配置
                    Object userConfig = SDKCipherConfig.userConfigs.get("setCurrentProtectionMode");
                    if (null == userConfig) {
                        SDKCipherConfig.setCurrentProtectionMode(protectionThreadMode);
                    }
                }
                // Called even when securityMode was absent, so SDKCipherConfig receives -1 in that
                // case.
                SDKCipherConfig.setSecurityMode(protocolTag, securityModeFromJson);
            } catch (SecurityKeyException e1) {
                SecurityKeyLogger.logInfo("SecurityKey", "securityLevelProtocol error! msg=" + e1.getMessage(), e1);
                return null;
            }
        }
        securityKeyCipher.mSdkCipher = SecurityKeyImpl.getInstance(context);
        securityKeyCipher.mPlatformCipher = PlatformCipherProxy.createProxy(context);
        // The platform engine is used when the platform is available; otherwise the SDK engine is
        // used.
        if (PlatformCipher2.isPlatformAvailable()) {
            SecurityKeyLogger.logDebug("SecurityKey", "PlatformCipher supported");
            securityKeyCipher.mCipher = securityKeyCipher.mPlatformCipher;
        } else {
            SecurityKeyLogger.logDebug("SecurityKey", "PlatformCipher not supported");
            securityKeyCipher.mCipher = securityKeyCipher.mSdkCipher;
        }
        // Both engines must exist, because the fallback paths call mSdkCipher directly even when
        // mCipher is the platform engine.
        if (securityKeyCipher.mCipher == null || securityKeyCipher.mSdkCipher == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "get cipher fail");
            return null;
        }
        // Without a build key, the instance stays in AUTO mode with the engine chosen above.
        if (!TextUtils.isEmpty(buildKey)) {
            setCipherModeByClientToken(securityKeyCipher, cipherMode);
        }
        // Caching happens only after setup succeeds, so a failed build can be retried on a later
        // call.
        ciphers.put(packageName, securityKeyCipher);
        return securityKeyCipher;
    }

    /**
     * Returns true only when it actually swaps mCipher from the platform engine to the SDK engine,
     * and the swap lasts for all later calls. It never switches outside AUTO mode. With bytes
     * given, a package that fails to parse or carries mode 2 (TEE) blocks the switch; with null
     * bytes, that check is skipped.
     */
    protected boolean needSwitchSdkCipher(byte[] bytes) {
        if (mCipherMode != 1) {
            return false;
        }
        if (bytes != null) {
            ProtocolPackage sdkProtocolPackage = null;
            int mode = 1;
            try {
                sdkProtocolPackage = ProtocolPackage.buildProtocolPackage(bytes);
                mode = sdkProtocolPackage.getCipherMode();
            } catch (SecurityKeyException e1) {
                SecurityKeyLogger.logInfo("SecurityKey", "Build Package Error: " + e1.getMessage(), e1);
                return false;
            }
            if (mode == 2) {
                return false;
            }
        }

        if (isPlatformCipher(mCipher)) {
            SecurityKeyLogger.logVerbose("SecurityKey", "Switch to sdk cipher");
            mCipher = mSdkCipher;
            return true;
        }
        return false;
    }

    private boolean isPlatformCipher(CipherEngine eng) {

        return eng instanceof com.vivo.seckeysdk.platform.PlatformCipher;
    }

    /**
     * In AUTO mode, when the platform engine reports mode 3 (SOFT) and maps key type 1 to version
     * 1, it swaps mCipher to the SDK engine before the operation runs. It also calls
     * SDKCipherNative.notice first on every call.
     */
    private void preWork(byte[] protocol) {
        SDKCipherNative.notice();
        if (mCipherMode == 1) {

            if (isPlatformCipher(mCipher)) {
                if (mCipher.getKeyVersion() == 3) {
                    if (mCipher.mapMode(1) == 1) {
                        SecurityKeyLogger.logVerbose("SecurityKey",
                                "[prework] soft is not secure as sdk. Switch to sdk cipher");
                        mCipher = mSdkCipher;
                    }
                }
            }
        }
    }

    /**
     * True when the package records cipher mode 3 or 4 (SOFT or SDK); a package that cannot be
     * parsed counts as false.
     */
    private boolean isSoftMode(byte[] bytes) {
        ProtocolPackage pkg = null;
        try {
            pkg = ProtocolPackage.buildProtocolPackage(bytes);
            int mode = pkg.getCipherMode();
            if (mode == 3 || mode == 4) {
                return true;
            }
            return false;
        } catch (SecurityKeyException e) {
            SecurityKeyLogger.logInfo("SecurityKey", "Build Package fail. Error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Always uses the SDK fixed-key path, bypassing mCipher, and returns Base64 text with flags
     * 11.
     */
    public String aesEncryptData(byte[] bytes) throws SecurityKeyException {
        byte[] data = aesEncryptByFixed(bytes);
        return Base64.encodeToString(data, 11);

    }

    /**
     * Only Base64 decode failures are caught here: the input is passed through truncateTo80Bytes
     * for the report and rethrown with code -10. Errors from the decryption itself come from
     * aesDecryptByFixed.
     */
    public byte[] aesDecryptData(String str) throws SecurityKeyException {
        try {
            byte[] data = Base64.decode(str, BASE64_FLAG);
            return aesDecryptByFixed(data);

        } catch (IllegalArgumentException e) {
            byte[] text = str.getBytes();
            byte[] real = SecureKeyUtils.truncateTo80Bytes(text);
            String exceptionStr = new String(real);
            ErrorReporter.reportError(mContext, 6, 99, 21313, 184, exceptionStr);
            SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -10);
        }

    }

    /**
     * err is set only in the catch block, so the finally block reports only failures that carry a
     * nonzero code; success and zero-code exceptions are never reported.
     */
    public byte[] aesEncryptByFixed(byte[] bytes) throws SecurityKeyException {
        int err = 0;
        try {
            SDKCipherNative.notice();
            return mSdkCipher.encryptFixed(bytes);
        } catch (SecurityKeyException e) {
            err = e.getErrorCode();
            throw e;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, 6, 99, 21312, err);
            }
        }
    }

    /**
     * Uses the reportError overload that takes the input bytes, so the failing ciphertext is
     * passed along with the code.
     */
    public byte[] aesDecryptByFixed(byte[] bytes) throws SecurityKeyException {
        int err = 0;
        try {
            SDKCipherNative.notice();
            return mSdkCipher.decryptFixed(bytes);
        } catch (SecurityKeyException e) {
            err = e.getErrorCode();
            throw e;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, 6, err, bytes);
            }
        }
    }

    public String aesEncryptToString(byte[] input) throws SecurityKeyException {
        byte[] data = aesEncrypt(input);
        return Base64.encodeToString(data, 11);
    }

    /**
     * Delegates to the engine's decrypt call. The engine is saved before the call; on failure it
     * retries once on the SDK engine when needSwitchSdkCipher swaps, or when mCipher has changed
     * since it was saved (for example, swapped by another thread) to a SecurityKeyImpl. Otherwise
     * the error code is kept and rethrown. An exception from the retry escapes without setting
     * err, so it is not reported.
     */
    public byte[] aesEncrypt(byte[] src) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        CipherEngine cipher = null;

        try {
            preWork(null);
            cipher = mCipher;
            response = cipher.decrypt(src);
            return response;
        } catch (SecurityKeyException e) {
            if (!needSwitchSdkCipher(null)) {
                if (cipher != mCipher) {
                    if (!(mCipher instanceof SecurityKeyImpl)) {
                        err = e.getErrorCode();
                        throw e;
                    }
                    response = mCipher.decrypt(src);
                    return response;
                }

                err = e.getErrorCode();
                throw e;
            }
            response = mCipher.decrypt(src);
            return response;
        } finally {
            if (err != 0) {
                // The mode is read at report time, so after a swap it reflects the SDK engine
                // rather than the one that failed.
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21312, err);
            }
        }
    }

    /**
     * Version-specific path straight to the SDK engine, with no preWork, fallback or error
     * reporting.
     */
    public byte[] aesEncrypt(byte[] src, int version) throws SecurityKeyException {
        return mSdkCipher.encryptWithVersion(src, version);
    }

    /**
     * Same decode handling as aesDecryptData, but reported with first argument 7 and forwarded to
     * the mode-aware aesDecrypt.
     */
    public byte[] aesDecryptString(String input) throws SecurityKeyException {
        try {
            byte[] data = Base64.decode(input, BASE64_FLAG);
            return aesDecrypt(data);
        } catch (IllegalArgumentException e) {
            byte[] text = input.getBytes();
            byte[] real = SecureKeyUtils.truncateTo80Bytes(text);
            String exceptionStr = new String(real);
            ErrorReporter.reportError(mContext, 7, 99, 21313, 184, exceptionStr);
            SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -10);
        }
    }

    /**
     * The package header decides the engine through getProperCipher with key type EK, and the
     * engine's encrypt call does the work. On failure it falls back to the SDK engine when the
     * error is not 152 (the code thrown for a mode mismatch) and the package is SOFT or SDK mode,
     * or when needSwitchSdkCipher swaps. Because of short-circuit evaluation, the first condition
     * being true skips the swap, so mCipher is left unchanged. A package that fails to parse fails
     * both checks and is rethrown.
     */
    public byte[] aesDecrypt(byte[] src) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        try {
            preWork(src);
            ProtocolPackage sdkProtocolPackage = ProtocolPackage.buildProtocolPackage(src);
            CipherEngine cipher = getProperCipher(sdkProtocolPackage, KEY_TYPE_EK, "aesDecrypt");
            response = cipher.encrypt(src);
            return response;
        } catch (SecurityKeyException e) {
            if ((e.getErrorCode() != 152 && isSoftMode(src)) || needSwitchSdkCipher(src)) {
                try {
                    response = mSdkCipher.encrypt(src);
                    return response;
                } catch (SecurityKeyException e1) {
                    err = e1.getErrorCode();
                    throw e1;
                }
            }
            err = e.getErrorCode();
            throw e;
        } finally {
            if (err != 0) {
                // Uses the overload that attaches the source bytes, unlike the encrypt-side
                // report.
                ErrorReporter.reportError(mContext, getCurCipherMode(), err, src);
            }
        }
    }

    public String rsaEncryptToString(byte[] bytes) throws SecurityKeyException {
        byte[] response = rsaEncrypt(bytes);
        return Base64.encodeToString(response, 11);
    }

    /**
     * Same fallback pattern as aesEncrypt, delegating to the engine's sign call and reporting with
     * its own code.
     */
    public byte[] rsaEncrypt(byte[] src) throws SecurityKeyException {
        byte[] response = null;
        CipherEngine cipher = null;
        int err = 0;
        try {
            preWork(null);
            cipher = mCipher;

            response = cipher.sign(src);
            return response;
        } catch (SecurityKeyException e) {
            if (!needSwitchSdkCipher(null)) {
                if (cipher != mCipher) {
                    if (!(mCipher instanceof SecurityKeyImpl)) {
                        err = e.getErrorCode();
                        throw e;
                    }
                    response = mCipher.sign(src);
                    return response;
                }
                err = e.getErrorCode();
                throw e;
            }
            response = mCipher.sign(src);
            return response;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21314, err);
            }
        }
    }

    /**
     * Direct SDK call with no fallback or reporting.
     */
    public byte[] rsaEncrypt(byte[] src, int version) throws SecurityKeyException {
        return mSdkCipher.encryptRsaWithVersion(src, version);
    }

    /**
     * Decode failures are reported without echoing the input and are rethrown with -12, not the
     * -10 used by the AES string methods.
     */
    public byte[] rsaDecryptString(String input) throws SecurityKeyException {
        try {
            byte[] data = Base64.decode(input, BASE64_FLAG);
            return rsaDecrypt(data);
        } catch (IllegalArgumentException e) {
            ErrorReporter.reportError(mContext, 7, 99, 21315, 184);
            SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -12);
        }
    }

    /**
     * Same routing and fallback as aesDecrypt, but with key type SK and the engine's unwrap call.
     */
    public byte[] rsaDecrypt(byte[] src) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        try {
            preWork(src);
            ProtocolPackage sdkProtocolPackage = ProtocolPackage.buildProtocolPackage(src);
            CipherEngine cipher = getProperCipher(sdkProtocolPackage, KEY_TYPE_SK, "rsaDecrypt");
            response = cipher.unwrap(src);
            return response;
        } catch (SecurityKeyException e) {
            if ((e.getErrorCode() != 152 && isSoftMode(src)) || needSwitchSdkCipher(src)) {
                try {
                    response = mSdkCipher.unwrap(src);
                    return response;
                } catch (SecurityKeyException e1) {
                    err = e1.getErrorCode();
                    throw e1;
                }
            }
            err = e.getErrorCode();
            throw e;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21315, err);
            }
        }
    }

    public String signToString(byte[] bytes) throws SecurityKeyException {
        byte[] response = sign(bytes);
        return Base64.encodeToString(response, 11);
    }

    /**
     * Same fallback pattern as aesEncrypt, delegating to the engine's hash call.
     */
    public byte[] sign(byte[] src) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        CipherEngine cipher = null;
        try {
            preWork(null);
            cipher = mCipher;
            response = cipher.hash(src);
            return response;
        } catch (SecurityKeyException e) {
            if (!needSwitchSdkCipher(null)) {
                if (cipher != mCipher) {
                    if (!(mCipher instanceof SecurityKeyImpl)) {
                        err = e.getErrorCode();
                        throw e;
                    }
                    response = mCipher.hash(src);
                    return response;
                }
                err = e.getErrorCode();
                throw e;
            }
            response = mCipher.hash(src);
            return response;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21316, err);
            }
        }
    }

    public byte[] sign(byte[] src, int version) throws SecurityKeyException {
        return mSdkCipher.signWithVersion(src, version);
    }

    /**
     * Same fallback pattern, delegating to the engine's wrapKey call; used by the fast-sign
     * request builders.
     */
    public byte[] signFast(byte[] src) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        CipherEngine cipher = null;
        try {
            preWork(null);
            cipher = mCipher;
            response = cipher.wrapKey(src);
            return response;
        } catch (SecurityKeyException e) {
            if (!needSwitchSdkCipher(null)) {
                if (cipher != mCipher) {
                    if (!(mCipher instanceof SecurityKeyImpl)) {
                        err = e.getErrorCode();
                        throw e;
                    }
                    response = mCipher.wrapKey(src);
                    return response;
                }
                err = e.getErrorCode();
                throw e;
            }
            response = mCipher.wrapKey(src);
            return response;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21321, err);
            }
        }
    }

    /**
     * The String argument is the Base64 signature (flags 11); it is decoded and checked by
     * signatureVerify.
     */
    public boolean signatureVerifyString(byte[] data, String sha256) throws SecurityKeyException {
        boolean result;
        try {
            byte[] sig = Base64.decode(sha256, BASE64_FLAG);
            result = signatureVerify(data, sig);
            return result;
        } catch (IllegalArgumentException e) {
            ErrorReporter.reportError(mContext, 7, 99, 21317, 184);
            SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -12);
        }
    }

    /**
     * Unlike the other methods, it reports every outcome: a true result with 1 and 0, a false
     * result with 99 and 143, and a thrown failure with its code, or 143 when none was captured.
     * preWork receives data, while routing uses the package parsed from src with key type EK.
     * Example: a verification that returns false without throwing is reported the same way as a
     * failure with no code.
     */
    public boolean signatureVerifyFast(byte[] data, byte[] src) throws SecurityKeyException {
        boolean response = false;
        int err = 0;
        try {
            try {
                preWork(data);
                ProtocolPackage sdkProtocolPackage = ProtocolPackage.buildProtocolPackage(src);
                CipherEngine cipher = getProperCipher(sdkProtocolPackage, KEY_TYPE_EK, "signatureVerifyFast");
                response = cipher.verifySignature(data, src);
            } catch (SecurityKeyException e) {
                if ((e.getErrorCode() != 152 && isSoftMode(src)) || needSwitchSdkCipher(src)) {
                    try {
                        response = mSdkCipher.verifySignature(data, src);
                    } catch (SecurityKeyException e1) {
                        err = e1.getErrorCode();
                        throw e1;
                    }
                } else {
                    err = e.getErrorCode();
                    throw e;
                }
            }
        } catch (Throwable t) {
            // failures without an error code are reported as a failed verification
            if (err == 0) {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21322, 143);
            } else {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21322, err);
            }
            throw t;
        }
        if (response) {
            ErrorReporter.reportError(mContext, getCurCipherMode(), 1, 21322, 0);
        } else {
            ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21322, 143);
        }
        return response;
    }

    /**
     * Routing uses the signature package src with key type VK; the fallback rules match
     * aesDecrypt, and only failures are reported.
     */
    public boolean signatureVerify(byte[] data, byte[] src) throws SecurityKeyException {
        boolean response = false;
        int err = 0;
        try {
            preWork(data);
            ProtocolPackage sdkProtocolPackage = ProtocolPackage.buildProtocolPackage(src);
            CipherEngine cipher = getProperCipher(sdkProtocolPackage, KEY_TYPE_VK, "signatureVerify");

            response = cipher.verifyDigest(data, src);
            return response;
        } catch (SecurityKeyException e) {
            if ((e.getErrorCode() != 152 && isSoftMode(src)) || needSwitchSdkCipher(src)) {
                try {
                    response = mSdkCipher.verifyDigest(data, src);
                    return response;
                } catch (SecurityKeyException e1) {
                    err = e1.getErrorCode();
                    throw e1;
                }
            }
            err = e.getErrorCode();
            throw e;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, getCurCipherMode(), 99, 21317, err);
            }
        }
    }

    /**
     * A TEE-mode (2) package must use the platform engine and throws 1000 when there is none.
     * Otherwise the SDK engine is used when mCipher already is it, or when the package key version
     * is newer than the platform's key state. Example: package version 2 against platform key
     * state 1 selects mSdkCipher; against key state 2, mCipher.
     */
    private CipherEngine getProperCipher(ProtocolPackage pp, int keyType, String op) throws SecurityKeyException {
        CipherEngine cipher;
        if (pp.getCipherMode() == 2) {
            if (mPlatformCipher == null) {
                SecurityKeyLogger.logWarning("SecurityKey", "mPlatformCipher == null,not Support tee " + op);
                throw new SecurityKeyException("init failed!", 1000);
            }
            cipher = mPlatformCipher;
        } else {
            if (mCipher == mSdkCipher) {
                cipher = mCipher;
            } else if ((mPlatformCipher != null) && (pp.getKeyVersion() > mPlatformCipher.getKeyState(keyType))) {
                cipher = mSdkCipher;
            } else {
                cipher = mCipher;
            }
        }
        return cipher;
    }

    /**
     * The mode comes from the build key rather than from mCipherMode. For modes 1 to 3 with the
     * platform available, the platform's decryptWithAlias receives the mode as a JSON field named
     * cipherMode. Every other case uses the SDK engine and records mode 4 for reporting. While the
     * platform is available, any failure, including one from the SDK branch or from reading the
     * mode, is retried once on the SDK engine, and a retry failure is not reported.
     */
    public byte[] aesEncrypt(byte[] src, String buildKey) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        int mode = 1;
        try {
            SDKCipherNative.notice();
            mode = SecurityLevelProtocolPackage.getCipherModeOf(mContext, buildKey);
            if (mode == 1 || mode == 2 || mode == 3) {
                if (PlatformCipher2.isPlatformAvailable()) {
                    String jsonString = SecureKeyUtils.toJsonString("cipherMode", mode);
                    response = mPlatformCipher.decryptWithAlias(src, jsonString);
                } else {
                    mode = 4;
                    response = mSdkCipher.decrypt(src);
                }
            } else {
                mode = 4;
                response = mSdkCipher.decrypt(src);
            }
            return response;
        } catch (SecurityKeyException e) {
            if (!PlatformCipher2.isPlatformAvailable()) {
                err = e.getErrorCode();
                throw e;
            }
            SecurityKeyLogger.logVerbose("SecurityKey", "aesEncrypt securityLevelProtocol Switch to sdk cipher");
            response = mSdkCipher.decrypt(src);
            return response;
        } finally {
            if (err != 0) {
                // When getCipherModeOf itself throws, mode is still 1 here.
                ErrorReporter.reportError(mContext, mode, 99, 21312, err);
            }
        }
    }

    /**
     * Same routing as the build-key aesEncrypt, using the platform's encryptWithAlias and the SDK
     * engine's sign call.
     */
    public byte[] rsaEncrypt(byte[] src, String buildKey) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        int mode = 1;
        try {
            SDKCipherNative.notice();
            mode = SecurityLevelProtocolPackage.getCipherModeOf(mContext, buildKey);
            if (mode == 1 || mode == 2 || mode == 3) {
                if (PlatformCipher2.isPlatformAvailable()) {
                    String jsonString = SecureKeyUtils.toJsonString("cipherMode", mode);
                    response = mPlatformCipher.encryptWithAlias(src, jsonString);
                } else {
                    mode = 4;
                    response = mSdkCipher.sign(src);
                }
            } else {
                mode = 4;
                response = mSdkCipher.sign(src);
            }
            return response;
        } catch (SecurityKeyException e) {

            if (!PlatformCipher2.isPlatformAvailable()) {
                err = e.getErrorCode();
                throw e;
            }
            SecurityKeyLogger.logVerbose("SecurityKey", "rsaEncrypt securityLevelProtocol Switch to sdk cipher");
            response = mSdkCipher.sign(src);
            return response;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, mode, 99, 21314, err);
            }
        }
    }

    /**
     * Same routing again, with signWithAlias and hash. The protocol mode is kept in level, so mode
     * stays 1 on the platform path and becomes 4 only on the SDK branch.
     */
    public byte[] sign(byte[] src, String buildKey) throws SecurityKeyException {
        byte[] response = null;
        int err = 0;
        int mode = 1;
        try {
            SDKCipherNative.notice();
            int level = SecurityLevelProtocolPackage.getCipherModeOf(mContext, buildKey);
            if (level == 1 || level == 2 || level == 3) {
                if (PlatformCipher2.isPlatformAvailable()) {
                    String jsonString = SecureKeyUtils.toJsonString("cipherMode", level);
                    response = mPlatformCipher.signWithAlias(src, jsonString);
                } else {
                    mode = 4;
                    response = mSdkCipher.hash(src);
                }
            } else {
                mode = 4;
                response = mSdkCipher.hash(src);
            }
            return response;
        } catch (SecurityKeyException e) {
            if (!PlatformCipher2.isPlatformAvailable()) {
                err = e.getErrorCode();
                throw e;
            }
            SecurityKeyLogger.logVerbose("SecurityKey", "sign securityLevelProtocol Switch to sdk cipher");
            response = mSdkCipher.hash(src);
            return response;
        } finally {
            if (err != 0) {
                ErrorReporter.reportError(mContext, mode, 99, 21316, err);
            }
        }
    }

    /**
     * Rejects empty URLs and URLs without a base or without query parameters. Example with
     * HTTP_RSA_SIGN: "x?b=2&a=1" becomes "x?<query>&jvq_sign=<sig>". The encrypting modes replace
     * the query with jvq_sign and/or jvq_param. Signing always builds its query with the third
     * flag false, and only the encrypted query follows useV2. An unknown keyType, or an empty
     * signature or ciphertext, returns null.
     */
    private String toSecurityUrlCommon(String url, int keyType, boolean useV2) throws SecurityKeyException {
        String securityUrl = null;

        if (TextUtils.isEmpty(url)) {
            throw new SecurityKeyException("invalid input params!", 102);
        }
        String baseUrl = UrlParams.stripUrlQuery(url);
        if (TextUtils.isEmpty(baseUrl)) {
            throw new SecurityKeyException("input url is invalid! Not include parameters?", 103);
        }

        Map<String, String> kvs = UrlParams.parseQueryParams(url);
        if (kvs == null || kvs.size() == 0) {
            throw new SecurityKeyException("invalid request params!", 103);
        }
        // The do-while(false) body runs exactly once.
        do {
            try {
                switch (keyType) {
                    case SecurityKeyCipher.HTTP_FAST_SIGN: {
                        // Empty parameters are removed before signing, so the signature covers
                        // only non-empty values, while the URL still carries the filtered query.
                        String query = UrlParams.buildQueryString(UrlParams.filterEmptyParams(kvs), true, false);
                        byte[] data = signFast(query.getBytes("utf-8"));
                        if (data != null && data.length != 0) {
                            String signbase64 = Base64.encodeToString(data, BASE64_FLAG);
                            securityUrl = String.format("%s?%s&jvq_sign=%s", baseUrl, query, signbase64);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_FAST_SIGN_ENCRYPT: {
                        Map<String, String> filteredParams = UrlParams.filterEmptyParams(kvs);
                        String signQuery = UrlParams.buildQueryString(filteredParams,
                                true,
                                false /* no use v2 */);
                        byte[] data = signFast(signQuery.getBytes("utf-8"));
                        String encryptQuery = UrlParams.buildQueryString(filteredParams,
                                true,
                                useV2 /* use v2 */);
                        byte[] data1 = aesEncrypt(encryptQuery.getBytes("utf-8"));
                        if (data != null && data.length != 0 && data1 != null && data1.length != 0) {
                            String signbase64 = Base64.encodeToString(data, BASE64_FLAG);
                            String encryptbase64 = Base64.encodeToString(data1, BASE64_FLAG);
                            securityUrl = String.format("%s?jvq_sign=%s&jvq_param=%s", baseUrl, signbase64,
                                    encryptbase64);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_SIGN_ENCRYPT: {
                        Map<String, String> filteredParams = UrlParams.filterEmptyParams(kvs);
                        String signQuery = UrlParams.buildQueryString(filteredParams,
                                true,
                                false /* no use v2 */);
                        byte[] data = sign(signQuery.getBytes("utf-8"));
                        String encryptQuery = UrlParams.buildQueryString(filteredParams,
                                true,
                                useV2 /* use v2 */);
                        byte[] data1 = aesEncrypt(encryptQuery.getBytes("utf-8"));
                        if (data != null && data.length != 0 && data1 != null && data1.length != 0) {
                            String signbase64 = Base64.encodeToString(data, BASE64_FLAG);
                            String encryptbase64 = Base64.encodeToString(data1, BASE64_FLAG);
                            securityUrl = String.format("%s?jvq_sign=%s&jvq_param=%s", baseUrl, signbase64,
                                    encryptbase64);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_RSA_SIGN: {
                        String query = UrlParams.buildQueryString(UrlParams.filterEmptyParams(kvs), true, false);
                        byte[] data = sign(query.getBytes("utf-8"));
                        if (data != null && data.length != 0) {
                            String base64 = Base64.encodeToString(data, BASE64_FLAG);
                            securityUrl = String.format("%s?%s&jvq_sign=%s", baseUrl, query, base64);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_AES_ENCRYPT: {
                        // The plain AES mode uses the unfiltered parameters and passes false as
                        // the second argument, unlike the signing modes.
                        String query = UrlParams.buildQueryString(kvs, false, useV2);
                        byte[] cipherbytes = aesEncrypt(query.getBytes("utf-8"));
                        if (cipherbytes != null && cipherbytes.length != 0) {
                            String base64 = Base64.encodeToString(cipherbytes, BASE64_FLAG);
                            securityUrl = String.format("%s?jvq_param=%s", baseUrl, base64);
                        }
                    }
                    break;
                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                SecurityKeyLogger.logWarning("SecurityKey", "Exception:" + e.getMessage());
                // Wraps the UTF-8 encoding exception from getBytes in a SecurityKeyException with
                // code 1000.
                throw new SecurityKeyException("unknown error!", 1000);
            }
        } while (false);
        return securityUrl;
    }

    @Deprecated
    public String toSecurityUrl(String url, int keyType) throws SecurityKeyException {
        return toSecurityUrlCommon(url, keyType, false);
    }

    public String toSecurityUrlV2(String url, int keyType) throws SecurityKeyException {
        return toSecurityUrlCommon(url, keyType, true);
    }

    /**
     * Map counterpart of toSecurityUrlCommon. The sign-only modes copy every original parameter,
     * including empty ones, and add jvq_sign; the copy is made before signing, so an empty
     * signature returns the parameters without jvq_sign. The encrypting modes return a new map
     * holding only jvq_sign and/or jvq_param, or null when either result is empty.
     */
    private Map<String, String> toSecurityMapCommon(Map<String, String> url, int keyType, boolean useV2)
            throws SecurityKeyException {
        Map<String, String> securityMap = null;
        if (url == null || url.size() == 0) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        do {
            try {
                switch (keyType) {
                    case SecurityKeyCipher.HTTP_FAST_SIGN: {
                        String query = UrlParams.buildQueryString(UrlParams.filterEmptyParams(url), true, false);
                        securityMap = new HashMap<>(url);
                        byte[] data = signFast(query.getBytes("utf-8"));
                        if (data != null && data.length != 0) {
                            String signbase64 = Base64.encodeToString(data, BASE64_FLAG);
                            securityMap.put("jvq_sign", signbase64);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_FAST_SIGN_ENCRYPT: {
                        Map<String, String> filterParams = UrlParams.filterEmptyParams(url);
                        String signQuery = UrlParams.buildQueryString(filterParams,
                                true,
                                false /* no use v2 */);
                        byte[] signed = signFast(signQuery.getBytes("utf-8"));
                        String encryptQuery = UrlParams.buildQueryString(filterParams,
                                true,
                                useV2 /* use v2 */);
                        byte[] cipherbytes = aesEncrypt(encryptQuery.getBytes("utf-8"));
                        if (signed != null && signed.length != 0 && cipherbytes != null && cipherbytes.length != 0) {
                            String base64Sign = Base64.encodeToString(signed, BASE64_FLAG);
                            String base64Enc = Base64.encodeToString(cipherbytes, BASE64_FLAG);
                            securityMap = new HashMap<>();
                            securityMap.put("jvq_sign", base64Sign);
                            securityMap.put("jvq_param", base64Enc);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_SIGN_ENCRYPT: {
                        Map<String, String> filterParams = UrlParams.filterEmptyParams(url);
                        String signQuery = UrlParams.buildQueryString(filterParams,
                                true,
                                false /* no use v2 */);
                        byte[] signed = sign(signQuery.getBytes("utf-8"));
                        String encryptQuery = UrlParams.buildQueryString(filterParams,
                                true,
                                useV2 /* use v2 */);
                        byte[] cipherbytes = aesEncrypt(encryptQuery.getBytes("utf-8"));
                        if (signed != null && signed.length != 0 && cipherbytes != null && cipherbytes.length != 0) {
                            String base64Sign = Base64.encodeToString(signed, BASE64_FLAG);
                            String base64Enc = Base64.encodeToString(cipherbytes, BASE64_FLAG);
                            securityMap = new HashMap<>();
                            securityMap.put("jvq_sign", base64Sign);
                            securityMap.put("jvq_param", base64Enc);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_RSA_SIGN: {
                        String query = UrlParams.buildQueryString(UrlParams.filterEmptyParams(url), true, false);
                        securityMap = new HashMap<>(url);
                        byte[] data = sign(query.getBytes("utf-8"));
                        if (data != null && data.length != 0) {
                            String base64 = Base64.encodeToString(data, BASE64_FLAG);
                            securityMap.put("jvq_sign", base64);
                        }
                    }
                    break;
                    case SecurityKeyCipher.HTTP_AES_ENCRYPT: {
                        String query = UrlParams.buildQueryString(url, false, useV2);
                        byte[] cipherbytes = aesEncrypt(query.getBytes("utf-8"));
                        if (cipherbytes != null && cipherbytes.length != 0) {
                            String base64 = Base64.encodeToString(cipherbytes, BASE64_FLAG);
                            securityMap = new HashMap<>();
                            securityMap.put("jvq_param", base64);
                        }
                    }
                    break;
                    default:
                        securityMap = null;
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                SecurityKeyLogger.logWarning("SecurityKey", "Exception:" + e.getMessage());
                throw new SecurityKeyException("unknown error!", 1000);
            }
        } while (false);
        return securityMap;
    }

    @Deprecated
    public Map<String, String> toSecurityMap(Map<String, String> url, int keyType) throws SecurityKeyException {
        return toSecurityMapCommon(url, keyType, false);
    }

    public Map<String, String> toSecurityMapV2(Map<String, String> url, int keyType) throws SecurityKeyException {
        return toSecurityMapCommon(url, keyType, true);
    }

    /**
     * With sort set, keys are put into the JSONObject in ascending order; for example, keys b and
     * a are put as a then b. A JSONException yields an empty string.
     */
    private String map2Json(Map<String, String> map, boolean sort) {
        try {
            JSONObject obj = null;
            List<String> keyList = new ArrayList<>(map.keySet());
            if (sort) {
                Collections.sort(keyList);
            }
            obj = new JSONObject();
            String key = "";

            for (int i = 0; i < keyList.size(); ++i) {
                key = keyList.get(i);
                String value = map.get(key);
                obj.put(key, value);
            }

            return obj.toString();
        } catch (JSONException e) {
            SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            return "";
        }

    }

    /**
     * getString turns non-string JSON values into their string form. Any failure, such as invalid
     * JSON, yields an empty map rather than an exception.
     */
    private Map<String, String> json2Map(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator keys = jsonObject.keys();
            HashMap map = new HashMap();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }

            return map;
        } catch (Exception e) {
            SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            return new HashMap();
        }
    }

    /**
     * The sign-only modes parse the JSON and rebuild it with sorted keys, so their signature
     * covers that rebuilt text rather than the caller's string. Invalid JSON becomes an empty map,
     * and "{}" is signed. The encrypting modes sign and encrypt the caller's string unchanged. An
     * unknown keyType returns null.
     */
    public Map<String, String> toSecurityJson(String urlParamsJsonObjStr, int keyType) throws SecurityKeyException {
        Map<String, String> securityMap = null;
        if (TextUtils.isEmpty(urlParamsJsonObjStr)) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        do {
            try {
                switch (keyType) {
                    case HTTP_FAST_SIGN: {
                        String jsonStr = "";
                        jsonStr = map2Json(json2Map(urlParamsJsonObjStr), true);
                        securityMap = new HashMap<>();
                        byte[] data = signFast(jsonStr.getBytes("utf-8"));
                        if (data != null && data.length != 0) {
                            String base64 = Base64.encodeToString(data, BASE64_FLAG);
                            securityMap.put("jvq_sign", base64);
                        }
                    }
                    break;
                    case HTTP_FAST_SIGN_ENCRYPT: {
                        byte[] data = signFast(urlParamsJsonObjStr.getBytes("utf-8"));
                        byte[] data1 = aesEncrypt(urlParamsJsonObjStr.getBytes("utf-8"));
                        if (data != null && data.length != 0 && data1 != null && data1.length != 0) {
                            String signbase64 = Base64.encodeToString(data, BASE64_FLAG);
                            String encryptbase64 = Base64.encodeToString(data1, BASE64_FLAG);
                            securityMap = new HashMap<>();
                            securityMap.put("jvq_sign", signbase64);
                            securityMap.put("jvq_param", encryptbase64);
                        }
                    }
                    break;
                    case HTTP_SIGN_ENCRYPT: {
                        byte[] data = sign(urlParamsJsonObjStr.getBytes("utf-8"));
                        byte[] data1 = aesEncrypt(urlParamsJsonObjStr.getBytes("utf-8"));
                        if (data != null && data.length != 0 && data1 != null && data1.length != 0) {
                            String signbase64 = Base64.encodeToString(data, BASE64_FLAG);
                            String encryptbase64 = Base64.encodeToString(data1, BASE64_FLAG);
                            securityMap = new HashMap<>();
                            securityMap.put("jvq_sign", signbase64);
                            securityMap.put("jvq_param", encryptbase64);
                        }
                    }
                    break;
                    case HTTP_RSA_SIGN: {
                        String jsonStr = "";
                        jsonStr = map2Json(json2Map(urlParamsJsonObjStr), true);
                        securityMap = new HashMap<>();
                        byte[] data = sign(jsonStr.getBytes("utf-8"));
                        if (data != null && data.length != 0) {
                            String base64 = Base64.encodeToString(data, BASE64_FLAG);
                            securityMap.put("jvq_sign", base64);
                        }
                    }
                    break;
                    case HTTP_AES_ENCRYPT: {
                        byte[] cipherbytes = aesEncrypt(urlParamsJsonObjStr.getBytes("utf-8"));
                        if (cipherbytes != null && cipherbytes.length != 0) {
                            String base64 = Base64.encodeToString(cipherbytes, BASE64_FLAG);
                            securityMap = new HashMap<>();
                            securityMap.put("jvq_param", base64);
                        }
                    }
                    break;
                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                SecurityKeyLogger.logWarning("SecurityKey", "Exception:" + e.getMessage());
                throw new SecurityKeyException("unknown error!", 1000);
            }
        } while (false);
        return securityMap;
    }

    /**
     * isEmpty is never set to false, so the loop body runs exactly once. The map produced by
     * toSecurityMap or toSecurityMapV2 is serialised as a query string and encoded with the
     * platform default charset. An empty or null map, or an encoding exception (only logged),
     * returns null.
     */
    private byte[] toSecurityBytesCommon(Map<String, String> params, int keyType, boolean useV2)
            throws SecurityKeyException {
        byte[] securityBytes = null;
        boolean isEmpty = true;
        if (params == null || params.size() == 0) {
            throw new SecurityKeyException("invalid input params!", 103);
        }

        do {

            Map<String, String> map;
            if (useV2) {
                map = toSecurityMapV2(params, keyType);

            } else {
                map = toSecurityMap(params, keyType);
            }
            if (map == null || map.isEmpty()) {
                isEmpty = true;
                securityBytes = null;
                break;
            }


            try {
                String query = UrlParams.buildQueryString(map, false, false);
                securityBytes = query.getBytes();
            } catch (UnsupportedEncodingException e) {
                SecurityKeyLogger.logInfo("SecurityKey", "Error: " + e.getMessage(), e);
            }
        } while (!isEmpty);
        return securityBytes;
    }

    @Deprecated
    public byte[] toSecurityBytes(Map<String, String> params, int keyType) throws SecurityKeyException {
        return toSecurityBytesCommon(params, keyType, false);
    }


    public byte[] toSecurityBytesV2(Map<String, String> params, int keyType) throws SecurityKeyException {
        return toSecurityBytesCommon(params, keyType, true);
    }

    /**
     * Decodes with HashUtil rather than android.util.Base64, decrypts through aesDecrypt, and
     * reads the result as UTF-8. For code 184, the code used here for Base64 decode failures, it
     * reports once more with the truncated response and the current engine's mode, then rethrows.
     */
    public String decryptResponse(String response) throws SecurityKeyException {
        String ret = null;
        System.currentTimeMillis();
        if (TextUtils.isEmpty(response)) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        try {
            byte[] cipher = HashUtil.base64Decode(response);
            byte[] data = aesDecrypt(cipher);
            if (data != null) {
                ret = new String(data, "utf-8");
            } else
                ret = null;
            return ret;
        } catch (UnsupportedEncodingException e) {
            SecurityKeyLogger.logWarning("SecurityKey", "Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        } catch (SecurityKeyException e) {
            if (e.getErrorCode() == 184) {
                String errString = new String(SecureKeyUtils.truncateTo80Bytes(response.getBytes()));
                ErrorReporter.reportError(mContext, mCipher.getKeyVersion(), 99, 21313, 184,
                        errString);
            }

            throw e;
        }
    }

    public String vivoBase64Encode(byte[] orig) {
        return HashUtil.base64Encode(orig);
    }

    public byte[] vivoBase64Decode(String orig) throws SecurityKeyException {
        return HashUtil.base64Decode(orig);
    }

    /**
     * get UniqueId of current cipher
     *
     * @return UniqueId
     */
    public String getUniqueId() {
        // When the engine returns the alias "Unknown" in TEE or SOFT mode, AUTO mode swaps
        // permanently to the SDK engine before reading the alias again. Outside AUTO, the second
        // read uses the same engine.
        String uniqueId = null;
        uniqueId = mCipher.getKeyAlias();
        if (uniqueId.equals("Unknown")) {
            if (getCurCipherMode() == SK_MODE_TEE || getCurCipherMode() == SK_MODE_SOFT) {
                if (mCipherMode == SK_MODE_AUTO) {
                    mCipher = mSdkCipher;
                }
                uniqueId = mCipher.getKeyAlias();
            }
        }
        return uniqueId;


    }

    // 0 can not use
    public int getKeyVersion(int type) {
        // When the mapped version is 0 in TEE or SOFT mode under AUTO, it swaps permanently to the
        // SDK engine and asks again; the swap sticks even if the SDK engine also returns 0.
        int retVersion = mCipher.mapMode(type);
        if (retVersion == 0) {
            if ((getCurCipherMode() == SK_MODE_TEE || getCurCipherMode() == SK_MODE_SOFT) && mCipherMode == SK_MODE_AUTO) {
                mCipher = mSdkCipher;
                retVersion = mCipher.mapMode(type);
            }
        }
        return retVersion;
    }

    /**
     * get cipher mode
     *
     * @return mode id : int
     */
    public int getCurCipherMode() {

        // The engine's getKeyVersion value is used as the mode id, which is why callers compare it
        // with the SK_MODE_* constants.
        return mCipher.getKeyVersion();
    }

    /**
     * set cipher mode
     * 常规场景，禁止使用该接口配置设置密钥工作模式，由SDK根据环境自适应，如果需要安全等级更高的在CP侧使用SecurityLevelProtocolPackage进行协议包的生成
     *
     * @param mode
     * @throws SecurityKeyException 不支持的参数
     */
    public boolean setCipherMode(int mode) throws SecurityKeyException {
        // Accepts only modes 1 to 4. SDK mode selects the SDK engine; other modes select the
        // platform engine only when the platform is available, and otherwise keep the current one.
        // Both fields change before switchMode runs. An AUTO failure falls back to the SDK engine
        // and returns true, since result still holds its initial value; other failures propagate.
        if (!checkModeValid(mode)) {
            throw new SecurityKeyException("invalid input mode!", 103);
        }

        boolean result = true;
        if (mode == SK_MODE_SDK) {
            mCipher = mSdkCipher;
        } else {
            if (PlatformCipher2.isPlatformAvailable()) {
                mCipher = mPlatformCipher;
            }
        }
        mCipherMode = mode;
        try {
            result = mCipher.switchMode(mode);
        } catch (SecurityKeyException e) {
            if (mode == SK_MODE_AUTO && mSdkCipher != null) {
                SecurityKeyLogger.logWarning("SecurityKey", "switch to SDK mode due to platform error: err: "
                        + e.getErrorCode() + "; msg: " + e.getMessage());
                mCipher = mSdkCipher;
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * updateKey
     *
     * @return true  ----update sucess
     * false ----failed
     */
    public boolean updateKey() throws SecurityKeyException {
        SDKCipherNative.notice();
        // Runs on whichever engine mCipher currently holds.
        return mCipher.initialize();
    }

    /**
     * @param pkg
     * @return data of package
     */
    public byte[] getDataOfPackage(byte[] pkg) throws SecurityKeyException {
        byte[] result = null;
        if (pkg == null || pkg.length == 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "Input invalid");
            throw new SecurityKeyException("invalid input params!", 103);
        }

        // buildProtocolPackage throws on input it cannot parse; the null branch only logs and
        // returns null.
        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(pkg);
        if (protocolPackage != null) {
            result = protocolPackage.getCipherData();
        } else {
            SecurityKeyLogger.logWarning("SecurityKey", "Build package failed");
        }
        return result;
    }

    /**
     * Only available in TEE mode.
     * @param mode input param
     */
    public byte[] exportKey(int mode) throws SecurityKeyException {
        // Requires the current engine to report TEE (2) and throws 152 otherwise.
        if (getCurCipherMode() != SK_MODE_TEE) {
            throw new SecurityKeyException("operate mode not match", 152);
        }

        SDKCipherNative.notice();
        byte[] result = mCipher.exportKey(mode);
        return result;
    }

    /**
     * get protocol header
     *
     * @param pkgType
     * @return CP use this data to get seckeysdk header
     */
    public byte[] getProtocolHeader(int pkgType) {
        // The initial SK value is always overwritten by the switch. Example: PKGTYPE_AES_ENCRYPT
        // (5) maps to EK (1); an unknown type maps to 0. A key version of 0 returns null, and
        // getKeyVersion may swap the engine as a side effect. Failures from generateKey return
        // null instead of throwing.
        int keyType = KEY_TYPE_SK;
        switch (pkgType) {
            case PKGTYPE_FAST_VERIFY:
            case PKGTYPE_FIXED_AES_ENCRYPT:
                keyType = KEY_TYPE_EK;
                break;
            case PKGTYPE_AES_ENCRYPT:
                keyType = KEY_TYPE_EK;
                break;
            case PKGTYPE_SIGN_SIGNED:
            case PKGTYPE_RSA_ENCRYPT:
                keyType = KEY_TYPE_SK;
                break;

            case PKGTYPE_FAST_SIGN_SIGNED:
                keyType = KEY_TYPE_EK;
                break;
            default:
                keyType = 0;
                break;
        }

        if (getKeyVersion(keyType) == 0) {
            return null;
        }

        try {
            return mCipher.generateKey(pkgType);
        } catch (SecurityKeyException e) {
            SecurityKeyLogger.logWarning("SecurityKey", "getProtocolHeader:" + e.getErrorCode());
            return null;
        }
    }

    /**
     * get client token
     *
     * @return ret: String
     */
    public String getToken() {
        return mCipher.getStatus();
    }

    /**
     * @hide
     */
    public String getUpdateKeyParamsString() throws SecurityKeyException {
        int mode = getCurCipherMode();
        // Allowed only when the current engine reports TEE or AUTO; anything else throws 152.
        if (mode != SK_MODE_TEE && mode != SK_MODE_AUTO) {
            throw new SecurityKeyException("operate mode not match", 152);
        }
        String param = null;
        String version = mCipher.getVersionName();
        if (version == null) {
            return param;
        }
        // The version name is encrypted with the fixed-key SDK path and Base64-encoded with flags
        // 11, giving "ukparam=<text>".
        param = "ukparam=" + Base64.encodeToString(aesEncryptByFixed(version.getBytes(Charset.forName("UTF-8"))), 11);
        return param;

    }


    /**
     * Stores key data through the TEE platform cipher.
     * @param key
     */
    public boolean storeKey(String key) throws SecurityKeyException {
        // Requires at least 32 characters and TEE support, throwing 103 or 152 otherwise, then
        // hands the key to the platform engine's removeKey call.
        if (key == null || key.length() < 32) {
            SecurityKeyLogger.logWarning("SecurityKey", "storeKey: input keyData error");
            throw new SecurityKeyException("update key fail", 103);
        }
        if (!isSupportTEE()) {
            SecurityKeyLogger.logWarning("SecurityKey", "storeKey failed: not support TEE");
            throw new SecurityKeyException("operate mode not match", 152);
        }

        return mPlatformCipher.removeKey(key);
    }

    /**
     * Set autoUpdateKey flag
     * @param enable
     */
    public boolean setAutoUpdateKey(boolean enable) {
        // Returns the result of the current engine's setDebugMode call; Builder.build uses it to
        // apply its setting.
        return mCipher.setDebugMode(enable);
    }

    public boolean isAutoUpdateKey() {
        return mCipher.isReady();
    }

    /**
     * Return true indicate need update key. This method is Exception-free.
     */
    public boolean needUpdateKey() {
        // Never throws: without TEE support it returns false; otherwise it returns true when any
        // of the EK, SK or VK platform key versions is 0.
        if (!isSupportTEE()) {
            return false;
        }
        if ((getTEEKeyVersion( KEY_TYPE_EK) == 0) ||
                getTEEKeyVersion(KEY_TYPE_SK) == 0 ||
                getTEEKeyVersion(KEY_TYPE_VK) == 0) {
            return true;
        }
        return false;
    }

    public boolean needUpdateKey(SecurityKeyException e) {
        // A null exception gives false.
        if (e != null && e.needUpdateKey()) {
            return true;
        }
        return false;
    }

    /**
     * Always queries the platform engine, whatever mCipher holds; 0 means no platform engine or no
     * usable key.
     */
    private int getTEEKeyVersion(int keyType) {
        if (mPlatformCipher == null) {
            return 0;
        }

        return mPlatformCipher.getKeyVersion(keyType);
    }

    /**
     * Use this api to update key
     */
    public boolean updateKeyFromBusinessServer(String url) throws SecurityKeyException {
        // Requires a non-empty URL (602) and TEE mode (152). A "?" is added unless the URL already
        // ends with one; for example, "x/update" becomes "x/update?ukparam=<text>". The finished
        // URL goes to the platform engine's checkAppSignature call.
        if (TextUtils.isEmpty(url)) {
            SecurityKeyLogger.logWarning("SecurityKey", "updateKeyFromBusinessServer rootUrl is empty");
            throw new SecurityKeyException("Invalied url:" + url, 602);
        }

        int mode = getCurCipherMode();
        if (mode != SK_MODE_TEE) {
            throw new SecurityKeyException("operate mode not match", 152);
        }

        SDKCipherNative.notice();
        String param = getUpdateKeyParamsString();
        StringBuilder path = new StringBuilder(url);

        if (url.endsWith("?")) {
            path.append(param);
        } else {
            path.append("?");
            path.append(param);
        }
        return mPlatformCipher.checkAppSignature(path.toString());
    }


    /**
     * Only modes 1 to 4 have names; 6, 7 and anything else return "Unkown" and log a warning.
     */
    public static String modeToString(int mode) {
        String result = "Unkown";
        switch (mode) {
            case SK_MODE_AUTO:
                result = "AUTO";
                break;
            case SK_MODE_TEE:
                result = "TEE";
                break;
            case SK_MODE_SOFT:
                result = "SOFT";
                break;
            case SK_MODE_SDK:
                result = "SDK";
                break;
            default:
                SecurityKeyLogger.logWarning("", "unknown mode:" + mode);
                break;

        }
        return result;
    }

    public static String sha256(byte[] bytes) {
        return SecureKeyUtils.getBytesSha256(bytes);
    }

    public boolean isSupportTEE() {

        return mPlatformCipher != null && mPlatformCipher.isAvailable() ? true : false;
    }

    /**
     * Valid modes are 1 to 4 (SDK); FIXED (6) and UNKOWN (7) are rejected.
     */
    private boolean checkModeValid(int mode) {
        final int modeMax = SK_MODE_SDK;

        if (mode <= 0 || mode > modeMax) {
            return false;
        }
        return true;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * 创建SecurityKeyCipher的实例
     *
     * @hide
     */
    public static class Builder {
        private static final int DEFAULT = -1;
        /**
         * Autoboxing a boolean goes through Boolean.valueOf, which returns the shared TRUE or
         * FALSE objects, so the reference check in build acts as a value check.
         */
        private static final Boolean AUTO_UPDATE_KEY_DEFAULT = true;
        private Context mContext = null;
        private Boolean mAutoUpdateKey = AUTO_UPDATE_KEY_DEFAULT;
        private int mCipherMode = DEFAULT;
        private SecurityKeyCipher instance = null;
        private String securityLevelProtocol = null;

        public Builder(Context context, String securityLevelProtocol) {
            mContext = context;
            this.securityLevelProtocol = securityLevelProtocol;
        }

        public Builder setAutoUpdateKey(boolean autoUpdateKey) {
            mAutoUpdateKey = autoUpdateKey;
            return this;
        }

        /**
         * getInstance may return a cached instance shared with other callers. Only a false
         * autoUpdateKey differs from the default, so only then is setAutoUpdateKey(false) applied,
         * and it affects every holder of that instance.
         */
        public SecurityKeyCipher build() {
            SecurityKeyLogger.logDebug("SecurityKey", "Builder.build() " + this.toString());
            instance = SecurityKeyCipher.getInstance(mContext, securityLevelProtocol);

            if (instance != null && mAutoUpdateKey != AUTO_UPDATE_KEY_DEFAULT) {
                instance.setAutoUpdateKey(mAutoUpdateKey);
            }
            return instance;
        }

        @Override
        public String toString() {
            // Includes only the auto-update flag, which is what build logs.
            return "Builder:" + "{" +
                    "mAutoUpdateKey：" + mAutoUpdateKey +
                    '}';
        }
    }
}
