/*
 * Queues collected request data in a preferences store through PrefsUtils and uploads it from a
 * background handler thread. recordData turns each request into a DSMetaData JSON string keyed by
 * System.nanoTime, prunes ten entries first once fifty are stored, then calls triggerUpload, which
 * keeps at most one upload message pending. Each upload pass checks the global upload switches,
 * the network type and the roaming block, then replays up to twenty stored requests as POSTs.
 * Entries the server accepts are deleted, and failed ones lose priority and are written back. The
 * constructor starts the thread and triggers one pass, so entries left from earlier runs are
 * retried.
 */
package com.evmerel.updaterdsassistant.strategy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.evmerel.updater.bean.DSMetaData;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils.NetWorkType;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.UToolsUtils;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 策略，在此策略中完成有关data upload的所有操作，包括创建持久化对象，上传策略等
 */
class DataUploadStrategy {

    private static final String TAG = "Updater/strategy/DSStrategy/DS";

    /**
     * Name of the preferences store that holds every pending record; the upload loop, saveRecord
     * and deleteOldestIfFull all read or write it.
     */
    private static final String DATA_COLLECTOR_IN_SP = "data_collection_meta_data";

    private static final int MSG_UPLOAD_DATA = 1;

    private Context context;

    /**
     * Bound to the looper of the thread started in the constructor, so upload passes run one after
     * another, off the caller's thread.
     */
    private UploadHandler handler;

    /**
     * handler must be assigned before triggerUpload runs at the end, because triggerUpload queries
     * and posts to it.
     */
    DataUploadStrategy(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("upload_thread");
        thread.start();
        handler = new UploadHandler(thread.getLooper());
        // 立刻判断是否需要上传，检测本地是否有丢失的数据
        triggerUpload();
    }

    private class UploadHandler extends Handler {

        UploadHandler(Looper looper) {
            super(looper);
        }

        /**
         * The superclass dispatch runs first, then MSG_UPLOAD_DATA starts a pass; other message
         * codes are ignored.
         */
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD_DATA:
                    uploadData();
                    break;
                default:
                    break;
            }

        }

        /**
         * Walks every stored entry once per pass. Entries that fail isAllowedToUpload stay stored
         * unchanged. The pass ends after the scan even if nothing was sent, and another pass
         * starts only through triggerUpload.
         */
        private void uploadData() {
            if (!Configs.DataUploadConfig.isUploadDataAllowed() ||
                    !DataCollectionUtils.shouldExportCollection(context)) {
                LogUtils.i(TAG, "not allowed upload!");
                return;
            }
            if (CommonUtils.getNetworkConnectType(context) == NetWorkType.MOBILE &&
                    !Configs.DataUploadConfig.isUseMobileAllowed()) {
                LogUtils.i(TAG, "not allowed upload by mobile network!");
                return;
            }
            if (VgcCustomManager.getInstance().shouldBlockRoamingCheck(context)) {
                LogUtils.i(TAG, "not allowed upload by roaming network!");
                return;
            }

            // Read once per pass, so every entry is judged against the network type seen at the
            // start of the loop.
            NetWorkType type = CommonUtils.getNetworkConnectType(context);
            int success = 0;
            Map<String, ?> cache = PrefsUtils.getAll(context, DATA_COLLECTOR_IN_SP);
            for (Map.Entry<String, ?> entry : cache.entrySet()) {
                Object obj = entry.getValue();
                String key = entry.getKey();
                // Integer or Long values are not records, so they are deleted rather than sent;
                // empty strings are dropped the same way below.
                if ((obj instanceof Integer) || (obj instanceof Long)) {
                    PrefsUtils.removePrefs(context, key, DATA_COLLECTOR_IN_SP);
                    continue;
                }
                if (obj instanceof String && TextUtils.isEmpty((String) obj)) {
                    PrefsUtils.removePrefs(context, key, DATA_COLLECTOR_IN_SP);
                    continue;
                }
                // The key is copied onto records that lack keyInSp, such as fallback records built
                // from non-JSON strings, so saveMetaData rewrites the same entry instead of adding
                // a new one; a null result is rejected by isAllowedToUpload.
                DSMetaData metaData = parseMetaData((String) entry.getValue());
                if (metaData != null && TextUtils.isEmpty(metaData.getKeyInSp())) {
                    metaData.setKeyInSp(key);
                }
                if (!isAllowedToUpload(metaData, type)) {
                    continue;
                }
                // at most 20 requests per round; remaining entries are still scanned
                if (success >= 20) {
                    continue;
                }
                String url = metaData.getUrl();
                String params = metaData.getParams();
                String response = null;
                // Records with params are posted as stored. A record with only a URL is split on
                // '?': base?a=1&b=2 posts to base with params built from a=1&b=2, and the split
                // values are kept on the record so a retry posts params directly. A URL without a
                // query sends nothing and leaves response null, which counts as a failure.
                if (params != null) {
                    response = HttpUtils.getResponse(context,
                            DataCollectionUtils.replaceBasePath(metaData.getUrl()),
                            metaData.getParams(), "POST");
                } else if (url != null) {
                    String[] urls = url.split("[?]");
                    if (urls != null && urls.length > 1) {
                        url = urls[0];
                        params = DataCollectionUtils
                                .buildParamsUrl(context, new String[]{urls[1]});
                        response = HttpUtils.getResponse(context,
                                DataCollectionUtils.replaceBasePath(url),
                                params, "POST");
                        metaData.setUrl(url);
                        metaData.setParams(params);
                    }
                }
                LogUtils.encryptStringLog(context, TAG, "up: ", url + ", " + params);

                // 后台设置手动测试模拟失败场景
                if (UToolsUtils.getDsData()) {
                    response = "upload_failed";
                }

                LogUtils.i(TAG, "no." + success + " response: " + response);
                success++;
                // Only the exact body status=succeed deletes the entry; any other response,
                // including null, takes the failure path.
                if ("status=succeed".equals(response)) {
                    LogUtils.i(TAG, "upload data success !");
                    PrefsUtils.removePrefs(context, key, DATA_COLLECTOR_IN_SP);
                } else {
                    LogUtils.i(TAG, "upload data failed");
                    // The lowered priority is persisted by rewriting the record's JSON under its
                    // key.
                    adjustPriority(metaData, -200);
                    saveMetaData(metaData);
                    LogUtils.i(TAG, "Priority: " + metaData.getPriority());
                    LogUtils.i(TAG, "upload data failed");
                }
            }
            LogUtils.i(TAG, "no data need to send to server,wait for new data....");
        }

        private void saveMetaData(DSMetaData metaData) {
            if (metaData != null) {
                PrefsUtils.putString(context, metaData.getKeyInSp(), toJsonString(metaData),
                        DATA_COLLECTOR_IN_SP);
            }
        }

        /**
         * Example: a record stored at the default 1000 drops to 800, 600, 400, 200 and 0 over five
         * failures, and the sixth gives -200. A record marked MOBILE is then moved to WIFI and
         * reset to 1000, so from then on isAllowedToUpload skips it on mobile networks. A WIFI
         * record keeps falling until it is clamped at -1000.
         */
        private void adjustPriority(DSMetaData metaData, int step) {
            long pri = metaData.getPriority();
            pri += step;
            // Cap priority between +1000/-1000
            if (pri > 1000L) {
                pri = 1000L;
            } else if (pri < -1000L) {
                pri = -1000L;
            }
            metaData.setPriority((int) pri);
            if (NetWorkType.MOBILE.toString().equals(metaData.getNetwork())
                    && metaData.getPriority() < 0) {
                metaData.setNetwork(NetWorkType.WIFI.toString());
                metaData.setPriority(1000);
            }
        }
    }

    /**
     * Empty input gives null. A string Gson cannot parse becomes a record whose URL is the raw
     * string, marked MOBILE with no params, so the upload loop handles it as a URL with an
     * embedded query.
     */
    private DSMetaData parseMetaData(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonString, DSMetaData.class);
        } catch (Exception e) {
            LogUtils.e(TAG, "parseContent", e);
            DSMetaData metaData = new DSMetaData();
            metaData.setUrl(jsonString);
            metaData.setNetwork(NetWorkType.MOBILE.toString());
            return metaData;
        }
    }

    /**
     * HTML escaping is off, so characters such as = and & in URLs and params are written
     * literally. On a serialization error the empty string is returned and stored, and the next
     * upload pass deletes it.
     */
    private String toJsonString(DSMetaData metaData) {
        String jsonString = "";
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            builder.setPrettyPrinting();
            Gson gson = builder.create();
            jsonString = gson.toJson(metaData, DSMetaData.class);
        } catch (Exception e) {
            LogUtils.e(TAG, "convertMetaData: ", e);
        }
        return jsonString;
    }

    /**
     * A null record or no network rejects the entry. On mobile, records marked WIFI wait for
     * Wi-Fi, while records marked MOBILE pass on any connection. The URL's action is then checked
     * against the disallowed list.
     */
    private boolean isAllowedToUpload(DSMetaData metaData, NetWorkType type) {
        if (metaData == null || type == NetWorkType.NULL) {
            return false;
        }
        if (type == NetWorkType.MOBILE) {
            // network is limited to Wi-Fi, mobile network not allowed
            if (NetWorkType.WIFI.toString().equals(metaData.getNetwork())) {
                return false;
            }
        }
        if (!isActionAllowed(metaData.getUrl())) {
            LogUtils.encryptStringLog(context, TAG, "not allow for ", metaData.getUrl());
            return false;
        }

        return true;
    }

    /**
     * Returns false when uploading is switched off globally. Otherwise the file name taken from
     * the URL is looked up in the comma-separated disallowed list, and true is returned only when
     * it is absent; for example, with the list a,b the action b is refused.
     */
    private boolean isActionAllowed(String url) {
        boolean allow = false;
        String action = "";
        if (Configs.DataUploadConfig.isUploadDataAllowed()) {
            String[] noCache = Configs.DataUploadConfig.getDisAllowedActionList().split(",");
            if (noCache.length > 0) {
                allow = Arrays.asList(noCache).contains(action = DataCollectionUtils.getFileName(url));
            }
        } else {
            return false;
        }
        if (allow) {
            LogUtils.i(TAG, "not allow action : " + action);
        }
        return !allow;
    }

    /**
     * 上传策略
     */

    void recordData(String url, String params) {
        // MOBILE means the record may be sent on any connected network, not only Wi-Fi.
        recordData(url, params, NetWorkType.MOBILE);
    }

    /**
     * 每次新请求到来时都会进行策略操作，包括：缓存新数据，检测是否需要上传    
     *
     * @param url    请求的地址
     * @param params 请求的参数 
     * @param type   允许上传的网络类型
     */
    void recordData(String url, String params, NetWorkType type) {
        // New records start at 1000, the highest value adjustPriority allows.
        recordData(url, params, type, 1000);
    }

    /**
     * Empty params are logged and dropped. Otherwise the record is saved on the caller's thread
     * before the upload message is posted, so the pass it triggers can see the record.
     */
    void recordData(String url, String params, NetWorkType type, int priority) {
        if (!TextUtils.isEmpty(params)) {
            saveRecord(url, params, type, priority);
            triggerUpload();
        } else {
            LogUtils.e(TAG, "data params exception: url=" + url + ", params=" + params);
        }
    }

    private void saveRecord(String url, String params, NetWorkType network, int priority) {
        if (TextUtils.isEmpty(params) || network == null) {
            return;
        }
        // Pruning runs before writing: with 50 entries stored, ten are removed and the store holds
        // 41 once this record is added.
        deleteOldestIfFull();

        // nanoTime keys are numeric strings, which deleteOldestIfFull parses back into occur
        // times.
        String keyInSp = String.valueOf(System.nanoTime());
        DSMetaData metaData = new DSMetaData();
        metaData.setNetwork(network.toString());
        metaData.setUrl(url);
        metaData.setParams(params);
        metaData.setPriority(priority);
        metaData.setKeyInSp(keyInSp);
        String jsonData = toJsonString(metaData);

        PrefsUtils.putString(context, keyInSp, jsonData, DATA_COLLECTOR_IN_SP);
    }

    // 如果缓存数据已经满了，则删除时间最早的那部分数据
    private void deleteOldestIfFull() {
        Map<String, ?> cache = PrefsUtils.getAll(context, DATA_COLLECTOR_IN_SP);
        int cacheCount = cache.size();
        if (cacheCount >= 50) {
            List<DSMetaData> metaDatas = new ArrayList<>();
            for (String key : cache.keySet()) {
                // A key that is not a number keeps the current time as its occur time.
                long nano = System.currentTimeMillis();
                try {
                    nano = Long.valueOf(key);
                } catch (NumberFormatException e) {
                    LogUtils.e(TAG, "deleteOldestDataIfCacheFull", e);
                }
                DSMetaData d;
                if (cache.get(key) instanceof String) {
                    d = parseMetaData((String) cache.get(key));
                    if (d != null) {
                        d.setOccurTime(nano);
                        metaDatas.add(d);
                    }
                }
            }
            // The order comes from DSMetaData's own comparison. The first ten records after
            // sorting are removed, each looked up by its occur time turned back into a key string.
            Collections.sort(metaDatas);
            for (int i = 0; i < 10; i++) {
                PrefsUtils.removePrefs(context, String.valueOf(metaDatas.get(i).getOccurTime()),
                        DATA_COLLECTOR_IN_SP);
            }
        }
    }

    /**
     * 在对象创建的时候立刻调用此方法检查
     */
    public void triggerUpload() {
        LogUtils.i(TAG, "trigger DsRecord");
        // Nothing is queued without a connection. hasMessages keeps at most one upload request
        // pending, so a burst of recordData calls collapses into a single pass.
        if (CommonUtils.isNetworkConnect(context)) {
            if (!handler.hasMessages(MSG_UPLOAD_DATA)) {
                handler.sendEmptyMessage(MSG_UPLOAD_DATA);
            } else {
                LogUtils.i(TAG, "handler thread has MSG_UPLOAD_DATA,it is uploading data");
            }
        } else {
            LogUtils.e(TAG, "trigger failed,for network is not connected");
        }
    }

}
