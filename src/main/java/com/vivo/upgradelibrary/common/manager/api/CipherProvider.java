package com.vivo.upgradelibrary.common.manager.api;

/**
 * Cipher plug-in used when a server reply must be decrypted before parsing.
 */
public interface CipherProvider {
    String encrypt() throws Exception;

    String parseDecode() throws Exception;
}
