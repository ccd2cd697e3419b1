/*
 * Thin static wrappers over the TipsSdk singleton: initTipsSDK initializes it with a Context, and
 * showTipsDetailsByDeepLink forwards a deep link and flag, always adding false.
 */
package com.evmerel.updater.utils;

import android.content.Context;

import com.vivo.tipssdk.TipsSdk;

public class SDKUtils {

    private static final String TAG = "SDKUtils";
    
    public static void initTipsSDK(Context context) {
        // 初始化信息弹窗sdk
        TipsSdk.getInstance().init(context);

    }

    public static void showTipsDetailsByDeepLink(Context context, String deepLink, int flag) {
        // 根据信息中的deepLink字段打开指定弹窗
        TipsSdk.getInstance().showDetailsByDeepLink(context, deepLink, flag, false);
    }
}
