/*
 * Keeps one process-wide application Context for static lookup; init must run before getContext,
 * which throws until then.
 */
package com.evmerel.account.base.utils;

import android.content.Context;

import com.vivo.util.AccountLog;

/**
 * baselibs库初始化
 */
public class BaseLib {

    public static final String VERSION = "TOBEREPLACED";
    private static Context sContext;

    /**
     * A null context fails fast with a RuntimeException before any state changes.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new RuntimeException(
                    "BaseLib init failed because context null !!!");
        }
        // Only the first init stores anything, and it keeps the application context rather than
        // the caller's own context.
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new RuntimeException(
                    "you must call BaseLib.init before using libs !!!");
        }
        return sContext;
    }

    /**
     * Unlike getContext, this logs and returns true instead of throwing.
     */
    public static boolean isContextNull() {
        if (sContext == null) {
            AccountLog.debug("BaseLib", "null of context");
            return true;
        }
        return false;
    }

}
