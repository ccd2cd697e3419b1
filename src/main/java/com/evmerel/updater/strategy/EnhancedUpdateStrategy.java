/*
 * Decides whether to schedule or cancel install reminders for packages marked enhanced install.
 * After a check ends, after a download succeeds, and on some broadcasts,
 * tryToSetEnhancedInstallTipsAlarm reads the downloaded FOTA and VGC info from
 * DownloadInfoManager. It then sends either ACTION_SET_INSTALL_HINT_FREQ with a frequency or
 * ACTION_CANCEL_ENHANCED_REMIND, both limited to this app's package. The preferences
 * "install_plan_manual_need_pop" and "install_plan_interval_manual" let a manual plan replace that
 * frequency. When no active package exists, these and other reminder preferences are removed.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;

import com.evmerel.updater.a.c;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.g.b;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updaterassistant.a.a;

import java.util.ArrayList;

public class EnhancedUpdateStrategy extends c {
    private static final String TAG = "Updater/strategy/EnhancedUpdateStrategy";
    private static final String ACTION_CANCEL_ENHANCED_REMIND = "new.com.vivo.updater.action.CANCEL_REMIND";
    private static final String ACTION_ENHANCED_INSTALL_ALARM = "com.vivo.updater.action.INSTALL_ALARM";
    /**
     * These public extra keys and the frequency action form the contract read by whichever
     * receiver in this package schedules the reminder.
     */
    public static final String IS_ENHANCED = "is_enhanced";
    public static final String ACTION_SET_INSTALL_HINT_FREQ = "new.com.vivo.updater.update_install_freq";
    public static final String IS_REPEAT = "is_repeat";
    public static final String REMIND_INSTALL_FREQ = "remind_install_freq";

    @Override
    public void setup() {
        super.setup();
        registerStaticBroadcast(ACTION_ENHANCED_INSTALL_ALARM);
        registerStaticBroadcast("com.vivo.updater.RECOVERY_EXISTING_PLAN");
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
    }

    @Override
    public void onUpdateStart(String uid, String path, ConstantsUtils.InstallStrategy install) {
        super.onUpdateStart(uid, path, install);
        LogUtils.i(TAG, "onUpdateStart");
        // 取消闹钟
        cancelEnhancedUpdateTipsAlarm();
    }

    @Override
    public void onCheckEnd(int checkResult, boolean isSwitchCheck, UpdateInfo fotaInfo, UpdateInfo fotaDownloadInfo,
                           VgcUpdateInfo vgcInfo, VgcUpdateInfo vgcDownloadInfo, UpdateCheckResultInfo result,
                           String updateVersion, ConstantsUtils.CheckTrigeType checkTrigeType) {
        super.onCheckEnd(checkResult, isSwitchCheck, fotaInfo, fotaDownloadInfo, vgcInfo, vgcDownloadInfo,
                result, updateVersion, checkTrigeType);
        // Reminder state is recomputed after every check, whatever the check result was.
        tryToSetEnhancedInstallTipsAlarm();
    }

    /*静态广播接收*/
    @Override
    public void onStaticBroadCastReceive(final String action, final Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        LogUtils.i(TAG, "action:" + action);
        // The switch runs later inside a Runnable posted via b.a(), which is why action and intent
        // are declared final.
        b.a().post(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    // The alarm broadcast is registered in setup but handled here with no action.
                    case ACTION_ENHANCED_INSTALL_ALARM: {
                        break;
                    }
                    case "com.vivo.updater.RECOVERY_EXISTING_PLAN": { // 恢复了现有的计划
                        tryToSetEnhancedInstallTipsAlarm();
                        break;
                    }
                    case "com.vivo.updater.action.POPPED_DIALOG": {
                        // Only a popped dialog whose dialog_type extra is 1004 counts; a missing
                        // extra reads as -1. The flag is cleared before rescheduling, so
                        // setEnhancedInstallTipsAlarm then reads false and uses the package
                        // frequency instead of the manual interval.
                        if (null != intent && intent.getIntExtra("dialog_type", -1) == 1004) {
                            boolean needPop = PrefsUtils.getBoolean(getContext(), "install_plan_manual_need_pop", false);
                            if (needPop) { // 弹出了手动安装提示弹窗
                                PrefsUtils.putBoolean(getContext(), "install_plan_manual_need_pop", false);
                                tryToSetEnhancedInstallTipsAlarm();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onNoActivePackageExists(boolean fotaExist, boolean fotaForcedExist, boolean vgcExist, int fotaSize,
                                        boolean vgcForcedExist, int vgcSize, boolean updaterForcedExist) {
        // Removing all of these keys means the next active package starts with no leftover dialog
        // timestamps, enhanced flags or manual interval.
        super.onNoActivePackageExists(fotaExist, fotaForcedExist, vgcExist, fotaSize, vgcForcedExist, vgcSize, updaterForcedExist);
        // 无激活包 则移除弹窗标记
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
        // 无激活包 则移除手动弹窗记录
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_dialog");
        // 无激活包 则移除是否增强下载标记
        PrefsUtils.removePrefs(getContext(), "auto_download_version_enhanced_download");
        // 无激活包 则移除手动安装间隔
        PrefsUtils.removePrefs(getContext(), "install_plan_interval_manual");
        // 无激活包 则移除是否需要手动安装强提醒提示标记
        PrefsUtils.removePrefs(getContext(), "install_plan_manual_need_pop");
    }

    @Override
    public void onDownloadStart(ArrayList<PackageDownloadBean> packageBeans) {
        super.onDownloadStart(packageBeans);
    }

    @Override
    public void onDownloadSucceed(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo, int downloadId, int downloadSize) {
        super.onDownloadSucceed(updateInfo, vgcUpdateInfo, downloadId, downloadSize);
        // The stored new-version dialog timestamp is dropped before the new download's reminder is
        // scheduled.
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
        tryToSetEnhancedInstallTipsAlarm();
    }

    /**
     * Sets the enhanced-version dialog flag if the FOTA info is enhanced download. VGC enhanced
     * download also sets it, but only when a.a does not accept the FOTA assistant bean. Example:
     * FOTA info null and VGC enhanced gives set; no enhanced info clears the flag. A null result
     * throws.
     */
    private void enhanceUpdateTipsCheck(UpdateCheckResultInfo result, String packageId) {
        UpdateInfo updateInfo = result.getFotaUpdateInfo();
        VgcUpdateInfo vgcUpdateInfo = result.getVgcUpdateInfo();
        boolean isAssistantEnhance = false;
        if (updateInfo != null && a.a(updateInfo.getAssistantBean())) {
            isAssistantEnhance = true;
        }
        boolean isEnhanceDownload = false;
        if ((null != updateInfo && updateInfo.isEnhancedDownload()) ||
                (!isAssistantEnhance && null != vgcUpdateInfo && vgcUpdateInfo.isEnhancedDownload())) {
            isEnhanceDownload = true;
        }
        if (isEnhanceDownload) {
            PopDialogUtils.setNeedPopEnhanceVersionDialogFlag(getContext());
        } else {
            PopDialogUtils.clearNeedPopEnhanceVersionDialogFlag(getContext());
        }
    }

    private void tryToSetEnhancedInstallTipsAlarm() {
        UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadUpdateInfo();
        boolean isAssistant = false;
        // When the download succeeded and a.a accepts the FOTA assistant bean, any reminder is
        // cancelled and nothing else is sent.
        if (updateInfo != null && DownloadInfoManager.getInstance(getContext()).isDownloadSucceed() && a.a(updateInfo.getAssistantBean())) {
            isAssistant = true;
        }
        if (isAssistant) {
            cancelEnhancedUpdateTipsAlarm(); // 取消该闹钟
            return;
        }
        boolean isEnhancedInstall = false;
        if ((null != updateInfo && updateInfo.isEnhancedInstall()) ||
                (null != vgcUpdateInfo && vgcUpdateInfo.isEnhancedInstall())) {
            isEnhancedInstall = true;
        }
        // If neither FOTA nor VGC info is enhanced install, no broadcast is sent, so an existing
        // reminder is left as it was.
        if (isEnhancedInstall) { // 增强安装
            if (DownloadInfoManager.getInstance(getContext()).isDownloadSucceed()) {
                // 86400000 ms is 24 hours. It is kept only when neither info is marked enhanced
                // download, even if one is enhanced install.
                long installFreq = 86400000L;
                // FOTA takes precedence over VGC when both are enhanced download.
                if (null != updateInfo && updateInfo.isEnhancedDownload()) { // fota
                    installFreq = updateInfo.getEnhancedInstall().getIRfrqcy();
                } else if (null != vgcUpdateInfo && vgcUpdateInfo.isEnhancedDownload()) { // vgc
                    installFreq = vgcUpdateInfo.getEnhancedInstall().getIRfrqcy();
                }
                setEnhancedInstallTipsAlarm(installFreq);
            } else {
                // Until the download succeeds there is nothing to install, so any reminder is
                // cancelled.
                cancelEnhancedUpdateTipsAlarm();
            }
        }
    }

    private void setEnhancedInstallTipsAlarm(long installFreq) {
        // When the manual flag is set, the stored manual interval replaces the passed frequency,
        // and the passed value is kept as the fallback. Example: flag true with 7200000 stored
        // sends 7200000; flag true with no stored interval sends the original value.
        boolean manualNeedPop = PrefsUtils.getBoolean(getContext(), "install_plan_manual_need_pop", false);
        if (manualNeedPop) { // 如果手动弹窗标志位为真，则使用手动安装频率
            installFreq = PrefsUtils.getLong(getContext(), "install_plan_interval_manual", installFreq);
            LogUtils.i(TAG, "manual need pop: " + installFreq);
        }
        LogUtils.i(TAG, "is isEnhanced install and freq is : " + installFreq);
        Intent intent = new Intent();
        intent.setAction(ACTION_SET_INSTALL_HINT_FREQ);
        intent.putExtra(IS_ENHANCED, true);
        intent.putExtra(REMIND_INSTALL_FREQ, installFreq);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onDownloadResume(String packageId, boolean fromNet, String versionName) {
        super.onDownloadResume(packageId, fromNet, versionName);
        // Resuming a download dismisses any open dialog and stops the new-version dialog from
        // popping.
        CommonUtils.cancelAnyDialog(getContext());
        CommonUtils.stopPopNewVersionDialog(getContext());
        LogUtils.i(TAG, "onDownloadStart cancelAnyDialog");
    }

    // 取消闹钟
    private void cancelEnhancedUpdateTipsAlarm() {
        Intent intentCancelRemind = new Intent(ACTION_CANCEL_ENHANCED_REMIND);
        // The is_install extra travels with the cancel request to the receiving side.
        intentCancelRemind.putExtra("is_install", true);
        intentCancelRemind.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intentCancelRemind);
        LogUtils.i(TAG, "Send broadcast to to cancel update tips!");
    }
}
