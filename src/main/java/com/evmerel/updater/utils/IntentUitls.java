/*
 * Provides null-tolerant readers for Intent extras. Each reader checks for a null intent, calls
 * the matching Intent getter inside a try block, logs any exception, and returns either the extra
 * or a fallback. Callers therefore never get an exception from reading an extra, only the fallback
 * value.
 */
package com.evmerel.updater.utils;

import android.content.Intent;

public class IntentUitls {
    private static final String TAG = "Updater/IntentUitls";

    /**
     * Returns null when the intent is null, the key is missing, or the read throws.
     */
    public static String getIntentStringExtra(Intent intent, String key) {
        String extra = null;
        if(intent != null) {
            try {
                extra = intent.getStringExtra(key);
            } catch (Exception e) {
                LogUtils.e(TAG, "getIntentExtraString " + e.getMessage());
            }
        }
        return extra;
    }

    /**
     * extra starts at defaultVal and is overwritten only by a successful read. The null check
     * below then replaces a missing key or a stored null with defaultVal too, so an absent key
     * with default "x" returns "x".
     */
    public static String getIntentStringExtra(Intent intent, String key, String defaultVal) {
        String extra = defaultVal;
        if(intent != null) {
            try {
                extra = intent.getStringExtra(key);
            } catch (Exception e) {
                LogUtils.e(TAG, "getIntentExtraString " + e.getMessage());
            }
        }
        if (extra == null)
            extra = defaultVal;
        return extra;
    }

    /**
     * The primitive readers also pass defaultVal to the platform getter, so a missing key and a
     * failed read both give defaultVal.
     */
    public static boolean getIntentBooleanExtra(Intent intent, String key, boolean defaultVal) {
        boolean extra = defaultVal;
        if(intent != null) {
            try {
                extra = intent.getBooleanExtra(key, defaultVal);
            } catch (Exception e) {
                LogUtils.e(TAG, "getBooleanExtraString " + e.getMessage());
            }
        }
        return extra;
    }

    public static long getIntentLongExtra(Intent intent, String key, long defaultVal) {
        long extra = defaultVal;
        if(intent != null) {
            try {
                extra = intent.getLongExtra(key, defaultVal);
            } catch (Exception e) {
                LogUtils.e(TAG, "getLongExtraString " + e.getMessage());
            }
        }
        return extra;
    }

    public static int getIntentIntExtra(Intent intent, String key, int defaultVal) {
        int extra = defaultVal;
        if(intent != null) {
            try {
                extra = intent.getIntExtra(key, defaultVal);
            } catch (Exception e) {
                LogUtils.e(TAG, "getIntExtraString " + e.getMessage());
            }
        }
        return extra;
    }
}
