/*
 * Static argument checks for the rx helpers: checkArgument throws IllegalArgumentException with
 * the given message, while checkNotNull logs an error on null and ends the process with status 0
 * instead of throwing.
 */
package com.evmerel.updater.rx;

import com.evmerel.updater.utils.LogUtils;

public final class Preconditions {

    private static final String TAG = "Updater/rx/Preconditions";

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> T checkNotNull(T object, String message) {
        if (object == null) {
            LogUtils.e(TAG, "Download manager cursor is null! Exit app!");
            System.exit(0);
        }
        return object;
    }

    private Preconditions() {
        throw new AssertionError("No instances.");
    }
}
