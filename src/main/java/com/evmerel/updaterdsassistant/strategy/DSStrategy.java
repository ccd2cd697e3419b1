/*
 * Records over-the-air update telemetry (check results, downloads, installs, dialogs,
 * notifications, activity launches, boot and shutdown) and queues it as encoded parameter strings
 * for later upload. Callbacks inherited from BaseStrategy, RxBus subscribers and the static
 * broadcasts registered at setup all lead into the onDsCoAndUp overloads. On the DataWorker
 * thread, the core overload builds a parameter string chosen by a numeric type and hands it, with
 * a network type, to a DataUploadStrategy. Counters and timestamps kept in the "collection_data"
 * preferences file link events across time: they are added to the daily and executive reports,
 * then cleared. onAppFeatureSetUp must run before any other callback because it creates the
 * uploader and registers the listeners.
 */
package com.evmerel.updaterdsassistant.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Downloads;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.local.activity.LocalUpgradeActivity;
import com.evmerel.local.activity.PackageCopyActivity;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.trialversion.trialversion.activity.TrialVersionActivity;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.codemanagement.ComponentManagerUtils;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.NotificationEvent;
import com.evmerel.updater.selfupgrade.SelfUpgradeUtils;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.ConstantsUtils.DialogType;
import com.evmerel.updater.utils.ConstantsUtils.NetWorkType;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.DataWorker;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.evmerel.updaterdsassistant.dispatch.ReportDispatcher;
import com.vivo.netstats.DataUsageUtils;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each report type has its own set of parameters. Types 1 to 9 come from download and install
 * callbacks, 100 and 101 from the periodic auto-check broadcast, 200 and 201 from boot and
 * shutdown, and 300 to 302 from UI actions and install gating. Most counters are incremented in
 * one callback and read and cleared in a later report, so a key name must match in both places.
 */
public class DSStrategy extends BaseStrategy {

    /**
     * Stays null until onAppFeatureSetUp creates it. Every upload overload and both upload
     * triggers (screen off and network change) dereference it, so no report can be queued before
     * setup.
     */
    private DataUploadStrategy uploader;

    @Override
    public boolean onAppFeatureSetUp() {
        uploader = new DataUploadStrategy(getContext());
        // Registering with RxBus is what delivers DialogEvent, NotificationEvent, ClickEvent and
        // InstallEvent to the private @Subscribe methods below. Without it, those handlers never
        // run.
        RxBus.getInstance().register(this);
        // Each action registered here has a matching case in onStaticBroadCastReceive. Adding a
        // case there without registering its action here leaves that case unreachable.
        registerStaticBroadcast("com.evmerel.updater.dialog.action");
        registerStaticBroadcast("new.com.bbk.updater.action.AUTO_CHECK");
        registerStaticBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        registerStaticBroadcast("com.evmerel.updater.action.notification.DOWNLOAD");
        registerStaticBroadcast("com.evmerel.updater.action.NOTIFICATION_DELETE");
        registerStaticBroadcast("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK");
        registerStaticBroadcast("com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NIGHT_CLICK");
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onScreenOff() {
        // Turning the screen off is one of the two points where queued records are flushed. The
        // other is a network change.
        uploader.triggerUpload();
        return super.onScreenOff();
    }

    /**
     * Shorthand for reports that take the base URL with target instead of the common parameters.
     */
    private synchronized void onDsCoAndUp(final int type, final String reportAction, final String... extra) {
        onDsCoAndUp(false, type, reportAction, extra);
    }

    /**
     * The varargs are read as flat key/value pairs. For example, ("action", "check_result",
     * "target", "MANUL") becomes a map of two entries.
     */
    private synchronized void onDsCoAndUp(final boolean isNeedDefaultUrl, final int type, final String reportAction, final String... extra) {
        Map<String, String> extraInfo = new HashMap<String, String>();

        int total = (extra != null) ? extra.length : 0;
        if (total > 0) {
            // The bound extra.length - 2 drops a trailing key that has no value. With ("a", "1",
            // "b"), only a=1 is kept.
            for (int i = 0; i <= extra.length - 2; i += 2) {
                String key = extra[i];
                String value = extra[i + 1];
                // A pair with a null or empty key is skipped. A null value is still stored under
                // its key.
                if (!TextUtils.isEmpty(key)) {
                    extraInfo.put(key, value);
                }
            }
        }
        // Every caller reaches the core overload with isNeedUp true, so these reports are always
        // posted.
        onDsCoAndUp(type, reportAction, isNeedDefaultUrl, true, extraInfo);
    }

    /**
     * Used when the caller has already built the map, as uploadDialogAction does. This overload
     * selects the base URL with target.
     */
    private synchronized void onDsCoAndUp(final int type,
                                          final String reportAction,
                                          final Map<String, String> extra) {
        onDsCoAndUp(type, reportAction, false, true, extra);
    }

    /**
     * Core builder. The synchronized modifier only covers posting the task. The preference reads
     * and writes inside the Runnable run later on the DataWorker thread, so they see the state at
     * run time, not at call time.
     */
    private synchronized void onDsCoAndUp(final int type,
                                          final String reportAction,
                                          final boolean isNeedDefaultUrl,
                                          final boolean isNeedUp,
                                          final Map<String, String> extra) {
        LogUtils.d("Updater/strategy/DSStrategy", "on Ds: " + reportAction);
        // The log line is written before this check, so suppressed reports are still visible in
        // the log.
        if (!isNeedUp) {
            return;
        }
        DataWorker.getInstance().postData(new Runnable() {
            @Override
            public void run() {
                Map<String, String> extraInfo = extra;
                StringBuilder sb = new StringBuilder();
                // WIFI is the default. Most types switch to MOBILE. Types 300, 301 and 302, and
                // types with no case (such as 1302 from onInstallEvent), keep WIFI.
                NetWorkType uploadType = NetWorkType.WIFI;
                long curTime = System.currentTimeMillis();
                switch (type) {
                    case 1:
                        uploadType = NetWorkType.MOBILE;
                        break;
                    // Download failure. It reports the md5 and file length saved for the current
                    // download. The download IP is added only when the caller passed a non-empty
                    // "url" entry.
                    case 2: {
                        sb.append(HttpUtils.getEncoderString("md5",
                                PrefsUtils.getString(getContext(), "current_download_md5", "")));
                        sb.append(HttpUtils.getEncoderString("fileLength",
                                PrefsUtils.getString(getContext(), "current_download_file_length", "")));
                        if (extraInfo != null && extraInfo.size() > 0 && !TextUtils.isEmpty(extraInfo.get("url"))) {
                            sb.append(HttpUtils.getEncoderString("ip",
                                    PrefsUtils.getString(getContext(), "current_download_ip", "")));
                        }
                        uploadType = NetWorkType.MOBILE;
                        // Only the length and md5 keys are removed here. The IP key is left in
                        // place.
                        clearDownloadUrlInfo();
                        // A failure reason of "1000" is never sent to ReportDispatcher. Other
                        // reasons are classified by the substrings of dlfmsg.
                        if (extraInfo != null && extraInfo.size() > 0 && !"1000".equals(extraInfo.get("dlfreason"))) {
                            String msg = extraInfo.get("dlfmsg");
                            if (msg != null) {
                                // The order of the branches decides the class. "IOException:
                                // timeout" matches the first branch and is only logged. "redir
                                // error" gets sub-code 2, any other IOException gets 1, a message
                                // of exactly "404" gets 3, and anything else gets 4.
                                if (msg.contains("SSLHandshakeException") || msg.contains("UnknownHostException") || msg.contains("SocketTimeoutException") || msg.contains("ConnectException") || msg.contains("Connection reset by peer") || msg.contains("Software caused connection abort") || msg.contains("timeout")) {
                                    LogUtils.d("Updater/strategy/DSStrategy", "SSLHandshakeException");
                                } else if (msg.contains("redir error")) {
                                    ReportDispatcher.getInstance().report(getContext(), 2, 2, "failcode=" + extraInfo.get("dlfreason"), "url=" + extraInfo.get("url"), "errmsg=" + extraInfo.get("dlfmsg"));
                                } else if (msg.contains("IOException")) {
                                    ReportDispatcher.getInstance().report(getContext(), 2, 1, "failcode=" + extraInfo.get("dlfreason"), "url=" + extraInfo.get("url"), "errmsg=" + extraInfo.get("dlfmsg"));
                                } else if ("404".equals(msg)) {
                                    ReportDispatcher.getInstance().report(getContext(), 2, 3, "failcode=" + extraInfo.get("dlfreason"), "url=" + extraInfo.get("url"), "errmsg=" + extraInfo.get("dlfmsg"));
                                } else {
                                    ReportDispatcher.getInstance().report(getContext(), 2, 4, "failcode=" + extraInfo.get("dlfreason"), "url=" + extraInfo.get("url"), "errmsg=" + extraInfo.get("dlfmsg"));
                                }
                            }
                        }
                        break;
                    }
                    // Download success. The elapsed time is the stored active elapse plus the time
                    // since the last resume. If no resume time is stored, the default of now makes
                    // the second part zero.
                    case 3: {
                        long startTime = PrefsUtils.getLong(getContext(), "data_col_download_last_resume_time", System.currentTimeMillis(), "collection_data");
                        long dlElapse = PrefsUtils.getLong(getContext(), "data_col_download_time_elapse", 0L, "collection_data");
                        long elapseTime = System.currentTimeMillis() - startTime + dlElapse;
                        UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                        // Returning here posts no report and keeps the timing keys, so the next
                        // success still measures from the old start.
                        if (updateInfo == null) {
                            return;
                        }
                        int netSpeed;
                        // A non-positive elapse cannot give a rate, so the middle bucket 3 is
                        // used.
                        if (0L >= elapseTime) {
                            LogUtils.e("Updater/strategy/DSStrategy", "DataCollection: uploadDownloadSucceed occur an error,the elapseTime elapseTime <= 0");
                            netSpeed = 3;
                        } else {
                            // Integer division of file length by elapsed milliseconds. For
                            // example, 2,000,000,000 / 4,000,000 = 500 falls in bucket 3. The
                            // buckets are 1 (≤1), 2 (≤100), 3 (≤500), 4 (≤1000) and 5 (above
                            // 1000). A quotient of zero also maps to 3.
                            long totalSpeed = updateInfo.getFileLength() / elapseTime;
                            if (totalSpeed != 0L) {
                                if (totalSpeed <= 1L) {
                                    netSpeed = 1;
                                } else if (totalSpeed <= 100L) {
                                    netSpeed = 2;
                                } else if (totalSpeed <= 500L) {
                                    netSpeed = 3;
                                } else if (totalSpeed <= 1000L) {
                                    netSpeed = 4;
                                } else {
                                    netSpeed = 5;
                                }
                                LogUtils.i("Updater/strategy/DSStrategy", "DataCollection: download succeed,version: " + updateInfo.getVersion());
                            } else {
                                netSpeed = 3;
                            }
                        }

                        sb.append(HttpUtils.getEncoderString("upversion", updateInfo.getVersion()));
                        sb.append(HttpUtils.getEncoderString("dlnetspeed", netSpeed));
                        uploadType = NetWorkType.MOBILE;
                        // Both stamps are reset to now and the saved elapse is removed after a
                        // success, so the next download measures from a clean start.
                        PrefsUtils.putLong(getContext(), "data_col_download_start_time", System.currentTimeMillis(), "collection_data");
                        PrefsUtils.removePrefs(getContext(), "data_col_download_time_elapse", "collection_data");
                        PrefsUtils.putLong(getContext(), "data_col_download_last_resume_time", System.currentTimeMillis(), "collection_data");
                        clearDownloadUrlInfo();
                        break;
                    }
                    // Update failure. The install way and strategy saved at update start are
                    // cleared afterwards, so the next update starts from defaults.
                    case 4:
                        sb.append(HttpUtils.getEncoderString("updateWay", PrefsUtils.getString(getContext(), "last_version_install_way",
                                "UNCERTAIN", "collection_data")));
                        // is_ab is looked up from the update info stored under the failed version,
                        // which the caller passed as "upversion".
                        sb.append(HttpUtils.getEncoderString("is_ab", InstallUtils.isAbUpdate(PrefsUtils.getUpdateInfo(getContext(), extraInfo.get("upversion")), null)));
                        clearUpdateStartInfo();
                        uploadType = NetWorkType.MOBILE;
                        break;
                    // Update success. is_ab is looked up under the current software version, which
                    // after a successful update is the version just installed.
                    case 5: {
                        boolean isAbInstall = InstallUtils.isAbUpdate(PrefsUtils.getUpdateInfo(getContext(), VersionUtils.getSoftVersion()), null);
                        sb.append(HttpUtils.getEncoderString("updateStrategy", PrefsUtils.getString(getContext(), "last_version_update_strategy",
                                "UNCERTAIN", "collection_data")));
                        sb.append(HttpUtils.getEncoderString("updateWay", PrefsUtils.getString(getContext(), "last_version_install_way",
                                "UNKNOWN", "collection_data")));
                        // The battery difference and the elapsed time in
                        // calculateUpdateAllStepsTimeElapse both read keys that
                        // clearUpdateStartInfo removes a few lines later, so they must be read
                        // first.
                        sb.append(HttpUtils.getEncoderString("ubatterydiff", getUpdaterBatteryDiff()));
                        sb.append(HttpUtils.getEncoderString("is_ab", isAbInstall));
                        sb.append("&");
                        sb.append(calculateUpdateAllStepsTimeElapse(5, isAbInstall));
                        uploadType = NetWorkType.MOBILE;
                        clearUpdateStartInfo();
                        // The finish stamp is removed from the default preferences file, not from
                        // collection_data. Type 300 and uploadDialogAction read it there.
                        PrefsUtils.removePrefs(getContext(), "download_finished_time");
                        break;
                    }
                    // Update start. recordUpdateStartInfo saves the start time, method, strategy
                    // and battery level that type 5 or type 4 read later. Without a "method"
                    // entry, nothing is recorded.
                    case 6:
                        if (extraInfo != null && extraInfo.size() > 0 && !TextUtils.isEmpty(extraInfo.get("method"))) {
                            recordUpdateStartInfo(extraInfo.get("method"));
                            sb.append(HttpUtils.getEncoderString("is_ab", InstallUtils.isAbUpdate(PrefsUtils.getUpdateInfo(getContext(), extraInfo.get("targetVersion")), null)));
                        }
                        uploadType = NetWorkType.MOBILE;
                        break;
                    case 7:
                        uploadType = NetWorkType.MOBILE;
                        break;
                    // Install-package success. isAbInstall is passed as true, and the note type is
                    // not 5, so only the per-step times from the recovery travel file are added,
                    // with no overall update time.
                    case 8:
                        uploadType = NetWorkType.MOBILE;
                        sb.append("&");
                        sb.append(calculateUpdateAllStepsTimeElapse(8, true));
                        break;
                    case 9:
                        uploadType = NetWorkType.MOBILE;
                        break;
                    // Executive report, sent with the daily report on each auto-check broadcast.
                    // The intelligent-installation global setting counts as enabled only when it
                    // equals 1. A missing setting reads as -999, which means false.
                    case 100: {
                        final boolean updateEnabled = Settings.Global.getInt(getContext().getContentResolver(), "vivo_update_intelligent_installation", -999) == 1;
                        final UpdateInfo availableUpdate = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                        // "-1" stands for "nothing downloading", both here and in case 302.
                        final String downloadingVersion = availableUpdate == null ? "-1" : availableUpdate.getVersion();
                        // The SIM identifiers are added only when ConstantsUtils.ISEXPORT is
                        // false.
                        if (!ConstantsUtils.ISEXPORT) {
                            sb.append(HttpUtils.getEncoderString("imsi1", DataUsageUtils.getImsiBySlot(getContext(), 0)));
                            sb.append(HttpUtils.getEncoderString("imsi2", DataUsageUtils.getImsiBySlot(getContext(), 1)));
                        }
                        sb.append(HttpUtils.getEncoderString("as", String.valueOf(DownloadInfoManager.getInstance(getContext()).isAutoDownloadEnabled(getContext()))));
                        sb.append(HttpUtils.getEncoderString("is", String.valueOf(updateEnabled)));
                        sb.append(HttpUtils.getEncoderString("downProgress", String.valueOf(DownloadInfoManager.getInstance(getContext()).getFotaProgress())));
                        sb.append(HttpUtils.getEncoderString("currentInstallPlanSet", getCurrentInstallPlanSet()));
                        sb.append(HttpUtils.getEncoderString("downloadingVersion", downloadingVersion));
                        sb.append(HttpUtils.getEncoderString("isTrialVersion", availableUpdate != null && availableUpdate.isTrialVersion()));
                        sb.append(HttpUtils.getEncoderString("pin", String.valueOf(CommonUtils.hasSIMPinSet(getContext()))));
                        sb.append(HttpUtils.getEncoderString("secureBoot", String.valueOf(CommonUtils.isSecureBootOpen(getContext()))));
                        sb.append(HttpUtils.getEncoderString("newVerPoped", getNewVersionPopedDialog()));
                        sb.append(HttpUtils.getEncoderString("notiTimes", getNewVersionNotiTimes()));
                        sb.append(HttpUtils.getEncoderString("osupdaterReminded", Settings.Global.getInt(getContext().getContentResolver(), "vivo_osupdater_accept_remind", 0)));
                        sb.append(HttpUtils.getEncoderString("closed_beta_remind", CommonUtils.getIntFromSettings(getContext(), "vivo_closed_beta_accept_remind", 0)));
                        // This call may clear the failure counters first, if the executing
                        // strategy has changed since they were recorded.
                        sb.append(getStrategyTryInstallFailedReasons());
                        sb.append(DataCollectionUtils.buildInstallStatusParams(getContext()));
                        uploadType = NetWorkType.MOBILE;
                        // After the counters are sent, the failure-reason counters and the
                        // new-version notification count are reset, so each executive report
                        // covers only the time since the previous one.
                        clearDataTemp();
                        break;
                    }
                    case 101: {
                        // Allows at most one daily report per ONE_DAY_TIME. Math.abs also blocks a
                        // report when the stored stamp is ahead of the clock by less than a day.
                        // For example, with the clock set back two hours, the report is still
                        // skipped.
                        if (Math.abs(curTime - PrefsUtils.getLong(getContext(), "dc_last_daily_upload_time", 0L, "collection_data")) < ConstantsUtils.ONE_DAY_TIME) {
                            LogUtils.i("Updater/strategy/DSStrategy", "already up today!");
                            return;
                        }
                        // The stamp is written before the report is built, so a report that fails
                        // later in this task still counts as today's.
                        PrefsUtils.putLong(getContext(), "dc_last_daily_upload_time", curTime, "collection_data");

                        // Adds the time on the current connection to the Wi-Fi or mobile usage
                        // counters, so getNetUsageRecords below includes time up to now.
                        refreshDataRecord(getContext(), CommonUtils.isNetworkConnect(getContext()),
                                CommonUtils.isNetworkWifi(getContext()));

                        // Only the hour and minute are reset. At 14:23:45.678, the window starts
                        // yesterday at 00:00:45.678 and covers the following 86,400,000 ms, which
                        // is 24 hours.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        calendar.add(Calendar.DATE, -1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        //获取昨天0点0分的毫秒数
                        long yesterdayStart = calendar.getTimeInMillis();
                        sb.append(HttpUtils.getEncoderString("dulastd", DataUsageUtils.getTotalSimBytes(getContext(), yesterdayStart, 86400000L + yesterdayStart)));
                        sb.append(HttpUtils.getEncoderString("selfuid", getContext().getApplicationContext().getApplicationInfo().uid));
                        sb.append(HttpUtils.getEncoderString("v_mode", DataCollectionUtils.getVerityMode()));
                        sb.append(getNetUsageRecords());
                        sb.append(getCheckRecords());
                        sb.append(getSelfUpgradeTryDownloadFailedRecord());
                        sb.append(getInduceFailedOfTemRecords());
                        sb.append(getAbInstallAutoPauseRecords(getContext()));

                        // Device hardware identifiers are added at most once per 604,800,000 ms,
                        // which is seven days, tracked by their own stamp.
                        if (Math.abs(curTime - PrefsUtils.getLong(getContext(), "dc_last_device_upload_time", 0L, "collection_data")) >= 604800000L) {
                            PrefsUtils.putLong(getContext(), "dc_last_device_upload_time", curTime, "collection_data");
                            sb.append(getDevicesId());
                        }

                        uploadType = NetWorkType.MOBILE;
                        // Each counter read above is cleared only after the string holding it has
                        // been built, so the next daily report starts from zero.
                        clearNetUsageRecords();
                        clearCheckRecords();
                        clearSelfUpgradeDownloadRecords();
                        clearInduceFailedOfTemRecords();
                        clearAbInstallAutoPauseRecords(getContext());
                        break;
                    }
                    // Boot report. tToShut is the time from the stamp saved in onShutdown to now.
                    // When no stamp exists, the default of curTime makes it 0.
                    case 200: {
                        long elapsed = curTime - PrefsUtils.getLong(getContext(), "dc_shut_down_time", curTime, "collection_data");
                        sb.append(HttpUtils.getEncoderString("action", "boot_completed"));
                        sb.append(getDevicesId());
                        sb.append(DataCollectionUtils.buildInstallStatusParams(getContext()));
                        sb.append(HttpUtils.getEncoderString("v_mode", DataCollectionUtils.getVerityMode()));
                        sb.append(HttpUtils.getEncoderString("tToShut", elapsed));
                        sb.append(HttpUtils.getEncoderString("vmflag", IOUtils.readFileByLine(ConstantsUtils.RECOVERY_PATH + "/last_ota_vflag")));
                        uploadType = NetWorkType.MOBILE;
                        break;
                    }
                    // Shutdown report. timeToInSucc is in seconds: the time since the A/B install
                    // success reported by InstallUtils.
                    case 201: {
                        sb.append(HttpUtils.getEncoderString("action", "shutdown"));
                        sb.append(DataCollectionUtils.buildInstallStatusParams(getContext()));

                        //记录截止升级的时间
                        final long installSucceedTime = InstallUtils.getAbInstallSucceedTime(getContext());
                        final long timeToInSucc = (curTime - installSucceedTime) / 1000L;
                        sb.append(HttpUtils.getEncoderString("timeToInSucc", timeToInSucc));

                        uploadType = NetWorkType.MOBILE;

                        if (InstallUtils.isVirtualAbEnabled()
                                && AbUpdateManager.getInstance(getContext()).isUpdateReadyToApply()) {
                            final long startTime2 = PrefsUtils.getLong(getContext(), "update_start_time", 0L, "collection_data");
                        }
                        //处理下载状态的记录
                        handleDownloadStatusChange();
                        break;
                    }
                    // UI action report. timeToUptouch uses the active first-check stamp in the
                    // default preferences file. If that stamp is absent, the default of now gives
                    // about 0.
                    case 300: {
                        sb.append(HttpUtils.getEncoderString("timeToUptouch",
                                System.currentTimeMillis() - PrefsUtils.getLong(
                                        getContext(),
                                        "time_stamp_of_active_first_checked",
                                        System.currentTimeMillis()
                                ))
                        );
                        DownloadInfoManager manager = DownloadInfoManager.getInstance(getContext());
                        int status = manager != null ? manager.getFotaStatus() : -1;
                        sb.append(HttpUtils.getEncoderString("dlstatus", status));

                        // daytodldown is whole days since the download finished, or -1 if no
                        // finish time is stored. A finish 3.5 days ago reports 3.
                        if (manager.isFinished(status)) {
                            long downloadFinishedTime = PrefsUtils.getLong(getContext(), "download_finished_time",
                                    0L);
                            sb.append(HttpUtils.getEncoderString("daytodldown", downloadFinishedTime != 0L ? (System.currentTimeMillis() - downloadFinishedTime) / 86400000L : -1L));
                        }
                        sb.append(DataCollectionUtils.buildInstallStatusParams(getContext()));
                        // The public beta batch and project are added only to reports about the
                        // noti_osupdater_remind notification.
                        if (extraInfo != null && extraInfo.size() > 0
                                && "noti_osupdater_remind".equals(extraInfo.get("target"))) {
                            PublicBetaInfo publicBetaInfo = TrialInfoManager.getInstance().getPublicBetaInfo();
                            if (publicBetaInfo != null && publicBetaInfo.getBetaInfo() != null) {
                                sb.append(HttpUtils.getEncoderString("betaNumer", String.valueOf(publicBetaInfo.getBetaInfo().getBatchNumber())));
                                sb.append(HttpUtils.getEncoderString("project", publicBetaInfo.getBetaInfo().getProjectVersion()));
                            }
                        }
                        uploadType = NetWorkType.WIFI;
                        break;
                    }
                    // Reports minutes since boot from SystemClock.elapsedRealtime. With
                    // onUserPresent, this gives the screen-on time after smart install.
                    case 301:
                        sb.append(HttpUtils.getEncoderString("soelapsedtime", String.valueOf(SystemClock.elapsedRealtime() / 60000L)));
                        sb.append(HttpUtils.getEncoderString("targetVersion", VersionUtils.getSoftVersion()));
                        uploadType = NetWorkType.WIFI;
                        break;
                    case 302: {
                        UpdateInfo tmp = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                        String targetVersion = tmp == null ? "-1" : tmp.getVersion();
                        sb.append(HttpUtils.getEncoderString("targetVersion", targetVersion));
                        uploadType = NetWorkType.WIFI;
                        break;
                    }
                    default:
                        break;
                }

                // The flag selects which shared parameter block is appended: the common parameters
                // or the base URL with target. An "&" goes before it only when type-specific text
                // already exists.
                if (isNeedDefaultUrl) {
                    if (!TextUtils.isEmpty(sb.toString())) {
                        sb.append("&");
                    }
                    sb.append(DataCollectionUtils.getCommonParams(getContext()));
                } else {
                    if (!TextUtils.isEmpty(sb.toString())) {
                        sb.append("&");
                    }
                    sb.append(DataCollectionUtils.getBaseUrlWithTarget(getContext()));
                }
                // Caller entries are added after the shared block. A key that matches a
                // type-specific one is therefore sent twice, not replaced.
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    sb.append(HttpUtils.getEncoderString(entry.getKey(), entry.getValue()));
                }

                // Nothing is queued when shouldExportCollection is false. reportAction becomes the
                // collection URL, and the upload type selects which network the record waits for.
                if (!TextUtils.isEmpty(sb.toString()) &&
                        DataCollectionUtils.shouldExportCollection(getContext())) {
                    upload(DataCollectionUtils.buildCollectionUrl(reportAction),
                            DataCollectionUtils.buildParamsUrl(getContext(), sb.toString()),
                            uploadType);
                }
            }
        });
    }

    /**
     * These overloads only forward to the uploader. The synchronized modifier serializes access to
     * uploader between this object's threads.
     */
    private synchronized void upload(String url, String param) {
        uploader.recordData(url, param);
    }

    private synchronized void upload(String url, String param, NetWorkType type) {
        uploader.recordData(url, param, type);
    }

    private synchronized void upload(String url, String param, NetWorkType type, int dsDataType) {
        uploader.recordData(url, param, type, dsDataType);
    }

    /**
     * The uptouch report and first-check stamp require a non-null OTA package. The new-version
     * notification counter is reset whenever an OTA update is needed, even if ota is null.
     */
    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 ota, UpdateInfo2 trial, boolean isOtaNeeded, boolean isNoSpaceForOta, boolean isNewApkNeeded, boolean isNewRomUpdaterNeeded, boolean isTrialNeeded, boolean isNoSpaceForTrial) {
        if(ota != null && isOtaNeeded){
            // "ota_pacakge" is spelled the same way in all of this file's methods. Changing it in
            // one place breaks the key lookups in the others.
            upTouchDsRecord("ota_pacakge", ota.getVersion(), ota.isActivePackage());
            recordPackageFirstCheckedTime("ota_pacakge",ota.isActivePackage());
        }
        if(isOtaNeeded){
            clearPreferenceValue("dc_new_version_noti_Times");
        }
        return super.onNewUpdatePackageChecked(ota, trial, isOtaNeeded, isNoSpaceForOta, isNewApkNeeded, isNewRomUpdaterNeeded, isTrialNeeded, isNoSpaceForTrial);
    }

    /**
     * Writes the current time to one of four keys in the default preferences file, chosen by
     * package type and whether the check was active. Each call overwrites the stored value, and an
     * unknown package type writes nothing.
     */
    private void recordPackageFirstCheckedTime(String packageType, boolean isActivePackage){
        String timeStampSp = null;
        if("ota_pacakge".equals(packageType)){
            timeStampSp = isActivePackage ? "time_stamp_of_active_first_checked" : "time_stamp_of_passive_first_checked";
        }else if("vgc_package".equals(packageType)){
            timeStampSp = isActivePackage ? "time_stamp_of_active_first_checked_vgc" : "time_stamp_of_passive_first_checked_vgc";
        }
        if (timeStampSp != null) {
            PrefsUtils.putLong(getContext(), timeStampSp, System.currentTimeMillis());
        }
    }

    /**
     * Returns the stored stamp for the same four keys. An unknown package type or a missing key
     * returns the current time, so an elapsed time computed from the result is about zero.
     */
    public long getPackageFirstCheckedTime(String packageType, boolean isActivePackage){
        String timeStampSp = null;
        if("ota_pacakge".equals(packageType)){
            timeStampSp = isActivePackage ? "time_stamp_of_active_first_checked" : "time_stamp_of_passive_first_checked";
        }else if("vgc_package".equals(packageType)){
            timeStampSp = isActivePackage ? "time_stamp_of_active_first_checked_vgc" : "time_stamp_of_passive_first_checked_vgc";
        }
        if (timeStampSp != null) {
            return PrefsUtils.getLong(getContext(), timeStampSp, System.currentTimeMillis());
        }
        return System.currentTimeMillis();
    }

    @Override
    public boolean onBootComplete() {
        onDsCoAndUp(200, "action");
        return super.onBootComplete();
    }

    @Override
    public boolean onShutdown() {
        // Type 201 is only posted here, and its task does not read the shutdown stamp. The stamp
        // written next is read by the type 200 report at the following boot.
        onDsCoAndUp(201, "action");
        PrefsUtils.putLong(getContext(), "dc_shut_down_time", System.currentTimeMillis(), "collection_data");
        return super.onShutdown();
    }

    @Override
    public boolean onUserPresent(boolean isSysLocked) {
        // The smart-install timestamp is a marker that smart install was entered. Removing it
        // means only the first user-present event after entry reports type 301.
        long timestamp = PrefsUtils.getLong(getContext(), "timestamp_of_enter_smart_install", -1L, "smart_install");
        if (timestamp != -1L) {
            ComponentManagerUtils.updateScreenRecorderState(getContext());
            PrefsUtils.removePrefs(getContext(), "timestamp_of_enter_smart_install", "smart_install");
            if (DataCollectionUtils.shouldExportCollection(getContext())) {
                // This Runnable only posts another task, because onDsCoAndUp posts its own work.
                // The report is therefore built one hop later on the same worker.
                DataWorker.getInstance().postData(new Runnable() {
                    @Override
                    public void run() {
                        onDsCoAndUp(301, "wufintelinstall");
                    }
                });
            }
        }

        return super.onUserPresent(isSysLocked);
    }

    @Override
    public boolean onCheckEnd(int trigeType, boolean isCheckSucceed, UpdateInfo2 otaUpdateInfo, UpdateInfo2 vgcUpdateInfo, UpdateInfo2 virtualUpdateInfo, UpdateInfo2 trialUpdateInfo, UpdateInfo2 romUpdateInfo, UpdateInfo2 vgcTrialInfo, String msg, BaseFrameUtils.CheckTrigeType checkTrigeType) {
        // Each of the seven known result strings increments its own counter, and getCheckRecords
        // reports them all in the daily report. Any other message is not counted.
        switch (msg) {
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
            case "result_parse_error":
                addPreferenceValue("dc_check_result_parse_error");
                break;
            case "request_error":
                addPreferenceValue("dc_check_result_request_error");
                break;
            case "result_succed":
                addPreferenceValue("dc_check_result_succeed");
                break;
            default:
        }

        // A check-result action report is sent only while the main update activity is shown, and
        // never for checks triggered by auto download or download verification.
        if (CommonUtils.isUpdaterMainActivity(getContext()) && BaseFrameUtils.CheckTrigeType.AUTO_DOWNLOAD != checkTrigeType && BaseFrameUtils.CheckTrigeType.DOWNLOAD_VERIFY!= checkTrigeType) {
            onDsCoAndUp(300, "action",
                    "action", "check_result",
                    "target", "MANUL",
                    "value", msg,
                    "updater_start_way", getLastUpdateActivityStartWay());//使用getLastUpdateActivityStartWay()获取
        }

        return super.onCheckEnd(trigeType, isCheckSucceed, otaUpdateInfo, vgcUpdateInfo, virtualUpdateInfo, trialUpdateInfo, romUpdateInfo, vgcTrialInfo, msg, checkTrigeType);
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    private void onDialogEvent(DialogEvent event) {
        if (event == null) {
            return;
        }
        int eventId = event.getEventId();
        DialogType dialogType = event.getDialogType();
        // A null dialog type becomes an empty target string.
        String dialogTypeString = dialogType == null ? "" : dialogType.toString();
        String dialogVersion = event.getDialogVersion();
        String action;
        // Only the event ids listed get an action name. Any other id returns here, before the
        // export check, and sends nothing.
        switch (eventId) {
            case DialogEvent.DIALOG_ON_SHOW:
                action = "dialog_on_show";
                break;
            case DialogEvent.DIALOG_CLICK_INSTALL_NOW:
                action = "dialog_click_install_right_now";
                break;
            case DialogEvent.DIALOG_CLICK_INSTALL_TONIGHT:
                action = "dialog_click_install_tonight";
                break;
            case DialogEvent.DIALOG_CLICK_CANCEL:
                action = "dialog_click_later";
                break;
            case DialogEvent.DIALOG_CLICK_COUNT_OVER:
                action = "dialog_count_over";
                break;
            case DialogEvent.SMART_INSTALL_SWITCH_INDUCE_CLICK_OPEN:
                action = "dialog_click_open_sis";
                break;
            case DialogEvent.DIALOG_CLICK_NO_OPEN_SMART_SWITCH:
                action = "dialog_click_not_open_sis";
                break;
            case DialogEvent.DIALOG_CLICK_YES_SMART_INSTALL_CLOSE:
                action = "dialog_click_yes_sis_close";
                break;
            case DialogEvent.DIALOG_CLICK_NO_SMART_INSTALL_CLOSE:
                action = "dialog_click_no_sis_close";
                break;
            case DialogEvent.DIALOG_CLICK_YES_AUTO_DOWNLOAD_CLOSE:
                action = "dialog_click_yes_ads_close";
                break;
            case DialogEvent.DIALOG_CLICK_NO_AUTO_DOWNLOAD_CLOSE:
                action = "dialog_click_no_ads_close";
                break;
            case DialogEvent.DIALOG_CLICK_SETTINGS_SMART_INSTALL_OPEN:
                action = "dialog_click_set_sis_open";
                break;
            case DialogEvent.DIALOG_CLICK_NO_SMART_INSTALL_OPEN:
                action = "dialog_click_no_sis_open";
                break;
            case DialogEvent.DIALOG_CLICK_POSITIVE_OPEN_SMART_SWITCH_INDUCE:
                action = "dialog_click_yes_open_sis";
                break;
            case DialogEvent.DIALOG_CLICK_NEGATIVE_OPEN_SMART_SWITCH_INDUCE:
                action = "dialog_click_no_open_sis";
                break;
            case DialogEvent.DIALOG_CLICK_OPEN_AUTO_DOWNLOAD_SWITCH_INDUCE:
                action = "dialog_click_open_ads_induce";
                break;
            case DialogEvent.DIALOG_CLICK_NO_AUTO_DOWNLOAD_SWITCH_INDUCE:
                action = "dialog_click_no_ads_induce";
                break;
            case DialogEvent.DIALOG_CLICK_POSITIVE_INCOMPATIBLE_WARNING:
                action = "dialog_click_positive_incompatible_warning";
                break;
            case DialogEvent.DIALOG_CLICK_CANCEL_INCOMPATIBLE_WARNING:
                action = "dialog_click_cancel_incompatible_warning";
                break;
            case DialogEvent.DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_DELETE_PACKAGE:
                action = "dialog_abspace_click_delete";
                break;
            case DialogEvent.DIALOG_CLICK_AB_SPACE_NOT_ENOUGH_CLEAN_NOW:
                action = "dialog_abspace_click_clean";
                break;
            default:
                return;
        }

        if (DataCollectionUtils.shouldExportCollection(getContext())) {
            // The incompatible-apps warning also reports the config version and, when the list is
            // not empty, the list's size and the order numbers of its apps.
            if (DialogType.ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING == dialogType) {
                UpdateInfo info = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
                if (info == null) {
                    // Falls back to the last saved update info when nothing is downloaded. If both
                    // are null, the warning is reported with no app data.
                    info = PrefsUtils.getUpdateInfo(getContext());
                }
                if (info == null) {
                    onDsCoAndUp(300, "action",
                            "action", action,
                            "target", dialogTypeString,
                            "value", dialogVersion);
                } else {
                    List<AppInfo> deleteList = Configs.IncompatibleAppsConfig.getIncompatibleAppList(getContext(),
                            info.getArdVer(), 0L, true);
                    if (deleteList == null || deleteList.size() <= 0) {
                        onDsCoAndUp(300, "action",
                                "action", action,
                                "target", dialogTypeString,
                                "value", dialogVersion,
                                "appConfigVer", Configs.IncompatibleAppsConfig.getConfigVersion());
                        //添加配置文件版本 appConfigVer
                    } else {
                        StringBuilder builder = new StringBuilder();
                        if (deleteList != null && deleteList.size() > 0) {
                            // App orders are joined with a trailing underscore. Orders 3 and 7
                            // produce "3_7_".
                            for (AppInfo info1 : deleteList) {
                                builder.append(info1.getOrder());
                                builder.append("_");
                            }
                        }
                        onDsCoAndUp(300, "action",
                                "action", action,
                                "target", dialogTypeString,
                                "value", dialogVersion,
                                "incompatibleNum", String.valueOf(deleteList.size()),
                                "appNo", builder.toString(),
                                "appConfigVer", Configs.IncompatibleAppsConfig.getConfigVersion());
                        //添加配置文件版本 appConfigVer
                    }
                }
            } else {
                onDsCoAndUp(300, "action",
                        "action", action,
                        "target", dialogTypeString,
                        "value", dialogVersion);
            }

        }
    }

    /**
     * 通知展示时上报
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onNotificationEvent(NotificationEvent event) {
        if (event == null) {
            return;
        }
        // Only NOTIFICATION_ON_NOTICE is handled. Each known notice id maps to a target name, and
        // unknown ids send nothing.
        switch (event.getEventId()) {
            case NotificationEvent.NOTIFICATION_ON_NOTICE:
                String target = null;
                int noticeId = event.getNoticeId();

                switch (noticeId) {
                    case 10001:
                        // This count is read by getNewVersionNotiTimes in the executive report. It
                        // is reset by clearDataTemp and whenever a new OTA package is needed.
                        DataCollectionUtils.incrementPrefCounter(getContext(), "dc_new_version_noti_Times");
                        target = "noti_new_version";
                        break;
                    case 1002:
                        target = "noti_smart_switch_induce";
                        break;
                    case 1003:
                        target = "noti_cannot_smart_intall_sim";
                        break;
                    case 1004:
                        target = "noti_close_sim_induce";
                        break;
                    case 1102:
                        target = "noti_osupdater_remind";
                        break;
                    case 1100:
                        target = "closed_beta_to_be_open";
                        break;
                    case 1101:
                        target = "closed_beta_opening";
                        break;
                    default:
                        break;
                }


                if (target != null) {
                    if (DataCollectionUtils.shouldExportCollection(getContext())) {
                        // Both helpers send the same type 300 payload. The button count is
                        // reported as the value.
                        if (target.equals("noti_new_version")) {
                            uploadNotificationAction("noti_on_show", target,
                                    String.valueOf(event.getButtonNumber()));
                        } else {
                            uploadNormalAction("noti_on_show", target,
                                    String.valueOf(event.getButtonNumber()));
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 脏数据控制
     */
    private void upTouchDsRecord(final String packageType, final String targetVersion, final boolean isActivePackage) {
        DataWorker.getInstance().postData(new Runnable() {
            @Override
            public void run() {
                if (!DataCollectionUtils.shouldExportCollection(getContext())) {
                    return;
                }
                String activeVersion = null, passiveVersion = null;
                if ("ota_pacakge".equals(packageType)) {
                    activeVersion = "data_col_auto_update_version";
                    passiveVersion = "data_col_manual_update_version";
                } else if ("vgc_package".equals(packageType)) {
                    activeVersion = "data_col_active_version_vgc";
                    passiveVersion = "data_col_passive_version_vgc";
                }

                //过滤重复上报脏数据
                if (activeVersion != null) {
                    String recordAutoVersion = PrefsUtils.getString(getContext(), activeVersion
                            , "", "collection_data");
                    String recordManualVersion = PrefsUtils.getString(getContext(), passiveVersion
                            , "", "collection_data");

                    // Only the matching active or passive key is updated. A version first seen
                    // passively and later actively is still found in the passive key and ignored.
                    if (!targetVersion.equals(recordAutoVersion) && !targetVersion.equals(recordManualVersion)) {
                        LogUtils.d("Updater/strategy/DSStrategy", packageType + " up touch, ver: " + targetVersion + ",active: " + isActivePackage);
                        // Type 1 adds no parameters of its own, only the MOBILE upload type. The
                        // package type and version come from the pairs.
                        onDsCoAndUp(1, "uptouch", "pkt",
                                packageType, "upversion", targetVersion);
                        // The collection_data file is named in this put, like the two reads
                        // above.
                        PrefsUtils.putString(getContext(), isActivePackage ? activeVersion : passiveVersion, targetVersion, "collection_data");
                    } else {
                        LogUtils.d("Updater/strategy/DSStrategy", packageType + " ver: " + targetVersion + " has been uped, ignore");
                    }
                }
            }
        });
    }



    @Override
    public boolean onInstallPackageSucceed(String pkType, String targetVersion, String memo, BaseFrameUtils.InstallStrategy installStrategy) {
        // uphelper is added only when the A/B info carries non-empty helper data. isfull is an
        // empty string when no A/B info exists.
        AbUpdateInfo abUpdateInfo = AbUpdateManager.getInstance(getContext()).queryAbUpdateInfo();
        if(abUpdateInfo != null && !TextUtils.isEmpty(abUpdateInfo.getHelperDsData())){
            // Type 8 adds the per-step install times from the recovery travel file. The first
            // argument true selects the common parameters instead of the target-based base URL.
            onDsCoAndUp(true, 8, "pkinsucceed",
                    "inMethod", installStrategy.toString(),
                    "targetVersion", targetVersion,
                    "pkType",pkType,
                    "uphelper", abUpdateInfo.getHelperDsData(),
                    "isfull",String.valueOf(abUpdateInfo.isFull()));
        }else{
            onDsCoAndUp(true, 8, "pkinsucceed",
                    "inMethod", installStrategy.toString(),
                    "targetVersion", targetVersion,
                    "pkType",pkType,
                    "isfull", abUpdateInfo != null ? String.valueOf(abUpdateInfo.isFull()) : "");
        }
        return super.onInstallPackageSucceed(pkType, targetVersion, memo, installStrategy);
    }

    @Override
    public boolean onInstallPackageFailed(String pkType, String targetVersion, String memo, int failCode, BaseFrameUtils.InstallStrategy installStrategy) {

        AbUpdateInfo abUpdateInfo = AbUpdateManager.getInstance(getContext()).queryAbUpdateInfo();
        if(abUpdateInfo != null && !TextUtils.isEmpty(abUpdateInfo.getHelperDsData())){
            // Same layout as the success report, under type 9. The fail code is sent as text, and
            // isfull is not included.
            onDsCoAndUp(true, 9, "pkinfailed",
                    "inMethod", installStrategy.toString(),
                    "targetVersion", targetVersion,
                    "failReason", String.valueOf(failCode),
                    "pkType", pkType,
                    "uphelper", abUpdateInfo.getHelperDsData());
        }else {
            onDsCoAndUp(true, 9, "pkinfailed",
                    "inMethod", installStrategy.toString(),
                    "targetVersion", targetVersion,
                    "failReason", String.valueOf(failCode),
                    "pkType", pkType);
        }
        return super.onInstallPackageFailed(pkType, targetVersion, memo, failCode, installStrategy);
    }

    @Override
    public boolean onSystemUpdateStart(String pkgType, String pkgVersion, String checkResult, BaseFrameUtils.UpdateMethod updateMethod) {
        // Type 6 saves the start time, install way, strategy and battery level. Types 5 and 4
        // report these and then clear them at update success or failure.
        onDsCoAndUp(6, "upstarttime",
                "method", DataCollectionUtils.getUpdateStrategy(pkgType, updateMethod),
                "targetVersion", pkgVersion,
                "inMethod", InstallUtils.getInstallStrategy(getContext()),
                "upMethod", updateMethod.toString());
        return super.onSystemUpdateStart(pkgType, pkgVersion, checkResult, updateMethod);
    }

    @Override
    public boolean onSystemUpdateSucceed(String pkgType, BaseFrameUtils.UpdateMethod updateMethod) {
        AbUpdateInfo abUpdateInfo = AbUpdateManager.getInstance(getContext()).queryAbUpdateInfo();
        if(abUpdateInfo != null && !TextUtils.isEmpty(abUpdateInfo.getHelperDsData())){
            // lastVersion comes from the "last_version_two" key in the default preferences file.
            // The report's is_ab and timing fields come from type 5 processing.
            onDsCoAndUp(5, "insstatus",
                    "lastVersion", PrefsUtils.getString(getContext(), "last_version_two", ""),
                    "method", DataCollectionUtils.getUpdateStrategy(pkgType, updateMethod),
                    "inMethod", InstallUtils.getInstallStrategy(getContext()),
                    "upMethod", updateMethod.toString(),
                    "uphelper",abUpdateInfo.getHelperDsData(),
                    "isfull", String.valueOf(abUpdateInfo.isFull()));
        }else{
            onDsCoAndUp(5, "insstatus",
                    "lastVersion", PrefsUtils.getString(getContext(), "last_version_two", ""),
                    "method", DataCollectionUtils.getUpdateStrategy(pkgType, updateMethod),
                    "inMethod", InstallUtils.getInstallStrategy(getContext()),
                    "upMethod", updateMethod.toString(),
                    "isfull", abUpdateInfo != null ? String.valueOf(abUpdateInfo.isFull()): "");
        }
        return super.onSystemUpdateSucceed(pkgType, updateMethod);
    }

    @Override
    public boolean onSystemUpdateFailed(String pkgType, String pkgVersion, String checkResult, String msg, BaseFrameUtils.UpdateMethod updateMethod) {

        // Failures with an empty package version send no report. The super call still runs.
        if (!TextUtils.isEmpty(pkgVersion)) {
            AbUpdateInfo abUpdateInfo = AbUpdateManager.getInstance(getContext()).queryAbUpdateInfo();
            if(abUpdateInfo != null && !TextUtils.isEmpty(abUpdateInfo.getHelperDsData())){
                onDsCoAndUp(4, "upfailed",
                        "upversion", pkgVersion,
                        "upfreason", msg,
                        "uphelper", abUpdateInfo.getHelperDsData());
            }else{
                onDsCoAndUp(4, "upfailed",
                        "upversion", pkgVersion,
                        "upfreason", msg);
            }
        }

        return super.onSystemUpdateFailed(pkgType, pkgVersion, checkResult, msg, updateMethod);
    }


    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> downloadList) {
        // Only configs tagged "ota_pacakge" are tracked. For each one, the download start and
        // last-resume stamps are reset to now, so the type 3 elapse counts from this start.
        for (UpdateConfig config : downloadList){
            if(config != null && "ota_pacakge".equals(config.getTag())){
                PrefsUtils.putLong(getContext(), "data_col_download_start_time",
                        System.currentTimeMillis(), "collection_data");
                PrefsUtils.putLong(getContext(), "data_col_download_last_resume_time",
                        System.currentTimeMillis(), "collection_data");

                // The record has the form "version_channel_time" and grows by "_channel_time" each
                // time the same version starts again. For example, "1.2_0_1000" becomes
                // "1.2_0_1000_1_2000". A different version replaces it, and a null update info
                // leaves it unchanged.
                String prefs = PrefsUtils.getString(getContext(), "download_time_record_ffpm", "");
                UpdateInfo2 info = config.getUpdateInfo();
                if(!(prefs != null && info != null &&
                        prefs.startsWith(info.getVersion()))){
                    if(info != null){
                        PrefsUtils.putString(getContext(), "download_time_record_ffpm",
                                info.getVersion()
                                        + "_" + config.getChannel()
                                        + "_" + System.currentTimeMillis());
                    }
                }else {
                    //处理同一版本下载后
                    if(prefs.length() > 10000){
                        // Once the record passes 10,000 characters, it restarts from the bare
                        // version before the new segment is appended.
                        prefs = info.getVersion();
                    }

                    PrefsUtils.putString(getContext(), "download_time_record_ffpm",
                            prefs + "_" + config.getChannel()
                                    + "_" + System.currentTimeMillis());
                }
            }
        }

        return super.onDownloadStart(downloadList);

    }

    /**
     * Reads per-step install times from the recovery "last_travel" file, one step per line, with
     * fields separated by '|'. The field order depends on whether virtual A/B is enabled.
     */
    private String calculateUpdateAllStepsTimeElapse(int noteType, boolean isAbInstall) {
        String fileTravel = ConstantsUtils.RECOVERY_PATH + "/last_travel";
        boolean interrupted = false;
        long totalInstallElapse = 0;

        String ret = "";
        try {
            String fileContent = IOUtils.readFile(fileTravel);
            LogUtils.i("Updater/strategy/DSStrategy", "last_travel:" + fileContent);
            StringBuilder params = new StringBuilder();
            if (!TextUtils.isEmpty(fileContent)) {
                fileContent = fileContent.trim();
                // The file was trimmed first, so trailing newlines leave no empty last entry.
                for (String line : fileContent.split("\n")) {
                    line = line.trim();
                    String[] info = line.split("\\|");
                    if (InstallUtils.isVirtualAbEnabled()) {
                        // Virtual A/B lines read name|elapse|flag. For example, "verify|120|0" and
                        // "install|300|1" report verify=120 and install=300, mark the install as
                        // interrupted, and total 420.
                        params.append(HttpUtils.getEncoderString(info[0], Long.parseLong(info[1])));
                        if (!"0".equals(info[2])) {
                            interrupted = true;
                        }
                        totalInstallElapse += Long.parseLong(info[1]);
                    } else {
                        // Other lines read elapse|name, the reverse order.
                        params.append(HttpUtils.getEncoderString(info[1], Long.parseLong(info[0])));
                    }
                }
            }
            if (interrupted) {
                params.append(HttpUtils.getEncoderString("ab_in_interrupted", interrupted));
            }
            // Only type 5 adds updateElapseTime. For A/B installs it also adds the step total: 600
            // s since update start plus 420 gives 1020.
            if (noteType == 5) {
                long updateElapseTime = getUpdateElapseTime();
                params.append(HttpUtils.getEncoderString("updateElapseTime", isAbInstall ? String.valueOf(updateElapseTime + totalInstallElapse) : String.valueOf(updateElapseTime)));
            }
            // ret is assigned only after the loop, so a malformed line makes the whole method
            // return "" instead of a partial result.
            ret = params.toString();
            LogUtils.i("Updater/strategy/DSStrategy", "ret: " + ret);
        } catch (Exception e) {
            LogUtils.i("Updater/strategy/DSStrategy", "calculateUpdateAllStepsTimeElapse", e);
        }
        // The result is cut to 1024 characters before it is added to the report.
        if (ret.length() > 1024) {
            return ret.substring(0, 1024);
        }
        return ret;
    }

    /**
     * target is the method string from DataCollectionUtils.getUpdateStrategy. Local installs are
     * recorded as the LOCAL strategy, and all others as the strategy currently executing.
     */
    private void recordUpdateStartInfo(String target) {
        //开始准备升级，记录系统当前时间
        PrefsUtils.putLong(getContext(), "update_start_time", System.currentTimeMillis(), "collection_data");
        PrefsUtils.putString(getContext(), "last_version_install_way", target.toString(), "collection_data");
        if (target.equals(ConstantsUtils.InstallStrategy.INSTALL_LOCAL.toString())) {
            PrefsUtils.putString(getContext(), "last_version_update_strategy"
                    , UpdateStrategy.LOCAL.toString(), "collection_data");
        } else {
            PrefsUtils.putString(getContext(), "last_version_update_strategy"
                    , getCurrentExecutingStrategy().toString(), "collection_data");
        }

        // The battery level at update start is stored so that getUpdaterBatteryDiff can report the
        // change at success.
        PrefsUtils.putInt(getContext(), "dc_last_battery_on_install_start"
                , CommonUtils.getElectricQuantity(getContext()), "collection_data");
    }

    /**
     * Removes exactly the four keys written by recordUpdateStartInfo.
     */
    private void clearUpdateStartInfo() {
        PrefsUtils.removePrefs(getContext(), "update_start_time", "collection_data");
        PrefsUtils.removePrefs(getContext(), "last_version_install_way", "collection_data");
        PrefsUtils.removePrefs(getContext(), "last_version_update_strategy", "collection_data");
        PrefsUtils.removePrefs(getContext(), "dc_last_battery_on_install_start", "collection_data");
    }

    /**
     * Returns seconds since update_start_time. If the key is absent, the default of 0 makes the
     * result the current time in seconds.
     */
    private long getUpdateElapseTime() {
        long startTime = PrefsUtils.getLong(getContext(), "update_start_time", 0L, "collection_data");
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    /**
     * Returns the battery level now minus the level stored at update start: 80 then 65 gives -15.
     * If nothing was stored, the default is the current level, so the result is 0.
     */
    private int getUpdaterBatteryDiff() {
        int currentQuenty = CommonUtils.getElectricQuantity(getContext());
        int lastQuenty = PrefsUtils.getInt(getContext(),
                "dc_last_battery_on_install_start", currentQuenty, "collection_data");
        return currentQuenty - lastQuenty;
    }

    private void handleDownloadStatusChange() {
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(getContext());
        // Accounts only for a download still active at shutdown. A paused download has already
        // stored its active time.
        if (!downloadInfoManager.isDownloading(downloadInfoManager.queryFotaStatus())) {
            LogUtils.i("Updater/strategy/DSStrategy", "download status has been paused already, return!");
            return;
        }
        long current = System.currentTimeMillis();
        // The status pair is fixed: running (192) to pending (190). Pending is in the 1xx range,
        // so the branch below always runs and adds the time since the last resume to the stored
        // elapse.
        int tmpStatus = 192;
        int currentStatus = 190;
        String change = "lastStatus: " + Downloads.Impl.statusToString(tmpStatus) + ", currentStatus: " + Downloads.Impl.statusToString(currentStatus);
        LogUtils.i("Updater/strategy/DSStrategy", "Download status changed!\n" + change);
        long startTime = PrefsUtils.getLong(getContext(), "data_col_download_last_resume_time", current, "collection_data");
        long lastElapseTime = PrefsUtils.getLong(getContext(), "data_col_download_time_elapse", 0L, "collection_data");
        LogUtils.i("Updater/strategy/DSStrategy", "DataCollection: before change: lastResume Time:" + startTime + ", lastElapseTime:" + lastElapseTime);
        if (Downloads.Impl.isStatusInformational(currentStatus)) { //10x: start/resume to download
            LogUtils.i("Updater/strategy/DSStrategy", "Downloads.Impl.isStatusInformational: " + currentStatus);
            // Example: resumed at 1,000 s, shut down at 1,600 s, with 200 s stored before, gives
            // 800 s.
            PrefsUtils.putLong(getContext(), "data_col_download_time_elapse", current - startTime + lastElapseTime, "collection_data");
        }
    }

    @Override
    public boolean onDownloadSucceed(UpdateInfo2 downloadInfo, UpdateInfo2 otaInfo, int rebootStatus, int reasonCode) {
        if(downloadInfo != null){
            // The finish time is written with apply, outside collection_data. uploadDialogAction
            // and type 300 read it for days since the download finished.
            PrefsUtils.putLongApply(getContext(), "download_finished_time", System.currentTimeMillis());
            onDsCoAndUp(3, "dlstatus");
        }
        return super.onDownloadSucceed(downloadInfo, otaInfo, rebootStatus, reasonCode);
    }

    @Override
    public boolean onDownloadFailed(UpdateInfo2 updateInfo, UpdateInfo2 otaUpdateInfo, String errorMsg, int rebootStatus, int reasonCode, String memo) {
        if (updateInfo != null){
            // dlfmsg is cut to 200 characters. errorMsg travels as "url", which type 2 uses to
            // decide whether to add the download IP. When reasonCode is -1, rebootStatus is
            // reported as the reason.
            onDsCoAndUp(2, "dlfailed",
                    "dlfmsg", (memo != null && memo.length() > 200 ? memo.substring(0, 200) : memo),
                    "url", errorMsg,
                    "dlfreason", String.valueOf(reasonCode == -1 ? rebootStatus : reasonCode),
                    "upversion", updateInfo.getVersion());
        }
        return super.onDownloadFailed(updateInfo, otaUpdateInfo, errorMsg, rebootStatus, reasonCode, memo);
    }


    /**
     * The "current_download_ip" key is not removed here.
     */
    private void clearDownloadUrlInfo() {
        PrefsUtils.removePrefs(getContext(), "current_download_file_length");
        PrefsUtils.removePrefs(getContext(), "current_download_md5");
    }

    @Override
    public boolean onInStallPackageStart(String pkType, String targetVersion, String memo, BaseFrameUtils.InstallStrategy installStrategy) {
        // Type 7 only sets the MOBILE upload type. The common parameters are used because the
        // first argument is true.
        onDsCoAndUp(true, 7, "pkinstart",
                "inMethod", installStrategy.toString(),
                "targetVersion", targetVersion,
                "pkType", pkType);
        return super.onInStallPackageStart(pkType, targetVersion, memo, installStrategy);
    }

    @Override
    public boolean onActivityCreated(Class<? extends Activity> activityClass, Intent intent) {
        // Without a class or an intent, nothing is reported and false is returned without calling
        // super.
        String clz = activityClass != null ? activityClass.getSimpleName() : null;
        if (clz != null && intent != null) {

            String value = "";
            //点击进入UpdateActivity
            if (UpdateActivity.class == activityClass) {
                String trigger = CommonUtils.getIntentStringExtra(intent, "start_update_activity_trigger");
                LogUtils.i("Updater/strategy/DSStrategy", "value:" + trigger);
                // An explicit trigger extra takes precedence. Otherwise the flags are checked in
                // order: push, settings action, notification, SIM-lock or secure-boot induce,
                // intelligent induce, new-version dialog, dialog type, and finally the raw trigger
                // extra or "others". For example, push and notification together give
                // "start_from_push".
                if (!TextUtils.isEmpty(trigger)) {
                    value = "start_from_" + trigger;
                } else {
                    boolean isStartFromNotification = CommonUtils.getIntentBooleanExtra(intent, "start_from_notification", false);
                    boolean isStartFromPush = CommonUtils.getIntentBooleanExtra(intent, "start_from_push", false);
                    boolean isStartFromIntelligent = CommonUtils.getIntentBooleanExtra(intent, "start_from_intelligent_induce", false);
                    boolean isStartFromSimLock = CommonUtils.getIntentBooleanExtra(intent, "start_from_sim_locker_secure_boot_induce", false);
                    boolean isStartFromSettings = "com.vivo.action.ACTION_START_UPDATEACTIVITY".equals(CommonUtils.getActionOfIntent(intent))
                            || "com.evmerel.updater.action.START_UPDATERACTIVITY".equals(CommonUtils.getActionOfIntent(intent));
                    boolean isStartFromNewVersionDialog = intent.getBooleanExtra("start_from_new_version_dialog", false);
                    int dialogType = intent.getIntExtra("dialog_type", 0);
                    LogUtils.i("Updater/strategy/DSStrategy", "isStartFromNotification: " + isStartFromNotification + ",isStartFromPush: " + isStartFromPush + ",isStartFromSettings: " + isStartFromSettings);
                    if (isStartFromPush) {
                        value = "start_from_push";
                    } else if (isStartFromSettings) {
                        value = "start_from_settings";
                    } else if (isStartFromNotification) {
                        String trigger_1 = intent.getStringExtra("start_update_activity_trigger");
                        value = TextUtils.isEmpty(trigger_1) ? "start_from_notification" : "start_from_" + trigger_1;
                    } else if (isStartFromSimLock) {
                        value = "start_from_simlocker_or_secureboot_induce";
                    } else if (isStartFromIntelligent) {
                        value = "start_from_intelligent_induce";
                    } else if (isStartFromNewVersionDialog) {
                        value = "start_from_new_version_dialog";
                    } else if (dialogType != 0) {
                        DialogType type = ConstantsUtils.getDialogTypeFromInt(dialogType);
                        // A dialog type int is turned into a lowercased enum name after
                        // "start_from_".
                        value = type != null ? "start_from_" + type.toString().toLowerCase() : trigger;
                    } else {
                        String trigger_2 = intent.getStringExtra("start_update_activity_trigger");
                        value = trigger_2 == null ? "others" : "start_from_" + trigger_2;
                    }
                }
            } else if (PackageCopyActivity.class == activityClass) {
                //复制确认界面
                String reason = CommonUtils.getIntentStringExtra(intent, "reason");
                // The value is always prefixed with "start_from_", even when the extra is missing.
                value = "start_from_" + reason;
            } else if (LocalUpgradeActivity.class == activityClass) {
                //本地升级界面
                value = "start_from_" + CommonUtils.getIntentStringExtra(intent, "trigger");

                if (TextUtils.isEmpty(value)) {
                    value = "start_from_" + CommonUtils.getIntentStringExtra(intent, "package_name");
                }
            } else if (TrialVersionActivity.class == activityClass) {
                //公测界面
                String trigger = CommonUtils.getIntentStringExtra(intent, "trigger");
                value = "start_from_" + trigger;
            }
            if (DataCollectionUtils.shouldExportCollection(getContext())) {
                //记录 UpdateActivity 的启动方式
                if ("UpdateActivity".equals(clz)) {
                    recordLastUpdateActivityStartWay(value);
                }
                onDsCoAndUp(300, "action",
                        "action", "enter_activity",
                        "target", clz,
                        "value", value,
                        "updater_start_way", getLastUpdateActivityStartWay());//使用getLastUpdateActivityStartWay()获取
            }
            return super.onActivityCreated(activityClass, intent);
        }
        return false;
    }

    /**
     * One stored value, overwritten at each launch of the update activity, so it always holds the
     * most recent launch way.
     */
    private void recordLastUpdateActivityStartWay(String way) {
        PrefsUtils.putString(getContext(), "dc_ua_start_way", way, "collection_data");
    }

    public String getLastUpdateActivityStartWay() {
        // Returns "unknow" when the update activity has never been recorded.
        return PrefsUtils.getString(getContext(), "dc_ua_start_way", "unknow", "collection_data");
    }

    /**
     * 通知打点
     */
    private void uploadNotificationAction(String action, String target, String value) {
        onDsCoAndUp(300, "action",
                "action", action,
                "target", target,
                "value", value);
    }

    /**
     * 普通界面按钮点击打点
     */
    private void uploadNormalAction(String action, String target, String value) {
        onDsCoAndUp(300, "action",
                "action", action,
                "target", target,
                "value", value);
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onClickEvent(ClickEvent event) {
        String action = null;
        // Ids not listed leave action null, so nothing is reported.
        switch (event.getEventId()) {
            case ClickEvent.TO_DOWNLOAD:
                action = "activity_click_download";
                break;
            case ClickEvent.TO_INSTALL:
                action = "activity_click_install";
                break;
            case ClickEvent.TO_CONTINUE_INSTALL:
                action = "activity_click_continue_install";
                break;
            case ClickEvent.TO_INSTALL_AT_NIGHT:
                action = "activity_click_install_at_night";
                break;
            case ClickEvent.TO_INSTALL_TONIGHT:
                action = "activity_click_install_tonight";
                break;
            case ClickEvent.TO_INSTALL_RIGHT_NOW:
                action = "activity_click_install_right_now";
                break;
            case ClickEvent.TO_REDOWNLOAD:
                action = "activity_click_redownload";
                break;
            case ClickEvent.TO_START_DOWNLOAD:
                action = "activity_click_start_download";
                break;
            case ClickEvent.TO_REQUEST_PAUSE:
                action = "activity_click_pause";
                break;
            case ClickEvent.TO_CONTINUE:
                action = "activity_click_continue";
                break;
            case ClickEvent.TO_CONTINUE_VERIFY:
                action = "activity_click_continue_verify";
                break;
            case ClickEvent.TO_SMART_INSTALL:
                action = "activity_click_smart_install";
                break;
            case ClickEvent.TO_TIPS:
                action = "activity_click_to_tips";
                break;
            case ClickEvent.TO_LOG_ACTIVITY:
                action = "activity_to_log_activity";
                break;
            case ClickEvent.TO_SCROLL_UPDATE_LOG:
                action = "activity_scroll_log";
                break;
            case ClickEvent.TO_SUPER_LINK:
                action = "log_click_super_link";
                break;
            case ClickEvent.TO_TRIAL_VERSION:
                action = "to_trial_version_activity";
                break;
            case ClickEvent.TO_CHECK_TRIAL_VERSION:
                action = "manul_check_trial_version";
                break;
            case ClickEvent.TO_DOWNLOAD_TRIAL_VERSION:
                action = "to_download_trial_version";
                break;
            case ClickEvent.TO_CHECK_PUBLIC_BETA:
                action = "manul_check_public_beta_version";
                break;
            case ClickEvent.TO_CONFIRM_PRIVACY:
                action = "to_privacy_confirm_activity";
                break;
            case ClickEvent.TO_OSUPDATER:
                action = "click_to_osupdater_activity";
                break;
            case ClickEvent.TO_DISCLAIMER:
                action = "click_to_disclaimer_activity";
                break;
        }

        if (!TextUtils.isEmpty(action)) {
            //加入自动暂停临时状态的上报
            if (TextUtils.equals(action,"activity_click_continue_install") || TextUtils.equals(action, "activity_click_continue_verify")) {
                int autoPauseTemp = Settings.Global.getInt(getContext().getContentResolver(),
                        "ab_auto_pause_temp", -1);
                onDsCoAndUp(300, "action",
                        "action", action,
                        "updater_start_way", getLastUpdateActivityStartWay(),
                        "auto_pause_temp", String.valueOf(autoPauseTemp));//使用getLastUpdateActivityStartWay()获取

            }else {
                onDsCoAndUp(300, "action",
                        "action", action,
                        "updater_start_way", getLastUpdateActivityStartWay());//使用getLastUpdateActivityStartWay()获取
            }
        }
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        String noteId = null;
        boolean hasNoteId = true;
        // Each case handles one of the actions registered in onAppFeatureSetUp. The super call
        // always runs afterwards.
        switch (action) {
            case "com.evmerel.updater.dialog.action":
                final String selectAutoDownload = intent.getStringExtra("auto_download");
                final int timeSelected = intent.getIntExtra("time_selected", -1);
                uploadDialogAction(intent.getIntExtra("dialog_type", 0),
                        intent.getStringExtra("method"),
                        intent.getStringExtra("dialog_version"),
                        selectAutoDownload,
                        timeSelected,
                        intent.getBooleanExtra("countdown_install_at_night", false),
                        intent.getBooleanExtra("countdown_install_at_night_auto_select", false));
                break;
            case "com.vivo.updater.action.POPPED_DIALOG":
                // The version of a new-version dialog is stored here and read back as newVerPoped
                // in the executive report.
                if (intent != null && intent.getBooleanExtra("isNewVersion", false)) {
                        PrefsUtils.putString(getContext(), "dc_new_version_dialog_poped", intent.getStringExtra("dialog_version"), "collection_data");
                }
                if (intent != null) {
                    uploadDialogAction(intent.getIntExtra("dialog_type", 0),
                            intent.getStringExtra("method"),
                            intent.getStringExtra("dialog_version"),
                            "",
                            -1,
                            intent.getBooleanExtra("countdown_install_at_night", false),
                            false);
                }
                break;
            case "com.evmerel.updater.action.notification.DOWNLOAD":
                final String type = intent.getStringExtra("download_type");
                // The version comes from the last saved update info. Download types not listed
                // send nothing.
                UpdateInfo info = PrefsUtils.getUpdateInfo(getContext(), true);
                final String version = info == null ? "" : info.getVersion();
                if ("download_and_install".equals(type)) {
                    uploadNotificationAction("noti_click_download_bi", version, "");
                } else if ("just_download".equals(type)) {
                    uploadNotificationAction("noti_click_download_b", version, "");
                } else if ("resume_download".equals(type)) {
                    uploadNotificationAction("noti_click_resume_download", version, "");
                }
                break;
            case "com.evmerel.updater.action.NOTIFICATION_DELETE":
                noteId = null;
                int newNoteId = intent.getIntExtra("noti_id", -1);
                // Only the four listed notification ids are reported as deletions.
                switch (newNoteId) {
                    case 10001:
                        noteId = "noti_new_version";
                        break;
                    case 1002:
                        noteId = "noti_smart_switch_induce";
                        break;
                    case 1003:
                        noteId = "noti_cannot_smart_intall_sim";
                        break;
                    case 1004:
                        noteId = "noti_close_sim_induce";
                        break;
                    default:
                        hasNoteId = false;
                        break;
                }

                // The action strings here must match the keys registered in onAppFeatureSetUp, or
                // the broadcast is never delivered.
                if (hasNoteId && noteId != null) {
                    uploadNotificationAction("noti_on_delete", noteId, "");
                }
                break;
            case "com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK":
                // Only clicks carrying notification id 2001 are reported, tagged with the version
                // currently being installed.
                if (intent.getIntExtra("noti_id", 0) == 2001) {
                    uploadNormalAction("noti_click_reboot_now", InstallUtils.getOnInstallVersion(getContext()), "");
                }
                break;
            case "com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NIGHT_CLICK":
                if (intent.getIntExtra("noti_id", 0) == 2001) {
                    uploadNormalAction("noti_click_reboot_night", InstallUtils.getOnInstallVersion(getContext()), "");
                }
                break;
            case "new.com.bbk.updater.action.AUTO_CHECK":
                // Each auto-check broadcast posts the executive report and the daily report in
                // that order. The daily one is skipped when it was already sent within a day.
                onDsCoAndUp(100, "executive");
                onDsCoAndUp(101, "dailyup");
                break;
            default:
                break;
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    private void uploadDialogAction(int type, String method, String version,
                                    String selectAutoDownload,
                                    int timeSelected,
                                    boolean isCountdownInstallAtNight,
                                    boolean countdownInstallAtNightSelected) {

        // The dialog int becomes the target name. An unknown int gives an empty target.
        DialogType dialogType = ConstantsUtils.getDialogTypeFromInt(type);

        String target = dialogType == null ? "" : dialogType.toString();
        String action;
        String finalMethod = method == null ? "" : method;
        // method is mapped to an action name, and unknown or null methods give an empty action.
        // "RemindLater" maps to the action spelled "dailog_click_remind_later", which is the
        // string the reports carry.
        switch (finalMethod) {
            case "InstallDirectly":
                action = "dialog_click_install_right_now";
                break;
            case "InstallAtNight":
                action = "dialog_click_install_at_night";
                break;
            case "InstallTonight":
                action = "dialog_click_install_tonight";
                break;
            case "RemindLater":
                action = "dailog_click_remind_later";
                break;
            case "dialog_on_show":
                action = "dialog_on_show";
                break;
            case "select_remind_time":
                action = "dialog_click_confirm";
                break;
            case "download_and_install":
                action = "dialog_click_download_bi";
                break;
            case "just_download":
                action = "dialog_click_download_b";
                break;
            default:
                action = "";
        }
        // The version is trimmed before it is sent as the value.
        final String value = version != null ? version.trim() : version;
        final long downloadFinishedTime = PrefsUtils.getLong(getContext(), "download_finished_time", 0L);
        final long dayToDldown = downloadFinishedTime == 0 ? 0 : (System.currentTimeMillis() - downloadFinishedTime) / (24 * 60 * 60 * 1000);
        Map<String, String> extraInfo = new HashMap<String, String>();
        extraInfo.put("action", action);
        extraInfo.put("target", target);
        extraInfo.put("value", value);
        // Each dialog type adds its own extra fields. The remind-later dialog (1003) adds the
        // auto-download checkbox state, and 1008 adds the selected time slot index.
        if (type == 1003
                && "RemindLater".equals(method)) {
            //用户点击默认勾选还是去掉的 勾选状态的上报
            extraInfo.put("selectAutoDownload", selectAutoDownload);
        } else if (type == 1008
                && "confirm".equals(method)) {
            //用户点击第一个时间段还是第二个的 勾选状态的上报
            extraInfo.put("index", String.valueOf(timeSelected));
        } else if (type == 2005
                || type == 2006) {
            // For dialogs 2005 and 2006, the countdown flag is always added, and the auto-select
            // flag only for the install-at-night choice.
            if ("InstallAtNight".equals(finalMethod)) {
                extraInfo.put("isCountdownInstallAtNight", String.valueOf(isCountdownInstallAtNight));
                extraInfo.put("isAutoSelectInstallAtNight", String.valueOf(countdownInstallAtNightSelected));
            } else {
                extraInfo.put("isCountdownInstallAtNight", String.valueOf(isCountdownInstallAtNight));
            }
        }
        onDsCoAndUp(300, "action",
                extraInfo);
    }



    @Override
    public boolean onNetworkChanged(final boolean isConnected, final boolean isWifiConnected) {
        // Usage time on the previous connection is credited before the new type is stored. See
        // refreshDataRecord.
        refreshDataRecord(getContext(), isConnected, isWifiConnected);
        long random = 0;
        // On Wi-Fi the flush is delayed by a random 5,000 to 15,000 ms; on other networks it runs
        // at once. This checks the current Wi-Fi state, not the isWifiConnected argument.
        if (CommonUtils.isNetworkWifi(getContext())) {
            random = (long) (Math.random() * 10000.0 + 5000.0);
        }
        LogUtils.i("Updater/strategy/DSStrategy", "onNetWorkChanged, isConnected:" + isConnected + ", isWifiConnect: " + isWifiConnected + " ,randomDelay=" + random);
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                uploader.triggerUpload();
            }
        }, random);
        return super.onNetworkChanged(isConnected, isWifiConnected);
    }

    private String getNewVersionPopedDialog() {
        return PrefsUtils.getString(getContext(), "dc_new_version_dialog_poped", "", "collection_data");
    }

    private String getNewVersionNotiTimes() {
        return String.valueOf(PrefsUtils.getLong(getContext(), "dc_new_version_noti_Times", 0L, "collection_data"));
    }

    /**
     * A plan is reported only when an update is available and all downloads are finished. The
     * checks run in order (silent, smart install, install tonight), and otherwise the result is
     * "no_plan".
     */
    private String getCurrentInstallPlanSet() {
        UpdateInfo availableUpdate = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();
        if (availableUpdate != null && DownloadInfoManager.getInstance(getContext()).isAllDownloadsFinished()) {
            if (AssistantUtils.isAssistantSilent(availableUpdate)) {
                return "silent_plan";
            } else if (PrefsUtils.getBoolean(getContext(), "is_smart_install_plan_set", false, "smart_install") && SmartInstallUtils.canSmartInstallForUpdates(getContext(), availableUpdate, vgcUpdateInfo)) {
                return "smart_plan";
            } else if (PrefsUtils.getBoolean(getContext(), "is_install_plan_set", false)) {
                return "install_tonight_plan";
            }
        }
        return "no_plan";
    }

    /**
     * 每次我们放弃的时候发送
     */
    public void onIntelligentInstallTryCycleFinished(final int installId) {
        // Reported as its own "missintellinstall2" record on Wi-Fi, carrying the smart-install id
        // read by onInstallEvent.
        DataWorker.getInstance().postData(new Runnable() {
            @Override
            public void run() {
                if (!DataCollectionUtils.shouldExportCollection(getContext())) {
                    return;
                }
                String url = DataCollectionUtils.buildCollectionUrl("missintellinstall2");
                StringBuilder sb = new StringBuilder();
                sb.append(DataCollectionUtils.getBaseUrlWithTarget(getContext()));
                sb.append(HttpUtils.getEncoderString("install_id", installId));
                upload(url, DataCollectionUtils.buildParamsUrl(getContext(), sb.toString()),NetWorkType.WIFI);
            }
        });
    }


    /**
     * 进入智能安装
     *
     * @param soElapseTime 屏幕动作到进入智能安装的秒数
     * @param idleTime     当前所处的空闲时段
     */
    void onEnterIntelligentInstall(final int soElapseTime, final IdleTime idleTime) {
        DataWorker.getInstance().postData(new Runnable() {
            @Override
            public void run() {
                // The idle window is formatted as start and end in 24-hour time, for example
                // "01_30-05_00".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH_mm");
                Date begin = new Date(idleTime.getBegin());
                Date end = new Date(idleTime.getEnd());
                String idleTimeStr = simpleDateFormat.format(begin) + "-" + simpleDateFormat.format(end);
                String url = DataCollectionUtils.buildCollectionUrl("enterintellinstall");
                // This record uses the varargs form of buildParamsUrl, with no shared base block,
                // and waits for Wi-Fi.
                upload(url, DataCollectionUtils.buildParamsUrl(getContext(),
                        "soelapsedtime", String.valueOf(soElapseTime),
                        "tidle", idleTimeStr,
                        "lidle", String.valueOf(idleTime.getLevel()),
                        "installid", String.valueOf(PrefsUtils.getInt(getContext(), "smart_install_id", 0, "smart_install"))
                ),NetWorkType.WIFI);
            }
        });
    }

    /**
     * Silent takes priority, based on the last checked package. While OTA status is active, the
     * choice between intelligent and normal uses the current available update. Otherwise it uses
     * the saved info from the last upgrade. No branch here returns TONIGHT or RECOVERY_LOCAL.
     */
    public UpdateStrategy getCurrentExecutingStrategy() {
        UpdateStrategy updateStrategy = UpdateStrategy.UNCERTAIN;
        UpdateInfo lastUpdateInfo = PrefsUtils.getUpdateInfo(getContext(), true); //最后一次检查到的包信息
        if (lastUpdateInfo != null && AssistantUtils.isAssistantSilent(lastUpdateInfo)) {
            return UpdateStrategy.SILENT;
        }

        if (DownloadInfoManager.getInstance(getContext()).isOtaStatusActive()) {
            UpdateInfo updateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
            VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();
            if (updateInfo == null) {
                updateStrategy = UpdateStrategy.UNCERTAIN;
            } else if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), updateInfo, vgcUpdateInfo)) {
                updateStrategy = UpdateStrategy.INTELLIGENT;
            } else {
                updateStrategy = UpdateStrategy.NORMAL;
            }
        } else {
            UpdateInfo lastUpInfo = PrefsUtils.getUpdateInfo(getContext());//上次固件升级信息
            if (lastUpInfo == null) {
                updateStrategy = UpdateStrategy.UNCERTAIN;
            } else if (SmartInstallUtils.canSmartInstallForUpdates(getContext(), lastUpInfo, PrefsUtils.getVgcUpdateInfo(getContext()))) {
                updateStrategy = UpdateStrategy.INTELLIGENT;
            } else {
                updateStrategy = UpdateStrategy.NORMAL;
            }
        }
        return updateStrategy;
    }

    /**
     * isAcMounted is logged and counted as the pin reason. onInstallEvent sets it from the
     * "pin=true" condition string.
     */
    private void onStrategyTryInstallFailed(boolean isAcMounted, boolean isSecureBoot, boolean isBatteryNotEnough, boolean isBackGroundForegroundLimit, boolean isTimerSinceOffLimit, boolean isDownOrVeryfingLimit, boolean isNextDayLimit, boolean isFlashlightUsing) {
        LogUtils.i("Updater/strategy/DSStrategy", "onStrategyTryInstallFailed," +
                "pin: " + isAcMounted +
                ",secureBoot" + isSecureBoot +
                ",lowPower: " + isBatteryNotEnough +
                ",backLimit: " + isBackGroundForegroundLimit +
                ",screenTimeLimit: " + isTimerSinceOffLimit +
                ",downloading: " + isDownOrVeryfingLimit +
                ",alarm: " + isNextDayLimit +
                ",flashLight" + isFlashlightUsing);
        // Counters are reset first if the executing strategy has changed, so each count belongs to
        // a single strategy.
        checkIfNeedClearDataTemp();
        if (isAcMounted) {
            addPreferenceValue("failed_reason_pin");
        }
        if (isSecureBoot) {
            addPreferenceValue("failed_reason_secure_boot");
        }
        if (isBatteryNotEnough) {
            addPreferenceValue("failed_reason_low_power");
        }
        if (isBackGroundForegroundLimit) {
            addPreferenceValue("failed_reason_back_limit");
        }
        if (isTimerSinceOffLimit) {
            addPreferenceValue("failed_reason_screen_off_time_limit");
        }
        if (isDownOrVeryfingLimit) {
            addPreferenceValue("failed_reason_downloading");
        }
        if (isNextDayLimit) {
            addPreferenceValue("failed_reason_alarm");
        }
        if (isFlashlightUsing) {
            addPreferenceValue("failed_reason_flash_light");
        }

    }

    /**
     * The stored strategy defaults to UNCERTAIN. On the first call, if the current strategy is
     * anything else, the empty counters are cleared and the strategy is saved.
     */
    private void checkIfNeedClearDataTemp() {
        String lastRecord = PrefsUtils.getString(getContext(), "current_update_strategy"
                , UpdateStrategy.UNCERTAIN.toString(), "collection_data");
        UpdateStrategy current = getCurrentExecutingStrategy();
        if (!lastRecord.equals(current.toString())) {
            //升级策略有变更，清空数据
            clearDataTemp();
            PrefsUtils.putString(getContext(), "current_update_strategy", current.toString(), "collection_data");
        }
    }

    /**
     * Also clears the new-version notification count, which the executive report sends together
     * with the failure reasons.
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
     * These counters live in global settings. They are reset by writing 0, not by deleting the
     * key.
     */
    private void clearAbInstallAutoPauseRecords(Context context) {
        clearSettingsDbValue(context, "dc_ab_install_autopause_tempetatrue");
        clearSettingsDbValue(context, "dc_ab_verify_autopause_tempetatrue");

        clearSettingsDbValue(context, "dc_ab_install_autopause_tempetatrue_intelligent");
        clearSettingsDbValue(context, "dc_ab_verify_autopause_tempetatrue_intelligent");
    }

    /**
     * Reads the four temperature auto-pause counters from global settings, each 0 when absent, and
     * encodes them for the daily report.
     */
    private String getAbInstallAutoPauseRecords(Context context) {
        if (context == null) {
            return "";
        }
        final long abInstallTrueNum = Settings.Global.getLong(context.getContentResolver(),
                "dc_ab_install_autopause_tempetatrue", 0L);
        final long abVerifyTrueNum = Settings.Global.getLong(context.getContentResolver(),
                "dc_ab_verify_autopause_tempetatrue", 0L);

        final long abInstallTrueIntelligentNum = Settings.Global.getLong(context.getContentResolver(),
                "dc_ab_install_autopause_tempetatrue_intelligent", 0L);
        final long abVerifyTrueIntelligentNum = Settings.Global.getLong(context.getContentResolver(),
                "dc_ab_verify_autopause_tempetatrue_intelligent", 0L);


        StringBuilder sb = new StringBuilder();
        sb.append(HttpUtils.getEncoderString("in_pause_of_tem", abInstallTrueNum));
        sb.append(HttpUtils.getEncoderString("verify_pause_of_tem", abVerifyTrueNum));

        sb.append(HttpUtils.getEncoderString("in_pause_of_tem_intelligent", abInstallTrueIntelligentNum));
        sb.append(HttpUtils.getEncoderString("verify_pause_of_tem_intelligent", abVerifyTrueIntelligentNum));
        return sb.toString();
    }


    private void clearInduceFailedOfTemRecords() {
        clearPreferenceValue("dc_dialog_failed_tempetatrue");
    }

    /**
     * The induce-failed temperature counter is read from collection_data, with 0 when absent.
     */
    private String getInduceFailedOfTemRecords() {
        final long induceFailedTrueNum = PrefsUtils.getLong(getContext(), "dc_dialog_failed_tempetatrue", 0L
                , "collection_data");
        return HttpUtils.getEncoderString("in_induce_f_tem", induceFailedTrueNum);
    }

    private void clearNetUsageRecords() {
        clearPreferenceValue("dc_wifi_usage_time");
        clearPreferenceValue("dc_mobile_usage_time");
    }

    /**
     * Both times are in milliseconds, accumulated by refreshDataRecord.
     */
    private String getNetUsageRecords() {
        long wifiUsageTime = PrefsUtils.getLong(getContext(), "dc_wifi_usage_time", 0L
                , "collection_data");
        long mobileUsageTime = PrefsUtils.getLong(getContext(), "dc_mobile_usage_time", 0L
                , "collection_data");
        StringBuilder sb = new StringBuilder();
        sb.append(HttpUtils.getEncoderString("WFTime", wifiUsageTime));
        sb.append(HttpUtils.getEncoderString("MBTime", mobileUsageTime));
        return sb.toString();
    }

    /**
     * Clears every key read by getCheckRecords. Time-out and auto-check counters are among them,
     * although onCheckEnd does not increment those.
     */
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

    /**
     * Each call passes the text built so far and adds one encoded counter, so the order of the
     * calls is the order of the parameters.
     */
    private String getCheckRecords() {
        String records = composeActionAndSpKey("", "imei_null", "dc_check_result_imei_null", 0);
        records = composeActionAndSpKey(records, "url_null", "dc_check_result_url_null", 0);
        records = composeActionAndSpKey(records, "result_e", "dc_check_result_e", 0);
        records = composeActionAndSpKey(records, "result_n", "dc_check_result_n", 0);
        records = composeActionAndSpKey(records, "request_error", "dc_check_result_request_error", 0);
        records = composeActionAndSpKey(records, "result_parse_error", "dc_check_result_parse_error", 0);
        records = composeActionAndSpKey(records, "time_out", "dc_check_result_time_out", 0);
        records = composeActionAndSpKey(records, "result_succed", "dc_check_result_succeed", 0);
        records = composeActionAndSpKey(records, "auto_triger", "dc_autocheck_triger_times", 0);
        records = composeActionAndSpKey(records, "not_check_time", "dc_cannot_autocheck_due_time", 0);
        records = composeActionAndSpKey(records, "not_check_net", "dc_cannot_autocheck_due_net", 0);
        records = composeActionAndSpKey(records, "not_check_boot", "dc_cannot_autocheck_due_boot", 0);
        return records;
    }

    /**
     * The stored strategy name is reported first, so the counts after it can be read against it.
     */
    private String getStrategyTryInstallFailedReasons() {
        checkIfNeedClearDataTemp();
        String records = composeActionAndSpKey("", "currentUpdateStrategy", "current_update_strategy"
                , UpdateStrategy.UNCERTAIN.toString());
        records = composeActionAndSpKey(records, "tryFTPin", "failed_reason_pin", 0);
        records = composeActionAndSpKey(records, "tryFTSB", "failed_reason_secure_boot", 0);
        records = composeActionAndSpKey(records, "tryFTLP", "failed_reason_low_power", 0);
        records = composeActionAndSpKey(records, "tryFTBL", "failed_reason_back_limit", 0);
        records = composeActionAndSpKey(records, "tryFTSOTL", "failed_reason_screen_off_time_limit", 0);
        records = composeActionAndSpKey(records, "tryFTDOWNLOAD", "failed_reason_downloading", 0);
        records = composeActionAndSpKey(records, "tryFTFLASH", "failed_reason_flash_light", 0);
        records = composeActionAndSpKey(records, "tryFTALARM", "failed_reason_alarm", 0);
        return records;
    }

    /**
     * The counter stops at Long.MAX_VALUE instead of wrapping. A value of Long.MAX_VALUE - 1
     * becomes Long.MAX_VALUE, and after that the counter stays unchanged.
     */
    private void addPreferenceValue(String prefSpKey) {
        long count = PrefsUtils.getLong(getContext(), prefSpKey, 0L, "collection_data");
        if (count != Long.MAX_VALUE) {
            PrefsUtils.putLong(getContext(), prefSpKey, count + 1L, "collection_data");
        }
    }

    /*
    object could only be String,Integer,Long or Boolean
     */
    private String composeActionAndSpKey(String params, String action, String spKey, Object defaultValue) {
        // The runtime type of the default selects the typed read. An Integer default is read
        // through getLong and reported as a long.
        if (defaultValue == null) {
            return "";
        }
        if (defaultValue instanceof String) {
            String value = PrefsUtils.getString(getContext(), spKey, (String) defaultValue
                    , "collection_data");
            return HttpUtils.getEncoderString(params, action, value);
        } else if (defaultValue instanceof Long) {
            long l = PrefsUtils.getLong(getContext(), spKey, (Long) defaultValue
                    , "collection_data");
            return HttpUtils.getEncoderString(params, action, l);
        } else if (defaultValue instanceof Integer) {
            long l = PrefsUtils.getLong(getContext(), spKey, (Integer) defaultValue
                    , "collection_data");
            return HttpUtils.getEncoderString(params, action, l);
        } else if (defaultValue instanceof Boolean) {
            boolean b = PrefsUtils.getBoolean(getContext(), spKey, (Boolean) defaultValue
                    , "collection_data");
            return HttpUtils.getEncoderString(params, action, b);
        }
        return "";
    }


    private void clearPreferenceValue(String prefSpKey) {
        PrefsUtils.removePrefs(getContext(), prefSpKey, "collection_data");
    }

    /**
     * Does nothing for a null context or an empty key.
     */
    private void clearSettingsDbValue(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        Settings.Global.putLong(context.getContentResolver(), key, 0L);

    }

    void onDialogButtonAction(String action) {
        uploadNormalAction(action, null, null);
    }

    /**
     * 更新本地的事件，例如下载、联网时间等次数
     *
     * @param keyId
     * @param isClear 是否将该条目清空
     */
    private synchronized void updatePrefsValues(boolean isClear, String keyId) {
        // isClear chooses between removing the counter and incrementing it by one. The
        // synchronized modifier serializes these updates.
        if (isClear) {
            clearPreferenceValue(keyId);
        } else {
            addPreferenceValue(keyId);
        }
    }

    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
    private void onInstallEvent(InstallEvent event) {
        switch (event.getEventId()) {
            case InstallEvent.BATTERY_NOT_ENOUGH:
                enterInstallFailedUpload("low_power");
                break;
            case InstallEvent.AB_SPACE_VERIFY_FAILED:
                // Type 1302 has no case in the report builder, so only these pairs and the common
                // parameters are sent, with the WIFI default.
                onDsCoAndUp(true, 1302, "enterinstallfailed",
                        "fr", "low_space",
                        "targetVersion",event.getFotaVersion(),
                        "installStrategy", event.getInstallStrategy(),
                        "spaceNeed", String.valueOf(event.getAbSpaceRequired()),
                        "currentSpace", String.valueOf(CommonUtils.getSdcardAvailableSize()));
                break;
            case InstallEvent.TEMPETATURE_NOT_SATISFY:
                onDsCoAndUp(true, 1302, "enterinstallfailed",
                        "fr", "high_tempetature",
                        "targetVersion",event.getFotaVersion(),
                        "installStrategy", event.getInstallStrategy(),
                        "temNeed", String.valueOf(event.getTempetatureNeeded()),
                        "currentTem",String.valueOf(InstallUtils.getCurrentTemperature()));
                break;
            case InstallEvent.RECOVERY_INSTALL_STORAGE_NOT_SATISFY:
                enterInstallFailedUpload("install_storage_not_enough");
                break;
            case InstallEvent.SDCARD_NOT_MOUNTED:
                enterInstallFailedUpload("partition_unmount");
                break;
            case InstallEvent.CHECK_INTEGRITY_FAILED:
                enterInstallFailedUpload("md5_verify_error");
                break;
            case InstallEvent.CHECK_UPDATE_INFO_NOT_EXIST:
                enterInstallFailedUpload("update_info_not_exit");
                break;
            case InstallEvent.SMART_INTALL_TYR_CYCLE_FINISHED:
                onIntelligentInstallTryCycleFinished(PrefsUtils.getInt(getContext(), "smart_install_id", 0, "smart_install"));
                break;
            case InstallEvent.CHECK_FILE_NOT_EXIST:
                enterInstallFailedUpload("file_not_exit");
                break;
            case InstallEvent.SMART_INTALL_ENTER_INSTALL:
                // The time since the screen action is reported in whole seconds. An unparsable
                // idle window sends no report.
                long requestTime = PrefsUtils.getLong(getContext(), "timestamp_of_screen_action", 0L);
                final int soElapseTime = (int) ((System.currentTimeMillis() - requestTime) / 1000L);
                final IdleTime idleTime = IdleTime.parse(PrefsUtils.getString(getContext(), "using_real_idle_time", "unknown", "smart_install"));
                if (idleTime != null) {
                    onEnterIntelligentInstall(soElapseTime, idleTime);
                }
                break;
            case InstallEvent.TRY_INSTALL_FAILED:
                // Conditions are matched as exact strings such as "lowPower=true". A missing or
                // differently formatted entry counts as satisfied.
                String[] failedReasons = event.getDissatisfyCondition();
                if (failedReasons != null) {
                    List<String> values = Arrays.asList(failedReasons);
                    onStrategyTryInstallFailed(
                            values.contains("pin=true"), values.contains("secureBoot=true"),
                            values.contains("lowPower=true"),
                            values.contains("backLimit=true"), values.contains("screenTimeLimit=true"),
                            values.contains("downloading=true"), values.contains("alarm=true"), values.contains("flashLight=true"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 302 adds the target version of the available update, or "-1" when none is available.
     */
    private void enterInstallFailedUpload(String reason) {
        onDsCoAndUp(302, "enterinstallfailed",
                "fr", reason);
    }

    private String getSelfUpgradeTryDownloadFailedRecord() {
        String records = composeActionAndSpKey("", "trySUDFNT", "dc_su_try_dl_failed_net", 0);
        records = composeActionAndSpKey(records, "trySUDFMT", "dc_su_try_dl_failed_mount", 0);
        records = composeActionAndSpKey(records, "trySUDFST", "dc_su_try_dl_failed_storage", 0);
        records = composeActionAndSpKey(records, "trySUDFLP", "dc_su_try_dl_failed_bettery", 0);
        records = composeActionAndSpKey(records, "trySUDFSC", "dc_su_try_dl_failed_screen", 0);
        records = composeActionAndSpKey(records, "trySUDFDL", "dc_su_try_dl_failed_dltimes", 0);
        // The saved self-upgrade version code is appended after the six counters.
        return HttpUtils.getEncoderString(records, "newApkCode",
                SelfUpgradeUtils.getSavedVersionCode(getContext()));
    }

    public void clearSelfUpgradeDownloadRecords() {
        clearPreferenceValue("dc_su_try_dl_failed_net");
        clearPreferenceValue("dc_su_try_dl_failed_mount");
        clearPreferenceValue("dc_su_try_dl_failed_storage");
        clearPreferenceValue("dc_su_try_dl_failed_bettery");
        clearPreferenceValue("dc_su_try_dl_failed_screen");
        clearPreferenceValue("dc_su_try_dl_failed_dltimes");
    }

    /**
     * The first five flags count when they are false, meaning the condition was not met. The
     * download-times flag counts when it is true.
     */
    public void onSelfUpgradeTryDownloadFailed(boolean netSatisfied, boolean isMountSatisfied, boolean storageLimit, boolean batteryLimit, boolean screenLimit, boolean dlTimeLimit) {
        LogUtils.i("Updater/strategy/DSStrategy", "onSelfUpgradeTryDownloadFailed," +
                "isNetSatisfied: " + netSatisfied +
                ",isSdcardMounted" + isMountSatisfied +
                ",isStroageEnough: " + storageLimit +
                ",isConformToBatteryRule: " + batteryLimit +
                ",isScreenOff: " + screenLimit +
                ",isDlTimesLimited: " + dlTimeLimit);

        if (!netSatisfied) {
            addPreferenceValue("dc_su_try_dl_failed_net");
        }
        if (!isMountSatisfied) {
            addPreferenceValue("dc_su_try_dl_failed_mount");
        }
        if (!storageLimit) {
            addPreferenceValue("dc_su_try_dl_failed_storage");
        }
        if (!batteryLimit) {
            addPreferenceValue("dc_su_try_dl_failed_bettery");
        }
        if (!screenLimit) {
            addPreferenceValue("dc_su_try_dl_failed_screen");
        }
        if (dlTimeLimit) {
            addPreferenceValue("dc_su_try_dl_failed_dltimes");
        }
    }

    /**
     * Adds a duration instead of one. The Long.MAX_VALUE guard only catches an exact match, so the
     * sum is not capped.
     */
    private void addPreferenceValue(Context context, String prefSpKey, long timeRecord) {
        long count = PrefsUtils.getLong(context, prefSpKey, 0L, "collection_data");
        if (count != Long.MAX_VALUE) {
            PrefsUtils.putLong(context, prefSpKey, count + timeRecord, "collection_data");
        }
    }

    /**
     * 更新本地的数据统计，因为有些数据需要手动计算而非依赖广播触发，例如 网络状态切换 又或者 网络链接时间的统计。
     */
    private void refreshDataRecord(Context context, boolean isConnected, boolean isWifiConnected) {
        // Wi-Fi requires both flags. Connected without Wi-Fi counts as mobile, and disconnected
        // counts as NULL.
        NetWorkType current = NetWorkType.NULL;
        if (isConnected && isWifiConnected) {
            current = NetWorkType.WIFI;
        } else if (isConnected) {
            current = NetWorkType.MOBILE;
        }
        // The elapsed time is credited to the previous type. For example, Wi-Fi stored at 10:00
        // and a switch to mobile at 10:30 add 1,800,000 ms to Wi-Fi. On the first call both
        // defaults are now, so nothing is added.
        String lastTypeString = PrefsUtils.getString(context, "dc_last_net_type"
                , current.toString(), "collection_data");
        long now = System.currentTimeMillis();
        long lastRecordTime = PrefsUtils.getLong(context, "dc_last_net_record_time", now
                , "collection_data");
        long time2Record = now - lastRecordTime;
        switch (lastTypeString) {
            case "WIFI":
                addPreferenceValue(context, "dc_wifi_usage_time", time2Record);
                break;
            case "MOBILE":
                addPreferenceValue(context, "dc_mobile_usage_time", time2Record);
                break;
            //do nothing
            case "NULL":
                break;
            default:
                break;
        }
        // The current type and time become the base for the next call.
        PrefsUtils.putString(context, "dc_last_net_type", current.toString(), "collection_data");
        PrefsUtils.putLong(context, "dc_last_net_record_time", now, "collection_data");
    }


    /***
     * 上报设备信息
     */
    private String getDevicesId() {
        // The values are keyed by name and emitted in HashMap order, so the order of the
        // parameters is not fixed.
        HashMap<String, Object> values = new HashMap<String, Object>();
        int camNum = 0;
        boolean isNewProperty = false;

        try {
            //get number of cameras
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android R the vendor property is tried first, and the older property is
                // used when the vendor one reads -1. isNewProperty records which one gave the
                // count.
                camNum = Integer.parseInt(VersionUtils.get("persist.vendor.camera.sensor.number", "-1").trim());

                isNewProperty = camNum != -1;
                if (!isNewProperty) {
                    camNum = Integer.parseInt(VersionUtils.get("persist.camera.sensor.number", "-1").trim());
                }
            } else {
                camNum = Integer.parseInt(VersionUtils.get("persist.camera.sensor.number", "-1").trim());
            }
        } catch (Exception e) {
            LogUtils.e("Updater/strategy/DSStrategy", "get camera number exception " + e);
            isNewProperty = false;
        }

        values.put("camNum", camNum);
        LogUtils.e("Updater/strategy/DSStrategy", "get camera number new prop:"+isNewProperty);

        //get cam ids info
        for (int i = 0; i < camNum; i++) {
            String propertyName = isNewProperty ? "persist.vendor.camera.sensor" + i : "persist.camera.sensor" + i;
            putCameraDeviceDataFromProperty(values, "cam" + i, propertyName);
        }

        //get device fp and lcm ids info
        putDeviceDataFromFile(values, "/sys/fp_id/fp_id");  //get fp id
        putDeviceDataFromFile(values, "/sys/lcm/lcm_id");   //get screen id

        //get fuel summary ids info,get fuel paths from sdk version
        if (APIVersionUtils.isOverAndroidR()) {
            putDeviceDataFromFile(values, "/sys/class/fuelsummary/chgic");
            putDeviceDataFromFile(values, "/sys/class/fuelsummary/batid");
            putDeviceDataFromFile(values, "/sys/class/fuelsummary/fgid");

        } else {
            putDeviceDataFromFile(values, "/sys/kernel/debug/fuelsummary/chgic");
            putDeviceDataFromFile(values, "/sys/kernel/debug/fuelsummary/batid");
            putDeviceDataFromFile(values, "/sys/kernel/debug/fuelsummary/fgid");
        }

        //get Storage Name
        putStorageProductName(values);

        //get sensorid
        if (!APIVersionUtils.isOverAndroidR() && VersionUtils.isMTK()) {
            putMTKSensorDeviceVersion(values);
        } else {
            putQCOMSensorDeviceVersion(values);
        }

        //get values from values which store all values
        StringBuilder params = new StringBuilder();
        for (String key : values.keySet()) {
            params.append(HttpUtils.getEncoderString(key, values.get(key)));
        }

        return params.toString();
    }


    /**
     * The constant names are stored as strings in collection_data and compared through toString.
     * Renaming one changes the reported values and makes checkIfNeedClearDataTemp see a changed
     * strategy.
     */
    enum UpdateStrategy {
        INTELLIGENT,
        NORMAL,
        SILENT,
        TONIGHT,
        UNCERTAIN,
        LOCAL,
        RECOVERY_LOCAL
    }

    private void putCameraDeviceDataFromProperty(HashMap<String, Object> result, String key, String property) {
        try {
            String cam = VersionUtils.get(property, "");
            if (property != null) {
                if (!TextUtils.isEmpty(cam)) {
                    result.put(key, cam.trim());
                }
            }
        } catch (Exception e) {
            LogUtils.e("Updater/strategy/DSStrategy", "Device Property exception: " + e);
        }
    }

    private void putDeviceDataFromFile(HashMap<String, Object> result, String fileName) {

        if (fileName != null) {
            try {
                // The key is the last path segment, so "/sys/lcm/lcm_id" is stored as "lcm_id".
                String file = fileName.substring(fileName.lastIndexOf("/") + 1);
                String value = readFileByShell(fileName);
                result.put(file, value);
            } catch (Exception e) {
                LogUtils.e("Updater/strategy/DSStrategy", "Device file exception: " + e);
            }
        }
    }

    /**
     * Reads a file by running a shell command and returns trimmed output. Any exception yields an
     * empty string.
     */
    public static String readFileByShell(String fileName) {
        String result;
        try {
            String cmd = "cat " + fileName;
            // When CommonUtils.isEncryptionDaemon() is true, a fixed command string with the file
            // name appended runs instead of the plain cat command.
            if (CommonUtils.isEncryptionDaemon()) {
                result = CommonUtils.runShellWithResult("TJTMwUpnVDKHqpox2iUem9ozV5+8Nwrc0gwvFVBoiNxUw/+DA1S3MMuTPjlHgKq781kES1kBw+TXrc3gGSVRuBG0pfS9KIIXdeg8xIK47LdW7y4a7F0Tw7oC/BmLQjgnBKRr/GjI5Wrucb5LTw26bJzbeyRISVYQtU8VxzBXfqo57H8OJadhoZZnB1c913Ak6yijXsB45IPO3meJ7wws4P3CZ2kd7wk/sRY5bz6i9fCOTFfA+WaZ66SbOFplXfLDFjhs/Pxd6zpAafY3ZUm2zIVEfVMVhs4NpAYzlaWDVzIbChWPKAr/yGio218MlyXQuArhKbGhpFL9EDpCQMJf/Q==?" + fileName);
            } else {
                result = CommonUtils.runShellWithResult(cmd);
            }
        } catch (Exception e) {
            LogUtils.e("Updater/strategy/DSStrategy", "*** ERROR *** Here is what I know: " + e);
            result = "";
        }
        return result.trim();
    }

    private void putQCOMSensorDeviceVersion(HashMap<String, Object> result) {

        try {
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

            // If getProxA finds a sensor, its version is used. It returns -1 when there is none,
            // and then the default proximity sensor's version is used, if one exists.
            int proxAver = getProxA(sensorManager);

            if (proxAver == -1) {
                Sensor proximitySensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
                if (proximitySensor != null) {
                    result.put("proximityVer", proximitySensor.getVersion());
                }
            } else {
                result.put("proximityVer", proxAver);
            }

            // Each sensor type adds its version only when the device has that sensor. One
            // exception ends all remaining reads.
            Sensor lightSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                result.put("lightVer", lightSensor.getVersion());
            }
            Sensor accSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
            if (accSensor != null) {
                result.put("accVer", accSensor.getVersion());
            }
            Sensor magSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
            if (magSensor != null) {
                result.put("magVer", magSensor.getVersion());
            }
            Sensor gyroSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE);
            if (gyroSensor != null) {
                result.put("gyroVer", gyroSensor.getVersion());
            }

        } catch (Exception e) {
            LogUtils.e("Updater/strategy/DSStrategy", "readSensorId exception!" + e);
        }
    }

    private void putMTKSensorDeviceVersion(HashMap<String, Object> result) {

        if (result != null) {
            try {
                // A missing file gives an empty string, which is still stored under its key.
                String proxVer = readFileByShell("/sys/devices/virtual/sensor/m_ps_misc/psversion");
                result.put("proximityVer", proxVer);

                String lightVer = readFileByShell("/sys/devices/virtual/sensor/m_als_misc/alsversion");
                result.put("lightVer", lightVer);

                String accVer = readFileByShell("/sys/devices/virtual/sensor/m_acc_misc/accversion");
                result.put("accVer", accVer);

                String magVer = readFileByShell("/sys/devices/virtual/sensor/m_mag_misc/magversion");
                result.put("magVer", magVer);

                String gyroVer = readFileByShell("/sys/devices/virtual/sensor/m_gyro_misc/gyroversion");
                result.put("gyroVer", gyroVer);


            } catch (Exception e) {
                LogUtils.e("Updater/strategy/DSStrategy", "Device file exception: " + e);
            }
        }
    }

    /**
     * Looks up a default sensor of numeric type 66552 and returns its version, or -1 when there is
     * no such sensor or the lookup fails.
     */
    private int getProxA(SensorManager mSensorManager) {
        int result = -1;
        try {
            Sensor proximitySensorA = mSensorManager.getDefaultSensor(66552);
            if (null != proximitySensorA) {
                result = proximitySensorA.getVersion();
            }
        } catch (Exception e) {
            LogUtils.i("Updater/strategy/DSStrategy", "proxA get exception: " + e);
        }

        return result;
    }

    private void putStorageProductName(HashMap<String, Object> result) {
        String value = getStorageName();

        // Empty names are left out instead of being reported as blank.
        if (result != null && !TextUtils.isEmpty(value)) {
            result.put("storage", value.trim());
        }
    }

    public static String getStorageName() {

        String unionName = "";

        // Below Android P, the model file of the first UFS block device is read, with the first
        // eMMC name as the fallback.
        if (!APIVersionUtils.isOverAndroidP()){
            unionName = IOUtils.readFile("/sys/block/sda/device/model");
            if (TextUtils.isEmpty(unionName)) {
                unionName = IOUtils.readFile("/sys/block/mmcblk0/device/name");
            }

            return unionName;
        }

        // For the one product-solution value compared here, the same two files are read even on
        // newer releases.
        if ("SAMSUNG".equals(VersionUtils.getPropProductSolution())) {
            unionName = IOUtils.readFile("/sys/block/sda/device/model");
            if (TextUtils.isEmpty(unionName)) {
                unionName = IOUtils.readFile("/sys/block/mmcblk0/device/name");
            }

            return unionName;
        }


        try {
            // On all other devices the name comes from static methods of android.util.FtDeviceInfo
            // called by reflection: the UFS model first, then the eMMC name. A failure leaves the
            // empty default.
            unionName = (String) ReflectUtils.invokeDeclaredStaticMethod("android.util.FtDeviceInfo", "getUFSModel");
            if (TextUtils.isEmpty(unionName)) {
                unionName = (String) ReflectUtils.invokeDeclaredStaticMethod("android.util.FtDeviceInfo", "getEmmcName");
            }
        } catch (Exception e) {
            LogUtils.i("Updater/strategy/DSStrategy", "get emmcid faild");
        }

        return unionName;

    }
}
