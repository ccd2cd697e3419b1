/*
 * Runs the demo-device update flow. When a download succeeds and CommonUtils.isDemoUpdate() holds,
 * it may show a countdown install dialog and arms an alarm on ACTION_DEMA_VIDEO_UPDATE. That
 * alarm's broadcasts come back through onStaticBroadCastReceive and repeat the same check. The
 * preference "demo_count_down_show_time" is written when the dialog reports event 1 and read to
 * keep dialogs more than an hour apart; starting a download clears it. setup must run first,
 * because it registers the RxBus subscriber and both static broadcasts.
 */
package com.evmerel.updater.strategy;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import com.evmerel.updater.R;
import com.evmerel.updater.a.c;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class DemoProductStrategy extends c {
    private static final String TAG = "Updater/DemoVideoUpdateStrategy";

    /**
     * One action string both names the alarm and is registered as a static broadcast, so each
     * alarm firing arrives in onStaticBroadCastReceive.
     */
    private static final String ACTION_DEMA_VIDEO_UPDATE = "com.vivo.updater.demo_video_install";

    @Override
    public void setup() {
        super.setup();
        // Without this registration onDialogEvent never receives the countdown dialog's button
        // events.
        RxBus.getInstance().register(this);
        registerStaticBroadcast(ACTION_DEMA_VIDEO_UPDATE);
        registerStaticBroadcast("com.vivo.updater.RECOVERY_EXISTING_PLAN");
    }

    @Override
    public void onDownloadSucceed(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo, int downloadId, int downloadSize) {
        super.onDownloadSucceed(updateInfo, vgcUpdateInfo, downloadId, downloadSize);
        // All three must hold: demo mode, a non-null UpdateInfo, and DownloadInfoManager
        // confirming that this download id succeeded.
        if(CommonUtils.isDemoUpdate() && updateInfo != null && DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(downloadId)){
            demoProductUpdate(updateInfo);
            setDemoProductUpdateAlarm();
        }else{
            // Any other outcome cancels the alarm, so a failed or non-demo download leaves no
            // pending reminder.
            cancelDemoProductUpdateAlarm();
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        if (null == event) {
            return;
        }
        int eventId = event.getEventId();
        ConstantsUtils.DialogType dialogID = event.getDialogType();
        // Events from any other dialog type are ignored.
        if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_DEMO_PRODUCT == dialogID) {
            switch (eventId) {
                // Events 11 and 13 both start the install with the INSTALL_DEMO strategy; event 2
                // does nothing.
                case 11:
                case 13:
                    CommonUtils.startInstall(getContext(), ConstantsUtils.InstallStrategy.INSTALL_DEMO);
                    break;
                case 2:
                    break;
                case 1:
                    // Records when the dialog was shown, which demoProductUpdate compares against
                    // to hold back the next dialog for an hour.
                    PrefsUtils.putLong(getContext(), "demo_count_down_show_time", System.currentTimeMillis());
                    break;
            }
        }
    }

    @Override
    public void onUpdateStart(String uid, String path, ConstantsUtils.InstallStrategy install) {
        super.onUpdateStart(uid, path, install);
        // Once an update is running, the repeating reminder must not fire again.
        cancelDemoProductUpdateAlarm();
    }

    /**
     * 体验机更新闹钟
     */
    private void setDemoProductUpdateAlarm() {
        CommonUtils.setAlarmClock(getContext(), ACTION_DEMA_VIDEO_UPDATE, 60 * 60, true);
    }

    /**
     * 体验机取消闹钟
     */
    private void cancelDemoProductUpdateAlarm() {
        CommonUtils.cancelAlarmClock(getContext(), ACTION_DEMA_VIDEO_UPDATE);
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        // Each alarm firing re-runs demoProductUpdate with the stored download info, or cancels
        // the alarm when demo mode is off or no downloaded info exists.
        if (ACTION_DEMA_VIDEO_UPDATE.equals(action)) {
            if (CommonUtils.isDemoUpdate()) {
                UpdateInfo info = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
                if (info != null) {
                    demoProductUpdate(info);
                } else {
                    cancelDemoProductUpdateAlarm();
                }
            } else {
                cancelDemoProductUpdateAlarm();
            }

        } else if ("com.vivo.updater.RECOVERY_EXISTING_PLAN".equals(action)) {
            // On plan recovery the alarm is re-armed only if demo mode holds, downloaded info
            // exists and the FOTA download succeeded; otherwise nothing changes.
            if (CommonUtils.isDemoUpdate()) {
                UpdateInfo info = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
                DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                if (info != null && downloadInfoManager != null && downloadInfoManager.isFotaDownloadSucceed()) {
                    setDemoProductUpdateAlarm();
                }
            }
        }
    }

    @Override
    public void onDownloadStart(ArrayList<PackageDownloadBean> packageBeans) {
        super.onDownloadStart(packageBeans);
        cancelDemoProductUpdateAlarm();
        // Removing the stored show time means the first dialog for the new package is not held
        // back by an older one.
        PrefsUtils.removePrefs(getContext(), "demo_count_down_show_time");

    }

    private void demoProductUpdate(final UpdateInfo updateInfo) {//fota demo
        LogUtils.i(TAG, "demo Product Update");
        // A missing value reads as 0, so a never-shown dialog always passes the one-hour gap.
        long showLastTime = PrefsUtils.getLong(getContext(), "demo_count_down_show_time", 0);
        // Battery must be at or above the update limit, a demo video activity must be on top, and
        // more than 3600000 ms must have passed since the last show. Example: shown at T, now T
        // plus 30 minutes, the difference is 1800000, so no dialog appears. Math.abs also lets a
        // clock set backwards pass once the gap exceeds an hour.
        if (CommonUtils.getElectricQuantity(getContext()) >= CommonUtils.getUpdateBatteryLimit(getContext(), false)
                && isDemoVideoTopActivity() && Math.abs(System.currentTimeMillis() - showLastTime) > 60 * 60 * 1000) {
            PopDialogUtils.showCountDownloadDialog(getContext(),
                    ConstantsUtils.DialogType.COUNTDOWN_INSTALL_DEMO_PRODUCT,
                    getContext().getResources().getString(R.string.updater_install_now),
                    getContext().getResources().getString(R.string.updater_later),
                    updateInfo.getVersion(), 20, false, false, false);
        }
    }

    private boolean isDemoVideoTopActivity() {
        ActivityManager activityManager = (ActivityManager) getContext().getApplicationContext().getSystemService("activity");
        // Only the first task is requested, so only the foreground task's top activity is checked.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
            ComponentName componentName = taskInfo.topActivity;
            String className = componentName.getClassName();
            String pkgName = componentName.getPackageName();
            // Because && binds tighter than ||, each class name is matched together with its own
            // package name, and either of the two pairs returns true.
            if ("com.android.DemoVideo.VideoActivity".equals(className) && "com.android.DemoVideo".equals(pkgName)
                    || ("com.vivo.demovideo.VideoActivity".equals(className) && "com.vivo.demovideo".equals(pkgName))) {
                LogUtils.i(TAG, "DemoVideo is showing!");
                return true;
            }
        }
        return false;
    }
}
