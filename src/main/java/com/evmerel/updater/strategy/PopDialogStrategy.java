/*
 * Decides when to show update install and new-version dialogs, and records what was shown. It
 * reacts to three kinds of input: lifecycle callbacks inherited from c, events from RxBus, and the
 * four static broadcast actions that setup registers. Most handlers only set, clear or timestamp
 * preference entries through PopDialogUtils and PrefsUtils, and later handlers read those entries
 * to decide whether a dialog may pop. The one mutable field is isCountDownDialogShowing;
 * DialogEvent ids 1 and 2 keep it in step with the count-down dialog, and it is read before
 * another one is started. A finished manual download leads to tryToInstallDirect, which installs
 * at once when the screen is off and shows a count-down dialog otherwise.
 */
package com.evmerel.updater.strategy;

import android.content.Intent;

import com.evmerel.updater.R;
import com.evmerel.updater.a.c;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.h.b;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.service.Configs;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.DownloadUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.NoticeUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.PrivacyTermsHelper;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterassistant.a.a;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PopDialogStrategy extends c {
    private static final String TAG = "Updater/strategy/PopDialogStrategy";
    /**
     * Both actions are registered in setup and used as case labels in onStaticBroadCastReceive,
     * which Java allows only because they are compile-time constants.
     */
    private static final String ACTION_SHOW_SETUP_TIPS = "com.vivo.bbk.action.show.setup.tips";
    private static final String ACTION_ENHANCED_INSTALL_ALARM = "com.vivo.updater.action.INSTALL_ALARM";
    /**
     * True while the manual-download count-down dialog is on screen. tryToInstallDirect skips
     * showing another one while it is set, and it is passed to startUpdateTipsServiceForInstall.
     */
    private boolean isCountDownDialogShowing = false;

    @Override
    public void setup() {
        super.setup();
        // Registration is what lets the @RxBus.Subscribe methods below receive events; without it
        // onDialogEvent and the other subscribers never run and the count-down state never
        // changes.
        RxBus.getInstance().register(this);
        // These four actions match the case labels of onStaticBroadCastReceive; an action not
        // listed there reaches its default branch and does nothing.
        registerStaticBroadcast(ACTION_SHOW_SETUP_TIPS);
        registerStaticBroadcast(ACTION_ENHANCED_INSTALL_ALARM);
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        // A null intent is logged and returned before any extra is read, so no action branch runs.
        if (intent == null) {
            LogUtils.i(TAG,"received " + action+"   intent null");
            return;
        }
        // -1 is the fallback when dialog_type is missing. It matches no numbered case, so a
        // POPPED_DIALOG broadcast without a type still reaches the default branch and records the
        // popped time.
        int type = intent.getIntExtra("dialog_type",-1);
        String version = intent.getStringExtra("dialog_version");
        LogUtils.i(TAG,"received " + action);
        boolean isDownloaded = DownloadInfoManager.getInstance(getContext()).isFotaDownloadSucceed();
        boolean isNotInUpdateActivity = !CommonUtils.isUpdaterMainActivity(getContext());
        // isAssist becomes true only when downloaded update info exists and a.a returns true for
        // its assistant bean.
        boolean isAssist = false;
        UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
        if (updateInfo != null && a.a(updateInfo.getAssistantBean())) {
            isAssist = true;
        }
        StringBuilder logString = new StringBuilder();
        logString.append("isDownloaded ").append(isDownloaded).append("\n");
        logString.append("isNotInUpdateActivity ").append(isNotInUpdateActivity).append("\n");
        LogUtils.i(TAG,logString.toString());
        switch(action){
            case ACTION_SHOW_SETUP_TIPS:
                // Setup tips start the install tips service only for a successful FOTA download
                // when isAssist is false. The stored count-down flag selects whether the
                // count-down variant is requested.
                if (isDownloaded) {
                    if (!isAssist) {
                        PopDialogUtils.startUpdateTipsServiceForInstall(getContext(), isCountDownDialogShowing(),
                                PopDialogUtils.needPopCountDownDialog(getContext()),
                                PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME);
                    }
                }
                break;
            case "com.vivo.updater.action.POPPED_DIALOG":
                switch (type) {
                    // Stores the shown version, its size and the pop timestamp. Unlike 1006, it
                    // leaves the need-pop-new-version flag untouched.
                    case 1003:
                        LogUtils.i(TAG, "enhanced updater dialog popped");
                        PrefsUtils.putString(getContext(), "new_package_on_show_version", version);
                        String version_size = intent.getStringExtra("version_size");
                        PrefsUtils.putString(getContext(), "new_package_on_show_version_size", version_size);
                        PrefsUtils.putLongApply(getContext(), "timestamp_of_pop_new_version_dialog", System.currentTimeMillis());
                        break;
                    // Writes the same three keys as 1003, and also clears the need-pop-new-version
                    // flag that onNewUpdatePackageChecked sets.
                    case 1006:
                        LogUtils.i(TAG, "dialog_version:" + version);
                        PrefsUtils.putLongApply(getContext(), "timestamp_of_pop_new_version_dialog", System.currentTimeMillis());
                        PrefsUtils.putString(getContext(), "new_package_on_show_version", version);
                        String versionSize = intent.getStringExtra("version_size");
                        PrefsUtils.putString(getContext(), "new_package_on_show_version_size", versionSize);
                        PopDialogUtils.clearNeedPopNewVersionDialogFlag(getContext());
                        break;
                    case 1004:
                    case 1005:
                    case 1002:
                    case 1001:
                        LogUtils.i(TAG, "recordNormalInstallNotice");
                        // The last argument is true only for 1004. Control then continues into the
                        // default branch.
                        NoticeUtils.recordNormalInstallNotice(getContext(), version, type == 1004);
                        // falls through: these dialogs also record the popped time
                    default:
                        // Reached by the four notice codes above and by every other type,
                        // including the -1 fallback.
                        PopDialogUtils.recordPoppedDialogTime(getContext());
                        // -1 as the default marks the timestamp as absent, so
                        // recordFirstPopDialogTime runs only for the first pop until
                        // clearFirstPopupTime removes it.
                        long first = PrefsUtils.getLong(getContext(), "timestamp_of_first_need_pop_dialog", -1);
                        if (first == -1) {
                            PopDialogUtils.recordFirstPopDialogTime(getContext());
                        }
                        // For 1005 the version comes from the downloaded updateInfo read at the
                        // top of the method, not from the intent; a null updateInfo skips the
                        // write.
                        if (updateInfo != null && type == 1005) {
                            PrefsUtils.putString(getContext(), "cross_version_poped", updateInfo.getVersion());
                        }
                        // Any popped dialog also consumes a pending count-down request.
                        if (PopDialogUtils.needPopCountDownDialog(getContext())) {
                            PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                        }
                        break;
                }
                break;
            case ACTION_ENHANCED_INSTALL_ALARM:
                tryToPopEnhancedInstallDialog();
                break;
            case "com.evmerel.updater.dialog.action":
                // ShowUpdateDetails opens UpdateActivity for any type. The other methods are acted
                // on only when the type matches.
                if ("ShowUpdateDetails".equals(intent.getStringExtra("method"))) {
                    launchUpdateActivityFromDialog(type);
                } else if (type == 1003 &&
                        "RemindLater".equals(intent.getStringExtra("method"))) {
                    String autoDownloadSelect = intent.getStringExtra("auto_download");
                    LogUtils.i(TAG, "autoDownloadSelect:" + autoDownloadSelect);
                    // Only the exact string "true" saves the version. It is trimmed first, and a
                    // null version is saved as an empty string.
                    if ("true".equals(autoDownloadSelect)) {
                        LogUtils.i(TAG, "dialog_version:" + version);
                        PrefsUtils.putString(getContext(), "auto_download_version_enhanced_download", version != null ? version.trim() : "");
                    }
                } else if (type == 1004 &&
                        "RemindLater".equals(intent.getStringExtra("method"))) {
                    LogUtils.i(TAG, "enhanced install remind later");
                } else if (type == 1008 &&
                        "confirm".equals(intent.getStringExtra("method"))) {
                    // time_selected defaults to -1, which setNextEnhancedInstallInterval treats as
                    // no interval, so in that case only the timestamp below is written.
                    int timeSelected = intent.getIntExtra("time_selected", -1);
                    PrefsUtils.putLongApply(getContext(), "timestamp_of_time_select", System.currentTimeMillis());
                    setNextEnhancedInstallInterval(timeSelected);
                    LogUtils.i(TAG, "enhanced install remind later : " + timeSelected);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the reminder choice to a stored interval. Choice 7 posts SmartInstallEvent 3 and leaves
     * the interval at -1, so nothing is stored or broadcast. Choices 1 to 6 give rising values;
     * for example, 6 gives 86400000, the same value onUserPresent uses as its one-day limit. Any
     * other value, such as -1, only logs.
     */
    private void setNextEnhancedInstallInterval(int timeSelected) {
        long interval = -1L;
        switch (timeSelected) {
            case 7:
                RxBus.getInstance().post(new SmartInstallEvent(3));
                break;
            case 1:
                interval = 1800000L;
                break;
            case 2:
                interval = 7200000L;
                break;
            case 3:
                interval = 14400000L;
                break;
            case 4:
                interval = 28800000L;
                break;
            case 5:
                interval = 57600000L;
                break;
            case 6:
                interval = 86400000L;
                break;
            default:
                break;
        }
        LogUtils.i(TAG, "enhanced install remind later, interval:" + interval);
        // -1 means no interval. A valid choice stores the interval, sets the manual-pop flag and
        // broadcasts the new frequency marked as enhanced.
        if (interval != -1L) {
            PrefsUtils.putLongApply(getContext(), "install_plan_interval_manual", interval);
            PrefsUtils.putBooleanApply(getContext(), "install_plan_manual_need_pop", true);
            LogUtils.i(TAG, "is enhanced install and freq is : " + interval);
            Intent intent = new Intent();
            intent.setAction("new.com.vivo.updater.update_install_freq");
            intent.putExtra("is_enhanced",true);
            intent.putExtra("remind_install_freq", interval);
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Runs on the install-alarm broadcast. It returns early unless the combined download succeeded
     * and at least one of the FOTA or VGC infos is an enhanced install; isAssist vetoes both. Demo
     * updates are skipped too.
     */
    private void tryToPopEnhancedInstallDialog() {
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        int fotaStatus = downloadInfoManager.getFotaDownloadStatus();
        int vgcStatus = downloadInfoManager.getVgcDownloadStatus();
        if (!downloadInfoManager.isDownloadSucceed(fotaStatus, vgcStatus)) {
            return;
        }
        boolean isFOTASucced;
        boolean isAssist = false;
        UpdateInfo mUpdateInfo = downloadInfoManager.getDownloadUpdateInfo();
        VgcUpdateInfo mVgcUpdateInfo = downloadInfoManager.getVgcDownloadUpdateInfo();

        if (mUpdateInfo != null && a.a(mUpdateInfo.getAssistantBean())) {
            isAssist = true;
        }
        isFOTASucced = mUpdateInfo != null && mUpdateInfo.isEnhancedInstall() && !isAssist;
        boolean isVGCSucced = mVgcUpdateInfo != null && mVgcUpdateInfo.isEnhancedInstall() && !isAssist;
        if ((!isFOTASucced && !isVGCSucced) || CommonUtils.isDemoUpdate()) {
            LogUtils.i(TAG, "tryToPopEnhancedInstallDialog cancel");
            return;
        }
        long freq;
        // The FOTA frequency wins when both qualify. The else branch runs only when isVGCSucced is
        // true, so mVgcUpdateInfo is non-null there.
        if (isFOTASucced) {
            freq = mUpdateInfo.getEnhancedInstall().getIRfrqcy();
        } else {
            freq = mVgcUpdateInfo.getEnhancedInstall().getIRfrqcy();
        }
        // isPopupTime receives the frequency and the b.a result. Only a true answer starts the
        // tips service, and both count-down arguments are then false.
        boolean isPopTime = PopDialogUtils.isPopupTime(getContext(), true, freq,
                b.a(getContext(), mUpdateInfo, mVgcUpdateInfo));
        isPopTime = isPopTime && !CommonUtils.isDemoUpdate();
        LogUtils.i(TAG, "tryToPopInstallDialog:" + isPopTime);
        if (isPopTime) {
            PopDialogUtils.startUpdateTipsServiceForInstall(getContext(), false, false, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME);
        }
    }

    @Override
    public void onUserPresent(boolean unLockFromInstallingActivity) {
        // Nothing below runs while CommonUtils reports the updater main activity in front or an
        // update in progress.
        super.onUserPresent(unLockFromInstallingActivity);
        boolean notInUpdateActivity = !CommonUtils.isUpdaterMainActivity(getContext());
        LogUtils.i(TAG, "isNotInUpdateActivity " + notInUpdateActivity);
        if (notInUpdateActivity && !CommonUtils.isUpdating()) {
            // A pending count-down request from a manual download, with the f() check false,
            // expires 86400000 ms (24 hours) after its flag was set; a fresher one retries
            // tryToInstallDirect. Either way the method returns, so no new-version dialog is
            // checked on this unlock.
            if (PopDialogUtils.needPopCountDownDialog(getContext()) && isDownloadInManualWay() && !com.evmerel.a.b.a.a().f()) {
                boolean exceedOneDay = ((System.currentTimeMillis() - PopDialogUtils.getPopCountDownDialogFlagSetTime(getContext())) >
                        86400000L);
                if (exceedOneDay) {
                    PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
                } else {
                    tryToInstallDirect();
                }
                return;
            }
            // Unlocking from the installing screen requests the install tips again without
            // count-down. Otherwise the stored update infos are checked for a new-version dialog.
            if (unLockFromInstallingActivity) {
                    PopDialogUtils.startUpdateTipsServiceForInstall(getContext(), isCountDownDialogShowing(),
                            false, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME);
            } else {
                PopDialogUtils.checkNeedToPopNewVersionDialog(getContext(),
                        PrefsUtils.getUpdateInfo(getContext(), true),
                        PrefsUtils.getVgcUpdateInfo(getContext(), true), false);
            }
        }
    }

    /**
     * Event id 1 clears the count-down request, records a popped time and cancels any open dialog.
     * Other ids, including the 3 posted by setNextEnhancedInstallInterval, are ignored here.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onSmartInstallEvent(SmartInstallEvent event) {
        if (event.getEventId() == 1) {
            PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
            PopDialogUtils.recordPoppedDialogTime(getContext());
            CommonUtils.cancelAnyDialog(getContext());
        }
    }

    /**
     * Only COUNTDOWN_INSTALL_MANUAL_DOWNLOAD events act. Ids 1 and 2 set and clear
     * isCountDownDialogShowing, 11 installs with INSTALL_DIRECT and 13 with INSTALL_AUTO. Other
     * dialog types and ids are ignored, as is a null event.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        if (event == null) {
            return;
        }
        final int eventId = event.getEventId();
        final ConstantsUtils.DialogType dialogType = event.getDialogType();
        switch (eventId) {
            case 1:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    setCountDownDialogShowing(true);
                }
                break;
            case 2:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    setCountDownDialogShowing(false);
                }
                break;
            case 11:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    CommonUtils.startInstall(getContext(), ConstantsUtils.InstallStrategy.INSTALL_DIRECT);
                }
                break;
            case 13:
                if (ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
                    CommonUtils.startInstall(getContext(), ConstantsUtils.InstallStrategy.INSTALL_AUTO);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadSucceed(UpdateInfo fota, VgcUpdateInfo vgc, int fotaStatus, int vgcStatus) {
        super.onDownloadSucceed(fota, vgc, fotaStatus, vgcStatus);
        // Demo updates return before any counters are reset or dialogs are considered.
        if (CommonUtils.isDemoUpdate()) {
            return;
        }
        // Resets the install-notice counts and the first popup time before deciding on a dialog
        // for the newly finished package.
        NoticeUtils.clearInstallNoticeTimes(getContext());
        PopDialogUtils.clearFirstPopupTime(getContext());
        // The privacy-terms lookup runs on the io scheduler, and the decision runs on the main
        // thread. The Subscriber unsubscribes itself on completion or error, and an error shows no
        // dialog at all.
        Observable.just(0).observeOn(Schedulers.io()).
                map(now -> PrivacyTermsHelper.getInstance().getNeedShowPrivacyTerms(getContext())).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<PrivacyTerms>>() {
            @Override
            public void onCompleted() {unsubscribe();}

            @Override
            public void onError(Throwable e) {unsubscribe();}

            @Override
            public void onNext(List<PrivacyTerms> needShowPrivacyTerms) {
                // A null or empty list both mean no privacy terms are pending.
                boolean needShowPrivacy = (needShowPrivacyTerms != null && needShowPrivacyTerms.size() > 0);

                // A manual download with no pending privacy terms and the f() check false takes
                // the count-down path. The flag is set even while the updater activity is in
                // front, so onUserPresent can retry later, and the tips service below is skipped.
                if (isDownloadInManualWay() && !needShowPrivacy && !com.evmerel.a.b.a.a().f()) {
                    PopDialogUtils.setNeedPopCountDownDialogFlag(getContext());
                    if (!CommonUtils.isUpdaterMainActivity(getContext())) {
                        tryToInstallDirect();
                    }
                    return;
                }

                // Otherwise the tips service starts unless the succeeded FOTA package passes a.a,
                // or b.c is true for a non-enhanced FOTA package. A null fota counts as neither
                // assistant nor enhanced, so it then depends only on b.c.
                boolean isFotaAssist = fota != null && DownloadInfoManager.getInstance(getContext()).isDownloadSucceed(fotaStatus)
                        && a.a(fota.getAssistantBean());
                boolean isFotaEnhanced = fota != null && fota.isEnhancedInstall();
                if (!isFotaAssist && (!b.c(getContext()) || isFotaEnhanced)) {
                    boolean needPopCountDownDialog = PopDialogUtils.needPopCountDownDialog(getContext());
                    PopDialogUtils.startUpdateTipsServiceForInstall(getContext(), isCountDownDialogShowing(),
                            needPopCountDownDialog, PopDialogUtils.DIALOG_TYPE_SHOW_ON_HOME);
                }
            }
        });
    }

    @Override
    public void onUpdateStart(String checkResultJsonStr, String patchFilePath, ConstantsUtils.InstallStrategy installStrategy) {
        super.onUpdateStart(checkResultJsonStr, patchFilePath, installStrategy);
        // Once an update starts, the first popup time, the count-down request and the
        // enhance-version request are all cleared.
        PopDialogUtils.clearFirstPopupTime(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
        PopDialogUtils.clearNeedPopEnhanceVersionDialogFlag(getContext());
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo fota, VgcUpdateInfo vgc, boolean fotaShow, boolean vgcShow,
                                          boolean fotaShowFirst, boolean vgcShowFirst, boolean isNotBigPackage) {
        super.onNewUpdatePackageChecked(fota, vgc, fotaShow, vgcShow, fotaShowFirst, vgcShowFirst, isNotBigPackage);
        LogUtils.i(TAG, "checkedFotaUpdate: " + fotaShow + ", checkedVgcUpdate: " + vgcShow);
        LogUtils.i(TAG, "checkedFotaUpdateFirst: " + fota + ", checkedVgcUpdateFirst: " + vgc);
        LogUtils.i(TAG, "checkedFotaUpdateFirst: " + fotaShowFirst + ", checkedVgcUpdateFirst: " + vgcShowFirst);
        // isEnhance is true when either package uses enhanced download.
        boolean isEnhance = (fota != null && fota.isEnhancedDownload()) || (vgc != null && vgc.isEnhancedDownload());
        // For an active package shown for the first time, this records the check time, stops any
        // running new-version dialog and removes the previous pop timestamp.
        if ((fota != null && fota.isActivePackage() && fotaShowFirst) || (vgc != null && vgc.isActivePackage() && vgcShowFirst)) {
            PrefsUtils.putLong(getContext(), "time_stamp_of_active_first_checked", System.currentTimeMillis());
            CommonUtils.stopPopNewVersionDialog(getContext());
            PrefsUtils.removePrefs(getContext(), "timestamp_of_pop_new_version_dialog");
            // True when neither package uses enhanced download and FOTA does not pass a.a. For
            // example, a plain fota with a null vgc gives true, which sets the
            // need-pop-new-version flag.
            final boolean isDownloading = ((fota == null || (!fota.isEnhancedDownload() && !a.a(fota.getAssistantBean())))
                    && (vgc == null || !vgc.isEnhancedDownload()));
            if (isDownloading) {
                PopDialogUtils.setNeedPopNewVersionDialogFlag(getContext());
            }
            // Pops at once only when isNotBigPackage holds and nothing is enhanced. Enhanced
            // packages are handled in the block below.
            if (isNotBigPackage && !isEnhance) {
                PopDialogUtils.checkNeedToPopNewVersionDialog(getContext(), fota, vgc, false);
            }
        }
        // An enhanced active package sets the enhance-version flag and, when isNotBigPackage
        // holds, checks the new-version dialog here rather than above. Without enhanced download
        // the enhance flag is cleared, whether the package is active or not.
        if (isEnhance) {
            if ((fota != null && fota.isActivePackage()) || (vgc != null && vgc.isActivePackage())) {
                PopDialogUtils.setNeedPopEnhanceVersionDialogFlag(getContext());
                if (isNotBigPackage) {
                    PopDialogUtils.checkNeedToPopNewVersionDialog(getContext(), fota, vgc, false);
                }
            }
        } else {
            PopDialogUtils.clearNeedPopEnhanceVersionDialogFlag(getContext());
        }
    }

    @Override
    public void onNoActivePackageExists(boolean vgcCachedNotEmpty, boolean vgcAutoDownload, boolean notVgcActive,
                                        int fotaStatus, boolean fotaSilent, int vgcStatus, boolean vgcSilent) {
        super.onNoActivePackageExists(vgcCachedNotEmpty, vgcAutoDownload, notVgcActive, fotaStatus, fotaSilent, vgcStatus, vgcSilent);
        // A silent successful download, or an auto-downloaded VGC that is not active, clears the
        // first popup time and the new-version flag, then stops and cancels any dialog.
        if ((DownloadUtils.isDownloadSucceed(fotaStatus) && fotaSilent) ||
                (DownloadUtils.isDownloadSucceed(vgcStatus) && vgcSilent) ||
                (vgcAutoDownload && notVgcActive)) {
            PopDialogUtils.clearFirstPopupTime(getContext());
            PopDialogUtils.clearNeedPopNewVersionDialogFlag(getContext());
            CommonUtils.stopPopNewVersionDialog(getContext());
            CommonUtils.cancelAnyDialog(getContext());
        }
    }

    @Override
    public void onNoPassivePackageExists(boolean notFotaPassive, boolean fotaCachedNotEmpty,
                                         int fotaStatus, boolean fotaSilent, int vgcStatus, boolean vgcSilent) {
        super.onNoPassivePackageExists(notFotaPassive, fotaCachedNotEmpty, fotaStatus, fotaSilent, vgcStatus, vgcSilent);
        // Uses the same silent-download test as onNoActivePackageExists, plus the FOTA
        // passive-cache condition, and here only the first popup time is reset.
        if ((DownloadUtils.isDownloadSucceed(fotaStatus) && fotaSilent) ||
                (DownloadUtils.isDownloadSucceed(vgcStatus) && vgcSilent) ||
                (notFotaPassive && fotaCachedNotEmpty)) {
            PopDialogUtils.clearFirstPopupTime(getContext());
        }
    }

    @Override
    public void onPackageDeleteWhenNewChecked(boolean notFotaActive, boolean fotaNotBigPackage, boolean notVgcActive,
                                              boolean vgcNotBigPackage, int fotaStatus, boolean fotaSilent, int vgcStatus, boolean vgcSilent) {
        super.onPackageDeleteWhenNewChecked(notFotaActive, fotaNotBigPackage, notVgcActive, vgcNotBigPackage, fotaStatus, fotaSilent, vgcStatus, vgcSilent);
        // Only a silent successful download resets the first popup time. The active and
        // package-size arguments are passed to the superclass but not used here.
        if ((DownloadUtils.isDownloadSucceed(fotaStatus) && fotaSilent) ||
                (DownloadUtils.isDownloadSucceed(vgcStatus) && vgcSilent)) {
            PopDialogUtils.clearFirstPopupTime(getContext());
        }
    }

    @Override
    public void onDownloadStart(ArrayList<PackageDownloadBean> downloadPackageBeans) {
        super.onDownloadStart(downloadPackageBeans);
        // Starting a download clears both requests set in onNewUpdatePackageChecked. The
        // count-down flag is left alone; onDownloadSucceed sets it later.
        PopDialogUtils.clearNeedPopNewVersionDialogFlag(getContext());
        PopDialogUtils.clearNeedPopEnhanceVersionDialogFlag(getContext());
    }

    @Override
    public void onDownloadDelete() {
        super.onDownloadDelete();
        // Deleting the package resets the first popup time and drops any pending count-down
        // install request.
        PopDialogUtils.clearFirstPopupTime(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
    }

    @Override
    public void onDownloadHang(String reason) {
        super.onDownloadHang(reason);
        // Same reset as onDownloadDelete, applied when the download hangs for any reason.
        PopDialogUtils.clearFirstPopupTime(getContext());
        PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
    }

    @Override
    public void onPreferenceChanged(ConstantsUtils.PreferenceItem item, boolean newState) {
        super.onPreferenceChanged(item, newState);
        // Toggling intelligent installation either way resets the first popup time and cancels any
        // open dialog. Other preference items are ignored.
        switch (item) {
            case INTELLIGENT_INSTALLATION:
            LogUtils.i(TAG, "Intelligent installation preference change,status : " + (newState ? "OPENED" : "CLOSED"));
            PopDialogUtils.clearFirstPopupTime(getContext());
            CommonUtils.cancelAnyDialog(getContext());
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckEnd(int checkType, boolean isAutoCheck, UpdateInfo preFota, UpdateInfo newFota,
                           VgcUpdateInfo preVgc, VgcUpdateInfo newVgc, UpdateCheckResultInfo resultInfo, String preferenceKey, ConstantsUtils.CheckTrigeType checkTriggerType) {
        super.onCheckEnd(checkType, isAutoCheck, preFota, newFota, preVgc, newVgc, resultInfo, preferenceKey, checkTriggerType);
        // A null check result does nothing. Otherwise the newer of each previous and new stored
        // info is compared with the result's info.
        if (resultInfo == null) {
            return;
        }
        UpdateInfo prefFota = (UpdateInfo) PrefsUtils.pickupNewerInfo(preFota, newFota);
        VgcUpdateInfo prefVgc = (VgcUpdateInfo) PrefsUtils.pickupNewerInfo(preVgc, newVgc);
        UpdateInfo fota = resultInfo.getFotaUpdateInfo();
        VgcUpdateInfo vgc = resultInfo.getVgcUpdateInfo();
        // FOTA is compared first. The VGC smart-enable change counts only when that FOTA test did
        // not fire, and it is ignored when a FOTA pair exists and VGC's enhanced-download flag is
        // unchanged.
        if ((prefFota != null && fota != null) || (prefVgc != null && vgc != null)) {
            if ((prefFota != null && fota != null) &&
                    (prefFota.isSmartEnable() != fota.isSmartEnable())) {
                PopDialogUtils.clearFirstPopupTime(getContext());
            } else if ((prefVgc != null && vgc != null) &&
                    (prefVgc.isSmartEnable() != vgc.isSmartEnable()) &&
                    !((prefFota != null && fota != null) && (prefVgc.isEnhancedDownload() == vgc.isEnhancedDownload()))) {
                PopDialogUtils.clearFirstPopupTime(getContext());
            }
        }
    }

    /**
     * Expects a two-element array and compares index 0 with index 1; any other length is ignored.
     * A changed smart-install switch resets the first popup time.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onConfigChanged(Configs.SmartInstallConfig[] config) {
        if (config.length == 2) {
            if (config[0].getSmartInstallSwitch() != config[1].getSmartInstallSwitch()) {
                LogUtils.i(TAG, "Smart install switch in Config server has changed!");
                PopDialogUtils.clearFirstPopupTime(getContext());
            }
        }
    }

    /**
     * Only event 16 acts. A background check that found a newer package prompts the new-version
     * dialog unless a package uses enhanced download or the FOTA info passes a.a. Here the last
     * argument is true, while every other call in this class passes false.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onCheckEvent(CheckEvent event) {
        int eventId = event.getEventId();
        LogUtils.i(TAG, "Get check event : " + eventId);
        switch (eventId){
            case 16 :
                UpdateInfo newerFota = event.getFotaUpdateInfo();
                VgcUpdateInfo newerVgc = event.getVgcUpdateInfo();
                boolean isEnhanceDownload = ((newerFota != null && (a.a(newerFota.getAssistantBean()) || newerFota.isEnhancedDownload())) || (newerVgc != null && newerVgc.isEnhancedDownload()));
                if (event.isBackGround() && !isEnhanceDownload) {
                    LogUtils.i(TAG, "checked newer version after background preparedownloadcheck");
                    PopDialogUtils.checkNeedToPopNewVersionDialog(getContext(), event.getFotaUpdateInfo(), event.getVgcUpdateInfo(), true);
                }
                break;
            default:
                break;
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onInstallEvent(InstallEvent event) {
        // Install event 16 clears the pending count-down request; other ids are ignored.
        if (event.getEventId() == 16) {
            PopDialogUtils.clearNeedPopCountDownDialogFlag(getContext());
        }
    }

    public boolean isCountDownDialogShowing() {
        return isCountDownDialogShowing;
    }

    /**
     * Public, so code outside onDialogEvent can also change the flag that guards the count-down
     * dialog.
     */
    public void setCountDownDialogShowing(boolean countDownDialogShowing) {
        this.isCountDownDialogShowing = countDownDialogShowing;
    }

    /**
     * Installs a finished manual download with as little prompting as conditions allow. It
     * collects the versions of the packages that succeeded; if VGC also succeeded, its
     * isEnhancedInstall replaces FOTA's. It returns without changing any flag when there is no
     * info, during a call, or below the battery limit, so a later unlock can retry.
     */
    private void tryToInstallDirect() {
        LogUtils.i(TAG, "tryToInstallDirect");
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo mUpdateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
        VgcUpdateInfo mVgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadUpdateInfo();
        int fotaStatus = DownloadInfoManager.getInstance(getContext()).getFotaDownloadStatus();
        int vgcStatus = DownloadInfoManager.getInstance(getContext()).getVgcDownloadStatus();

        if (mUpdateInfo == null && mVgcUpdateInfo == null) {
            return;
        }
        String fotaDownloadedVersion = null;
        String vgcDownloadedVersion = null;
        String vgcShowDownloadedVersion = null;
        boolean isEnhanced = false;
        if ((mUpdateInfo != null) && (downloadInfoManager.isDownloadSucceed(fotaStatus))) {
            fotaDownloadedVersion = mUpdateInfo.getVersion();
            isEnhanced = mUpdateInfo.isEnhancedInstall();
        }
        if (mVgcUpdateInfo != null && downloadInfoManager.isDownloadSucceed(vgcStatus)) {
            vgcDownloadedVersion = mVgcUpdateInfo.getVersion();
            isEnhanced = mVgcUpdateInfo.isEnhancedInstall();
            vgcShowDownloadedVersion = mVgcUpdateInfo.getVersionShow();
        }

        if (CommonUtils.isCalling(getContext())) {
            return;
        }

        if (CommonUtils.getElectricQuantity(getContext()) < CommonUtils.getUpdateBatteryLimit(getContext(), true)) {
            return;
        }

        // With the screen off it installs at once with INSTALL_AUTO. With the screen on it shows
        // the count-down dialog, passing 10 and the two button labels, unless one is already
        // showing, so repeated unlocks do not stack dialogs.
        boolean isScreenLock = CommonUtils.isScreenOff(getContext());
        LogUtils.i(TAG, "Is screen off: " + isScreenLock);
        if (isScreenLock) {
            CommonUtils.startInstall(getContext(), ConstantsUtils.InstallStrategy.INSTALL_AUTO);
        } else if (!isCountDownDialogShowing()) {
            String versions = VersionUtils.getVersionSplice(fotaDownloadedVersion, vgcDownloadedVersion, vgcShowDownloadedVersion);
            boolean isReg = b.a(getContext(), mUpdateInfo, mVgcUpdateInfo);
            // Only enhanced packages record a popped time before the count-down dialog is shown.
            if (isEnhanced) {
                PopDialogUtils.recordPoppedDialogTime(getContext());
            }
            PopDialogUtils.showCountDownloadDialog(getContext(), ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD,
                    getContext().getString(R.string.updater_install_now), getContext().getString(R.string.updater_remind_later),
                    versions, 10, false, isReg, isEnhanced);
        }
    }

    /**
     * True only when the manual-way flag is set and the stored download type is one of four manual
     * types. A missing type defaults to AUTO_DOWNLOAD, which gives false.
     */
    private boolean isDownloadInManualWay() {
        if (!PrefsUtils.getBoolean(getContext(), "is_download_in_manual_way", false)) {
            return false;
        }
        String dlType = PrefsUtils.getString(getContext(), "download_type", ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
        LogUtils.i(TAG, "dl type: " + dlType);
        return ConstantsUtils.DownloadType.DIALOG_DOWNLOAD_AND_INSTALL.toString().equals(dlType) ||
                ConstantsUtils.DownloadType.NOTI_DOWNLOAD_AND_INSTALL.toString().equals(dlType) ||
                ConstantsUtils.DownloadType.NORMAL_MANUAL_DOWNLOAD.toString().equals(dlType) ||
                ConstantsUtils.DownloadType.ACTIVITY_RESUME_DOWNLOAD.toString().equals(dlType);
    }

    private void launchUpdateActivityFromDialog(int type) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context.
        // start_from_new_version_dialog is true only for type 1006.
        Intent updateIntent = new Intent(getContext(), UpdateActivity.class);
        updateIntent.putExtra("dialog_type", type);
        updateIntent.putExtra("start_from_new_version_dialog",
                type == 1006);
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(getContext(), updateIntent);
        LogUtils.d(TAG, "Start UpdateActivity");
    }

}
