/*
 * Hands the name, openid, token and auth-token flag from the AIDL account-info callback to one
 * listener on the main thread. getAccountData stores the listener and asks AIDLManager to bind;
 * removeListener clears it and asks for an unbind when needed. Other AIDL callbacks are ignored.
 */
package com.evmerel.account.base.manager;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.OnAccountDataListener;
import com.evmerel.account.base.listener.AidlListener;
import com.evmerel.account.base.utils.MainThreadHandler;
import com.vivo.util.AccountLog;

public class GetOpenidVivoTokenAidlManager implements AidlListener {
    private final static String TAG = "GetOpenidAidl";
    private static GetOpenidVivoTokenAidlManager mInstance;
    private OnAccountDataListener mAccountDataListener;

    public static GetOpenidVivoTokenAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (GetOpenidVivoTokenAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new GetOpenidVivoTokenAidlManager();
                }
            }
        }
        return mInstance;
    }

    private GetOpenidVivoTokenAidlManager() {
        AIDLManager.getInstance().addListener(this);
    }

    public void getAccountData(OnAccountDataListener accountDataListener) {
        AccountLog.debug(TAG, "getAccountData start");
        // Only one listener is held; a second call replaces the first, which then gets no result.
        mAccountDataListener = accountDataListener;
        AIDLManager.getInstance().bindServiceForAccountInfo();
        AccountLog.debug(TAG, "getAccountData end");
    }

    public void removeListener() {
        // Cleared before the unbind attempt, so getListenerSize already reports 0 by then.
        mAccountDataListener = null;
        AIDLManager.getInstance().tryUnBindServiceWhenNeed();
    }

    @Override
    public void onAccountVerifyResult(int state, String mFailed, String cmdPackageName) {

    }

    @Override
    public void onAccountsChange(int stat, String failed, String cmdPackageName) {

    }

    @Override
    public void onServiceDisConnected() {

    }

    @Override
    public int getListenerSize() {
        // The count is 1 while a listener is held and 0 otherwise.
        return mAccountDataListener != null ? 1 : 0;
    }

    @Override
    public void onAccountInfoResult(final String name, final String openId, final String vivoToken, final boolean isAuthtoken) {
        AccountLog.debug(TAG, "onAccountInfoResult");
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, so removing it after posting drops
                // the result. It is kept after delivery, so later results also reach it.
                AccountLog.debug(TAG, "onAccountInfoResult, listener : " + (mAccountDataListener != null));
                if (mAccountDataListener != null) {
                    mAccountDataListener.onAccountInfo(name, openId, vivoToken, isAuthtoken);
                }
            }
        });
    }
}
