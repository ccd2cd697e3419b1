/*
 * Static helpers the SDK uses to describe the device and host app and to decide when notifications
 * may be shown. Device fields come from system properties through ReflectUtil and from a system
 * class loaded by reflection, with Build constants as fallbacks. getDeviceParams and
 * getAppParamsJson gather them into request parameters. Notification timing reads a start time, an
 * end time and a minimum interval from another installed package's manifest meta-data, falling
 * back to fixed defaults. Most lookups catch their own exceptions and return a default instead of
 * throwing.
 */
package com.vivo.tipssdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.tipssdk.TipsSdk;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Utilities
 */
public final class TipsUtil2 {
    /**
     * Packages for which isInNotificationWindow always answers true.
     */
    private static final String[] trustedPackages = {"com.vivo.sos", "com.vivo.smartanswer"};
    /**
     * Packages for which shouldSkipByInterval always answers true.
     */
    private static final String[] sosPackages = new String[]{"com.vivo.sos"};

    /**
     * Convert px to dp.
     *
     * @param context The context
     * @param pxValue The px value
     * @return The converted dp value
     */
    public static int pxToDp(Context context, float pxValue) {
        // A null context gives 0.
        if (context == null) {
            return 0;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        // A non-positive density falls back to 3, so the division below never divides by zero or
        // flips sign.
        if (scale <= 0) {
            scale = 3;
        }
        // Adding 0.5 before truncating rounds positive values to the nearest integer: 100 px at
        // density 3 is 33.33 + 0.5, which truncates to 33.
        return (int) (pxValue / scale + 0.5);
    }

    /**
     * Convert dp to px.
     *
     * @param context The context
     * @param dipValue The dp value
     * @return The converted px value
     */
    public static int dpToPx(Context context, float dipValue) {
        // Requires a non-null context. Example: 10 dp at density 2.75 is 27.5 + 0.5 = 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Get the status bar height.
     *
     * @param context The context
     * @return The status bar height
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context != null) {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the framework has no such dimen, so the height stays 0.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Join a base URL with a path, inserting a slash when neither side has one.
     *
     * @param baseUrl The base URL.
     * @param url The URL or path to join.
     * @return The joined URL string.
     */
    public static String joinUrl(String baseUrl, String url) {
        // Empty input gives null. Anything starting with "http", including https, is returned
        // unchanged.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith("http")) {
            return url;
        }
        if (!TextUtils.isEmpty(baseUrl)) {
            // A slash is added only when neither side supplies one: "a" and "b" give "a/b", and
            // "a/" and "b" also give "a/b". An empty base returns url as is.
            if (baseUrl.endsWith("/") || url.startsWith("/")) {
                return baseUrl + url;
            }
            return baseUrl + "/" + url;
        }
        return url;
    }

    private static String getNotificationStartTime(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Reads the start time from another package's meta-data. A missing package or a
            // missing meta-data bundle throws and yields "7:00". A bundle without the key returns
            // null.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    "com.vivo.Tips", PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString("tips_sdk_notification_start_time");
        } catch (Exception e) {
            LogUtil.errorWithThrowable("Util", e);
            return "7:00";
        }
    }

    private static String getNotificationEndTime(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Same lookup as the start time; a failure yields "23:00".
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    "com.vivo.Tips", PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString("tips_sdk_notification_end_time");
        } catch (Exception e) {
            LogUtil.errorWithThrowable("Util", e);
            return "23:00";
        }
    }

    private static int getNotificationMinInterval(Context context) {
        int result = 3;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    "com.vivo.Tips", PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // Minimum number of days between shows; 3 when the key is absent or the lookup throws.
            result = metaData.getInt("tips_sdk_notification_min_interval", result);
        } catch (Exception e) {
            LogUtil.errorWithThrowable("Util", e);
        }
        return result;
    }

    /**
     * Get the base device info plus sysver, language, androidVer, ucver and elapsedtime.
     *
     * @param context The context
     * @return The device params map
     */
    public static Map<String, String> getDeviceParams(Context context) {
        // getDeviceBaseInfo returns a new HashMap, so these extra keys can be added.
        Map<String, String> deviceInfoMap = getDeviceBaseInfo();
        deviceInfoMap.put("sysver", getSysVersion());
        Locale locale = Locale.getDefault();
        // Joined as language_country, for example "en_US". An empty country leaves a trailing
        // underscore, as in "en_".
        String language = locale.getLanguage() + "_" + locale.getCountry();
        deviceInfoMap.put("language", language);
        deviceInfoMap.put("androidVer", getAndroidVersion());
        deviceInfoMap.put("ucver", getTipsVersionName(context));
        // Wall-clock time minus time since boot gives the boot moment in epoch milliseconds. For
        // example, now 1,000,000 and 400,000 since boot give 600,000.
        deviceInfoMap.put("elapsedtime", String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
        return deviceInfoMap;
    }

    static String getTipsVersionName(Context context) {
        // Returns "0.0.0" when the package is not installed and "-1" when its info cannot be read.
        if (!TipsUtil.isTipsInstalled(context)) {
            return "0.0.0";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.vivo.Tips", 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    private static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getSysVersion() {
        // Falls back to a second property when the first is empty. The result may still be empty.
        String result = ReflectUtil.getSystemProperty("ro.build.version.bbk");
        if (TextUtils.isEmpty(result)) {
            result = ReflectUtil.getSystemProperty("ro.vivo.product.version");
        }
        return result;
    }

    static String getDeviceName() {
        // Tries, in order, two name properties, then the model property, then Build.MODEL. Only
        // the first two get the brand word prefixed when it is missing, compared
        // case-insensitively.
        String value = ReflectUtil.getSystemProperty("ro.vivo.internet.name");
        if (!TextUtils.isEmpty(value)) {
            if (!value.toLowerCase(Locale.getDefault()).contains("vivo")) {
                value = "vivo " + value;
            }
            return value;
        }
        value = ReflectUtil.getSystemProperty("ro.vivo.market.name");
        if (!TextUtils.isEmpty(value)) {
            if (!value.toLowerCase(Locale.getDefault()).contains("vivo")) {
                value = "vivo " + value;
            }
        } else {
            value = ReflectUtil.getSystemProperty("ro.product.model");
        }
        if (TextUtils.isEmpty(value)) {
            value = Build.MODEL;
        }
        return value;
    }

    static String getProductModel() {
        return ReflectUtil.getSystemProperty("ro.vivo.product.model");
    }

    public static String getBrand() {
        // Prefers the manufacturer property, else Build.BRAND.
        String brand = ReflectUtil.getSystemProperty("ro.product.manufacturer");
        if (TextUtils.isEmpty(brand)) {
            brand = Build.BRAND;
        }
        return brand;
    }

    /**
     * Get device base info as a map.
     *
     * @return Map with brand, model, productName and romVer
     */
    public static Map<String, String> getDeviceBaseInfo() {
        // Returns a fresh mutable map that callers such as getDeviceParams extend.
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("brand", getBrand());
        infoMap.put("model", getDeviceName());
        infoMap.put("productName", getProductModel());
        infoMap.put("romVer", getRomVersion());
        return infoMap;
    }

    /**
     * Get app params in the form of JsonString.
     * @return The JsonString of params.
     */
    public static String getAppParamsJson() {
        Map<String, String> params = new HashMap<>();
        params.put("sysver", getSysVersion());
        params.put("productName", getProductModel());
        params.put("brand", getBrand());
        params.put("romVer", getRomVersion());
        params.put("androidVer", getAndroidVersion());
        params.put("customAppInfo", AppInfoHelper.getCustomAppInfo(TipsSdk.getInstance().getAppContext()));
        params.put("appInfo", getAppInfoString(TipsSdk.getInstance().getAppContext()));
        params.put("metaDataInfo", getMetaDataInfo(TipsSdk.getInstance().getAppContext()));
        // Serialises the map as a flat JSON object. Every value is a String, so appInfo and
        // metaDataInfo appear as plain strings, not nested objects.
        JSONObject jsonObject = new JSONObject(params);
        LogUtil.debug("Util", "getParams2StringForApp params:" + jsonObject.toString());
        return jsonObject.toString();
    }

    public static String getAppInfoString(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        StringBuilder appInfo = new StringBuilder();
        try {
            // Builds "package,versionCode,versionName". If the lookup fails, the builder stays
            // empty and "" is returned.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_GIDS);
            // When the running package equals the first literal and the base URL differs from the
            // second, a fixed package, code and name are reported instead of the real ones.
            if (TextUtils.equals("com.vivo.tipssdk.app", packageInfo.packageName) &&
                    !TextUtils.equals(TipsUtil.getBaseUrl(), "https://tips.example")) {
                appInfo.append("com.iqoo.secure");
                appInfo.append(",");
                appInfo.append("834000");
                appInfo.append(",");
                appInfo.append("8.3.4.0");
            } else {
                appInfo.append(packageInfo.packageName);
                appInfo.append(",");
                appInfo.append(packageInfo.versionCode);
                appInfo.append(",");
                appInfo.append(packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtil.verbose("Util", "appinfo = " + appInfo.toString());
        return appInfo.toString();
    }

    /**
     * Get the package name and its "versionCodeForTips" meta-data value.
     *
     * @param context The context of app.
     * @return A string of the form 'packageName,versionCode'.
     */
    public static String getMetaDataInfo(Context context) {
        if (context == null) {
            return "";
        }
        String packageName = context.getPackageName();
        // Same substitution as in getAppInfoString; the meta-data is then read from the
        // substituted package name.
        if (TextUtils.equals("com.vivo.tipssdk.app", packageName) &&
                !TextUtils.equals(TipsUtil.getBaseUrl(), "https://tips.example")) {
            packageName = "com.iqoo.secure";
        }
        StringBuilder metaDataInfo = new StringBuilder(packageName);
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // Any lookup failure leaves applicationInfo null, so the version part below becomes 0,
            // giving for example "pkg,0".
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception ignored) {
        }
        int versionCodeInMetaDataTips = 0;
        if (applicationInfo != null && applicationInfo.metaData != null) {
            versionCodeInMetaDataTips = applicationInfo.metaData.getInt("versionCodeForTips", 0);
        }
        metaDataInfo.append(",");
        metaDataInfo.append(versionCodeInMetaDataTips);
        LogUtil.debug("Util", "metaDataInfo = " + metaDataInfo.toString());
        return metaDataInfo.toString();
    }

    /**
     * Check whether the android os version is 11 or higher.
     *
     * @return True for android 11 or higher
     */
    public static boolean isAndroid11Plus() {
        // API level 30 is Android 11.
        return Build.VERSION.SDK_INT >= 30;
    }

    /**
     * Check whether the rom version is greater than or equal to 13.
     *
     * @return Greater than or equal to 13
     */
    public static boolean isRomVersion13Plus() {
        boolean isRomVersion13Plus = false;
        try {
            // Reads the ROM version from a system class by reflection. A missing class or method,
            // a null result or a non-Float result is swallowed and answers false.
            Class<?> clazzFtBuild = Class.forName("android.os.FtBuild");
            Method getRomVersion = clazzFtBuild.getDeclaredMethod("getRomVersion");
            getRomVersion.setAccessible(true);
            Float romVersion = (Float) getRomVersion.invoke(null);
            if (romVersion >= 13) {
                isRomVersion13Plus = true;
            }
        } catch (Exception ignored) {
        }
        return isRomVersion13Plus;
    }

    /**
     * Check whether the device is tablet.
     *
     * @return True for tablet.
     */
    public static boolean isTablet() {
        // An absent property falls back to "phone", so only the exact value "tablet" returns true.
        String deviceType = ReflectUtil.getSystemPropertyOrDefault("ro.vivo.device.type", "phone");
        return TextUtils.equals("tablet", deviceType);
    }

    /**
     * Get device type in means of system property.
     *
     * @return The type of device, default for "phone".
     */
    public static String getDeviceType() {
        String deviceType = ReflectUtil.getSystemPropertyOrDefault("ro.vivo.device.type", "phone");
        // An empty property value is also mapped to "phone".
        if (!TextUtils.isEmpty(deviceType)) {
            return deviceType;
        }
        return "phone";
    }

    /**
     * Check whether the device series is iqoo or not.
     *
     * @return True for iqoo series.
     */
    public static boolean isIqooSeries() {
        // Tablets never count as this series. Otherwise the series property is compared ignoring
        // case, and a null property gives false.
        if (isTablet()) {
            return false;
        }
        String series = ReflectUtil.getSystemProperty("ro.vivo.product.series");
        return series != null && series.equalsIgnoreCase("iqoo");
    }

    private static String getOsVersion() {
        return ReflectUtil.getSystemProperty("ro.vivo.os.version");
    }

    /**
     * Get the rom version.
     *
     * @return The rom version string
     */
    public static String getRomVersion() {
        String romVersion = null;
        try {
            // A reflected version of 12 or more is returned as a float string, so 13.0f gives
            // "13.0". Lower values, or any reflection failure, fall through to the display-id
            // property.
            Class<?> clazzFtBuild = Class.forName("android.os.FtBuild");
            Method getRomVersion = clazzFtBuild.getDeclaredMethod("getRomVersion");
            getRomVersion.setAccessible(true);
            Float version = (Float) getRomVersion.invoke(null);
            if (version >= 12) {
                romVersion = String.valueOf(version);
                return romVersion;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String display = ReflectUtil.getSystemPropertyOrDefault("ro.vivo.os.build.display.id", "Funtouch OS_2.0");
        if (!TextUtils.isEmpty(display)) {
            // A display id without the label literal is returned unchanged.
            if (!display.contains("Funtouch OS")) {
                return display;
            }
            // Exactly two underscore-separated parts keep the second, so "Label_3.0" gives "3.0".
            // Any other count falls back to "2.0".
            String[] split = display.split("_");
            if (split != null && split.length == 2) {
                display = split[1];
            } else {
                display = "2.0";
            }
            String osRomVersion = display;
            // Inner spaces become underscores after trimming, so "3.0 beta" gives "3.0_beta".
            if (osRomVersion != null && osRomVersion.contains(" ")) {
                osRomVersion = osRomVersion.trim().replaceAll(" ", "_");
            }
            romVersion = osRomVersion;
        } else {
            // Reached only when the display property is empty; the os-version property is
            // normalised the same way.
            romVersion = getOsVersion();
            if (romVersion != null && romVersion.contains(" ")) {
                romVersion = romVersion.trim().replaceAll(" ", "_");
            }
        }
        return romVersion;
    }

    /**
     * Get bluetooth device names
     *
     * @return A string like: 'device 1;device 2'.
     */
    public static String getBluetoothDeviceNames() {
        StringBuilder btDevicesBuilder = new StringBuilder();
        // Bonded device names are joined with ';'. A null adapter on a device without Bluetooth,
        // or a denied permission, throws inside the try and returns the names gathered so far.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Set<BluetoothDevice> bluetoothDeviceSet = mBluetoothAdapter.getBondedDevices();
            if (bluetoothDeviceSet != null && bluetoothDeviceSet.size() > 0) {
                for (BluetoothDevice device : bluetoothDeviceSet) {
                    // A separator goes only before the second and later names.
                    if (!TextUtils.isEmpty(btDevicesBuilder)) {
                        btDevicesBuilder.append(";");
                    }
                    btDevicesBuilder.append(device.getName());
                }
            }
            LogUtil.verbose("Util", "BluetoothDeviceInfo = " + btDevicesBuilder.toString());
        } catch (Exception e) {
            LogUtil.error("Util", "e = " + e.getMessage());
        }
        return btDevicesBuilder.toString();
    }

    /**
     * Check whether the array contains the given package name.
     *
     * @param packages packages
     * @param packageName package name
     * @return contained or not
     */
    public static boolean arrayContains(String[] packages, String packageName) {
        // A null or empty array gives false. A null packageName matches nothing, because
        // equals(null) is false.
        if (packages != null && packages.length > 0) {
            for (int i = 0; i < packages.length; i++) {
                if (packages[i].equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shouldSkipByInterval(Context context, long currentTimeMillis, long lastShowTimeMillis, String packageName) {
        // Listed packages always get true, regardless of timing.
        if (arrayContains(sosPackages, packageName)) {
            return true;
        }
        // A last-show time at or after now gives false.
        if (lastShowTimeMillis >= currentTimeMillis) {
            return false;
        }
        // Counts whole days elapsed, rounded down. 2.9 days count as 2, which is below the default
        // minimum of 3, so the result is false; exactly 72 hours gives 3 and true.
        long lastDay = (currentTimeMillis - lastShowTimeMillis) / (24 * 60 * 60 * 1000);
        return lastDay >= getNotificationMinInterval(context);
    }

    static boolean isInNotificationWindow(Context context, long currentTimeMillis, String packageName) {
        // Listed packages are always inside the window.
        if (arrayContains(trustedPackages, packageName)) {
            return true;
        }
        boolean isNotificationSectionAvailable = false;
        try {
            // Formatting now as HH:mm and parsing it back drops the date. Current, start and end
            // then fall on the same epoch day, so only times of day are compared.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String currentTime = simpleDateFormat.format(new Date(currentTimeMillis));
            Date currentDate = simpleDateFormat.parse(currentTime);
            Date startNotificationDate = simpleDateFormat.parse(getNotificationStartTime(context));
            Date endNotificationDate = simpleDateFormat.parse(getNotificationEndTime(context));
            Calendar currentCalendar = Calendar.getInstance();
            Calendar startCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            currentCalendar.setTime(currentDate);
            startCalendar.setTime(startNotificationDate);
            endCalendar.setTime(endNotificationDate);
            // Both bounds are exclusive: with the defaults, 7:00 is outside and 7:01 is inside. A
            // null or unparsable time string throws and leaves the result false.
            isNotificationSectionAvailable = currentCalendar.after(startCalendar) && currentCalendar.before(endCalendar);
        } catch (Exception e) {
            LogUtil.errorWithThrowable("Util", e);
        }
        return isNotificationSectionAvailable;
    }
}
