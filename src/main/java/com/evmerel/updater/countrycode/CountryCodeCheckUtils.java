/*
 * Static helpers for the country-code check build the server address and encrypted parameters,
 * decide from the saved code and the last check time whether a new check is due, and read or write
 * country info on a phone-lock manager through reflection. Two preference values are shared. The
 * code is stored under "scy_code" in the "country_code" file, which ScyCodeTask writes. The time
 * is stored under "time_last_check_country_code", which ScyCodeTask also writes and isTimeToCheck
 * reads.
 */
package com.evmerel.updater.countrycode;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.vgc.VgcSdkManager;

import java.lang.reflect.Method;
import java.util.List;

public class CountryCodeCheckUtils {
    private static final String TAG = "Updater/CountryCodeCheckUtils";

    public static String getScyUrl(Context context) {
        return HttpUtils.getServerAddress("scy/v1/getScy.do", context);
    }

    public static String buildCountryCodeParams(Context context) {
        String baseParams = HttpUtils.getBaseCommonUrl(context);
        // The whole common parameter string is encrypted into a single jvq_param value rather than
        // sent as separate pairs.
        return "jvq_param=" + SecurityUtils.encryptUrlParams(context, "" + baseParams);
    }

    /**
     * True only when the region-limit list exists and has at least one entry; a null or empty
     * list, or any exception from the SDK, gives false.
     */
    public static boolean isSalesModel() {
        try {
            List<String> stringList = VgcSdkManager.getInstance().getStringList("vgc_region_limit_list", null);
            if (null != stringList && stringList.size() > 0) {
                LogUtils.d(TAG, "salesmode");
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "isAreaLimitedCode called" + e.getMessage());
        }
        return false;
    }

    public static boolean isTimeToCheck(Context context, int checkType) {
        String savedCountryCode = getSavedCountryCode(context);
        // With no stored time the default 0 makes the difference about the current epoch time, so
        // a first run always counts as due.
        long timeLastCheck = PrefsUtils.getLong(context, "time_last_check_country_code", 0L);
        long timeDifference = System.currentTimeMillis() - timeLastCheck;
        LogUtils.i(TAG, "isTimeToCheckCountryCode: differenceTime = " + timeDifference);

        // 本地国家码为空或为其他国家时每天检测一次；否则距上次请求一周检测一次，checkType为2时两天检测一次
        if (TextUtils.isEmpty(savedCountryCode) || (VersionUtils.getCountryRegion() +
                "Others").equals(savedCountryCode)) {
            return timeDifference >= 86400000L;
        } else if (timeDifference >= 604800000L) {
            return true;
        }

        return checkType == 2 && timeDifference >= 172800000L;
    }

    public static String getSavedCountryCode(Context context) {
        return PrefsUtils.getString(context, "scy_code", "", "country_code");
    }

    public static String getAreaCountryInfo() {
        try {
            Class magicWin = Class.forName("com.vivo.framework.phonelock.VivoPhoneLockManager");
            Method getInstance = magicWin.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object manager = getInstance.invoke(null);
            if (manager != null) {
                Method method = manager.getClass().getMethod("getCountryInfo");
                method.setAccessible(true);
                // A failure at any reflective step is logged and yields "", but a null from
                // getCountryInfo is returned as null.
                return (String) method.invoke(manager);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "getAreaCountryInfo err: " + e.toString());
        }
        return "";
    }

    public static void saveAreaCountryInfo(Context context, String countryInfo) {
        try {
            Class magicWin = Class.forName("com.vivo.framework.phonelock.VivoPhoneLockManager");
            Method getInstance = magicWin.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object manager = getInstance.invoke(null);
            if (manager != null) {
                Method method = manager.getClass().getMethod("setCountryInfo", String.class);
                method.setAccessible(true);
                Object result = method.invoke(manager, countryInfo);
                LogUtils.i(TAG, "saveAreaCountryInfo: " + result);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "saveAreaCountryInfo err: " + e.toString());
        }
    }
}
