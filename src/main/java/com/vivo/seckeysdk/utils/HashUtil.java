/*
 * Hex and SHA-256 helpers, and the SDK's Base64 (android.util.Base64 with flag 11, the
 * SecurityKeyCipher.BASE64_FLAG its ciphertexts use).
 */
package com.vivo.seckeysdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    private static final int BASE64_FLAG = 11;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private HashUtil() {
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift undoes sign extension, e.g. (byte) 0xAB >> 4 is -6, and &
            // 0xF makes it 0xA, giving 'a'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** SHA-256 of the bytes (none counts as empty) as lower-case hex. */
    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // null hashes the same as an empty array.
            return toHex(digest.digest(bytes == null ? new byte[0] : bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * base64Encode and base64Decode must use the same flag, or texts will not round-trip.
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, BASE64_FLAG);
    }

    /** Bad Base64 is reported as code 184 (bad encoding). */
    public static byte[] base64Decode(String text) throws SecurityKeyException {
        try {
            return Base64.decode(text, BASE64_FLAG);
        } catch (IllegalArgumentException e) {
            throw new SecurityKeyException("bad base64: " + e.getMessage(), 184);
        }
    }

    /** Hex text to bytes (the reverse of encode); null for null or malformed text. */
    public static byte[] decode(String hex) {
        // Odd lengths are rejected; an empty string gives an empty array.
        if (hex == null || (hex.length() & 1) != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts both upper- and lower-case hex, though toHex only writes
            // lower case.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** The UTF-8 bytes of the text as hex; null stays null. */
    public static String encode(String text) {
        // Unlike toHex, which turns null into "", this keeps null as null.
        return text == null ? null : toHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
