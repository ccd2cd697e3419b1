package com.evmerel.osupdater.utils;

/**
 * Join-status helpers for the public beta.
 */
public class JoinStatusUtils {

    /**
     * Remaining time until the deadline, measured against the server's current time so the device
     * clock plays no part.
     */
    public static long calculateRemainTime(long deadline, long serverNow) {
        // Negative once the deadline has passed, e.g. 5000 - 8000 = -3000.
        return deadline - serverNow;
    }
}
