/*
 * Rate-limits requests with process-wide static counters: within a window of mRequestTime
 * milliseconds up to mMaxRequestCount calls pass, after which a deny state begins. While denied,
 * calls are refused until more than mRequestTime plus mResetTime has passed since the window
 * began, and only mMaxResetCount such recoveries are granted before every call is refused. The
 * limits start at built-in defaults and are replaced by nonzero values from a config fetched on a
 * background thread, first by checkFrequencyConfig and again each time a deny begins. Each
 * decision is delivered to the caller's listener synchronously from the checking call.
 */
package com.evmerel.account.base;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.evmerel.account.base.constant.RequestUrlConstants;
import com.evmerel.account.base.utils.BaseLib;
import com.evmerel.account.base.utils.Utils;

import com.vivo.util.AccountLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * <p>频次控制管理类
 */

public class FrequencyControlManager {

    public interface OnFrequencyControlResultListener {
        void onFrequencyControlResult(boolean allow);
    }

    /**
     * Fetches the limits over HTTP; while a deny is in effect the request carries isRefuse=1.
     */
    static class FrequencyConfigRequest extends Thread implements HttpResponed {
        @Override
        public void run() {
            super.run();
            AccountLog.debug(TAG, "FrequencyConfigRequest run");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("bizPackage", BaseLib.getContext().getPackageName());
            params.put("bizVersion", String.valueOf(Utils.getVersion()));
            if (mIsDeny.get()) {
                params.put("isRefuse", 1 + "");
            }
            HttpConnect httpConnect = new HttpConnect(BaseLib.getContext(), null, null);
            httpConnect.connect(RequestUrlConstants.ACCOUNT_GET_FREQUENCY_CONFIG_URL, null, params, 4, 1, null, this);
        }

        @Override
        public void respond(HttpConnect httpConnect, Object handlerInfo, int hConnResult, String responseString) {
            httpConnect.disconnect();
            AccountLog.debug(TAG, "FrequencyConfigRequest respond connStatus:" + hConnResult);
            // Only result 300 is parsed; 202 and every other result are just logged.
            if (hConnResult == 300) {
                AccountLog.debug(TAG, "FrequencyConfigRequest respond success");
                try {
                    JSONObject response = new JSONObject(responseString);
                    int retCode = response.optInt("stat");
                    // A stat of 0 is required, and each limit is replaced only by a nonzero value,
                    // so a missing or zero field keeps the current one.
                    if (retCode == 0) {
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            if (result.optLong("reqInterval") != 0) {
                                mRequestTime = result.optLong("reqInterval");
                            }
                            if (result.optInt("maxReqTimes") != 0) {
                                mMaxRequestCount = result.optInt("maxReqTimes");
                            }
                            if (result.optLong("refuseServiceInterval") != 0) {
                                mResetTime = result.optLong("refuseServiceInterval");
                            }
                            if (result.optInt("maxRecoveryReqTimes") != 0) {
                                mMaxResetCount = result.optInt("maxRecoveryReqTimes");
                            }
                        }
                    }
                } catch (Exception e) {
                    // A body that fails to parse leaves every limit unchanged.
                    AccountLog.error(TAG, "", e);
                }
            } else if (hConnResult == 202) {
                AccountLog.debug(TAG, "connect failed network error");
            } else {
                AccountLog.debug(TAG, "other error");
            }
        }

        @Override
        public void respond(HttpConnect httpConnect, Object handlerInfo, int hConnResult, Bitmap bitmap) {

        }
    }

    /**
     * Set by the first checkFrequencyConfig and never cleared, so that path fetches the config
     * once per process.
     */
    private static FrequencyConfigRequest frequencyConfigRequest;
    private static final String TAG = "FrequencyControlManager";

    /**
     * Calls counted in the current window, including the current one; 0 before the first window
     * and after a deny begins.
     */
    private static AtomicInteger mRequestCount = new AtomicInteger(0);
    /**
     * elapsedRealtime when the current window started; 0 until the first allowed call.
     */
    private static AtomicLong mFirstRequestTime = new AtomicLong(0);
    /**
     * True from the call that exceeds the count limit until a recovery is granted.
     */
    private static AtomicBoolean mIsDeny = new AtomicBoolean(false);
    /**
     * Recoveries taken so far; never lowered, so the cap holds for the life of the process.
     */
    private static AtomicInteger mResetCount = new AtomicInteger(0);

    /**
     * Defaults in milliseconds and calls: a 5-minute window allowing 200 calls, and a 30-minute
     * refusal counted on top of the window.
     */
    private static long mRequestTime = 1000 * 60 * 5;
    private static int mMaxRequestCount = 200;
    private static long mResetTime = 1000 * 60 * 30;

    /**
     * A negative value makes refuseToReset refuse every denied call without counting.
     */
    private static int mMaxResetCount = 10;

    /**
     * Starts the config fetch at most once, then decides at once with the current limits without
     * waiting for the fetch.
     */
    public static void checkFrequencyConfig(OnFrequencyControlResultListener resultListener) {
        AccountLog.debug(TAG, "checkFrequencyConfig() enter");
        if (frequencyConfigRequest == null) {
            frequencyConfigRequest = new FrequencyConfigRequest();
            frequencyConfigRequest.start();
        }
        frequencyControlCheck(resultListener);
    }

    private static void callBack(boolean result, OnFrequencyControlResultListener resultListener) {
        AccountLog.debug(TAG, "callBack，result is: " + result);
        AccountLog.debug(TAG, "mRequestCount is:  " + mRequestCount.get() + " mFirstRequestTime is:"
                + mFirstRequestTime.get() + " mIsDeny is: " + mIsDeny.get() + " mResetCount is: "
                + mResetCount.get());

        if (resultListener != null) {
            resultListener.onFrequencyControlResult(result);
        }
    }

    /**
     * Opens a new window at the current time with this call counted as its first.
     */
    private static void doSatisfyControl(OnFrequencyControlResultListener resultListener) {
        AccountLog.debug(TAG, "doSatisfyControl");
        mFirstRequestTime.set(SystemClock.elapsedRealtime());
        mRequestCount.set(1);
        callBack(true, resultListener);
    }

    private static void doUnSatisfyControl(OnFrequencyControlResultListener resultListener) {
        AccountLog.debug(TAG, "doUnSatisfyControl");
        // 设置禁用标志
        mIsDeny.set(true);
        // 重置请求计数
        mRequestCount.set(0);
        // 重新请求最新频次配置
        new FrequencyConfigRequest().start();

        callBack(false, resultListener);
    }

    private static void frequencyControlCheck(OnFrequencyControlResultListener resultListener) {
        AccountLog.debug(TAG, "frequencyControlCheck ");
        long defaultReqTimeInterval = mRequestTime;
        // The refusal is timed from the window start, so with defaults a deny lifts only after 35
        // minutes from the window's first call.
        long defaultResetTimeInterval = mRequestTime + mResetTime;
        int defaultMaxRequestCount = mMaxRequestCount;
        int defaultMaxResetCount = mMaxResetCount;
        AccountLog.debug(TAG, "defaultReqTimeInterval is: " + defaultReqTimeInterval + " defaultMaxRequestCount is: "
                + defaultMaxRequestCount + " defaultResetTimeInterval is: " + defaultResetTimeInterval
                + " defaultMaxResetCount is: " + defaultMaxResetCount);
        // Before any window the start is 0, so this is the time since boot, but the zero count
        // then routes the call to a new window anyway.
        long timeInterval = Math.abs(SystemClock.elapsedRealtime() - mFirstRequestTime.get());
        AccountLog.debug(TAG, "timeInterval is:  " + timeInterval);

        if (mIsDeny.get()) {
            refuseToReset(timeInterval, defaultResetTimeInterval, defaultMaxResetCount, resultListener);
        } else {
            requestToFirstRefuse(timeInterval, defaultReqTimeInterval, defaultMaxRequestCount, resultListener);
        }
    }

    /**
     * 未被禁止时，按时间间隔和请求次数判断是否放行
     */
    private static void requestToFirstRefuse(long currTimeInterval, long currReqTimeInterval,
                                             int currentMaxRquestCount, OnFrequencyControlResultListener resultListener) {
        // Only the first call of the process sees a zero count here, since a deny routes calls to
        // refuseToReset until a recovery sets the count to 1.
        if (mRequestCount.get() == 0) {
            // 第一次请求
            AccountLog.debug(TAG, " the first request ");
            doSatisfyControl(resultListener);
            return;
        }
        // The count includes this call: with a limit of 200 the 200th call in a window passes and
        // the 201st starts a deny.
        mRequestCount.incrementAndGet();
        AccountLog.debug(TAG, "current  RequestCount is: " + mRequestCount.get());

        // An expired window is restarted with this call as its first, whatever the count.
        if (currTimeInterval <= currReqTimeInterval) {
            if (mRequestCount.get() <= currentMaxRquestCount) {
                callBack(true, resultListener);
            } else {
                // 本轮请求被禁止
                AccountLog.debug(TAG, " over requestCount ");
                doUnSatisfyControl(resultListener);
            }

        } else {
            // 超过时间间隔，开启新一轮请求
            AccountLog.debug(TAG, " over request time interval ");
            doSatisfyControl(resultListener);
        }

    }

    private static void refuseToReset(long currTimeInterval, long currReSetInterval, int currMaxResetCount,
                                      OnFrequencyControlResultListener resultListener) {
        // A negative cap refuses the call without touching the recovery counter.
        if (currMaxResetCount < 0) {
            AccountLog.debug(TAG, " always deny service");
            callBack(false, resultListener);
        } else if (currTimeInterval > currReSetInterval) {
            // 重置次数计数
            mResetCount.incrementAndGet();
            AccountLog.debug(TAG, "current  ResetCount is: " + mResetCount.get());
            if (mResetCount.get() <= currMaxResetCount) {
                // 重置
                AccountLog.debug(TAG, "start reset ");
                // Clears the deny and opens a new window with this call.
                mIsDeny.set(false);
                doSatisfyControl(resultListener);
            } else {
                // 超过最大重置次数，禁用接口
                AccountLog.debug(TAG, "over resetCount ");
                callBack(false, resultListener);
            }

        } else {
            AccountLog.debug(TAG, " its not time to reset ");
            callBack(false, resultListener);
        }
    }
}
