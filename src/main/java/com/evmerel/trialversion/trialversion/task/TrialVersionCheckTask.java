/*
 * Background task that asks the update server for a trial version package and reports the result
 * to a TrialCheckListener. doInBackground builds encrypted request parameters that include the
 * trigger, posts them, and decrypts the reply. onPostExecute parses the reply on the main thread,
 * stores the outcome in TrialInfoManager, and calls the listener. setTrigger and setCallback
 * should be called before execute, because the trigger is read during the request and the callback
 * is read when the request ends.
 */
package com.evmerel.trialversion.trialversion.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.trialversion.callback.TrialCheckListener;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;

public class TrialVersionCheckTask extends AsyncTask<Void, String, String> {
    private static final String TAG = "Updater/TrialVersionCheckTask";

    private Context appContext;

    private String trigger;

    private TrialCheckListener callback;

    public TrialVersionCheckTask(Context context) {
        // Stores the application context instead of the one passed in, so the task keeps no
        // reference to a calling activity.
        appContext = context.getApplicationContext();
    }

    public void setCallback(TrialCheckListener callback) {
        this.callback = callback;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    @Override
    protected String doInBackground(Void... params) {
        String uString = HttpUtils.getServerAddress("upgrade/trial/getTastePk", appContext);
        String content = buildRequestParams(appContext);
        LogUtils.encryptStringLog(appContext, TAG, "trialVersionCheck u: ", uString + ", " + content);
        String response = HttpUtils.getResponse(appContext, uString, content, "POST");
        LogUtils.i(TAG, "response = " + response);
        // A no_connected reply becomes null, which handleResult treats as an error.
        if ("no_connected".equals(response)) {
            LogUtils.e(TAG, "can not connect to server!");
            return null;
        }

        String decryptResult = SecurityUtils.decryptResponse(appContext, response);
        return decryptResult;
    }

    @Override
    protected void onPostExecute(String responseStr) {
        handleResult(responseStr);
    }

    /**
     * Outcomes: a null response leads to checkError. A failed parse check, or retcode 210, leads
     * to checkSucceed(null). Retcode 0 with update info marks the info as a trial, inactive, way
     * 0, stores it and passes it on. Any other retcode, or retcode 0 without info, leads to
     * checkError. Every path except success clears the stored info. Without a callback nothing
     * runs, and the stored info is left untouched.
     */
    protected void handleResult(String responseStr) {
        super.onPostExecute(responseStr);
        if (callback != null) {
            if (responseStr != null) {
                UpdateCheckResultInfo responseInfo = CheckResultUtils.getCheckResultInfoFromJson(appContext, responseStr);
                // Retcode 210 is sent with failed checks to checkSucceed(null), not to checkError.
                if (CheckResultUtils.isCheckSucceed(responseInfo) && responseInfo.getRetcode() != 210) {
                    if (responseInfo.getRetcode() == 0) {
                        UpdateInfo updateInfo = responseInfo.getFotaUpdateInfo();
                        if (updateInfo != null) {
                            updateInfo.setActivePackage(false);
                            updateInfo.setWay(0);
                            updateInfo.setTrialVersion(true);
                            TrialInfoManager.getInstance().setUpdateInfo(updateInfo);
                            callback.checkSucceed(updateInfo);
                        } else {
                            TrialInfoManager.getInstance().setUpdateInfo(null);
                            callback.checkError();
                        }
                    } else {
                        TrialInfoManager.getInstance().setUpdateInfo(null);
                        callback.checkError();
                    }
                } else {
                    TrialInfoManager.getInstance().setUpdateInfo(null);
                    callback.checkSucceed(null);
                }
            } else {
                TrialInfoManager.getInstance().setUpdateInfo(null);
                callback.checkError();
            }
        }
    }

    /**
     * Appends the encoded trigger to the base parameters and encrypts them into a jvq_param value.
     * If encryption returns null, or a string containing EncryptException, the output of
     * getSimpleParams is used with that result appended. Export builds then append the country
     * code after encryption, so it is not encrypted.
     */
    private String buildRequestParams(Context context) {
        String requestParams;
        String baseUrl = HttpUtils.getBaseUrl(context);
        baseUrl = baseUrl + HttpUtils.getEncoderString("trigger", trigger);
        String content = SecurityUtils.encryptUrlParams(context, baseUrl);
        if (content == null || content.contains("EncryptException")) {
            content = HttpUtils.getSimpleParams(context) + content;
        } else {
            content = "jvq_param=" + content;
        }
        requestParams = content;
        if (ConstantsUtils.ISEXPORT) {
            requestParams = requestParams + HttpUtils.getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        return requestParams;
    }
}
