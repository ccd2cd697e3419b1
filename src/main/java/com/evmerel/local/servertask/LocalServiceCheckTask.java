/*
 * Asks the upgrade server on a background thread whether a local package can be upgraded, and
 * posts the outcome as a ServiceCheckEvent carrying the given position. checkUpdate skips the
 * request when roaming forbids network use. Otherwise it builds the request from the package info,
 * posts it, decrypts the reply and maps the retcode to a code. The event is posted from
 * onPostExecute on the main thread; a cancelled task posts nothing.
 */
package com.evmerel.local.servertask;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServiceCheckTask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "Updater/ServiceCheckTask";

    private Context context;
    private String packageInfo;
    private int position;
    private String localPath;
    /**
     * Always 1 in this class; it is forwarded unchanged in the event.
     */
    private int trigger;

    public LocalServiceCheckTask(Context context, String localPath, String packageInfo, int position) {
        super();
        this.context = context;
        this.localPath = localPath;
        this.packageInfo = packageInfo;
        this.position = position;
        this.trigger = 1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    @Override
    protected void onCancelled(Integer integer) {
        notifyCancelled(integer);
    }

    protected void notifyResult(Integer result) {
        super.onPostExecute(result);
        // Subscribers receive the code 1, 3 or 4 as the event id, together with position and
        // trigger.
        RxBus.getInstance().post(new ServiceCheckEvent(result, position, trigger));
    }

    protected void notifyCancelled(Integer result) {
        // Cancellation only calls the superclass, so subscribers waiting on this position never
        // get an event.
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return checkUpdate(params);
    }

    protected Integer checkUpdate(Void... arg0) {
        // Returns 4 before any network call when roaming forbids data use.
        boolean disNet = CommonUtils.isForbidUseNetForRoaming(context);
        // 4 is also the result for an empty reply, malformed JSON, a missing retcode, or any
        // retcode other than 200 and 210. For example, retcode 210 gives 3 and 500 gives 4.
        int resultCode = 4;
        if (disNet) {
            LogUtils.i(TAG, "LocalServiceCheck intercept! reason: roaming");
            return 4;
        }
        String productNameInfo = LocalUpgradeUtils.parseVersionFromProduct(packageInfo);
        String canUpgradeUrl = LocalUpgradeUtils.getCanUpgradeUrl(context);
        String checkString = LocalUpgradeUtils.getRequestParam(context, productNameInfo);
        LogUtils.encryptStringLog(context, TAG, "check u: ", canUpgradeUrl + ", "+checkString);
        String result = HttpUtils.getResponse(context, canUpgradeUrl, checkString, "POST");
        LogUtils.d(TAG, "result = " + result);
        result = SecurityUtils.decryptResponse(context, result);
        if (TextUtils.isEmpty(result)) {
            LogUtils.e(TAG, "==checkUpdatePackage==fail==1");
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.has("retcode")) {
                    int retcode = obj.getInt("retcode");
                    if (200 == retcode) {
                        resultCode = 1;
                    } else if (210 == retcode) {
                        resultCode = 3;
                    }
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "==checkUpdatePackage==fail==2", e);
            }
        }
        return resultCode;
    }
}
