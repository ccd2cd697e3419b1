/*
 * Schedules, replaces and cancels broadcast alarms through AlarmManager, each keyed by its intent
 * action and aimed at this app's own package. Each scheduled alarm is mirrored into a static
 * in-memory map, so callers can ask whether an action is set and with what interval. Every setter
 * first cancels a matching pending alarm and then records a new bean. cancelAlarm drops the bean.
 * The map starts empty in each new process, whatever AlarmManager still holds.
 */
package com.evmerel.updater.remote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlarmUtils2 {
    /**
     * One bean per action. A later schedule for the same action overwrites the earlier entry. The
     * map is read only by isAlarmSet and getAlarmInterval, never to rebuild alarms.
     */
    private static Map<String, AlarmBean> alarmBeans = new ConcurrentHashMap<>();

    private static void saveBean(AlarmBean bean) {
        RemoteLog.logDebug("Updater/remote/AlarmUtils", "action size:" + alarmBeans.size());
        // Removing and then putting leaves exactly one entry for the action, holding the newest
        // bean.
        alarmBeans.remove(bean.action);
        alarmBeans.put(bean.action, bean);
    }

    private static AlarmBean getBean(String action) {
        return alarmBeans.get(action);
    }

    private static void removeBean(String aciton) {
        try {
            // An action with no entry is a no-op. A null action makes ConcurrentHashMap throw,
            // which the catch logs instead of crashing.
            if (alarmBeans != null && alarmBeans.get(aciton) != null) {
                alarmBeans.remove(aciton);
            }
        } catch (Exception e) {
            RemoteLog.logError("Updater/remote/AlarmUtils", "remove alarm bean exception " + e.getMessage());
        }
    }

    private static void recordAlarm(String action, long delay, long interval, boolean isRepeating) {
        saveBean(new AlarmBean(action, delay, interval, isRepeating));
    }

    /**
     * 获取到当前定时任务的周期时间
     */
    public static long getAlarmInterval(String action) {
        // Returns the interval stored by setRepeatingAlarm, 0 for a one-shot alarm, or -1 when
        // nothing is recorded; the receiver compares this with a requested frequency to decide
        // whether to reschedule.
        AlarmBean alarmBean = getBean(action);
        if (alarmBean != null) {
            return alarmBean.interval;
        }
        return -1L;
    }

    public static void setDisposableAlarm(Context context, String action, Calendar date, int checkTimes) {
        Intent intent = new Intent(action);
        // checkTimes is attached only for 1 to 3. For example, the receiver's default of -1, or 0,
        // leaves the extra out.
        if (checkTimes > 0 && checkTimes < 4) {
            intent.putExtra("checkTimes", checkTimes);
        }
        intent.setPackage(context.getPackageName());

        // Request code 0 is shared by every alarm here, so PendingIntents are told apart by their
        // action and package, not by their extras.
        PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, intent, 201326592);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pi != null) {
            // Clears any alarm already pending for this action before the new time is set.
            am.cancel(pi);
        }

        RemoteLog.logInfo("Updater/remote/AlarmUtils", "Disposable alarm is set! Action is " + action
                + ", time is " + date.getTime());
        // Type 0 is AlarmManager.RTC_WAKEUP, so the trigger is wall-clock epoch millis and may
        // fire while the device is idle.
        am.setAndAllowWhileIdle(0, date.getTimeInMillis(), pi);
        // Recorded with zero delay and interval, so getAlarmInterval later reports 0 for this
        // action.
        recordAlarm(action, 0, 0, false);
    }

    /**
     * Wraps an epoch-millis time in a Calendar so the one-shot path in setAlarm can be reused.
     */
    public static void setAlarmAtMillis(Context context, String action, long timeInMillis) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(timeInMillis);
        setAlarm(context, action, startTime);
    }

    public static void setAlarm(Context context, String action, Calendar date) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pi != null) {
            am.cancel(pi);
        }
        RemoteLog.logInfo("Updater/remote/AlarmUtils", "Disposable alarm is set! Action is " + action
                + ", time is " + date.getTime());
        am.setAndAllowWhileIdle(0, date.getTimeInMillis(), pi);
        recordAlarm(action, 0, 0, false);
    }

    public static void setRepeatingAlarm(Context context, String action,
                                         long delayMillis, long intervalMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentNoFlags = new Intent(action);
        intentNoFlags.setPackage(context.getPackageName());
        // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when none
        // exists, so nothing is cancelled on first use.
        PendingIntent piNoFlags = PendingIntent.getBroadcast(
                context, 0, intentNoFlags,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (piNoFlags != null) {
            am.cancel(piNoFlags);
        }

        PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, intentNoFlags, 335544320);
        // For example, a delay of 3600000 makes the first firing one hour from now, and later
        // firings follow every intervalMillis.
        long startTimeMillis = System.currentTimeMillis() + delayMillis;
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(startTimeMillis);

        RemoteLog.logInfo("Updater/remote/AlarmUtils", "Repeat alarm is set! Action is " + action
                + ", interval millis is " + intervalMillis + ", start time is " + date.getTime());
        am.setRepeating(0, startTimeMillis, intervalMillis, pi);
        // The stored interval lets a later request with the same frequency be recognised and left
        // alone.
        recordAlarm(action, delayMillis, intervalMillis, true);
    }

    public static void cancelAlarm(Context context, String action) {
        RemoteLog.logDebug("Updater/remote/AlarmUtils", "Cancel alarm : " + action);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentNoFlags = new Intent(action);
        intentNoFlags.setPackage(context.getPackageName());
        PendingIntent piNoFlags = PendingIntent.getBroadcast(
                context, 0, intentNoFlags,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (piNoFlags != null) {
            am.cancel(piNoFlags);
            RemoteLog.logInfo("Updater/remote/AlarmUtils", "Alarm is canceled : " + action);
        }
        // The bean is dropped even when no PendingIntent was found, so isAlarmSet stops reporting
        // the action.
        removeBean(action);
    }

    public static boolean isAlarmSet(String action) {
        return getBean(action) != null;
    }

    public static void setInstallPlan(Context context) {
        Intent setInstallPlanIntent = new Intent("new.com.vivo.updater.set_install_plan");
        setInstallPlanIntent.setPackage(context.getPackageName());
        context.sendBroadcast(setInstallPlanIntent);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // From 05:00 to 23:59 the plan goes to tomorrow, at hour 00 to today, and from 01:00 to
        // 04:59 it installs now.
        if (hour >= 5 && hour < 24) {
            // round(random()) is 0 or 1, so hour + 1 is 1 or 2. Minute 0..60 can reach 60, which
            // lenient Calendar rolls into the next hour, giving 01:00 to 03:00.
            hour = (int) Math.round(Math.random());
            int minute = (int) Math.round(Math.random() * 60.0D);
            // date + 1 past month end is normalised by lenient Calendar, for example 31 January
            // becomes 1 February.
            calendar.set(year, month, date + 1, hour + 1, minute);
            RemoteLog.logDebug("Updater/remote/AlarmUtils", "Set install plan at tomorrow");
        } else if (hour == 0) {
            hour = (int) Math.round(Math.random());
            int minute = (int) Math.round(Math.random() * 60.0D);
            calendar.set(year, month, date, hour + 1, minute);
            RemoteLog.logDebug("Updater/remote/AlarmUtils", "Set install plan at today");
        } else if (hour >= 0 && hour < 5) {
            // Already inside the night window, install_tonight is broadcast at once and no alarm
            // is set.
            Intent installTonightIntent = new Intent("new.com.vivo.updater.install_tonight");
            installTonightIntent.setPackage(context.getPackageName());
            context.sendBroadcast(installTonightIntent);
            return;
        }
        // The alarm uses the same install_tonight action that the receiver re-arms every 15
        // minutes during the window.
        setAlarm(context, "new.com.vivo.updater.install_tonight", calendar);
    }
}
