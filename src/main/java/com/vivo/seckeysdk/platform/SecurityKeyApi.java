/*
 * Declares the key operations a caller drives after init: symmetric and RSA encryption and
 * decryption, signing, verification, key update, key export and unique-id lookup. Each takes a
 * timeout and returns a result object, alongside plain accessors for a keystore id and a package
 * hash.
 */
package com.vivo.seckeysdk.platform;

import android.content.Context;

import com.vivo.seckeysdk.platform.utils.VivoSecurityKeyResult;

public interface SecurityKeyApi {

    String getKeystoreUniqueId();

    boolean init(Context context, String caller);

    String getPackageHash();

    VivoSecurityKeyResult getUniqueId(int timeOut);

    VivoSecurityKeyResult encrypt(int timeOut, byte[] plainText);

    VivoSecurityKeyResult decrypt(int timeOut, int keyVersion, byte[] cipherText);

    VivoSecurityKeyResult sign(int timeOut, byte[] plainText);

    VivoSecurityKeyResult verify(int timeout, int keyVersion, byte[] signMsg);

    VivoSecurityKeyResult update(int timeout, int tosType, byte[] upateRequest);

    VivoSecurityKeyResult exportKey(int timeout, int keyType);

    /**
     * 非对称算法加密接口
     */
    VivoSecurityKeyResult encryptRsa(int timeOut, byte[] plainText);

    VivoSecurityKeyResult decryptRsa(int timeOut, int keyVersion, byte[] cipherText);
}
