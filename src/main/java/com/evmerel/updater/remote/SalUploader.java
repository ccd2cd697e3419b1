/*
 * Builds a device-information parameter string for the "salsys" collection endpoint, encrypts it,
 * and posts it when the throttling rules allow. uploadSal re-checks network and due-ness after a
 * delay, then calls buildUploadUrl, which wraps getSalParams plus optional province-change data.
 * After every attempt it updates the upload counter and last-upload time in the "remote" prefs,
 * and isUploadDue reads these to throttle later calls. A failed upload can schedule one delayed
 * retry through the shared RetryHandler. scheduleAutoPoll sets a repeating alarm whose timing
 * depends on isFirstBoot2.
 */
package com.evmerel.updater.remote;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.DataWorker;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.binder.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SalUploader {
    /**
     * Created lazily on the first failed upload that asked for a retry, then reused by every later
     * retry. It keeps the looper and context of that first call.
     */
    private static RetryHandler retryHandler;

    /**
     * Collects every field into a map, then joins the fields as URL-encoded "key=value" pairs
     * separated by '&'. Returns null only when UTF-8 encoding is reported unsupported.
     */
    public static String getSalParams(Context context) {
        Map<String, Object> map = new HashMap<>();
        map.put("model", VersionUtils.getModelRo());
        map.put("version", VersionUtils.composeVersionString());
        map.put("hwVer", VersionUtils.getHardwareVersion());
        map.put("swVer", VersionUtils.getSoftVersion());
        map.put("public_model", VersionUtils.getPublicModel());
        map.put("cy", VersionUtils.getCountryRegion());
        map.put("cu", VersionUtils.getCustomizeComercial());
        map.put("si", VersionUtils.getPropCountryRegionSim());
        map.put("ne", VersionUtils.getPropCountryRegionNet());
        map.put("ch", VersionUtils.getPropCountryRegionUserChoose());
        map.put("imei", VersionUtils.getIMEI(context));
        if (APIVersionUtils.isPad()) {
            // The "snp" field is only added on pads, so phone payloads carry one field fewer.
            map.put("snp", VersionUtils.getSn());
        }
        map.put("emmcid", VersionUtils.getEmmcId());
        map.put("elapsedtime", VersionUtils.getElapsedTime());
        map.put("st1", VersionUtils.getSim1InsertTime(context));
        map.put("st2", VersionUtils.getSim2InsertTime(context));
        map.put("occurTime", CommonUtils.getCurrentTime());
        // Sends the stored attempt count plus one, which is the number this attempt will have once
        // incrementUpTimes runs after it.
        map.put("utimes", getUpTimes(context) + 1L);
        // If nothing has been recorded yet, the last time reads as 0, so this becomes the full
        // current epoch milliseconds.
        map.put("diffToLast", System.currentTimeMillis() - getLastUploadTime(context));
        map.put("sal_sys", "1");
        try {
            StringBuilder sb = new StringBuilder();
            // HashMap iteration order is unspecified, so the order of the pairs is not fixed.
            for (String key : map.keySet()) {
                Object value = map.get(key);
                sb.append("&");
                sb.append(key);
                sb.append("=");
                // A null value is sent as the literal text "null" rather than being skipped.
                sb.append(URLEncoder.encode(value == null ? "null" : String.valueOf(value), "UTF-8"));
            }
            // Every pair was prefixed with '&', so dropping the first character removes the
            // leading separator. The map is never empty, so this cannot fail.
            return sb.substring(1);
        } catch (UnsupportedEncodingException e) {
            RemoteLog.logError("Updater/SalSys", "getSalParms " + e);
            return null;
        }
    }

    /**
     * Starts from getSalParams and appends the trigger code. When ch > 0, it also adds a "type"
     * value built from the success rate in bundle. ch == 1 adds the country and province fields.
     * Any other positive ch adds an abnormal code only when it differs from the saved one. The
     * whole string is then encrypted, and the result is prefixed with "jvq_param=".
     */
    public static String buildUploadUrl(Context context, int tig, int ch, Bundle bundle) {
        String salSys = getSalParams(context);
        if (!TextUtils.isEmpty(salSys)) {
            salSys += HttpUtils.getEncoderString("tig", tig);
            // A ch of 0 or below (uploadSal passes -1 when no province check ran) skips all
            // province-related fields.
            if (ch > 0) {
                salSys += HttpUtils.getEncoderString("type", "ch_" + DataCollectionUtils.getSuccessRate(bundle));
                Map abroaMap = DataCollectionUtils.parseProvChangeMap(context, bundle);
                if (ch == 1) {
                    salSys += HttpUtils.getEncoderString("coun", DataCollectionUtils.getCount(abroaMap));
                    salSys += HttpUtils.getEncoderString("coun_last", DataCollectionUtils.getCountLast(abroaMap));
                    salSys += HttpUtils.getEncoderString("prov", DataCollectionUtils.getProvFromMap(abroaMap));
                    salSys += HttpUtils.getEncoderString("prov_last", DataCollectionUtils.getProvLast(abroaMap));
                    salSys += HttpUtils.getEncoderString("diff", DataCollectionUtils.getProvChangeDiff(bundle));
                } else if (DataCollectionUtils.getAbnormalCode(context, bundle)
                        != DataCollectionUtils.getProvAbnormal(context)) {
                    // Only sent when the current code differs from the one saved after the last
                    // successful upload, so an unchanged abnormal state is not re-reported.
                    salSys += HttpUtils.getEncoderString("abnormal",
                            DataCollectionUtils.getAbnormalCode(context, bundle));
                }
            }
            // Everything appended so far, including tig and the province fields, goes through
            // encryption together.
            salSys = SecurityUtils.encryptUrlParams(context, salSys);
            if (ConstantsUtils.ISEXPORT) {
                // Export builds append the country code after encryption, so it sits outside the
                // encrypted part.
                salSys += HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
            }
        }
        // A null here means getSalParams failed; the check for "EncryptException" covers an error
        // marker in the encrypted output.
        if (salSys != null && !salSys.contains("EncryptException")) {
            return "jvq_param=" + salSys;
        }
        // Encryption failed: no parameters to upload
        return null;
    }

    /**
     * Returns 0 once the stored count reaches Long.MAX_VALUE, so callers adding 1 never overflow.
     */
    private static long getUpTimes(Context context) {
        long upTime = PrefsUtils.getLong(context, "key_sal_up_times", 0L, "remote");
        if (upTime < Long.MAX_VALUE) {
            return upTime;
        }
        return 0L;
    }

    /**
     * Called after every upload attempt, whether or not it succeeded, so the count reflects
     * attempts.
     */
    private static void incrementUpTimes(Context context) {
        PrefsUtils.putLong(context, "key_sal_up_times", getUpTimes(context) + 1L, "remote");
    }

    /**
     * Also written on every attempt, and isUploadDue measures its spacing from this time.
     */
    private static void recordUploadTime(Context context) {
        PrefsUtils.putLong(context, "key_sal_last_up_time", System.currentTimeMillis(), "remote");
    }

    private static long getLastUploadTime(Context context) {
        return PrefsUtils.getLong(context, "key_sal_last_up_time", 0L, "remote");
    }

    /**
     * True only when the package manager reports a first boot and the device has been up for less
     * than one day. If the binder lookup throws, isFirstBoot stays false and the result is false.
     */
    public static boolean isFirstBoot2(Context context) {
        boolean result = false;
        boolean isFirstBoot = false;
        try {
            IPackageManager packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
            isFirstBoot = packageManager.isFirstBoot();
        } catch (Exception e) {
            RemoteLog.logError("Updater/SalSys", "isFirst exception " + e.getMessage());
        }
        RemoteLog.logInfo("Updater/SalSys", "isFirstBoot=" + isFirstBoot);
        if (isFirstBoot && SystemClock.elapsedRealtime() < TimeConstants.dayMillis) {
            result = true;
        }
        return result;
    }

    /**
     * On a first boot the two durations passed are 1–2 h and 2–2.5 h; otherwise they are 1–1.5 h
     * and 4–4.5 h. The random spread scatters the alarm times across devices.
     */
    public static void scheduleAutoPoll(final Context context) {
        if (isFirstBoot2(context)) {
            AlarmUtils2.setRepeatingAlarm(context, "com.evmerel.updater.SAL_AUTO_POLL",
                    (long) (TimeConstants.hourMillis * (1 + Math.random())),
                    (long) (TimeConstants.hourMillis * (2 + 0.5 * Math.random())));
        } else {
            AlarmUtils2.setRepeatingAlarm(context, "com.evmerel.updater.SAL_AUTO_POLL",
                    (long) (TimeConstants.hourMillis * (1 + 0.5 * Math.random())),
                    (long) (TimeConstants.hourMillis * (4 + 0.5 * Math.random())));
        }
        RemoteLog.logDebug("Updater/SalSys", "Auto check alarm has set!");
    }

    /**
     * Posts the upload onto DataWorker after one minute, or two minutes when tig is 4. If the
     * roaming check blocks it, or there is no network, or isUploadDue says no, nothing is posted.
     */
    public static void uploadSal(final Context context, final int tig, final boolean retry) {
        long delay = TimeConstants.minuteMillis;
        if (4 == tig) {
            delay = 2L * TimeConstants.minuteMillis;
        }
        if (VgcCustomManager.getInstance().shouldBlockRoamingCheck(context)) {
            return;
        }
        if (CommonUtils.isNetworkConnect(context) && isUploadDue(context, tig)) {
            DataWorker.getInstance().postDataDelayed(new Runnable() {
                @Override
                public void run() {
                    // Network and due-ness are checked again because either can change during the
                    // delay, and another upload may have recorded a newer time meanwhile.
                    if (CommonUtils.isNetworkConnect(context) && isUploadDue(context, tig)) {
                        String url = DataCollectionUtils.buildCollectionUrlWithContext("salsys", context);
                        int ch = -1;
                        long abeDiff = -1;
                        boolean overseasOrUnset = RegionUtils.isDisabled();
                        Bundle bundle = null;
                        // Province data is only read when RegionUtils.isDisabled() is false and
                        // the overseas property is exactly "yes"; otherwise ch stays -1, bundle
                        // stays null and no province fields are sent.
                        if (!overseasOrUnset && "yes".equals(VersionUtils.getOverseasRo())) {
                            bundle = DataCollectionUtils.callAbeProvider(context, null, "get", null);
                            ch = DataCollectionUtils.getProvChangeState(context, bundle);
                            if (ch == 1) {
                                abeDiff = DataCollectionUtils.getProvChangeDiff(bundle);
                            }
                            RemoteLog.logInfo("Updater/SalSys", "chCheck=" + ch + ",abeDiff=" + abeDiff);
                        }
                        String param = buildUploadUrl(context, tig, ch, bundle);
                        LogUtils.encryptStringLog(context, "Updater/SalSys", "sal u: ", url + ", " + param);
                        String salResult = "";
                        // With no parameters, the request is skipped and salResult stays "", which
                        // is handled below as a failure.
                        if (param != null) {
                            try {
                                salResult = HttpUtils.getResponse(context, url, param, "POST");
                            } catch (Exception e) {
                                RemoteLog.logInfo("Updater/SalSys", "salUp err ! " + e.getMessage());
                            }
                        }
                        // These run even when the request failed or was skipped, so a failed
                        // attempt still pushes back the next due time.
                        incrementUpTimes(context);
                        recordUploadTime(context);
                        // Only the exact response body "status=succeed" counts as success; any
                        // other text, or an exception, takes the failure branch.
                        if ("status=succeed".equals(salResult)) {
                            RemoteLog.logInfo("Updater/SalSys", "sal success !");
                            // The abnormal code or province diff is saved only after success.
                            // buildUploadUrl then compares against the saved abnormal code on
                            // later calls.
                            if (ch == 2) {
                                DataCollectionUtils.saveProvAbnormal(context,
                                        DataCollectionUtils.getAbnormalCode(context, bundle));
                            } else if (ch == 1) {
                                DataCollectionUtils.saveDiff(context, abeDiff);
                            }
                        } else {
                            RemoteLog.logError("Updater/SalSys", "sal failed");
                            // The retry is posted five minutes later and calls uploadSal with
                            // retry false, so a retry never schedules another retry.
                            if (retry) {
                                if (null == retryHandler) {
                                    retryHandler = new RetryHandler(Looper.myLooper(), context);
                                }
                                retryHandler.sendEmptyMessageDelayed(100, TimeConstants.minuteMillis * 5L);
                            }
                        }
                    }
                }
            }, delay);
        }
    }

    /**
     * Decides whether enough time has passed since the last recorded attempt. Math.abs lets a
     * clock moved backwards count as elapsed time rather than negative time.
     */
    public static boolean isUploadDue(Context context, int tig) {
        long lastUpload = getLastUploadTime(context);
        long current = System.currentTimeMillis();
        RemoteLog.logInfo("Updater/SalSys", "cur=" + current + ", last=" + lastUpload + ", tig=" + tig);
        // For tig 4, the 2 h minimum is bypassed when the last upload is older than the current
        // uptime, meaning it happened before this boot. Example: uptime 5 min, last upload 30 min
        // ago gives true.
        if (4 == tig && Math.abs(current - lastUpload) > SystemClock.elapsedRealtime()) {
            return true;
        }
        long diff = current - lastUpload;
        // Any other call within 2 h of the last attempt is refused.
        if (Math.abs(diff) < TimeConstants.hourMillis * 2L) {
            return false;
        }
        // On a normal boot from 07:00 onward, at least 4 h are needed. Example: a gap of 3 h at
        // 10:00 returns false, but the same gap at 03:00 returns true.
        if (!isFirstBoot2(context) && CommonUtils.getCurrentHour() >= 7) {
            return Math.abs(diff) > TimeConstants.hourMillis * 4L;
        }
        return true;
    }

    /**
     * Runs retries on the looper it was built with; message 100 is the only message acted on.
     */
    private static class RetryHandler extends Handler {
        private Context context;

        public RetryHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                // tig 3 marks the upload as a retry, and it goes through the same network and
                // isUploadDue checks as any call.
                uploadSal(context, 3, false);
            }
        }
    }

}
