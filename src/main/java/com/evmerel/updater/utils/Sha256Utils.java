/*
 * Checks a file against an expected SHA-256 digest. checkCompleteness gets the hex digest from
 * calculateValue, which streams the file through a MessageDigest and hex-encodes it with
 * bytesToHexString. A missing path, a directory or an I/O error yields null, which
 * checkCompleteness reports as false.
 */
package com.evmerel.updater.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Utils extends CheckValueUtils {

    private static final String TAG = "Sha256Utils";

    @Override
    public boolean checkCompleteness(String provideCheckValue, String packagePath) {
        String sha256Value = calculateValue(packagePath);

        // if either one is null, return false.
        if (sha256Value == null || provideCheckValue == null) {
            return false;
        }

        LogUtils.d(TAG, "sha256  Calculated digest: " + sha256Value);
        LogUtils.d(TAG, "sha256  Provided digest: " + provideCheckValue);

        // Case is ignored, so an expected digest in upper-case hex matches the lower-case hex
        // built here.
        return sha256Value.equalsIgnoreCase(provideCheckValue);
    }

    /**
     * 使用 SHA-256 算法计算文件摘要
     * @param packagePath 传入参数 需要进行计算的文件路径
     * @return 返回成功计算的文件摘要，采用16进制内容格式，统一32字节
     * */
    @Override
    public String calculateValue(String packagePath) {
        File updateFile = new File(packagePath);
        if (!updateFile.exists()) {
            LogUtils.e(TAG, "The updateFile do not exist!");
            return null;
        }
        if (!updateFile.isFile()) {
            LogUtils.e(TAG, "The updateFile is not a file!");
            return null;
        }
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "calculateValue " + e.getMessage());
            return null;
        }
        InputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "Exception while getting FileInputStream");
            return null;
        }
        // Reading in 8 KB chunks keeps memory use flat for large files. read returns -1 at end of
        // stream, which ends the loop.
        byte[] bytes = new byte[8192];
        int byteCount;
        try {
            while ((byteCount = fileInputStream.read(bytes)) > 0) {
                messageDigest.update(bytes, 0, byteCount);
            }

            /* 不足32位的，前面补0 */
            String fileSha256Value = String.format("%32s", bytesToHexString(messageDigest.digest())).replace(
                    ' ', '0');

            return fileSha256Value;
        } catch (IOException e) {
            LogUtils.e(TAG, "calculateValue exception " + e.getMessage());
            return null;
        } finally {
            try {
                // Runs after both success and IOException. A close failure is only logged and does
                // not change the returned value.
                fileInputStream.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "Exception on closing SHA-256 input stream", e);
            }
        }
    }

    public String bytesToHexString(byte[] src){
        StringBuilder builder = new StringBuilder("");
        // Null or empty input gives null rather than a string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, e.g. -1 becomes 255 and "ff"
            // rather than "ffffffff". A value of 10 gives "a" and gets a leading 0 to make "0a",
            // so every byte takes exactly two characters.
            int tmp = src[i] & 0xFF;
            String hv = Integer.toHexString(tmp);
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }

        return builder.toString();
    }
}
