/*
 * Checks a downloaded file against an MD5 digest. calculateValue streams the file at a local path
 * through MessageDigest and returns a 32-character lowercase hex string, and checkCompleteness
 * compares that string with an expected digest. Any failure along the way, from a missing file to
 * a read error, yields null, which checkCompleteness turns into false.
 */
package com.evmerel.updater.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @Description MD5相关工具类.
 */
public class MD5Utils extends CheckValueUtils {

    private static final String TAG = "Updater/MD5Utils";

    @Override
    public boolean checkCompleteness(String checkMD5, String updateUri) {
        String fileMD5 = calculateValue(updateUri);
        if (fileMD5 == null || checkMD5 == null) {
            return false;
        }

        LogUtils.d(TAG, "md5  Calculated digest: " + fileMD5);
        LogUtils.d(TAG, "md5  Provided digest: " + checkMD5);
        // The comparison ignores case, so an uppercase expected digest still matches the lowercase
        // result.
        return fileMD5.equalsIgnoreCase(checkMD5);
    }

    /**
     * 根据url对应文件路径，计算整个文件的md5值返回.
     */
    @Override
    public String calculateValue(String updateUri) {
        // updateUri is used directly as a file path; it is not parsed as a URI.
        File file = new File(updateUri);
        if (!file.exists()) {
            LogUtils.e(TAG, "The updateFile do not exist!");
            return null;
        } else if (!file.isFile()) {
            LogUtils.e(TAG, "The updateFile is not a file!");
            return null;
        }

        MessageDigest digest = null;
        InputStream in = null;
        // Reading in fixed 8192-byte chunks keeps memory use the same whatever the file size.
        byte buffer[] = new byte[8192];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "Exception while getting Digest", e);
            return null;
        }

        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }
        try {
            // read returns -1 at end of file, so a zero-byte file yields the digest of empty
            // input.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            byte[] digestBytes = digest.digest();
            // BigInteger with signum 1 treats the bytes as unsigned but drops leading zero digits,
            // so a digest whose first byte is 0x0a yields 31 hex digits. %32s pads the result to
            // 32 characters with spaces, and replace turns those spaces into zeros, restoring the
            // leading 0.
            String digestResult = new BigInteger(1, digestBytes).toString(16);
            return String.format("%32s", digestResult).replace(' ', '0');
        } catch (IOException e) {
            LogUtils.e(TAG, e.toString());
            return null;
        } finally {
            try {
                // in is non-null here because a failed open has already returned.
                in.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }
}
