/*
 * Runs a one-shot network query off the main thread that asks a server for the device's standard
 * value and stores the answer in a system property through CotaUtils. onPreExecute records the
 * attempt time that CotaStandardStrategy reads to space checks a day apart. doInBackground
 * delegates to checkStandard, and the post and cancel callbacks route through handleResult and
 * handleCancel so subclasses can hook them.
 */
package com.evmerel.updater.cota;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CotaStandardCheckTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "Updater/CotaStandardCheckTask";

    private Context context;

    public CotaStandardCheckTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Stamped before the request runs, so a failed or cancelled check still counts toward the
        // one-day wait.
        PrefsUtils.putLong(context, "time_last_check_cota_standard", System.currentTimeMillis());
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(String cotaStandard) {
        handleCancel(cotaStandard);
    }

    protected void handleCancel(String cotaStandard) {
        super.onCancelled(cotaStandard);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(Void... params) {
        return checkStandard(params);
    }

    /**
     * Returns the stored value, "N" as a default, or null when the response is empty or malformed
     * or carries an unhandled retcode. Only non-null returns write the property.
     */
    protected String checkStandard(Void... params) {
        String url = CotaUtils.getActivateUrl(context);
        String data = CotaUtils.buildEncryptedParams(AppFeature.getAppContext());
        LogUtils.encryptStringLog(context, TAG, "check u: ", url + ", " + data);
        String result = HttpUtils.getResponse(AppFeature.getAppContext(), url, data, "POST");
        LogUtils.d(TAG, "result = " + result);
        // Decryption runs before the emptiness test, so an empty decrypted body counts as a
        // failure and nothing is written.
        result = SecurityUtils.decryptResponse(AppFeature.getAppContext(), result);
        if (TextUtils.isEmpty(result)) {
            LogUtils.e(TAG, "==checkVGCStandard==fail==1");
        } else {
            try {
                JSONObject infos = new JSONObject(result);
                if (infos.has("retcode")) {
                    int code = infos.optInt("retcode");
                    if (0 == code) {
                        if (infos.has("data")) {
                            String cotaStandard = infos.getJSONObject("data").optString("vgcCu");
                            // An absent or empty vgcCu becomes "N", so a successful reply never
                            // stores an empty value.
                            if (TextUtils.isEmpty(cotaStandard)) cotaStandard = "N";
                            CotaUtils.setCotaStandard(cotaStandard);
                            LogUtils.d(TAG, "vgcCu = " + cotaStandard);
                            return cotaStandard;
                        } else {
                            CotaUtils.setCotaStandard("N");
                            return "N";
                        }
                    } else if (210 == code){
                        String cotaStandard = "N";
                        CotaUtils.setCotaStandard(cotaStandard);
                        return cotaStandard;
                    }
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "==checkUpdatePackage==fail==2", e);
            }
        }
        return null;
    }

}
