/*
 * Compile-only stand-in for the ROM's key-store result type com.vivo.services.cipher.utils.VivoSecurityKeyResult,
 * which is not available off the device. SecurityKeyProxy only copies its fields when the ROM's
 * key store hands one back, which never happens off the device.
 */
package com.vivo.services.cipher.utils;

public class VivoSecurityKeyResult {
    public int resultCode;
    public byte[] operateData;
    public int keyVersion;
    public String uniqueId;
    public String publicKeyHash;
    public int needUpdateKey;
}
