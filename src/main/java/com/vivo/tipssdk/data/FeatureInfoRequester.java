/*
 * Fetches feature info from a remote endpoint with a form-encoded POST and returns the parsed
 * result on the main thread. A process-wide singleton keeps one shared pool of five threads and
 * the most recently started task. Starting a new fetch cancels a still-running one, and
 * cancelRequest cancels and forgets it. Each task collects device and app parameters, posts them,
 * reads the reply as UTF-8 and parses the JSON into a FeatureInfo with its Function list. It then
 * passes that result, or null on any failure, to the callback.
 */
package com.vivo.tipssdk.data;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.TipsUtil;
import com.vivo.tipssdk.util.TipsUtil2;
import com.vivo.tipssdk.callback.CallBack;
import com.vivo.tipssdk.data.bean.FeatureInfo;
import com.vivo.tipssdk.data.bean.Function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature info http requester.
 */
public final class FeatureInfoRequester {
    /**
     * Created lazily by getInstance, with lock guarding the creation.
     */
    private static FeatureInfoRequester instance;
    private static final Object lock = new Object();

    /**
     * Fixed pool of five threads. Tasks run here rather than on AsyncTask's default serial
     * executor, so a slow request does not wait behind other AsyncTasks in the process.
     */
    private final ExecutorService executor;
    /**
     * The most recently started task, kept so it can be cancelled; null after cancelRequest.
     */
    private AsyncTask<Void, Void, FeatureInfo> currentTask;

    private FeatureInfoRequester() {
        this.executor = Executors.newFixedThreadPool(5);
    }

    public static FeatureInfoRequester getInstance() {
        // Double-checked creation: the second null check inside the lock stops two threads that
        // both saw null from each building an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FeatureInfoRequester();
                }
            }
        }
        return instance;
    }

    public void fetchFeatureInfo(Context context, CallBack<FeatureInfo> callback) {
        // A running task is cancelled with interruption before the new one starts. AsyncTask sends
        // a cancelled task's result to onCancelled instead of onPostExecute, so the replaced
        // callback never hears back.
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            currentTask.cancel(true);
        }
        currentTask = new FeatureInfoTask(context, callback);
        LogUtil.info("NetTask", "postRequest callback = " + callback + ",task = " + currentTask);
        currentTask.executeOnExecutor(executor);
    }

    public void cancelRequest() {
        // Cancels the current task unless it is already cancelled, then drops the reference, so
        // later calls do nothing until fetchFeatureInfo runs again.
        if (currentTask != null) {
            if (!currentTask.isCancelled()) {
                currentTask.cancel(true);
            }
            currentTask = null;
        }
    }

    /**
     * Static nested class that holds the Context only weakly, so a pending request does not keep
     * that Context from being collected.
     */
    private static final class FeatureInfoTask extends AsyncTask<Void, Void, FeatureInfo> {
        private WeakReference<Context> contextRef;
        private CallBack<FeatureInfo> callback;

        FeatureInfoTask(Context context, CallBack<FeatureInfo> callBack) {
            contextRef = new WeakReference<>(context);
            callback = callBack;
        }

        private FeatureInfo parseFeatureInfo(String response) {
            // Returns null for an empty body, a stat other than "200", a missing data object or
            // malformed JSON. Absent scalar fields become empty strings or zero. optString also
            // turns a numeric stat of 200 into "200", so both forms pass.
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                String stat = jsonObject.optString("stat");
                if (TextUtils.equals("200", stat)) {
                    String baseUrl = jsonObject.optString("baseUrl");
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        String appPackageName = data.optString("appPackageName");
                        String version = data.optString("version");
                        int id = data.optInt("id");
                        long versionCode = data.optLong("versionCode");
                        int type = data.optInt("type");
                        int typeId = data.optInt("typeId");

                        JSONArray jsonArray = data.optJSONArray("functions");
                        // Stays empty, never null, when the array is missing or empty.
                        List<Function> functions = new ArrayList<>();
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                // A non-object element throws a JSONException, which is handled
                                // by the catch below.
                                JSONObject jsonFunction = jsonArray.getJSONObject(i);
                                String funName = jsonFunction.optString("funName");
                                String funIntroduction = jsonFunction.optString("funIntroduction");
                                String funIcon = jsonFunction.optString("funIcon");
                                Function function = new Function();
                                function.setFunName(funName);
                                function.setFunIntroduction(funIntroduction);
                                // The base is prepended without a separator: base "b/" and icon
                                // "x.png" give "b/x.png". An empty icon with a non-empty base
                                // yields just the base.
                                if (!TextUtils.isEmpty(baseUrl)) {
                                    funIcon = baseUrl + funIcon;
                                }
                                function.setFunIcon(funIcon);
                                functions.add(function);
                            }
                        }
                        FeatureInfo featureInfo = new FeatureInfo();
                        featureInfo.setId(id);
                        featureInfo.setAppPackageName(appPackageName);
                        featureInfo.setVersion(version);
                        featureInfo.setVersionCode(versionCode);
                        featureInfo.setType(type);
                        featureInfo.setTypeId(typeId);
                        featureInfo.setFunctions(functions);
                        LogUtil.info("NetTask", "convertStr2Info = " + featureInfo);
                        return featureInfo;
                    }
                }
            } catch (JSONException e) {
                LogUtil.errorWithThrowable("NetTask", e);
            }
            return null;
        }

        private String readStream(InputStream inputStream) throws IOException {
            // Copies the stream into memory in 1 KB chunks and decodes it as UTF-8; a null stream
            // gives an empty string. Both streams are closed in finally, even if reading throws.
            ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            try {
                String json = "";
                if (inputStream != null) {
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputSteam.write(buffer, 0, len);
                    }
                    // Convert byte stream to string
                    byte[] result = outputSteam.toByteArray();
                    json = new String(result, "utf-8");
                }
                return json;
            } finally {
                outputSteam.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        @Override
        protected FeatureInfo doInBackground(Void... params) {
            Context context = contextRef.get();
            // The Context may have been collected while the task was queued; the callback then
            // receives null.
            if (context == null) {
                return null;
            }
            String host = TipsUtil.getBaseUrl() + "/v3/bootPage/getBootPageInfo";
            // The v5 path replaces v3 when TipsUtil.isAosSupported reports true.
            if (TipsUtil.isAosSupported(context)) {
                host = TipsUtil.getBaseUrl() + "/v5/bootPage/getBootPageInfo";
            }
            LogUtil.info("NetTask", "host = " + host);
            // getDeviceParams returns a new mutable map, so the app keys can be added to it.
            Map<String, String> originParamsMap = TipsUtil2.getDeviceParams(context);
            originParamsMap.put("appPackageName", TipsUtil.getPackageName());
            originParamsMap.put("versionName", TipsUtil.getVersionName());
            originParamsMap.put("versionCode", String.valueOf(TipsUtil.getVersionCode()));
            HttpURLConnection conn = null;
            OutputStream outputStream = null;
            try {
                LogUtil.info("NetTask", "origin_url = " + originParamsMap);
                StringBuffer buffer = new StringBuffer();
                // Builds the form body: each key and value is URL-encoded as UTF-8 and the pairs
                // are joined with '&', so a value "x y" is sent as "x+y".
                for (Map.Entry<String, String> entry : originParamsMap.entrySet()) {
                    String originKey = entry.getKey();
                    String originValue = entry.getValue();

                    String key = URLEncoder.encode(originKey, "utf-8");
                    String value = URLEncoder.encode(originValue, "utf-8");

                    buffer.append(key);
                    buffer.append("=");
                    buffer.append(value);
                    buffer.append("&");
                }
                // Removes the trailing '&'. The map always holds entries here because three app
                // keys were just put, so there is always one to remove.
                buffer.deleteCharAt(buffer.length() - 1);
                LogUtil.info("NetTask", "url = " + buffer.toString());

                // After URL encoding the body is plain ASCII, so the default charset yields the
                // same bytes; Content-Length is taken from this array.
                byte[] data = buffer.toString().getBytes();

                conn = (HttpURLConnection) (new URL(host)).openConnection();
                // A connection attempt that takes longer than 5 s throws a SocketTimeoutException,
                // which the IOException catch below handles.
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));

                outputStream = conn.getOutputStream();
                outputStream.write(data);

                // The first getResponseCode call sends the request and waits for the status; the
                // second call reuses that status.
                LogUtil.info("NetTask", "code = " + conn.getResponseCode());
                // Any status other than 200 falls through to return null without reading the body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    String resultStr = readStream(inputStream);
                    LogUtil.info("NetTask", "response = " + resultStr);
                    FeatureInfo featureInfo = parseFeatureInfo(resultStr);
                    return featureInfo;
                }
            } catch (IOException e) {
                LogUtil.errorWithThrowable("NetTask", e);
            } finally {
                // Closing the request stream is best effort; a failure here is only printed.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(FeatureInfo featureInfo) {
            // Runs on the main thread and is skipped for a cancelled task. featureInfo may be
            // null, so the callback must handle that.
            super.onPostExecute(featureInfo);
            LogUtil.info("NetTask", "onPostExecute callback = " + callback + ",task = " + this);
            if (callback != null) {
                LogUtil.info("NetTask", "callBack onPostExecute info : " + featureInfo);
                callback.onResponse(featureInfo);
            }
        }
    }
}
