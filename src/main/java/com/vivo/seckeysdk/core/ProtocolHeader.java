/*
 * The header fields of a ProtocolMessage.
 */
package com.vivo.seckeysdk.core;

/**
 * Immutable. Built only by ProtocolMessage.build(), which copies the message's fields at that
 * moment, so later setter calls on the message do not reach it.
 */
public final class ProtocolHeader {
    private final int version;
    private final int keyVersion;
    private final int packageType;
    /**
     * May be null when the message had no token set before build().
     */
    private final String packageName;

    ProtocolHeader(int version, int keyVersion, int packageType, String packageName) {
        this.version = version;
        this.keyVersion = keyVersion;
        this.packageType = packageType;
        this.packageName = packageName;
    }

    public int getVersion() {
        return version;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public int getPackageType() {
        return packageType;
    }

    /** The package token: the name of the key set that made the package. */
    public String getPackageName() {
        return packageName;
    }
}
