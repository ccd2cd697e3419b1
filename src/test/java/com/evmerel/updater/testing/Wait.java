package com.evmerel.updater.testing;

import org.robolectric.shadows.ShadowLooper;

import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds or time runs out; the app's worker threads run freely. */
public final class Wait {
    private Wait() {
    }

    /**
     * Returns true once the condition holds after the main looper idles. With a condition that
     * never holds, it always waits the full timeout and returns false.
     */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (ConcurrentModificationException e) {
                // a worker thread added to the list the condition reads: look again
            }
            try {
                // The 20 ms pause gives worker threads time between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not met.
                return false;
            }
        }
        // One last check at the deadline; a ConcurrentModificationException here is not caught.
        return condition.getAsBoolean();
    }
}
