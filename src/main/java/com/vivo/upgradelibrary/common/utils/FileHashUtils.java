/*
 * Computes SHA-256 and other message digests as lowercase hex, reading files in 8 KiB chunks, and
 * folds a hex digest into a 32-bit number. sha256OfPath and sha256OfFile return null instead of
 * throwing when the path is empty, the file is missing or unreadable, the algorithm is absent or a
 * read fails. Both digest methods share toHex for their output.
 */
package com.vivo.upgradelibrary.common.utils;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>Description: FileHashUtils</p>
 */
public final class FileHashUtils {
    public static String sha256OfPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return sha256OfFile(new File(path));
    }

    public static String sha256OfFile(File file) {
        // Directories and missing paths fail isFile and return null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        InputStream message;
        try {
            message = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            try {
                // The stream opened above is closed here because the finally below does not cover
                // this early return.
                message.close();
            } catch (IOException ex1) {

            }
            return null;
        }
        int numRead;
        byte[] buffer = new byte[8 * 1024];
        try {
            numRead = 0;
            // Reading continues until end of stream (-1); a read of 0 bytes just loops again
            // without updating the digest.
            while (numRead != -1) {
                numRead = message.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            return toHex(digest.digest());
        } catch (IOException ex) {
            LogUtil.error("Sha256Utils", "get sha256 exception:" + ex);
            // null即可
        } finally {
            try {
                message.close();
            } catch (IOException ex) {

            }
        }
        return null;
    }

    /**
     * Derive a 32-bit value from hex characters 8 to 24 of the digest string.
     *
     * @param sha256 sha256 hex string.
     * @return 32-bit hash, or System.nanoTime() if the string is too short
     */
    public static long hashToLong(String sha256) {
        // substring(8, 24) needs at least 24 characters, so shorter input gets a time-based value
        // that differs between calls.
        if (TextUtils.isEmpty(sha256) || sha256.length() < 24) {
            return System.nanoTime();
        }
        int indexStart = 8;
        String subHash = sha256.substring(indexStart, indexStart + 16);
        long highBits = 0;
        long lowBits = 0;
        for (int i = 0; i < 8; i++) {
            highBits = highBits * 16 + Integer.parseInt(subHash.substring(i, i + 1), 16);
        }
        for (int i = 8; i < subHash.length(); i++) {
            lowBits = lowBits * 16 + Integer.parseInt(subHash.substring(i, i + 1), 16);
        }
        // Characters 8-15 and 16-23 are each read as a 32-bit value, summed and masked to 32 bits.
        // For example, "00000001" plus "ffffffff" is 0x100000000, which masks to 0. A non-hex
        // character in that range throws NumberFormatException.
        return 0xFFFFFFFFL & (highBits + lowBits);
    }

    public static String digestWithAlgorithm(String algorithm, byte[] source) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        digest.update(source, 0, source.length);
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        int len = bytes.length;
        char[] hexTable = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] rst = new char[2 * len];
        for (int j = 0; j < len; j++) {
            int v = bytes[j];
            // The mask turns sign-extended bytes into 0-15, so byte -1 becomes "ff" and byte 10
            // becomes "0a".
            rst[j * 2] = hexTable[(v >> 4) & 0x0F];
            rst[j * 2 + 1] = hexTable[v & 0x0F];
        }
        return new String(rst);
    }

}
