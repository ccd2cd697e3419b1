/*
 * Fetches account details through the AIDL service and an HTTP token exchange, then delivers the
 * result as a JSON string to registered listeners on the main thread. getAccountInfoForExternalApp
 * or getAccountInfoRemote stores the activity, dialog flag and external-app mode in shared
 * singleton fields and asks AIDLManager to bind. AIDLManager later calls onAccountInfoResult,
 * which starts one of two request threads. Their HTTP responses go through doResponse, which picks
 * callBackSuccess, callbackForVivoTokenInvalid or callBackFailed, all ending in callBack. Because
 * the fields are shared, a second request made before the first is answered changes the mode and
 * activity the first one sees.
 */
package com.evmerel.account.base.manager;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.AccountBase;
import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.HttpConnect;
import com.evmerel.account.base.HttpResponed;
import com.evmerel.account.base.OnAccountInfoRemouteResultListener;
import com.evmerel.account.base.constant.RequestUrlConstants;
import com.evmerel.account.base.listener.AidlListener;
import com.evmerel.account.base.utils.BaseLib;
import com.evmerel.account.base.utils.MainThreadHandler;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GetAccountInfoAidlManager implements AidlListener {
    protected static final String TAG = "GetAccountInfoAidlManager";
    protected static GetAccountInfoAidlManager mInstance;
    protected CopyOnWriteArrayList<OnAccountInfoRemouteResultListener> mOnAccountInfoRemouteResultListeners =
            new CopyOnWriteArrayList<OnAccountInfoRemouteResultListener>();
    /**
     * Activity of the latest request; callbackForVivoTokenInvalid uses it only while it is not
     * finishing.
     */
    protected Activity mActivity;
    /**
     * Read by the request threads and by callBackSuccess when the response arrives, not when the
     * request starts.
     */
    protected boolean mForOutsideApp = true;
    protected boolean mShowDialog;
    protected String mAppid;

    protected GetAccountInfoAidlManager() {
        AIDLManager.getInstance().addListener(this);
    }

    public static GetAccountInfoAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (GetAccountInfoAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new GetAccountInfoAidlManager();
                }
            }
        }
        return mInstance;
    }

    public void getAccountInfoForExternalApp(boolean showDialog, Activity mActivity) {
        AccountLog.info(TAG, "##### getAccountInfoForExternalApp #####");
        // Without a login the call returns silently, and no listener is called back.
        if (!AccountBase.getInstance().isLogin()) {
            AccountLog.warn(TAG, "#####getAccountInfoForExternalApp, account not login return #####");
            return;
        } else {
            AccountLog.debug(TAG, "##### getAccountInfoForExternalApp, account is login #####");
        }

        mShowDialog = showDialog;
        this.mActivity = mActivity;
        if (!Utils.isAccountAppSupportAIDL()) {
            // The unsupported case reports stat -4 with a fixed message and never binds;
            // mForOutsideApp keeps its previous value.
            callBackFailed(-4, "\u5e10\u6237\u7248\u672c\u4e0d\u652f\u6301");
        } else {
            // Set before binding so the request threads started from onAccountInfoResult add the
            // external-app parameter.
            mForOutsideApp = true;
            AIDLManager.getInstance().bindServiceForAccountInfo();
        }
    }

    public void getAccountInfoForExternalApp(boolean showDialog, String appid, Activity mAcou) {
        // Stored before delegating, so it is kept even when the delegated call returns early for a
        // missing login.
        mAppid = appid;
        getAccountInfoForExternalApp(showDialog, mAcou);
    }

    public void getAccountInfoRemote(boolean showDialog, Activity activity) {
        AccountLog.info(TAG, "##### getAccountInfoRemote #####");
        mShowDialog = showDialog;
        mActivity = activity;
        // Unlike the external-app path, no login or support check is made here, and a successful
        // result carries the full field set.
        mForOutsideApp = false;
        AIDLManager.getInstance().bindServiceForAccountInfo();
    }

    public void registeonAccountInfoRemouteResultListeners
            (OnAccountInfoRemouteResultListener onAccountInfoRemouteResultListener) {
        AccountLog.info(TAG, "##### registeonAccountInfoRemouteResultListeners #####");
        // Null and already registered listeners are ignored; unlike unregistering, registering
        // does not touch the service binding.
        if (onAccountInfoRemouteResultListener != null
                && !mOnAccountInfoRemouteResultListeners.contains(onAccountInfoRemouteResultListener)) {
            mOnAccountInfoRemouteResultListeners.add(onAccountInfoRemouteResultListener);
        }
    }

    public void unRegistonAccountInfoRemouteResultListeners
            (OnAccountInfoRemouteResultListener onAccountInfoRemouteResultListener) {
        AccountLog.info(TAG, "##### unRegistonAccountInfoRemouteResultListeners #####");
        if (onAccountInfoRemouteResultListener != null) {
            mOnAccountInfoRemouteResultListeners.remove(onAccountInfoRemouteResultListener);
        }
        AIDLManager.getInstance().tryUnBindServiceWhenNeed();
    }

    private void callBackFailed(int state, String mFailed) {
        AccountLog.debug(TAG, "##### getAccountInfoRemoteFailed  state: " + state + ",failed: " + mFailed + " #####");
        try {
            // stat is stored as a JSON number here. If building the object throws, the error is
            // only logged and listeners hear nothing.
            JSONObject backMap = new JSONObject();
            backMap.put("stat", state);
            backMap.put("msg", mFailed);
            callBack(backMap.toString());
        } catch (Exception e1) {
            AccountLog.errorWithThrowable(TAG, "", e1);
        }
    }

    protected void callBack(final String o) {
        // Posted to the main thread. The CopyOnWriteArrayList iterator walks a snapshot, so
        // listeners may unregister during delivery, and each listener gets the same string.
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Iterator<OnAccountInfoRemouteResultListener> iterator =
                        mOnAccountInfoRemouteResultListeners.iterator();
                while (iterator.hasNext()) {
                    OnAccountInfoRemouteResultListener listenter = iterator.next();
                    listenter.onAccountInfoResult(o);
                }
            }
        });
    }

    protected void callBackSuccess(JSONObject jsonObject, String openId, String name, String Token) {
        AccountLog.debug(TAG, "##### callBackSuccess #####");
        HashMap<String, String> backMap = new HashMap<String, String>();
        String email = jsonObject.optString("email");
        String phonenum = jsonObject.optString("phonenum");
        String openidTemp = openId;
        // openid from the response wins when the key is present. For example, a response without
        // it reports the openId passed in from the AIDL callback.
        if (jsonObject.has("openid")) {
            openidTemp = jsonObject.optString("openid");
        }
        // optString gives an empty string for missing keys, so absent fields are reported as empty
        // rather than omitted.
        String sk = jsonObject.optString("sk");
        String opentoken = jsonObject.optString("opentoken");
        backMap.put("username", name);
        backMap.put("openid", openidTemp);
        // External apps get only username, openid and opentoken; other callers get the passed-in
        // token, phonenum, email and sk instead of opentoken.
        if (mForOutsideApp) {
            backMap.put("opentoken", opentoken);
        } else {
            backMap.put("vivotoken", Token);
            backMap.put("phonenum", phonenum);
            backMap.put("email", email);
            backMap.put("sk", sk);
        }
        callBack(Utils.jsonEnclose(backMap).toString());
    }

    private void callbackForVivoTokenInvalid(String result) {
        AccountLog.debug(TAG, "##### callbackForVivoTokenInvalid #####");
        // Password verification starts only when a dialog was requested and the stored activity is
        // still alive; the raw server response is forwarded to listeners either way.
        if (mShowDialog && mActivity != null && !mActivity.isFinishing()) {
            BBKAccountManager.getInstance(BaseLib.getContext()).
                    verifyPasswordInfo(1,
                    BaseLib.getContext().getPackageName(),
                    mActivity, null);
        }
        callBack(result);
    }

    class AccountInfoRemoteOldTokenRequest extends Thread implements HttpResponed {
        String mName;
        String mOpenId;
        String mAuthToken;

        AccountInfoRemoteOldTokenRequest(String openId, String authToken, String name) {
            this.mAuthToken = authToken;
            this.mOpenId = openId;
            this.mName = name;
        }

        public void run() {
            super.run();
            AccountLog.debug(TAG, "##### AccountInfoRemoteOldTokenRequest run #####");
            HashMap<String, String> map = new HashMap<String, String>();
            // Used when the AIDL result flagged the token as an auth token; it is sent as
            // access_token to the original token URL.
            map.put("access_token", mAuthToken);
            if (mForOutsideApp) {
                map.put("externalapp", "1");
            }
            new HttpConnect(BaseLib.getContext(), null, null).connect(RequestUrlConstants.ACCOUNT_GETTOKEN_URL_ORGINAL,
                    null, map, 4, 1, null, this);
        }

        @Override
        public void respond(HttpConnect con, Object user, int connectStatus, String result) {
			// The connection is closed before the response is handled. The auth token is passed on
			// as the token that callBackSuccess reports for non-external callers.
			con.disconnect();
			doResponse(connectStatus, result, mOpenId, mName, mAuthToken);
        }

        @Override
        public void respond(HttpConnect con, Object user, int connectStatus, Bitmap p) {
        }
    }

    class AccountInfoRemoteNewTokenRequest extends Thread implements HttpResponed {
        String mName;
        String mOpenId;
        String mVivoToken;

        AccountInfoRemoteNewTokenRequest(String openId, String vivoToken, String name) {
            this.mOpenId = openId;
            this.mVivoToken = vivoToken;
            this.mName = name;
        }

        public void run() {
            super.run();
            AccountLog.debug(TAG, "##### AccountInfoRemoteNewTokenRequest run #####");
            HashMap<String, String> map = new HashMap<String, String>();
            // The new-token request sends both the token and openid to the other token URL.
            map.put("vivotoken", mVivoToken);
            map.put("openid", mOpenId);
            if (mForOutsideApp) {
                map.put("externalapp", "1");
            }
            new HttpConnect(BaseLib.getContext(), null, null).connect(RequestUrlConstants.ACCOUNT_GETTOKEN_URL,
                    null, map, 4, 1, null, this);
        }

        @Override
        public void respond(HttpConnect con, Object user, int connectStatus, String result) {
            con.disconnect();
			doResponse(connectStatus, result, mOpenId, mName, mVivoToken);
        }

        @Override
        public void respond(HttpConnect con, Object user, int connectStatus, Bitmap p) {
        }
    }

    /**
     * Only connect status 300 leads to parsing. Inside it, stat 200 goes to callBackSuccess, and
     * stat 441 or 20002 goes to callbackForVivoTokenInvalid. Any other stat, including the 0 that
     * optInt returns when stat is missing, goes to callBackFailed with the server's msg. A parse
     * failure or connect status 202 yields stat 13, and any other status yields stat 1, each with
     * a fixed message.
     */
    protected void doResponse(int connectStatus, String result, String openId, String name, String vivoToken) {
        AccountLog.debug(TAG, "##### AccountInfoRemoteRequest respond connStatus:" + connectStatus + " #####");
        if (connectStatus == 300) {
            AccountLog.debug(TAG, "##### AccountInfoRemoteRequest respond success #####");
            try {
                JSONObject jsonObject = new JSONObject(result);
                int stat = jsonObject.optInt("stat");
                if (stat == 200) {
                    callBackSuccess(jsonObject, openId, name, vivoToken);
                } else if (stat == 441
                        || stat == 20002) {
                    callbackForVivoTokenInvalid(result);
                } else {
                    String failed = jsonObject.optString("msg");
                    callBackFailed(stat, failed);
                }
            } catch (Exception e1) {
                AccountLog.errorWithThrowable(TAG, "", e1);
                callBackFailed(13,
                        "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
            }
        } else if (connectStatus == 202) {
            callBackFailed(13,
                    "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
        } else {
            callBackFailed(1, "\u672a\u77e5\u5f02\u5e38");
        }
    }

    public int getListenerSize() {
        return mOnAccountInfoRemouteResultListeners.size();
    }

    @Override
    public void onServiceDisConnected() {
        AccountLog.debug(TAG, "##### onServiceDisConnected #####");
        // Listeners see a lost service as stat -2 with "service_disconnected".
        callBackFailed(-2, "service_disconnected");
    }

    @Override
    public void onAccountsChange(int stat, String failed, String cmdPackageName) {
    }

    @Override
    public void onAccountInfoResult(final String name, final String openId, final String vivoToken,
            final boolean isAuthtoken) {
        AccountLog.debug(TAG, "##### onAccountInfoResult #####");
        // The thread is started from the main thread and does the HTTP work off it; isAuthtoken
        // chooses the access_token request over the token-and-openid one.
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (isAuthtoken) {
                    new AccountInfoRemoteOldTokenRequest(openId, vivoToken, name).start();
                } else {
                    new AccountInfoRemoteNewTokenRequest(openId, vivoToken, name).start();
                }
            }
        });
    }

    @Override
    public void onAccountVerifyResult(int state, String mFailed, String cmdPackageName) {
    }
}
