/*
 * Declares the operations a cipher backend offers: encrypting, decrypting and signing with the
 * current key or with a key named by an alias, checking signatures and digests, hashing, and
 * generating, exporting, wrapping, unwrapping and removing keys. It also covers switching or
 * mapping modes and queries for readiness, status, key version and alias. Six methods declare no
 * checked exception: setDebugMode, getKeyVersion, getKeyAlias, mapMode, isReady and getStatus;
 * every other one may throw SecurityKeyException.
 */
package com.vivo.seckeysdk.utils;

public interface CipherEngine
{
    boolean setDebugMode(boolean enabled);

    boolean verifySignature(byte[] data, byte[] signature)
            throws SecurityKeyException;

    byte[] decrypt(byte[] data)
            throws SecurityKeyException;

    byte[] decryptWithAlias(byte[] data, String alias)
            throws SecurityKeyException;

    int getKeyVersion();

    boolean removeKey(String alias)
            throws SecurityKeyException;

    boolean verifyDigest(byte[] data, byte[] digest)
            throws SecurityKeyException;

    byte[] encrypt(byte[] data)
            throws SecurityKeyException;

    byte[] encryptWithAlias(byte[] data, String alias)
            throws SecurityKeyException;

    String getKeyAlias();

    boolean switchMode(int mode)
            throws SecurityKeyException;

    byte[] sign(byte[] data)
            throws SecurityKeyException;

    byte[] signWithAlias(byte[] data, String alias)
            throws SecurityKeyException;

    int mapMode(int mode);

    boolean initialize()
            throws SecurityKeyException;

    byte[] unwrap(final byte[] plainData)
            throws SecurityKeyException;

    String getVersionName()
            throws SecurityKeyException;

    byte[] exportKey(int keyVersion)
            throws SecurityKeyException;

    byte[] wrapKey(final byte[] plainData)
            throws SecurityKeyException;

    boolean isReady();

    byte[] generateKey(int keyVersion)
            throws SecurityKeyException;

    byte[] hash(final byte[] bytes)
            throws SecurityKeyException;

    String getStatus();
}
