/*
 * Allows a notification only while SpUtil.getNotifyTimes, the count stored for the current year
 * and month, is below 3; at 3 or more it logs and refuses.
 */
package com.vivo.tipssdk.util;

import android.content.Context;

/**
 * des: Determine if you can send notifications
 */
public class NotifyPolicy {


    public static boolean shouldNotify(Context context) {
        return isWithinFrequencyLimit(context, 3);
    }

    private static boolean isWithinFrequencyLimit(Context context, int maxTimes) {

        if (SpUtil.getNotifyTimes(context) >= maxTimes) {
            LogUtil.error("NotifyPolicy", "frequencyControl: too many times to notify...");
            return false;
        }
        return true;
    }

}
