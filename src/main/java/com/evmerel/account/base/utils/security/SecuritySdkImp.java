/*
 * Wraps VivoSecurityCipher for the same three operations. The constructor runs
 * SecurityInit.initialize, stores its boolean result as this instance's success flag, and then
 * creates the cipher. Each method uses the cipher only when that flag is true; otherwise, or on
 * any Throwable, it logs and returns its input unchanged.
 */
package com.evmerel.account.base.utils.security;

import android.content.Context;

import com.vivo.security.SecurityInit;
import com.vivo.security.VivoSecurityCipher;

import com.vivo.util.AccountLog;

import java.util.HashMap;

import vivo.util.VLog;

/**
 * SecuritySDK 的封装
 */

public class SecuritySdkImp implements SecurityInterface {

    private static final String TAG = "SecuritySdkImp";
    /**
     * Unlike the key SDK wrapper, the flag and cipher here belong to each instance, so each
     * wrapper depends only on its own initialization.
     */
    private boolean mSecurSdkSuccess = false;
    private VivoSecurityCipher mVivoSecurityCipher;

    public SecuritySdkImp(Context mContext) {
        AccountLog.i(TAG, "SecuritySdkImp()...");
        try {
            mSecurSdkSuccess = SecurityInit.initialize(mContext);
            // The cipher is created even when initialize returns false. If initialize returned
            // true but this line throws, the flag stays true while the cipher is null; the methods
            // then hit a NullPointerException, and their Throwable catch makes them return the
            // input unchanged.
            mVivoSecurityCipher = new VivoSecurityCipher(mContext);
            AccountLog.i(TAG, "SecuritySdkImp(),  mSecurSdkSuccess=" + " " + mSecurSdkSuccess);
        } catch (Throwable e) {
            VLog.e(TAG, "SecuritySdkImp()", e);
        }
    }

    @Override
    public String toSecurityUrl(String url) {
        AccountLog.i(TAG, "toSecurityUrl() ,mSecurSdkSuccess=" + mSecurSdkSuccess);
        try {
            if (mSecurSdkSuccess) {
                AccountLog.i(TAG, "use SecuritySDK");
                return mVivoSecurityCipher.aesEncryptUrl(url);
            }
        } catch (Throwable e) {
            AccountLog.e(TAG, "toSecurityUrl()", e);
        }
        return url;
    }

    @Override
    public HashMap<String, String> toSecurityMap(HashMap<String, String> map) {
        try {
            if (mSecurSdkSuccess) {
                AccountLog.i(TAG, "use SecuritySDK");
                return (HashMap<String, String>)mVivoSecurityCipher.aesEncryptPostParams(map);
            }
        } catch (Throwable e) {
            AccountLog.e(TAG, "toSecurityUrl()", e);
        }
        return map;
    }

    @Override
    public String decryptResponse(String response) {
        AccountLog.i(TAG, "decryptResponse() ,mSecurSdkSuccess=" + mSecurSdkSuccess);
        try {
            if (mSecurSdkSuccess) {
                AccountLog.i(TAG, "use SecuritySDK");
                return mVivoSecurityCipher.aesDecryptResponse(response);
            }
        } catch (Throwable e) {
            AccountLog.e(TAG, "decryptResponse()", e);
        }
        return response;
    }
}
