/*
 * Schedules and cancels one-shot broadcast alarms keyed by an action string, each aimed at this
 * app's own package. Both methods build a PendingIntent from the same request code 0, action and
 * package. Because AlarmManager matches alarms by that intent, cancelAlarm removes what setAlarm
 * scheduled, and setAlarm replaces an earlier alarm for the same action.
 */
package com.evmerel.updater.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmUtils {
    private static final String TAG = "Updater/utils/AlarmUtils";

    /**
     * 设置alarm，重复无法设置
     *
     * @param action
     * @param cal
     */
    public static void setAlarm(Context context, String action, Calendar cal) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // 始终至多只设置一个
        if (pi != null) {
            am.cancel(pi);
        }
        LogUtils.d(TAG, "Disposable alarm is set! Action is " + action + ", time is " + cal.getTime());
        // RTC_WAKEUP with setAndAllowWhileIdle fires at the wall-clock time held in cal, can wake
        // the device, and is allowed to run while the device is idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /**
     * 取消闹钟
     *
     * @param action
     */
    public static void cancelAlarm(Context context, String action) {
        LogUtils.i(TAG, "Cancel alarm : " + action);
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists, so
        // nothing is cancelled for an action that was never set.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
            LogUtils.d(TAG, "Alarm is canceled : " + action);
        }
    }
}
