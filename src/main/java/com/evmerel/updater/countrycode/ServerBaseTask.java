/*
 * AsyncTask base for POST requests. A subclass sets the URL and parameter string, then calls
 * request on the background thread. request sends them, decrypts the reply and unwraps its JSON
 * envelope. The result is the envelope's data string when retcode is 0, and null in every other
 * case.
 */
package com.evmerel.updater.countrycode;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBaseTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "Updater/SeverBaseTask";
    protected Context context;
    private String url;
    private String params;
    private int progress;

    public ServerBaseTask(Context context) {
        this.context = context;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... params) {
        return request(params);
    }

    protected String request(Void... params) {
        // setUrl and setParams must be called before this check, usually in a subclass's request
        // override; otherwise nothing is sent.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(this.params)) {
            LogUtils.d(TAG, "urlorparams null");
            return null;
        }

        LogUtils.encryptStringLog(context, TAG, "check u: ", url + ", " + this.params);
        // The HTTP call uses the application context, while logging and decryption use the task's
        // own context.
        String result = HttpUtils.getResponse(AppFeature.getAppContext(), url, this.params, "POST");
        LogUtils.d(TAG, "result = " + result);
        String resultStr = SecurityUtils.decryptResponse(context, result);

        if (TextUtils.isEmpty(resultStr)) {
            LogUtils.e(TAG, "result is null");
        } else {
            try {
                JSONObject response = new JSONObject(resultStr);
                if (response.has("retcode")) {
                    // A nonzero retcode, a body without retcode, or a missing data field, which
                    // throws and is caught, all end in null.
                    return response.getInt("retcode") == 0 ? response.getString("data") : null;
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "==doInBackground==fail==" + e.getMessage());
            } catch (Exception e) {
                LogUtils.e(TAG, "==doInBackground==fail==" + e.getMessage());
            }

        }
        return null;
    }
}
