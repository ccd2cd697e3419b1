/*
 * The security-key SDK's package format. Wraps each ciphertext or signature with the token of the
 * key set that made it, the key version and the package type (5 AES, 6/7 RSA, 9/10 sign, 15 fast
 * verify, 16 fixed AES, 17 fast sign), using the ProtocolMessage layout (version 2).
 * Tokens starting with "jnisgmain" come from the soft/SDK keys (cipher mode 3), any other token
 * from the TEE (cipher mode 2).
 */
package com.vivo.seckeysdk.utils;

import android.text.TextUtils;

import com.vivo.seckeysdk.core.ProtocolFactory;
import com.vivo.seckeysdk.core.ProtocolHeader;
import com.vivo.seckeysdk.core.ProtocolMessage;

public final class ProtocolPackage {
    private static final int VERSION = 2;
    private static final String SOFT_TOKEN_PREFIX = "jnisgmain";

    private final String token;
    private final int keyVersion;
    private final int type;
    private final byte[] data;

    public ProtocolPackage(String token, int keyVersion, int type, byte[] data) {
        this.token = token;
        this.keyVersion = keyVersion;
        this.type = type;
        this.data = data;
    }

    /**
     * parse's result is cast without a check. An empty token is rejected with 150 and an absent
     * body with 151, even when the bytes parsed without error.
     */
    public static ProtocolPackage buildProtocolPackage(byte[] bytes) throws SecurityKeyException {
        ProtocolMessage message = (ProtocolMessage) ProtocolFactory.parse(bytes);
        ProtocolHeader header = message.getHeader();
        // An empty token is also what a null token encodes to, so a package built with a null
        // token cannot be read back here.
        if (header == null || TextUtils.isEmpty(header.getPackageName())) {
            SecurityKeyLogger.logWarning("SecurityKey", "buildProtocolPackage header is empty!");
            throw new SecurityKeyException("crypto header problem", 150);
        }
        if (message.getBody() == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "buildProtocolPackage body is null!");
            throw new SecurityKeyException("crypto body problem", 151);
        }
        return new ProtocolPackage(header.getPackageName(), header.getKeyVersion(), header.getPackageType(),
                message.getBody());
    }

    /**
     * Builds a fresh message on each call. ext1-3 are not set here, so they are written as absent
     * (-1).
     */
    private ProtocolMessage toMessage() {
        ProtocolMessage message = (ProtocolMessage) ProtocolFactory.create(VERSION);
        message.setPackageToken(token);
        message.setKeyVersion(keyVersion);
        message.setPackageType(type);
        message.setData(data);
        // Must follow the setters, because encode takes the header snapshot made here.
        message.build();
        return message;
    }

    public byte[] getbytes() throws SecurityKeyException {
        return toMessage().encode();
    }

    /**
     * These bytes are exactly the start of getbytes(); appending the body field gives the whole
     * package.
     */
    public byte[] getHeaderbytes() throws SecurityKeyException {
        return toMessage().encodeWithoutBody();
    }

    public int getType() {
        return type;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the same array as getData().
     */
    public byte[] getCipherData() {
        return data;
    }

    public int getCipherMode() {
        // A null token counts as TEE (mode 2).
        return token != null && token.startsWith(SOFT_TOKEN_PREFIX) ? 3 : 2;
    }

    /** Log text for a key version (0 means no key). */
    public static String kv2EnvStr(int keyVersion) {
        return keyVersion == 0 ? "no key" : "key version " + keyVersion;
    }

    @Override
    public String toString() {
        return "ProtocolPackage token=" + token + ", keyVersion=" + keyVersion + ", type=" + type
                + ", dataLen=" + (data == null ? 0 : data.length);
    }
}
