/*
 * Wires install behaviour into the base strategy framework. On setup the object registers itself
 * with RxBus and for three broadcast actions, then turns notification, dialog and A/B resume
 * broadcasts into install flows. A tapped install choice may first pass an incompatible-apps
 * warning dialog, then a privacy-terms lookup on an IO thread, and ends by handing pending terms
 * to the strategy factory, posting an install event or starting installation. Several
 * package-check and download callbacks reset a running A/B update or cancel its notification, then
 * defer to the superclass. RxBus subscribers drive silent assistant installs for event 4005 and
 * set or cancel alarms for events 5001 and 5002.
 */
package com.evmerel.updater.strategy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.config.CallBack;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.rx.event.TonightInstallEvent;
import com.evmerel.updater.ui.FlipInnerOuterUtil;
import com.evmerel.updater.ui.dialogcontent.panel.ButtonClickInterface;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.PrivacyTermsHelper;
import com.evmerel.updater.utils.SimpleScheduler;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.event.BaseAlarmEvent;
import com.vivo.updaterbaseframe.event.BaseInstallEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CommonInstallStrategy extends BaseStrategy {
    private final String TAG = "Updater/CommonInstallStrategy";


    @Override
    public boolean onAppFeatureSetUp() {
        // Registering on RxBus is what lets the @RxBus.Subscribe methods onInstallEvent and
        // onAlarmEvent receive events; without it neither handler is called.
        RxBus.getInstance().register(this);
        // Only these three actions are registered here. onStaticBroadCastReceive also maps the
        // hourly auto-check action, which is not registered in this method.
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
        registerStaticBroadcast("com.evmerel.updater.action.notification.INSTALL");
        registerStaticBroadcast("com.evmerel.updater_AB_INSTALL_RESUME_INSTALL_CLICK");

        return super.onAppFeatureSetUp();
    }


    @Override
    public boolean onStaticBroadCastReceive(String action, final Intent intent) {
        LogUtils.i(TAG, "action:" + action);
        // Dispatch has two steps: the action string is first mapped to a small action type. Any
        // unknown action keeps -1, matches no case in the second switch, and reaches only the
        // superclass.
        int ActionType = -1;
        switch (action) {
            case "com.evmerel.updater.dialog.action":
                ActionType = 1;
                break;
            case "com.evmerel.updater.action.AUTO_CHECK_HOURLY":
                ActionType = 2;
                break;
            case "com.evmerel.updater.action.notification.INSTALL":
                ActionType = 0;
                break;
            case "com.evmerel.updater_AB_INSTALL_RESUME_INSTALL_CLICK":
                ActionType = 3;
                break;
        }
        switch (ActionType) {
            case 0:
                // A notification tap passes -1000 as the dialog type. Later steps read -1000 as
                // "from the notification": they choose event types 6 or 7, post the notification
                // SmartInstallEvent and show the flip tips. Notification 1201 is then cancelled.
                final String method = intent.getStringExtra("install_type");
                installInduceButtonOnClick(-1000, method);
                NotificationUtils.cancelNotification(getContext(), 1201);
                break;
            case 1:
                int dialogType = intent.getIntExtra("dialog_type", -1);
                String installMethod = intent.getStringExtra("method");
                LogUtils.i(TAG, "dialogType:" + dialogType + "， installMethod:" + installMethod);
                // Only these four install-guide dialog types are acted on. Any other value,
                // including the -1 default when the extra is missing, is ignored.
                if ((dialogType == 2007)
                        || (dialogType == 2008)
                        || (dialogType == 2005)
                        || (dialogType == 2006)) {
                    // A concrete install choice goes through the incompatible-apps check.
                    // RemindLater skips that check and goes straight to the privacy-terms
                    // handling, and only when ConstantsUtils.ISEXPORT is false. A null or empty
                    // method does nothing.
                    if (!TextUtils.isEmpty(installMethod) &&
                            !"RemindLater".equals(installMethod)) {
                        installInduceButtonOnClick(dialogType, installMethod);
                    } else if (!ConstantsUtils.ISEXPORT && TextUtils.equals("RemindLater", installMethod)) {
                        handleDialogInstallEvent(dialogType, installMethod);
                    }
                }
                break;
            case 3:
                // The resume-button broadcast resumes with a temperature check. The hourly action
                // passes true and resumes without one.
                checkIfResumeAbInstall(false);
                break;
            case 2:
                checkIfResumeAbInstall(true);
                break;
        }

        return super.onStaticBroadCastReceive(action, intent);
    }

    /**
     * Acts only when the A/B update state is 3 or 7; any other state returns without change.
     * isCheckTemp false is the user-driven path that checks temperature. isCheckTemp true resumes
     * unconditionally with all three flags set to true.
     */
    private void checkIfResumeAbInstall(boolean isCheckTemp) {
        int abUpdateState = AbUpdateManager.getInstance(getContext()).getUpdateState();

        if ((abUpdateState == 3)
                || (abUpdateState == 7)) {
            if (!isCheckTemp) {
                AbUpdateInfo ai = AbUpdateManager.getInstance(getContext()).queryAbUpdateInfo();
                int currentTemp = InstallUtils.getCurrentTemperature();
                // Resumes only if the current temperature is more than 3 below the update's
                // install temperature. For example, with an install temperature of 45 the reading
                // must be 41 or lower. A null AbUpdateInfo also takes the else branch and shows
                // the high-temperature toast.
                if (ai != null && currentTemp < (ai.getInstallTemperature() - 3)) {
                    AbUpdateManager.getInstance(getContext()).resumeInstall(false, false, false);
                } else {
                    LogUtils.d("Updater/CommonInstallStrategy", "temp not allow " + currentTemp);
                    CommonUtils.postToast(
                            getContext(),
                            R.string.tempetature_high_install_pause_tips_new,
                            Toast.LENGTH_SHORT);
                }
            } else {
                AbUpdateManager.getInstance(getContext()).resumeInstall(true, true, true);
            }
        }
    }

    /**
     * 安装引导类弹窗按钮的点击事件处理
     */
    private void installInduceButtonOnClick(final int dialogType, String installMethod) {
        // This value may be null. It is read only inside the positive-click handler, which guards
        // against null.
        final UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();

        // A non-empty result is the target Android version and triggers the incompatible-apps
        // lookup. A null or empty result goes straight to handleDialogInstallEvent.
        String ardUpVer = CommonUtils.prepareAndroidUpgrageCheck(getContext(), fotaUpdateInfo);
        if (!TextUtils.isEmpty(ardUpVer)) {

            // The callback's execute returns true only when it shows the warning dialog.
            // executeFinally continues the install flow itself when execute returned false, so
            // each tap continues once, either here or from the dialog button.
            LogUtils.d(TAG, "<--showIncompatibleWarning-->dialog|" + installMethod + "|" + CommonUtils.countTime(new CallBack() {
                        @Override
                        public boolean execute() {
                            List<AppInfo> list = Configs.IncompatibleAppsConfig.getIncompatibleAppList(getContext(),
                                    ardUpVer, SystemClock.elapsedRealtime());
                            // Only a non-empty list leads to the warning dialog. A null or empty
                            // list returns false.
                            if ((list != null) && (list.size() > 0)) {
                                // typeResult labels the chosen method for the dialog and the
                                // DialogEvent. Any other method, such as RemindLater, maps to
                                // "unknow".
                                final String typeResult;
                                if ("InstallDirectly".equals(installMethod)) {
                                    typeResult = "dialog_install_now";
                                } else if ("InstallAtNight".equals(installMethod)) {
                                    typeResult = "dialog_install_night";
                                } else if ("InstallTonight".equals(installMethod)) {
                                    typeResult = "dialog_install_tonight";
                                } else {
                                    typeResult = "unknow";
                                }

                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getContext(), CommonUtils.getDialogThemeId());
                                // A non-cancelable dialog cannot be dismissed with the back key,
                                // so the user leaves it only through its buttons.
                                builder.setCancelable(false);
                                final AlertDialog dialog = builder.create();

                                // Only this positive-click handler continues the installation from
                                // the dialog. It posts the click event, records the version,
                                // continues the flow, then dismisses the dialog if it is showing.
                                ButtonClickInterface clickInterface = new ButtonClickInterface() {

                                    @Override
                                    public void onButtonClick(int type) {
                                        RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_POSITIVE_INCOMPATIBLE_WARNING,
                                                ConstantsUtils.DialogType.ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING, typeResult));
                                        String version = "";
                                        if (fotaUpdateInfo != null) {
                                            version = fotaUpdateInfo.getVersion();
                                        }
                                        LogUtils.d(TAG, "Click to positive:flagVersion=" + version);
                                        // Stores the available update's version under this key, or
                                        // an empty string when there is no available update. This
                                        // records that the user chose to continue past the
                                        // warning.
                                        PrefsUtils.putString(
                                                getContext(),
                                                "update_continue_incompatible_warning_version",
                                                version);

                                        // Continues with the dialog type and method captured when
                                        // the tap arrived.
                                        handleDialogInstallEvent(dialogType, installMethod);
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                };

                                // The flip continue-tips appear only on the notification path,
                                // marked by -1000.
                                if (dialogType == -1000) {
                                    FlipInnerOuterUtil.showContinueTipsIfNeed(getContext());
                                }
                                PopDialogUtils.showIncompatibleWarning(
                                        getContext(), dialog, list,
                                        ardUpVer, typeResult, true,
                                        clickInterface);
                                // Returning true stops executeFinally from continuing the flow a
                                // second time, because the dialog's button will do it.
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void executeFinally(boolean result) {
                            if (!result) {
                                handleDialogInstallEvent(dialogType, installMethod);
                            }
                        }
                    }));

        } else {
            handleDialogInstallEvent(dialogType, installMethod);
        }

    }

    /**
     * 处理安装引导弹窗的事件
     */
    private void handleDialogInstallEvent(final int dialogType, final String installMethod) {
        // Observable.just(0) only triggers the chain. The privacy-terms lookup runs on an IO
        // thread, and the result is handled on the main thread.
        Observable.just(0).observeOn(Schedulers.io()).map(new Func1<Integer, List<PrivacyTerms>>() {
            @Override
            public List<PrivacyTerms> call(Integer integer) {
                List<PrivacyTerms> list = PrivacyTermsHelper.getInstance().getNeedShowPrivacyTerms(getContext());
                return list;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<PrivacyTerms>>() {
            @Override
            public void onCompleted() {
                unsubscribe();
            }

            @Override
            public void onError(Throwable e) {
                // If the lookup fails, the subscriber only unsubscribes, so that tap neither
                // installs nor posts an event.
                unsubscribe();
            }

            @Override
            public void onNext(List<PrivacyTerms> list) {
                // A non-empty list means privacy terms must be shown first. The event type tells
                // the strategy factory what to resume once the terms are accepted.
                if (list != null && list.size() > 0) {
                    LogUtils.d(TAG, "list not null");
                    //表示需要显示隐私条款弹窗,就需要在点击确定后对数据进行处理，即继续安装或者...
                    int eventType = -1;
                    if ("InstallDirectly".equals(installMethod)) {
                        if (dialogType == -1000) {
                            eventType = 6;
                        } else {
                            eventType = 4;
                        }
                    } else if ("InstallAtNight".equals(installMethod)) {
                        if (dialogType == -1000) {
                            eventType = 7;
                        } else {
                            eventType = 5;
                        }
                    } else if ("InstallTonight".equals(installMethod)) {
                        eventType = 5;
                    }
                    StrategyFactory.getInstance(getContext()).onPrivacyTermsChecked(list, eventType);
                } else {
                    LogUtils.d(TAG, "list null , installMethod = " + installMethod);
                    // With no pending terms the method is carried out directly. A method that
                    // matches none of the four branches does nothing.
                    if ("InstallDirectly".equals(installMethod)) {
                        CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_DIALOG.toString());
                    } else if ("InstallAtNight".equals(installMethod)) {
                        // Separate SmartInstallEvent constants tell the notification and dialog
                        // sources apart for night installation.
                        if (dialogType == -1000) {
                            RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FORM_INSTALL_AT_NIGHT_NOTI));
                        } else {
                            RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_INSTALL_AT_NIGHT_DIALOG));
                        }
                    } else if ("InstallTonight".equals(installMethod)) {
                        RxBus.getInstance().post(new TonightInstallEvent(TonightInstallEvent.FROM_TONIGHT_INSTALL_DIALOG));
                    } else if ("RemindLater".equals(installMethod)) {
                        RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FORM_REMIND_LATER_AT_INSTALL_DIALOG));
                    }
                }
            }
        });
    }

    /**
     * 下载挂起时处理AB的逻辑
     */
    @Override
    public boolean onDownloadHang(String result) {
        // Resets only when virtual A/B is enabled, an A/B install is in progress and the package
        // type is OTA_FOTA. Other package types are left untouched.
        if (InstallUtils.isVirtualAbEnabled()
                && AbUpdateManager.getInstance(getContext()).isInOnInstall()
                && BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(
                AbUpdateManager.getInstance(getContext()).getPackageType())) {//本地升级包不需要做这些操作
            LogUtils.d(TAG, "undoUpdate 2");
            AbUpdateManager.getInstance(getContext()).resetUpdate();
        }
        return super.onDownloadHang(result);
    }

    /**
     * 开始下载时处理的逻辑
     */
    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> downloadInfos) {
        // Unzipping the shutdown log runs on a worker thread. The superclass is called at once,
        // without waiting for the unzip to finish.
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.unZipShutdownLog(getContext());
            }
        });
        return super.onDownloadStart(downloadInfos);
    }

    /**
     * 开机拉起升级器时处理的逻辑
     */
    @Override
    public boolean onBootComplete() {
        // Runs on a worker thread 60000 ms, one minute, after boot. It deletes the cached shutdown
        // animation files and, when virtual A/B is enabled, resumes a paused A/B install without
        // the temperature check.
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                IOUtils.deleteFile(getContext().getCacheDir().getAbsolutePath() + "/shutanimation");
                if (APIVersionUtils.isFoldable()) { // 内折额外删除
                    IOUtils.deleteFile(getContext().getCacheDir().getAbsolutePath() + "/shutanimation2");
                }
                if (InstallUtils.isVirtualAbEnabled()) {
                    checkIfResumeAbInstall(true);
                }
            }
        }, 60000L);
        return super.onBootComplete();
    }

    /**
     * 当检测不到有效的升级包时的处理逻辑
     */
    @Override
    public boolean onNoActivePackageExists(boolean isShowNotification, boolean isSilentLocal, boolean isEngineLocal, int targetPriority, boolean passive, int updatingPriority, boolean renewNotification) {
        // Resets only when the missing package is silent-local or engine-local, an A/B install is
        // running and canInstallAbUpdate reports it can no longer install.
        if ((isSilentLocal || isEngineLocal)
                && AbUpdateManager.getInstance(getContext()).isInOnInstall() && !AbUpdateManager.getInstance(getContext()).canInstallAbUpdate(getContext())) {
            LogUtils.d(TAG, "undoUpdate 1");
            AbUpdateManager.getInstance(getContext()).resetUpdate();
        }
        return super.onNoActivePackageExists(isShowNotification, isSilentLocal, isEngineLocal, targetPriority, passive, updatingPriority, renewNotification);
    }

    /**
     * 当检测不到有效的升级包时的处理逻辑
     */
    @Override
    public boolean onNoPassivePackageExists(boolean isActive, boolean isEngineLocal, int targetPriority, boolean passive, int updatingPriority, boolean renewNotification) {
        // Same reset rule as the active-package callback, keyed here on isActive or isEngineLocal.
        if ((isActive || isEngineLocal) && AbUpdateManager.getInstance(getContext()).isInOnInstall()
                && !AbUpdateManager.getInstance(getContext()).canInstallAbUpdate(getContext())
                ) {
            LogUtils.d(TAG, "undoUpdate 3");
            AbUpdateManager.getInstance(getContext()).resetUpdate();
        }
        return super.onNoPassivePackageExists(isActive, isEngineLocal, targetPriority, passive, updatingPriority, renewNotification);
    }

    /**
     * 当检测到新的升级包时的处理逻辑
     */
    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean isWifiConnected, boolean isSilentLocal, boolean isEngineLocal,
                                                 boolean isShowAutoDownloadTip, int targetPriority, boolean renewNotification, int currentUpgradeVersionCode, boolean passive) {
        // Unlike the neighbouring callbacks, this one keeps the A/B state and only cancels
        // notification 2000. It acts when renewNotification or passive is set and the running A/B
        // install can no longer proceed.
        if ((renewNotification || passive) && AbUpdateManager.getInstance(getContext()).isInOnInstall()
                && !AbUpdateManager.getInstance(getContext()).canInstallAbUpdate(getContext())) {
            LogUtils.d(TAG, "undoUpdate 5");
            NotificationUtils.cancelNotification(getContext(), 2000);
        }
        return super.onPackageDeleteWhenNewChecked(isWifiConnected, isSilentLocal, isEngineLocal, isShowAutoDownloadTip, targetPriority, renewNotification, currentUpgradeVersionCode, passive);
    }

    /**
     * 检测到新的升级包时的处理逻辑
     */
    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 mws, UpdateInfo2 nativeInfo,
                                             boolean mShowUserTips4Mobile, boolean message, boolean isRenewDirPermission, boolean passive, boolean payload, boolean fpVgc) {
        // No extra flag is checked here: any newly found package resets a running A/B update that
        // can no longer be installed.
        if (AbUpdateManager.getInstance(getContext()).isInOnInstall() && !AbUpdateManager.getInstance(getContext()).canInstallAbUpdate(getContext())) {
            LogUtils.d(TAG, "undoUpdate 6");
            AbUpdateManager.getInstance(getContext()).resetUpdate();
        }
        return super.onNewUpdatePackageChecked(mws, nativeInfo, mShowUserTips4Mobile, message, isRenewDirPermission, passive, payload, fpVgc);
    }


    /**
     * RxBus runs this on an IO thread. It receives events only because setup registered this
     * object.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    private void onInstallEvent(BaseInstallEvent event) {
        LogUtils.d(TAG, "installEvent " + event.getEventId());
        // Only event 4005 is handled. A silent assistant install needs an available update that is
        // not a demo update, is assistant-silent and has all downloads finished.
        if (event.getEventId() == 4005) {
            DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
            UpdateInfo Info = downloadInfoManager.getAvailableUpdate();
            if (Info != null && !CommonUtils.isDemoUpdate() && AssistantUtils.isAssistantSilent(Info)) {
                //如果下载的升级包是通过管家业务下载并且是静默升级，则等待所有包下载完成后再触发安装
                if (downloadInfoManager.isAllDownloadsFinished()) {
                    // Milliseconds since the screen last went off. For example, screen off at T
                    // and now T+600000 gives 600000, ten minutes, which the assistant checks use
                    // to decide timing.
                    long sysScreenOffTime = System.currentTimeMillis() - CommonUtils.getLastScreeOffTime(getContext());
                    // There are three branches. An A/B update that is ready to apply is applied in
                    // assistant mode if scheduling succeeds. An A/B update that is not ready
                    // starts installing only with the screen off. A non-A/B update starts when no
                    // update is running and scheduling succeeds.
                    if (InstallUtils.isAbUpdate(Info, null) && AbUpdateManager.getInstance(getContext()).isUpdateReadyToApply()) {
                        if (AssistantUtils.scheduleSilentInstall(getContext(), Info, sysScreenOffTime, CommonUtils.isSecureBootOpen(getContext()))) {
                            InstallUtils.applyAbUpdateWithMode(getContext(), BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT,true);
                        }
                    } else if (InstallUtils.isAbUpdate(Info, null)) {
                        // With the screen on, the event is dropped, and nothing in this handler
                        // retries it later.
                        if (!CommonUtils.isScreenOff(getContext())) {
                            return;
                        } else if (AssistantUtils.isSilentInstallReady(getContext(), Info, sysScreenOffTime, CommonUtils.isSecureBootOpen(getContext()))
                                && !AbUpdateManager.getInstance(getContext()).isInOnInstall()) {//只要有安装任务，就不应该重试
                            CommonUtils.startInstall(getContext(), event.getInstallStrategy());
                        }
                    } else {   //非vab的逻辑
                        // isUpdating is checked first, so scheduleSilentInstall is not called
                        // while an update is already running.
                        if (!CommonUtils.isUpdating() && (AssistantUtils.scheduleSilentInstall(getContext(), Info, sysScreenOffTime, CommonUtils.isSecureBootOpen(getContext())))) {
                            CommonUtils.startInstall(getContext(), event.getInstallStrategy());
                        }

                    }
                }
            }
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    private void onAlarmEvent(BaseAlarmEvent event) {
        LogUtils.d(TAG, "alarmEvent " + event.getEventId());
        // 5001 sets an alarm only for the "repeat" alarm type; other types are ignored. 5002
        // cancels the alarm registered for the event's action.
        switch (event.getEventId()) {
            case 5001:
                if ("repeat".equals(event.getAlarmType())) {
                    // The event's interval is passed through unchanged, with the repeat flag set
                    // to true.
                    long repeatInterval = event.getRepeatInterval();
                    //重复闹钟
                    CommonUtils.setAlarmClock(getContext(), event.getAction(), repeatInterval, true);
                }
                break;
            case 5002:
                CommonUtils.cancelAlarmClock(getContext(), event.getAction());
                break;

        }
    }


}
