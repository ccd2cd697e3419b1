/*
 * Makes an empty ProtocolMessage of a version, or reads one from its bytes.
 */
package com.vivo.seckeysdk.core;

import com.vivo.seckeysdk.utils.SecurityKeyException;

public final class ProtocolFactory {
    private ProtocolFactory() {
    }

    public static Object create(int version) {
        return new ProtocolMessage(version);
    }

    public static Object parse(byte[] bytes) throws SecurityKeyException {
        // Decoding errors surface as SecurityKeyException. Both methods return Object, so callers
        // cast the result to ProtocolMessage.
        return ProtocolMessage.decode(bytes);
    }
}
