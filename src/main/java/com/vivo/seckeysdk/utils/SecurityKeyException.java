/*
 * A checked exception carrying the SDK's error code.
 */
package com.vivo.seckeysdk.utils;

/**
 * needUpdateKey() treats only 153 and 183 as curable by new keys.
 */
public class SecurityKeyException extends Exception {
    /** "security key not match" (checkKeyVersionMatch). */
    private static final int KEY_NOT_MATCH = 153;
    /** "keyversion of the data is greater than the currently supported version". */
    private static final int KEY_VERSION_TOO_NEW = 183;

    private final int errorCode;

    public SecurityKeyException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SecurityKeyException(int errorCode) {
        super("error code: " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * Throwable(cause) makes the message cause.toString(), or null when the cause is null.
     */
    public SecurityKeyException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** A key-version mismatch is cured by fetching new keys. */
    public boolean needUpdateKey() {
        return keyVersionNotMatched(errorCode);
    }

    public static boolean keyVersionNotMatched(int errorCode) {
        // Every other code, including 150 and 151, returns false.
        return errorCode == KEY_NOT_MATCH || errorCode == KEY_VERSION_TOO_NEW;
    }
}
