package com.vivo.tipssdk.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Des: generate md5 filename
 */
public class Md5FileNameGenerator {

    /**
     * Calculate md5
     *
     * @param data bytes array
     * @return bytes array md5 result
     */
    private byte[] computeMd5(byte[] data) {
        // Returns null if MD5 is unavailable.
        byte[] md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            md5 = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error("Md5FileNameGenerator", "Md5FileNameGenerator getMD5:" + e.toString());
        }
        return md5;
    }

    /**
     * generate md5 file name
     *
     * @param input input value
     * @return String md5 string
     */
    public String generateFileName(String input) {
        // getBytes uses the platform default charset. A null digest makes the BigInteger
        // constructor throw.
        byte[] md5 = computeMd5(input.getBytes());
        // The digest is read as a signed value and abs drops the sign, so inputs whose digests
        // differ only by sign map to the same name. The base-36 text has no leading zeros, so its
        // length varies.
        BigInteger bi = new BigInteger(md5);
        return bi.abs().toString(36);
    }
}
