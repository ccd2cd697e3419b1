/*
 * Runs the key and crypto operations for one app package and passes AES, RSA, sign and export
 * calls to the key API held in a shared SecurityKeyContext session, with one cached instance per
 * package name. syncDeviceInfo asks the TEE channel, the soft channel or both. It stores the key
 * version flags, the alias, the key prefix and the app hash in the session, and it picks the mode
 * actually used (2 for TEE, 3 for soft), which later calls read through getTryCount. The encrypt,
 * decrypt, sign and verify paths call ensureKeyReady before using a key, and that call may
 * download a TEE key through fetchKeyFromServer and storeKey. In auto mode (1), a negative or
 * retryable error moves the instance to soft and repeats the call once. Outputs are wrapped in
 * ProtocolPackage envelopes that carry a key prefix, a key version and a type, and inputs are
 * parsed back from them; each key API call is tried at most twice through shouldRetry.
 */
package com.vivo.seckeysdk.platform;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.platform.utils.SecurityKeyContext;
import com.vivo.seckeysdk.platform.utils.UpdateKeyResult;
import com.vivo.seckeysdk.platform.utils.UpdateKeyTask;
import com.vivo.seckeysdk.platform.utils.VivoSecurityKeyResult;
import com.vivo.seckeysdk.utils.ErrorReporter;
import com.vivo.seckeysdk.utils.HashUtil;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SecureKeyUtils;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.SecurityKeyLogger;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于平台安全密钥接口的加解密实现,每个包名对应一个实例
 */
public class PlatformCipher2 implements PlatformCipher {
    /**
     * Becomes true when syncDeviceInfo succeeds. While it is false, ensureKeyReady first runs a
     * full sync of both channels, and getKeyAlias answers "Unknown".
     */
    protected boolean initialized = false;
    /**
     * Shared state for every operation: the requested mode (getMode), the mode in use
     * (getTryCount), the per-type key version flags, the retry limit and timestamp, the time of
     * the last operation, and the key API that makes the platform calls.
     */
    protected SecurityKeyContext session = new SecurityKeyContext();
    /**
     * Read only through isReady. When false, ensureKeyReady only reports whether a key exists, and
     * checkKeyVersionMatch throws 153 instead of downloading a key.
     */
    protected boolean autoUpdateKey = true;
    /**
     * Set true by requestTeeKey when the TEE channel succeeds with a non-empty public key hash.
     * Nothing in this class sets it back to false. updateKey and checkAppSignature refuse to
     * download keys while it is false.
     */
    protected boolean teeSupported = false;

    /**
     * Packed key versions from the TEE channel, one byte per key type (bits 0-7 for type 1, 8-15
     * for type 2, 16-23 for type 4), read through extractKeyVersionByte.
     */
    private int teeKeyVersion = 0;
    /**
     * Same packing for the soft channel. Its type-1 byte also selects the key prefix in
     * getKeyPrefix.
     */
    private int softKeyVersion = 0;
    // 更新key时请求的key类型(1|2|4)
    private int keyType = 7;

    /**
     * Maps package name to cipher. It is filled only inside the synchronized createInstance, so
     * concurrent getInstance calls for one package share one object.
     */
    private static volatile Map<String, PlatformCipher2> instances = new HashMap<String, PlatformCipher2>();

    /**
     * Cache for isPlatformAvailable: -1 means not yet probed, 1 means the platform cipher class
     * loaded, 0 means it did not.
     */
    private static int supportState = -1;

    /**
     * Build one PlatformCipher with the context of the package
     * @param context  The application context
     */
    private PlatformCipher2(Context context) {
        // The constructor only records the context and the requested mode. Key discovery happens
        // in syncDeviceInfo, which createInstance calls right after construction.
        session.setContext(context);
        // Requested mode 1 is auto: TEE when it is usable, otherwise soft.
        session.setMode(1);

        // Only a package other than "android" gets a class name and key API setup. The class name
        // later becomes the "kt" request parameter and the TEE key prefix.
        if (!isSystemPackage(context)) {
            session.setClassName(context.getPackageName());
            session.getKeyApi().init(context , null);
        }

        SecurityKeyLogger.logInfo("SecurityKey", session, "Create new PlatformCipher");
    }

    /**
     * get cipher instance
     * @param context  The application context
     * @return cipher instance
     */
    public static PlatformCipher2 getInstance(Context context) {
        return createInstance(context);
    }

    /**
     * Synchronized on the class, so the check-then-insert on instances cannot build two ciphers
     * for one package. It returns null rather than throwing for a null context, the "android"
     * package or an empty package name.
     */
    private static synchronized PlatformCipher2 createInstance(Context context) {
        if (null == context) {
            SecurityKeyLogger.logWarning("SecurityKey", "getInstance context inputed is null");
            return null;
        }

        // A context whose package is "android" gets null, just like a null context.
        if (isSystemPackage(context)) {
            SecurityKeyLogger.logWarning("SecurityKey", "getInstance moduleName inputed is null");
            return null;
        }

        String moduleName = null;
        if (isSystemPackage(context)) {
            moduleName = null;
        }
        else {
            moduleName = context.getPackageName();
        }

        if (null == moduleName || TextUtils.isEmpty(moduleName)) {
            SecurityKeyLogger.logWarning("SecurityKey", "getInstance package name is null or empty");
            return null;
        }


        PlatformCipher2 cipher = null;
        // A cached instance is returned as it is, even if its first sync failed. Such an instance
        // keeps initialized false and syncs again on its next ensureKeyReady.
        if (instances.containsKey(moduleName)) {
            cipher = instances.get(moduleName);
        }
        else {
            cipher = new PlatformCipher2(context);
            // The instance is stored before syncing, so a sync failure below is only logged. The
            // caller still receives the object, and setup is retried lazily.
            instances.put(moduleName, cipher);
            try {
                // true queries both the TEE and soft channels, so on first use both version fields
                // and teeSupported get filled.
                cipher.syncDeviceInfo(true);
                cipher.initialized = true;
            } catch (Exception e) {
                SecurityKeyLogger.logError("SecurityKey", "PlatformCipher init fail,Error: " + e.getMessage(), e);
            }
        }

        return cipher;
    }


    /**
     * Only the exact package name "android" counts. The context must be non-null, because
     * getPackageName is called without a check.
     */
    private static boolean isSystemPackage(Context context) {
        String packageName = context.getPackageName();
        if (packageName.equals("android")) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * 返回key版本为0(key不存在)的key类型组成的位掩码
     */
    private int getSupportedModes() {
        // Builds a bitmask of the key types whose version byte in the session flags is 0. Example:
        // type 1 version 3, type 2 version 0, type 4 version 5 gives a mask that starts at 1, is
        // cleared to 0 by the nonzero type-1 byte, gains 2 for type 2, and ends at 2. This mask
        // becomes the ktp sent to the server.
        int supportedModes = 1;
        if (0 != session.getFlagByte(1)) {
            supportedModes = 0;
        }
        if (0 == session.getFlagByte(2)) {
            supportedModes |= 2;
        }
        if (0 == session.getFlagByte(4)) {
            supportedModes |= 4;
        }
        return supportedModes;
    }
    /**
     * Decide if the key is ready.
     * @return Is true, if the key is ready
     */
    private boolean ensureKeyReady(int keyType) throws SecurityKeyException {
        // Locks the instance so the mode, timeout and try count change together. updateKey and
        // syncDeviceInfo also synchronize on this object, and re-entrant locking allows the nested
        // calls.
        synchronized (this) {
            // A cipher whose first sync failed tries a full sync here. If that fails, the
            // SecurityKeyException reaches the crypto call.
            if (!initialized) {
                syncDeviceInfo(true);
            }

            // 未开启自动更新key时直接返回key状态
            if (!isReady()) {
                // With auto update off, readiness only means the session holds a nonzero version
                // byte for this key type. No download is tried.
                return 0 != session.getFlagByte(keyType);
            }

            // tee模式或偏好soft时,key已存在则无需更新
            if ((session.getTryCount() == 2 || session.getMode() == 3)
                    && session.getFlagByte(keyType) != 0) {
                // TEE in use, or soft explicitly requested, with a key already present: there is
                // nothing to fetch.
                return true;
            }

            // Reached when this type's key is missing, or when the instance runs in a mode that
            // was not asked for explicitly (auto resolved to soft).
            long curTime = System.currentTimeMillis();
            final int supportedModes = getSupportedModes();
            // In TEE with the key missing, one download is tried at once for every missing type,
            // and its result is the answer. The timestamp marks the attempt.
            if (session.getTryCount() == 2) {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Try to get key " + keyType + "again");
                session.setTimeout(curTime);
                return updateKey(supportedModes, false);
            }

            // auto模式已退回soft时,8小时后重试
            if (session.getLimit() == 1
                    && session.getMode() == 1
                    && session.getTryCount() == 3) {
                // 28800000 ms is 8 hours. Example: if the clock was last set at T, a call at T+7h
                // does nothing and returns true, while a call after T+8h tries TEE again. This
                // runs only after fetchKeyFromServer set limit 1, with auto requested and soft in
                // use.
                if ((curTime - session.getTimeout()) > 28800000L) {
                    SecurityKeyLogger.logInfo("SecurityKey", session, "Auto try to get keyType " + keyType + " again");
                    boolean updated = false;
                    try {
                        // Switches to TEE for a moment and syncs only that channel, so updateKey
                        // sees fresh TEE data. syncDeviceInfo may itself drop back to soft if the
                        // TEE answer is unusable.
                        session.setTryCount(2);
                        syncDeviceInfo(false);
                        updated = updateKey(getSupportedModes(), false);
                    } catch (SecurityKeyException e) {
                        // A non-retryable error sets limit 2, which closes this eight-hour path
                        // until a later download failure sets limit 1 again.
                        if (!isRetryableErrorCode(e.getErrorCode())) {
                            session.setLimit(2);
                        }
                    }

                    // On any failure the eight-hour clock restarts and the instance returns to
                    // soft with a fresh soft sync, so callers keep working on soft keys.
                    if (!updated) {
                        session.setTimeout(curTime);
                        session.setTryCount(3);
                        syncDeviceInfo(false);
                    }
                }
            }

            // Every other path reports ready, including requested soft with the key absent. A
            // later key API call shows any real problem.
            return true;
        }
    }

    /**
     * 设置加解密的key获取方式为Soft或者TEE.
     * @param mode 选择获取key的方式, 1为自动选择
     */
    @Override
    public boolean switchMode(int mode) throws SecurityKeyException {
        SecurityKeyLogger.logDebug("SecurityKey", session, "switch mode of cipher to " + mode);
        session.setMode(mode);
        // Auto resolves at once: TEE if requestTeeKey has seen a public key hash, otherwise soft.
        if (mode == 1) {
            // 根据tee能力, 来设置tee(2) 或 soft(3)
            session.setTryCount(isAvailable() ? 2 : 3);
        }
        else {
            // Any other value is used directly as the mode in use. syncDeviceInfo only yields a
            // result for 2 or 3 and throws 1000 for anything else.
            session.setTryCount(mode);
        }
        // Only the channel of the new mode is queried, and failures reach the caller.
        return syncDeviceInfo(false);
    }


    /**
     * 内部切换到soft.仅auto模式下可以切换
     */
    private boolean switchToSoftMode() {
        SecurityKeyLogger.logDebug("SecurityKey", session, "PlatformCipher internal switch mode of cipher to 3");
        // An explicit TEE or soft choice is never overridden; only auto may fall back.
        if (session.getMode() != 1) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "Current mode is not auto");
            return false;
        }

        // The mode is set to soft before syncing, so syncDeviceInfo asks only the soft channel. A
        // sync failure is logged and returned as false, and the mode stays at 3.
        session.setTryCount(3);
        try {
            return syncDeviceInfo(false);
        } catch (SecurityKeyException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 获取当前实际使用的加解密模式, auto模式下tee的key不可用时切换到soft
     * @return 当前实际使用的加解密模式
     */
    @Override
    public int getKeyVersion() {
        try {
            // Only an auto instance that is on TEE is checked again. It falls back to soft when
            // none of the three key types is ready, or when a check throws. The && chain stops at
            // the first type that reports ready.
            if (session.getTryCount() == 2 && session.getMode() == 1) {
                if (!ensureKeyReady(1)
                        && !ensureKeyReady(2)
                        && !ensureKeyReady(4)) {
                    switchToSoftMode();
                }
            }
        } catch (SecurityKeyException e) {
            SecurityKeyLogger.logError("SecurityKey", session, "isKeyReady Fail. Error: " + e.getMessage(), e);
            switchToSoftMode();
        }

        // Returns the mode in use after any fallback: 2 for TEE, 3 for soft.
        return session.getTryCount();
    }


    /**
     * 按key类型获取对应的key的Version
     * @param mode key类型
     * @return  Version of Key
     */
    @Override
    public int mapMode(int mode) {
        try {
            // Same fallback rule as getKeyVersion, applied to one key type.
            if (session.getTryCount() == 2 && session.getMode() == 1) {
                if (!ensureKeyReady(mode)) {
                    switchToSoftMode();
                }
            }
        } catch (SecurityKeyException e) {
            SecurityKeyLogger.logError("SecurityKey", session, "isKeyReady Fail. Error: " + e.getMessage(), e);
            switchToSoftMode();
        }

        // The version byte is read after a possible switch to soft and re-sync, so it may describe
        // the soft key.
        return session.getFlagByte(mode);
    }

    /**
     * 判断该加解密操作是否需要允许降级到soft
     */
    private boolean shouldFallbackToSoft(int error) {
        // 仅在实际使用tee时生效
        if (session.getTryCount() != 2) {
            // Applies only while TEE is in use; in soft mode no error causes a switch.
            return false;
        }

        // Qualifies on negative platform result codes and on the codes listed in
        // isRetryableErrorCode. Callers also need switchToSoftMode to succeed, and that requires
        // requested mode auto.
        return error < 0 || isRetryableErrorCode(error);
    }

    /**
     * 同步设备信息
     * @param getAll true--同时获取tee和soft的信息
     * false-仅获取当前模式的信息
     * @return 是否获取成功
     * @throws SecurityKeyException
     */
    private synchronized boolean syncDeviceInfo(boolean getAll) throws SecurityKeyException {
        VivoSecurityKeyResult result = null;
        // Captured at entry, so the choice below depends on the mode at that moment, even though
        // the fallback rewrites the session's mode.
        int realCipherMode = session.getTryCount();
        SecurityKeyLogger.logDebug("SecurityKey", session, "sync device information getAll=" + getAll + ",realCipherMode=" + realCipherMode);
        VivoSecurityKeyResult teeResult = null;
        VivoSecurityKeyResult softResult = null;
        // A full sync asks both channels, so both version fields and TEE support are refreshed.
        // Otherwise only the channel of the current mode is asked.
        if (getAll){
            teeResult =  requestTeeKey();
            softResult = requestSoftKey();
        }
        else if (realCipherMode == 2) {
            teeResult = requestTeeKey();
        }
        else {
            softResult = requestSoftKey();
        }

        // For auto on TEE, a null or fallback-worthy TEE answer moves the instance to soft.
        // shouldFallbackToSoft still sees mode 2 here, because the switch to 3 happens only after
        // it runs.
        if (realCipherMode == 2) {
            // auto模式下tee不可用时退回soft
            if (session.getMode() == 1
                    && (teeResult == null || shouldFallbackToSoft(teeResult.resultCode))) {
                session.setTryCount(3);
                // A partial sync skipped the soft channel, so it is asked now, and its answer
                // decides success.
                if (softResult == null) {
                    softResult = requestSoftKey();
                }
                result = softResult;
            }
            else {
                // Explicit TEE mode, or a usable TEE answer, keeps the TEE result even when its
                // code is nonzero, and that code is thrown below.
                result = teeResult;
            }
        }
        else if (realCipherMode == 3 && softResult != null) {
            result = softResult;
        }


        // No result (null, or a mode other than 2 or 3) is error 1000. A nonzero result code is
        // thrown as its own error code. In both cases the session keeps the mode set above.
        if (result == null) {
            String modeInfo = "realCipherMode=" + SecurityKeyCipher.modeToString(session.getTryCount())
                    + ",mCipherMode=" + SecurityKeyCipher.modeToString(session.getMode())
                    + ",getAll=" + getAll;
            SecurityKeyLogger.logWarning("SecurityKey", session, "Get device information return null," + modeInfo);
            throw new SecurityKeyException("init failed!", 1000);
        }
        else if (result.resultCode != 0) {
            String modeInfo = "realCipherMode=" + SecurityKeyCipher.modeToString(session.getTryCount())
                    + ",mCipherMode=" + SecurityKeyCipher.modeToString(session.getMode())
                    + ",getAll=" + getAll;
            SecurityKeyLogger.logWarning("SecurityKey", session, "Get device information error: " + result.resultCode + "," + modeInfo);
            throw new SecurityKeyException("init failed!", result.resultCode);
        }
        else {
            // "0000"表示soft
            if (result.publicKeyHash.equals("0000")) {
                session.setTryCount(3);
            }
            else {
                session.setTryCount(2);
            }
            // The key alias is the public key hash for TEE. For soft it is replaced by the
            // keystore unique id when one exists; otherwise the marker stays as the alias.
            session.setProcessName(result.publicKeyHash);
            if (result.publicKeyHash.equals("0000")) {
                String processName = session.getKeyApi().getKeystoreUniqueId();
                if (processName != null && !TextUtils.isEmpty(processName)) {
                    session.setProcessName(processName);
                }
            }


            // The packed versions of the answering channel become the flags read by getFlagByte.
            // Readiness checks therefore follow the channel chosen by the latest sync.
            session.setFlags(result.keyVersion);
            // On API level 27 the app hash comes from the key API; on other levels it is
            // HashUtil.encode of the result's unique id. This hash is sent as "pkh" in key
            // requests.
            if (Build.VERSION.SDK_INT == 27) {
                String appPackage = session.getKeyApi().getPackageHash();
                session.setAppPackage(appPackage);
            } else {
                session.setAppPackage(HashUtil.encode(result.uniqueId));
            }

            // The key prefix is computed for the final mode and stored as the session extra that
            // getStatus and generateKey return.
            String packageName = getKeyPrefix(session.getTryCount());
            session.setExtra(packageName);


            initialized = true;
            return true;
        }
    }

    /**
     * 获取软件key相关信息
     */
    private VivoSecurityKeyResult requestSoftKey() {
        // Asks the key API for soft-channel data (mode 3). shouldRetry allows one repeat, so at
        // most two calls are made. A success updates softKeyVersion, and a final null or error
        // result goes back to syncDeviceInfo to judge.
        int actionType = 21310;
        int tryNum = 0;
        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().getUniqueId(3);
            if ((null != result) && (result.resultCode == 0)) {
                softKeyVersion = result.keyVersion;
            }

            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            return result;
        }
    }

    /**
     * 获取tee key相关信息
     */
    private VivoSecurityKeyResult requestTeeKey() {
        // Same retry rule for the TEE channel (mode 2); a success updates teeKeyVersion.
        int actionType = 21310;
        int tryNum = 0;
        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().getUniqueId(2);
            if ((null != result) && (result.resultCode == 0)) {
                teeKeyVersion = result.keyVersion;
                // A non-empty public key hash marks TEE as supported and becomes the session
                // label, sent as "uid". buildRequestParams will not build a request without it.
                if (!TextUtils.isEmpty(result.publicKeyHash)) {
                    teeSupported = true;
                    session.setLabel(result.publicKeyHash);
                }
            }
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            return result;
        }

    }

    /**
     * Get the alias of process's key
     * @return The alias of process's key
     */
    @Override
    public String getKeyAlias() {
        // Before a successful sync the alias is the literal "Unknown", never null.
        if (!initialized) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while g");
            return "Unknown";
        }

        return session.getProcessName();
    }

    /**
     * 更新所有类型的key
     * @return Is true, if the keys are updated
     */
    @Override
    public boolean initialize() throws SecurityKeyException {
        SecurityKeyLogger.logInfo("SecurityKey", session, "Update all key");
        // 7 is the union of key types 1, 2 and 4, so every type is requested. See updateKey for
        // when this returns false or throws.
        return updateKey(7, false);
    }

    /**
     * Makes at most two download attempts. A non-retryable SecurityKeyException is rethrown at
     * once. A retryable one is retried once, and a second failure sets limit 1, which arms the
     * eight-hour TEE retry in ensureKeyReady. Any other exception becomes error 171. Every failure
     * is reported with its attempt number.
     */
    private byte[] fetchKeyFromServer(int keyTypePreferred, String url4GET, boolean isSAKChanged) throws SecurityKeyException {
        long now = System.currentTimeMillis();

        int tryNum = 0;
        byte[] afterKeyData = null;
        do {
            tryNum++;
            try {
                afterKeyData = requestKeyFromServer(keyTypePreferred, url4GET, isSAKChanged);
                // Leaving on success skips the second attempt.
                break;
            }
            catch (SecurityKeyException e) {
                ErrorReporter.reportException(session, tryNum, e.getErrorCode(), e.getMessage());
                SecurityKeyLogger.logWarning("SecurityKey", session, "update key network occur exception:" + e.getErrorCode());
                if (!isRetryableErrorCode(e.getErrorCode())) {
                    throw e;
                }
                // 请求失败时重试最大次数:2
                if (tryNum == 2) {
                    // limit 1 is the state that ensureKeyReady's eight-hour retry checks for.
                    session.setLimit(1);
                    throw e;
                }
            }
            catch (Exception e) {
                ErrorReporter.report(session, tryNum, 21311, 1000);
                SecurityKeyLogger.logError("SecurityKey", session, "update key network occur Error:" + e.getMessage(), e);
                throw new SecurityKeyException("update key fail", 171);
            }
        }
        while (tryNum <= 2);


        SecurityKeyLogger.logDebug("SecurityKey", session, "Get key from server consume time: " + (System.currentTimeMillis() - now));
        if (null == afterKeyData) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "update key network keyData is null");
            throw new SecurityKeyException("update key fail", 172);
        }

        return afterKeyData;
    }

    /**
     * Runs UpdateKeyTask on a new thread and waits at most 3000 ms. The task receives the encoded
     * parameters from buildRequestParams, an optional business URL, the isSAKChanged flag and the
     * response cache settings from SDKCipherConfig. A timeout becomes 161, which
     * isRetryableErrorCode accepts, so fetchKeyFromServer tries once more. Any other failure while
     * waiting becomes 1000.
     */
    private byte[] requestKeyFromServer(int keyTypePreferred, String url4GET, boolean isSAKChanged) throws SecurityKeyException {
        UpdateKeyTask keyTask = new UpdateKeyTask(session, buildRequestParams(keyTypePreferred), url4GET, isSAKChanged, SDKCipherConfig.cacheUpdateKeyResponse, SDKCipherConfig.cacheResponseMaxTime);
        FutureTask<UpdateKeyResult> futureTask = new FutureTask<UpdateKeyResult>(keyTask);
        Thread keyTaskThread = new Thread(futureTask);
        keyTaskThread.start();

        UpdateKeyResult keyResult = null;
        try {
            //获取结果时进行了同步等待,超时返回异常
            keyResult = futureTask.get(3000L ,TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            SecurityKeyLogger.logError("SecurityKey", session, "update key network timeout:" + ex.getMessage(), ex);
            throw new SecurityKeyException("update key time out", 161);
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKey", session, "update key network error:" + e.getMessage(), e);
            throw new SecurityKeyException("update key fail", 1000);
        }

        // A finished task either carries key data, carries its own SecurityKeyException, or
        // carries neither. Its own exception is rethrown unchanged so that its code drives the
        // retry decision; the neither case becomes 1000.
        if (null != keyResult) {
            if (keyResult.isSuccess()) {
                if (null != keyResult.getData()) {
                    return keyResult.getData();
                }
                else {
                    SecurityKeyLogger.logWarning("SecurityKey", session, "update key network keys is null");
                    throw new SecurityKeyException("update key fail", 1000);
                }
            }
            else {
                if (null != keyResult.getError()) {
                    SecurityKeyLogger.logWarning("SecurityKey", session, "update key network occur exception");
                    throw keyResult.getError();
                }
                else {
                    SecurityKeyLogger.logWarning("SecurityKey", session, "update key network occur unkown error");
                    throw new SecurityKeyException("update key fail", 1000);
                }
            }
        }
        else {
            SecurityKeyLogger.logWarning("SecurityKey", session, "update key network return null");
            throw new SecurityKeyException("update key fail", 1000);
        }
    }

    /**
     * 从服务端获取key并写入tee
     * @param ktPreferred 指定需要更新的key类型
     * @param isSAKChanged 网络更新key时携带的标识
     * @return 是否更新成功
     */
    private synchronized boolean updateKey(int ktPreferred, boolean isSAKChanged) throws SecurityKeyException {
        // The guards run in order. The region check from UpdateKeyTask returns false, missing TEE
        // support returns false, and no network throws 157, a retryable code.
        SecurityKeyLogger.logDebug("SecurityKey", session, "Update key " + ktPreferred + ", autoUpdateKey " + autoUpdateKey);
        if (!UpdateKeyTask.isChinaRegion(session.getContext())) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "Not Allowed to Update key from F machine");
            return false;
        }

        if (!teeSupported) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "Update key fail: device is not supported tee");
            return false;
        }

        if (!SecureKeyUtils.isNetworkConnected(session.getContext())) {
            SecurityKeyLogger.logWarning("SecurityKey", "updateKey network is not Available");
            throw new SecurityKeyException( "network is not Available", 157);
        }
        // ktPreferred only shapes the request. storeKey writes with the keyType field and then
        // re-syncs all versions.
        return storeKey(fetchKeyFromServer(ktPreferred, null, isSAKChanged));
    }

    /**
     * AES加密功能,数据长度不能大于200K
     * @param srcData 要加密的原文,不能大于200K
     * @return 返回加密之后的密文
     * @exception SecurityKeyException 加密失败的话,返回异常
     */
    @Override
    public byte[] decrypt(byte[] srcData) throws SecurityKeyException {
        try
        {
            // Validates through checkEncryptInput, then AES-encrypts with the current mode into a
            // package of type 5.
            checkEncryptInput(srcData);

            return aesEncryptData(srcData, session.getTryCount(), 5);
        }
        catch (SecurityKeyException e)
        {
            // In auto TEE, a fallback-worthy error switches to soft and the whole call runs once
            // more, including validation and the 20 ms spacing. A second failure propagates.
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Aes Encrypt Auto Switch to Soft Mode");
                checkEncryptInput(srcData);
                return aesEncryptData(srcData, session.getTryCount(), 5);
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * 该接口用于获取tee通道的key的版本
     * @param keyType 需要获取的key类型
     * @return int key的版本
     */
    @Override
    public int getKeyVersion(final int keyType) {
        // Reads the TEE byte for type 1, 2 or 4; any other type gives 0.
        return extractKeyVersionByte(teeKeyVersion, keyType);
    }

    /**
     * 该接口用于获取soft通道的key的版本
     * @param keyType 需要获取的key类型
     * @return int key的版本
     */
    @Override
    public int getKeyState(final int keyType) {
        // Reads the soft byte for type 1, 2 or 4; any other type gives 0.
        return extractKeyVersionByte(softKeyVersion, keyType);
    }

    /**
     * AES加密功能,数据长度不能大于200K
     * @param srcData 要加密的原文,不能大于200K
     * @param params json格式的字符串,可含key "cipherMode" 和 "encryptionType"
     * @return 返回加密之后的密文
     * @exception SecurityKeyException 加密失败的话,返回异常
     */
    @Override
    public byte[] decryptWithAlias(byte[] srcData, String params) throws SecurityKeyException {
        // Validation runs before params are parsed, so key type 1 readiness is checked for the
        // instance's own mode even when params choose another mode.
        checkEncryptInput(srcData);
        int cipherMode = session.getTryCount();
        int encryptionType = 5;

        try {
            // Null params become "", which org.json rejects with JSONException. The error is
            // logged and the defaults (current mode, type 5) are kept. A non-integer "cipherMode"
            // also throws, and then "encryptionType" is never read.
            JSONObject jsonObject = new JSONObject(params == null ? "" : params);

            if (jsonObject.has("cipherMode")) {
                cipherMode = jsonObject.getInt("cipherMode");
            }
            if (jsonObject.has("encryptionType")) {
                encryptionType = jsonObject.getInt("encryptionType");
            }
        } catch (JSONException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }

        try
        {
            return aesEncryptData(srcData, cipherMode, encryptionType);
        }
        catch(SecurityKeyException e)
        {
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Aes Encrypt Auto Switch to Soft Mode");
                // The retry forces soft (3) instead of reusing the caller's cipherMode, and it
                // does not validate again.
                return aesEncryptData(srcData, 3, encryptionType);
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Readiness (101) is checked before null input (102) and length (120), so a null input on an
     * unready cipher reports 101. The readiness check may also start a key download.
     */
    private void checkEncryptInput(byte[] srcData) throws SecurityKeyException {
        long now = System.currentTimeMillis();

        if (!ensureKeyReady(1)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while aE");
            throw new SecurityKeyException("not available!", 101);
        }

        // 两次操作间隔至少20毫秒
        if (now > session.getLastUpdate() && (now - session.getLastUpdate()) < 20) {

            try {
                // Sleeps for the rest of the 20 ms gap since the last AES or fast-sign completion.
                // Example: last at 1000, now at 1008, so it sleeps 12 ms. A clock that went
                // backwards skips the wait, and an interrupt is logged and ignored.
                Thread.sleep(20 - (now - session.getLastUpdate()));
            } catch (InterruptedException e) {
                SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            }
        }
        if (null == srcData) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "aesEncrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        // 204800 bytes is 200 KiB.
        if (srcData.length > 204800) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "aesEncrypt input data length " + srcData.length + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 120);
        }
    }

    private byte[] aesEncryptData(byte[] srcData, int cipherMode, int encryptionType) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        // The prefix is taken from the requested cipher mode, so the package names the channel
        // that made the ciphertext.
        String packageName = getKeyPrefix(cipherMode);
        int actionType = 21312;
        int tryNum = 0;
        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().encrypt(cipherMode, srcData);
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "aesEncrypt result is null");
                throw new SecurityKeyException("aes encrypt error", 1000);
            }
            else if (result.resultCode != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "aesEncrypt error: " + result.resultCode);
                throw new SecurityKeyException("aes encrypt error", result.resultCode);
            }
            else if (null == result.operateData) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "aesEncrypt operateData is null ");
                throw new SecurityKeyException("aes encrypt error", 1000);
            }


            // The package holds the prefix, the key version the API reports, the caller's type and
            // the raw ciphertext. The decoding paths read the cipher mode and key version back
            // from such packages.
            byte[] content = new ProtocolPackage(packageName, result.keyVersion, encryptionType, result.operateData).getbytes();
            SecurityKeyLogger.logDebug("SecurityKey", session, "aesEncrypt consume time: " + (System.currentTimeMillis() - now));
            // Records completion time for the 20 ms spacing in checkEncryptInput and encrypt.
            session.setLastUpdate(System.currentTimeMillis());

            return  content;
        }
    }


    /**
     * AES解密功能,密文数据长度不能大于(200K + 16)
     * @param srcData 要解密的密文,数据长度不能大于(200K + 16)
     * @return 返回解密之后的明文
     * @exception SecurityKeyException 解密失败的话,返回异常
     */
    @Override
    public byte[] encrypt(byte[] srcData) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        // Parses a package and AES-decrypts its payload. Unlike checkEncryptInput, null input is
        // rejected before the readiness check, and this path has no soft fallback.
        if (null == srcData) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "aesDecrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }
        if (!ensureKeyReady(1)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while aD");
            throw new SecurityKeyException("not available!", 101);
        }

        if (now > session.getLastUpdate() && (now - session.getLastUpdate()) < 20) {

            try {
                Thread.sleep(20 - (now - session.getLastUpdate()));
            } catch (InterruptedException e) {
                SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            }
        }

        // The size limit applies to the payload taken from the package: 204816 is 204800 plus 16.
        ProtocolPackage dataPack = ProtocolPackage.buildProtocolPackage(srcData);
        byte[] decodeData = dataPack.getData();

        if (decodeData.length > 204816) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "aesDecrypt input data length " + decodeData.length + " max length:204816");
            throw new SecurityKeyException("input length > 200k + 16", 121);
        }

        // A TEE package whose key version differs from the device's may cause a new key to be
        // downloaded and stored before decrypting.
        checkKeyVersionMatch(dataPack, 1, "aesDecrypt");

        // Only type 5 passes here, so packages of type 15 or 17 are rejected with 154.
        if (5 != dataPack.getType()) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "aesDecrypt decrypt type " + dataPack.getType() + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        int actionType = 21313;
        int tryNum = 0;

        while (true) {
            // Cipher mode and key version come from the package, not from the instance, so
            // soft-encrypted data is decrypted on soft even while the instance runs TEE.
            VivoSecurityKeyResult result = session.getKeyApi().decrypt(dataPack.getCipherMode(), dataPack.getKeyVersion(), dataPack.getData());
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "aesDecrypt result is null");
                throw new SecurityKeyException("aes decrypt error", 1000);
            }
            else if (result.resultCode != 0) {
                // For key-version-mismatch codes, logResultError adds device and package detail.
                logResultError(result, dataPack, 1,  "aesDecrypt");
                throw new SecurityKeyException("aes decrypt error", result.resultCode);
            }
            else if (null == result.operateData) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "aesDecrypt operateData is null");
                throw new SecurityKeyException("aes decrypt error", 1000);
            }
            byte[] content = result.operateData;
            SecurityKeyLogger.logDebug("SecurityKey", session, "aesDecrypt consume time: " + (System.currentTimeMillis() - now));
            session.setLastUpdate(System.currentTimeMillis());
            return content;
        }
    }

    /**
     * RSA加密功能, 数据长度不能大于245字节
     * @param srcData 待加密的原文,长度不大于245字节
     * @return 返回加密之后的密文
     * @exception SecurityKeyException 加密失败的话,返回异常
     */
    @Override
    public byte[] sign(byte[] srcData) throws SecurityKeyException {
        try
        {
            // RSA-encrypts with the current mode into a type 7 package. In auto TEE it falls back
            // to soft once on a qualifying error.
            return rsaEncryptData(srcData, session.getTryCount());
        }
        catch (SecurityKeyException e)
        {
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "rsa Encrypt Auto Switch to Soft Mode");
                return rsaEncryptData(srcData, session.getTryCount());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * RSA加密功能, 数据长度不能大于245字节
     * @param srcData 待加密的原文,长度不大于245字节
     * @param params json格式的字符串,其中有key "cipherMode"
     * @return 返回加密之后的密文
     * @exception SecurityKeyException 加密失败的话,返回异常
     */
    @Override
    public byte[] encryptWithAlias(byte[] srcData, String params) throws SecurityKeyException {
        int cipherMode = session.getTryCount();
        try {
            // Null params, a missing "cipherMode" or a non-integer value all keep the current
            // mode; the JSONException is only logged.
            cipherMode = new JSONObject(params == null ? "" : params).getInt("cipherMode");
        } catch (JSONException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }

        try
        {
            return rsaEncryptData(srcData, cipherMode);
        }
        catch (SecurityKeyException e)
        {
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "rsa Encrypt Auto Switch to Soft Mode");
                // The retry uses soft explicitly, whatever mode the caller asked for.
                return rsaEncryptData(srcData, 3);
            }
            else
            {
                throw e;
            }
        }
    }

    private byte[] rsaEncryptData(byte[] srcData, int cipherMode) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        String packageName = getKeyPrefix(cipherMode);

        // Checks run in order: null gives 102, over 245 bytes gives 130, then key type 4 must be
        // ready. Bad input therefore fails without starting a key download.
        if (null == srcData) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "rsaEncrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (srcData.length > 245 ) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "rsaEncrypt input data length:" + (srcData.length) + "max length:" + 245);
            throw new SecurityKeyException("input length > 245", 130);
        }
        if (!ensureKeyReady(4)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while rE");
            throw new SecurityKeyException("not available!", 101);
        }

        int actionType = 21314;
        int tryNum = 0;

        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().encryptRsa(cipherMode, srcData);
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "rsaEncrypt result is null");
                throw new SecurityKeyException("rsa encrypt error", 1000);
            }
            else if (result.resultCode != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "rsaEncrypt error:" + result.resultCode);
                throw new SecurityKeyException("rsa encrypt error", result.resultCode);
            }
            else if (null == result.operateData) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "rsaEncrypt operateData is null");
                throw new SecurityKeyException("rsa encrypt error", 1000);
            }


            // Type 7 marks RSA ciphertext, and unwrap accepts 6 and 7. Unlike the AES path,
            // lastUpdate is not touched here.
            byte[] content = new ProtocolPackage(packageName, result.keyVersion, 7, result.operateData).getbytes();
            SecurityKeyLogger.logDebug("SecurityKey", session, "rsaEncrypt consume time: " + (System.currentTimeMillis() - now));
            return  content;
        }
    }

    /**
     * RSA解密功能,  数据长度不能大于256字节
     * @param srcData 待解密的密文,长度小于等于256字节
     * @return 返回解密之后的明文
     * @exception SecurityKeyException 解密失败的话,返回异常
     */
    @Override
    public byte[] unwrap(byte[] srcData) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        // Checks run in order: null gives 102, key type 2 not ready gives 101, a payload over 256
        // bytes gives 131, then a TEE version check, then only types 6 or 7 are allowed (154).
        if (null == srcData) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "rsaDecrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }
        if (!ensureKeyReady(2)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available rD");
            throw new SecurityKeyException("not available!", 101);
        }

        ProtocolPackage dataPack = ProtocolPackage.buildProtocolPackage(srcData);
        byte[] decodeData = dataPack.getData();
        if (decodeData.length > 256) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "rsaDecrypt input data length:" + decodeData.length + " max length:256");
            throw new SecurityKeyException("input length > 256", 131);
        }

        checkKeyVersionMatch(dataPack, 2, "rsaDecrypt");

        if ((6 != dataPack.getType()) && (7 != dataPack.getType()))
        {
            SecurityKeyLogger.logWarning("SecurityKey", session, "rsaDecrypt decrypt type " + dataPack.getType() + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        int actionType = 21315;
        int tryNum = 0;

        while (true) {
            // Cipher mode and key version come from the package.
            VivoSecurityKeyResult result = session.getKeyApi().decryptRsa(dataPack.getCipherMode(), dataPack.getKeyVersion(), dataPack.getData());
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "rsaDecrypt result is null");
                throw new SecurityKeyException("rsa decrypt error", 1000);
            }
            else if (result.resultCode != 0) {
                logResultError(result, dataPack, 2, "rsaDecrypt");
                throw new SecurityKeyException("rsa decrypt error", result.resultCode);
            }
            else if (null == result.operateData) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "rsaDecrypt operateData is null");
                throw new SecurityKeyException("rsa decrypt error", 1000);
            }
            byte[] content = result.operateData;
            SecurityKeyLogger.logDebug("SecurityKey", session, "rsaDecrypt consume time: " + (System.currentTimeMillis() - now));
            return content;
        }
    }

    /**
     * Makes the same key API encrypt call as aesEncryptData, but writes a type 17 package. The
     * caller supplies the action code: 21321 when creating and 21322 when verifying, and
     * shouldRetry does not report 21322.
     */
    private byte[] signFastData(byte[] srcData, int cipherMode, int actionType) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        String packageName = getKeyPrefix(cipherMode);
        int tryNum = 0;
        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().encrypt(cipherMode, srcData);
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "signFastImpl result is null");
                throw new SecurityKeyException("aes encrypt error", 1000);
            }
            else if (result.resultCode != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "signFastImpl error: " + result.resultCode);
                throw new SecurityKeyException("aes encrypt error", result.resultCode);
            }
            else if (null == result.operateData) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "signFastImpl operateData is null ");
                throw new SecurityKeyException("aes encrypt error", 1000);
            }


            byte[] content = new ProtocolPackage(packageName, result.keyVersion, 17, result.operateData).getbytes();
            SecurityKeyLogger.logDebug("SecurityKey", session, "signFastImpl consume time: " + (System.currentTimeMillis() - now));
            // Fast-sign calls also update lastUpdate, so they count toward the 20 ms spacing.
            session.setLastUpdate(System.currentTimeMillis());

            return  content;
        }
    }

    /**
     * 对数据的摘要做快速签名
     * @param appKey 要签名的数据
     * @return 签名数据包
     * @exception SecurityKeyException If any cryptographic error occur.
     */
    @Override
    public byte[] wrapKey(byte[] appKey) throws SecurityKeyException {
        try
        {
            checkEncryptInput(appKey);
            // The SHA-256 value from SecureKeyUtils is turned into bytes, and those bytes, not the
            // raw input, are encrypted.
            byte[] digestApp = SecureKeyUtils.getBytesSha256(appKey).getBytes();

            return signFastData(digestApp, session.getTryCount(), 21321);
        }
        catch (SecurityKeyException e)
        {
            // Same one-time soft fallback as decrypt, repeating validation and digest.
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Aes Encrypt Auto Switch to Soft Mode");
                checkEncryptInput(appKey);
                byte[] digestApp = SecureKeyUtils.getBytesSha256(appKey).getBytes();

                return signFastData(digestApp, session.getTryCount(), 21321);
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * 校验快速签名
     * @param appKey 原始数据
     * @param digestWrappedKey 签名数据包
     * @return true if verified, false otherwise.
     * @exception SecurityKeyException If any cryptographic error occur.
     */
    @Override
    public boolean verifySignature(byte[] appKey, byte[] digestWrappedKey) throws SecurityKeyException {
        byte[] result = null;

        // Verification recomputes instead of decrypting: the digest is encrypted again under the
        // current mode, and only the cipher-data parts of the two packages are compared.
        try
        {
            checkEncryptInput(appKey);
            byte[] digestApp = SecureKeyUtils.getBytesSha256(appKey).getBytes();

            result = signFastData(digestApp, session.getTryCount(), 21322);
        }
        catch (SecurityKeyException e)
        {
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Aes Encrypt Auto Switch to Soft Mode");
                checkEncryptInput(appKey);
                byte[] digestApp = SecureKeyUtils.getBytesSha256(appKey).getBytes();

                result = signFastData(digestApp, session.getTryCount(), 21322);
            }
            else
            {
                throw e;
            }
        }

        // Both the new result and the caller's package are parsed. Different cipher data returns
        // false rather than throwing; other package fields are not compared.
        ProtocolPackage dataPackApp = ProtocolPackage.buildProtocolPackage(result);

        byte[] dig = ProtocolPackage.buildProtocolPackage(digestWrappedKey).getCipherData();
        return Arrays.equals(dataPackApp.getCipherData(), dig);
    }

    /**
     * 签名功能, 数据长度不能大于200K
     * @param srcData 要签名的数据
     * @return 返回签名数据包
     * @exception SecurityKeyException 签名失败的话,返回异常
     */
    @Override
    public byte[] hash(byte[] srcData) throws SecurityKeyException {
        try
        {
            // Signs with the current mode into a type 9 package, with the usual one-time soft
            // fallback.
            return signData(srcData, session.getTryCount());
        }
        catch (SecurityKeyException e)
        {
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Sign Auto Switch to Soft Mode");
                return signData(srcData, session.getTryCount());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * 签名功能, 数据长度不能大于200K
     * @param srcData 要签名的数据
     * @param params json格式的字符串,其中有key "cipherMode"
     * @return 返回签名数据包
     * @exception SecurityKeyException 签名失败的话,返回异常
     */
    @Override
    public byte[] signWithAlias(byte[] srcData, String params) throws SecurityKeyException {
        int cipherMode = session.getTryCount();
        try {
            // Null params, a missing key or a non-integer "cipherMode" keep the current mode.
            cipherMode = new JSONObject(params == null ? "" : params).getInt("cipherMode");
        } catch (JSONException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }

        try
        {
            return signData(srcData, cipherMode);
        }
        catch (SecurityKeyException e)
        {
            if (shouldFallbackToSoft(e.getErrorCode()) && switchToSoftMode())
            {
                SecurityKeyLogger.logVerbose("SecurityKey", session, "Sign Auto Switch to Soft Mode");
                // The retry forces soft whatever mode params requested.
                return signData(srcData, 3);
            }
            else
            {
                throw e;
            }
        }
    }

    // tee模式直接使用类名, 其他模式加上jnisgmain前缀
    private String getKeyPrefix(int cipherMode) {
        String packageName;
        // TEE uses the bare class name. Other modes get a prefix chosen by the soft type-1 version
        // byte. Example: softKeyVersion 0x000302 gives byte 2, so the prefix is "jnisgmain_v2@"
        // plus the class name; byte 0 or 1 gives "jnisgmain@" plus the class name.
        if (cipherMode == 2) {
            packageName = session.getClassName();
        }
        else {
            int version = extractKeyVersionByte(softKeyVersion, 1);
            if (version >= 2) {
                packageName = "jnisgmain_v2@" + session.getClassName();
            }
            else {
                packageName = "jnisgmain@" + session.getClassName();
            }
        }
        return packageName;
    }

    private byte[] signData(byte[] srcData, int cipherMode) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        // Checks run in order: null gives 102, over 204800 bytes gives 140, then key type 2 must
        // be ready.
        String packageName = getKeyPrefix(cipherMode);

        if (null == srcData) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "sign input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (srcData.length > 204800 ) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "sign input data length " + srcData.length + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 140);
        }
        if (!ensureKeyReady(2)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while s");
            throw new SecurityKeyException("not available!", 101);
        }

        int actionType = 21316;
        int tryNum = 0;

        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().sign(cipherMode, srcData);
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "sign result is null");
                throw new SecurityKeyException("sk sign error:", 1000);
            }
            else if (result.resultCode != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "sign error: " + result.resultCode);
                throw new SecurityKeyException("sk sign error:", result.resultCode);
            }
            else if (null == result.operateData) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "sign operateData is null");
                throw new SecurityKeyException("sk sign error:", 1000);
            }


            // Type 9 marks a signature package, and verifyDigest accepts 9 and 10.
            byte[] content = new ProtocolPackage(packageName, result.keyVersion, 9, result.operateData).getbytes();
            SecurityKeyLogger.logDebug("SecurityKey", session, "sign consume time: " + (System.currentTimeMillis() - now));
            return  content;
        }
    }


    /**
     * 验签功能
     * @param srcData 原文,长度不大于200K
     * @param sgnData 签名数据包,签名长度为256字节
     * @return 验签成功返回true
     * @exception SecurityKeyException 验签失败的话,返回异常
     */
    @Override
    public boolean verifyDigest(byte[] srcData, byte[] sgnData) throws SecurityKeyException {
        // Returns true or throws. A failed check shows up as a SecurityKeyException carrying the
        // platform result code, never as false.
        long now = System.currentTimeMillis();

        if ((null == srcData) || (null == sgnData)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "signatureVerify input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (srcData.length > 204800 ) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "signatureVerify input data length " + srcData.length + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 141);
        }

        // Key type 4 readiness is checked before the signature package is parsed.
        if (!ensureKeyReady(4)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while v");
            throw new SecurityKeyException("not available!", 101);
        }

        ProtocolPackage dataPack = ProtocolPackage.buildProtocolPackage(sgnData);
        if (dataPack.getData().length != 256) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "signatureVerify length: " + dataPack.getData().length + " must equals 256");
            throw new SecurityKeyException("sign length != 256", 142);
        }

        // A TEE signature made with another key version may start a key download here.
        checkKeyVersionMatch(dataPack, 4, "signatureVerify");

        if ((10 != dataPack.getType()) && (9 != dataPack.getType()))
        {
            SecurityKeyLogger.logWarning("SecurityKey", session, "signatureVerify decrypt type " + dataPack.getType() + "is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }
        // 原文与签名拼接后送验
        int length = srcData.length + dataPack.getData().length;
        // Message and signature go to the platform as one array. Example: a 100-byte message and a
        // 256-byte signature make a 356-byte buffer, with the message at 0-99 and the signature at
        // 100-355.
        byte[] bTotal = new byte[length];
        System.arraycopy(srcData, 0, bTotal, 0, srcData.length);
        System.arraycopy(dataPack.getData(), 0, bTotal, srcData.length, dataPack.getData().length);

        int tryNum = 0;
        int actionType = 21317;
        while (true) {
            // Mode and key version come from the signature package.
            VivoSecurityKeyResult result = session.getKeyApi().verify(dataPack.getCipherMode(), dataPack.getKeyVersion(), bTotal);

            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "signatureVerify result is null");
                throw new SecurityKeyException("unknown error!", 1000);
            }
            else if (result.resultCode != 0) {
                logResultError(result, dataPack, 4, "signatureVerify");
                throw new SecurityKeyException("sign verify error ", result.resultCode);
            }
            SecurityKeyLogger.logDebug("SecurityKey", session, "signatureVerify consume time: " + (System.currentTimeMillis() - now));
            return true;
        }
    }

    // 检查系统SecurityKeyCipher是否提供exportKey接口
    private static boolean isExportKeySupported() {
        // Probes by reflection for a declared exportKey(int) on the platform cipher class. A
        // missing class, a missing method or a refused setAccessible all give false.
        boolean supported = false;

        try {
            @SuppressWarnings("rawtypes")
            Class cipher = Class.forName("com.vivo.services.cipher.SecurityKeyCipher");
            Method tmpMethod = cipher.getDeclaredMethod("exportKey", int.class);
            tmpMethod.setAccessible(true);
            supported = true;
        } catch (Exception e) {
        }

        return supported;
    }

    /**
     * 从TEE中导出对应类型的key数据
     * @param keyTypePreferred 需要导出的key类型
     * @return 返回key的数据, 接口不存在或不支持时返回null
     * @exception SecurityKeyException 获取异常时返回异常
     */
    @Override
    public byte[] exportKey(int keyTypePreferred) throws SecurityKeyException {
        long now = System.currentTimeMillis();
        byte[] keyData = null;

        // Without the platform method the call returns null before any readiness check or key
        // download.
        boolean isMethodExist = isExportKeySupported();

        if (!isMethodExist) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "exportKey interface not exist");
            return null;
        }

        if (!ensureKeyReady(1)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "security key cipher is not available while e");
            throw new SecurityKeyException("not available!", 101);
        }

        // After the readiness check, any mode other than TEE is rejected with 101.
        if (session.getTryCount() != 2) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "Not support key exported");
            throw new SecurityKeyException("not available!", 101);
        }

        int actionType = 21319;
        int tryNum = 0;

        while (true) {
            VivoSecurityKeyResult result = session.getKeyApi().exportKey(session.getTryCount(), keyTypePreferred);
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (result == null) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "exportKey result is null");
                throw new SecurityKeyException("security storage read error", 1000);
            }

            int ret = result.resultCode;

            if (ret == 0) {
                if (null == result.operateData) {
                    SecurityKeyLogger.logWarning("SecurityKey", session, "exportKey operateData is null");
                    throw new SecurityKeyException("security storage read error", 1000);
                }
                keyData = result.operateData;
            }
            else {
                SecurityKeyLogger.logWarning("SecurityKey", session, "exportKey error: " + ret);
                // Result codes -16 and -26 end with a null return instead of an exception; other
                // nonzero codes throw with that code.
                if ((ret != -16) && (ret != -26)) {
                    throw new SecurityKeyException("security storage read error", ret);
                }
            }
            // Reached only after shouldRetry declines, so at most two attempts are made.
            break;
        }

        SecurityKeyLogger.logInfo("SecurityKey", session, "exportKey consume time: " + (System.currentTimeMillis() - now));

        return keyData;
    }

    /**
     * 生成指定加密类型的数据包头
     * @param keyTypePreferred 加密类型
     * @return 返回数据包头
     */
    @Override
    public byte[] generateKey(int keyTypePreferred) throws SecurityKeyException {
        int mode;
        // Maps the package type to the key type whose version goes in the header: 5, 15 and 17 use
        // type 1; 6 and 10 use type 2; anything else passes 0.
        switch (keyTypePreferred) {
            case 5:
            case 15:
            case 17:
                mode = 1;
                break;
            case 6:
            case 10:
                mode = 2;
                break;
            default:
                mode = 0;
                break;
        }

        // mapMode may switch an auto TEE instance to soft first, so both the version and the
        // stored prefix reflect the mode in effect afterwards.
        int version = mapMode(mode);
        // Built with null data, so only the header bytes are produced.
        return new ProtocolPackage(session.getExtra(), version, keyTypePreferred, null).getHeaderbytes();
    }

    private void checkKeyVersionMatch(ProtocolPackage dataPack, int keyType, String tag) throws SecurityKeyException {
        // Soft packages are never version-checked.
        if (dataPack.getCipherMode() != 2) {
            return;
        }

        // Compares against the TEE byte for this key type. Example: package version 3 against
        // device byte 2 throws 153 when auto update is off. When it is on, a download with
        // isSAKChanged true follows, then 155 if updateKey returns false, or 153 if the versions
        // still differ.
        if ((dataPack.getCipherMode() == 2) && (dataPack.getKeyVersion() != extractKeyVersionByte(teeKeyVersion, keyType))) {
            SecurityKeyLogger.logVerbose("SecurityKey", session, tag + " key version is not match current:" + session.getFlagByte(keyType) + " target:" + dataPack.getKeyVersion());
            SecurityKeyLogger.logVerbose("SecurityKey", session, tag + " Please check env info. machine's env:" + ProtocolPackage.kv2EnvStr(session.getFlagByte(keyType)) + ". but cipher's env:" + ProtocolPackage.kv2EnvStr(dataPack.getKeyVersion()));
            if (!isReady()) {
                throw new SecurityKeyException("security key not match", 153);
            }

            if (!updateKey(keyType, true)) {
                SecurityKeyLogger.logWarning("SecurityKey", session, tag + " update key fail");
                throw new SecurityKeyException("update key fail", 155);
            }
            else {
                // teeKeyVersion here has been refreshed by the full re-sync in storeKey.
                int key_version = extractKeyVersionByte(teeKeyVersion, keyType);
                if (dataPack.getKeyVersion() != key_version) {
                    SecurityKeyLogger.logWarning("SecurityKey", session, tag + " key version still not match after sync key with server");
                    throw new SecurityKeyException("security key not match", 153);
                }
            }
        }
    }

    private void logResultError(VivoSecurityKeyResult result, ProtocolPackage dataPack, int keyType, String tag) throws SecurityKeyException {
        // Always logs the code. Device info and the package are added only when
        // SecurityKeyException.keyVersionNotMatched recognises the code.
        if (null == result) {
            return;
        }
        int ret = result.resultCode;
        StringBuilder msg = new StringBuilder(tag);
        msg.append(" error: ").append(ret);
        if (SecurityKeyException.keyVersionNotMatched(ret)) {
            msg.append(" Please check env info ");
            // buildDeviceInfo calls mapMode and getKeyVersion, which can switch an auto TEE
            // instance to soft, so logging this error may change the mode.
            msg.append(buildDeviceInfo(keyType));
            if (null != dataPack) {
                msg.append(dataPack.toString());
            }
        }
        SecurityKeyLogger.logWarning("SecurityKey", session, msg.toString());
    }


    /**
     * 将key数据写入tee
     * @param key 要写入的key数据
     * @return 写入成功的话,返回true
     * @exception SecurityKeyException 写入失败的话,返回异常
     */
    private boolean storeKey(byte[] key) throws SecurityKeyException {
        // Null or shorter than 32 bytes is rejected with 103 before the key API is touched.
        if ((null == key) || (key.length < 32)) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "storeKey: input keyData error");
            throw new SecurityKeyException("update key fail", 103);
        }

        int tryNum = 0;
        int actionType = 21311;
        long now = System.currentTimeMillis();

        while (true) {
            // Writes through the TEE channel (2) using the keyType field (7, every type), whatever
            // type was requested from the server.
            VivoSecurityKeyResult result = session.getKeyApi().update(2, keyType, key);
            tryNum++;
            if (shouldRetry(actionType, tryNum, result)) {
                continue;
            }

            if (null == result) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "updateKeyV2 return null");
                throw new SecurityKeyException("update key fail", 1000);
            }
            else if (result.resultCode != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "updateKeyV2 error: " + result.resultCode);
                // A write rejected by the platform sets limit 2, which stops the eight-hour TEE
                // retry in ensureKeyReady.
                session.setLimit(2);
                throw new SecurityKeyException("update key fail", result.resultCode);
            }
            else {
                // A full re-sync refreshes both version fields, the flags and the prefix, so
                // callers see the new key version. A sync failure still throws even though the
                // write succeeded.
                syncDeviceInfo(true);
                SecurityKeyLogger.logDebug("SecurityKey", session, "Save Key consume time: " + (System.currentTimeMillis() - now));
                return true;
            }
        }
    }

    /**
     * 将字符串形式的key数据写入tee
     * @return 为空时返回false, 写入成功返回true
     * @exception SecurityKeyException 出现异常时返回
     */
    @Override
    public boolean removeKey(String appKey) throws SecurityKeyException {
        // Null or empty input returns false. Otherwise HashUtil.decode turns the string into
        // bytes, which are written like a downloaded key.
        if (TextUtils.isEmpty(appKey)) {
            return false;
        }

        return storeKey(HashUtil.decode(appKey));
    }

    /**
     * 返回更新key的请求参数
     * @return 请求参数, 参数不全时返回null
     */
    @Override
    public String getVersionName() {
        // Returns the request string for every key type (7) without contacting the server. It is
        // null when session data is incomplete.
        return buildRequestParams(keyType);
    }

    private String buildRequestParams(int keyTypePreferred) {
        String info = "Request(update key) params: id=" + session.getProcessName()
                + ";packageName=" + session.getExtra()
                + ";keyType=" + keyTypePreferred
                + ";appSignHash=" + session.getAppPackage();

        // Returns null, after logging the current values, when the label, class name or app hash
        // is empty, or when the key type is outside 1..7.
        if (TextUtils.isEmpty(session.getLabel())
                || TextUtils.isEmpty(session.getClassName())
                || (keyTypePreferred <= 0 || keyTypePreferred > 7)
                || TextUtils.isEmpty(session.getAppPackage())) {
            SecurityKeyLogger.logWarning("SecurityKey", session, info);
            return null;
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("uid", session.getLabel());
        data.put("kt", session.getClassName());
        data.put("ktp", String.valueOf(keyTypePreferred));
        data.put("pkh", session.getAppPackage());
        // The country code comes from UpdateKeyTask; all five values are URL-encoded as UTF-8
        // below.
        data.put("cc", UpdateKeyTask.getCountryCode(session.getContext()));

        StringBuffer sb = new StringBuffer();
        try{
            Set<Map.Entry<String,String>> entrys = data.entrySet();

            // Joins the pairs as key=value with "&" between them, in HashMap iteration order.
            // Example: key type 7 appears as "ktp=7".
            for (Map.Entry<String,String> entry : entrys) {
                sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
            }
            // Drops the trailing "&". The map always has five entries here, so the buffer is never
            // empty.
            sb.deleteCharAt(sb.length() -1);
        } catch(Exception e) {
            SecurityKeyLogger.logError("SecurityKey", session, "Build request data Error: " + e.getMessage(), e);
            // An encoding failure gives null, the same result as missing data.
            sb = null;
        }

        return sb == null ? null : sb.toString();
    }

    /**
     * 设置是否自动更新key
     * @param isEnabled 如果为true,开启自动更新
     * @return 返回设置的值
     */
    @Override
    public boolean setDebugMode(boolean isEnabled) {
        SecurityKeyLogger.logDebug("SecurityKey", session, "setAutoUpdateKey  " + isEnabled);
        // Takes effect from the next ensureKeyReady or checkKeyVersionMatch call; the value is
        // echoed back.
        autoUpdateKey = isEnabled;
        return isEnabled;
    }

    /**
     * 是否开启自动更新key
     * @return true--开启, false--关闭
     */
    @Override
    public boolean isReady() {
        // Returns only the auto-update switch; it checks no key.
        return autoUpdateKey;
    }

    /**
     * 判断系统是否提供SecurityKeyCipher服务,结果会被缓存
     * @return true--存在, false--不存在
     */
    public static boolean isPlatformAvailable() {
        // The first call probes with Class.forName and stores 1 or 0. Later calls answer from the
        // cache, so the result is fixed for the process.
        if (supportState != -1) {
            return supportState == 1;
        }

        boolean ret = checkCipherClass();
        if (ret) {
            supportState = 1;
        }
        else {
            supportState = 0;
        }

        return ret;
    }

    private static boolean checkCipherClass() {
        // Any Exception, such as ClassNotFoundException, is logged and means unavailable.
        try {
            Class.forName("com.vivo.services.cipher.SecurityKeyCipher");
            return true;
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKey", "PlatformCipher Exception:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 获取当前模式下的key前缀
     * @return String key前缀
     */
    @Override
    public String getStatus() {
        // Returns the prefix stored by the last successful sync, for example the bare class name
        // on TEE.
        return session.getExtra();
    }

    private String buildDeviceInfo(int keyTypePreferred) {
        // Produces text such as "{device kt= 1, kv=3, mode= 2-TEE, env= ...}" for logs. The TEE
        // branch calls mapMode a second time for the env string.
        int mode = mapMode(keyTypePreferred);

        StringBuffer sb = new StringBuffer();
        sb.append("{device kt= " + keyTypePreferred + ", kv=" + mode);
        sb.append(", mode= ");

        int version = getKeyVersion();
        sb.append(version);
        if (version == 3) {
            sb.append("-Soft");
        }
        else if (version == 2) {
            sb.append("-TEE, env= ");
            sb.append(ProtocolPackage.kv2EnvStr(mapMode(keyTypePreferred)));
        }
        sb.append("}");

        return sb.toString();
    }


    @Override
    public boolean checkAppSignature(String url4GET) throws SecurityKeyException {
        // Downloads a key from the caller's business URL and stores it. Unlike updateKey, there is
        // no region check: an empty URL throws 602, missing TEE support returns false, and no
        // network throws 157.
        if (TextUtils.isEmpty(url4GET)) {
            SecurityKeyLogger.logWarning("SecurityKey", "updateKeyFromBusinessServer url4GET is empty");
            throw new SecurityKeyException("Invalied url", 602);
        }

        if (!teeSupported) {
            SecurityKeyLogger.logWarning("SecurityKey", session, "Update key fail: device is not supported tee");
            return false;
        }

        if (!SecureKeyUtils.isNetworkConnected(session.getContext())) {
            SecurityKeyLogger.logWarning("SecurityKey", "updateKeyFromBusinessServer network is not Available");
            throw new SecurityKeyException( "network is not Available", 157);
        }

        SecurityKeyLogger.logDebug("SecurityKey", session, "Platform.updateKeyFromBusinessServer enter");
        // Key type 0 fails the 1..7 check in buildRequestParams, so the task gets null parameters
        // along with the URL.
        return storeKey(fetchKeyFromServer(0, url4GET, false));
    }

    /**
     * 该接口用于判断设备是否支持tee
     * @return true--支持, false--不支持
     */
    @Override
    public boolean isAvailable() {
        // True only after a TEE query has returned a public key hash; it does not query again.
        return teeSupported;
    }

    private boolean shouldRetry(int actionType, int tryNum, VivoSecurityKeyResult result) {
        // Decides whether a key API call is repeated: a null result or a nonzero code gives true
        // on the first attempt, and every second attempt gives false, so each loop makes at most
        // two calls. Each attempt is reported, with null counted as 1000, except action 21322.
        boolean shouldReport = (actionType != 21322);
        if (result != null) {
            if (shouldReport) {
                ErrorReporter.report(session, tryNum, actionType, result.resultCode);
            }
            if (result.resultCode != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", session, "Actiontype " + ErrorReporter.getActionName(actionType) + "error: " + result.resultCode);
                // Example: attempt 1 returns -5, and tryNum 1 is below 2, so it retries. Attempt 2
                // returns -5, so the answer is false and the caller handles the error.
                if (tryNum < 2) {
                    return true;
                }
            }
        }
        else {
            if (shouldReport) {
                ErrorReporter.report(session, tryNum, actionType, 1000);
            }
            SecurityKeyLogger.logWarning("SecurityKey", session, "Actiontype " + ErrorReporter.getActionName(actionType) + "return null");
            if (tryNum < 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通过type从versions中分离出指定的密钥版本号
     * @return key版本号
     */
    private static int extractKeyVersionByte(int versions, int type)
    {
        // Example: versions 0x050302 with type 2 gives (0x050302 >> 8) & 0xff = 0x03. Types other
        // than 1, 2 and 4 give 0.
        int keyVersionByte = 0;
        switch(type)
        {
            case 1:
                keyVersionByte = (versions) & (0xff);
                break;
            case 2:
                keyVersionByte = (versions >> 8) & (0xff);
                break;
            case 4:
                keyVersionByte = (versions >> 16) & (0xff);
                break;
            default:
                break;
        }

        return keyVersionByte;
    }

    private static boolean isRetryableErrorCode(int errorCode) {
        // Accepts 156, 157 and 161 through 172. This includes the codes this class throws for no
        // network (157), timeout (161) and failed downloads (171, 172), so those drive the soft
        // fallback, the second download attempt and the eight-hour retry state.
        return (errorCode == 162)
                || (errorCode == 157)
                || (errorCode == 161)
                || (errorCode == 163)
                || (errorCode == 156)
                || (errorCode == 166)
                || (errorCode == 167)
                || (errorCode == 164)
                || (errorCode == 168)
                || (errorCode == 169)
                || (errorCode == 170)
                || (errorCode == 171)
                || (errorCode == 172)
                || (errorCode == 165);
    }
}
