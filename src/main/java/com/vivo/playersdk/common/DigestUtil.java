/*
 * Hashes strings into lowercase hex digests, MD5 by default. Text is encoded as UTF-8, an optional
 * salt is fed after the data, and each raw digest byte becomes two hex characters. Nothing throws:
 * blank input, an unknown algorithm or an encoding error all end in an empty string.
 */
package com.vivo.playersdk.common;

import java.security.MessageDigest;

public class DigestUtil {
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f'};

    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }

    /**
     * Writes two characters per byte, high nibble first, starting at bytes[i] and stopping before
     * index max; for example byte -1 masks to 255, giving 'f' from 255>>4=15 and 'f' from
     * 255&15=15.
     */
    public static String toHexString(byte[] bytes, int i, int max) {
        char[] chars = new char[max * 2];
        for (int j = 0; i < max; ++i) {
            chars[j++] = hexDigits[(bytes[i] & 0xff) >> 4];
            chars[j++] = hexDigits[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
    public static String md5(String data) {
        return saltedDigest(data, null);
    }

    public static String saltedDigest(String data, String salt) {
        return digestString(data, salt, "MD5");
    }

    public static String digestString(String data, String salt, String algorithm) {
        if (isBlank(data))
            return "";
        byte[] saltBytes = null;
        try {
            if (!isBlank(salt))
                saltBytes = salt.getBytes("utf-8");
            return digestToHex(data.getBytes("utf-8"), saltBytes, algorithm);

        } catch (Exception e) {

        }
        return "";
    }

    public static String digestToHex(byte[] data, byte[] salt, String algorithm) {

        byte[] bytes = digestBytes(data, salt, algorithm);
        if (bytes == null)
            return "";

        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Feeds the data first and then the salt through digest(salt), so the result is the hash of
     * the data followed by the salt; empty data or any exception gives null.
     */
    public static byte[] digestBytes(byte[] data, byte[] salt, String algorithm) {

        if (data == null || data.length == 0)
            return null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
            digest.update(data);
            byte[] digestBytes;
            if (salt == null || salt.length == 0) {
                digestBytes = digest.digest();
            } else {
                digestBytes = digest.digest(salt);
            }
            digest.reset();
            return digestBytes;
        } catch (Exception e) {
        }
        return null;
    }

}
