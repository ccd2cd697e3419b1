/*
 * Implements HashArithmetic with SHA-256 helpers from FileHashUtils: a checksum reduced to a
 * decimal long string, a hash string looked up by path, and an identity pass-through. Null or
 * empty input to either hash method gives null instead of an exception.
 */
package com.vivo.upgradelibrary.normal;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.api.HashArithmetic;
import com.vivo.upgradelibrary.common.utils.FileHashUtils;

import java.io.File;

public final class NormalHashArithmetic implements HashArithmetic {
    @Override
    public final String getFileChecksum(String... args) {
        // Only args[0] is used; any further arguments are ignored, and a null or empty array gives
        // null.
        if (args != null && args.length != 0) {
            String filePath = args[0];
            if (TextUtils.isEmpty(filePath)) {
                return null;
            } else {
                // The file's SHA-256 is reduced to a long by FileHashUtils.hashToLong and returned
                // in decimal form, e.g. a value of 42 returns "42".
                long value = FileHashUtils.hashToLong(FileHashUtils.sha256OfFile(new File(filePath)));
                return Long.toString(value);
            }
        } else {
            return null;
        }
    }

    @Override
    public final String getFileHash(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        } else {
            LogUtil.info("NormalHashArithmetic", "getSha256 path: " + filePath);
            String hash = FileHashUtils.sha256OfPath(filePath);
            return hash;
        }
    }

    /**
     * Returns the same reference it is given, null included.
     */
    @Override
    public final String passThrough(String data) {
        return data;
    }
}
