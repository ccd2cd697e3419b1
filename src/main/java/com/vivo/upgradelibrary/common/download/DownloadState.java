/*
 * Carries a download outcome as a numeric code, a level and a message; toString prints only the
 * code and the message.
 */
package com.vivo.upgradelibrary.common.download;

public final class DownloadState {

    private int code;
    private String message;
    private int level;

    public DownloadState(int code, int level, String message) {
        this.code = code;
        this.level = level;
        this.message = message;
    }

    @Override
    public final String toString() {
        return "DownloadState{" +
                "code=" + code +
                ", msg='" + message + '\'' +
                '}';
    }


    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Overwrites the code with 22; FailureRunnable skips its ThresholdManager update for that
     * code.
     */
    public final void markWaiting() {
        this.code = 22;
    }
}
