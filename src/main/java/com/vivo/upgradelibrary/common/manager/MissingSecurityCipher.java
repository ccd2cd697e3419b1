package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.common.manager.api.CipherProvider;

public final class MissingSecurityCipher implements CipherProvider {

    @Override
    public String encrypt() throws Exception {
        throw new Exception("encrypt : no com.vivo.security.SecurityCipher");
    }

    @Override
    public String parseDecode() throws Exception {
        throw new Exception("parseDecode : no com.vivo.security.SecurityCipher");
    }

}
