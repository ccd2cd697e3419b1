/*
 * Implements CipherEngine as one shared instance that passes its cryptographic work to a native
 * library through SDKCipherNative.execute. Inputs go out in NativeRequest objects, and results
 * come back wrapped in ProtocolPackage or ProtocolPackageV3 byte formats. getInstance must run
 * first: it fills a SoLibConfig with the context, a native key-version word, a hash of the native
 * public key, the package name, the SDK level and a default name prefix, and the later calls read
 * all of these. Most operations first check that the native library loaded, then build a request
 * with an operate type, encrypt type and key version. They run that request up to twice under
 * shouldRetry, then unwrap the output or wrap it in a package. Several operations that parse an
 * incoming package reject key versions newer than the matching configured flag byte.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final with a private constructor, so getInstance is the only way to get an instance.
 */
public final class SecurityKeyImpl implements CipherEngine {
    /**
     * Written only inside the synchronized getInstance, and set back to null by most failed setup
     * steps, so a later call runs setup again.
     */
    private static volatile SecurityKeyImpl instance;
    /**
     * Holds all state the operations read: context, key-version flags, app name, class name, SDK
     * level and default prefix. It stays null until getInstance fills it, so instance methods
     * assume getInstance has succeeded.
     */
    private SoLibConfig config = null;

    private SecurityKeyImpl() {
    }

    /**
     * Builds and sets up the shared instance on the first successful call. Returns null when
     * native init, the unique-id request or the package name lookup fails.
     */
    public static synchronized SecurityKeyImpl getInstance(Context context) {

        // 检查实例是否已经存在
        if (instance != null) {
            // Once an instance exists it is returned at once, so any context passed on later calls
            // is ignored, even if the native library failed to load.
            return instance;
        }

        // 创建实例
        instance = new SecurityKeyImpl();

        // The config is created and given the context before any check, so the context check below
        // reads the caller's value; a null context makes this call return null.
        instance.config  = new SoLibConfig();
        instance.config.setContext(context);

        if (instance.config  == null || instance.config.getContext() == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "Configure or context is null!");
            instance = null;
            return null;
        }
        // 调用Native初始化
        SDKCipherNative.initClass = true;
        if (!SDKCipherNative.isLoadSoOK) {
            SecurityKeyLogger.logWarning("SecurityKey", "SDKCipherNative libvivoseckey.so is load failed, please check!");
            // 库加载失败时仍返回实例，后续调用会抛出异常
            return instance;
        }
        // A false result returns null and clears the static field, so the next call runs init
        // again.
        if (!SDKCipherNative.init(instance.config.getContext().getApplicationContext())) {
            SecurityKeyLogger.logWarning("SecurityKey", "SDKCipherNative init fail!");
            instance = null;
            return null;
        }

        // 调用Native获取唯一设备id
        NativeRequest request = new NativeRequest();
        // The response to this request supplies the key version used as the flag word and the
        // public-key hash stored below.
        request.setOperateType(SDKCipherNative.OperateType.GET_UNIQUE_ID.ordinal());
        request.setEncryptType(0);

        NativeResponse response = SDKCipherNative.execute(request);

        // Any nonzero error here makes this call return null, and the partly configured instance
        // is not kept.
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "SDKCipherNative get fail:" + response.getErr());
            instance = null;
            return null;
        }

        // The value stored as the app name is a hardware identifier from readDeviceId, not the
        // package name; getKeyAlias later returns it, and a null or empty result becomes Unknown.
        String appName = readDeviceId();
        if (TextUtils.isEmpty(appName)) {
            appName = "Unknown";
        }

        instance.config.setAppName(appName);
        // The native key version becomes the flag word; getFlagByte(1), (2) and (4) are later read
        // as the key versions for AES, for sign and RSA, and for verify requests.
        instance.config.setFlags(response.getKeyVersion());
        // Stores the SHA-256 hex of the native public-key hash as the lib path setting.
        instance.config.setLibPath(HashUtil.sha256Hex(response.getPubicKeyHash()));
        String packageName = instance.config.getContext().getPackageName();
        // A null package name drops the instance, because the class name and every default prefix
        // are built from it.
        if (packageName == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "sdk cipher packageName fail");
            instance = null;
            return null;
        }
        // resetSdkLevel and setClassName must run before updateKeyPrefix, because the prefix
        // choice reads the SDK level, flag byte 1 and the class name.
        instance.config.resetSdkLevel();
        instance.config.setClassName(packageName);
        instance.updateKeyPrefix();

        return instance;
    }

    // 按SDK级别和密钥版本设置默认名称前缀
    private void updateKeyPrefix() {
        if (this.config.getSdkLevel() == 4 || this.config.getSdkLevel() == 1
                || this.config.getSdkLevel() == 3) {
            int userid = mapMode(1);
            if (userid == 1) {
                this.config.setDefaultLibName("jnisgmain" + "@" + this.config.getClassName());
            } else {
                this.config.setDefaultLibName("jnisgmain_v2" + "@" + this.config.getClassName());
            }
        } else {
            this.config.setDefaultLibName( this.config.getClassName());
        }
    }

    /**
     * Returns the first line of the first of two sysfs identity files that can be read. Failing
     * those, it tries two reflective getters on a platform class. When no source yields a value it
     * logs a warning and returns null or empty.
     */
    private static String readDeviceId() {
        // 先尝试读取内部存储的cid
        String deviceId = null;
        BufferedReader reader = null;
        try {
            // A missing file is skipped silently, and the reader is closed in finally whether or
            // not a line was read.
            reader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
            deviceId = reader.readLine();
            // An empty first line is returned as it is; only end of file (null) moves on to the
            // next source.
            if (deviceId != null) {
                return deviceId;
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            SecurityKeyLogger.logError("SecurityKey", "IOException when getDI_1", e);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    SecurityKeyLogger.logError("SecurityKey", "IOException when getDI_1", e);
                }
            }
        }

        // 尝试从ufs读取唯一id
        deviceId = null;
        BufferedReader newReader = null;
        try {
            newReader = new BufferedReader(new FileReader("/sys/ufs/ufsid"));
            deviceId = newReader.readLine();
            if (deviceId != null) {
                return deviceId;
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            SecurityKeyLogger.logError("SecurityKey", "IOException when getDI_2", e);
        } finally {
            if (newReader != null) {
                try {
                    newReader.close();
                } catch (IOException e) {
                    SecurityKeyLogger.logError("SecurityKey", "IOException when getDI_2", e);
                }
            }
        }

        // 使用FtDeviceInfo获取
        try {
            // Any Throwable from loading the class, looking up or invoking a method, or the String
            // cast is swallowed; deviceId then keeps whatever it already held.
            Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
            // Method names are built from char arrays and called as static, no-argument methods by
            // invoking on null.
            char[] getStr = {'g', 'e', 't', 'E', 'm', 'm', 'c', 'I', 'd'};
            Method get = clazz.getMethod(new String(getStr));
            Object result = get.invoke(null);
            deviceId = (String) result;
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
            // The second getter's result is returned directly, even when it is null or empty, so
            // the warning below is skipped in that case.
            char[] getUfsStr = {'g', 'e', 't', 'U', 'F', 'S', 'I', 'd'};
            Method getUfs = clazz.getMethod(new String(getUfsStr));
            Object result2 = getUfs.invoke(null);
            return (String) result2;
        } catch (Throwable e) {

        }

        // Reached when every source failed or threw; an empty result from the first getter also
        // ends up here if the second lookup throws.
        if (TextUtils.isEmpty(deviceId)) {
            SecurityKeyLogger.logWarning("SecurityKey", "getDI Failed. please check");
        }

        return deviceId;
    }

    // 上报操作错误
    private boolean shouldRetry(int cipherMode, int operateType, int retryCount, NativeResponse resp) {
        // Decides whether a native call loop repeats, and reports each attempt through
        // ErrorReporter unless the operation code is 21322. Success returns false. A failure or
        // null response allows another try while retryCount is below 2. Callers increment retry
        // before calling, so the first failure (retry 1) repeats and the second (retry 2) stops:
        // each loop makes at most two native calls.
        if (resp != null) {
            if (operateType != 21322) {
                ErrorReporter.reportError(this.config.getContext(), cipherMode, retryCount, operateType, resp.getErr());
            }
            if (resp.getErr() == 0) {
                return false; // 如果成功直接返回
            }
            SecurityKeyLogger.logWarning("SecurityKey", "Actiontype " + ErrorReporter.getActionName(operateType) + "error: " + resp.getErr());
            // 最多执行两次
            return retryCount < 2;
        } else {
            // 上报resp为空
            if (operateType != 21322) {
                // A null response is reported with the code 1000 in place of a native error.
                ErrorReporter.reportError(this.config.getContext(), cipherMode, retryCount, operateType, 1000);
            }
        }
        SecurityKeyLogger.logWarning("SecurityKey", "Actiontype " + ErrorReporter.getActionName(operateType) + "return null");
        return retryCount < 2;
    }


    /**
     * Parses data as a ProtocolPackage and has native code run DECRYPT with AES on its payload,
     * returning the raw output rather than a package. Only package types 5, 3, 4, 17 and 15 are
     * accepted; any other type throws code 154.
     */
    @Override
    public byte[] encrypt(byte[] data) throws SecurityKeyException {
        checkLibraryLoaded();

        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        // 先解析数据协议包
        ProtocolPackage clientPkg = ProtocolPackage.buildProtocolPackage(data);

        int encryptType = clientPkg.getType();
        if (encryptType == 5 || encryptType == 3 || encryptType == 4
                || encryptType == 17 || encryptType == 15) {

            int libKeyVersion = config.getFlagByte(1);
            // A package whose key version is above flag byte 1 throws code 183: with flag byte 3,
            // version 3 passes and version 4 fails.
            if (clientPkg.getKeyVersion() > libKeyVersion) {
                SecurityKeyLogger.logWarning("SecurityKey", "aesDecrypt  not supported for pkg.KeyVersion(" + clientPkg.getKeyVersion() + ") > sdk_currentKeyVersion(" + libKeyVersion + ")");
                throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version", 183);
            }

            // 构造请求体
            request = new NativeRequest();
            request.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
            request.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
            request.setKeyVersion(clientPkg.getKeyVersion());
            request.setData(clientPkg.getData());
            // Runs the native call once, then again only if shouldRetry allows; response holds the
            // last attempt.
            do {
                // 数据传输给native侧并接收返回数据
                response = SDKCipherNative.execute(request);
                retry++;
            } while (shouldRetry(4, 21313, retry, response));
            if (response.getErr() != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", "aesDecrypt fail:" + response.getErr());
                throw new SecurityKeyException(response.getErr());
            }

            // A zero error with null output is treated as failure code -1000.
            byte[] respData = response.getOutput();
            if (respData == null) {
                SecurityKeyLogger.logWarning("SecurityKey", "aesDecrypt output is null");
                throw new SecurityKeyException("unknown error!", -1000);
            }
        } else {
            SecurityKeyLogger.logWarning("SecurityKey", "aesDecrypt decrypt type " + encryptType + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        return response.getOutput();
    }

    /**
     * Sends data to native AES encryption under flag byte 1 and wraps the output as a type 5
     * package; no input package is parsed.
     */
    @Override
    public byte[] decrypt(byte[] data) throws SecurityKeyException {
        return encryptAes(data, 5, config.getFlagByte(1));
    }

    /**
     * Encrypts the bytes of the digest string that SecureKeyUtils.getBytesSha256 returns for
     * keyData, not keyData itself, and returns a type 17 package. Code 21321 is what shouldRetry
     * reports for it.
     */
    @Override
    public byte[] wrapKey(byte[] keyData) throws SecurityKeyException {
        byte[] hashData = SecureKeyUtils.getBytesSha256(keyData).getBytes();
        return encryptAesWithCode(hashData, config.getFlagByte(1), 21321);
    }

    /**
     * Rebuilds the expected value by AES-encrypting the digest string of data under the key
     * version read from the signature package, then compares the cipher data of both packages byte
     * for byte. Code 21322 keeps these attempts out of ErrorReporter. A mismatch returns false,
     * while a native failure throws from encryptAesWithCode.
     */
    @Override
    public boolean verifySignature(byte[] data, byte[] signature) throws SecurityKeyException {
        String digest = SecureKeyUtils.getBytesSha256(data);
        ProtocolPackage packageClient = ProtocolPackage.buildProtocolPackage(signature);
        int keyversion = packageClient.getKeyVersion();
        byte[] rawsig = packageClient.getCipherData();
        byte[] shaData = encryptAesWithCode(digest.getBytes(), keyversion, 21322);
        ProtocolPackage packageServer = ProtocolPackage.buildProtocolPackage(shaData);
        byte[] serversig = packageServer.getCipherData();
        return Arrays.equals(serversig, rawsig);
    }

    /**
     * Signs data natively under flag byte 2 through signWithVersion, which returns a type 9
     * package.
     */
    @Override
    public byte[] hash(byte[] data) throws SecurityKeyException {
        return signWithVersion(data, config.getFlagByte(2));
    }

    /**
     * Checks the signature package against data natively, with the key version checked against
     * flag byte 4. A native error here returns false rather than throwing; only the library check
     * and the version check throw.
     */
    @Override
    public boolean verifyDigest(byte[] data, byte[] signature) throws SecurityKeyException {

        checkLibraryLoaded();

        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        // 先解析数据协议包
        ProtocolPackage clientPkg = ProtocolPackage.buildProtocolPackage(signature);

        int libKeyVersion = config.getFlagByte(4);
        if (clientPkg.getKeyVersion() > libKeyVersion) {
            SecurityKeyLogger.logWarning("SecurityKey", "signatureVerify  not supported for pkg.KeyVersion(" + clientPkg.getKeyVersion() + ") > sdk_currentKeyVersion(" + libKeyVersion + ")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version", 183);
        }
        // 构造请求体
        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.VERIFY.ordinal());
        request.setEncryptType(0);
        request.setKeyVersion(clientPkg.getKeyVersion());
        // The native input is data followed by the package payload: 32 data bytes and a 256-byte
        // payload give a 288-byte buffer with the payload starting at index 32.
        byte[] requestData = new byte[data.length + clientPkg.getData().length];
        System.arraycopy(data, 0, requestData, 0, data.length);
        System.arraycopy(clientPkg.getData(), 0, requestData, data.length, clientPkg.getData().length);
        request.setData(requestData);
        do {
            // 数据传输给native侧并接收返回数据
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(4, 21317, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "sign fail:" + response.getErr());
            return false;
        }
        return true;
    }

    /**
     * Same flow as decrypt, but the caller chooses the key version.
     */
    public byte[] encryptWithVersion(byte[] data, int version) throws SecurityKeyException {
        return encryptAes(data, 5, version);
    }

    /**
     * Reads an optional integer encryptionType from the alias JSON and uses it only as the type
     * stamped on the output package; the native request is AES encryption under flag byte 1 either
     * way. Invalid JSON, or a value getInt cannot read, falls back to type 5 after logging.
     */
    @Override
    public byte[] decryptWithAlias(byte[] data, String alias) throws SecurityKeyException {
        JSONObject obj;
        try {
            obj = new JSONObject(alias);
            int encryptType = 5;
            if (obj.has("encryptionType")) {
                encryptType = obj.getInt("encryptionType");
            }
            return encryptAes(data, encryptType, config.getFlagByte(1));
        } catch (JSONException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            return encryptAes(data, 5, config.getFlagByte(1));
        }
    }

    /**
     * Ignores alias and gives the same result as hash.
     */
    @Override
    public byte[] signWithAlias(byte[] data, String alias) throws SecurityKeyException {
        return hash(data);
    }

    /**
     * Has native code RSA-encrypt data under flag byte 2 and returns a type 7 package.
     */
    @Override
    public byte[] sign(byte[] data) throws SecurityKeyException {
        return encryptRsaWithVersion(data, config.getFlagByte(2));
    }

    /**
     * Ignores alias and gives the same result as sign.
     */
    @Override
    public byte[] encryptWithAlias(byte[] data, String alias) throws SecurityKeyException {
        return sign(data);
    }

    /**
     * Native RSA decryption of a package's payload, with the key version checked against flag byte
     * 2; returns the raw output, not a package.
     */
    @Override
    public byte[] unwrap(byte[] data) throws SecurityKeyException {
        checkLibraryLoaded();

        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        // 解析数据协议包
        ProtocolPackage clientPkg = ProtocolPackage.buildProtocolPackage(data);

        int libKeyVersion = config.getFlagByte(2);
        if (clientPkg.getKeyVersion() > libKeyVersion) {
            SecurityKeyLogger.logWarning("SecurityKey", "rsaDecrypt  not supported for pkg.KeyVersion(" + clientPkg.getKeyVersion() + ") > sdk_currentKeyVersion(" + libKeyVersion + ")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version", 183);
        }
        // 构造请求体
        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
        request.setEncryptType(SDKCipherNative.EncryptType.RSA.ordinal());
        request.setKeyVersion(clientPkg.getKeyVersion());
        request.setData(clientPkg.getData());
        do {
            // 数据传输给native侧并接收返回数据
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(4, 21315, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "rsaDecrypt fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "rsaDecrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }

        return response.getOutput();
    }

    /**
     * Returns the identifier stored as the app name in getInstance, or Unknown.
     */
    @Override
    public String getKeyAlias() {
        return config.getAppName();
    }

    /**
     * Modes 3 and 4 only recompute the default prefix; the mode is not stored, so the prefix still
     * depends only on the SDK level, flag byte 1 and the class name.
     */
    @Override
    public boolean switchMode(int mode) {
        if (mode == 3 || mode == 4) {
            updateKeyPrefix();
            return true;
        }

        SecurityKeyLogger.logWarning("SecurityKey", "setCipherMode not supported:" + mode);
        return false;
    }

    /**
     * Builds a package header with no payload for the given key type. Types 5, 15 and 17 take flag
     * byte 1, types 6 and 10 take flag byte 2, and type 16 takes 1.
     */
    @Override
    public byte[] generateKey(int keytype) throws SecurityKeyException {
        checkLibraryLoaded();
        int userKeyVersion = 0;
        switch (keytype) {
            case 5:
            case 15:
                userKeyVersion = config.getFlagByte(1);
                break;
            case 16:
                userKeyVersion = 1;
                break;
            case 6:
            case 10:
                userKeyVersion = config.getFlagByte(2);
                break;
            case 17:
                userKeyVersion = config.getFlagByte(1);
                break;
            // Any other key type keeps version 0 and still produces a header.
            default:
                break;
        }

        ProtocolPackage pkg;
        // Type 16 returns a V3 package named fixedKey@ plus the class name, with version 1 and a
        // fresh 16-byte IV in ext1.
        if (keytype == 16) {
            String requestName = "fixedKey@" + this.config.getClassName();

            ProtocolPackageV3 v3 = new ProtocolPackageV3(requestName, 1, keytype, null);

            byte[] iv;

            iv = generateIv();

            v3.setExt1(iv);
            return v3.toEncodedBytes();
        }

        // The header carries the default prefix set by updateKeyPrefix and the version chosen
        // above.
        pkg = new ProtocolPackage(config.getDefaultLibName(), userKeyVersion, keytype, null);            // 构造协议[头]部分

        return pkg.getHeaderbytes();
    }

    @Override
    public byte[] exportKey(int public_key) throws SecurityKeyException {
        SecurityKeyLogger.logWarning("SecurityKey", "exportKey not supported");
        throw new SecurityKeyException("operate mode not match", 152);
    }

    /**
     * Returns the SDK level set by resetSdkLevel, not a flag byte.
     */
    @Override
    public int getKeyVersion() {
        return config.getSdkLevel();
    }

    /**
     * Returns the flag byte at index mode; updateKeyPrefix calls it with 1.
     */
    @Override
    public int mapMode(int mode) {
        return config.getFlagByte(mode);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean initialize() throws SecurityKeyException {
        return false;
    }

    /**
     * Returns the default prefix that updateKeyPrefix built.
     */
    @Override
    public String getStatus() {
        return config.getDefaultLibName();
    }

    @Override
    public boolean removeKey(String paramBytes) throws SecurityKeyException {
        throw new SecurityKeyException("Not Supported.", 601);
    }

    @Override
    public boolean setDebugMode(boolean flag) {
        return false; // not support
    }

    @Override
    public String getVersionName() throws SecurityKeyException {
        throw new SecurityKeyException("Not Supported.", 601);
    }

    /**
     * Same AES encryption flow as encryptAes, but it always stamps type 17. The caller chooses the
     * operation code passed to shouldRetry, and with it whether attempts are reported.
     */
    private byte[] encryptAesWithCode(byte[] data, int userKeyVersion, int mode) throws SecurityKeyException {
        checkLibraryLoaded();
        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        request.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
        request.setData(data);
        request.setKeyVersion(userKeyVersion);
        do {
            // 数据传输给native侧并接收返回数据
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(4, mode, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesEncrypt fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }

        // 将数据按Native返回的keyversion进行协议封装并返回数据
        ProtocolPackage retPkg = new ProtocolPackage(config.buildLibName(response.getKeyVersion()), response.getKeyVersion(), 17, response.getOutput());
        return retPkg.getbytes();
    }

    /**
     * Native SIGN of data under the given key version; the output is wrapped as a type 9 package.
     */
    public byte[] signWithVersion(byte[] data, int userKeyVersion) throws SecurityKeyException {
        checkLibraryLoaded();
        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        // 构造请求体
        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.SIGN.ordinal());
        request.setEncryptType(0);
        request.setData(data);
        request.setKeyVersion(userKeyVersion);

        do {
            // 数据传输给native侧并接收返回数据
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(4, 21316, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "sign fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "sign output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }

        // 将数据按Native返回的keyversion进行协议封装并返回数据
        ProtocolPackage retPkg = new ProtocolPackage(config.buildLibName(response.getKeyVersion()), response.getKeyVersion(), 9, response.getOutput());
        return retPkg.getbytes();
    }

    /**
     * Used by decrypt, encryptWithVersion and decryptWithAlias: runs native AES encryption with
     * operation code 21312 and stamps the given type on the resulting package.
     */
    private byte[] encryptAes(byte[] data, int type, int userKeyVersion) throws SecurityKeyException {
        checkLibraryLoaded();
        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        request.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
        request.setData(data);
        request.setKeyVersion(userKeyVersion);
        do {
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(4, 21312, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesEncrypt fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }

        // The package is named and versioned by the key version in the native response, the value
        // that readers later compare against their flag bytes.
        ProtocolPackage retPkg = new ProtocolPackage(config.buildLibName(response.getKeyVersion()),
                response.getKeyVersion(), type, response.getOutput());
        return retPkg.getbytes();
    }

    /**
     * Runs native AES_FIXED encryption on data with a fresh random IV in front. It returns a V3
     * package of type 16 and version 1 whose ext1 holds the IV, so decryptFixed can rebuild the
     * same input layout. shouldRetry gets 6 as the cipher mode here.
     */
    public byte[] encryptFixed(byte[] data) throws SecurityKeyException {
        checkLibraryLoaded();
        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        request.setEncryptType(SDKCipherNative.EncryptType.AES_FIXED.ordinal());

        byte[] iv;

        iv = generateIv();

        // The IV fills bytes 0 to 15 and data follows: 10 data bytes give a 26-byte buffer with
        // data at 16 to 25. Null data throws NullPointerException at data.length.
        byte[] newData = new byte[16 + data.length];
        System.arraycopy(iv, 0, newData, 0, 16);
        System.arraycopy(data, 0, newData, 16, data.length);

        request.setData(newData);

        do {
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(6, 21312, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesEncryptByFixed fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesEncryptByFixed output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }

        String requestName = "fixedKey@" + this.config.getClassName();

        ProtocolPackageV3 retPkg = new ProtocolPackageV3(requestName, 1, 16, respData);

        retPkg.setExt1(iv);
        // toBytes is used here, while generateKey uses toEncodedBytes for the same V3 type.
        return retPkg.toBytes();
    }

    /**
     * Parses a V3 package, puts its ext1 IV in front of the payload and has native AES_FIXED
     * decryption process it, returning the raw output.
     */
    public byte[] decryptFixed(byte[] data) throws SecurityKeyException {
        checkLibraryLoaded();
        ProtocolPackageV3 clientPkg = ProtocolPackageV3.parse(data);

        byte[] iv = clientPkg.getExt1();
        String type = new String(iv);

        // An IV shorter than 16 bytes throws -10; a longer one is accepted and prepended whole. A
        // 16-byte IV and a 32-byte payload give 48 bytes.
        if (iv.length <= 15) {
            throw new SecurityKeyException("aes decrypt error", -10);
        }

        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
        request.setEncryptType(SDKCipherNative.EncryptType.AES_FIXED.ordinal());
        request.setKeyVersion(clientPkg.getKeyVersion());
        byte[] raw = clientPkg.getData();
        byte[] newData = new byte[iv.length + raw.length];
        System.arraycopy(iv, 0, newData, 0, iv.length);
        System.arraycopy(raw, 0, newData, iv.length, raw.length);
        request.setData(newData);
        do {
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(6, 21313, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesDecrypt fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "aesDecrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }
        return response.getOutput();
    }

    /**
     * Native RSA encryption under the given version, returned as a type 7 package; sign calls it
     * with flag byte 2.
     */
    public byte[] encryptRsaWithVersion(byte[] data, int version) throws SecurityKeyException {
        checkLibraryLoaded();
        int retry = 0;

        NativeRequest request;
        NativeResponse response;

        request = new NativeRequest();
        request.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        request.setEncryptType(SDKCipherNative.EncryptType.RSA.ordinal());
        request.setData(data);
        request.setKeyVersion(version);
        do {
            response = SDKCipherNative.execute(request);
            retry++;
        } while (shouldRetry(4, 21314, retry, response));
        if (response.getErr() != 0) {
            SecurityKeyLogger.logWarning("SecurityKey", "rsaEncrypt fail:" + response.getErr());
            throw new SecurityKeyException(response.getErr());
        }

        byte[] respData = response.getOutput();
        if (respData == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "rsaEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }

        ProtocolPackage retPkg = new ProtocolPackage(config.buildLibName(response.getKeyVersion()),
                response.getKeyVersion(), 7, response.getOutput());
        return retPkg.getbytes();
    }

    /**
     * Guards the native-backed methods and throws code 182 while the load flag is false, which is
     * the case for an instance getInstance returned after a failed load.
     */
    private static void checkLibraryLoaded() throws SecurityKeyException {
        if (!SDKCipherNative.isLoadSoOK) {
            SecurityKeyLogger.logWarning("SecurityKey", "SDKCipherNative libvivoseckey.so is load failed, please check!");
            throw new SecurityKeyException("libvivoseckey.so is load failed,please check!", 182);
        }
    }

    /**
     * Returns 16 bytes from a new SecureRandom on every call; generateKey and encryptFixed each
     * take a fresh IV from it.
     */
    private static byte[] generateIv() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }
}
