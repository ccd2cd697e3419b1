/*
 * Forwards telephony call-state changes to registered listeners. The constructor fetches the
 * TelephonyManager. startWatch registers the inner PhoneStateListener for call-state events and
 * sets both flags. After that, each state change calls onPhoneIdle, onAnswerCall or onCallRing on
 * every added listener. stopWatch unregisters the listener and clears isReg, so a later startWatch
 * registers again.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class PhoneCallWatch {

    private static final String TAG = "Updater/PhoneCallWatch";
    private TelephonyManager mTelephonyManager;
    private ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private boolean isReg = false;
    private boolean isWatch = false;

    /**
     * 通话状态回调接口
     */
    public interface Listener {
        /**
         * 通话空闲
         */
        void onPhoneIdle();
        /**
         * 接通电话
         */
        void onAnswerCall();
        /**
         * 电话铃声
         */
        void onCallRing();
    }

    /**
     * 通话状态监听
     */
    private PhoneStateListener mTelephonyListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            LogUtils.i(TAG, "onCallStateChanged");
            // State changes delivered before startWatch has set isWatch are only logged.
            if (!isWatch) return;
            // States other than idle, off-hook and ringing match no case and notify no one.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    for (Listener listener: mListeners) {
                        listener.onPhoneIdle();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    for (Listener listener: mListeners) {
                        listener.onAnswerCall();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    for (Listener listener: mListeners) {
                        listener.onCallRing();
                    }
                    break;
            }
        }
    };

    public PhoneCallWatch(Context context) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 开始监听通话状态
     */
    public void startWatch() {
        // isReg stops a second registration. A null manager makes the call a no-op.
        if (!isReg && mTelephonyManager != null) {
            try {
                mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_CALL_STATE);
                // Both flags are set only after listen returns, so an exception leaves them false
                // and a later call can retry.
                isReg = true;
                isWatch = true;
            } catch (Exception e) {
                LogUtils.e(TAG, "startWatch", e);
            }
        }
    }

    /**
     * 注销通话状态监听
     */
    public void stopWatch() {
        // isReg is cleared before unregistering, so it is false even if listen throws below.
        isReg = false;
        try {
            // If the manager is null, the resulting NullPointerException is caught and logged
            // here.
            mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            LogUtils.e(TAG, "stopWatch", e);
        }
    }

    /**
     * 添加通话状态监听
     */
    public void addListener(Listener listener) {
        // No duplicate check is made, so a listener added twice is called twice per state change.
        mListeners.add(listener);
    }
}
