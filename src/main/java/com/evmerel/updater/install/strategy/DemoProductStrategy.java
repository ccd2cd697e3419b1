/*
 * On demo devices, pops a countdown install dialog for a finished update while a demo video
 * activity is in front. A successful download runs demoProductUpdate and sets an alarm keyed on
 * DEMO_PRODUCT_UPDATE. When that action arrives as a static broadcast, the check runs again, or
 * the alarm is cancelled. Starting a download or a system update also cancels it. Dialog events
 * come back over RxBus: the show time, saved in demo_count_down_show_time, holds the next popup
 * back for an hour, and either button or countdown end starts the install.
 */
package com.evmerel.updater.install.strategy;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.List;

public class DemoProductStrategy extends BaseStrategy {

    private static final String DEMO_PRODUCT_UPDATE = "com.vivo.updater.demo_video_install";

    private static final String TAG = "Updater/DemoVideoUpdateStrategy";

    private static final String RECOVERY_EXISTING_PLAN = "com.vivo.updater.RECOVERY_EXISTING_PLAN";

    private static final String CUR_DEMO_VIDEO_CLASS_NAME = "com.android.DemoVideo.VideoActivity";

    private static final String CUR_DEMO_VIDEO_PACKGAGE_NAME = "com.android.DemoVideo";

    private static final String NEW_DEMO_VIDEO_CLASS_NAME = "com.vivo.demovideo.VideoActivity";

    private static final String NEW_DEMO_VIDEO_PACKAGE_NAME = "com.vivo.demovideo";

    @Override
    public boolean onAppFeatureSetUp() {
        // Registration lets RxBus deliver DialogEvents to onDialogEvent; without it the dialog
        // could start no install.
        RxBus.getInstance().register(this);
        registerStaticBroadcast(DEMO_PRODUCT_UPDATE);
        registerStaticBroadcast(RECOVERY_EXISTING_PLAN);
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onDownloadSucceed(UpdateInfo2 mUpdateInfoA, UpdateInfo2 mUpdateInfoVGC, int mPackageStatus, int mSubPackageStatus) {
        // Prompts only for a demo update with non-null main info whose package status counts as
        // finished; any other result cancels the alarm so no stale prompt keeps firing.
        if (CommonUtils.isDemoUpdate() && mUpdateInfoA != null
                && DownloadInfoManager.getInstance(getContext()).isFinished(mPackageStatus)) {
            demoProductUpdate(mUpdateInfoA);
            setDemoProductUpdateAlarm();
        } else {
            cancelDemoProductUpdateAlarm();
        }
        return super.onDownloadSucceed(mUpdateInfoA, mUpdateInfoVGC, mPackageStatus, mSubPackageStatus);
    }

    /**
     * Handles only COUNTDOWN_INSTALL_DEMO_PRODUCT events; other dialog types and unlisted event
     * ids are ignored.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        if (event == null) {
            return;
        }
        int eventId = event.getEventId();
        ConstantsUtils.DialogType dialogType = event.getDialogType();
        if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_DEMO_PRODUCT == dialogType) {
            switch (eventId){
                case DialogEvent.DIALOG_ON_SHOW:
                    // demoProductUpdate compares against this time to hold the next popup back for
                    // an hour.
                    PrefsUtils.putLong(getContext(),"demo_count_down_show_time",System.currentTimeMillis());
                    break;
                case DialogEvent.DIALOG_CLICK_INSTALL_NOW:
                    CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_COUNT.toString());
                    break;
                // Countdown expiry is treated exactly like clicking install now.
                case DialogEvent.DIALOG_CLICK_COUNT_OVER:
                    CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_COUNT.toString());
                    break;
            }
        }
    }

    @Override
    public boolean onSystemUpdateStart(String from, String targetVersion, String packageName, BaseFrameUtils.UpdateMethod method) {
        cancelDemoProductUpdateAlarm();
        return super.onSystemUpdateStart(from, targetVersion, packageName, method);
    }



    private void setDemoProductUpdateAlarm() {
        // Uses the same DEMO_PRODUCT_UPDATE key that onStaticBroadCastReceive handles and
        // cancelDemoProductUpdateAlarm cancels.
        CommonUtils.setAlarmClock(getContext(), DEMO_PRODUCT_UPDATE, 60 * 60L, true);
    }

    private void cancelDemoProductUpdateAlarm() {
        CommonUtils.cancelAlarmClock(getContext(), DEMO_PRODUCT_UPDATE);
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        // This branch only retries the prompt or cancels; it never re-sets the alarm.
        if (DEMO_PRODUCT_UPDATE.equals(action)) {
            if (CommonUtils.isDemoUpdate()) {
                UpdateInfo availableUpdateA = DownloadInfoManager.getInstance(
                        getContext()).getAvailableUpdate();
                if (availableUpdateA != null) {
                    demoProductUpdate(availableUpdateA);
                } else {
                    cancelDemoProductUpdateAlarm();
                }
            } else {
                cancelDemoProductUpdateAlarm();
            }
        } else if (RECOVERY_EXISTING_PLAN.equals(action) && CommonUtils.isDemoUpdate()) { // 演示机
            UpdateInfo mUpdateInfoA = DownloadInfoManager.getInstance(
                    getContext()).getAvailableUpdate();
            DownloadInfoManager cacheInstance = DownloadInfoManager
                    .getInstance(getContext());
            if (mUpdateInfoA != null && cacheInstance != null
                    && cacheInstance.isFotaFinished()) { // 下载完成的
                setDemoProductUpdateAlarm();
            }
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> configList) {
        cancelDemoProductUpdateAlarm();
        // Clearing the show time lets the new package's first prompt skip the one-hour wait.
        PrefsUtils.removePrefs(getContext(),"demo_count_down_show_time");
        return super.onDownloadStart(configList);
    }

    /**
     * 检查演示机更新
     *
     * @param info
     *            更新信息
     */
    private void demoProductUpdate(UpdateInfo2 info) {
        // Shows the dialog only when info is an UpdateInfo, the battery meets the update limit, a
        // demo video is on top and the last popup is over an hour old.
        LogUtils.i(TAG, "demo Product Update");
        // Default 0 means never shown, so the gap far exceeds an hour and the first check may pop.
        long lastShowTime = PrefsUtils.getLong(getContext(),"demo_count_down_show_time",0);//弹窗出现时间
        long currentTime = System.currentTimeMillis();
        UpdateInfo fotaUpdateInfo = null;
        if (info != null && info instanceof UpdateInfo) {
            fotaUpdateInfo = (UpdateInfo) info;
        }
        if (fotaUpdateInfo != null && (CommonUtils.getElectricQuantity(getContext()) >= CommonUtils
                .getUpdateBatteryLimit(getContext(), false))) {
            // Example: shown at T, checked at T + 30 min gives 1,800,000 ms, under 3,600,000, so
            // no popup; at T + 61 min it pops.
            if (isDemoVideoTopActivity()&&(Math.abs(currentTime-lastShowTime)>(60*60*1000))) { //第一次或者弹窗消失的一个小时后才再次弹窗
                if (InstallUtils.isUrgentUpdate(fotaUpdateInfo, null)) {// 标识强制升级
                    // For an urgent update, a temperature above the package's urgent limit skips
                    // this round.
                    if (InstallUtils.getCurrentTemperature() > fotaUpdateInfo.getUrgentTemp()) {// 温度不适合升级
                        LogUtils.d(TAG, "temp not allow");
                        return;
                    }
                }
                String mVersionNo = "";
                if (fotaUpdateInfo != null) {
                    mVersionNo = fotaUpdateInfo.getCrossVersion();
                }
                String versionNo;
                // An OS major upgrade passes the cross version plus "#" and the style color;
                // otherwise just the cross version.
                if (CommonUtils.isOsUp(info.getVersion())) { //OS大版本
                    versionNo = mVersionNo + "#" + (fotaUpdateInfo == null ? -43418 : fotaUpdateInfo.getStyleColor());
                }else {
                    versionNo = mVersionNo;
                }
                PopDialogUtils.showCountDownloadDialog(getContext(), ConstantsUtils.DialogType.COUNTDOWN_INSTALL_DEMO_PRODUCT,
                        getContext().getResources().getString(R.string.updater_install_now),
                        getContext().getResources().getString(APIVersionUtils.isOcean() ? R.string.updater_remind_later : R.string.updater_later),
                        info.getVersion(), 20L, false, false, false, versionNo);
            }
        }
    }
    /**
     * Checks only the top activity of the most recent task, matching class and package of the old
     * or new demo video; a null or empty list gives false.
     */
    private boolean isDemoVideoTopActivity(){
        ActivityManager manager = (ActivityManager) getContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTask = manager.getRunningTasks(1);
        ComponentName topActivity;
        if (null != runningTask && runningTask.size() > 0) {
            topActivity = runningTask.get(0).topActivity;
            String topActivityClassName = topActivity.getClassName();
            String topActivityPackageName = topActivity.getPackageName();
            if ((CUR_DEMO_VIDEO_CLASS_NAME.equals(topActivityClassName)&&CUR_DEMO_VIDEO_PACKGAGE_NAME.equals(topActivityPackageName))||(NEW_DEMO_VIDEO_CLASS_NAME.equals(topActivityClassName)&&NEW_DEMO_VIDEO_PACKAGE_NAME.equals(topActivityPackageName))) {
                LogUtils.i(TAG,"DemoVideo is showing!");
                return true;
            }
        }
        return false;
    }
}
