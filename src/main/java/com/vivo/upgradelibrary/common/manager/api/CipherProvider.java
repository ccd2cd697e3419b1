package com.vivo.upgradelibrary.common.manager.api;

import android.content.Context;

/**
 * Cipher plug-in used when a server reply must be decrypted before parsing.
 */
public interface CipherProvider {
    String encrypt() throws Exception;

    /**
     * Failures come out as exceptions, so callers must catch them.
     */
    String parseDecode(Context context, String data) throws Exception;
}
