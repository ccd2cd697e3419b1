package com.vivo.ic;

import android.content.Context;

/**
 * Stand-in for the maker's download library bootstrap com.vivo.ic.BaseLib, which is not
 * available off the device: it keeps the application context the download engine works with.
 */
public class BaseLib {
    private static Context sContext;

    public static void init(Context context, String tag) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }
}
