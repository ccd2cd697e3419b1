/*
 * Extends the CipherEngine operations with queries for a namespace's key state and key version, a
 * check of a calling package's signature, and a flag telling whether the core interface can be
 * used.
 */
package com.vivo.seckeysdk.platform;

import com.vivo.seckeysdk.utils.CipherEngine;
import com.vivo.seckeysdk.utils.SecurityKeyException;

public interface PlatformCipher extends CipherEngine {

    /**
     * 获取当前安全域密钥状态
     *
     * @return 密钥状态
     */
    int getKeyState(int namespace);

    /**
     * 检测调用方apk的签名
     */
    boolean checkAppSignature(String packageName) throws SecurityKeyException;

    /**
     * 获取指定密钥的版本号
     */
    int getKeyVersion(int namespace);

    /**
     * 核心接口是否可用
     */
    boolean isAvailable();

}
