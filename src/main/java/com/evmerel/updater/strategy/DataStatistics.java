/*
 * Queues outgoing statistics requests as JSON records in the "data_collection_meta_data"
 * preferences file and sends them as POST requests from a dedicated background thread. Callers go
 * through uploadData, which stores a record under a nanoTime key, trims the store once it holds 50
 * entries, and then calls triggerDataUpload. That posts one message to UploadDataHandler, which
 * walks every stored record, checks config, network type and mobile traffic, sends up to 20 of
 * them, and deletes each success. Failed records get their priority lowered and are written back,
 * and a mobile record whose priority drops below zero is moved to Wi-Fi only.
 */
package com.evmerel.updater.strategy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.evmerel.request.codec.RequestCodec;
import com.evmerel.updater.bean.DataStatisticsMetaData;
import com.evmerel.updater.service.Configs;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ValueProxyUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DataStatistics {
    private static final String TAG = "Updater/strategy/DataStatisticsStrategy";
    /**
     * The only message code the handler acts on; triggerDataUpload also uses it to check whether a
     * run is already queued.
     */
    private final int MSG_UPLOAD_DATA = 1;
    private Context mContext;
    private UploadDataHandler mUploadHandler;

    /**
     * Starts the upload thread and queues a first run at once, so records kept from earlier runs
     * are retried as soon as this object exists.
     */
    DataStatistics(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread("upload_thread");
        thread.start();
        mUploadHandler = new UploadDataHandler(thread.getLooper());
        triggerDataUpload();
    }

    private class UploadDataHandler extends Handler {
        UploadDataHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each MSG_UPLOAD_DATA runs one full pass on the upload thread; the early returns end the
         * pass without touching any stored record.
         */
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD_DATA:
                    if (!Configs.DataUploadConfig.isUploadDataAllowed()) {
                        LogUtils.i(TAG, "not allowed upload!");
                        return;
                    }
                    if (CommonUtils.getNetworkConnectType(mContext)
                            == ConstantsUtils.NetWorkType.MOBILE &&
                            !Configs.DataUploadConfig.isUseMobileAllowed()) {
                        LogUtils.i(TAG, "not allowed upload by mobile network!");
                        return;
                    }
                    // On mobile, a pass is skipped only when the traffic delta is above 1.0 and at
                    // most 1.5 in convertToMUnit's units; a delta of 0.5 or 2.0 goes on to send.
                    if (CommonUtils.getNetworkConnectType(mContext)
                            == ConstantsUtils.NetWorkType.MOBILE) {
                        boolean isHighOneLevel = isMobileDataDataBreakThrough(1.0f);
                        boolean isHighTwoLevel = isMobileDataDataBreakThrough(1.5f);
                        LogUtils.i(TAG, "isHighOneLevel: " + isHighOneLevel +
                                ",isHighTwoLevel: " + isHighTwoLevel);
                        if (isHighOneLevel && !isHighTwoLevel) {
                            return;
                        }
                    }

                    // Counts send attempts in this pass; once it reaches 20, the remaining records
                    // are still parsed and checked but not sent until a later trigger.
                    int i = 0;
                    ConstantsUtils.NetWorkType netType =
                            CommonUtils.getNetworkConnectType(mContext);
                    Map<String, ?> afterFilterMap =
                            PrefsUtils.getAll(mContext, "data_collection_meta_data");
                    for (Map.Entry<String, ?> entry : afterFilterMap.entrySet()) {
                        Object value = entry.getValue();
                        String spKey = entry.getKey();
                        // Integer, Long and empty String values cannot be parsed as records, so
                        // they are deleted here instead of being retried.
                        if (value instanceof Integer || value instanceof Long) {
                            PrefsUtils.removePrefs(mContext, spKey, "data_collection_meta_data");
                            continue;
                        } else if (value instanceof String && TextUtils.isEmpty((String) value)) {
                            PrefsUtils.removePrefs(mContext, spKey, "data_collection_meta_data");
                            continue;
                        }
                        DataStatisticsMetaData metaData = parseMetaData((String) entry.getValue());
                        // Records that came from raw text, or from JSON without a key, take their
                        // preference key so a failed retry overwrites the same entry.
                        if (metaData != null && TextUtils.isEmpty(metaData.getKeyInSp())) {
                            metaData.setKeyInSp(spKey);
                        }
                        if (haveRightTo(metaData, netType)) {
                            if (i < 20) {
                                String url = metaData.getUrl();
                                String params = metaData.getParams();
                                String response = null;
                                // Stored params are posted as they are; otherwise a query string
                                // in the URL is split off at the first '?', encoded and posted. A
                                // URL without '?' sends nothing, leaves the response null, and the
                                // record is handled as a failure.
                                if (params != null) {
                                    response = HttpUtils.getResponse(mContext,
                                            RequestCodec.encodeUrl(metaData.getUrl()),
                                            metaData.getParams(), "POST");
                                } else if (url != null) {
                                    String[] spilt = url.split("[?]");
                                    if (spilt != null && spilt.length > 1) {
                                        url = spilt[0];
                                        params = RequestCodec.encodeParams(mContext, spilt[1]);
                                        response = HttpUtils.getResponse(mContext,
                                                RequestCodec.encodeUrl(url), params, "POST");
                                        // The split URL and encoded params go into the record, so
                                        // if this send fails the rewritten record takes the params
                                        // branch next time.
                                        metaData.setUrl(url);
                                        metaData.setParams(params);
                                    }
                                }
                                String action = RequestCodec.getAction(url);
                                LogUtils.encryptStringLog(mContext, TAG,
                                        "action=" + action + ": ", url + ", " + params);

                                // With this property off, the request has already gone out, but
                                // the pass still treats it as failed and keeps the record.
                                boolean flag = ValueProxyUtils.getProxyValue(
                                        "persist.sys.u.statistics.switch", true);
                                if (!flag) {
                                    response = "upload_failed";
                                }
                                LogUtils.i(TAG, "no." + i + " response: " + response);
                                i++;
                                // Only this exact response text counts as success; any other text,
                                // or null, lowers the priority and saves the record again.
                                if ("status=succeed".equals(response)) {
                                    LogUtils.i(TAG, "upload data success !");
                                    PrefsUtils.removePrefs(mContext, spKey, "data_collection_meta_data");
                                } else {
                                    LogUtils.i(TAG, "upload data failed");
                                    priorityScheduler(metaData, -200);
                                    updateMetaDataInSp(metaData);
                                    LogUtils.i(TAG, "Priority: " + metaData.getPriority());
                                    LogUtils.i(TAG, "upload data failed");
                                }
                            }
                        }
                    }
                    LogUtils.i(TAG, "no data need to send to server,wait for new data....");
                    break;
                default:
                    break;
            }
        }

        /**
         * Writes under the record's own key, so it replaces the entry read in this pass rather
         * than adding a new one.
         */
        private void updateMetaDataInSp(DataStatisticsMetaData metaData) {
            if (metaData != null) {
                PrefsUtils.putString(mContext, metaData.getKeyInSp(),
                        convertMetaData(metaData), "data_collection_meta_data");
            }
        }

        /**
         * Adds delta as a long, clamps it to -1000..1000, and stores it back as an int. A mobile
         * record starting at 1000 drops by 200 per failure: 800, 600, 400, 200, 0, then -200 on
         * the sixth failure. At that point it is switched to WIFI and reset to 1000, so
         * haveRightTo no longer lets it go out over mobile.
         */
        private void priorityScheduler(DataStatisticsMetaData metaData, int delta) {
            long priority = (long) metaData.getPriority() + delta;
            if (priority > 1000L) {
                priority = 1000L;
            } else if (priority < -1000L) {
                priority = -1000L;
            }
            metaData.setPriority((int) priority);
            if (ConstantsUtils.NetWorkType.MOBILE.toString().equals(metaData.getNetwork())
                    && metaData.getPriority() < 0) {
                metaData.setNetwork(ConstantsUtils.NetWorkType.WIFI.toString());
                metaData.setPriority(1000);
            }
        }
    }

    /**
     * Content that is not valid JSON is kept as a bare URL record marked MOBILE, so its query
     * string is split off and posted by the handler.
     */
    private DataStatisticsMetaData parseMetaData(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(content, DataStatisticsMetaData.class);
        } catch (Exception e) {
            LogUtils.e(TAG, "parseContent", e);
            DataStatisticsMetaData metaData = new DataStatisticsMetaData();
            metaData.setUrl(content);
            metaData.setNetwork(ConstantsUtils.NetWorkType.MOBILE.toString());
            return metaData;
        }
    }

    /**
     * Pretty-printed JSON with HTML escaping off; on error it returns an empty string, which the
     * next pass deletes as an empty value.
     */
    private String convertMetaData(DataStatisticsMetaData metaData) {
        try {
            GsonBuilder gb = new GsonBuilder();
            gb.disableHtmlEscaping();
            gb.setPrettyPrinting();
            Gson gson = gb.create();
            return gson.toJson(metaData, DataStatisticsMetaData.class);
        } catch (Exception e) {
            LogUtils.e(TAG, "convertMetaData: ", e);
            return "";
        }
    }

    /**
     * Returns false for a null record or no network, and for a WIFI record while on mobile. Every
     * other network and record combination is passed to isAllowedToUpload.
     */
    private boolean haveRightTo(DataStatisticsMetaData metaData,
                        ConstantsUtils.NetWorkType netWorkType) {
        if (metaData == null || netWorkType == ConstantsUtils.NetWorkType.NULL) {
            return false;
        } else if (netWorkType != ConstantsUtils.NetWorkType.MOBILE
                || !ConstantsUtils.NetWorkType.WIFI.toString().equals(metaData.getNetwork())) {
            if (!isAllowedToUpload(metaData.getUrl())) {
                LogUtils.printPlainLogs(TAG, "data not allowed to upload!"+metaData.getUrl());
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false whenever uploading is disabled in config. Otherwise the URL's action is looked
     * up in the comma-separated disallowed list, and the record may go only if it is not listed.
     */
    private boolean isAllowedToUpload(String url) {
        boolean isAllowed = false;
        if (Configs.DataUploadConfig.isUploadDataAllowed()) {
            String disAllows = Configs.DataUploadConfig.getDisAllowedActionList();
            String action = "";
            boolean isNotAllowd = false;
            String[] disAllowList = disAllows.split(",");
            if (disAllowList != null && disAllowList.length > 0) {
                List<String> disAllowArray = Arrays.asList(disAllowList);
                action = RequestCodec.getAction(url);
                isNotAllowd = disAllowArray.contains(action);
            }
            if (isNotAllowd) {
                LogUtils.i(TAG, "not allow action : " + action);
            }
            isAllowed = !isNotAllowd;
        }
        return isAllowed;
    }

    /**
     * Defaults to MOBILE and a priority of 1000, the top of the range priorityScheduler allows.
     */
    void uploadData(String url, String dataParams) {
        uploadData(url, dataParams, ConstantsUtils.NetWorkType.MOBILE);
    }

    void uploadData(String url, String dataParams, ConstantsUtils.NetWorkType netType) {
        uploadData(url, dataParams, netType, 1000);
    }

    void uploadData(String url, String dataParams, ConstantsUtils.NetWorkType netType,
                    int priority) {
        // Records with empty params are only logged and never stored; a stored record is followed
        // at once by a trigger so it can be sent right away.
        if (!TextUtils.isEmpty(dataParams)) {
            saveDataInSp(url, dataParams, netType, priority);
            triggerDataUpload();
        } else {
            LogUtils.e(TAG, "data params exception: url=" + url + ", params=" + dataParams);
        }
    }

    /**
     * Trims the store before writing, so the new record is not among those dropped. The nanoTime
     * key also goes into the record so later rewrites land on the same entry.
     */
    private void saveDataInSp(String url, String dataParams,
                        ConstantsUtils.NetWorkType netType, int priority) {
        if (!TextUtils.isEmpty(dataParams) && netType != null) {
            deleteOldestDataIfCacheFull();
            String spKey = String.valueOf(System.nanoTime());
            DataStatisticsMetaData metaData = new DataStatisticsMetaData();
            metaData.setNetwork(netType.toString());
            metaData.setUrl(url);
            metaData.setParams(dataParams);
            metaData.setPriority(priority);
            metaData.setKeyInSp(spKey);
            String content = convertMetaData(metaData);
            PrefsUtils.putString(mContext, spKey, content, "data_collection_meta_data");
        }
    }

    /**
     * Acts only at 50 or more stored entries. Each key is parsed as a number and kept as the
     * record's occurrence time, falling back to the current millis if it does not parse. Records
     * are sorted by their natural ordering and the first ten are removed, using the occurrence
     * time as the preference key.
     */
    private void deleteOldestDataIfCacheFull() {
        Map<String, ?> allDataInSp = PrefsUtils.getAll(mContext, "data_collection_meta_data");
        if (allDataInSp.size() >= 50) {
            List<DataStatisticsMetaData> metaDataList = new ArrayList<DataStatisticsMetaData>();
            Iterator<String> headIterator = allDataInSp.keySet().iterator();
            while (headIterator.hasNext()) {
                String key = headIterator.next();
                long time = System.currentTimeMillis();
                try {
                    time = Long.valueOf(key);
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "deleteOldestDataIfCacheFull", e);
                }
                if (allDataInSp.get(key) instanceof String) {
                    DataStatisticsMetaData metaData =
                            parseMetaData((String) allDataInSp.get(key));
                    if (metaData != null) {
                        metaData.setOccurTime(time);
                        metaDataList.add(metaData);
                    }
                }
            }
            Collections.sort(metaDataList);
            for (int i = 0; i < 10; i++) {
                PrefsUtils.removePrefs(mContext,
                        String.valueOf(metaDataList.get(i).getOccurTime()),
                        "data_collection_meta_data");
            }
        }
    }

    /**
     * Queues a pass only when a network is connected and no MSG_UPLOAD_DATA is still waiting in
     * the queue, so bursts of calls collapse into one pending pass.
     */
    public void triggerDataUpload() {
        LogUtils.i(TAG, "triggerDataUpload");
        if (CommonUtils.isNetworkConnect(mContext)) {
            if (!mUploadHandler.hasMessages(MSG_UPLOAD_DATA)) {
                mUploadHandler.sendEmptyMessage(MSG_UPLOAD_DATA);
            } else {
                LogUtils.i(TAG, "handler thread has MSG_UPLOAD_DATA,it is uploading data");
            }
        } else {
            LogUtils.e(TAG, "trigger failed,for network is not connected");
        }
    }

    /**
     * Compares this app's mobile traffic since time zero with the value stored under
     * "data_traffic_statistics". When nothing is stored, the default equals current, so the delta
     * is 0 and the method returns false.
     */
    private boolean isMobileDataDataBreakThrough(float level) {
        long end = System.currentTimeMillis();
        long current = CommonUtils.getNetConsumptionBySelf(
                mContext, ConstantsUtils.NetWorkType.MOBILE, 0L, end);
        long before = PrefsUtils.getLong(
                mContext, "data_traffic_statistics", current);
        float lastUse = convertToMUnit(before);
        float currentUse = convertToMUnit(current);
        long diff = current - before;
        LogUtils.i(TAG, "lastUse: " + lastUse + ",currentUse: " + currentUse
                + ",diff: " + convertToMUnit(diff) + ",highestData: " + level);
        return convertToMUnit(diff) > level;
    }

    /**
     * Divides by 1000 and then by 1024, so 1,536,000 bytes gives 1.5.
     */
    private float convertToMUnit(long byteNum) {
        return byteNum * 1.0f / 1000.0f / 1024.0f;
    }
}
