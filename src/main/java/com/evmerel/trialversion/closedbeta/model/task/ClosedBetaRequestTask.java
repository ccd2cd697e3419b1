/*
 * Base AsyncTask for closed beta server calls. The constructor maps the request type to an
 * endpoint path; doRequest posts encrypted parameters from the subclass's buildParams to that
 * endpoint on a background thread and decrypts the reply; handleResponse then parses it on the
 * main thread and calls onInfoReceived or the callback's onFailure. Subclasses supply buildParams
 * and onInfoReceived, and the callback is read only when the response is handled, so setCallback
 * belongs before execute.
 */
package com.evmerel.trialversion.closedbeta.model.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.google.gson.Gson;

public abstract class ClosedBetaRequestTask extends AsyncTask<Void, Void, String> {
    private final static String TAG = "Updater/BaseClosedBetaRequestTask";
    protected Context context;
    protected String url;
    protected int type;
    protected DataCallback<ClosedBetaInfo> callback;

    public ClosedBetaRequestTask(Context context, int type) {
        // Keeps the application context so a running task holds no reference to an Activity.
        this.context = context.getApplicationContext();
        this.type = type;
        // Types 1 and 11 share an endpoint, as do 3 and 4; any unlisted type leaves url null.
        switch (type) {
            case 1: //获取公测信息
            case 11:
                url = "alpha/getAlphaState";
                break;
            case 2://申请公测
                url = "alpha/applyForAlphaPlan";
                break;
            case 4://公测退出，申请退出
            case 3://公测强制退出，确认更新完成之后退出
                url = "alpha/cancelApply";
                break;
            case 5://公测退出，撤回申请
                url = "alpha/revokeApply";
                break;
            default:
                break;

        }
    }

    public void setCallback(DataCallback<ClosedBetaInfo> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return doRequest(voids);
    }

    @Override
    protected void onPostExecute(String response) {
        handleResponse(response);
    }

    protected String doRequest(Void... voids) {
        String u = HttpUtils.getServerAddress(this.url, context);
        String param = buildParams();
        LogUtils.encryptStringLog(context, TAG, "closedBetaCheck u: ", u + ", " + param);
        String response = HttpUtils.getResponse(context, u, param, "POST");
        LogUtils.i(TAG, "response = " + response);
        // HttpUtils signals no connection with this literal; returning null sends handleResponse
        // down the failure path without attempting decryption.
        if ("no_connected".equals(response)) {
            LogUtils.e(TAG, "can not connect to server!");
            return null;
        }
        return SecurityUtils.decryptResponse(context, response);
    }

    protected void handleResponse(String response) {
        super.onPostExecute(response);
        LogUtils.i(TAG, "response:" + response);
        if (response != null) {
            LogUtils.i(TAG, "Gson fromJson");
            ClosedBetaInfo betaInfo = null;
            // A parse error is only logged and leaves betaInfo null, which ends in onFailure.
            try {
                betaInfo = new Gson().fromJson(response, ClosedBetaInfo.class);
            } catch (Exception e) {
                LogUtils.i(TAG, "Gson error.");
            }
            LogUtils.debug(TAG, "ClosedBetaInfo :" + (betaInfo != null ? betaInfo.toString() : null));
            // Only a parsed reply with retcode 0 reaches onInfoReceived, so subclasses receive
            // non-null info; any other retcode, e.g. 1, is a failure.
            if (betaInfo != null && betaInfo.getRetcode() == 0) {
                onInfoReceived(betaInfo);
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Runs on the main thread and is responsible for calling the callback itself.
     */
    protected abstract void onInfoReceived(ClosedBetaInfo info);

    /**
     * Called on the background thread inside doRequest, once per request.
     */
    protected abstract String buildParams();
}
