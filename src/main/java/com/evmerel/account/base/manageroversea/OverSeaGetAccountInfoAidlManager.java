/*
 * Fetches overseas account tokens once the account service reports account info.
 * onAccountInfoResult posts to the main thread, and that post starts an
 * OverseaAccountInfoRemoteRequest thread. The thread POSTs token, openid, isAuthToken and appId to
 * the open-token URL. It registers itself as the HTTP callback, and a text response goes to the
 * inherited doResponse. The overridden callBackSuccess reads partnerOpenid and openToken from a
 * response's data object and passes them as JSON to the inherited callBack.
 */
package com.evmerel.account.base.manageroversea;

import android.graphics.Bitmap;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.HttpConnect;
import com.evmerel.account.base.HttpResponed;
import com.evmerel.account.base.constant.RequestUrlConstants;
import com.evmerel.account.base.manager.GetAccountInfoAidlManager;
import com.evmerel.account.base.utils.BaseLib;
import com.evmerel.account.base.utils.MainThreadHandler;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *AIDL：获取账户信息
 */
public class OverSeaGetAccountInfoAidlManager extends GetAccountInfoAidlManager {

    /**
     * Assigns the inherited static mInstance, so once that field is set this method returns it
     * whatever class created it.
     */
    public static GetAccountInfoAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (OverSeaGetAccountInfoAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new OverSeaGetAccountInfoAidlManager();
                }
            }
        }
        return mInstance;
    }

    protected OverSeaGetAccountInfoAidlManager() {
        // Registers with AIDLManager so onAccountInfoResult below is called.
        AIDLManager.getInstance().addListener(this);
    }

    @Override
    public void onAccountInfoResult(final String name, final String openId, final String token, final boolean isAuthtoken) {
        // The post only schedules the thread start; the network request itself runs on the new
        // thread, off the main thread.
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                new OverseaAccountInfoRemoteRequest(openId, name, token, isAuthtoken).start();
            }
        });
    }

    @Override
    protected void callBackSuccess(JSONObject response, String name, String openId, String token) {
        AccountLog.debug("GetAccountInfoAidlManager", "callBackSuccess");
        // The response must hold a data object, or dataJson is null and the next line throws.
        JSONObject dataJson = response.optJSONObject("data");
        HashMap<String, String> contents = new HashMap<String, String>();
        String partnerOpenid = dataJson.optString("partnerOpenid");
        String openToken = dataJson.optString("openToken");
        // Empty values are left out: data {"partnerOpenid":"","openToken":"abc"} yields a map
        // holding only openToken.
        if (Utils.isNotEmpty(partnerOpenid)) {
            contents.put("partnerOpenid", partnerOpenid);
        }
        if (Utils.isNotEmpty(openToken)) {
            contents.put("openToken", openToken);
        }
        callBack(Utils.jsonEnclose(contents).toString());
    }

    /**
     * Holds one request's values and also acts as its own HTTP response handler.
     */
    class OverseaAccountInfoRemoteRequest extends Thread implements HttpResponed {
        private String openId;
        private String token;
        private String name;
        private boolean isAuthtoken;

        OverseaAccountInfoRemoteRequest(String openId, String name, String token, boolean isAuthtoken) {
            this.openId = openId;
            this.token = token;
            this.name = name;
            this.isAuthtoken = isAuthtoken;
        }

        @Override
        public void run() {
            super.run();
            AccountLog.debug("GetAccountInfoAidlManager", "OverseaAccountInfoRemoteRequest run");
            HashMap<String, String> postParams = new HashMap<>();
            // The token is always sent, while openid is sent only when it is non-empty.
            postParams.put("token", token);
            if (Utils.isNotEmpty(openId)) {
                postParams.put("openid", openId);
            }
            // The flag is sent as the text "1" or "0".
            if (isAuthtoken) {
                postParams.put("isAuthToken", "1");
            } else {
                postParams.put("isAuthToken", "0");
            }
            // mAppid comes from the base manager and is sent only when it is non-empty.
            if (Utils.isNotEmpty(mAppid)) {
                postParams.put("appId", mAppid);
            }
            HttpConnect connect = new HttpConnect(BaseLib.getContext(), null, null);
            String url = RequestUrlConstants.ACCOUNT_GET_OPEN_TOKEN_URL;
            // Passing this as the handler routes the server's reply to respond below.
            connect.connect(url, null, postParams, 4, 1, null, this);

        }

        @Override
        public void respond(HttpConnect httpConnect, Object o, int i, String s) {
            // The status and body are forwarded with this request's own openId, name and token, so
            // concurrent requests do not mix.
            doResponse(i, s, openId, name, token);
        }

        @Override
        public void respond(HttpConnect httpConnect, Object o, int i, Bitmap bitmap) {

        }
    }
}
