/*
 * Implements the security interface as a pass-through fallback: each method logs its name at info
 * level and returns its argument unchanged, so URLs, POST parameters and responses are neither
 * encrypted nor decrypted.
 */
package com.evmerel.account.base.utils.security;

import com.vivo.util.AccountLog;

import java.util.HashMap;

//兜底类，避免aar包导入不对
public class SecurityErrorImp implements SecurityInterface {

    private static final String TAG = "SecurityErrorImp";

    @Override
    public String toSecurityUrl(String url) {
        AccountLog.i(TAG, "toSecurityUrl() ");
        return url;
    }

    @Override
    public HashMap<String, String> toSecurityMap(HashMap<String, String> map) {
        AccountLog.i(TAG, "toSecurityMap() ");
        return map;
    }

    @Override
    public String decryptResponse(String response) {
        AccountLog.i(TAG, "decryptResponse() ");
        return response;
    }
}
