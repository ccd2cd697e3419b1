/*
 * Chooses the security wrapper the account code uses. createSecurityWrap prefers the
 * SecurityKeySDK wrapper, then the SecuritySDK wrapper, and returns the pass-through
 * SecurityErrorImp when neither SDK is detected, when setEnable(false) was called, or when
 * creation throws. The static token and flag are read at creation, so setToken and setEnable must
 * be called first to affect the returned wrapper.
 */
package com.evmerel.account.base.utils.security;

import android.content.Context;

import com.evmerel.account.base.utils.Utils;

import com.vivo.util.AccountLog;

/**
 * 根据已导入的安全sdk创建对应的封装
 */

public class SecurityFactory {

    private static final String TAG = "SecurityFactory";
    private static String sSecurityKeyToken = "";
    private static boolean mEnableSecuritySDK = true;

    public static SecurityInterface createSecurityWrap(Context context) {
        if (mEnableSecuritySDK) {
            try {
                if (Utils.isImportSecurityKeySDK()) {
                    AccountLog.i(TAG, "init SecurityKeySDK sdk  ");
                    return new SecurityKeySDKImp(context, sSecurityKeyToken);
                } else if (Utils.isImportSecuritySDK()) {
                    AccountLog.i(TAG, "init SecuritySDK   ");
                    return new SecuritySdkImp(context);
                } else {
                    AccountLog.i(TAG, "not import  SecurityKeySDK and SecuritySDK ");
                }
            } catch (Throwable e) {
                AccountLog.e(TAG, "", e);
            }
        }
        return new SecurityErrorImp();
    }

    /**
     * 使能安全sdk
     */
    public static void setEnable(boolean enableSecuritySDK){
        mEnableSecuritySDK = enableSecuritySDK;
    }

    /**
     * 设置安全sdk的 token值
     */
    public static void setToken(String token){
        sSecurityKeyToken = token;
    }
}
