/*
 * Wraps SecurityKeyCipher to transform request URLs and POST maps and to decrypt responses. The
 * constructor obtains a cipher for the given context and token and sets its mode, and the shared
 * success flag turns true only when both steps succeed. Each method checks that flag and returns
 * the cipher's output, or logs and returns its input unchanged when the flag is false or the
 * cipher throws.
 */
package com.evmerel.account.base.utils.security;

import android.content.Context;

import com.vivo.seckeysdk.SecurityKeyCipher;

import com.vivo.util.AccountLog;

import java.util.HashMap;

/**
 * SecurityKeySDK 的封装
 */
public class SecurityKeySDKImp implements SecurityInterface {

    private static final String TAG = "SecurityKeySDKImp";
    /**
     * The cipher and the success flag are static, so every instance shares them: a later
     * construction replaces the cipher, and once the flag is true no instance sets it back to
     * false.
     */
    private static SecurityKeyCipher mSecurityKeyCipher;
    private static boolean mSecurKeySdkSuccess = false;

    public SecurityKeySDKImp(Context context, String token) {
        AccountLog.i(TAG, "SecurityKeySDKImp()...");
        try {
            mSecurityKeyCipher = SecurityKeyCipher.getInstance(context, token);
            // The flag is set only after setCipherMode returns, so a failure in either call leaves
            // the flag as it was.
            mSecurityKeyCipher.setCipherMode(4);
            mSecurKeySdkSuccess = true;
        } catch (Throwable e) {
            AccountLog.e(TAG, "SecurityKeySDKImp()", e);
        }
    }

    @Override
    public String toSecurityUrl(String url) {
        AccountLog.i(TAG, "toSecurityUrl(), mSecurKeySdkSuccess=" + mSecurKeySdkSuccess);
        try {
            if (mSecurKeySdkSuccess) {
                AccountLog.i(TAG, "use SecurityKeySDK");
                return mSecurityKeyCipher.toSecurityUrl(url, 1);
            }
        } catch (Exception e) {
            AccountLog.e(TAG, "toSecurityUrl()", e);
        }
        return url;
    }

    @Override
    public HashMap<String, String> toSecurityMap(HashMap<String, String> map) {
        AccountLog.i(TAG, "toSecurityMap(), mSecurKeySdkSuccess=" + mSecurKeySdkSuccess);
        try {
            if (mSecurKeySdkSuccess) {
                AccountLog.i(TAG, "use SecurityKeySDK");
                return (HashMap<String, String>)mSecurityKeyCipher.toSecurityMap(map, 1);
            }
        } catch (Throwable e) {
            AccountLog.e(TAG, "toSecurityMap()", e);
        }
        return map;
    }

    @Override
    public String decryptResponse(String response) {
        AccountLog.i(TAG, "decryptResponse(), mSecurKeySdkSuccess=" + mSecurKeySdkSuccess);
        try {
            if (mSecurKeySdkSuccess) {
                AccountLog.i(TAG, "use SecurityKeySDK");
                return mSecurityKeyCipher.decryptResponse(response);
            }
        } catch (Exception e) {
            AccountLog.e(TAG, "decryptResponse()", e);
        }
        return response;
    }
}
