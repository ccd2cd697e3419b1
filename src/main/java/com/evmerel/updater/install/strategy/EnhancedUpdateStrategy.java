/*
 * Keeps the reminder schedule for updates flagged as enhanced install, sending in-app broadcasts
 * that either set a reminder interval or cancel reminders. tryToSetEnhancedInstallTipsAlarm makes
 * the central decision. It runs after a check ends, after a download succeeds, on the recovery
 * action and after certain dialogs pop; starting a package install or a system update cancels
 * instead. Static broadcasts are handled on HeavyWorker, where a confirmed time-selection dialog
 * stores a manual interval and sets install_plan_manual_need_pop. While that flag is set, the
 * stored interval replaces the package's own delay. The flag is cleared when a dialog of type 2005
 * or 2006 pops, and all these preferences are dropped when no active package exists.
 */
package com.evmerel.updater.install.strategy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.CallBack;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.induce.InduceManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonClickInterface;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.IntentUitls;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.List;

public class EnhancedUpdateStrategy extends BaseStrategy {

    private static final String TAG = "Updater/strategy/EnhancedUpdateStrategy";
    /**
     * 86,400,000 ms; the reminder delay used when neither available update carries an
     * enhanced-download delay, and equal to selection 6 in setNextEnhancedInstallInterval.
     */
    private static final long ONE_DAY_MS = 3600000 * 24L;

    private static final String ACTION_INSTALL_ALARM = "com.vivo.updater.action.INSTALL_ALARM";
    private static final String ACTION_RECOVERY_EXISTING_PLAN = "com.vivo.updater.RECOVERY_EXISTING_PLAN";
    private static final String ACTION_POPPED_DIALOG = "com.vivo.updater.action.POPPED_DIALOG";
    private static final String ACTION_DIALOG_DISMISSED = "com.evmerel.updater.dialog.action";

    @Override
    public boolean onAppFeatureSetUp() {
        // Each of these four actions must be registered for onStaticBroadCastReceive to get it.
        registerStaticBroadcast(ACTION_INSTALL_ALARM);
        registerStaticBroadcast(ACTION_RECOVERY_EXISTING_PLAN);
        registerStaticBroadcast(ACTION_POPPED_DIALOG);
        registerStaticBroadcast(ACTION_DIALOG_DISMISSED);
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onCheckEnd(int status, boolean mIsSilenceUpdate, UpdateInfo2 mCurVersionInfo, UpdateInfo2 mCurVersionInfoVgc, UpdateInfo2 mVernoInfoA, UpdateInfo2 mVernoInfoVgc, UpdateInfo2 mAssitInfo, UpdateInfo2 mAssitInfoVgc, String mUpdateStrategy, BaseFrameUtils.CheckTrigeType type) {
        // Every check end re-evaluates whether a reminder is due, whatever the check status.
        tryToSetEnhancedInstallTipsAlarm();
        return super.onCheckEnd(status, mIsSilenceUpdate, mCurVersionInfo, mCurVersionInfoVgc, mVernoInfoA, mVernoInfoVgc, mAssitInfo, mAssitInfoVgc, mUpdateStrategy, type);
    }

    @Override
    public boolean onInStallPackageStart(String flagIMEI, String flagVersion, String packagePath, BaseFrameUtils.InstallStrategy strategy) {
        // Once a package install starts, pending enhanced-install reminders are cancelled.
        cancelEnhancedUpdateTipsAlarm();
        return super.onInStallPackageStart(flagIMEI, flagVersion, packagePath, strategy);
    }

    @Override
    public boolean onSystemUpdateStart(String from, String targetVersion, String packageName, BaseFrameUtils.UpdateMethod method) {
        cancelEnhancedUpdateTipsAlarm();
        // The update method is stored after reminders are cancelled and before super runs.
        InstallUtils.setUpdateMethod(getContext(), method.toString());
        return super.onSystemUpdateStart(from, targetVersion, packageName, method);
    }

    @Override
    public boolean onStaticBroadCastReceive(final String action, final Intent intent) {
        LogUtils.i(TAG, "action:" + action);
        // The work is posted to HeavyWorker and super's result is returned at once without
        // waiting; action and intent are final so the Runnable can read them.
        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                // Action strings are mapped to states 0 to 3; any other action keeps -1, matches
                // no case and does nothing.
                int state = -1;
                switch (action) {
                    case ACTION_INSTALL_ALARM:
                        state = 0;
                        break;
                    case ACTION_POPPED_DIALOG:
                        state = 1;
                        break;
                    case ACTION_RECOVERY_EXISTING_PLAN:
                        state = 2;
                        break;
                    case ACTION_DIALOG_DISMISSED:
                        state = 3;
                        break;
                }
                switch (state) {
                    case 0:
                        InduceManager.getInstance().onInduceAlarm(getContext(), "dialog_trigger_enhanced");
                        break;
                    case 1:
                        // When a 2005 or 2006 dialog pops after a manual choice, the flag is
                        // cleared before re-arming. Example: the user picked 2 hours, this dialog
                        // pops, the flag goes false, and the next interval is the package delay or
                        // ONE_DAY_MS.
                        if (intent.getIntExtra("dialog_type", -1) == 2005
                                || intent.getIntExtra("dialog_type", -1) == 2006) {
                            if (PrefsUtils.getBoolean(getContext(), "install_plan_manual_need_pop", false)) {
                                PrefsUtils.putBoolean(getContext(), "install_plan_manual_need_pop", false);
                                tryToSetEnhancedInstallTipsAlarm();
                            }
                        } else if (intent.getIntExtra("dialog_type", -1) == 1003) {
                            LogUtils.d(TAG, "enhanced updater dialog popped");
                            PrefsUtils.putString(getContext(), "new_package_on_show_version",
                                    intent.getStringExtra("dialog_version"));
                            PrefsUtils.putString(getContext(), "new_package_on_show_version_size",
                                    intent.getStringExtra("version_size"));
                            PrefsUtils.putLongApply(getContext(), "timestamp_of_pop_new_version_dialog",
                                    System.currentTimeMillis());
                        }
                        break;
                    case 2:
                        // The recovery action rebuilds the reminder from the current download
                        // state.
                        tryToSetEnhancedInstallTipsAlarm();
                        break;
                    case 3: {
                        // Only a confirmed 1008 dialog counts; a missing time_selected reads as
                        // -1, which sets no interval, though the selection time is still saved.
                        if (intent.getIntExtra("dialog_type", -1) == 1008
                                && "confirm".equals(intent.getStringExtra("method"))) {
                            int selection = intent.getIntExtra("time_selected", -1);
                            PrefsUtils.putLongApply(getContext(), "timestamp_of_time_select",
                                    System.currentTimeMillis());
                            String dialogVersion = IntentUitls.getIntentStringExtra(intent, "dialog_version");
                            setNextEnhancedInstallInterval(selection, dialogVersion);
                            LogUtils.d(TAG, "enhanced install remind later : " + selection);
                        }
                        break;
                    }
                }
            }
        });
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onNoActivePackageExists(boolean saveOption, boolean permissionSettingsCheck, boolean showThumb, int mUpgradeTab, boolean isFotaCheckSucceed, int remindCheckDays, boolean mIsDownloadPolicyChange) {
        // With no active package, all reminder state is dropped so the next package starts without
        // an old manual interval or popup time.
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_dialog");
        PrefsUtils.removePrefs(getContext(), "auto_download_version_enhanced_download");
        PrefsUtils.removePrefs(getContext(), "install_plan_interval_manual");
        PrefsUtils.removePrefs(getContext(), "install_plan_manual_need_pop");
        return super.onNoActivePackageExists(saveOption, permissionSettingsCheck, showThumb, mUpgradeTab, isFotaCheckSucceed, remindCheckDays, mIsDownloadPolicyChange);
    }

    @Override
    public boolean onDownloadSucceed(UpdateInfo2 mUpdateInfoA, UpdateInfo2 mUpdateInfoVGC, int mPackageStatus, int mSubPackageStatus) {
        PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
        // The finished download may now need a reminder, so the decision is re-run.
        tryToSetEnhancedInstallTipsAlarm();
        return super.onDownloadSucceed(mUpdateInfoA, mUpdateInfoVGC, mPackageStatus, mSubPackageStatus);
    }

    /**
     * Sets the enhanced-version dialog flag when the main update is enhanced-download, or when the
     * VGC update is and the main one is not assistant-silent; otherwise clears it. info must not
     * be null.
     */
    private void enhanceUpdateTipsCheck(UpdateCheckResultInfo info, String checkSource) {
        UpdateInfo fotaUpdateInfo = info.getFotaUpdateInfo();
        VgcUpdateInfo vgcUpdateInfo = info.getVgcUpdateInfo();

        boolean isAssistantSilent = fotaUpdateInfo != null && AssistantUtils.isAssistantSilent(fotaUpdateInfo);

        boolean isUpdateApkEnhanceDownload = false;
        if (fotaUpdateInfo != null && fotaUpdateInfo.isEnhancedDownload()) {
            isUpdateApkEnhanceDownload = true;
        } else if (!isAssistantSilent && vgcUpdateInfo != null && vgcUpdateInfo.isEnhancedDownload()) {
            isUpdateApkEnhanceDownload = true;
        }

        if (isUpdateApkEnhanceDownload) {
            PopDialogUtils.setNeedPopEnhanceVersionDialogFlag(getContext());
        } else {
            PopDialogUtils.clearNeedPopEnhanceVersionDialogFlag(getContext());
        }
    }

    private void tryToSetEnhancedInstallTipsAlarm() {
        // Fully downloaded assistant-silent updates get reminders cancelled. Enhanced-install
        // updates get a reminder once every download is finished, and a cancel before that. If
        // neither update is enhanced-install, nothing is sent and any existing reminder stays.
        UpdateInfo info = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
        VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();

        //检查静默升级是否下载完成
        boolean isAssistantSilent = info != null &&DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished() &&
                AssistantUtils.isAssistantSilent(info);

        //检查是否下载完成，以及是否是增强升级
        boolean isUpdateApkEnhanceInstall = false;
        long delayInstallTime = ONE_DAY_MS;

        if (isAssistantSilent) {
            cancelEnhancedUpdateTipsAlarm();
            return;
        }
        if (info != null && info.isEnhancedInstall()) {
            isUpdateApkEnhanceInstall = true;
        } else if (vgcInfo != null && vgcInfo.isEnhancedInstall()) {
            isUpdateApkEnhanceInstall = true;
        }
        if (isUpdateApkEnhanceInstall) {
            if (DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
                // The delay comes from the first enhanced-download update, main before VGC, not
                // from the enhanced-install one; if neither is enhanced-download, ONE_DAY_MS
                // stays.
                if (info != null && info.isEnhancedDownload()) {
                    delayInstallTime = info.getEnhancedInstall().getInstallDelay();
                } else if (vgcInfo != null && vgcInfo.isEnhancedDownload()) {
                    delayInstallTime = vgcInfo.getEnhancedInstall().getInstallDelay();
                }
                setEnhancedInstallTipsAlarm(delayInstallTime);
            } else {
                cancelEnhancedUpdateTipsAlarm();
            }
        }
    }

    /**
     * A pending manual choice overrides the given delay. If the flag is set but no interval was
     * stored, the given delay is used. setPackage limits the broadcast to this app's package.
     */
    private void setEnhancedInstallTipsAlarm(long delayInstallTime) {
        long freq = delayInstallTime;

        if (PrefsUtils.getBoolean(getContext(), "install_plan_manual_need_pop", false)) {
            freq = PrefsUtils.getLong(getContext(), "install_plan_interval_manual", delayInstallTime);
            LogUtils.i(TAG, "manual need pop: " + freq);
        }
        LogUtils.i(TAG, "is isEnhanced install and freq is : " + freq);

        Intent intent = new Intent();
        intent.setAction("new.com.vivo.updater.update_install_freq");
        intent.putExtra("is_enhanced", true);
        intent.putExtra("remind_install_freq", freq);// 推算延迟安装触发时间
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    @Override
    public boolean onDownloadResume(String checkTrigeType, boolean netConnected, String checkStartType) {
        // Resuming a download first closes any dialog and stops remote dialog popups.
        CommonUtils.cancelAnyDialog(getContext());
        CommonUtils.stopPopRemoteDialog(getContext());
        LogUtils.i(TAG, "onDownloadStart cancelAnyDialog");
        return super.onDownloadResume(checkTrigeType, netConnected, checkStartType);
    }

    private void cancelEnhancedUpdateTipsAlarm() {
        // is_install true marks this as the install reminder cancel, delivered only within this
        // app's package.
        Intent intent = new Intent("new.com.vivo.updater.action.CANCEL_REMIND");
        intent.putExtra("is_install", true);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
        LogUtils.i(TAG, "Send broadcast to to cancel update tips!");
    }

    /**
     * Maps a time-selection index to an interval: 1 to 6 give 1,800,000 up to 86,400,000 ms (30
     * minutes to 24 hours, ONE_DAY_MS's unit). 7 starts the night install path. Any other value
     * leaves -1, and nothing is stored.
     */
    private void setNextEnhancedInstallInterval(int selection, final String version) {
        long freq = -1;
        switch (selection) {
            case 1:
                freq = 1800000;
                break;
            case 2:
                freq = 7200000;
                break;
            case 3:
                freq = 14400000;
                break;
            case 4:
                freq = 28800000;
                break;
            case 5:
                freq = 57600000;
                break;
            case 6:
                freq = 86400000;
                break;
            // Night install stores no interval; it posts a SmartInstallEvent, first checking for
            // incompatible apps when a target Android version is returned.
            case 7: {
                // 夜间安装前先检查不兼容应用，有则弹出警告
                UpdateInfo info = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                final String targetAndroidVersion = CommonUtils.prepareAndroidUpgrageCheck(getContext(), info);
                if (!TextUtils.isEmpty(targetAndroidVersion)) {
                    LogUtils.d(TAG, "<--showIncompatibleWarning-->dialog|time_select_install_night|"
                            + CommonUtils.countTime(new CallBack() {
                        @Override
                        public boolean execute() {
                            List<AppInfo> incompatibleAppList = Configs.IncompatibleAppsConfig.getIncompatibleAppList(
                                    getContext(), targetAndroidVersion, SystemClock.elapsedRealtime());
                            if (incompatibleAppList != null && incompatibleAppList.size() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                                        CommonUtils.getDialogThemeId());
                                // Back presses and outside touches cannot close it; only the
                                // button handler dismisses it.
                                builder.setCancelable(false);
                                final AlertDialog dialog = builder.create();
                                ButtonClickInterface clickListener = new ButtonClickInterface() {
                                    @Override
                                    public void onButtonClick(int which) {
                                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_POSITIVE_INCOMPATIBLE_WARNING,
                                                ConstantsUtils.DialogType.ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING,
                                                "time_select_install_night"));
                                        LogUtils.d(TAG, "Click to positive:flagVersion=" + version);
                                        // The version passed in is recorded before the install
                                        // event is posted.
                                        PrefsUtils.putString(getContext(),
                                                "update_continue_incompatible_warning_version", version);
                                        RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_ENHANCED_INSTALL_TIME_SELECT_DIALOG));
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                };
                                PopDialogUtils.showIncompatibleWarning(getContext(), dialog, incompatibleAppList,
                                        targetAndroidVersion, "time_select_install_night", true, clickListener);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void executeFinally(boolean shown) {
                            // If no warning was shown, night install goes ahead at once.
                            if (!shown) {
                                RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_ENHANCED_INSTALL_TIME_SELECT_DIALOG));
                            }
                        }
                    }));
                } else {
                    // No target Android version means no compatibility check, so the event is
                    // posted directly.
                    RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_ENHANCED_INSTALL_TIME_SELECT_DIALOG));
                }
                freq = -1;
                break;
            }
        }
        LogUtils.i(TAG, "enhanced install remind later, interval:" + freq);
        // Selections 1 to 6 save the interval and set the need-pop flag, so later
        // setEnhancedInstallTipsAlarm calls keep this interval until a 2005 or 2006 dialog clears
        // it.
        if (freq != -1) {
            PrefsUtils.putLongApply(getContext(), "install_plan_interval_manual", freq);
            PrefsUtils.putBooleanApply(getContext(), "install_plan_manual_need_pop", true);
            LogUtils.i(TAG, "is enhanced install and freq is : " + freq);
            Intent intent = new Intent();
            intent.setAction("new.com.vivo.updater.update_install_freq");
            intent.putExtra("is_enhanced", true);
            intent.putExtra("remind_install_freq", freq);// 推算延迟安装触发时间
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
    }
}
