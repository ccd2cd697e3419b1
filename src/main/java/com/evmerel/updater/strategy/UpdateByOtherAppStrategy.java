/*
 * Passes system-update check results to another app that asked for them. When the SYSTEM_UPDATE
 * action arrives, a preference flag is set and this package is sent an auto-check broadcast. Later
 * check callbacks call tellOtherApp, which sends an APPUPDOWN broadcast whose checkResult is true
 * for a new active FOTA package or false when no active package exists. It then clears the flag,
 * so each request gets one answer.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;

/**
 * 系统未升级回调其他升级应用
 */
public class UpdateByOtherAppStrategy extends BaseStrategy {
    private static final String TAG = "Updater/strategy/UpdateByOtherAppStrategy";

    @Override
    public boolean onAppFeatureSetUp() {
        super.onAppFeatureSetUp();
        registerStaticBroadcast("com.evmerel.action.SYSTEM_UPDATE");
        return false;
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        // A value of 1 marks a pending request. Because it is kept in preferences, it stays
        // pending until a check callback answers it.
        PrefsUtils.putInt(getContext(), "is_update_by_other_app", 1);
        Intent autoCheckIntent = new Intent("com.evmerel.updater.auto.check");
        autoCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        autoCheckIntent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(autoCheckIntent);
        return false;
    }

    @Override
    public boolean onNoActivePackageExists(boolean noActiveFota, boolean noActiveVgc, boolean hasFotaDownloadedPkgFile, int fotaDownloadStatus, boolean hasVgcDownloadedPkgFile, int vgcDownloadStatus, boolean isManually) {
        super.onNoActivePackageExists(noActiveFota, noActiveVgc, hasFotaDownloadedPkgFile, fotaDownloadStatus, hasVgcDownloadedPkgFile, vgcDownloadStatus, isManually);
        // 检查接口返回未检测到最新版本时：
        tellOtherApp(false);
        return false;
    }

    /**
     * 检查返回的固件包不是主动包时，不给其他应用发送检测通知
     */
    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 checkedFotaInfo, UpdateInfo2 vgcInfo, boolean isNewFota, boolean isNewVgc, boolean activeFota, boolean activeVgc, boolean isPassiveCheck, boolean downloadComplete) {
        super.onNewUpdatePackageChecked(checkedFotaInfo, vgcInfo, isNewFota, isNewVgc, activeFota, activeVgc, isPassiveCheck, downloadComplete);
        // 检查到新的主动包
        if (checkedFotaInfo != null && isNewFota && checkedFotaInfo.isActivePackage()) {
            tellOtherApp(true);
        }
        return false;
    }

    private void tellOtherApp(boolean hasNew) {
        // When the flag is not 1, nothing is sent. The flag is cleared before sending, so repeated
        // callbacks do not answer twice.
        int isUpdateByOtherApp = PrefsUtils.getInt(getContext(), "is_update_by_other_app", 0);
        if (isUpdateByOtherApp == 1) {
            PrefsUtils.putInt(getContext(), "is_update_by_other_app", 0);
            Intent intent = new Intent("com.evmerel.updater.APPUPDOWN");
            intent.putExtra("checkResult", hasNew);
            getContext().sendBroadcast(intent);
            LogUtils.d(TAG,"SendBroadcast to handler the app update\r\n");

        }
    }
}
