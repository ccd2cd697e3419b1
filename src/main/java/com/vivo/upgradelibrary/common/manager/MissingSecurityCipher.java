/*
 * CipherProvider that fails on every call: encrypt and parseDecode each throw a checked Exception
 * naming the absent security cipher class, so callers must catch it.
 */
package com.vivo.upgradelibrary.common.manager;

import android.content.Context;

import com.vivo.upgradelibrary.common.manager.api.CipherProvider;

public final class MissingSecurityCipher implements CipherProvider {

    @Override
    public String encrypt() throws Exception {
        throw new Exception("encrypt : no com.vivo.security.SecurityCipher");
    }

    @Override
    public String parseDecode(Context context, String data) throws Exception {
        throw new Exception("parseDecode : no com.vivo.security.SecurityCipher");
    }

}
