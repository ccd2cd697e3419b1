/*
 * Enables or disables the ScreenActionRecorder receiver through PackageManager. Whether it is
 * needed is decided from stored update info, a smart-install timestamp, a global setting and a
 * countdown-dialog check. The class also keeps a small throttle record for remote starts in the
 * "remote" preferences. That record counts starts arriving within a minute of the last recorded
 * one, clears itself after half an hour of quiet, refuses once the count reaches ten, and can be
 * cleared from outside through resetRemoteStartRecord. All methods are static and share only
 * preference and component state.
 */
package com.evmerel.updater.codemanagement;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.evmerel.updater.receiver.ScreenActionRecorder;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;

public class ComponentManagerUtils {

    //needs start ScreenActionRecorder
    public static void syncScreenRecorderState(Context context) {
        // Applies the same flag as updateScreenRecorderState but without logging each condition.
        setScreenRecorderEnabled(context, ComponentManagerUtils.needsScreenRecorder(context));
    }

    //与needsScreenRecorder的判断相同，并输出各条件的日志
    public static void updateScreenRecorderState(Context context) {
        boolean hadCheckedNewUpdate = PrefsUtils.getUpdateInfo(context) != null;
        long count = PrefsUtils.getLong(context, "timestamp_of_enter_smart_install",
                -1, "smart_install");
        // A stored timestamp of -1, the default when none is saved, means nothing to upload. Any
        // other value, including 0, counts as needed.
        boolean needUpload = count != -1;
        boolean needClearShutDownFlags= Settings.Global.getInt(context.getContentResolver(),
                "shutdown_after_optimization", 0) == 1;
        boolean needPopLocalCountDownDialog = PopDialogUtils.needPopCountDownDialog(context,
                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        LogUtils.i("Updater/ComponentManagerUtils", "hadCheckedNewUpdate: " + hadCheckedNewUpdate +
                "   needUpload: " + needUpload + "   needClearShutDownFlags:" + needClearShutDownFlags
                        + "   needPopLocalCountDownDialog: " + needPopLocalCountDownDialog);
        setScreenRecorderEnabled(context, hadCheckedNewUpdate || needUpload
                || needClearShutDownFlags || needPopLocalCountDownDialog);
    }

    public static boolean needsScreenRecorder(Context context) {
        boolean hadCheckedNewUpdate = PrefsUtils.getUpdateInfo(context) != null;
        long count = PrefsUtils.getLong(context, "timestamp_of_enter_smart_install",
                -1, "smart_install");
        boolean needUpload = count != -1;
        boolean needClearShutDownFlags = Settings.Global.getInt(context.getContentResolver(),
                "shutdown_after_optimization", 0) == 1;
        boolean needPopLocalCountDownDialog = PopDialogUtils.needPopCountDownDialog(context,
                ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        // Returns true if any one of the four conditions holds, and false only when none do.
        return hadCheckedNewUpdate || needUpload
                || needClearShutDownFlags || needPopLocalCountDownDialog;
    }

    public static void setScreenRecorderEnabled(Context context, boolean enabled) {
        setComponentEnabled(context, ScreenActionRecorder.class, enabled);
    }

    /**
     * The component is named by the class's canonical name inside this app's package, so the
     * receiver must be declared under that exact name.
     */
    private static void setComponentEnabled(Context context, Class component, boolean enabled) {
        LogUtils.i("Updater/ComponentManagerUtils", "Component: " + component + ", enabled: " + enabled);
        ComponentName componentName = new ComponentName(context.getPackageName(),
                component.getCanonicalName());
        int newStatus = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        // The state is written only when it differs from the current one, which avoids a redundant
        // update. DONT_KILL_APP keeps the running process alive while the change is applied. A
        // null PackageManager makes the call do nothing.
        if (pm != null && newStatus != pm.getComponentEnabledSetting(componentName)) {
            pm.setComponentEnabledSetting(componentName, newStatus,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Only the explicit enabled state counts. COMPONENT_ENABLED_STATE_DEFAULT returns false even
     * if the manifest enables the receiver.
     */
    public static boolean isScreenRecorderEnabled(Context context) {
        ComponentName componentName = new ComponentName(context.getPackageName(),
                ScreenActionRecorder.class.getCanonicalName());
        // 检测组件状态
        return context.getPackageManager().getComponentEnabledSetting(componentName)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }


    public static boolean checkRemoteStartAllowed(Context context) {
        // Both values default to 0 when absent. The first call therefore sees an interval equal to
        // the current epoch time, which exceeds half an hour and resets the record.
        long remoteUnusualStartTimes = PrefsUtils.getLong(context, "remote_start_times", 0,
                "remote");
        long lastStartTime = PrefsUtils.getLong(context, "remote_last_start_time", 0,
                "remote");
        long currentTimeMillis = System.currentTimeMillis();
        // abs makes a clock set backwards count the same as the same distance forwards.
        long intervalTime = Math.abs(currentTimeMillis - lastStartTime);
        LogUtils.i("Updater/ComponentManagerUtils", "remoteUnusualStartTimes: "
                + remoteUnusualStartTimes + "   time interval:" + intervalTime);

        // Example: with the last start 20 s ago and a count of 9, the count rises to 10, the time
        // is not saved, and false is returned. A call 40 minutes later resets the count to 0,
        // saves the time and allows the start. A gap between one and thirty minutes leaves the
        // count unchanged, and the count never rises past 20.
        if (intervalTime > 30 * 60 * 1000) {
            resetRemoteStartRecord(context, 1);
            remoteUnusualStartTimes = 0;
        } else if (intervalTime < 60 * 1000
                && remoteUnusualStartTimes < 20) {
            remoteUnusualStartTimes++;
            saveRemoteStartTimes(context, remoteUnusualStartTimes);
        }

        // The time is saved only while starts are allowed, so refused calls keep measuring from
        // the last allowed start. Once blocked, the interval keeps growing until it passes thirty
        // minutes and the record resets.
        if (remoteUnusualStartTimes < 10) {
            saveRemoteLastStartTime(context, currentTimeMillis);
        }

        return remoteUnusualStartTimes < 10;
    }

    public static void resetRemoteStartAndNotify(Context context, int exitReason) {
        // The exit reason is used only in the log line of resetRemoteStartRecord.
        resetRemoteStartRecord(context, exitReason);
        CommonUtils.startRemoteService(context);
    }

    public static void resetRemoteStartRecord(Context context, int exitReason) {
        LogUtils.i("Updater/ComponentManagerUtils", "resetRemoteStart : " + exitReason);
        // Removed keys read back as 0 on the next check, which checkRemoteStartAllowed treats as a
        // long gap and resets again.
        PrefsUtils.removePrefsApply(context, "remote_start_times", "remote");
        PrefsUtils.removePrefsApply(context, "remote_last_start_time", "remote");
    }

    public static void saveRemoteLastStartTime(Context context, long currentTimeMillis) {
        PrefsUtils.putLongApply(context, "remote_last_start_time", currentTimeMillis,
                "remote");
    }

    public static void saveRemoteStartTimes(Context context, long times) {
        PrefsUtils.putLongApply(context, "remote_start_times", times,
                "remote");
    }
}
