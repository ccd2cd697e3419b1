package com.vivo.tipssdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.tipssdk.TipsSdk;

import java.util.List;

/**
 * des: processing intent
 */
public final class IntentUtils {

    /**
     * extract data from intent
     *
     * @param intent intent
     * @param name name
     * @param defaultValue defaultValue
     * @param <T> T
     * @return T T
     */
    @SuppressWarnings("unchecked")
    public static <T> T getIntentExtra(Intent intent, String name, T defaultValue) {
        // Stays null when the lookup throws; the catch below swallows the exception and this value
        // is returned.
        T result = null;
        try {
            // The branch is chosen by the runtime type of defaultValue, so a null default always
            // falls through to the string branch.
            if (defaultValue instanceof Boolean) {
                // Only the Boolean branch tolerates a null intent; it yields false instead of
                // throwing.
                result = (T) Boolean.valueOf(
                        (defaultValue != null) && (intent != null)
                                && intent.getBooleanExtra(name, (Boolean) defaultValue));
            } else if (defaultValue instanceof Integer) {
                // A null intent throws NullPointerException here, which the catch turns into a
                // null result.
                result = (T) Integer.valueOf(intent.getIntExtra(name, (Integer) defaultValue));
            } else if (defaultValue instanceof Long) {
                result = (T) Long.valueOf(intent.getLongExtra(name, (Long) defaultValue));
            } else if (defaultValue instanceof Float) {
                result = (T) Float.valueOf(intent.getFloatExtra(name, (Float) defaultValue));
            } else if (defaultValue instanceof Short) {
                result = (T) Short.valueOf(intent.getShortExtra(name, (Short) defaultValue));
            } else if (defaultValue instanceof Character) {
                result = (T) Character.valueOf(intent.getCharExtra(name, (Character) defaultValue));
            } else if (defaultValue instanceof Byte) {
                result = (T) Byte.valueOf(intent.getByteExtra(name, (Byte) defaultValue));
            } else {
                // Any other default type reads a String extra; a missing extra gives a String
                // defaultValue, otherwise null. A non-String T fails at the caller's assignment,
                // not here.
                String value = intent.getStringExtra(name);
                result = (T) ((value == null && defaultValue instanceof String) ? defaultValue : value);
            }
        } catch (Exception e) {
            LogUtil.errorWithDetails("IntentUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Is HiBoard supported
     *
     * @param context context
     * @return boolean HiBoard supported
     */
    public static boolean isHiboardSupported(Context context) {
        // Both package lookups throw NameNotFoundException when the package is absent, so a
        // missing launcher or hiboard makes the whole check false.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;

            boolean isLaucherSupport = false;
            // The launcher must declare support through a boolean meta-data flag; a missing key
            // reads as false.
            ai = pm.getApplicationInfo("com.evmerel.launcher2", PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                isLaucherSupport = ai.metaData.getBoolean("vivo.launcher.suport.moveto.hiboard");
            }
            boolean isHiboardSupport = false;
            ai = pm.getApplicationInfo("com.vivo.hiboard", PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                isHiboardSupport = ai.metaData.getBoolean("vivo.hiboard.support.cardlocate");
            }
            boolean isHiboardEnabled = false;
            // This null check comes after context was already used for getPackageManager, so a
            // null context has already thrown by now.
            if (context != null && context.getContentResolver() != null) {
                // A missing setting defaults to 1, so HiBoard counts as enabled unless it is
                // explicitly set otherwise.
                int hiboardEnabled = Settings.System.getInt(context.getContentResolver(), "hiboard_enabled", 1);
                isHiboardEnabled = (hiboardEnabled == 1);
                LogUtil.verbose("IntentUtils", "isLaucherSupport = " + isLaucherSupport + " isHiboardSupport ="
                        + isHiboardSupport);
            }
            // All three conditions must hold together.
            if (isLaucherSupport && isHiboardSupport && isHiboardEnabled) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.error("IntentUtils", e.getMessage());
        }
        return false;
    }

    /**
     * Determine if intent is available
     *
     * @param context context
     * @param intent intent
     * @return boolean Is the agent available
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits results to activities that accept the DEFAULT category, which
        // is what an implicit startActivity can reach.
        List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean flag = resolved != null && resolved.size() > 0;
        if (flag) {
            for (ResolveInfo item : resolved) {
                // A single non-exported match makes the whole intent count as unavailable, even
                // when other matches are exported.
                if (item.activityInfo != null && !item.activityInfo.exported) {
                    flag = false;
                    break;
                }
            }
        }
        LogUtil.info("IntentUtils",
                "isIntentAvaliable" + "(intent):" + flag);
        return flag;
    }

    /**
     * safely start the activity for result
     *
     * @param context context
     * @param intent intent
     * @param requestCode requestCode
     * @return boolean Is it successful or not
     */
    public static boolean startActivityForResultSafely(Context context, Intent intent, int requestCode) {
        try {
            // Starting for a result needs an Activity; any other Context returns false without
            // trying.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
                return true;
            }
        } catch (Exception e) {
            LogUtil.error("IntentUtils", e.getMessage());
        }
        return false;
    }

    /**
     * safely start the activity
     *
     * @param context context
     * @param intent intent
     * @param options optionsBundle
     * @return boolean Is it successful or not
     */
    private static boolean startActivitySafely(Context context, Intent intent, Bundle options) {
        try {
            // Only SecurityException is caught here; other failures such as
            // ActivityNotFoundException propagate to launchIntentSafely.
            context.startActivity(intent, options);
            return true;
        } catch (SecurityException e) {
            LogUtil.errorWithDetails("IntentUtils", "Tips does not have the permission to launch intent="
                            + intent, e);
            return false;
        }
    }

    /**
     * Check if you have the corresponding permissions
     *
     * @param permission permission
     * @return boolean Is it available
     */
    public static boolean hasPermission(String permission) {
        // An empty or null permission is treated as granted.
        if (TextUtils.isEmpty(permission)) {
            return true;
        }
        // Checks the SDK's own application context package, not the caller's context.
        boolean check = (TipsSdk.getInstance().getAppContext().getPackageManager().checkPermission(permission,
                TipsSdk.getInstance().getAppContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        LogUtil.info("IntentUtils", "permission:" + permission + "" + "   check:" + check);
        return check;
    }

    /**
     * Determine if the intent is available
     *
     * @param context context
     * @param intent intent
     * @return boolean whether if the intent is available
     */
    public static boolean isIntentServiceAvailable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        try {
            // MATCH_SYSTEM_ONLY restricts the match to services in system apps.
            List<ResolveInfo> resolved = pm.queryIntentServices(intent,
                    PackageManager.MATCH_SYSTEM_ONLY);
            if (resolved != null && resolved.size() > 0) {
                for (ResolveInfo item : resolved) {
                    // As with activities, any one non-exported service makes the whole answer
                    // false.
                    if (item.serviceInfo != null && !item.serviceInfo.exported) {
                        LogUtil.info("IntentUtils",
                                "isIntentServiceAvaliable" + ":" + "false");
                        return false;
                    }
                }
                LogUtil.info("IntentUtils", "isIntentServiceAvaliable:true");
                return true;
            }
        } catch (Exception e) {
            LogUtil.error("IntentUtils", "e = " + e.getMessage());
        }
        LogUtil.info("IntentUtils", "isIntentServiceAvaliable:false");
        return false;
    }

    /**
     * Determine if the broadcast is available
     *
     * @param context context
     * @param intent intent
     * @return boolean whether if the broadcast is available
     */
    public static boolean isIntentBroadcastAvailable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        try {
            // Unlike the activity and service checks, exported state is not inspected; any
            // receiver counts.
            List<ResolveInfo> resolved = pm.queryBroadcastReceivers(intent, 0);
            if (resolved != null && resolved.size() > 0) {
                LogUtil.info("IntentUtils",
                        "isIntentBroadcastAvaliable:true");
                return true;
            }
        } catch (Exception e) {
            LogUtil.error("IntentUtils", "e = " + e.getMessage());
        }
        LogUtil.info("IntentUtils",
                "isIntentBroadcastAvaliable:false");
        return false;
    }

    /**
     * safely start the intent
     *
     * @param context context
     * @param intent intent
     * @return boolean whether if started successfully
     */
    public static boolean launchIntentSafely(Context context, Intent intent) {
        boolean result = false;
        try {
            // Wraps startActivitySafely so the exceptions it lets through, such as
            // ActivityNotFoundException, are caught here.
            result = startActivitySafely(context, intent, null);
        } catch (Exception e) {
            LogUtil.errorWithDetails("IntentUtils", "Unable to launch intent=" + intent, e);
        }
        return result;
    }

}
