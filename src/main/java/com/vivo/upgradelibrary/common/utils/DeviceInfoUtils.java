/*
 * Static helpers that answer device and app questions for the upgrade flow: region flags,
 * permission checks, install restrictions, whether optional patch libraries are present, and how
 * an update is named or tagged before download. The static block reads the region values from
 * system properties once. Every later call reads those cached fields, so sdkStartActivity,
 * isBulletin and isIndia all depend on that block. Most checks take their context from
 * ModuleBridgeManager and return false when it is null, so they only give real answers after that
 * bridge has a context.
 */
package com.vivo.upgradelibrary.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.Display;

import com.github.sisong.sfpatcher;
import com.vivo.ic.channelreader.ChannelReaderUtil;
import com.vivo.ic.channelunit.item.ChannalInfo;
import com.vivo.patcher.v2.PatcherV2;
import com.vivo.upgradelibrary.UpgradeEnvironment;
import com.vivo.upgradelibrary.common.install.InstallParams;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.preference.SharedPrefsManager;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

/***
 * 扩展工具类
 */
public final class DeviceInfoUtils {
    private static final String TAG = "ExtendUtils";
    private static boolean overseas;
    private static String countryCode;
    static {
        // Overseas mode is on only when the property equals exactly "yes"; any other value,
        // including an unset one, leaves it off.
        overseas = "yes".equals(SystemProp.get("ro.vivo.product.overseas", ""));
        LogUtil.debug(TAG, "isOverSea : " + overseas);
        // The region property wins; the second property is read only when the first is empty, and
        // the result may still be empty.
        countryCode = SystemProp.get("ro.product.country.region", "");
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = SystemProp.get("ro.product.customize.bbk", "");
        }
        LogUtil.debug(TAG, "countryCode : " + countryCode);
    }

    /***
     * 兼容Android 10以上判断是否有存储权限
     */
    public static boolean hasStoragePermission() {
        Context context = ModuleBridgeManager.getInstance().getContext();
        if (context == null) {
            return false;
        }

        // From API 33, an app targeting Android 10 or later is reported as having storage access
        // without any permission check. For example, API 34 with target 29 returns true here,
        // while target 28 falls through to the checks below.
        boolean checkCompatibility = Build.VERSION.SDK_INT >= 33;
        if (checkCompatibility) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        if(packageManager != null){
            boolean writePermission = packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            // MANAGE_EXTERNAL_STORAGE exists only from API 30, so it is checked only there; either
            // grant is enough.
            boolean manageStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageManager.checkPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            return writePermission || manageStoragePermission;
        }
        return false;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * Downloads are refused when this user may not install apps.
     */
    public static boolean isDeviceSupported() {
        // A null context makes isRestrictedDevice return false, so the device then counts as
        // supported.
        return !isRestrictedDevice(ModuleBridgeManager.getInstance().getContext());
    }

    /**
     * True when the user restriction "no_install_apps" is set for this user.
     */
    public static boolean isRestrictedDevice(Context context) {
        if (context == null) {
            return false;
        }
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // Only the install-apps restriction is read, and a missing key defaults to false.
            return userManager != null && userManager.getUserRestrictions().getBoolean(UserManager.DISALLOW_INSTALL_APPS, false);
        } catch (Exception e) {
            LogUtil.error(TAG, "Exception:" + e, e);
            // Any failure while reading restrictions is treated as no restriction.
            return false;
        }
    }

    /**
     * True when the app store that offers the install service is installed.
     */
    public static boolean isAppStoreSupported() {
        Context context = ModuleBridgeManager.getInstance().getContext();
        if (context == null) {
            return false;
        }
        try {
            // Presence is tested by looking up package info for that fixed package name. Only
            // NameNotFoundException maps to false; other exceptions reach the caller.
            context.getPackageManager().getPackageInfo("com.vivo.appstore", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Silent install needs the install permission or the system uid.
     */
    public static boolean canInstallSilently(Context context) {
        // Short-circuits: SystemUtils.isSystemUid is consulted only when neither install
        // permission is granted.
        return hasInstallPermission(context) || SystemUtils.isSystemUid(context);
    }

    /**
     * From Android 10 the IMEI may only be read with READ_PRIVILEGED_PHONE_STATE; without it the
     * imei parameter is left out.
     */
    public static boolean isImeiDisabled() {
        // Below API 29 the IMEI is never treated as disabled; from 29 on, a null context also
        // counts as disabled.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        Context context = ModuleBridgeManager.getInstance().getContext();
        return context == null || context.getPackageManager().checkPermission(
                "android.permission.READ_PRIVILEGED_PHONE_STATE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED;
    }

    public static void reportInstallResult(String pkgName, AppUpdateInfo appUpdateInfo, int resultCode) {
        ModuleBridgeManager.getInstance().getReporter().reportInstallResult(pkgName, appUpdateInfo, resultCode);
    }

    public static boolean isOverseas() {
        return overseas;
    }


    public static boolean hasInstallPermission(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            // Either permission is enough. A null context or a failing package manager throws
            // inside the try and yields false.
            return packageManager.checkPermission(
                    Manifest.permission.INSTALL_PACKAGES,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED || packageManager.checkPermission(
                    "android.permission.INSTALL_SELF_UPDATES",
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 解除应用间使用file Uri调用暴露限制
     *
     */
    public static void disableFileUriExposureCheck() {
        try {
            // The StrictMode method is looked up by name and invoked statically with a null
            // receiver. If it is absent, the failure is only logged and the check stays in force.
            Method method = Class.forName("android.os.StrictMode").getMethod("disableDeathOnFileUriExposure");
            method.invoke(null);
        } catch (Exception e) {
            LogUtil.error(TAG, "Exception:" + e, e);
        }
    }


    /***
     * 保存是静默还是安装
     */
    public static void saveSetupWay(AppUpdateInfo appUpdateInfo, String setupWay, InstallParams installParams) {
        // When install params are given, nothing is stored unless the install target is this app's own package.
        String pkg = PackageInfoManager.getInstance().getPackageName();
        // This guard runs before the try, so a null own package name with non-null params throws
        // to the caller.
        if (installParams != null && !pkg.equals(installParams.getPackageName())) {
            return;
        }
     try{
        // The setup way is stored whenever the guard passes, even if appUpdateInfo is null.
        SharedPrefsManager.getInstance().putString("vivo_upgrade_setup_way", setupWay);
        if (appUpdateInfo != null) {
            if (installParams != null) {
                // The target version code is stored only when both the update info and the install
                // params are present, under the key the params supply.
                SharedPrefsManager.getInstance().putInt(installParams.getTargetVersionCodeKey(), appUpdateInfo.vercode);
            }
            SharedPrefsManager.getInstance().putInt("vivo_upgrade_level", appUpdateInfo.level);
            SharedPrefsManager.getInstance().putInt("vivo_upgrade_origin_level", appUpdateInfo.originalLevel);
        }
        if (installParams != null) {
            // The installed version code is narrowed from long to int, so only its low 32 bits are
            // stored.
            SharedPrefsManager.getInstance().putInt(installParams.getVersionCodeKey(), (int) PackageInfoManager.getInstance().getVersionCodeLong());
        }

     }catch(Exception e){
         LogUtil.error(TAG, "Exception:" + e, e);
     }


    }


    public static void collectUpdateInfo(AppUpdateInfo appUpdate) {
        if (ModuleBridgeManager.getInstance().getDownloadListener() != null && appUpdate != null) {
            ModuleBridgeManager.getInstance().getDownloadListener();

            String pkg = appUpdate.getPkgName();
            String version = String.valueOf(appUpdate.vercode);

            String updateLevel = String.valueOf(appUpdate.level);
            String updateType = getUpdateType(appUpdate);
            String originalLevel = String.valueOf(appUpdate.originalLevel);
        }
    }



    /**
     * A null argument is ignored and a failure while closing is swallowed, so callers can use this
     * in finally blocks without extra handling.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                return;
            }
        }
    }


    @SuppressLint("NewApi")
    public static void sdkStartActivity(Context context, Intent intent) {
        LogUtil.debug(TAG, "sdkStartActivity");
        if (context == null || intent == null) {
            return;
        }
        // The display-pinned launch is used only on non-overseas, multi-display environments from
        // API 26, where setLaunchDisplayId exists; otherwise the plain launch below runs.
        if(!overseas && UpgradeEnvironment.isMultiDisplay() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ActivityOptions opt = ActivityOptions.makeBasic();
            if(opt != null){
                opt.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                // In this branch a launch failure is logged and swallowed, while the plain
                // launches below let exceptions reach the caller.
                try{
                    context.startActivity(intent, opt.toBundle());
                    LogUtil.debug(TAG, "sdkStartActivity only on mobile");
                }catch (Exception e){
                    LogUtil.error(TAG, "sdkStartActivity error ", e);
                }
            }else {
                LogUtil.debug(TAG, "sdkStartActivity normal");
                context.startActivity(intent);
            }
        } else {
            LogUtil.debug(TAG, "sdkStartActivity normal");
            context.startActivity(intent);
        }
    }


    /***
     * 是否公告
     */
    public static boolean isBulletin(AppUpdateInfo appUpdate) {
        // A null update counts as a bulletin.
        if (appUpdate == null) {
            return true;
        }
        // Only overseas devices can get true; on other devices every non-null update returns
        // false.
        if (overseas) {
            int level = appUpdate.level;
            switch (level) {
                case 3:
                case 6:
                    return true;
                // For these levels the answer depends on allowSiUpdate: level 7 with allowSiUpdate
                // 0 returns true, and level 7 with allowSiUpdate 1 returns false.
                case 2:
                case 7:
                case 8:
                    if (appUpdate.allowSiUpdate == 0) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /***
     * 返回是否印度升级
     */
    public static boolean isIndia() {
        // The match is exact and case-sensitive, so "in" or " IN" does not count.
        return "IN".equals(countryCode);
    }


    /***
     * 是否集成了补丁 依赖
     */
    public static boolean hasPatchSdk() {
        boolean found = true;
        // Naming each class literal forces its class to load. If a library is missing at runtime,
        // the resulting error, which is not an Exception, is caught as Throwable and found becomes
        // false. The name comparisons only serve to touch the classes.
        try {
            //补丁
            if (!"".equals(PatcherV2.class.getSimpleName())) {
                LogUtil.debug(TAG, "PatcherV2 class find");
            }
            //渠道SDK
            if (!"".equals(ChannelReaderUtil.class.getSimpleName())) {
                LogUtil.debug(TAG, "ChannelReaderUtil class find");
            }
            //渠道SDK依赖
            if (!"".equals(ChannalInfo.class.getSimpleName())) {
                LogUtil.debug(TAG, "ChannalInfo class find");
            }
            LogUtil.debug(TAG, "PatchSdk is Ok !");
        } catch (Throwable ex) {
            LogUtil.error(TAG, "patchsdk or ChannalInfoSdk  not find", ex);
            found = false;
        }
        return found;
    }

    /***
     * sfpatcher补丁
     */
    public static boolean hasSfPatcher() {
        boolean found = true;
        try {
            // Same class-loading probe as hasPatchSdk, here for the diff library's main class and
            // its nested info class.
            if (!TextUtils.isEmpty(sfpatcher.class.getSimpleName())) {
                LogUtil.debug(TAG, "sfpatcher class find");
            }
            if (!TextUtils.isEmpty(sfpatcher.TDiffInfo.class.getSimpleName())) {
                LogUtil.debug(TAG, "TDiffInfo class find");
            }
        } catch (Throwable ex) {
            LogUtil.error(TAG, "sfpatcher class not find");
            found = false;
        }
        return found;
    }

    /***
     * 获取更新类型
     */
    public static String getUpdateType(AppUpdateInfo appUpdate) {
        if (appUpdate == null) {
            return "";
        }
        // An empty or null patch gives "1", and any patch text gives "2", matching the .patch or
        // .apk suffix that adjustFileName chooses.
        if (TextUtils.isEmpty(appUpdate.patch)) {
            return "1";
        }
        return "2";
    }

    public static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
            "^((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}$");
    public static boolean isIpAddress(String ip) {
        // A null string makes Pattern.matcher throw NullPointerException.
        return IP_ADDRESS_PATTERN.matcher(ip).matches();
    }

    public static boolean hasNetworkPermission() {
        try {
            Context context = ModuleBridgeManager.getInstance().getContext();
            PackageManager packageManager = context.getPackageManager();
            boolean internetPermission = (packageManager.checkPermission(Manifest.permission.INTERNET,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED);

            boolean accessNetworkPermission = packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

            // Both permissions are required; a null context fails inside the try and returns
            // false.
            return internetPermission && accessNetworkPermission;
        } catch (Exception e) {
            LogUtil.error(TAG, "check basic permission failed.");
            return false;
        }
    }

    public static void reportDownloadEvent(String eventName, AppUpdateInfo appUpdate, int source) {
        // The source number is passed on as its decimal string.
        ModuleBridgeManager.getInstance().getReporter().reportEvent(eventName, appUpdate, String.valueOf(source), "");
    }

    /***
     * 判断下载的文件是否包含包名
     */
    public static void adjustFileName(AppUpdateInfo appInfo) {
        if(null == appInfo) {
            return;
        }
        String pkg = PackageInfoManager.getInstance().getPackageName();
        StringBuilder fileNameBuilder = new StringBuilder();
        // An update for another package gets this app's own package name and an underscore as a
        // prefix. With own "a.b", target "c.d" and a patch, the name is "a.b_c.d.patch"; with
        // target "a.b" and no patch, it is "a.b.apk".
        if (!pkg.equals(appInfo.getPkgName())) {
            fileNameBuilder.append(PackageInfoManager.getInstance().getPackageName());
            fileNameBuilder.append("_").append(appInfo.getPkgName());
        } else {
            fileNameBuilder.append(appInfo.getPkgName());
        }
        LogUtil.info(TAG, "adjustUpdateLevel original doDownload filename is " + appInfo.filename);
        if (!TextUtils.isEmpty(appInfo.patch)) {
            fileNameBuilder.append(".patch");
        } else {
            fileNameBuilder.append(".apk");
        }
        // The computed name overwrites the filename field of the passed object in place.
        appInfo.filename = fileNameBuilder.toString();

        LogUtil.info(TAG, "adjustUpdateLevel adjust doDownload filename is " + appInfo.filename);
    }
}
