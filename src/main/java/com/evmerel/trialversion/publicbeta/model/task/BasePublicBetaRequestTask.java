/*
 * Runs one beta request as an AsyncTask. The constructor picks the endpoint from the request type,
 * and the background thread builds the subclass's parameters, POSTs them and decrypts the reply.
 * Back on the main thread the reply is parsed with Gson and checked with requestSucceed. Only a
 * successful reply reaches the subclass's onInfoReceived; every other outcome calls
 * callback.onFailure. The callback is read only on the main thread after the request, so it should
 * be set before execute.
 */
package com.evmerel.trialversion.publicbeta.model.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.google.gson.Gson;

public abstract class BasePublicBetaRequestTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "Updater/BasePublicBetaRequestTask";
    protected String apiPath;
    protected int requestType;
    protected Context context;
    protected DataCallback<PublicBetaInfo> callback;

    public BasePublicBetaRequestTask(Context context, int requestType) {
        // The task keeps only the application context, so it does not hold the caller's activity
        // while the request runs.
        this.context = context.getApplicationContext();
        this.requestType = requestType;

        // apply/exit requests go to the beta action endpoint, query requests to the query endpoint;
        // other types leave the path unset
        switch (requestType) {
            case 2:
            case 3:
                apiPath = "beta/doBeta";
                break;
            case 1:
            case 11:
            case 111:
                apiPath = "beta/query";
                break;
        }
    }

    public void setCallback(DataCallback<PublicBetaInfo> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String u = HttpUtils.getServerAddress(apiPath, context);
        String baseParam = buildRequestParams();

        LogUtils.encryptStringLog(context, TAG, "publicBetaCheck u: ", u + ", " + baseParam);

        String response = HttpUtils.getResponse(context, u, baseParam, "POST");
        LogUtils.i(TAG, "response = " + response);
        // HttpUtils signals no connection with the "no_connected" string; returning null here
        // routes the task to the failure branch of handleResponse.
        if ("no_connected".equals(response)) {
            LogUtils.e(TAG, "can not connect to server!");
            return null;
        }
        // The decrypted body is the JSON that handleResponse parses.
        return SecurityUtils.decryptResponse(context, response);
    }

    abstract protected String buildRequestParams();

    @Override
    protected void onPostExecute(String response) {
        // This runs on the main thread, so onInfoReceived and every callback fire there.
        handleResponse(response);
    }

    abstract protected void onInfoReceived(PublicBetaInfo publicBetaInfo);

    protected void handleResponse(String response) {
        super.onPostExecute(response);
        LogUtils.i(TAG, "response:" + response);
        PublicBetaInfo betaInfo = null;

        if(response != null ){
            LogUtils.i(TAG, "Gson fromJson");
            try {
                // Malformed JSON is caught and leaves betaInfo null, which is reported as a
                // failure rather than a crash.
                betaInfo = new Gson().fromJson(response, PublicBetaInfo.class);
            } catch (Exception e) {
                LogUtils.i(TAG, "Gson error.");
            }

            // onInfoReceived therefore always gets a non-null object with a success code. For
            // example, retcode 210 reaches the subclass, while 500 calls onFailure.
            if (betaInfo != null && betaInfo.requestSucceed()) {
                onInfoReceived(betaInfo);
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }else{
            // A null response from either a missing connection or decryption also fails; with no
            // callback set, the failure is silent.
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
