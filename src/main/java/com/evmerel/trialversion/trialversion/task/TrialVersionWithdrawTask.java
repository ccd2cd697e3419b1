/*
 * Background task that asks the update server to revoke trial consent and hands the parsed reply
 * to a DataCallback. doInBackground encrypts the base parameters into a jvq_param value, posts
 * them, and decrypts the response. onPostExecute then parses the response on the main thread. The
 * callback should be set before execute; without one, the result is dropped.
 */
package com.evmerel.trialversion.trialversion.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;

public class TrialVersionWithdrawTask extends AsyncTask<Void, String, String> {
    private static final String TAG = "Updater/TrialVersionWithdrawConsentTask";

    private Context context;

    private DataCallback<UpdateCheckResultInfo> callback;

    public TrialVersionWithdrawTask(Context context) {
        // Keeps the given context as is, whereas the check task stores the application context.
        this.context = context;
    }

    public void setCallback(DataCallback<UpdateCheckResultInfo> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        String urlString = HttpUtils.getServerAddress("upgrade/trial/revokeTaste", context);
        String content = HttpUtils.getBaseUrl(context);
        content = SecurityUtils.encryptUrlParams(context, content);
        content = "jvq_param=" + content;
        LogUtils.encryptStringLog(context, TAG, "trialVersionWithdraw u: ", urlString + ", " + content);
        String response = HttpUtils.getResponse(context, urlString, content, "POST");
        LogUtils.i(TAG, "response:" + response);
        // A no_connected reply returns null, which handleResult turns into onFailure.
        if ("no_connected".equals(response)) {
            LogUtils.e(TAG, "can not connect to server!");
            return null;
        }

        String decryptResult = SecurityUtils.decryptResponse(context, response);
        return decryptResult;
    }

    @Override
    protected void onPostExecute(String responseStr) {
        handleResult(responseStr);
    }

    /**
     * onSuccess receives any parsed info whatever its retcode, so result codes are left to the
     * caller. A non-null response that parses to null calls neither onSuccess nor onFailure.
     */
    protected void handleResult(String responseStr) {
        super.onPostExecute(responseStr);
        if (responseStr != null) {
            UpdateCheckResultInfo responseInfo = CheckResultUtils.getCheckResultInfoFromJson(context, responseStr);
            if (responseInfo != null && callback != null) {
                callback.onSuccess(responseInfo);
            }
        } else if (callback != null) {
            callback.onFailure();
        }
    }
}
