/*
 * Runs a server check for a package on a background thread and reports a yes/no answer to an
 * optional callback on the main thread. checkUpdate derives the product version from the check
 * parameter, builds the request, posts it, decrypts the reply and maps it to a code: 6 when the
 * JSON retcode is 200, otherwise 106. notifyResult turns that code into a boolean for the
 * ResultCallback.
 */
package com.evmerel.local.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evmerel.local.model.callback.ResultCallback;
import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.AppFeature;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCheckTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "Updater/ServiceCheckTask";

    private Context context;
    private String checkParam;
    private ResultCallback callback;

    public ServiceCheckTask(Context context, String checkParam) {
        super();
        // Only the application context is kept. Most calls below use AppFeature's app context
        // instead, and this one is used only to build the upgrade URL.
        this.context = context.getApplicationContext();
        this.checkParam = checkParam;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    protected void notifyResult(Integer result) {
        super.onPostExecute(result);
        // With no callback set, the result is dropped silently.
        if (callback != null) {
            // 6 is reported only when the server answered retcode 200
            boolean isSuccess = result == 6;
            callback.onResult(isSuccess);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return checkUpdate(params);
    }

    protected Integer checkUpdate(Void... arg0) {
        String productNameInfo = LocalUpgradeUtils.parseVersionFromProduct(checkParam);
        String canUpgradeUrl = LocalUpgradeUtils.getCanUpgradeUrl(context);
        String checkString = LocalUpgradeUtils.getRequestParam(AppFeature.getAppContext(), productNameInfo);
        LogUtils.encryptStringLog(AppFeature.getAppContext(), TAG, "check u: ", canUpgradeUrl + ", "+checkString);
        String result = HttpUtils.getResponse(AppFeature.getAppContext(), canUpgradeUrl, checkString, "POST");
        LogUtils.d(TAG, "result = " + result);
        result = SecurityUtils.decryptResponse(AppFeature.getAppContext(), result);
        // 106 stays for every failure: an empty reply, malformed JSON, a missing retcode, or any
        // retcode other than 200. For example, retcode 210 gives 106.
        int resultCode = 106;
        if (TextUtils.isEmpty(result)) {
            LogUtils.e(TAG, "==checkUpdatePackage==fail==1");
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.has("retcode")) {
                    int retcode = obj.getInt("retcode");
                    if (200 == retcode) {
                        resultCode = 6;
                    }
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "==checkUpdatePackage==fail==2", e);
            }
        }
        return resultCode;
    }
}
