/*
 * Holds the outcome of one key update: a success flag, the decoded key bytes on success and the
 * exception on failure. Values are set only through the constructor, and the no-argument form
 * leaves false, null and null.
 */
package com.vivo.seckeysdk.platform.utils;

import com.vivo.seckeysdk.utils.SecurityKeyException;

public final class UpdateKeyResult {

    private boolean success;
    private byte[] data;
    private SecurityKeyException error;

    public UpdateKeyResult() {
    }

    public UpdateKeyResult(boolean success, byte[] data, SecurityKeyException error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public final boolean isSuccess() {
        return success;
    }

    public final byte[] getData() {
        return data;
    }

    public final SecurityKeyException getError() {
        return error;
    }
}
