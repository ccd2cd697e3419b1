/*
 * Resolves the app's ApplicationInfo once in the constructor and uses its uid to decide whether a
 * received-byte count from android.net.TrafficStats is reported. A null context or a failed lookup
 * leaves the info null, so every reading is then 0.
 */
package com.vivo.playersdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

public class AppTrafficStats {
    ApplicationInfo appInfo;

    public AppTrafficStats(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                appInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public long getRxBytes() {
        if (appInfo != null) {
            if (TrafficStats.getUidRxBytes(appInfo.uid) != TrafficStats.UNSUPPORTED) {
                return TrafficStats.getTotalRxBytes();
            }
        }
        return 0;
    }
}
