/*
 * Polls the A/B update engine on a back-off schedule as a fallback when status callbacks stop
 * arriving. An UpdateManager passes itself to attach, which registers the listener, and
 * startHelper then posts the runnable on HeavyWorker. Each run checks whether callBackValid fired
 * since the previous run. If it did not, the run reads the engine's message by reflection, parses
 * it and sends any changed reading to refreshWithHelper. Polling ends after the last interval or
 * once endHelper is called.
 */
package com.evmerel.updater.remote.abinstall;

import android.content.Context;
import android.os.UpdateEngine;
import android.text.TextUtils;

import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.worker.HeavyWorker;

public class AbUpdateStatusHelper {
    public static final String TAG = "Updater/AbUpdateStatusHelper";

    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * Delays in minutes, indexed by run count: the first run comes 0.25 min (15000 ms) after
     * startHelper, and all ten delays add up to 62.75 minutes.
     */
    private final float[] mQueryIntervals = new float[]{0.25F, 0.5F, 1.0F, 1.0F, 2.0F, 3.0F, 5.0F, 10.0F, 20.0F, 20.0F};

    private UpdateManager mUpdateManager;
    private int mCurrentQueryTimes;
    private boolean mIsCallBackValid;
    private boolean mIsNeedEnd;

    /**
     * These start at MAX_VALUE so that the first parsed reading differs from them and is
     * forwarded.
     */
    private int mLastStatus = Integer.MAX_VALUE;
    private float mLastPercent = Float.MAX_VALUE;
    private int mLastErrCode = Integer.MAX_VALUE;

    private final Runnable mHelperRunnable = new Runnable() {
        @Override
        public void run() {
            // A run counts as a missed callback only if callBackValid did not fire during the last
            // interval; clearing the flag arms the same check for the next interval.
            if (!mIsCallBackValid) {
                LogUtils.d(TAG, "runnable: mCurrentQueryTimes = " + mCurrentQueryTimes + " and callback error!!!!");
                dealCallbackInvalid(mCurrentQueryTimes);
            } else {
                mIsCallBackValid = false;
            }
            // After run index 9 this becomes 10, which is out of range in startDelayedQuery, so no
            // further run is posted.
            mCurrentQueryTimes++;
            startDelayedQuery();
        }
    };

    private final StatusListener mStatusListener = new StatusListener() {

        @Override
        public void startHelper() {
            LogUtils.d(TAG, "mStatusListener: startHelper: ");
            PrefsUtils.putBoolean(mContext, "ab_updater_helper_valid", false, "remote_ab_info");
            mCurrentQueryTimes = 0;
            mIsNeedEnd = false;
            // Cancelling any pending run first keeps a restart from leaving two chains of polls
            // running.
            HeavyWorker.cancelHeavy(mHelperRunnable);
            startDelayedQuery();
        }

        @Override
        public void endHelper() {
            LogUtils.d(TAG, "mStatusListener: endHelper: ");
            HeavyWorker.cancelHeavy(mHelperRunnable);
            // The flag also stops a run that is already executing from posting another, because
            // startDelayedQuery checks it.
            mIsNeedEnd = true;
        }

        @Override
        public void callBackValid(String method) {
            LogUtils.d(TAG, "mStatusListener: callBackValid ~~~~~: method = " + method);
            mIsCallBackValid = true;
        }
    };

    private Context mContext;

    public AbUpdateStatusHelper(Context context) {
        mContext = context;
    }

    public void attach(UpdateManager updateManager) {
        mUpdateManager = updateManager;
        mUpdateManager.registerStatusListener(mStatusListener);
    }

    private void startDelayedQuery() {
        if (mCurrentQueryTimes >= 0 && mCurrentQueryTimes < mQueryIntervals.length && !mIsNeedEnd) {
            float delayedTime = mQueryIntervals[mCurrentQueryTimes] * ONE_MINUTE;
            LogUtils.d(TAG, "startDelayedQuery: mCurrentQueryTimes = " + mCurrentQueryTimes + " delayedTime = " + mQueryIntervals[mCurrentQueryTimes]);
            HeavyWorker.postHeavyDelayed(mHelperRunnable, (long) delayedTime);
        }
    }

    private void dealCallbackInvalid(int currentQueryTimes) {
        String engineMessages = queryEngineMessage();
        LogUtils.d(TAG, "dealCallbackInvalid: currentQueryTimes = " + currentQueryTimes + " engineMessages = " + engineMessages);
        if (!TextUtils.isEmpty(engineMessages)) {
            // message format: status_percent_errCode
            String[] splitMessages = engineMessages.split("_");
            // Example: "2_0.45_0" gives status 2, percent 0.45 and errCode 0; fields past the
            // third are ignored, and replies with fewer than three fields are skipped.
            if (splitMessages.length >= 3) {
                try {
                    int status = Integer.parseInt(splitMessages[0]);
                    float percent = Float.parseFloat(splitMessages[1]);
                    int errCode = Integer.parseInt(splitMessages[2]);
                    // Only a reading that differs from the last parsed one is forwarded, so an
                    // engine that keeps returning the same values is reported once.
                    if (null != mUpdateManager && (mLastStatus != status || mLastPercent != percent || mLastErrCode != errCode)) {
                        mUpdateManager.refreshWithHelper(currentQueryTimes, status, percent, errCode);
                        PrefsUtils.putBoolean(mContext, "ab_updater_helper_valid", true, "remote_ab_info");
                    }
                    mLastStatus = status;
                    mLastPercent = percent;
                    mLastErrCode = errCode;
                } catch (Exception e) {
                    LogUtils.e(TAG, "parse message Exception: e = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no manager or engine, or when the reflective
     * queryMessage("update_messages") call throws; the caller treats empty or null as nothing to
     * parse.
     */
    private String queryEngineMessage() {
        if (null == mUpdateManager) {
            return "";
        }
        final UpdateEngine engine = mUpdateManager.getUpdateEngine();
        if (null == engine) {
            return "";
        }
        String message = "";
        try {
            message = (String) ReflectUtils.invokeMethod(engine, "queryMessage", "update_messages");
        } catch (Exception e) {
            LogUtils.e(TAG, "queryEngineMessage Exception: e = " + e.getMessage());
        }
        return message;
    }

    public String obtainDsData(String oldData, int percent, int state, float totalTime, int currentTime) {
        // Rounding totalTime*100 and dividing by 100 keeps two decimals: percent 50, state 2,
        // totalTime 3.14159 and currentTime 7 give "50_2_3.14_7".
        String newData = percent + "_" + state + "_" + Math.round(totalTime * 100.0F) / 100.0F + "_" + currentTime;
        if (TextUtils.isEmpty(oldData)) {
            return "H" + newData;
        }
        // Each record is prefixed with H, so oldData "H10_2_1.0_3" becomes
        // "H10_2_1.0_3H50_2_3.14_7".
        return oldData + "H" + newData;
    }

    public interface StatusListener {
        void startHelper();

        void endHelper();

        void callBackValid(String method);
    }
}
