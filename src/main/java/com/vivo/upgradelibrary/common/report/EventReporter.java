/*
 * A lazily created singleton whose report methods each build a map of string event fields and hand
 * it to send. send checks the report switches on the caller's thread, then queues the HTTP POST on
 * a single worker, so reports go out one at a time in call order. The body is built by an
 * anonymous RequestBase, so each event carries the common device and app parameters, and the
 * event's own fields override them when keys clash. Failures are only logged; no result reaches
 * the caller.
 */
package com.vivo.upgradelibrary.common.report;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgrade.library.common.SdkConfig;
import com.vivo.upgradelibrary.ReportConfig;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;
import com.vivo.upgradelibrary.common.network.HttpUtils2;
import com.vivo.upgradelibrary.common.network.RequestBase;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports the SDK's events to the report URL of the bridge's DeviceInfoProvider: a form POST of the
 * common request parameters plus the event ("origin") and its values, sent on the reporter's own
 * worker thread. Nothing is sent when SdkConfig.sIsReportBuried is off, or overseas unless
 * ReportConfig allows it. Events: "11" download start, "12" download cancel, "13" download
 * result, "14" patch result, "15" install failure, "16" upgrade success.
 */
public final class EventReporter {
    private static final String TAG = "EventReporter";
    public static final String ORIGIN_DOWNLOAD_RESULT = "13";
    public static final String ORIGIN_PATCH_RESULT = "14";
    public static final String ORIGIN_INSTALL_RESULT = "15";
    public static final String ORIGIN_CODE_UPDATE_SUCCESS = "16";

    /**
     * Runs all reports in sequence; a slow POST (up to 15 s to connect plus 15 s to read) delays
     * the ones queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * An anonymous subclass used only to build parameters; requestInfo and parseUpdateInfo keep
     * the base null results.
     */
    private final RequestBase<AppUpdateInfo> request = new RequestBase<AppUpdateInfo>() {
    };

    private EventReporter() {
    }

    private static final class Holder {
        /**
         * Created on the first getInstance call, when the JVM initializes Holder; class
         * initialization guarantees that only one instance is made.
         */
        private static final EventReporter INSTANCE = new EventReporter();
    }

    public static EventReporter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Runs a task on the reporter's worker thread.
     */
    public void post(Runnable task) {
        // Because post is public, callers can queue their own work behind pending reports.
        executor.execute(task);
    }

    /**
     * Takes every field as a ready string, for callers that have no AppUpdateInfo; null values are
     * sent as empty values.
     */
    public void report(String pkgName, String origin, String version, String level, String updateType,
                       String originalLevel) {
        Map<String, String> event = new HashMap<String, String>();
        event.put("pkgName", pkgName);
        event.put("origin", origin);
        event.put("targetVer", version);
        event.put("level", level);
        event.put("updateType", updateType);
        event.put("originalLevel", originalLevel);
        send(event);
    }

    public void reportEvent(String origin, AppUpdateInfo info, String source, String extra) {
        // A null info leaves pkgName null and omits the version fields; source and extra are added
        // in either case.
        Map<String, String> event = eventOf(info == null ? null : info.getPkgName(), origin, info);
        event.put("source", source);
        event.put("extra", extra);
        send(event);
    }

    public void reportDownloadResult(String pkgName, AppUpdateInfo info, boolean success, String code, String message) {
        Map<String, String> event = eventOf(pkgName, ORIGIN_DOWNLOAD_RESULT, info);
        // Success maps to result "1" and failure to "0".
        event.put("result", success ? "1" : "0");
        event.put("code", code);
        event.put("message", message);
        send(event);
    }

    public void reportPatchResult(String pkgName, AppUpdateInfo info, String code) {
        Map<String, String> event = eventOf(pkgName, ORIGIN_PATCH_RESULT, info);
        event.put("code", code);
        send(event);
    }

    public void reportInstallResult(String pkgName, AppUpdateInfo info, int code) {
        Map<String, String> event = eventOf(pkgName, ORIGIN_INSTALL_RESULT, info);
        event.put("code", String.valueOf(code));
        send(event);
    }

    /**
     * Event 16 has its own set of fields: setupWay replaces level, updateType and originalLevel.
     */
    public void reportUpgradeSuccess(String pkgName, String version, String setupWay) {
        Map<String, String> event = new HashMap<String, String>();
        event.put("pkgName", pkgName);
        event.put("origin", ORIGIN_CODE_UPDATE_SUCCESS);
        event.put("targetVer", version);
        event.put("setupWay", setupWay);
        send(event);
    }

    /**
     * Without info, only pkgName and origin are set; for example, eventOf("a.b", "14", null) gives
     * {pkgName=a.b, origin=14}.
     */
    private static Map<String, String> eventOf(String pkgName, String origin, AppUpdateInfo info) {
        Map<String, String> event = new HashMap<String, String>();
        event.put("pkgName", pkgName);
        event.put("origin", origin);
        if (info != null) {
            event.put("targetVer", String.valueOf(info.vercode));
            event.put("level", String.valueOf(info.level));
            event.put("updateType", DeviceInfoUtils.getUpdateType(info));
            event.put("originalLevel", String.valueOf(info.originalLevel));
        }
        return event;
    }

    private boolean isReportAllowed() {
        // Both switches are read on every send, so a change applies to the next event.
        return SdkConfig.sIsReportBuried && (!DeviceInfoUtils.isOverseas() || ReportConfig.isSupportReportOverSea());
    }

    private void send(final Map<String, String> event) {
        // Checked before queueing, so a dropped event uses no worker time.
        if (!isReportAllowed()) {
            LogUtil.debug(TAG, "report not allowed, drop " + event);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                DeviceInfoProvider provider = ModuleBridgeManager.getInstance().getDeviceInfoProvider();
                Context context = ModuleBridgeManager.getInstance().getContext();
                // The URL is looked up on the worker when the task runs, so a provider registered
                // after the report call but before the task runs is still used.
                String url = provider == null ? null : provider.getReportUrl(context);
                if (TextUtils.isEmpty(url)) {
                    LogUtil.debug(TAG, "no report url, drop " + event);
                    return;
                }
                HttpURLConnection conn = null;
                try {
                    // A non-empty body makes this a POST, and openConnection has already written
                    // the body by the time it returns.
                    conn = HttpUtils2.openConnection(new URL(url), request.buildRequestBody(null, event), 15000, 15000, null);
                    // The reply body is never read; only the response code is logged.
                    LogUtil.info(TAG, "report " + event.get("origin") + " response " + conn.getResponseCode());
                } catch (Exception e) {
                    LogUtil.error(TAG, "report " + event.get("origin") + " failed " + e);
                } finally {
                    if (conn != null) {
                        // Released in finally whether the POST succeeded or threw.
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
