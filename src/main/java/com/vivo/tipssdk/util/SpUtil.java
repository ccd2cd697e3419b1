package com.vivo.tipssdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;

/**
 * des: the class of sp util
 */
public final class SpUtil {


    /**
     * extract a field from a "year,month,times" string
     *
     * @param value value
     * @param timesField timesField
     * @return int extraction result
     */
    private static int parseTimesField(String value, int timesField) {
        // The value is expected as "year,month,times", e.g. "2024,5,2"; field 2 then yields 2.
        // Missing, malformed or non-numeric input gives 0.
        if (!TextUtils.isEmpty(value)) {
            String[] groups = value.split(",");
            // Any string that does not split into exactly three parts is treated as absent.
            if (groups.length == 3) {
                try {
                    return Integer.parseInt(groups[timesField]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }
        return 0;
    }


    /**
     * save notify timestamp
     *
     * @param context context
     * @param timestemp The timestamp when you send a notice
     */
    static void saveNotifyTimestamp(Context context, long timestemp) {
        // The timestamp and the monthly count share the "sp_noti_timestamp" file under different
        // keys.
        SharedPreferences pref = context.getSharedPreferences("sp_noti_timestamp",
                Context.MODE_PRIVATE);
        pref.edit().putLong("sp_noti_timestamp_key", timestemp).apply();
    }

    /**
     * save whether the notice has been made previously
     *
     * @param context context
     * @param key SpName
     * @param status status
     */
    static void saveNotifyStatus(Context context, String key, boolean status) {
        SharedPreferences pref = context.getSharedPreferences("sp_noti_status",
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, status).apply();
    }

    /**
     * get whether it is shown here
     *
     * @param context context
     * @return boolean Whether to show a marker
     */
    public static boolean isModuleShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences("sp_name_module_show",
                Context.MODE_PRIVATE);
        // Both isModuleShown and markModuleShown must use the same getSpKey argument (1) so they
        // read and write the same flag.
        String spKey = TipsUtil.getSpKey(context, 1);
        return pref.getBoolean(spKey, false);
    }

    /**
     * get notification
     *
     * @param context context
     * @param key key
     * @return boolean Whether to show a marker
     */
    static boolean getNotifyStatus(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("sp_noti_status",
                Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    /**
     * Records that it has been shown
     *
     * @param context context
     */
    public static void markModuleShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences("sp_name_module_show",
                Context.MODE_PRIVATE);
        String spKey = TipsUtil.getSpKey(context, 1);
        pref.edit().putBoolean(spKey, true).apply();
    }

    /**
     * get notify timestamp
     *
     * @param context context
     * @return long timestamp
     */
    static long getNotifyTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences("sp_noti_timestamp",
                Context.MODE_PRIVATE);
        long timestamp = pref.getLong("sp_noti_timestamp_key", 0);
        return timestamp;
    }

    /**
     * record the number of notifications for intelligent notification feature
     *
     * @param context context
     */
    static void incrementNotifyTimes(Context context) {
        SharedPreferences timestampPrefs = context.getSharedPreferences("sp_noti_timestamp",
                Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        String notifyTimes = timestampPrefs.getString("smart_notify_times", "");
        // The stored count continues only when its year and month match the current local date;
        // otherwise a write in a new month restarts at 1, matching getNotifyTimes.
        int times = (cal.get(Calendar.YEAR) == parseTimesField(notifyTimes, 0)
                && cal.get(Calendar.MONTH) + 1 == parseTimesField(notifyTimes, 1))
                ? parseTimesField(notifyTimes, 2) : 0;
        SharedPreferences.Editor editor = timestampPrefs.edit();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so +1 stores 1–12; getNotifyTimes must apply the same shift
        // for the comparison to match.
        int month = cal.get(Calendar.MONTH) + 1;
        StringBuilder builder = new StringBuilder();
        // This read-then-write is not atomic, so concurrent calls can lose an increment.
        builder.append(year).append(",").append(month).append(",").append(times + 1);
        editor.putString("smart_notify_times", builder.toString());
        editor.apply();
    }

    /**
     * get the times of notification for intelligent notification feature
     *
     * @param context context
     */
    static int getNotifyTimes(Context context) {

        SharedPreferences timestampPrefs = context.getSharedPreferences("sp_noti_timestamp",
                Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        String preValue = timestampPrefs.getString("smart_notify_times", "");
        LogUtil.info("SpUtil", "getNotifyTimes: preValue = " + preValue);
        int times = 0;
        // The count applies only when both year and month match the current local date; otherwise
        // it reads as 0, which resets the limit each month.
        if ((year == parseTimesField(preValue, 0))
                && (month == parseTimesField(preValue, 1))) {
            times = parseTimesField(preValue, 2);
        }
        return times;
    }
}
