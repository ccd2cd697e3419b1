/*
 * Decides when the new-version tip (notification 10001) and related download and install notices
 * are shown or cancelled. It reacts to check, download, install, broadcast, bus and activity
 * callbacks. Automatic checks and user-present events both run newVersionUpdateNotificationCheck,
 * which reads download state from DownloadInfoManager on a worker thread, drops passive downloads,
 * and works out the version text and bytes left. It then shows the tip or defers it. A deferral is
 * kept in the "need_send_noti_later" preference; onUserPresent reads it to retry, and most other
 * paths clear it. setup must run first so that bus events and the static broadcasts reach this
 * instance.
 */
package com.evmerel.updater.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.updater.R;
import com.evmerel.updater.a.c;
import com.evmerel.updater.b_2;
import com.evmerel.updater.bean.BaseUpdateInfo;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.g.b;
import com.evmerel.updater.remote.download.UpdateDownloadNotification;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.DownloadUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.NoticeUtils;
import com.evmerel.updater.utils.NotificationUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterassistant.a.a;

import java.util.ArrayList;

/**
 * Each override calls the superclass first and then adds only notification work, so the base
 * behaviour runs whatever this class decides.
 */
public class NotificationStrategy extends c {
    private static final String TAG = "Updater/strategy/NotificationStrategy";

    @Override
    public void setup() {
        // Registering this instance is what the @RxBus.Subscribe methods onDialogEvent and
        // onClickEvent rely on to receive bus events.
        RxBus.getInstance().register(this);
        // Four of these five actions are mapped in onStaticBroadCastReceive; the notification
        // DOWNLOAD action has no case there, so this class does nothing for it beyond the
        // superclass call.
        registerStaticBroadcast("com.evmerel.updater.action.NOTIFICATION_DELETE");
        registerStaticBroadcast("com.evmerel.updater.action.notification.DOWNLOAD");
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
        registerStaticBroadcast("bbk.start.UpdateActivity");
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo, boolean isRecheck, boolean isSilent, boolean isManual, boolean isFromUser, boolean isAutoCheck) {
        super.onNewUpdatePackageChecked(updateInfo, vgcUpdateInfo, isRecheck, isSilent, isManual, isFromUser, isAutoCheck);
        // A manual or user-started check removes the shown tip and resets the recorded download
        // notice times, so the next reminder starts fresh.
        if (isManual || isFromUser) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            NoticeUtils.clearDownloadNoticeTimes(getContext());
        }
        // Either package being active is enough; a null info simply contributes false.
        boolean hasActivePackage = (updateInfo != null && updateInfo.isActivePackage())
                || (vgcUpdateInfo != null && vgcUpdateInfo.isActivePackage());
        // Only an automatic check with no manual or user flag raises the tip. Its "auto_checked"
        // trigger never matches "user_present", so it always goes through the battery, screen,
        // time-zone and send-time gates.
        if (isAutoCheck && !isManual && !isFromUser && hasActivePackage) {
            newVersionUpdateNotificationCheck(updateInfo, vgcUpdateInfo, "auto_checked");
        }
    }

    @Override
    public void onNoActivePackageExists(boolean isAuto, boolean isManual, boolean isFromUser, int fotaStatus, boolean isSilent, int vgcStatus,
                                        boolean isBackground) {
        super.onNoActivePackageExists(isAuto, isManual, isFromUser, fotaStatus, isSilent, vgcStatus, isBackground);
        // With no active package left, the tip and any deferred request are dropped, so
        // onUserPresent will not bring back a stale notice.
        if (isManual || isFromUser) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
        }
    }

    @Override
    public void onPackageDeleteWhenNewChecked(boolean isManual, boolean isFromUser, boolean isAuto, boolean isSilent, int fotaStatus,
                                              boolean vgcDeleted, int vgcStatus, boolean isBackground) {
        super.onPackageDeleteWhenNewChecked(isManual, isFromUser, isAuto, isSilent, fotaStatus, vgcDeleted, vgcStatus, isBackground);
        // This is the same cleanup as onNoActivePackageExists, for the case where the package was
        // deleted when a new one was checked.
        if (isManual || isFromUser) {
            NotificationUtils.cancelNotification(getContext(), 10001);
            PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
        }
    }

    @Override
    public void onInstallPackageSucceed(boolean installSilent) {
        super.onInstallPackageSucceed(installSilent);
        // This check runs after every successful install, silent or not; the success notification
        // 1007 below also needs b_2.b() and a silent last install.
        NoticeUtils.checkIfNeedSendSimLockOrSecureBootNotification(getContext(), 1004,
                "");
        if (b_2.b() && CommonUtils.lastInstallSilent(getContext())) {
            NotificationUtils.showNotificationWithType(getContext(), NotificationUtils.PendingIntentType.ACTIVITY,
                    1007, "com.evmerel.updater.action.START_UPDATERACTIVITY", getContext().getString(R.string.app_name),
                    getContext().getResources().getString(R.string.system_update_succeed), false, false);
        }
    }

    @Override
    public void onUpdateByOtherWay() {
        super.onUpdateByOtherWay();
        // An update applied another way gets the same follow-up notification check as a completed
        // install, but no success notice.
        NoticeUtils.checkIfNeedSendSimLockOrSecureBootNotification(getContext(), 1004,
                "");
    }

    @Override
    public void onUserPresent(boolean present) {
        super.onUserPresent(present);
        // The flag is set only by the deferral branch of newVersionUpdateNotificationCheck. The
        // retry also waits for an allowed time zone, and it reloads both infos from preferences
        // because this class keeps no copy of them.
        boolean booleanOrDefault = PrefsUtils.getBoolean(getContext(), "need_send_noti_later", false);
        if (booleanOrDefault && NoticeUtils.isAllowToSendNotificationTimeZones()) {
            newVersionUpdateNotificationCheck(PrefsUtils.getUpdateInfo(getContext(), true),
                    PrefsUtils.getVgcUpdateInfo(getContext(), true), "user_present");
        }
    }

    @RxBus.Subscribe(
            scheduler = RxBus.RunningThreadType.mainThread
    )
    private void onDialogEvent(DialogEvent dialogEvent) {
        if (dialogEvent == null) {
            return;
        }
        int eventId = dialogEvent.getEventId();
        ConstantsUtils.DialogType dialogType = dialogEvent.getDialogType();
        // Only event id 1 from the manual-download countdown dialog removes the download
        // notification; any other id or dialog type is ignored.
        if (eventId == 1 && ConstantsUtils.DialogType.COUNTDOWN_INSTALL_MANUAL_DOWNLOAD == dialogType) {
            UpdateDownloadNotification.cancelDownloadNotification(getContext());
        }
    }

    /**
     * This method checks two things before posting any work: neither package uses an enhanced
     * download, and at least one info is present. If not, the deferral flag and tip 10001 are
     * cleared synchronously at the end.
     */
    private void newVersionUpdateNotificationCheck(final UpdateInfo updateInfo, final VgcUpdateInfo vgcUpdateInfo, final String trigger) {
        // Besides the enhanced-download flags, a.a(...) on the assistant bean also counts as
        // enhanced and suppresses the ordinary tip.
        boolean enhancedDownload = (updateInfo != null && (updateInfo.isEnhancedDownload() || a.a(updateInfo.getAssistantBean()))) || (vgcUpdateInfo != null && vgcUpdateInfo.isEnhancedDownload());
        if (!enhancedDownload && (updateInfo != null || vgcUpdateInfo != null)) {
            // The decision reads download state off the main thread; each early return inside only
            // ends this Runnable.
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                    UpdateInfo downloadUpdateInfo = DownloadInfoManager.getInstance(getContext())
                            .getDownloadUpdateInfo();
                    VgcUpdateInfo vgcDownloadUpdateInfo = DownloadInfoManager.getInstance(getContext())
                            .getVgcDownloadUpdateInfo();
                    int fotaDownloadStatus = downloadInfoManager.getFotaDownloadStatus();
                    int vgcDownloadStatus = downloadInfoManager.getVgcDownloadStatus();
                    LogUtils.d(TAG, "fotaDlStatus: " + fotaDownloadStatus + "; vgcDlStatus: " + vgcDownloadStatus);
                    // A hang counts only for a package that has a download info; a hung passive
                    // download is still allowed to reach the notice logic.
                    boolean downloadHang = (downloadUpdateInfo != null && downloadInfoManager.isCurrentDownloadHang("ota_pacakge"))
                            || (vgcDownloadUpdateInfo != null && downloadInfoManager.isCurrentDownloadHang("vgc_package"));
                    boolean passiveDownload;
                    // Passive means the package whose download has started is not active ("^ true"
                    // is plain negation). Fota is checked first, so when both downloads have
                    // started only the fota info decides.
                    if (downloadUpdateInfo != null && downloadInfoManager.isDownloadStarted(fotaDownloadStatus)) {
                        passiveDownload = downloadUpdateInfo.isActivePackage() ^ true;
                    } else if (vgcDownloadUpdateInfo == null || !downloadInfoManager.isDownloadStarted(vgcDownloadStatus)) {
                        passiveDownload = false;
                    } else {
                        passiveDownload = vgcDownloadUpdateInfo.isActivePackage() ^ true;
                    }
                    // A passive download that is progressing gets no tip and clears any pending
                    // deferral; a hung one falls through so the user can still be told.
                    if (passiveDownload && !downloadHang) {
                        PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
                        LogUtils.d(TAG, "passive download, not notice, fota status " + fotaDownloadStatus + ", vgc status : "
                                + vgcDownloadStatus);
                        return;
                    }
                    boolean needPopNewVersionDialog = PopDialogUtils.needPopNewVersionDialog(getContext());
                    // Notice only when nothing is downloading, or every started download is paused or hung
                    boolean showNotice = (!downloadInfoManager.isDownloadStarted(fotaDownloadStatus)
                            && !downloadInfoManager.isDownloadStarted(vgcDownloadStatus))
                            || ((downloadInfoManager.isDownloadPaused(fotaDownloadStatus) || downloadInfoManager.isCurrentDownloadHang("ota_pacakge"))
                            && (downloadInfoManager.isDownloadPaused(vgcDownloadStatus) || !downloadInfoManager.isDownloadStarted(vgcDownloadStatus)))
                            || ((downloadInfoManager.isDownloadPaused(vgcDownloadStatus) || downloadInfoManager.isCurrentDownloadHang("vgc_package"))
                            && (downloadInfoManager.isDownloadPaused(fotaDownloadStatus) || !downloadInfoManager.isDownloadStarted(fotaDownloadStatus)));
                    // Example: fota paused and vgc never started makes showNotice true. Fota
                    // running with vgc not started makes every clause false, so the tip is
                    // skipped.
                    LogUtils.i(TAG, "needPopNewVersionDialog" + ":" + needPopNewVersionDialog + ", is Show Notice " + showNotice);
                    // A new-version dialog that is due takes precedence over the tip, and the
                    // deferral is dropped in either case.
                    if (!showNotice || needPopNewVersionDialog) {
                        PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
                        return;
                    }
                    // These start from the checked infos, but a package whose download has started
                    // uses its download info instead, so the version and size describe what is
                    // being fetched.
                    UpdateInfo fotaInfo = updateInfo;
                    VgcUpdateInfo vgcInfo = vgcUpdateInfo;
                    boolean fotaStarted = false;
                    boolean vgcStarted = false;
                    if (downloadUpdateInfo != null && downloadInfoManager.isDownloadStarted(fotaDownloadStatus)) {
                        fotaStarted = true;
                    }
                    if (vgcDownloadUpdateInfo != null && downloadInfoManager.isDownloadStarted(vgcDownloadStatus)) {
                        vgcStarted = true;
                    }
                    if (fotaStarted) {
                        fotaInfo = downloadUpdateInfo;
                    }
                    if (vgcStarted) {
                        vgcInfo = vgcDownloadUpdateInfo;
                    }
                    // The returned type selects the text: 1 uses the fota info alone, 2 the vgc
                    // info alone, and 3 both. Any other value leaves the version null and both
                    // lengths 0.
                    int checkPackageAvailableType = CommonUtils.checkPackageAvailableType(fotaInfo, vgcInfo, fotaStarted, vgcStarted);
                    boolean fotaHang = downloadInfoManager.isCurrentDownloadHang("ota_pacakge");
                    boolean vgcHang = downloadInfoManager.isCurrentDownloadHang("vgc_package");
                    // A missing info counts as length 0, which keeps the arithmetic below away
                    // from null.
                    long fileLength = fotaInfo != null ? fotaInfo.getFileLength() : 0L;
                    long fileLength2 = vgcInfo != null ? vgcInfo.getFileLength() : 0L;
                    // A hung download uses the stored hang length; otherwise the downloaded bytes
                    // are estimated from the percentage. For example, progress 40 of a 500000-byte
                    // file gives 40 * 500000 / 100 = 200000.
                    long currentHangLength = fotaHang ? downloadInfoManager.getCurrentHangLength("ota_pacakge")
                            : (downloadInfoManager.getOTADownloadProgress() * fileLength) / 100;
                    long currentHangLength2 = vgcHang ? downloadInfoManager.getCurrentHangLength("vgc_package")
                            : (downloadInfoManager.getVgcDownloadProgress() * fileLength2) / 100;
                    LogUtils.d(TAG, "show notification ~~~: totalFotaLength: " + fileLength + ", totaVgcLength: "
                            + fileLength2);
                    LogUtils.d(TAG, "show notification ~~~: fotaCurrentDownloadLenght: " + currentHangLength
                            + ", vgcCurrentDownloadLength: " + currentHangLength2);
                    String versionSplice;
                    long remainingLength;
                    long totalLength;
                    if (checkPackageAvailableType == 1) {
                        versionSplice = VersionUtils.getVersionSplice(fotaInfo.getVersion(), null);
                        // Example: fileLength 500000 with 200000 done leaves remainingLength
                        // 300000 out of totalLength 500000.
                        remainingLength = fileLength - currentHangLength;
                        totalLength = fileLength;
                    } else if (checkPackageAvailableType == 2) {
                        versionSplice = VersionUtils.getVersionSplice(null, vgcInfo.getVersion(), vgcInfo.getVersionShow());
                        remainingLength = fileLength2 - currentHangLength2;
                        totalLength = fileLength2;
                    } else if (checkPackageAvailableType == 3) {
                        versionSplice = VersionUtils.getVersionSplice(fotaInfo.getVersion(), vgcInfo.getVersion());
                        remainingLength = (fileLength - currentHangLength) + (fileLength2 - currentHangLength2);
                        totalLength = fileLength + fileLength2;
                        // After a hang, the total shown equals the bytes left. For example, 300000
                        // + 100000 left of 500000 + 200000 gives a total of 400000 instead of
                        // 700000.
                        if (fotaHang || vgcHang) {
                            totalLength = remainingLength;
                        }
                    } else {
                        versionSplice = null;
                        remainingLength = 0L;
                        totalLength = 0L;
                    }
                    boolean isBatterySatisfied = CommonUtils.isBatterySatisfied(getContext(),
                            com.evmerel.a.b.a.a().e(), com.evmerel.a.b.a.a().e());
                    // Only a user-present retry with enough battery skips the gates and shows the
                    // tip at once. Every other case must pass autoDownloadVerify, the
                    // no-dialog-on-screen check and the send-time check.
                    if (!isBatterySatisfied || !"user_present".equals(trigger)) {
                        PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
                        // When any of these gates fails, the method ends quietly with the deferral
                        // flag already cleared, so no retry follows.
                        if (!DownloadUtils.autoDownloadVerify(getContext(), fotaInfo, vgcInfo) && !PopDialogUtils.isNewVersionAlertDialogOnShow(getContext()) && NoticeUtils.isTimeToSendNotification(getContext(), true)) {
                            // Low battery, screen off or a disallowed time zone defers the tip
                            // instead of dropping it; the flag set here makes onUserPresent retry
                            // with the "user_present" trigger.
                            if (!isBatterySatisfied || CommonUtils.isScreenOff(getContext()) || !NoticeUtils.isAllowToSendNotificationTimeZones()) {
                                LogUtils.i(TAG, "isScreenOff, or time zone not allowed, do not send notification. batterySatisfied=" + isBatterySatisfied);
                                PrefsUtils.putBoolean(getContext(), "need_send_noti_later", true);
                                return;
                            }
                            LogUtils.i(TAG, " avaliableType " + checkPackageAvailableType);
                            // The paused argument is computed from both download statuses
                            // together.
                            NotificationUtils.showUpdateTips(getContext(), versionSplice, downloadInfoManager.isDownloadPaused(fotaDownloadStatus, vgcDownloadStatus),
                                    remainingLength, totalLength);
                            return;
                        }
                        return;
                    }
                    // On the direct path the flag is consumed before showing, so one deferral
                    // yields at most one retry notice.
                    PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
                    NotificationUtils.showUpdateTips(getContext(), versionSplice, downloadInfoManager.isDownloadPaused(fotaDownloadStatus, vgcDownloadStatus),
                            remainingLength, totalLength);
                }
            });
            return;
        }
        // An enhanced download, or having no info at all, clears both the deferral and any tip
        // already shown.
        PrefsUtils.removePrefs(getContext(), "need_send_noti_later");
        NotificationUtils.cancelNotification(getContext(), 10001);
    }

    /**
     * This method gathers the version and total size from the starting task beans. For a start
     * that is not manual, it then uses the one-shot "show_download_button" flag to refresh or
     * cancel tip 10001.
     */
    @Override
    public void onDownloadStart(ArrayList<PackageDownloadBean> arrayList) {
        super.onDownloadStart(arrayList);
        String otaVersion = null;
        String vgcVersion = null;
        String vgcVersionShow = null;
        long totalLength = 0;
        boolean manual = false;
        // For each task name the last matching bean sets the version, and the last ota or vgc bean
        // sets manual. The sizes of all matching beans add up, and null beans or other task names
        // are skipped.
        for (PackageDownloadBean packageDownloadBean : arrayList) {
            if (packageDownloadBean == null || !"ota_pacakge".equals(packageDownloadBean.getTask())) {
                if (packageDownloadBean != null && "vgc_package".equals(packageDownloadBean.getTask())) {
                    BaseUpdateInfo baseUpdateInfo = packageDownloadBean.getBaseUpdateInfo();
                    vgcVersion = baseUpdateInfo == null ? null : baseUpdateInfo.getVersion();
                    if (baseUpdateInfo != null && baseUpdateInfo instanceof VgcUpdateInfo) {
                        vgcVersionShow = ((VgcUpdateInfo) baseUpdateInfo).getVersionShow();
                    }
                    totalLength += baseUpdateInfo == null ? 0 : baseUpdateInfo.getFileLength();
                    manual = packageDownloadBean.isManu();
                }
            } else {
                BaseUpdateInfo baseUpdateInfo2 = packageDownloadBean.getBaseUpdateInfo();
                String version = baseUpdateInfo2 == null ? null : baseUpdateInfo2.getVersion();
                long fileLength = baseUpdateInfo2 == null ? 0 : baseUpdateInfo2.getFileLength();
                totalLength += fileLength;
                manual = packageDownloadBean.isManu();
                otaVersion = version;
            }
        }
        String versionSplice = VersionUtils.getVersionSplice(otaVersion, vgcVersion, vgcVersionShow);
        // A manually started download leaves the notifications untouched.
        if (manual) {
            return;
        }
        boolean booleanOrDefault = PrefsUtils.getBoolean(getContext(), "show_download_button", false);
        if (booleanOrDefault) {
            // The flag is reset before it is used, so a second start will not repeat the notice.
            PrefsUtils.putBoolean(getContext(), "show_download_button", false);
            // The stored version defaults to the current splice, so a missing key counts as a
            // match and shows the notice. Only a different stored version, or a null result,
            // cancels tip 10001.
            String stringOrDefault = PrefsUtils.getString(getContext(), "new_package_on_show_version", versionSplice);
            if (stringOrDefault == null || !stringOrDefault.equals(versionSplice)) {
                NotificationUtils.cancelNotification(getContext(), 10001);
            } else {
                // The summary receives the splice followed by the formatted size in parentheses.
                String packageSize = CommonUtils.getPackageSize(totalLength);
                NotificationUtils.showNotificationForDownload(getContext(),
                        String.format(getContext().getString(R.string.new_package_checked_first_summary), versionSplice + "(" + packageSize + ")"),
                        false, false, false, -1);
            }
        }
    }

    @Override
    public void onDownloadResume(String task, boolean isManual, String source) {
        super.onDownloadResume(task, isManual, source);
        // Resuming a download removes the new-version tip.
        NotificationUtils.cancelNotification(getContext(), 10001);
    }

    @Override
    public void onDownloadSucceed(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo, int fotaResult, int vgcResult) {
        super.onDownloadSucceed(updateInfo, vgcUpdateInfo, fotaResult, vgcResult);
        // A finished download also removes the tip.
        NotificationUtils.cancelNotification(getContext(), 10001);
    }

    @Override
    public void onStaticBroadCastReceive(String action, Intent intent) {
        super.onStaticBroadCastReceive(action, intent);
        LogUtils.i(TAG, "received " + action);
        // Each action is first mapped to an index. Any action without a case, such as the
        // notification DOWNLOAD action, keeps -1 and falls to the default branch.
        int actionIndex = -1;
        switch (action) {
            case "bbk.start.UpdateActivity":
                actionIndex = 0;
                break;
            case "com.evmerel.updater.action.NOTIFICATION_DELETE":
                actionIndex = 1;
                break;
            case "com.vivo.updater.action.POPPED_DIALOG":
                actionIndex = 2;
                break;
            case "com.evmerel.updater.dialog.action":
                actionIndex = 3;
                break;
        }

        switch (actionIndex) {
            case 0:
                // A null intent gives an empty trigger. An empty trigger falls back to
                // "flash_notification" only when start_from_flash is set; otherwise it stays
                // empty, and launchUpdateActivity omits it.
                String trigger = intent != null ? intent.getStringExtra("start_update_activity_trigger") : "";
                if (TextUtils.isEmpty(trigger)) {
                    String flashTrigger = intent != null && intent.getBooleanExtra("start_from_flash", false) ?
                            "flash_notification" : "";
                    launchUpdateActivity(getContext(), action, flashTrigger);
                    return;
                } else {
                    launchUpdateActivity(getContext(), action, trigger);
                    return;
                }
            case 1:
                // Only deleting tip 10001 resets the one-shot download-button flag; other
                // notification ids are ignored.
                if (10001 == intent.getIntExtra("noti_id", -1)) {
                    PrefsUtils.putBoolean(getContext(), "show_download_button", false);
                    return;
                }
                return;
            case 2:
                // Dialog type 1006 records its version as a normal download notice. For any popped
                // dialog, both the tip and the download notification are then removed.
                if (intent != null && intent.getIntExtra("dialog_type", -1) == 1006) {
                    NoticeUtils.recordNormalDownloadNotice(getContext(), intent.getStringExtra("dialog_version"));
                }
                NotificationUtils.cancelNotification(getContext(), 10001);
                UpdateDownloadNotification.cancelDownloadNotification(getContext());
                return;
            case 3:
                // A "RemindLater" choice on dialog 1006 becomes a download notification. Its
                // summary inserts the dialog version followed by the size in parentheses, so
                // version "A" and size "B" give "A(B)".
                if (intent.getIntExtra("dialog_type", -1) == 1006 && "RemindLater".equals(intent.getStringExtra("method"))) {
                    LogUtils.i(TAG, "new version dialog. remind later");
                    String dialogVersion = intent.getStringExtra("dialog_version");
                    String versionSize = intent.getStringExtra("version_size");
                    String string = getContext().getString(R.string.new_package_checked_first_summary);
                    String format = String.format(string, dialogVersion + "(" + versionSize + ")");
                    LogUtils.i(TAG, "message:" + format);
                    NotificationUtils.showNotificationForDownload(getContext(), format, false, true, false, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void launchUpdateActivity(Context context, String action, String trigger) {
        // Only the "bbk.start.UpdateActivity" action, the one case 0 passes, adds the notification
        // extras. An empty trigger is not put, so the activity then sees no trigger extra.
        Intent intent = new Intent(context, UpdateActivity.class);
        switch (action) {
            case "bbk.start.UpdateActivity":
                intent.putExtra("start_from_notification", true);
                if (!TextUtils.isEmpty(trigger)) {
                    intent.putExtra("start_update_activity_trigger", trigger);
                }
                break;
        }
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which an activity start needs when the
        // context is not an Activity; setFlags replaces any flags set earlier.
        intent.setFlags(268435456);
        JumpUtils.startActivitySafety(context, intent);
        LogUtils.d(TAG, "Start UpdateActivity");
    }

    @Override
    public void onActivityResumed(Class<? extends Activity> cls) {
        super.onActivityResumed(cls);
        // Matching is by simple class name, so any resumed class named UpdateActivity triggers
        // this cleanup.
        if (cls == null) {
            return;
        }
        String simpleName = cls.getSimpleName();
        switch (simpleName) {
            case "UpdateActivity":
                // Opening the update screen clears the tip and notices 1003, 1002 and 1007. The
                // download notification is removed only once the download has succeeded; otherwise
                // it stays.
                NotificationUtils.cancelNotification(getContext(), 10001);
                NotificationUtils.cancelNotification(getContext(), 1003);
                NotificationUtils.cancelNotification(getContext(), 1002);
                NotificationUtils.cancelNotification(getContext(), 1007);
                if (DownloadInfoManager.getInstance(getContext()).isDownloadSucceed()) {
                    UpdateDownloadNotification.cancelDownloadNotification(getContext());
                    return;
                }
                return;
        }
    }

    @RxBus.Subscribe(
            scheduler = RxBus.RunningThreadType.mainThread
    )
    private void onClickEvent(ClickEvent clickEvent) {
        if (clickEvent == null) {
            return;
        }
        // Click event 4 shows the tip again as paused after 300 ms, using the current download
        // infos rather than the checked ones.
        if (clickEvent.getEventId() == 4) {
            b.a().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
                    UpdateInfo downloadUpdateInfo = downloadInfoManager.getDownloadUpdateInfo();
                    VgcUpdateInfo vgcDownloadUpdateInfo = downloadInfoManager.getVgcDownloadUpdateInfo();
                    long fileLength = downloadUpdateInfo != null ? downloadUpdateInfo.getFileLength() : 0;
                    long fileLength2 = vgcDownloadUpdateInfo != null ? vgcDownloadUpdateInfo.getFileLength() : 0;
                    // Example: progress 25 on an 800000-byte ota file gives an estimate of 200000
                    // downloaded, so with no vgc package the tip shows 600000 left of 800000.
                    long otaDownloadedLength = (downloadInfoManager.getOTADownloadProgress() * fileLength) / 100;
                    long vgcDownloadedLength = (downloadInfoManager.getVgcDownloadProgress() * fileLength2) / 100;
                    NotificationUtils.showUpdateTips(getContext(), VersionUtils.getVersionSplice(downloadUpdateInfo == null ? null : downloadUpdateInfo.getVersion(),
                                    vgcDownloadUpdateInfo != null ? vgcDownloadUpdateInfo.getVersion() : null), true,
                            fileLength - otaDownloadedLength + fileLength2 - vgcDownloadedLength, fileLength + fileLength2, false);
                }
            }, 300);
        }
    }
}
