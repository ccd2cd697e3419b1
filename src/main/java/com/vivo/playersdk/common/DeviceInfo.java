/*
 * Collects screen size and density, a product version string split into model and region, and the
 * host app's version code and name into static fields, all filled by one init call.
 */
package com.vivo.playersdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class DeviceInfo {
    private static int screenWidth;
    private static int screenHeight;
    private static float screenDensity;

    /**
     * The values -1 and "0" remain if the package lookup fails or finds nothing.
     */
    private static int appVersionCode = -1; // versionCode in AndroidManifest.xml
    private static String appVersionName = "0"; // versionName in AndroidManifest.xml

    private static String productVersion;
    private static String productModel;
    private static String productRegion;

    public static void init(Context context) {
        Resources resources = context.getResources();
        try {
            screenWidth = resources.getDisplayMetrics().widthPixels;
            screenHeight = resources.getDisplayMetrics().heightPixels;
            screenDensity = resources.getDisplayMetrics().density;
        } catch (Exception e) {
            LogEx.e("DeviceInfo", "get Resource is null or getDisplaymetrics is null");
            // Fallback of 720x1080 at density 2.0 when reading display metrics throws.
            screenWidth = 720;
            screenHeight = 1080;
            screenDensity = 2.0f;
        }
        // With the property absent, all three product fields keep their previous values, null at
        // first.
        String vivoVersion = com.vivo.util.DeviceInfo.getSystemProperty("ro.vivo.product.version", null);
        if (vivoVersion != null) {
            productVersion = vivoVersion;
            try {
                // Split on underscores: the first part is the model and the third the region.
                // Example: "A_B" sets the model to "A", then throws on the index, leaving the
                // region unchanged.
                String[] versions = vivoVersion.split("_");
                productModel = versions[0];
                productRegion = versions[2];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppVersionLoader.loadAppVersion(context);
    }

    public static class AppVersionLoader {
        /**
         * A NameNotFoundException is caught and printed, leaving the version fields at their
         * previous values.
         */
        protected static void loadAppVersion(Context context) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    if (pi != null) {
                        appVersionCode = pi.versionCode;
                        appVersionName = pi.versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
