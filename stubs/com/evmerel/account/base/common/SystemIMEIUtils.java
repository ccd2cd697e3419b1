/*
 * Stand-in for the account SDK's com.evmerel.account.base.common.SystemIMEIUtils, which is not
 * part of this build (the account SDK talks to the maker's account app, which does not exist off
 * the device). Reads the IMEI through the stock TelephonyManager; apps without the privileged
 * phone permission get a SecurityException (API 29+), which ImeiProvider turns into its fallback.
 */
package com.evmerel.account.base.common;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemIMEIUtils {
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getImei();
    }
}
