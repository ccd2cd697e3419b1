/*
 * Static helpers around IdentifierManager's device IDs (OAID, VAID, AAID) plus an IMEI lookup. The
 * three ID getters catch any Throwable, log it, and return an empty string, and they turn a null
 * ID into an empty string too. isSupported queries the library only from API 29 on. The singleton
 * and its init hold no state, because every method takes a Context per call.
 */
package com.evmerel.account.base.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.util.ImeiProvider;
import com.vivo.util.AccountLog;
import com.vivo.identifier.IdentifierManager;

public class IdentifierManagerHelper {

    private final static String TAG = "IdentifierManagerHelper";

    /**
     * API level 29; below it, isSupported answers false without calling the identifier library.
     */
    private final static int VERSION_CODES_ANDROID_Q = 29;

    private final static IdentifierManagerHelper sInstance = new IdentifierManagerHelper();

    public static IdentifierManagerHelper getInstance() {
        return sInstance;
    }

    /**
     * The getters here take their context on each call, so there is nothing to keep at init.
     */
    public void init(Context context) {
    }

    public static boolean isSupported(Context context) {
        try {
            boolean isSupported = false;
            if (android.os.Build.VERSION.SDK_INT >= VERSION_CODES_ANDROID_Q) {
                isSupported = IdentifierManager.isSupported(context.getApplicationContext());
            }
            return isSupported;
        } catch (Throwable t) {
            // Any failure, including a missing library class, is logged and reported as
            // unsupported.
            AccountLog.error(TAG, "", t);
        }
        return false;
    }

    public static String getOAID(Context context) {
        try {
            String oaid = IdentifierManager.getOAID(context.getApplicationContext());
            // Null becomes an empty string, so callers can concatenate or compare without a null
            // check.
            if (oaid == null) {
                oaid = "";
            }
            return oaid;
        } catch (Throwable t) {
            AccountLog.error(TAG, "", t);
            return "";
        }
    }

    public static String getVAID(Context context) {
        try {
            String vaid = IdentifierManager.getVAID(context.getApplicationContext());
            if (vaid == null) {
                vaid = "";
            }
            return vaid;
        } catch (Throwable t) {
            AccountLog.error(TAG, "", t);
            return "";
        }
    }

    public static String getAAID(Context context) {
        try {
            String aaid = IdentifierManager.getAAID(context.getApplicationContext());
            if (aaid == null) {
                aaid = "";
            }
            return aaid;
        } catch (Throwable t) {
            AccountLog.error(TAG, "", t);
            return "";
        }
    }

    /**
     * From API 29 an empty IMEI or the fixed 15-digit default both become empty. Below 29 an empty
     * IMEI is replaced by that default, so the result is never empty. For example, with no IMEI,
     * API 28 yields "123456789012345" and API 30 yields "".
     */
    public static String getImei(Context context) {
        String imei = ImeiProvider.getImei(context);
        if (Build.VERSION.SDK_INT >= VERSION_CODES_ANDROID_Q) {
            if (TextUtils.isEmpty(imei) || "123456789012345".equals(imei)) {
                imei = "";
            }
        } else {
            if (TextUtils.isEmpty(imei)) {
                imei = "123456789012345";
            }
        }
        return imei;
    }
}
