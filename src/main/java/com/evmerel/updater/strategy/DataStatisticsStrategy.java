/*
 * Gathers update-lifecycle and device statistics and hands them, encoded by RequestCodec, to a
 * DataStatistics uploader. It reacts to BaseStrategy callbacks (check, download, install, boot,
 * network, activity start), to RxBus dialog, notification, click and install events, and to static
 * broadcasts registered in setup. Some facts are uploaded at once on ThreadPool workers. Others
 * are counted in the "collection_data" preference file and sent in batches by executiveUpload and
 * dailyUpload when the auto-check broadcast arrives, which then clear those counters. Timestamps
 * stored in preferences link events, such as download resume times feeding the speed level and the
 * update start time feeding the install report.
 */
package com.evmerel.updater.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.Downloads;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evmerel.collect.report.ExceptionReporter;
import com.evmerel.collect.report.RequestCodec;
import com.evmerel.osupdater.bean.OsUpdaterBean;
import com.evmerel.osupdater.utils.JoinStatusUtils;
import com.evmerel.updater.base.BaseStrategy;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.control.SmartInstallController;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.NotificationEvent;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.smartinstall.SmartInstallChecker;
import com.evmerel.updater.thread.ThreadPool;
import com.evmerel.updater.upgrade.UpgradeHelper;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updaterassistant.utils.AssistantUtils;
import com.vivo.device.DeviceStats;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DataStatisticsStrategy extends BaseStrategy {
    public static final String TAG = "Updater/strategy/DataStatisticsStrategy";
    /**
     * Sensor type number passed to getDefaultSensor in getProxA. When the device has a sensor of
     * this type, its version is reported as "proximityVer" in place of the standard proximity
     * sensor's version.
     */
    public static final int TYPE_PROXIMITY_A = 66552;
    /**
     * Created in setup and used by every upload overload and by the flush triggers in onScreenOff
     * and onNetworkChanged, so setup must run before any of them or they fail with a null
     * reference.
     */
    private DataStatistics mDataStatistics;
    /**
     * Dialog action values are sent as the "action" field. onDialogEvent maps numeric event ids to
     * them and uploadDialogAction maps method names to them. The literal text is what the server
     * receives, so editing a value renames the reported action.
     */
    private static final String DATA_ACTION_DIALOG_ON_SHOW = "dialog_on_show";
    private static final String DATA_ACTION_DIALOG_CLICK_INSTALL_RIGHTNOW = "dialog_click_install_right_now";
    private static final String DATA_ACTION_DIALOG_CLICK_LATER = "dialog_click_later";
    private static final String DATA_ACTION_DIALOG_COUNT_OVER = "dialog_count_over";
    private static final String DATA_ACTION_DIALOG_CLICK_INSTALL_TONIGHT = "dialog_click_install_tonight";
    private static final String DATA_ACTION_DIALOG_CLICK_NOT_OPEN_SMART_SWITCH = "dialog_click_not_open_sis";
    private static final String DATA_ACTION_DIALOG_CLICK_OPEN_SMART_SWITCH = "dialog_click_open_sis";
    private static final String DATA_ACTION_DIALOG_CLICK_YES_OPEN_SMART_SWITCH = "dialog_click_yes_open_sis";
    private static final String DATA_ACTION_DIALOG_CLICK_SETTINGS_OPEN_SMART_SWITCH = "dialog_click_set_open_sis";
    private static final String DATA_ACTION_DIALOG_CLICK_YES_SMART_INSTALL_SWITCH_CLOSE = "dialog_click_yes_sis_close";
    private static final String DATA_ACTION_DIALOG_CLICK_NO_SMART_INSTALL_SWITCH_CLOSE = "dialog_click_no_sis_close";
    private static final String DATA_ACTION_DIALOG_CLICK_YES_AUTO_DOWNLOA_SWITCH_CLOSE = "dialog_click_yes_ads_close";
    private static final String DATA_ACTION_DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_CLOSE = "dialog_click_no_ads_close";
    private static final String DATA_ACTION_DIALOG_CLICK_SETTINGS_SMART_INSTALL_SWITCH_OPEN = "dialog_click_set_sis_open";
    private static final String DATA_ACTION_DIALOG_CLICK_NO_SMART_INSTALL_SWITCH_OPEN = "dialog_click_no_sis_open";
    private static final String DATA_ACTION_DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE = "dialog_click_no_ads_induce";
    private static final String DATA_ACTION_DIALOG_CLICK_OPEN_AUTO_DOWNLOAD_SWITCH_INDUCE = "dialog_click_open_ads_induce";
    private static final String DATA_ACTION_DIALOG_CLICK_VIEW_DETAILS = "dialog_click_view_details";

    /**
     * Notification actions go out as "action" and the noti_* types as "target". The types are
     * chosen from notice ids in onNotificationEvent and in the NOTIFICATION_DELETE broadcast case.
     */
    private static final String DATA_ACTION_NOTIFICATION_ON_SHOW = "noti_on_show";
    private static final String DATA_ACTION_NOTIFICATION_ON_CLICK = "noti_on_click";
    private static final String DATA_ACTION_NOTIFICATION_CLICK_BACKGROUND_DOWNLOAD = "noti_click_download_b";
    private static final String DATA_ACTION_NOTIFICATION_CLICK_BACKGROUND_DOWNLOAD_AND_INSTALL = "noti_click_download_bi";
    private static final String DATA_ACTION_NOTIFICATION_ON_DELETE = "noti_on_delete";
    private static final String DATA_ACTION_CHECK_RESULT = "check_result";
    private static final String DATA_NOTIFICATION_TYPE_OSUPDATER_REMAIND = "noti_osupdater_remind";
    private static final String DATA_NOTIFICATION_TYPE_NEW_VERSION = "noti_new_version";
    private static final String DATA_NOTIIFICATION_TYPE_SMART_SWITC_INDUCE = "noti_smart_switch_induce";
    private static final String DATA_NOTIIFICATION_TYPE_CANNOT_SMART_INSTALL_SIM_INDUCE = "noti_cannot_smart_intall_sim";
    private static final String DATA_NOTIIFICATION_TYPE_CLOSE_SIM_INDUCE = "noti_close_sim_induce";

    /**
     * These five actions are reached only through the method switch in uploadDialogAction, which
     * handles dialog broadcasts rather than RxBus dialog events.
     */
    private static final String DATA_ACTION_DIALOG_CLICK_DOWNLOAD_AND_INSTALL = "dialog_click_download_bi";
    private static final String DATA_ACTION_DIALOG_CLICK_CONFIRM = "dialog_click_confirm";
    private static final String DATA_ACTION_DIALOG_CLICK_BACKGROUND_DOWNLOAD = "dialog_click_download_b";
    private static final String DATA_ACTION_DIALOG_CLICK_REMIND_LATER = "dailog_click_remind_later";
    private static final String DATA_ACTION_DIALOG_CLICK_INSTALL_AT_NIGHT = "dialog_click_install_at_night";

    @Override
    public void setup() {
        super.setup();
        mDataStatistics = new DataStatistics(getContext());
        RxBus.getInstance().register(this);
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        registerStaticBroadcast("com.vivo.updater.action.SHUT_DOWN");
        registerStaticBroadcast("com.evmerel.updater.action.notification.DOWNLOAD");
        registerStaticBroadcast("com.evmerel.updater.action.NOTIFICATION_DELETE");
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();
        // Screen-off is one of the moments when queued statistics are pushed. onNetworkChanged is
        // the other shown trigger.
        mDataStatistics.triggerDataUpload();
    }

    /**
     * All three overloads lock this instance, so calls to mDataStatistics from ThreadPool workers,
     * the RxBus io thread and the main thread never overlap. The network-type variants pass the
     * network the upload should use. The delay variant is used with 1000 by the executive and
     * daily batches.
     */
    private synchronized void upload(String key, String jsonPack) {
        mDataStatistics.uploadData(key, jsonPack);
    }

    private synchronized void upload(String key, String jsonPack, ConstantsUtils.NetWorkType netWorkType) {
        mDataStatistics.uploadData(key, jsonPack, netWorkType);
    }

    private synchronized void upload(String key, String jsonPack, ConstantsUtils.NetWorkType netWorkType, int delayTime) {
        mDataStatistics.uploadData(key, jsonPack, netWorkType, delayTime);
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo info, VgcUpdateInfo vgcUpdateInfo,
            boolean isNew, boolean isNewVgcPackage, boolean isAutoCheck, boolean isInstalledFailed, boolean isSmartInstall) {
        // The base class runs first. Only automatic checks that return an update report the
        // version once (upTouchDataCollection) and stamp the check time. Each automatic check,
        // with or without a package, also resets the new-version notification counter in
        // "collection_data".
        super.onNewUpdatePackageChecked(info, vgcUpdateInfo, isNew, isNewVgcPackage, isAutoCheck, isInstalledFailed, isSmartInstall);
        if (info != null && isAutoCheck) {
            upTouchDataCollection("ota_pacakge", info.getVersion(), info.isActivePackage());
            // This key is rewritten on every automatic check that returns info, so it holds the
            // latest such check rather than the earliest.
            recordPackageFirstCheckedTime("ota_pacakge", info.isActivePackage());
        }
        if (isAutoCheck) {
            clearPreferenceValue("dc_new_version_noti_Times");
        }
    }

    /**
     * Picks one of four keys from the package type and the active flag. Any other type leaves key
     * null and stores nothing. Unlike most counters here, the timestamp goes to the default
     * preference file, with no file name argument, and that is where uploadNormalAction and
     * uploadUserAction read the active OTA key.
     */
    private void recordPackageFirstCheckedTime(String packgeType, boolean activePackage) {
        String key = null;
        if ("ota_pacakge".equals(packgeType)) {
            key = activePackage ? "time_stamp_of_active_first_checked"
                    : "time_stamp_of_passive_first_checked";
        } else if ("vgc_package".equals(packgeType)) {
            key = activePackage ? "time_stamp_of_active_first_checked_vgc"
                    : "time_stamp_of_passive_first_checked_vgc";
        }
        if (key != null) {
            PrefsUtils.putLong(getContext(), key, System.currentTimeMillis());
        }
    }

    /**
     * Uses the same key choice as recordPackageFirstCheckedTime. A missing record or an unknown
     * type returns the current time, so a caller that subtracts the result from now gets about 0
     * instead of a huge value.
     */
    public long getPackageFirstCheckedTime(String ottPackageType, boolean activePackage) {
        String key = null;
        if ("ota_pacakge".equals(ottPackageType)) {
            key = activePackage ? "time_stamp_of_active_first_checked"
                    : "time_stamp_of_passive_first_checked";
        } else if ("vgc_package".equals(ottPackageType)) {
            key = activePackage ? "time_stamp_of_active_first_checked_vgc"
                    : "time_stamp_of_passive_first_checked_vgc";
        }
        if (key != null) {
            return PrefsUtils.getLong(getContext(), key,
                    System.currentTimeMillis());
        }
        return System.currentTimeMillis();
    }

    @Override
    public void onBootComplete() {
        super.onBootComplete();
        uploadBootCommpleteData();
    }

    /**
     * Sends common parameters plus action=boot_completed and the hardware identifiers from
     * getDevicesId as one encrypted string, and asks for MOBILE as the network type. It runs on a
     * pool thread because getDevicesId runs shell commands and reads system files.
     */
    private void uploadBootCommpleteData() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String data = RequestCodec.commonParams(getContext()) +
                        HttpUtils.getEncoderString("action", "boot_completed");
                data += getDevicesId();
                upload(RequestCodec.encodeKey("action"), RequestCodec.encrypt(
                        getContext(), data), ConstantsUtils.NetWorkType.MOBILE);
            }
        });
    }

    @Override
    public void onUserPresent(boolean firstTime) {
        super.onUserPresent(firstTime);
        // A timestamp in the "smart_install" file marks that smart install was entered, and -1
        // means it was not. On unlock the device leaves smart install and the marker is removed
        // first, so the report below is sent only once per entry.
        long enterIntelTime = PrefsUtils.getLong(getContext(), "timestamp_of_enter_smart_install", -1, "smart_install");
        if (enterIntelTime != -1) {
            SmartInstallController.exitSmartInstall(getContext());
            PrefsUtils.removePrefs(getContext(), "timestamp_of_enter_smart_install", "smart_install");
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Reports uptime in whole minutes by integer division. For example,
                    // elapsedRealtime 7,530,000 ms divided by 60,000 gives "125".
                    upload(RequestCodec.encodeKey("wufintelinstall"), RequestCodec.encrypt(
                            getContext(), "soelapsedtime",
                            String.valueOf(SystemClock.elapsedRealtime()/DateUtils.MINUTE_IN_MILLIS)));
                }
            });
        }
    }

    @Override
    public void onCheckEnd(int autoCheckMethod, boolean isAutoCheck,
            UpdateInfo notifyUpdateInfo, UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo,
            VgcUpdateInfo vgcvgcUpdateInfo, UpdateCheckResultInfo localUpdateInfo,
            String checkResult, ConstantsUtils.CheckTrigeType manulTriggerType) {
        super.onCheckEnd(autoCheckMethod, isAutoCheck, notifyUpdateInfo,
                updateInfo, vgcUpdateInfo, vgcvgcUpdateInfo, localUpdateInfo, checkResult, manulTriggerType);
        // Counts each known check result in "collection_data". getCheckRecords uploads the counts
        // daily and clearCheckRecords resets them. Results not listed are not counted. Switching
        // on a String needs checkResult to be non-null, or a NullPointerException is thrown.
        switch (checkResult) {
            case "imei_null":
                addPreferenceValue("dc_check_result_imei_null");
                break;
            case "url_null":
                addPreferenceValue("dc_check_result_url_null");
                break;
            case "result_e":
                addPreferenceValue("dc_check_result_e");
                break;
            case "result_n":
                addPreferenceValue("dc_check_result_n");
                break;
            case "request_error":
                addPreferenceValue("dc_check_result_request_error");
                break;
            case "result_parse_error":
                addPreferenceValue("dc_check_result_parse_error");
                break;
            case "result_succed":
                addPreferenceValue("dc_check_result_succeed");
                break;
        }
        // Only checks made while the main updater activity is showing are reported as manual, and
        // checks set off internally by auto-download or download verification are left out. The
        // report is tagged with the start way that onActivityCreated last recorded.
        if (CommonUtils.isUpdaterMainActivity(getContext()) &&
                ConstantsUtils.CheckTrigeType.AUTO_DOWNLOAD != manulTriggerType &&
                ConstantsUtils.CheckTrigeType.DOWNLOAD_VERIFY != manulTriggerType) {
            uploadUserAction(DATA_ACTION_CHECK_RESULT, "MANUL", checkResult,
                    "updater_start_way", getLastUpdateActivityStartWay());
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.io)
    private void onDialogEvent(DialogEvent dialogEvent) {
        if (dialogEvent == null) return;
        int which = dialogEvent.getEventId();
        String dialogName = "";
        ConstantsUtils.DialogType dialogType = dialogEvent.getDialogType();
        if (dialogType != null) {
            dialogName = dialogType.toString();
        }
        String mAction = null;
        String dialogVersion = dialogEvent.getDialogVersion();
        // dialog event ids
        switch (which) {
            // Event ids not listed, such as 2 through 10, leave mAction null, and nothing is
            // uploaded for them.
            case 1:
                mAction = DATA_ACTION_DIALOG_ON_SHOW;
                break;
            case 11:
                mAction = DATA_ACTION_DIALOG_CLICK_INSTALL_RIGHTNOW;
                break;
            case 12:
                mAction = DATA_ACTION_DIALOG_CLICK_LATER;
                break;
            case 13:
                mAction = DATA_ACTION_DIALOG_COUNT_OVER;
                break;
            case 14:
                mAction = DATA_ACTION_DIALOG_CLICK_INSTALL_TONIGHT;
                break;
            case 15:
                mAction = DATA_ACTION_DIALOG_CLICK_NOT_OPEN_SMART_SWITCH;
                break;
            case 16:
                mAction = DATA_ACTION_DIALOG_CLICK_OPEN_SMART_SWITCH;
                break;
            case 17:
                mAction = DATA_ACTION_DIALOG_CLICK_YES_OPEN_SMART_SWITCH;
                break;
            case 18:
                mAction = DATA_ACTION_DIALOG_CLICK_SETTINGS_OPEN_SMART_SWITCH;
                break;
            case 19:
                mAction = DATA_ACTION_DIALOG_CLICK_YES_SMART_INSTALL_SWITCH_CLOSE;
                break;
            case 20:
                mAction = DATA_ACTION_DIALOG_CLICK_NO_SMART_INSTALL_SWITCH_CLOSE;
                break;
            case 21:
                mAction = DATA_ACTION_DIALOG_CLICK_YES_AUTO_DOWNLOA_SWITCH_CLOSE;
                break;
            case 22:
                mAction = DATA_ACTION_DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_CLOSE;
                break;
            case 23:
                mAction = DATA_ACTION_DIALOG_CLICK_SETTINGS_SMART_INSTALL_SWITCH_OPEN;
                break;
            case 24:
                mAction = DATA_ACTION_DIALOG_CLICK_NO_SMART_INSTALL_SWITCH_OPEN;
                break;
            case 25:
                mAction = DATA_ACTION_DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE;
                break;
            case 26:
                mAction = DATA_ACTION_DIALOG_CLICK_OPEN_AUTO_DOWNLOAD_SWITCH_INDUCE;
        }
        if (mAction != null) {
            // download_finished_time lives in the default preference file. onDownloadSucceed
            // writes it and installSucceedDataCollection removes it.
            long downEndTime = PrefsUtils.getLong(getContext(), "download_finished_time", 0L);
            // Whole days since the download finished, by integer division of milliseconds by
            // 86,400,000, with -1 when no finish time is stored. For example, a finish 2.5 days
            // ago gives 216,000,000 / 86,400,000 = 2.
            long toDownTime = downEndTime == 0 ? -1 :(System.currentTimeMillis() - downEndTime)/(24*3600*1000);
            uploadUserAction(mAction, dialogName, dialogVersion, "daytodldown", String.valueOf(toDownTime));
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onNotificationEvent(NotificationEvent notificationEvent) {
        if (notificationEvent == null) return;
        int event = notificationEvent.getEventId();
        String action = null;
        switch (event) {
            case 1:
                int noticeId = notificationEvent.getNoticeId();
                switch (noticeId) {
                    case 10001:
                        action = DATA_NOTIFICATION_TYPE_NEW_VERSION;
                        break;
                    case 1100:
                        action = DATA_NOTIFICATION_TYPE_OSUPDATER_REMAIND;
                        break;
                    case 1002:
                        action = DATA_NOTIIFICATION_TYPE_SMART_SWITC_INDUCE;
                        break;
                    case 1003:
                        action = DATA_NOTIIFICATION_TYPE_CANNOT_SMART_INSTALL_SIM_INDUCE;
                        break;
                    case 1004:
                        action = DATA_NOTIIFICATION_TYPE_CLOSE_SIM_INDUCE;
                        break;
                }
                if (action != null) {
                    // The identity comparison works because action was assigned this exact
                    // constant just above. The new-version notification also reports the download
                    // status, while the other types report time since the first auto check and use
                    // the WIFI network type.
                    if (action == DATA_NOTIFICATION_TYPE_NEW_VERSION) {
                        uploadNotificationAction(DATA_ACTION_NOTIFICATION_ON_SHOW,
                                action, String.valueOf(notificationEvent.getButtonNumber()));
                    } else {
                        uploadNormalAction(DATA_ACTION_NOTIFICATION_ON_SHOW, action,
                                String.valueOf(notificationEvent.getButtonNumber()));
                    }
                }
                break;
        }
    }

    /**
     * Reports each package version at most once. A version already stored under either the active
     * or the passive key is skipped. After an upload, the version is stored under the key that
     * matches how it was found. For example, version V first seen by an active check is uploaded
     * and saved as active, and a later passive check of V is ignored. version must be non-null.
     */
    private void upTouchDataCollection(final String packageType, final String version, final boolean activePackage) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String activeVersionKey = null;
                String passiveVersionKey = null;
                if ("ota_pacakge".equals(packageType)) {
                    activeVersionKey = "data_col_auto_update_version";
                    passiveVersionKey = "data_col_manual_update_version";
                } else if ("vgc_package".equals(packageType)) {
                    activeVersionKey = "data_col_active_version_vgc";
                    passiveVersionKey = "data_col_passive_version_vgc";
                }
                // Only the two known package types set the keys. Any other type does nothing.
                if (activeVersionKey != null) {
                    String activeVer = PrefsUtils.getString(getContext(), activeVersionKey, "", "collection_data");
                    String passiveVer = PrefsUtils.getString(getContext(), passiveVersionKey, "", "collection_data");
                    if (!version.equals(activeVer) && !version.equals(passiveVer)) {
                        LogUtils.d(TAG, packageType + " up touch, ver: " + version + ",active: " + activePackage);
                        upload(RequestCodec.encodeKey("uptouch"),
                                RequestCodec.encrypt(getContext(), "pkt", packageType,
                                "upversion", version));
                        PrefsUtils.putString(getContext(), activePackage ? activeVersionKey : passiveVersionKey,
                                version, "collection_data");
                    } else {
                        LogUtils.d(TAG, packageType + " ver: " + version + " has been uped, ignore");
                    }
                }
            }
        });
    }

    @Override
    public void onInstallPackageSucceed(boolean isSuccess) {
        super.onInstallPackageSucceed(isSuccess);
        // Runs whatever isSuccess holds. The version that was installed from comes from
        // "last_version_two" in the default preference file.
        installSucceedDataCollection(PrefsUtils.getString(getContext(), "last_version_two", ""));
    }

    @Override
    public void onDownloadStart(final ArrayList<PackageDownloadBean> packageDownloadBeans) {
        super.onDownloadStart(packageDownloadBeans);
        // Each OTA bean in the list resets both download timestamps to now. The list must be
        // non-null. The elapse banked by handleDownloadStatusChange is not reset here.
        // uploadDownloadSucceed clears it after a successful download.
        for (PackageDownloadBean info : packageDownloadBeans) {
            if (info != null && "ota_pacakge".equals(info.getTask())) {
                PrefsUtils.putLong(getContext(), "data_col_download_start_time",
                        System.currentTimeMillis(), "collection_data");
                PrefsUtils.putLong(getContext(), "data_col_download_last_resume_time",
                        System.currentTimeMillis(), "collection_data");
            }
        }
    }

    private String calculateUpdateAllStepsTimeElapse() {
        try {
            // The path is relative, with no leading slash, so it is resolved however
            // IOUtils.readFile resolves relative paths.
            String rawData = IOUtils.readFile("cache/recovery/last_travel");
            LogUtils.i(TAG, "cache/recovery/last_travel" + ":" + rawData);
            String ret = "";
            if (!TextUtils.isEmpty(rawData)) {
                // Each line is expected as "<long>|<name>" and becomes a name=time pair. For
                // example, "35|verify" adds the pair verify=35. A line with no '|' or with a
                // non-numeric time throws, and the catch below then discards the whole result and
                // returns "".
                String[] lines = rawData.trim().split("\n");
                for (String line : lines) {
                    String[] subLines = line.trim().split("\\|");
                    long time = Long.valueOf(subLines[0]);
                    ret += HttpUtils.getEncoderString(subLines[1], time);
                }
            }
            LogUtils.i(TAG, "ret: " + ret);
            // The output is capped at 1024 characters, which can cut the last pair in the middle.
            if (ret != null && ret.length() > 1024) {
                return ret.substring(0, 1024);
            } else {
                return ret;
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "calculateUpdateAllStepsTimeElapse", e);
        }
        return "";
    }

    private void installSucceedDataCollection(final String lastVersion) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Builds one "insstatus" report: common parameters, seconds since
                // recordUpdateStartInfo ran, the strategy and install way stored then (with
                // defaults UNCERTAIN and "UNKNOWN" when missing), the previous version and the
                // per-step recovery times.
                String stepsElapseData = calculateUpdateAllStepsTimeElapse();
                long updateElapse = getUpdateElapseTime();
                String aggParam = RequestCodec.commonParams(getContext());
                aggParam += HttpUtils.getEncoderString("updateElapseTime", String.valueOf(updateElapse));
                aggParam += HttpUtils.getEncoderString("updateStrategy",
                        PrefsUtils.getString(getContext(), "last_version_update_strategy",
                                (UpdateStrategy.UNCERTAIN).toString(), "collection_data"));
                aggParam += HttpUtils.getEncoderString("updateWay",
                        PrefsUtils.getString(getContext(), "last_version_install_way",
                                "UNKNOWN", "collection_data"));
                aggParam += HttpUtils.getEncoderString("lastVersion", lastVersion);
                aggParam += stepsElapseData;
                upload( RequestCodec.encodeKey("insstatus"),   //install succeed.
                        RequestCodec.encrypt(getContext(), aggParam));
                LogUtils.i(TAG, "DataCollection: install succeed,version: " + VersionUtils.getSoftVersion());
                // Clearing the start information and the download finish time afterwards means the
                // next update starts fresh, and dialog or click reports send daytodldown=-1 until
                // another download finishes.
                clearUpdateStartInfo();
                PrefsUtils.removePrefs(getContext(), "download_finished_time");
            }
        });
    }

    /**
     * Stores the facts that the install-success report reads later: the start time, the install
     * way, the strategy and the battery level. A local install is recorded as LOCAL. Any other way
     * takes the result of getCurrentExecutingStrategy at this moment.
     */
    private void recordUpdateStartInfo(ConstantsUtils.InstallStrategy installStrategy) {
        PrefsUtils.putLong(getContext(), "update_start_time",
                System.currentTimeMillis(), "collection_data");
        PrefsUtils.putString(getContext(), "last_version_install_way",
                installStrategy.toString(), "collection_data");
        if (ConstantsUtils.InstallStrategy.INSTALL_LOCAL == installStrategy) {
            PrefsUtils.putString(getContext(), "last_version_update_strategy",
                    UpdateStrategy.LOCAL.toString(), "collection_data");
        } else {
            PrefsUtils.putString(getContext(), "last_version_update_strategy",
                    getCurrentExecutingStrategy().toString(), "collection_data");
        }
        PrefsUtils.putInt(getContext(), "dc_last_battery_on_install_start",
                CommonUtils.getElectricQuantity(getContext()), "collection_data");
    }

    /**
     * Removes all four keys written by recordUpdateStartInfo, so a failed or finished update never
     * leaks its start data into the next report.
     */
    private void clearUpdateStartInfo() {
        PrefsUtils.removePrefs(getContext(), "update_start_time", "collection_data");
        PrefsUtils.removePrefs(getContext(), "last_version_install_way", "collection_data");
        PrefsUtils.removePrefs(getContext(), "last_version_update_strategy", "collection_data");
        PrefsUtils.removePrefs(getContext(), "dc_last_battery_on_install_start", "collection_data");
    }

    /**
     * Returns seconds. A start 1,000,000 ms ago gives 1000. With no stored start, the default 0
     * makes the result the number of seconds since the epoch.
     */
    private long getUpdateElapseTime() {
        long startTime = PrefsUtils.getLong(getContext(), "update_start_time", 0, "collection_data");
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * Current battery minus the battery stored at install start. For example, a start at 80 and
     * now 65 gives -15. With no stored value the default equals the current level, so the result
     * is 0.
     */
    private int getUpdaterBatteryDiff() {
        int currentBattery = CommonUtils.getElectricQuantity(getContext());
        return currentBattery - PrefsUtils.getInt(getContext(), "dc_last_battery_on_install_start", currentBattery, "collection_data");
    }

    @Override
    public void onInstallPackageFailed(final String lastInstallVer, final int failedResason, boolean isSilentInstall) {
        super.onInstallPackageFailed(lastInstallVer, failedResason, isSilentInstall);
        // Failures with an empty or null version are not reported. The install way falls back to
        // "UNCERTAIN" here, while the success path uses "UNKNOWN".
        if (!TextUtils.isEmpty(lastInstallVer)) {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    upload(RequestCodec.encodeKey("upfailed"), RequestCodec.encrypt(getContext(),
                            "upversion", lastInstallVer,
                            "upfreason", String.valueOf(failedResason),
                            "updateWay", PrefsUtils.getString(getContext(), "last_version_install_way",
                                    "UNCERTAIN", "collection_data")));
                    clearUpdateStartInfo();
                }
            });
        }
    }

    /**
     * After queuing the shutdown report for MOBILE, it simulates a running-to-pending transition
     * so that download time spent up to power-off is banked before the device stops.
     */
    private void onShutDown() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                upload(RequestCodec.encodeKey("action"),
                        RequestCodec.encrypt(getContext(), "action", "shutdown"),
                        ConstantsUtils.NetWorkType.MOBILE);
            }
        });
        handleDownloadStatusChange("com.vivo.updater.action.SHUT_DOWN", -1, -1, -1L);
    }

    /**
     * Keeps track of active download time across pauses. A switch to RUNNING stores the resume
     * time. A switch to an informational status, as Downloads.Impl defines it, coming from RUNNING
     * adds current minus the last resume time to the banked elapse. For example, resumed at
     * 10,000, paused at 70,000, banked 5,000 gives 65,000.
     */
    private void handleDownloadStatusChange(String action, int lastStatus, int currentStatus, long current) {
        switch (action) {
            // The shutdown case returns early when no OTA download is running, so only a live
            // download gets the synthetic RUNNING to PENDING transition stamped with the current
            // time. Other action strings leave the passed values as they are.
            case "com.vivo.updater.action.SHUT_DOWN":
                if (!DownloadInfoManager.getInstance(getContext()).isOTADownloadRunning()) {
                    LogUtils.i(TAG, "download status has been paused already, return!");
                    return;
                }
                currentStatus = Downloads.Impl.STATUS_PENDING;
                current = System.currentTimeMillis();
                lastStatus = Downloads.Impl.STATUS_RUNNING;
                break;
        }
        String error = "lastStatus: " + Downloads.Impl.statusToString(lastStatus) +
                ", currentStatus: " + Downloads.Impl.statusToString(currentStatus);
        LogUtils.i(TAG, "Download status changed!\n" + error);
        // If no resume time is stored, the default is current, so the added span is 0.
        long startResumeTime = PrefsUtils.getLong(getContext(), "data_col_download_last_resume_time",
                current, "collection_data");
        long timeElapse = PrefsUtils.getLong(getContext(), "data_col_download_time_elapse",
                0, "collection_data");
        LogUtils.i(TAG, "DataCollection: before change: lastResume Time:" + startResumeTime + ", lastElapseTime:" + timeElapse);
        if (currentStatus == Downloads.Impl.STATUS_RUNNING) {
            LogUtils.i(TAG, "Downloads.Impl.STATUS_RUNNING: " + currentStatus);
            PrefsUtils.putLong(getContext(), "data_col_download_last_resume_time",
                    current, "collection_data");
        } else if (Downloads.Impl.isStatusInformational(currentStatus) && lastStatus == Downloads.Impl.STATUS_RUNNING) {
            LogUtils.i(TAG, "Downloads.Impl.isStatusInformational: " + currentStatus);
            PrefsUtils.putLong(getContext(), "data_col_download_time_elapse",
                    current - startResumeTime + timeElapse, "collection_data");
        }
    }

    @Override
    public void onDownloadStatusChanged(int currentStatus, int lastStatus, long current) {
        super.onDownloadStatusChanged(currentStatus, lastStatus, current);
        // The action string matches no case in handleDownloadStatusChange, so the statuses and
        // time passed in are used without change.
        handleDownloadStatusChange("download_status_changed", lastStatus, currentStatus, current);
    }

    @Override
    public void onDownloadSucceed(final UpdateInfo info, VgcUpdateInfo vgcUpdateInfo, int downloadWay, int netWork) {
        super.onDownloadSucceed(info,vgcUpdateInfo,downloadWay,netWork);
        // Only OTA results, meaning non-null info, are handled. The finish time is stored
        // synchronously for daytodldown. The speed report and the clearing of the md5 and length
        // entries then run on a pool thread.
        if (info != null) {
            PrefsUtils.putLong(getContext(), "download_finished_time",
                    System.currentTimeMillis());
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    uploadDownloadSucceed();
                    clearDownloadUrlInfo();
                }
            });
        }
    }

    @Override
    public void onDownloadFailed(final UpdateInfo info, VgcUpdateInfo versionInfo, final String url, final int httpStatus,
                                 final int downloadStatus, final String msg) {
        super.onDownloadFailed(info,versionInfo,url,httpStatus,downloadStatus,msg);
        if (info != null) {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The message is cut to 200 characters for the upload and the exception
                    // reports. The full msg is still passed to uploadMd5CheckFailedReason.
                    String subMsg = msg;
                    if (msg != null && msg.length() > 200) {
                        subMsg = msg.substring(0, 200);
                    }
                    // A downloadStatus of -1 means there is no download-manager status, so the
                    // HTTP status is reported as the failure reason instead.
                    int realStatus = downloadStatus == -1 ? httpStatus : downloadStatus;
                    upload(RequestCodec.encodeKey("dlfailed"),
                            RequestCodec.encrypt(getContext(),
                                    "upversion", info.getVersion(),
                                    "dlfreason", String.valueOf(realStatus),
                                    "ip", HttpUtils.getUrlHostIP(url),
                                    "md5", PrefsUtils.getString(getContext(), "current_download_md5", ""),
                                    "fileLength", PrefsUtils.getString(getContext(), "current_download_file_length", ""),
                                    "url", url,
                                    "dlfmsg", subMsg));
                    clearDownloadUrlInfo();
                    // Status 1000 is handled as a verification failure: md5 details go to the
                    // system log and a verify-failed exception is reported. It is compared to
                    // httpStatus, not realStatus.
                    if (httpStatus == 1000) {
                        uploadMd5CheckFailedReason(info, msg);
                        ExceptionReporter.report(getContext(), ExceptionReporter.TYPE_VERIFY_FAILED, 2, 2, 1,
                                String.valueOf(downloadStatus), url, subMsg);
                    } else if (httpStatus == 492) {
                        String extramsg;
                        if (CommonUtils.isEncryptionDaemon()) {
                            extramsg = CommonUtils.runShellWithResult("TZfFoMuTkpmFH8sqQINZHV7gpeB089JErjx/4+LLN9xNdymEqpTY3XMjV4QgZsf4sc8URp9NFc7dmVrT/t6RhPmAgeJTCvys2AF6VHvxxaNaXXZVPlwGbmlmo2dB8bFAaJFQ81zJJ8AfT3EyKnNxg2sOt3OJkLwbIf24n1EXleQTB1BKdOreNXVYQ6zLQxps4mKYz4zAkv6GYumWAAEAAkcrLs05IyEUCfYsjkuFxESg4bpPqXArymyXV3pM8xmkH6yKJwdYvdfpN0ymQCEzC3FN5r5ux6JKHdQ5cOTVEl2gYTakJKsh0L0aLtsLtEIBIcjrAVy971xiHGjQSvTHww==");
                        } else {
                            extramsg = CommonUtils.runShellWithResult("ls -all data/vivo-updater |grep com.evmerel.updater");
                        }
                        ExceptionReporter.report(getContext(), ExceptionReporter.TYPE_DOWNLOAD_FAILED, 1, 2, 1,
                                "failcode=" + httpStatus + downloadStatus, url, subMsg, extramsg);
                        if (CommonUtils.isEncryptionDaemon()) {
                            String encryptShell = "OZHkBSDMguqqj/qaTuc3Yt1dan82QQttylnkmpUgukQNfafnv4/DwE+AJXCDegkLchDbWT6hNaBOfNPKQ07kWblrh8YLb47eGHrLaOMw1kfM21qkiZqY+nVy5OIy2jx9tKjUaheYEfx6p5jmbuUoXqotFbBrjR332VUSJQfi+hhh/y3sfyGdyNZlc7heJTFxCaCZm9QIwegUhK4fECy8jqZeJtdbwsciiSekFsKzhXmyZ5qlXsECqUpB8ABZHMIr9/x18FRCRjuVwVCd7HdARpLS/czBC/SHKr6Bnqa5fnoKKfNIA7MUKRDnFAlGVEA90QjO5KMm4hahjGOVReYU/g==";
                            CommonUtils.runShell(encryptShell);
                        } else {
                            CommonUtils.runShell("rm -rf /data/vivo-updater/com.evmerel.updater");
                        }
                    } else {
                        ExceptionReporter.report(getContext(), ExceptionReporter.TYPE_DOWNLOAD_FAILED, 1, 2, 1,
                                "failcode=" + httpStatus + downloadStatus, url, subMsg);
                    }
                }
            });
        }
    }

    /**
     * msg is read as "<provided>-<calculated>". Nothing is logged when both parts are equal. A
     * message with no '-', one part, or differing parts is written to the system log with the
     * version change and the names in the OTA download directory. For example, "abc-abd" logs the
     * two hashes on separate lines.
     */
    private void uploadMd5CheckFailedReason(UpdateInfo info, String msg) {
        String[] msgs = null;
        if (msg != null && msg.contains("-")) {
            msgs = msg.split("-");
        }
        if (msgs == null || msgs.length <= 1 || !msgs[0].equals(msgs[1])) {
            // The download directory is reported as it is found: a file list with one name per
            // line, a note when listing returns null, or a note when the directory does not exist.
            File downloadInfos = new File(DownloadInfoManager.getInstance(getContext()).getDownloadDir("ota_pacakge"));
            String fileNames = "";
            if (downloadInfos.exists()) {
                String[] filePaths = downloadInfos.list();
                if (filePaths != null) {
                    for (String path : filePaths) {
                        fileNames += path + "\n";
                    }
                } else {
                    fileNames = "filePaths is null";
                }
            } else {
                fileNames = "DownloadDir is not exists";
            }
            String currentVersion = VersionUtils.getSoftVersion();
            String version = info == null ? "null" : info.getVersion();
            String uploadInfo = currentVersion + " to " + version + "\n";
            if (msg != null && msg.contains("-")) {
                uploadInfo += "Md5 provide:   " + msg.replace("-", "\nMd5 calculate: ") + "\n";
            }
            uploadInfo += fileNames;
            LogUtils.writeToLogSystem("20", uploadInfo);
        }
    }

    private void clearDownloadUrlInfo() {
        PrefsUtils.removePrefs(getContext(), "current_download_file_length");
        PrefsUtils.removePrefs(getContext(), "current_download_md5");
    }

    /**
     * Total time is the span since the last resume plus the elapse banked by
     * handleDownloadStatusChange, in milliseconds. With no stored resume time the default is now,
     * so only the banked part counts.
     */
    private void uploadDownloadSucceed() {
        long lastResume = PrefsUtils.getLong(getContext(), "data_col_download_last_resume_time",
                System.currentTimeMillis(), "collection_data");
        long timeElapse = PrefsUtils.getLong(getContext(), "data_col_download_time_elapse",
                0, "collection_data");
        long elapseTime = System.currentTimeMillis() - lastResume + timeElapse;
        long speedLevel = 3;
        UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
        // Without download info the method returns before uploading and leaves the timestamps as
        // they are.
        if (updateInfo == null) return;
        long fileLen = updateInfo.getFileLength();
        if (0 >= elapseTime) {
            LogUtils.e(TAG, "DataCollection: uploadDownloadSucceed occur an error," +
                    "the elapseTime elapseTime <= 0");
        }else{
            // Integer file length per millisecond sorts into levels: up to 1 gives 1, up to 100
            // gives 2, up to 500 gives 3, up to 1000 gives 4, and above that gives 5. For example,
            // 300,000,000 / 600,000 = 500 gives level 3. A quotient of 0 or a non-positive elapse
            // keeps the default level 3.
            long downloadSpeed = fileLen / elapseTime;
            if(0 != downloadSpeed){
                if (downloadSpeed <= 1) {
                    speedLevel = 1;
                } else if (downloadSpeed <= 100) {
                    speedLevel = 2;
                } else if (downloadSpeed <= 500) {
                    speedLevel = 3;
                } else if (downloadSpeed <= 1000) {
                    speedLevel = 4;
                } else {
                    speedLevel = 5;
                }
                LogUtils.i(TAG, "DataCollection: download succeed,version: " + updateInfo.getVersion());
            }
        }
        upload(RequestCodec.encodeKey("dlstatus"),
                RequestCodec.encrypt(getContext(), "upversion", updateInfo.getVersion(),
                        "dlnetspeed", String.valueOf(speedLevel)));
        // Both timestamps are reset to now and the banked elapse is removed for the next download.
        PrefsUtils.putLong(getContext(), "data_col_download_start_time",
                System.currentTimeMillis(), "collection_data");
        PrefsUtils.removePrefs(getContext(), "data_col_download_time_elapse", "collection_data");
        PrefsUtils.putLong(getContext(), "data_col_download_last_resume_time",
                System.currentTimeMillis(), "collection_data");
    }

    @Override
    public void onUpdateStart(final String fotaVersion, String vgcVersion, final ConstantsUtils.InstallStrategy installStrategy) {
        super.onUpdateStart(fotaVersion,vgcVersion,installStrategy);
        // The start report goes out on a pool thread and the start data is stored synchronously.
        // The upload does not read the stored values, so the order of these two calls does not
        // matter to its content.
        uploadUpdateStart(installStrategy, fotaVersion);
        recordUpdateStartInfo(installStrategy);
    }

    private void uploadUpdateStart(final ConstantsUtils.InstallStrategy installStrategy, final String fotaVesion) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                upload(RequestCodec.encodeKey("upstarttime"),
                        RequestCodec.encrypt(getContext(),
                                "method", installStrategy.toString(),
                                "targetVersion", fotaVesion));
            }
        });
    }

    @Override
    public void onActivityCreated(Class<? extends Activity> activity, Intent intent) {
        super.onActivityCreated(activity,intent);
        String name = null;
        if (activity != null) {
            name = activity.getSimpleName();
        }
        // UpdateTempActivity is never reported. A null class or intent also skips reporting.
        if (name != null && intent != null && !"UpdateTempActivity".equals(name)) {
            boolean isStartFromNotification = intent.getBooleanExtra("start_from_notification", false);
            boolean isStartFromPush = intent.getBooleanExtra("start_from_push", false);
            boolean isStartFromIntelligentInduce = intent.getBooleanExtra("start_from_intelligent_induce", false);
            boolean isSartFromSimLockerSecureInduce = intent.getBooleanExtra("start_from_sim_locker_secure_boot_induce", false);
            String action = CommonUtils.getActionOfIntent(intent);
            boolean isStartFromSettings = false;
            // Either of these two explicit start actions counts as a start from settings.
            if ("com.vivo.action.ACTION_START_UPDATEACTIVITY".equals(action)
                    || "com.evmerel.updater.action.START_UPDATERACTIVITY".equals(action)) {
                isStartFromSettings = true;
            }
            boolean isStartFromNewVersionDialog = intent.getBooleanExtra("start_from_new_version_dialog", false);
            int dialogType = intent.getIntExtra("dialog_type", 0);
            String startWay = intent.getStringExtra("start_update_activity_trigger");
            LogUtils.i(TAG,"value:" + startWay + "isStartFromNotification: " + isStartFromNotification
                    + ",isStartFromPush: " + isStartFromPush + ",isStartFromSettings: " + isStartFromSettings);
            // The first matching source wins. An explicit trigger extra comes first, then push,
            // settings, notification, the sim-locker or secure-boot prompt, the intelligent
            // prompt, the new-version dialog, and then a dialog type, for example a type named
            // REMIND gives "start_from_remind". A dialog type that does not map leaves startWay
            // null.
            if (!TextUtils.isEmpty(startWay)) {
                startWay = "start_from_" + startWay;
            } else if (isStartFromPush) {
                startWay = "start_from_push";
            } else if (isStartFromSettings) {
                startWay = "start_from_settings";
            } else if (isStartFromNotification) {
                startWay = "start_from_notification";
            } else if (isSartFromSimLockerSecureInduce) {
                startWay = "start_from_simlocker_or_secureboot_induce";
            } else if (isStartFromIntelligentInduce) {
                startWay = "start_from_intelligent_induce";
            } else if (isStartFromNewVersionDialog) {
                startWay = "start_from_new_version_dialog";
            } else if (dialogType != 0) {
                ConstantsUtils.DialogType type = ConstantsUtils.getDialogTypeFromInt(dialogType);
                if (type != null) {
                    startWay = "start_from_" + type.toString().toLowerCase();
                }
            } else {
                startWay = "others";
            }
            // Only UpdateActivity records its start way, which later check, click and activity
            // reports attach as updater_start_way. It also sends the download status, or -1 when
            // there is no manager.
            if ("UpdateActivity".equals(name)) {
                recordLastUpdateActivityStartWay(startWay);
                DownloadInfoManager info = DownloadInfoManager.getInstance(getContext());
                int status = info == null ? -1 : info.getFotaDownloadStatus();
                uploadUserAction("enter_activity",
                        name, startWay, "dlstatus", String.valueOf(status));
            } else {
                uploadUserAction("enter_activity", name, startWay,
                        "updater_start_way", getLastUpdateActivityStartWay());
            }
        }
    }

    private void recordLastUpdateActivityStartWay(String data) {
        PrefsUtils.putString(getContext(), "dc_ua_start_way", data, "collection_data");
    }

    /**
     * Returns "unknow" when UpdateActivity has not recorded a start way yet.
     */
    public String getLastUpdateActivityStartWay() {
        return PrefsUtils.getString(getContext(), "dc_ua_start_way", "unknow", "collection_data");
    }

    /**
     * Runs on a pool thread. It adds the current OTA download status, or -1 when the manager is
     * null, and passes the result to uploadUserAction, so common parameters and time since the
     * first auto check are included.
     */
    void uploadNotificationAction(final String action, final String trigger, final String value) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
                int status = manager == null ? -1 : manager.getFotaDownloadStatus();
                uploadUserAction(action, trigger, value,
                        "dlstatus", String.valueOf(status));
            }
        });
    }

    /**
     * Unlike uploadUserAction, this sends no common parameters. It sends action, target, value and
     * time since the last active OTA check stamp in the default preference file, which is 0 when
     * missing, with the WIFI network type.
     */
    private void uploadNormalAction(final String action, final String trigger, final String value) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int builderSet = -1;
                long timeToUptouch = System.currentTimeMillis();
                long firstCheckedTime = PrefsUtils.getLong(getContext(),
                        "time_stamp_of_active_first_checked", timeToUptouch);
                timeToUptouch = timeToUptouch - firstCheckedTime;
                // An OS-updater reminder also needs the OsUpdaterBean for its batch and project.
                // When the bean is null, nothing is uploaded for that reminder.
                if (DATA_NOTIFICATION_TYPE_OSUPDATER_REMAIND.equals(trigger)) {
                    OsUpdaterBean info = JoinStatusUtils.getOsUpdaterBean(getContext());
                    if (info != null) {
                        builderSet = info.getBatchNumer();
                        upload(RequestCodec.encodeKey("action"),
                                RequestCodec.encrypt(getContext(),
                                        "action", action,
                                        "target", trigger,
                                        "value", value,
                                        "timeToUptouch", String.valueOf(timeToUptouch),
                                        "betaNumer", String.valueOf(builderSet),
                                        "project", info.getProjectVersion()), ConstantsUtils.NetWorkType.WIFI);
                    }
                } else {
                    upload(RequestCodec.encodeKey("action"),
                            RequestCodec.encrypt(getContext(),
                                    "action", action,
                                    "target", trigger,
                                    "value", value,
                                    "timeToUptouch", String.valueOf(timeToUptouch)), ConstantsUtils.NetWorkType.WIFI);
                }
            }
        });
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onClickEvent(ClickEvent event) {
        String mAction = null;
        // click event ids
        switch (event.getEventId()) {
            case 4:
                mAction = "activity_click_start_download";
                break;
            case 2048:
                mAction = "activity_click_install_right_now";
                break;
            case 32:
                mAction = "activity_click_continue";
                break;
            case 16:
                mAction = "activity_click_pause";
                break;
            case 4096:
                mAction = "activity_click_install_tonight";
                break;
            case 1:
                mAction = "activity_click_download";
                break;
            case 8:
                mAction="activity_click_install";
                break;
            case 8192:
                mAction = "activity_click_smart_install";
                break;
            case 2:
                mAction = "activity_click_redownload";
                break;
            case 32768:
                mAction = "activity_scroll_log";
                break;
        }
        if (!TextUtils.isEmpty(mAction)) {
            long downEndTime = PrefsUtils.getLong(getContext(),
                    "download_finished_time", 0L);
            long toDownTime = downEndTime == 0 ?
                    -1 : (System.currentTimeMillis() - downEndTime) / (24 * 3600 * 1000);
            uploadUserAction(mAction, null, null, "updater_start_way",
                    getLastUpdateActivityStartWay(), "daytodldown", String.valueOf(toDownTime));
        }
    }

    /**
     * The varargs must be non-empty key/value pairs, or the report is dropped without notice. For
     * example, ("dlstatus", "3") adds dlstatus=3. A pair whose key is empty is skipped, and its
     * value is not sent.
     */
    private void uploadUserAction(final String action, final String trigger, final String value, final String... strings) {
        if (strings == null || strings.length == 0 || strings.length % 2 != 0) return;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String data = RequestCodec.commonParams(getContext());
                data += HttpUtils.getEncoderString("action", action);
                data += HttpUtils.getEncoderString("target", trigger);
                data += HttpUtils.getEncoderString("value", value);
                for (int i = 0; i < strings.length; i += 2) {
                    if (TextUtils.isEmpty(strings[i])) continue;
                    data += HttpUtils.getEncoderString(strings[i], strings[i + 1]);
                }
                // timeToUptouch is the time since the last active OTA check stamp in the default
                // preference file. With no stamp the default is now, so the result is 0.
                long timeToUptouch = System.currentTimeMillis();
                long firstCheckedTime = PrefsUtils.getLong(getContext(),
                        "time_stamp_of_active_first_checked", timeToUptouch);
                data += HttpUtils.getEncoderString("timeToUptouch", timeToUptouch - firstCheckedTime);
                upload(RequestCodec.encodeKey("action"),
                        RequestCodec.encrypt(getContext(), data), ConstantsUtils.NetWorkType.WIFI);
            }
        });
    }

    @Override
    public void onStaticBroadCastReceive( String action, Intent intent) {
        super.onStaticBroadCastReceive(action,intent);
        // Switching on the action needs it to be non-null. Notification click cases report only
        // when the noti_id extra matches the notice id for that action, and mismatches are
        // ignored.
        switch (action) {
            case "com.evmerel.updater.dialog.action":
                //statistics data
                String method = intent.getStringExtra("method");
                // A plain dialog action passes every dialog extra on to uploadDialogAction, with
                // -1 and false as defaults when an extra is absent.
                String newVersion = intent.getStringExtra("dialog_version");
                String autoDownload = intent.getStringExtra("auto_download");
                int index = intent.getIntExtra("time_selected", -1);
                int dialogTypeInt = intent.getIntExtra("dialog_type", 0);
                boolean isCountdown = intent.getBooleanExtra("countdown_install_at_night", false);
                boolean isAutoSelect=intent.getBooleanExtra("countdown_install_at_night_auto_select", false);
                uploadDialogAction(dialogTypeInt, method, newVersion,
                        autoDownload, index,isCountdown, isAutoSelect);
                break;
            case "new.com.bbk.updater.action.AUTO_CHECK":
                // Each auto-check broadcast sends the executive snapshot. The daily batch guards
                // itself to at most once per 24 hours.
                executiveUpload();
                dailyUpload();
                break;
            case "com.vivo.updater.action.POPPED_DIALOG":
                // The last new-version dialog version is stored so that executiveUpload can report
                // it as newVerPoped. The popup is then reported with no auto-download choice and
                // index -1.
                if (intent != null && intent.getBooleanExtra("isNewVersion", false)) {
                    PrefsUtils.putString(getContext(), "dc_new_version_dialog_poped",
                            intent.getStringExtra("dialog_version"), "collection_data");
                }
                if (intent != null) {
                    uploadDialogAction(intent.getIntExtra("dialog_type", 0),
                            intent.getStringExtra("method"),
                            intent.getStringExtra("dialog_version"),
                            "", -1, intent.getBooleanExtra("countdown_install_at_night", false), false);
                }
                break;
            case "com.vivo.updater.action.SHUT_DOWN":
                onShutDown();
                break;
            case "bbk.start.UpdateActivity":
                int value1 = intent.getIntExtra("noti_id", 0);
                if (value1 == 10001) {
                    uploadNotificationAction(DATA_ACTION_NOTIFICATION_ON_CLICK,DATA_NOTIFICATION_TYPE_NEW_VERSION, "");
                }
                break;
            case "bbk.start.UpdateActivity.SMART_SWITCH_INDUCE":
                int value2 = intent.getIntExtra("noti_id", 0);
                if (value2 == 1002) {
                    uploadNormalAction(DATA_ACTION_NOTIFICATION_ON_CLICK, DATA_NOTIIFICATION_TYPE_SMART_SWITC_INDUCE, "");
                }
                break;
            case "bbk.start.UpdateActivity.by.simlocker.secreboot.induce":
                int value3 = intent.getIntExtra("noti_id", 0);
                if (value3 == 1003) {
                    uploadNormalAction(DATA_ACTION_NOTIFICATION_ON_CLICK, DATA_NOTIIFICATION_TYPE_CANNOT_SMART_INSTALL_SIM_INDUCE, "");
                }
                break;
            case "com.evmerel.updater.action.START_SECURE_SETTINGS":
                int value4 = intent.getIntExtra("noti_id", 0);
                if (value4 == 1004) {
                    uploadNormalAction(DATA_ACTION_NOTIFICATION_ON_CLICK, DATA_NOTIIFICATION_TYPE_CLOSE_SIM_INDUCE, "");
                }
                break;
            case "com.evmerel.updater.action.notification.DOWNLOAD":
                String downloadAction = intent.getStringExtra("download_type");
                // The version comes from PrefsUtils.getUpdateInfo with true, or is empty when that
                // returns null, and it is sent as the target. Download types other than the two
                // listed are not reported.
                UpdateInfo info = PrefsUtils.getUpdateInfo(getContext(), true);
                String verson = info == null ? "" : info.getVersion();
                if ("download_and_install".equals(downloadAction)) {
                    uploadNotificationAction(DATA_ACTION_NOTIFICATION_CLICK_BACKGROUND_DOWNLOAD_AND_INSTALL,
                            verson, "");
                } else if ("just_download".equals(downloadAction)) {
                    uploadNotificationAction(DATA_ACTION_NOTIFICATION_CLICK_BACKGROUND_DOWNLOAD,
                            verson, "");
                }
                break;
            case "com.evmerel.updater.action.NOTIFICATION_DELETE":
                int noticeId1 = intent.getIntExtra("noti_id", -1);
                String ratify = null;
                // Deleting a notification is reported for four notice ids. 1100, the OS-updater
                // reminder, is not among them, so its removal is not reported.
                switch (noticeId1) {
                    case 10001:
                        ratify = DATA_NOTIFICATION_TYPE_NEW_VERSION;
                        break;
                    case 1002:
                        ratify = DATA_NOTIIFICATION_TYPE_SMART_SWITC_INDUCE;
                        break;
                    case 1003:
                        ratify = DATA_NOTIIFICATION_TYPE_CANNOT_SMART_INSTALL_SIM_INDUCE;
                        break;
                    case 1004:
                        ratify = DATA_NOTIIFICATION_TYPE_CLOSE_SIM_INDUCE;
                        break;
                }
                if (ratify != null) {
                    uploadNotificationAction(DATA_ACTION_NOTIFICATION_ON_DELETE, ratify, "");
                }
                break;
        }
    }

    private void uploadDialogAction(int dialogTypeInt, String method, String newVersion,
                                    String autoDownload, int index, boolean isCountdown, boolean isAutoSelect) {
        // Method names not listed leave mAction as an empty string, and the report is still sent.
        // The dialog type name comes from getDialogTypeFromInt, or is empty when it returns null.
        String mAction = "";
        String dialogType = "";
        ConstantsUtils.DialogType type = ConstantsUtils.getDialogTypeFromInt(dialogTypeInt);
        if (type != null) {
            dialogType = type.toString();
        }
        switch (method == null?"":method) {
            case "RemindLater":
                mAction = DATA_ACTION_DIALOG_CLICK_REMIND_LATER;
                break;
            case "InstallDirectly":
                mAction = DATA_ACTION_DIALOG_CLICK_INSTALL_RIGHTNOW;
                break;
            case "InstallAtNight":
                mAction = DATA_ACTION_DIALOG_CLICK_INSTALL_AT_NIGHT;
                break;
            case "InstallTonight":
                mAction = DATA_ACTION_DIALOG_CLICK_INSTALL_TONIGHT;
                break;
            case "ShowUpdateDetails":
                mAction = DATA_ACTION_DIALOG_CLICK_VIEW_DETAILS;
                break;
            case "just_download":
                mAction = DATA_ACTION_DIALOG_CLICK_BACKGROUND_DOWNLOAD;
                break;
            case "download_and_install":
                mAction = DATA_ACTION_DIALOG_CLICK_DOWNLOAD_AND_INSTALL;
                break;
            case "select_remind_time":
                mAction = DATA_ACTION_DIALOG_CLICK_CONFIRM;
                break;
            case "dialog_on_show":
                mAction = DATA_ACTION_DIALOG_ON_SHOW;
                break;
        }
        if (newVersion != null) {
            newVersion = newVersion.trim();
        }
        long downEndTime = PrefsUtils.getLong(getContext(),
                "download_finished_time", 0L);
        // The same whole-day count as in onDialogEvent: days since download_finished_time, or -1
        // when that is absent.
        long toDownTime = downEndTime == 0 ?
                -1 : (System.currentTimeMillis() - downEndTime) / (24 * 3600 * 1000);

        // Extra fields depend on the dialog type. Type 1003 with RemindLater adds the
        // auto-download choice. Type 1008 with "confirm" adds the chosen index. Type 1004 always
        // adds the countdown flag, and also the auto-select flag for InstallAtNight. All other
        // cases send only daytodldown.
        if (dialogTypeInt == 1003
                && "RemindLater".equals(method)){
            uploadUserAction(mAction, dialogType, newVersion, "daytodldown", String.valueOf(toDownTime),
                    "selectAutoDownload", autoDownload);
        } else if (dialogTypeInt == 1008
                && "confirm".equals(method)) {
            uploadUserAction(mAction, dialogType, newVersion, "daytodldown",
                    String.valueOf(toDownTime), "index", String.valueOf(index));
        } else if (dialogTypeInt == 1004){
            if ("InstallAtNight".equals(method)) {
                uploadUserAction(mAction, dialogType, newVersion, "daytodldown", String.valueOf(toDownTime),
                        "isCountdownInstallAtNight", String.valueOf(isCountdown),
                        "isAutoSelectInstallAtNight", String.valueOf(isAutoSelect));
            } else {
                uploadUserAction(mAction, dialogType, newVersion, "daytodldown",
                        String.valueOf(toDownTime), "isCountdownInstallAtNight", String.valueOf(isCountdown));
            }
        } else {
            uploadUserAction(mAction, dialogType, newVersion, "daytodldown", String.valueOf(toDownTime));
        }
    }

    @Override
    public void onNetworkChanged(boolean isNetworkConnected, boolean isNetworkWifi) {
        super.onNetworkChanged(isNetworkConnected,isNetworkWifi);
        // Usage time is counted before the flush, so the time spent on the previous network type
        // is added to its counter.
        refreshDataRecord(getContext(), isNetworkConnected,isNetworkWifi);
        long delay = 0;
        if (CommonUtils.isNetworkWifi(getContext())) {
            // A Wi-Fi connection delays the flush by 5000 plus 10000 times a random value in
            // [0,1), which falls between 5000 and under 15000. Mobile or no network flushes with
            // delay 0. This check queries the current network rather than using isNetworkWifi.
            delay = (long) (5000 + 5000 * 2 * Math.random());
        }
        LogUtils.i(TAG,"onNetWorkChanged, isConnected:" + isNetworkConnected + ", isWifiConnect: " + isNetworkWifi
                + " ,randomDelay=" + delay);
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                mDataStatistics.triggerDataUpload();
            }
        }, delay);
    }

    private void executiveUpload() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The global setting counts as on only when it equals 1. A missing setting reads
                // -999, which counts as off.
                boolean isIntelligentInstallSwitchOpen =
                        Settings.Global.getInt(getContext().getContentResolver(),
                                "vivo_update_intelligent_installation", -999) == 1;
                UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext())
                        .getDownloadUpdateInfo();
                String updateVersion = updateInfo == null ? "-1" : updateInfo.getVersion();
                String data = RequestCodec.commonParams(getContext());
                int uRPlan = 0;
                if (1 == Settings.System.getInt(
                        getContext().getContentResolver(), "user_experience_improve_plan", 0)) {
                    uRPlan = 1;
                }
                // The two subscriber identity fields are added only in non-export builds, and they
                // hold real values only when the user-experience setting is 1. Otherwise they are
                // sent empty.
                if (!ConstantsUtils.ISEXPORT) {
                    data += HttpUtils.getEncoderString("imsi1",
                           uRPlan == 0 ? "" : DeviceStats.getImsi(getContext(), 0));
                    data += HttpUtils.getEncoderString("imsi2",
                            uRPlan == 0 ? "" : DeviceStats.getImsi(getContext(), 1));
                }
                data += HttpUtils.getEncoderString("as", String.valueOf(DownloadInfoManager
                        .getInstance(getContext()).isAutoDownloadSwitchOn(getContext())));
                data += HttpUtils.getEncoderString("is", String.valueOf(isIntelligentInstallSwitchOpen));
                data += HttpUtils.getEncoderString("downProgress", String.valueOf(DownloadInfoManager
                        .getInstance(getContext()).getOTADownloadProgress()));
                data += HttpUtils.getEncoderString("currentInstallPlanSet", getCurrentInstallPlanSet());
                data += HttpUtils.getEncoderString("downloadingVersion", updateVersion);
                data += HttpUtils.getEncoderString("pin", String.valueOf(CommonUtils.hasSIMPinSet(getContext())));
                data += HttpUtils.getEncoderString("secureBoot",
                        String.valueOf(CommonUtils.isSecureBootOpen(getContext())));
                data += HttpUtils.getEncoderString("newVerPoped", getNewVersionPopedDialog());
                data += HttpUtils.getEncoderString("notiTimes", getNewVersionNotiTimes());
                data += HttpUtils.getEncoderString("osupdaterReminded", Settings.Global.getInt(
                        getContext().getContentResolver(), "vivo_osupdater_accept_remind", 0));
                // getStrategyTryInstallFailedReasons first resets the failure counters if the
                // strategy has changed, so the counts sent belong to the current strategy.
                data += getStrategyTryInstallFailedReasons();
                upload(RequestCodec.encodeKey("executive"),
                        RequestCodec.encrypt(getContext(), data),
                        ConstantsUtils.NetWorkType.MOBILE, 1000);
                // After the snapshot is queued, the failure counters and the new-version
                // notification count are reset, so each executive report covers only the time
                // since the previous one.
                clearDataTemp();
            }
        });
    }

    private  String getNewVersionPopedDialog() {
        return PrefsUtils.getString(getContext(), "dc_new_version_dialog_poped", "",
                "collection_data");
    }

    private String getNewVersionNotiTimes() {
        return String.valueOf(PrefsUtils.getLong(getContext(), "dc_new_version_noti_Times",
                0L, "collection_data"));
    }

    private void dailyUpload() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long current = System.currentTimeMillis();
                long lastDailyUp =
                        PrefsUtils.getLong(getContext(), "dc_last_daily_upload_time", 0L, "collection_data");
                // At most one report per 24 hours. The absolute difference also lets a clock set
                // back by more than a day send again. The time is stored before the data is built,
                // so a failure later in this run does not cause a retry the same day.
                if (Math.abs(current - lastDailyUp) < 24L * 60 * 60 * 1000) {
                    LogUtils.i(TAG, "already up today!");
                    return;
                }
                PrefsUtils.putLong(getContext(), "dc_last_daily_upload_time", current, "collection_data");
                // Network usage time is brought up to date first, so getNetUsageRecords includes
                // the time spent on the current connection.
                refreshDataRecord(getContext(), CommonUtils.isNetworkConnect(getContext()), CommonUtils.isNetworkWifi(getContext()));
                // The window starts at hour 0 and minute 0 of yesterday, but seconds and
                // milliseconds are kept. At 14:30:25 it starts at 00:00:25 yesterday and covers 24
                // hours.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);

                long startOfDay = c.getTimeInMillis();
                long dulastd = DeviceStats.getDataUsage(getContext(), startOfDay, startOfDay + 24L * 60 * 60 * 1000);
                String data = RequestCodec.commonParams(getContext());
                data += HttpUtils.getEncoderString("dulastd", dulastd);
                data += getNetUsageRecords();
                data += getCheckRecords();
                data += getSelfUpgradeTryDownloadFaildRecord();
                long lastDeviceUpTime = PrefsUtils.getLong(getContext(), "dc_last_device_upload_time", 0L, "collection_data");
                // Device identifiers are added at most once every seven days.
                if (Math.abs(current - lastDeviceUpTime) >= 60L * 60 * 24 * 7 * 1000) {
                    PrefsUtils.putLong(getContext(), "dc_last_device_upload_time", current, "collection_data");
                    data += getDevicesId();
                }
                upload(RequestCodec.encodeKey("dailyup"),
                        RequestCodec.encrypt(getContext(), data), ConstantsUtils.NetWorkType.MOBILE, 1000);
                // All three counter groups are cleared right after the upload is queued, so the
                // next daily report starts from zero.
                clearNetUsageRecords();
                clearCheckRecords();
                clearSelfUpgradeDownloadRecords();
            }
        });
    }

    private String getCurrentInstallPlanSet() {
        UpdateInfo ui = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext())
                .getVgcDownloadUpdateInfo();
        // A plan is reported only when the download has succeeded. Silent update comes first, then
        // the smart-install flag with smart install available, then the install-tonight flag.
        // Anything else gives "no_plan".
        if (ui != null && DownloadInfoManager.getInstance(getContext()).isDownloadSucceed()) {
            if (AssistantUtils.isSilentUpdate(ui.getAssistantBean())) {
                return "silent_plan";
            } else if (PrefsUtils.getBoolean(getContext(), "is_smart_install_plan_set", false,
                    "smart_install") && SmartInstallChecker.isSmartInstallAvailable(getContext(), ui, vgcUpdateInfo)) {
                return "smart_plan";
            } else if (PrefsUtils.getBoolean(getContext(), "is_install_plan_set", false)) {
                return "install_tonight_plan";
            }
        }
        return "no_plan";
    }

    public void onIntelligentInstallTryCycleFinished(final int install_id) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Sends the install id as well as common parameters with the WIFI network type, on
                // a pool thread.
                upload(RequestCodec.encodeKey("missintellinstall2"),
                        RequestCodec.encrypt(getContext(),
                                RequestCodec.commonParams(getContext()) +
                                        HttpUtils.getEncoderString("install_id", install_id)),
                        ConstantsUtils.NetWorkType.WIFI);
            }
        });
    }

    void onEnterIntelligentInstall(final int timeElapsedInSecond, final IdleTime idleTime) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A new SimpleDateFormat is created on each run because instances of that class
                // are not safe to share across threads. An idle window of 01:30 to 05:00 becomes
                // "01_30-05_00", with the idle length and the smart install id.
                SimpleDateFormat format = new SimpleDateFormat("HH_mm");
                Date start = new Date(idleTime.getStartTime());
                Date end = new Date(idleTime.getEndTime());
                String timeScope = format.format(start) + "-" + format.format(end);
                upload(RequestCodec.encodeKey("enterintellinstall"),
                        RequestCodec.encrypt(getContext(),
                                "soelapsedtime", String.valueOf(timeElapsedInSecond),
                                "tidle", timeScope,
                                "lidle", String.valueOf(idleTime.getLength()),
                                "installid", String.valueOf(PrefsUtils.getInt(getContext(),
                                        "smart_install_id", 0, "smart_install"))), ConstantsUtils.NetWorkType.WIFI);
            }
        });
    }

    @NonNull
    public UpdateStrategy getCurrentExecutingStrategy() {
        UpdateStrategy updateStrategy;
        // The first match wins: a silent-update bean gives SILENT. Otherwise, a started download
        // judges the download's own info and a missing one gives UNCERTAIN. Without a download,
        // the stored update info is judged. Smart-install availability gives INTELLIGENT,
        // otherwise NORMAL. TONIGHT, LOCAL and RECOVERY_LOCAL are never returned here.
        UpdateInfo localUpdateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
        if (localUpdateInfo != null && AssistantUtils.isSilentUpdate(localUpdateInfo.getAssistantBean())) {
            updateStrategy = UpdateStrategy.SILENT;
        } else if (DownloadInfoManager.getInstance(getContext()).isDownloadStarted()) {
            UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext()).getDownloadUpdateInfo();
            VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getVgcDownloadUpdateInfo();
            if (updateInfo == null) {
                updateStrategy = UpdateStrategy.UNCERTAIN;
            } else if (SmartInstallChecker.isSmartInstallAvailable(getContext(), updateInfo, vgcUpdateInfo)) {
                updateStrategy = UpdateStrategy.INTELLIGENT;
            } else {
                updateStrategy = UpdateStrategy.NORMAL;
            }
        } else {
            UpdateInfo fotaUpdateInfo = PrefsUtils.getUpdateInfo(getContext());
            if (fotaUpdateInfo == null) {
                updateStrategy = UpdateStrategy.UNCERTAIN;
            } else if (SmartInstallChecker.isSmartInstallAvailable(getContext(), fotaUpdateInfo,
                    PrefsUtils.getVgcUpdateInfo(getContext()))) {
                updateStrategy = UpdateStrategy.INTELLIGENT;
            } else {
                updateStrategy = UpdateStrategy.NORMAL;
            }
        }
        return updateStrategy;
    }

    private void onStrategyTryInstallFailed(boolean pinSet, boolean secureBoot, boolean powerLow,
                                            boolean tryLinit, boolean screenOffTimeLimit,
                                            boolean isDownloadRunning, boolean hasAlarm, boolean hasFlashLight) {
        LogUtils.i(TAG, "onStrategyTryInstallFailed,pin: " + pinSet + ",secureBoot" + secureBoot
                + ",lowPower: " + powerLow + ",backLimit: " + tryLinit + ",screenTimeLimit: "
                + screenOffTimeLimit + ",downloading: " + isDownloadRunning + ",alarm: " + hasAlarm
                + ",flashLight" + hasFlashLight);
        // The strategy check runs before counting, so reasons recorded under a previous strategy
        // are cleared and are not mixed with the current strategy's counts.
        checkIfNeedClearDataTemp();
        if (pinSet) addPreferenceValue("failed_reason_pin");
        if (secureBoot) addPreferenceValue("failed_reason_secure_boot");
        if (powerLow) addPreferenceValue("failed_reason_low_power");
        if (tryLinit) addPreferenceValue("failed_reason_back_limit");
        if (screenOffTimeLimit) addPreferenceValue("failed_reason_screen_off_time_limit");
        if (isDownloadRunning) addPreferenceValue("failed_reason_downloading");
        if (hasAlarm) addPreferenceValue("failed_reason_alarm");
        if (hasFlashLight) addPreferenceValue("failed_reason_flash_light");
    }

    private void checkIfNeedClearDataTemp() {
        // The stored strategy name is compared with the current one. On a change, every failure
        // counter and the notification count are cleared and the new name is stored. With nothing
        // stored, the default UNCERTAIN counts as the previous name.
        String startValue = PrefsUtils.getString(getContext(), "current_update_strategy",
                UpdateStrategy.UNCERTAIN.toString(), "collection_data");
        UpdateStrategy updateStrategy = getCurrentExecutingStrategy();
        if (!startValue.equals(updateStrategy.toString())) {
            clearDataTemp();
            PrefsUtils.putString(getContext(), "current_update_strategy",
                    updateStrategy.toString(), "collection_data");
        }
    }

    /**
     * Clears the eight failure-reason counters and the new-version notification count. It is
     * shared by the strategy-change check and by executiveUpload.
     */
    private void clearDataTemp() {
        clearPreferenceValue("failed_reason_pin");
        clearPreferenceValue("failed_reason_secure_boot");
        clearPreferenceValue("failed_reason_low_power");
        clearPreferenceValue("failed_reason_back_limit");
        clearPreferenceValue("failed_reason_screen_off_time_limit");
        clearPreferenceValue("failed_reason_downloading");
        clearPreferenceValue("failed_reason_alarm");
        clearPreferenceValue("failed_reason_flash_light");
        clearPreferenceValue("dc_new_version_noti_Times");
    }

    /**
     * Only the usage totals are cleared. The last network type and record time stay, so the next
     * refreshDataRecord goes on from the same point.
     */
    private void clearNetUsageRecords() {
        clearPreferenceValue("dc_wifi_usage_time");
        clearPreferenceValue("dc_mobile_usage_time");
    }

    /**
     * Milliseconds added up by refreshDataRecord, reported as WFTime and MBTime, and 0 when
     * missing.
     */
    private String getNetUsageRecords() {
        long wifi = PrefsUtils.getLong(getContext(), "dc_wifi_usage_time", 0, "collection_data");
        long mobile = PrefsUtils.getLong(getContext(), "dc_mobile_usage_time", 0, "collection_data");
        return HttpUtils.getEncoderString("WFTime", wifi) + HttpUtils.getEncoderString("MBTime", mobile);
    }

    private void clearCheckRecords() {
        clearPreferenceValue("dc_check_result_imei_null");
        clearPreferenceValue("dc_check_result_url_null");
        clearPreferenceValue("dc_check_result_e");
        clearPreferenceValue("dc_check_result_n");
        clearPreferenceValue("dc_check_result_request_error");
        clearPreferenceValue("dc_check_result_parse_error");
        clearPreferenceValue("dc_check_result_time_out");
        clearPreferenceValue("dc_check_result_succeed");
        clearPreferenceValue("dc_autocheck_triger_times");
        clearPreferenceValue("dc_cannot_autocheck_due_time");
        clearPreferenceValue("dc_cannot_autocheck_due_net");
        clearPreferenceValue("dc_cannot_autocheck_due_boot");
    }

    private String getCheckRecords() {
        // Each call appends one action=count pair to the text built so far. Count keys are read as
        // longs with default 0. time_out is read and cleared here, but onCheckEnd never counts it.
        String data = composeActionAndSpKey("", "imei_null",
                "dc_check_result_imei_null", 0);
        data = composeActionAndSpKey(data, "url_null", "dc_check_result_url_null", 0);
        data = composeActionAndSpKey(data, "result_e", "dc_check_result_e", 0);
        data = composeActionAndSpKey(data, "result_n", "dc_check_result_n", 0);
        data = composeActionAndSpKey(data, "request_error", "dc_check_result_request_error", 0);
        data = composeActionAndSpKey(data, "result_parse_error", "dc_check_result_parse_error", 0);
        data = composeActionAndSpKey(data, "time_out", "dc_check_result_time_out", 0);
        data = composeActionAndSpKey(data, "result_succed", "dc_check_result_succeed", 0);
        data = composeActionAndSpKey(data, "auto_triger", "dc_autocheck_triger_times", 0);
        data = composeActionAndSpKey(data, "not_check_time", "dc_cannot_autocheck_due_time", 0);
        data = composeActionAndSpKey(data, "not_check_net", "dc_cannot_autocheck_due_net", 0);
        data = composeActionAndSpKey(data, "not_check_boot", "dc_cannot_autocheck_due_boot", 0);
        return data;
    }

    private String getStrategyTryInstallFailedReasons() {
        checkIfNeedClearDataTemp();
        // The first field is the strategy name that checkIfNeedClearDataTemp just stored, followed
        // by each failure counter under a short field name.
        String data = composeActionAndSpKey("", "currentUpdateStrategy",
                "current_update_strategy", UpdateStrategy.UNCERTAIN.toString());
        data = composeActionAndSpKey(data, "tryFTPin", "failed_reason_pin", 0);
        data = composeActionAndSpKey(data, "tryFTSB", "failed_reason_secure_boot", 0);
        data = composeActionAndSpKey(data, "tryFTLP", "failed_reason_low_power", 0);
        data = composeActionAndSpKey(data, "tryFTBL", "failed_reason_back_limit", 0);
        data = composeActionAndSpKey(data, "tryFTSOTL", "failed_reason_screen_off_time_limit", 0);
        data = composeActionAndSpKey(data, "tryFTDOWNLOAD", "failed_reason_downloading", 0);
        data = composeActionAndSpKey(data, "tryFTFLASH", "failed_reason_flash_light", 0);
        data = composeActionAndSpKey(data, "tryFTALARM", "failed_reason_alarm", 0);
        return data;
    }

    /**
     * The counter stops at Long.MAX_VALUE instead of overflowing to a negative number. The read
     * and the write are separate steps with no lock, unless the caller holds one as
     * updatePrefsValues does.
     */
    private void addPreferenceValue(String key) {
        long value = PrefsUtils.getLong(getContext(), key, 0L, "collection_data");
        if (value != Long.MAX_VALUE) {
            PrefsUtils.putLong(getContext(), key, value + 1, "collection_data");
        }
    }

    /**
     * The type of the default selects the getter. An Integer default is read with getLong, so int
     * defaults work for long counters. A null or unsupported default returns "" and drops the
     * accumulated source, so callers must pass a String, Long, Integer or Boolean.
     */
    private String composeActionAndSpKey(String source, String action, String key, Object defValue) {
        if (defValue == null) {
            return "";
        }
        if (defValue instanceof String) {
            return HttpUtils.getEncoderString(source, action, PrefsUtils.getString(getContext(),
                    key, (String) defValue, "collection_data"));
        } else if (defValue instanceof Long){
            return HttpUtils.getEncoderString(source, action, PrefsUtils.getLong(getContext(),
                    key, (long)defValue, "collection_data"));
        } else if (defValue instanceof Integer) {
            return HttpUtils.getEncoderString(source, action, PrefsUtils.getLong(getContext(),
                    key, (int)defValue, "collection_data"));
        } else if (defValue instanceof Boolean) {
            return HttpUtils.getEncoderString(source, action, PrefsUtils.getBoolean(getContext(),
                    key, (boolean) defValue, "collection_data"));
        }
        return "";
    }

    private void clearPreferenceValue(String key) {
        PrefsUtils.removePrefs(getContext(), key, "collection_data");
    }

    void onDialogButtonAction(String action) {
        uploadNormalAction(action, null, null);
    }

    /**
     * Stored and uploaded by name through toString, and checkIfNeedClearDataTemp compares stored
     * names as text, so renaming a constant changes what earlier stored values match.
     */
    enum UpdateStrategy {
        INTELLIGENT,NORMAL,SILENT,TONIGHT,UNCERTAIN,LOCAL,RECOVERY_LOCAL
    }

    /**
     * Resets the counter or increments it by one while holding this instance's lock, so the read
     * and write in addPreferenceValue cannot interleave with another call to this method.
     */
    private synchronized void updatePrefsValues(boolean reset, String key){
        if(reset){
            clearPreferenceValue(key);
        }else{
            addPreferenceValue(key);
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.io)
    private void onInstallEvent(InstallEvent installEvent) {
        // install event ids
        switch(installEvent.getEventId()) {
            case 64:
                enterInstallFailedUpload("update_info_not_exit");
                break;
            case 256:
                enterInstallFailedUpload("file_not_exit");
                break;
            case 1:
                enterInstallFailedUpload("low_power");
                break;
            case 2:
                enterInstallFailedUpload("partition_unmount");
                break;
            case 128:
                enterInstallFailedUpload("md5_verify_error");
                break;
            case 16384:
                // The screen action time comes from the default preference file. Without it the
                // default 0 makes the elapsed seconds count from the epoch. The cast to int then
                // keeps only the low 32 bits.
                long screenOffTime = PrefsUtils.getLong(getContext(), "timestamp_of_screen_action", 0);
                int timeElapseu = (int) ((System.currentTimeMillis() - screenOffTime)/ DateUtils.SECOND_IN_MILLIS);
                // The idle window text from the "smart_install" file is parsed. The default
                // "unknown" is passed when none is stored, and a null result sends no report.
                IdleTime timeInterval = IdleTime.parse(PrefsUtils.getString(getContext(),
                        "using_real_idle_time", "unknown", "smart_install"));
                if (timeInterval != null) {
                    onEnterIntelligentInstall(timeElapseu, timeInterval);
                }
                break;
            case 8192:
                onIntelligentInstallTryCycleFinished(PrefsUtils.getInt(getContext(), "smart_install_id",
                        0, "smart_install"));
                break;
            case 4096:
                // The conditions that blocked the attempt arrive as "name=true" strings. Each one
                // found turns on the matching counter. A null array counts nothing and does not
                // run the strategy check either.
                String condition[] = installEvent.getDissatisfyCondition();
                if (condition != null) {
                    List<String> conditionList = Arrays.asList(condition);
                    onStrategyTryInstallFailed(conditionList.contains("pin=true"),
                            conditionList.contains("secureBoot=true"),
                            conditionList.contains("lowPower=true"),
                            conditionList.contains("backLimit=true"),
                            conditionList.contains("screenTimeLimit=true"),
                            conditionList.contains("downloading=true"),
                            conditionList.contains("alarm=true"),
                            conditionList.contains("flashLight=true"));
                }
                break;
        }
    }

    private void enterInstallFailedUpload(final String reason) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only the reason is encrypted and sent, with no common parameters or network
                // type, on a pool thread.
                upload(RequestCodec.encodeKey("enterinstallfailed"),
                        RequestCodec.encrypt(getContext(), "fr", reason));
            }
        });
    }

    private String getSelfUpgradeTryDownloadFaildRecord() {
        // The six counters are reported with the current value of UpgradeHelper.getApkCode
        // appended by the three-argument encoder.
        String data = composeActionAndSpKey("", "trySUDFNT", "dc_su_try_dl_failed_net",0);
        data = composeActionAndSpKey(data, "trySUDFMT", "dc_su_try_dl_failed_mount", 0);
        data = composeActionAndSpKey(data, "trySUDFST", "dc_su_try_dl_failed_storage", 0);
        data = composeActionAndSpKey(data, "trySUDFLP", "dc_su_try_dl_failed_bettery", 0);
        data = composeActionAndSpKey(data, "trySUDFSC", "dc_su_try_dl_failed_screen", 0);
        data = composeActionAndSpKey(data, "trySUDFDL", "dc_su_try_dl_failed_dltimes", 0);
        return HttpUtils.getEncoderString(data,"newApkCode", UpgradeHelper.getApkCode(getContext()));
    }

    /**
     * Resets the six counters that onSelfUpgradeTryDownloadFailed increments. dailyUpload calls it
     * after sending them.
     */
    public void clearSelfUpgradeDownloadRecords() {
        clearPreferenceValue("dc_su_try_dl_failed_net");
        clearPreferenceValue("dc_su_try_dl_failed_mount");
        clearPreferenceValue("dc_su_try_dl_failed_storage");
        clearPreferenceValue("dc_su_try_dl_failed_bettery");
        clearPreferenceValue("dc_su_try_dl_failed_screen");
        clearPreferenceValue("dc_su_try_dl_failed_dltimes");
    }

    public void onSelfUpgradeTryDownloadFailed(boolean isConnectNetwork,
                                               boolean isExistSdcard,
                                               boolean isStorageAvailable,
                                               boolean isConformToBatteryRule,
                                               boolean isRequireUnlocked,
                                               boolean isDlTimeover) {
        LogUtils.i(TAG, "onSelfUpgradeTryDownloadFailed,isNetSatisfied: " + isConnectNetwork
                + ",isSdcardMounted" + isExistSdcard + ",isStroageEnough: " + isStorageAvailable
                + ",isConformToBatteryRule: " + isConformToBatteryRule + ",isScreenOff: " +
                isRequireUnlocked + ",isDlTimesLimited: " + isDlTimeover);
        // Each condition that was not met adds one to its counter. The download-times limit is the
        // only flag counted when true.
        if (!isConnectNetwork) addPreferenceValue("dc_su_try_dl_failed_net");
        if (!isExistSdcard) addPreferenceValue("dc_su_try_dl_failed_mount");
        if (!isStorageAvailable) addPreferenceValue("dc_su_try_dl_failed_storage");
        if (!isConformToBatteryRule) addPreferenceValue("dc_su_try_dl_failed_bettery");
        if (!isRequireUnlocked) addPreferenceValue("dc_su_try_dl_failed_screen");
        if (isDlTimeover) addPreferenceValue("dc_su_try_dl_failed_dltimes");
    }

    /**
     * Adds an arbitrary amount, in this file the milliseconds spent on a network. It stops at
     * Long.MAX_VALUE in the same way as the single-step counter.
     */
    private void addPreferenceValue(Context context, String key, long addValue) {
        long value = PrefsUtils.getLong(context, key, 0, "collection_data");
        if (value != Long.MAX_VALUE) {
            PrefsUtils.putLong(context, key, value + addValue, "collection_data");
        }
    }

    /**
     * Charges the time since the last record to the network type that was active then, and then
     * stores the current type and time. For example, Wi-Fi recorded at 10:00 and a change at 10:20
     * adds 1,200,000 ms to Wi-Fi. The first call finds no record and adds 0. A NULL type adds
     * nothing.
     */
    private void refreshDataRecord(Context context,boolean isNetworkConnected, boolean isNetworkWifi) {
        ConstantsUtils.NetWorkType netWorkType = ConstantsUtils.NetWorkType.NULL;
        if (isNetworkConnected && isNetworkWifi) {
            netWorkType = ConstantsUtils.NetWorkType.WIFI;
        } else if (isNetworkConnected) {
            netWorkType = ConstantsUtils.NetWorkType.MOBILE;
        }
        String lastNet = PrefsUtils.getString(context,
                "dc_last_net_type", netWorkType.toString(), "collection_data");
        long now = System.currentTimeMillis();
        long timeElapse = now - PrefsUtils.getLong(
                context, "dc_last_net_record_time", now, "collection_data");
        switch (lastNet) {
            case "WIFI":
                addPreferenceValue(context, "dc_wifi_usage_time", timeElapse);
                break;
            case "MOBILE":
                addPreferenceValue(context, "dc_mobile_usage_time", timeElapse);
                break;
        }
        PrefsUtils.putString(context, "dc_last_net_type", netWorkType.toString(), "collection_data");
        PrefsUtils.putLong(context, "dc_last_net_record_time", now, "collection_data");
    }

    //设备信息上传
    private String getDevicesId() {
        // Collects the camera count and per-camera property values, system file values keyed by
        // the last part of the file path (so "/sys/lcm/lcm_id" becomes "lcm_id"), the storage
        // model and sensor versions. It encodes them as key/value pairs in HashMap iteration
        // order, which is not fixed.
        HashMap<String, Object> hashMap = new HashMap<>();
        int cameraCount = 0;
        try {
            String countStr = VersionUtils.get("persist.camera.sensor.number", "0");
            // A property that cannot be parsed or read leaves the count at 0, so no per-camera
            // entries are added.
            cameraCount = Integer.valueOf(countStr.trim());
        } catch (Exception e) {
            LogUtils.e(TAG, "get camera number exception " + e);
        }
        hashMap.put("camNum", cameraCount);
        for (int i = 0; i < cameraCount; i++) {
            putCameraDeviceDataFromProperty(hashMap, "cam" + i, "persist.camera.sensor" + i);
        }
        putDeviceDataFromFile(hashMap, "/sys/fp_id/fp_id");
        putDeviceDataFromFile(hashMap, "/sys/lcm/lcm_id");
        putDeviceDataFromFile(hashMap, "/sys/kernel/debug/fuelsummary/chgic");
        putDeviceDataFromFile(hashMap, "/sys/kernel/debug/fuelsummary/batid");
        putDeviceDataFromFile(hashMap, "/sys/kernel/debug/fuelsummary/fgid");
        putStorageProductName(hashMap);

        // The platform check in VersionUtils picks the source of sensor versions: SensorManager on
        // one branch, shell reads of sensor version files on the other. Both branches write the
        // same five keys.
        if (!VersionUtils.isMTK()) {
            putQCOMSensorDeviceVersion(hashMap);
        } else {
            putMTKSensorDeviceVersion(hashMap);
        }

        Set<String> set = hashMap.keySet();
        String deviceData = "";
        for (String key : set) {
            deviceData += HttpUtils.getEncoderString(key, hashMap.get(key));
        }
        return deviceData;
    }

    private void putCameraDeviceDataFromProperty(HashMap<String, Object> hashMap, String key, String property) {
        try {
            // Only a non-empty property value is stored, trimmed. An empty or missing property
            // adds no key for that camera.
            String data = VersionUtils.get(property, "");
            if (property != null && !TextUtils.isEmpty(data)) {
                hashMap.put(key, data.trim());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Device Property exception: " + e);
        }
    }

    private void putDeviceDataFromFile(HashMap<String, Object> hashMap, String fileName) {
        try {
            if (fileName != null) {
                // The value is stored even when the read returns an empty string, so the key is
                // always present unless an exception is thrown.
                String data = readFileByShell(fileName);
                hashMap.put(fileName.substring(fileName.lastIndexOf("/") + 1), data);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Device file exception: " + e);
        }
    }

    /**
     * Reads a file by running cat through the shell, so paths the app cannot open directly may
     * still be readable. When CommonUtils.isEncryptionDaemon() is true, an encoded command with
     * the path appended is run instead. A thrown exception leaves the result as "".
     */
    public static String readFileByShell(String filePath) {
        String ret = "";
        try {
            String command = "cat " + filePath;
            if (CommonUtils.isEncryptionDaemon()) {
                ret = CommonUtils.runShellWithResult("TJTMwUpnVDKHqpox2iUem9ozV5+8Nwrc0gwvFVBoiNxUw/+DA1S3MMuTPjlHgKq781kES1kBw+TXrc3gGSVRuBG0pfS9KIIXdeg8xIK47LdW7y4a7F0Tw7oC/BmLQjgnBKRr/GjI5Wrucb5LTw26bJzbeyRISVYQtU8VxzBXfqo57H8OJadhoZZnB1c913Ak6yijXsB45IPO3meJ7wws4P3CZ2kd7wk/sRY5bz6i9fCOTFfA+WaZ66SbOFplXfLDFjhs/Pxd6zpAafY3ZUm2zIVEfVMVhs4NpAYzlaWDVzIbChWPKAr/yGio218MlyXQuArhKbGhpFL9EDpCQMJf/Q==?" + filePath);
            } else {
                ret = CommonUtils.runShellWithResult(command);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "*** ERROR *** Here is what I know: " + e);
        }
        return ret.trim();
    }

    private void putQCOMSensorDeviceVersion(HashMap<String, Object> hashMap) {
        try {
            // The extra proximity type is preferred. Only when getProxA returns -1 is the standard
            // proximity sensor's version used. Sensors that are absent add no key, and any
            // exception ends collection at that point.
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            //近距离传感器(距离)
            int proxA = getProxA(sm);
            if (proxA == -1) {
                Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximity != null) {
                    hashMap.put("proximityVer", proximity.getVersion());
                }
            } else {
                hashMap.put("proximityVer", proxA);
            }
            //环境光传感器
            Sensor light = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (light != null) {
                hashMap.put("lightVer", light.getVersion());
            }
            //加速度传感器
            Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc != null) {
                hashMap.put("accVer", acc.getVersion());
            }
            //磁场传感器
            Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mag != null) {
                hashMap.put("magVer", mag.getVersion());
            }
            //陀螺仪
            Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyro != null) {
                hashMap.put("gyroVer", gyro.getVersion());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "readSensorId exception!" + e);
        }
    }


    private void putMTKSensorDeviceVersion(HashMap<String, Object> hashMap) {
        try {
            if (hashMap != null) {
                //近距离传感器(距离)
                String proximity = readFileByShell("/sys/devices/virtual/sensor/m_ps_misc/psversion");
                hashMap.put("proximityVer", proximity);
                //环境光传感器
                String light = readFileByShell("/sys/devices/virtual/sensor/m_als_misc/alsversion");
                hashMap.put("lightVer", light);
                //加速度传感器
                String acc = readFileByShell("/sys/devices/virtual/sensor/m_acc_misc/accversion");
                hashMap.put("accVer", acc);
                //磁场传感器
                String mag = readFileByShell("/sys/devices/virtual/sensor/m_mag_misc/magversion");
                hashMap.put("magVer", mag);
                //陀螺仪
                String gyro = readFileByShell("/sys/devices/virtual/sensor/m_gyro_misc/gyroversion");
                hashMap.put("gyroVer", gyro);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Device file exception: " + e);
        }
    }

    private int getProxA(SensorManager sm) {
        // Returns -1 when the sensor type is absent or the lookup throws, which tells the caller
        // to fall back to the standard proximity sensor.
        int ver = -1;
        try {
            Sensor proximityA = sm.getDefaultSensor(TYPE_PROXIMITY_A);
            if (proximityA != null) {
                ver = proximityA.getVersion();
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "proxA get exception: " + e);
        }
        return ver;
    }

    private void putStorageProductName(HashMap<String, Object> hashMap) {
        String storageName = getStorageName();
        // Only a non-empty name is stored, trimmed, under "storage".
        if (hashMap != null && !TextUtils.isEmpty(storageName)) {
            hashMap.put("storage", storageName.trim());
        }
    }

    public static String getStorageName() {
        String name = "";
        // On Android P or later, unless the product solution property equals the excluded value,
        // the storage model is read by reflection from FtDeviceInfo, trying getUFSModel and then
        // getEmmcName. Otherwise it is read from the sda model file and then the mmcblk0 name
        // file. Failures leave the result empty.
        if (APIVersionUtils.isOverAndroidP() && !"SAMSUNG".equals(VersionUtils.getPropProductSolution())) {
            try {
                name = (String) ReflectUtils.invokeDeclaredStaticMethod("android.util.FtDeviceInfo", "getUFSModel");
                if (TextUtils.isEmpty(name)) {
                    name = (String) ReflectUtils.invokeDeclaredStaticMethod("android.util.FtDeviceInfo", "getEmmcName");
                }
            } catch (Exception e) {
                LogUtils.i(TAG, "get emmcid faild");
            }
        } else {
            name = IOUtils.readFile("/sys/block/sda/device/model");
            if (TextUtils.isEmpty(name)) {
                name = IOUtils.readFile("/sys/block/mmcblk0/device/name");
            }
        }
        return name;
    }
}
