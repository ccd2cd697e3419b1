package com.vivo.tipssdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.vivo.tipssdk.TipsSdk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Knows the apps the system keeps as installable apk files under its custom app directory
 * (system/custom/app/NAME/NAME.apk): an experience whose app is missing can be installed from
 * there. The host app's own info is in TipsUtil2.
 */
public final class AppInfoHelper {
    private static final String TAG = "AppInfoHelper";
    private static final String CUSTOM_APP_DIR = "custom/app";

    /**
     * Both maps are only touched under the class lock and always hold the same package keys.
     */
    private static final Map<String, PackageInfo> sCustomApps = new HashMap<>();
    private static final Map<String, String> sApkPaths = new HashMap<>();
    private static boolean sInitialized;

    private AppInfoHelper() {
    }

    /**
     * Reads the custom app directory once.
     */
    public static synchronized void init() {
        if (!sInitialized) {
            refresh();
        }
    }

    /**
     * Reads the custom app directory again.
     */
    public static synchronized void refresh() {
        sCustomApps.clear();
        sApkPaths.clear();
        // Set before scanning, so a failed or empty scan is not retried by init(); only refresh()
        // reads again.
        sInitialized = true;
        try {
            PackageManager pm = TipsSdk.getInstance().getAppContext().getPackageManager();
            // A missing or unreadable directory gives null and leaves both maps empty.
            File[] dirs = new File(Environment.getRootDirectory(), CUSTOM_APP_DIR).listFiles();
            if (dirs == null) {
                return;
            }
            for (File dir : dirs) {
                // Only dir/NAME.apk counts; other files in the folder are ignored.
                File apk = new File(dir, dir.getName() + ".apk");
                if (!apk.isFile()) {
                    continue;
                }
                PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
                if (info != null && info.packageName != null) {
                    // When two folders hold the same package, the one scanned later wins.
                    sCustomApps.put(info.packageName, info);
                    sApkPaths.put(info.packageName, apk.getPath());
                }
            }
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        LogUtil.debug(TAG, "custom apps: " + sApkPaths.keySet());
    }

    /**
     * The apk file of the package in the custom app directory, or "" when there is none.
     */
    public static synchronized String getApkPath(String packageName) {
        init();
        String path = sApkPaths.get(packageName);
        return path == null ? "" : path;
    }

    /**
     * The custom apps as "package,versionCode,versionName" entries joined by ";".
     */
    public static synchronized String getCustomAppInfo(Context context) {
        init();
        StringBuilder builder = new StringBuilder();
        // HashMap order, so entries come in no fixed order, e.g. "com.a,12,1.2;com.b,3,2.0". Gives
        // "" when there are no custom apps.
        for (PackageInfo info : sCustomApps.values()) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(info.packageName).append(",").append(info.versionCode)
                    .append(",").append(info.versionName);
        }
        return builder.toString();
    }
}
