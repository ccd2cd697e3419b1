/*
 * Static helpers for the updater app, shared by its processes, that read device state and pick
 * where packages and logs are stored. init must run first: it reads the process name by reflection
 * and sets the main and remote process flags, and the main flag stays true until it runs. Most
 * methods query an Android system service, a Settings table, a system property through
 * VersionUtils or a preference through PrefsUtils, and fall back to a fixed default when the
 * lookup fails. The storage methods choose among the A/B root, the data-side updater root, the app
 * data directory and internal storage using the same encryption and writability tests.
 * Process-wide static flags such as updating, A/B updating, local upgrade, foreground and
 * copy-service state are plain fields that other components set and read; only the Wi-Fi refresh
 * flag goes through synchronized accessors.
 */
package com.evmerel.updater.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.icu.util.TimeZone;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evmerel.local.service.PackageCopyService;
import com.evmerel.updater.AppFeature;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.MultiLanguage;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.CallBack;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.remote.RemoteService;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updaterdsassistant.collect.FFPMRecorder;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.sp.sdk.SuperSdk;
import com.vivo.netstats.DataUsageUtils;
import com.vivo.binder.ServiceManager;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"MagicNumber"})
public class CommonUtils {

    private static final String TAG = "Updater/CommonUtils";
    // Root for update packages when virtual A/B is enabled; getRootUpdatePackageDirectory maps
    // path type 4 to it, and the OTA, VGC and local sub-directories are appended beneath it.
    public static final String UPDATER_DIRECTORY_AB = "/data/ota_package";
    // Hidden sub-directory names appended to internal storage (path type 1); they are used only on
    // pre-P devices that are neither file-encrypted nor export builds.
    private static final String OTA_PACKAGE_SUB_DIRECTORY_STORAGE = ".BBKUpdater";
    private static final String VGC_PACKAGE_SUB_DIRECTORY_STORAGE = ".VGCUpdater";
    // Data-side root checked for writability before path type 3 is chosen; the app directory below
    // it must then be either absent or writable as well.
    public static final String UPDATER_DIRECTORY_FBE_ROOT = "/data/vivo-updater";
    public static final String UPDATER_DIRECTORY_FBE_IN_DATA =
            "/data/vivo-updater/com.evmerel.updater";
    // Sub-directory names appended to a data-side root for OTA, local and VGC packages;
    // getDirectoryForAppDataClear and isAbSubDirCanWrite rebuild the same three names.
    public static final String OTA_PACKAGE_SUB_DIRECTORY_DATA = "OTAPackage";
    public static final String LOCAL_PACKAGE_SUB_DIRECTORY_DATA = "LocalPackage";
    public static final String VGC_PACKAGE_SUB_DIRECTORY_DATA = "VGCPackage";
    // Global setting keys that the record and clear methods set to 1 or 0 and that the getters
    // read with a default of 0.
    public static final String PROCESS_ACTIVE_UPDATE_AVAILABLE = "process_active_update_available";
    public static final String PROCESS_PASSIVE_UPDATE_AVAILABLE = "process_passive_update_available";
    // Set by setsNeedClearLogCache; isNeedClearLogCache honours it only on SDK levels below O.
    private static boolean sNeedClearLogCache = false;
    // Defaults to true so that code run before init behaves as the main process; init overwrites
    // it from the real process name.
    private static boolean sIsMainProcess = true;
    private static boolean sIsRemoteProcess = false;
    private static boolean sIsFirstRunAfterBootComplete = false;
    // In-memory updating flag for this process, separate from the persisted "is_updating"
    // preference; setRedNotice checks it before raising the red notice.
    private static boolean sUpdating = false;
    // Lazily filled caches for this app's own version; -1 and the empty string mean not yet
    // loaded, so a failed lookup is retried on the next call.
    private static int sPackageVersionCode = -1;
    private static String sPackageVersionName = "";
    private static boolean sIsLocalUpgrading = false; // is upgrading from local storage.

    // Filled by init and empty until then; getProcessName returns it as stored.
    private static String sProcessName = "";

    // Must run once per process before isMainProcess, isRemoteProcess or getProcessName are relied
    // on. The super-process SDK is initialised only when the given context is the Application
    // itself.
    public static void init(Context context) {
        sProcessName = getCurProcessName();
        // Example: with package "p", the main process is named "p" and the remote process
        // "p:remote"; if reflection failed and the name is empty, both flags become false.
        sIsMainProcess = context.getApplicationContext().getPackageName().equals(sProcessName);
        sIsRemoteProcess = (context.getApplicationContext().getPackageName() + ":remote").equals(sProcessName);
        initSuperProcessSdk(context);
    }

    public static String getProcessName() {
        return sProcessName;
    }

    private static boolean isPackageCopyActivityForeground = false;// PackageCopyActivity foreground flag
    private static boolean isPackageCopyServiceOn = false; // PackageCopyService is on flag

    private static boolean sIsNeedRefreshUIAfterWiFiConnect = false;

    // Passes the context straight to the SDK, so a plain Activity or Service context is rejected
    // with an error log and no initialisation happens.
    private static void initSuperProcessSdk(Context context) {
        if (context instanceof Application) {
            SuperSdk.getInstance().init((Application)context);
        } else {
            LogUtils.e(TAG, "initSuperProcessSdk: context error!");
        }
    }

    private static boolean sAbUpdating = false;// ab updating

    /*
    息屏时间记录与判断
    record:记录息屏时间
     */
    public static void recordLastScreenOffTime(Context context) {
        // Stores the wall-clock time of the last screen action under a preference key that
        // getLastScreeOffTime reads back.
        PrefsUtils.putLong(context, "timestamp_of_screen_action", System.currentTimeMillis());
    }

    public static long getLastScreeOffTime(Context context) {
        // When nothing was recorded yet, the default is the current time, so the measured off
        // duration comes out as zero.
        return PrefsUtils.getLong(context, "timestamp_of_screen_action",
                System.currentTimeMillis());
    }

    // True only while the screen is off and the time since the last recorded screen action, in
    // whole seconds, is strictly greater than interval, which is also in seconds.
    public static boolean sleepTimeIsLongerThanAppointedInterval(Context context, long interval) {
        boolean result = false;
        if (isScreenOff(context)) {
            long lastTimeRecord = getLastScreeOffTime(context);
            long currentTimeRecord = System.currentTimeMillis();
            // Milliseconds are turned into whole seconds before the int cast. Example: recorded
            // 600,500 ms ago gives 600; with interval 300 the result is true, with interval 600 it
            // is false.
            int duration = (int)((currentTimeRecord - lastTimeRecord) / 1000);
            LogUtils.i(TAG, "SCREEN_OFF");
            LogUtils.i(TAG, "Current timestamp is " + currentTimeRecord
                    + "    Action timestamp is " + lastTimeRecord + "   Time diff is " + duration + " second");
            if (duration > interval) {
                result = true;
            }
        }
        return result;
    }

    // Treats anything but MODE_NORMAL, such as in-call or ringtone mode, as not idle.
    public static boolean isCallIdle(Context context) {
        AudioManager audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() == AudioManager.MODE_NORMAL;
    }

    public static boolean isMonkeyTestRunning() {
        return ActivityManager.isUserAMonkey();
    }

    // A null AudioManager counts as no audio; otherwise only music-stream activity is reported.
    public static boolean isAnyVoiceActive(Context context) {
        AudioManager as = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return !(as == null) && as.isMusicActive();
    }

    // Ignores the context and returns the flag kept up to date by setUpdaterForegroundTag.
    public static boolean isUpdaterMainActivity(Context context) {
        return isUpdaterForeground;
    }

    private static boolean isUpdaterForeground = false;

    // Asks the app's own tips service to run task code 6; cancelAnyDialog and stopPopRemoteDialog
    // send the same action with codes 2 and 5. The package is pinned so the intent stays explicit.
    public static void cancelAndStopDialogTimer(Context context) {
        LogUtils.e(TAG, "Cancel any dialog!");
        Intent intentService = new Intent("new.com.vivo.daemonService.UpdateTipsService");
        intentService.putExtra("task", 6);
        intentService.setPackage(context.getPackageName());
        context.getApplicationContext().startService(intentService);
    }

    public static void cancelAnyDialog(Context context) {
        LogUtils.e(TAG, "Cancel any dialog!");
        Intent intentService = new Intent("new.com.vivo.daemonService.UpdateTipsService");
        intentService.putExtra("task", 2);
        intentService.setPackage(context.getPackageName());
        context.getApplicationContext().startService(intentService);
    }

    public static void stopPopRemoteDialog(Context context) {
        LogUtils.e(TAG, "Stop remote induce Dialog Timer!");
        Intent intentService = new Intent("new.com.vivo.daemonService.UpdateTipsService");
        intentService.putExtra("task", 5);
        intentService.setPackage(context.getPackageName());
        context.getApplicationContext().startService(intentService);
    }

    // 检查屏幕是否锁定
    public static boolean isScreenLocked(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager)context.getApplicationContext().getSystemService(Context
                .KEYGUARD_SERVICE);
        return mKeyguardManager.isKeyguardLocked();
    }

    // Returns true for anything other than PERMISSION_GRANTED, checked against the application
    // context.
    public static boolean checkPermissionDenied(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context.getApplicationContext(), permission);
        return result != PackageManager.PERMISSION_GRANTED;
    }

    // Delegates to DataUsageUtils for the consumption of the given network type between start and
    // end.
    public static long getNetConsumptionBySelf(Context context, ConstantsUtils.NetWorkType type, long start, long end) {
        return DataUsageUtils.getNetConsumption(context, type, start, end);
    }

    // 获取apk的版本code
    public static int getPackageVersionCode(Context context, String packageName) {
        // -1 is returned both for an unknown package and for a null PackageInfo, so callers cannot
        // tell the two cases apart.
        int result = -1;
        PackageInfo packageInfo;
        PackageManager mPackageManager = context.getApplicationContext().getPackageManager();
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, 16384);
            if (packageInfo != null) {
                result = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, packageName + " is not find!");
            result = -1;
        }
        return result;
    }

    // Convenience overload with no overall title and no size hint; -1 keeps the size_required
    // extra off.
    public static void showSpaceManagerDialog(Context context, ConstantsUtils.OutOfSpace type, String tag) throws android
            .content.ActivityNotFoundException {
        showSpaceManagerDialog(context, type, tag, null, -1);
    }

    // 跳转内存管家的界面sizeRequired所需要的内存
    public static void showSpaceManagerDialog(Context context, ConstantsUtils.OutOfSpace type, String tag, String tipsTitleAll, long sizeRequired) throws
            android.content.ActivityNotFoundException {
        // Sends the low-memory warning action to a space-manager app. Extras carry this app's
        // package, the size still needed, an optional overall title and a per-type title and
        // location code.
        LogUtils.i(TAG, "Show SpaceManagerDialog!");
        Intent intent = new Intent("com.iqoo.secure.LOW_MEMORY_WARNING");
        // Prefers the tier-specific or default security package when it is installed as a system
        // app; otherwise the intent targets the base manager package.
        if (isAppAvailable(context, APIVersionUtils.isTier() ? "com.vivo.imanager" : "com.iqoo.secure")) {
            intent.setPackage(APIVersionUtils.isTier() ? "com.vivo.imanager" : "com.iqoo.secure");
        } else {
            intent.setPackage("com.vivo.basemanager");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pkg_name", context.getApplicationContext().getPackageName());
        // size_required is added only for positive sizes and tips_title_all only for non-empty
        // text, so the receiving app sees no extra rather than a 0 or an empty string.
        if (sizeRequired > 0) {
            intent.putExtra("size_required", sizeRequired);
        }
        if (!TextUtils.isEmpty(tipsTitleAll)) {
            intent.putExtra("tips_title_all", tipsTitleAll);
        }
        // DATA_SPACE and USER_SPACE_MTP both send location code 1 and USER_SPACE sends 2; any
        // other type adds neither a title nor a location.
        switch (type) {
            case DATA_SPACE:
                intent.putExtra("tips_title", tag);
                intent.putExtra("extra_loc", 1);
                break;
            case USER_SPACE:
                intent.putExtra("tips_title", tag);
                intent.putExtra("extra_loc", 2);
                break;
            case USER_SPACE_MTP:
                intent.putExtra("tips_title", tag);
                intent.putExtra("extra_loc", 1);
                break;
            default:
                break;
        }
        // Launch failures are logged and recorded through FFPMRecorder here, so they are not
        // rethrown to the caller.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "start space manager activity excepiton!");
            FFPMRecorder.recordFFPM(context, 8, 1, 3, 1, e.getMessage());
        }
    }

    // isInteractive reflects whether the device is awake for interaction, which isScreenOff simply
    // negates.
    public static boolean isScreenOn(Context context) {
        PowerManager mPowerManager = (PowerManager)context.getApplicationContext().getSystemService(Context
                .POWER_SERVICE);
        return mPowerManager.isInteractive();
    }

    public static boolean isScreenOff(Context context) {
        return !isScreenOn(context);
    }

    // Any state other than CALL_STATE_IDLE, ringing or off-hook, counts as calling.
    public static boolean isCalling(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context
                .TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    // Publishes the update badge count to a system setting, the stored online version, the icon
    // status and a launcher broadcast, in that order.
    public static void setRedNotice(Context context, int number) {
        // Raising the badge (number 1) is skipped while an install is in progress in this process;
        // clearing it with 0 always goes through.
        if (number == 1 && (isUpdating() || isAbUpdating())) {
            LogUtils.i(TAG, "is updating !!! do not set red notice " + number);
            return;
        }

        Settings.System.putInt(context.getApplicationContext().getContentResolver(), "bbk_update_notice", number);
        UpdateInfo stored = PrefsUtils.getUpdateInfo(context, true);
        // The version shown with the badge comes from the stored ROM update info; with no stored
        // info only the count is written.
        if (number == 1 && null != stored) {
            String onlineVersion = stored.getVersion();
            // The online version is reduced by VersionUtils to a model part, recomposed, and
            // stored with a leading space.
            String model = VersionUtils.getVersionSplice(onlineVersion, null);
            onlineVersion = " " + VersionUtils.composeVersionWithModel(model);
            Settings.System.putString(context.getApplicationContext().getContentResolver(), "bbk_update_version", onlineVersion);
        }

        //AOS添加appIcon图标提示新版本
        putAosIconStatus(context, number);

        // Tells the launcher to show the count on the Settings icon; the target launcher package
        // depends on whether the build is tier.
        Intent intent = new Intent();
        intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", "com.android.settings");
        intent.putExtra("className", "com.android.settings.Settings");
        intent.putExtra("notificationNum", number);
        intent.setPackage(APIVersionUtils.isTier() ? "com.android.launcher3" : "com.evmerel.launcher2");
        context.getApplicationContext().sendBroadcast(intent);
        LogUtils.i(TAG, "notice launcher and updater " + number + "(1:has new update)");
    }

    // Writes the icon status setting only on non-tier builds; an IllegalArgumentException from the
    // write is logged and ignored.
    public static void putAosIconStatus(Context context, int number){
        if (! APIVersionUtils.isTier()) {
            try {
                Settings.System.putInt(context.getContentResolver(), "com.android.settings.icon.status", number);
            } catch (IllegalArgumentException e) {
                LogUtils.i(TAG, "putAosIconStatus ，IllegalArgumentException: " + e.getMessage());
            }
        }
    }

    // 记录需要更新的包和version
    public static void recordActivePackageInfo(Context context, String version, boolean isPatch) {
        // Publishes an available update as three Global settings: availability 1, the version
        // text, and the patch type as 1 or 0.
        try {
            // Any exception, such as a SecurityException if the write is refused, is caught below,
            // so a partial write is possible when an earlier put succeeded.
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), "vivo_update_available", 1);
            Settings.Global.putString(context.getApplicationContext().getContentResolver(), "vivo_update_version", version);
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), "vivo_update_patch_type", isPatch ? 1 : 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "recordActivePackageInfo exception");
        }
    }

    // 清空记录包信息
    public static void clearActivePackageInfoRecord(Context context) {
        // Resets the same three Global settings to 0, the empty string and 0.
        try {
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), "vivo_update_available", 0);
            Settings.Global.putString(context.getApplicationContext().getContentResolver(), "vivo_update_version", "");
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), "vivo_update_patch_type", 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "clearActivePackageInfoRecord exception");
        }
    }

    // Sets the active-update process flag to 1; clearProcessActivePackageInfo resets it to 0 and
    // getProcessActivePackageInfo reads it.
    public static void recordProcessActivePackageInfo(Context context) {
        try {
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), PROCESS_ACTIVE_UPDATE_AVAILABLE, 1);
        } catch (Exception e) {
            LogUtils.e(TAG, "recordPassivePackageInfo exception");
        }
    }

    public static void clearProcessActivePackageInfo(Context context) {
        try {
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), PROCESS_ACTIVE_UPDATE_AVAILABLE, 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "clearActivePackageInfoRecord exception");
        }
    }

    // Returns 0 when the setting is missing or the read throws.
    public static int getProcessActivePackageInfo(Context context) {
        try {
            return Settings.Global.getInt(context.getApplicationContext().getContentResolver(), PROCESS_ACTIVE_UPDATE_AVAILABLE, 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "getActivePackageInfoRecord exception");
            return 0;
        }
    }

    // Passive counterpart of the active flag, with the same 1, 0 and default-0 rules.
    public static void recordProcessPassivePackageInfo(Context context) {
        try {
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), PROCESS_PASSIVE_UPDATE_AVAILABLE, 1);
        } catch (Exception e) {
            LogUtils.e(TAG, "recordPassivePackageInfo exception");
        }
    }

    public static void clearProcessPassivePackageInfo(Context context) {
        try {
            Settings.Global.putInt(context.getApplicationContext().getContentResolver(), PROCESS_PASSIVE_UPDATE_AVAILABLE, 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "clearActivePackageInfoRecord exception");
        }
    }

    public static int getProcessPassivePackageInfo(Context context) {
        try {
            return Settings.Global.getInt(context.getApplicationContext().getContentResolver(), PROCESS_PASSIVE_UPDATE_AVAILABLE, 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "getActivePackageInfoRecord exception");
            return 0;
        }
    }

    /**
     * 返回与系统语言相匹配的MultiLanguage项，没有的话就返回null
     * @param context {@link Context}
     * @param multi 用于选择的{@link MultiLanguage} List
     * @return MultiLanguage项
     */
    public static <T extends MultiLanguage>T getLocalLanguage(Context context, List<T> multi) {
        // Export builds match on locale strings and fall back to English; domestic builds match on
        // the country and fall back to China.
        if (ConstantsUtils.ISEXPORT) {
            return getLocalLanguageEX(multi);
        } else {
            return getLocalLanguageIn(context, multi);
        }
    }

    // Matches the configured country against each item's country code; for example, country "TW"
    // picks the "TW" item, and if none exists the "CN" item is used, else null.
    public static <T extends MultiLanguage>T getLocalLanguageIn(Context context, List<T> multi) {
        if (multi == null) {
            return null;
        }
        // The country comes from the application resources' configuration, which can differ from
        // Locale.getDefault.
        String currentLanguage = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        for (T lang : multi) {
            if (currentLanguage.equals(lang.getCountryCode())) {
                return lang;
            }
        }
        String defaultLanguage = Locale.CHINA.getCountry();
        for (T lang : multi) {
            if (defaultLanguage.equals(lang.getCountryCode())) {
                return lang;
            }
        }
        return null;
    }

    // Three passes in order: the full locale string such as "en_US", then the bare language such
    // as "en", then the fixed "en". The first item whose country code equals the key is returned.
    public static <T extends MultiLanguage>T getLocalLanguageEX(List<T> multi) {
        if (multi == null) {
            return null;
        }
        String currentLanguage = getLanguage();
        String defaultLanguage = Locale.getDefault().getLanguage();
        for (T lang : multi) {
            if (currentLanguage.equals(lang.getCountryCode())) {
                return lang;
            }
        }
        for (T lang : multi) {
            if (defaultLanguage.equals(lang.getCountryCode())) {
                return lang;
            }
        }
        for (T lang : multi) {
            if ("en".equals(lang.getCountryCode())) {
                return lang;
            }
        }
        return null;
    }

    // Same setup with caching on.
    public static void setupWebView(WebView webview, String url) {
        setupWebView(webview, url, true);
    }

    // Configures a WebView for release notes: no scrollbars, no hardware layer, UTF-8 text, wide
    // viewport, single-column layout and DOM storage, with JavaScript only for selected URLs.
    public static void setupWebView(WebView webview, String url, boolean isNeedCache) {
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setLayerType(View.LAYER_TYPE_NONE, null); //不开启硬件加速
        WebSettings ws = webview.getSettings();
        ws.setDefaultTextEncodingName("UTF-8");
        // Built-in zoom is switched on here and off again further down; the later call wins, so
        // zoom controls end up off.
        ws.setBuiltInZoomControls(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // JavaScript is enabled for URLs starting with "http", which covers https, or for file
        // URLs inside the OTA or VGC log directory. Any other scheme leaves it off.
        if (url.startsWith("http") || url.startsWith("file://" + getUpdaterLogDataDirectory(
                AppFeature.getContext(), "ota_pacakge")) || url.startsWith("file://" + getUpdaterLogDataDirectory(
                AppFeature.getContext(), "vgc_package"))) {
            LogUtils.i(TAG, "setJavaScriptEnabled");
            ws.setJavaScriptEnabled(true);
        }
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setBuiltInZoomControls(false);
        ws.setDomStorageEnabled(true);// 开启DOM storage API功能
        // With cache on, cached content is served even when stale and the network is used only on
        // a miss.
        if (isNeedCache) {
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    // Persisted updating flag, which survives process death; isUpdating() without a context is the
    // separate in-memory flag.
    public static boolean isUpdating(Context context) {
        return PrefsUtils.getBoolean(context, "is_updating", false);
    }

    public static void setUpdating(Context context, boolean isUpdating) {
        LogUtils.i(TAG, "set updating: " + isUpdating);
        PrefsUtils.putBoolean(context, "is_updating", isUpdating);
    }

    public static boolean isUpdating() {
        return sUpdating;
    }

    // In-memory flag for this process only; tryToInstallFailed clears it together with the
    // persisted one.
    public static void setUpdating(boolean isUpdating) {
        sUpdating = isUpdating;
    }

    public static boolean isAbUpdating() {
        return sAbUpdating;
    }

    public static void setAbUpdating(boolean isAbUpdating) {
        sAbUpdating = isAbUpdating;
    }

    // Clears both updating flags, the static one first and then the preference.
    public static void tryToInstallFailed(Context context) {
        CommonUtils.setUpdating(false);
        CommonUtils.setUpdating(context, false);
    }

    public static boolean isFirstRunAfterBootComplete() {
        return sIsFirstRunAfterBootComplete;
    }

    public static void setUpdaterForegroundTag(boolean foregroundTag) {
        isUpdaterForeground = foregroundTag;
    }

    // The system counts as broken if the last update failed with a binary error or if a Global
    // setting equals 1; the combined value is passed to UToolsUtils.checkSystemBroken, which gives
    // the result.
    public static boolean isSystemBroken(Context context) {
        boolean isUpdateFailed = PrefsUtils.getBoolean(context, "update_failed_for_binary_error", false);
        final int SYSTEM_BROKEN = 1;
        boolean isPreventBrush = SYSTEM_BROKEN == Settings.Global.getInt(context.getApplicationContext().getContentResolver(),
                "system_unlock_state", 0);
        LogUtils.i(TAG, "Is last update failed? " + isUpdateFailed);
        LogUtils.i(TAG, "isPreventBrush? " + isPreventBrush);
        return UToolsUtils.checkSystemBroken(isUpdateFailed || isPreventBrush);
    }

    // Sums the file lengths of the present packages and skips nulls. Example: ROM 100 and patch 20
    // give 120; both null give 0.
    public static Long getTotalPackageLength(UpdateInfo2 rom, UpdateInfo2 patch) {
        long totlePackageLength = 0;
        if (rom != null) {
            totlePackageLength += rom.getFileLength();
        }
        if (patch != null) {
            totlePackageLength += patch.getFileLength();
        }
        return totlePackageLength;
    }

    // 检查存储空间是否足够
    public static boolean checkEnoughStorage(Context context, long fileLength, boolean isNeedToNotice) {
        // Same check with the download title rather than the install title.
        return checkEnoughStorage(context, fileLength, isNeedToNotice, false);
    }

    // 检查存储空间是否足够
    public static boolean checkEnoughStorage(Context context, long fileLength, boolean isNeedToNotice, boolean isForRecoveryInstall) {
        long freeSize = getSdcardAvailableSize();
        LogUtils.d(TAG, "Check Storage space, file length:" + fileLength + " free size:" + freeSize + " isNeedToNotice:" +
                isNeedToNotice + " isForRecoveryInstall:" + isForRecoveryInstall + "\r\n");
        // The check is length >= free, so an exact fit counts as too small. Example: free 1,000
        // and length 1,000 gives false; length 999 gives true.
        if (fileLength >= freeSize) {
            if (isNeedToNotice) {
                // MTP
                if (APIVersionUtils.isTier() || APIVersionUtils.isOverRom(3.0f)) {
                    try {
                        String tipsTitleAll = null;
                        String tipsTitle = null;
                        if (isForRecoveryInstall) {
                            tipsTitle
                                    = context.getResources().getString(R.string.install_package);
                            tipsTitleAll
                                    = context.getResources().getString(R.string.space_not_enough_tips);
                        } else {
                            tipsTitle = context.getResources().getString(R.string.space_manager_tips_download);
                        }
                        // Always positive here because of the check above. Example: length 1,500
                        // and free 1,000 ask the manager for 500 more bytes.
                        long sizeRequired = fileLength - freeSize;
                        // Emulated external storage shares the data partition, so it maps to the
                        // MTP type; otherwise it is the separate user-space type.
                        if (Environment.isExternalStorageEmulated()) {
                            showSpaceManagerDialog(context, ConstantsUtils.OutOfSpace.USER_SPACE_MTP, tipsTitle, tipsTitleAll, sizeRequired);
                        } else {
                            showSpaceManagerDialog(context, ConstantsUtils.OutOfSpace.USER_SPACE, tipsTitle, tipsTitleAll, sizeRequired);
                        }
                    } catch (android.content.ActivityNotFoundException e) {
                        // Reached only if showSpaceManagerDialog throws ActivityNotFoundException
                        // itself; errors from the launch inside it are caught there.
                        int strId = Environment.isExternalStorageEmulated()
                                ? R.string.space_not_enough_mtp : R.string.space_not_enough;
                        postToast(context.getApplicationContext(), strId, Toast.LENGTH_SHORT);
                    }
                } else {
                    if (isSdcardMounted(context)) {
                        int strId = Environment.isExternalStorageEmulated()
                                ? R.string.space_not_enough_mtp : R.string.space_not_enough;
                        postToast(context.getApplicationContext(), strId, Toast.LENGTH_SHORT);
                    } else {
                        postToast(context.getApplicationContext(), R.string.error_sdcard_mounted, Toast.LENGTH_SHORT);
                    }
                }

            }
            return false;
        }
        return true;
    }

    // Requests a shutdown with confirmation turned off; the launch goes through
    // JumpUtils.startActivitySafety.
    public static void shutdown(Context context) {
        Intent it = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        it.putExtra("android.intent.extra.KEY_CONFIRM", false);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(context, it);
    }

    /*
     * @param Object means that the class which the method is in
     * @param String name of method
     * @param Object ... parameters
     */
    @SuppressWarnings("unchecked")
    public static <T> T callMethod(Object object, String methodName, Object... parameters) {
        // Searches only the runtime class's own declared methods, not inherited ones. Every method
        // with the given name is invoked in turn, and the last result is returned. Any exception
        // stops the loop; it is logged and the result kept so far, null if none, is returned.
        T result = null;
        try {
            Method[] methodDeclaredMethods = object.getClass().getDeclaredMethods();
            for (Method method : methodDeclaredMethods) {
                if (method.getName().equals(methodName)) {
                    method.setAccessible(true);
                    result = (T)method.invoke(object, parameters);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Get method error!" + e.toString());
        }
        return result;
    }

    /*
    @param Class  The class which have field to get
    @param String Field name
    @return The int value of the static field
     */
    @SuppressWarnings("unchecked")
    public static <T> T getStaticField(Class obj, String field) {
        // Reads a public field, static or inherited, and always boxes it as an Integer; any
        // reflection failure returns null.
        T result = null;
        try {
            Field f = obj.getField(field);
            result = (T)(Integer.valueOf(f.getInt(obj)));
        } catch (Exception e) {
            LogUtils.e(TAG, "Get static field error!" + e.toString());
        }
        return result;
    }

    // Reads the sticky battery broadcast without registering a real receiver; -1 means no battery
    // broadcast is available.
    public static int getElectricQuantity(Context context) {
        IntentFilter intent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, intent);
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percentage, truncated. Example: level 150 on scale 200 gives 75; level 2 on
        // scale 3 gives 66.
        int percent = (level * 100) / scale;
        LogUtils.i(TAG, "getElectricQuantity :" + percent);
        return percent;
    }

    // FULL is counted as charging because the device is then still on external power.
    public static boolean isCharging(Context context) {
        IntentFilter intent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, intent);
        if (batteryStatus == null) {
            return false;
        }
        int state = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
    }

    // Calls the hidden StorageManager.getVolumeState by reflection; any failure reports
    // MEDIA_REMOVED.
    public static String getVolumeState(Context context, String mountPoint) {
        StorageManager storageManager = (StorageManager)context.getApplicationContext().getSystemService(Context
                .STORAGE_SERVICE);
        String volumeState;
        try {
            volumeState = (String)ReflectUtils.invokeDeclaredMethod(storageManager, "getVolumeState", mountPoint);
        } catch (Exception e) {
            volumeState = Environment.MEDIA_REMOVED;
        }
        return volumeState;
    }

    public static boolean isSdcardMounted(Context context) {
        String status = getVolumeState(context, getInternalSdPath());
        // From SDK 28 on, internal storage is always reported as mounted; the volume state only
        // decides on older releases.
        return Build.VERSION.SDK_INT >= 28 || Environment.MEDIA_MOUNTED.equals(status);
    }

    // False when there is no Wi-Fi connection info or the SSID contains any of the three listed
    // carrier names; true otherwise.
    public static boolean isNotSpecialWifiHotspot(Context context) {
        boolean result = true;
        WifiManager mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        if (wifiinfo == null) {
            return false;
        }
        String currentWifiHotspot = wifiinfo.getSSID();
        if (currentWifiHotspot.contains("CMCC")
                || currentWifiHotspot.contains("ChinaUnicom")
                || currentWifiHotspot.contains("ChinaNet")) {
            result = false;
        }
        return result;
    }

    // Connected means the active network's state is exactly CONNECTED; connecting or suspended
    // counts as not connected.
    public static boolean isNetworkConnect(Context context) {
        boolean result = false;
        NetworkInfo mNetworkInfo;
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                result = mNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return result;
    }

    // Returns the ConnectivityManager type constant of the active network, or -1 when there is no
    // manager or no active network, whatever its state.
    public static int getNetType(Context context) {
        int result = -1;
        NetworkInfo mNetworkInfo;
        int type;
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return result;
        }
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            type = mNetworkInfo.getType();
            result = type;
        }
        return result;
    }

    // Maps a connected active network to WIFI, MOBILE or BLUETOOTH; not connected, no network and
    // any other type, such as Ethernet or VPN, all give NULL.
    public static ConstantsUtils.NetWorkType getNetworkConnectType(Context context) {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = null;
        if (mConnectivityManager != null) {
            mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                if (mNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    return ConstantsUtils.NetWorkType.NULL;
                }
                int type = mNetworkInfo.getType();

                LogUtils.d(TAG, "connect type = " + type);
                if (type == ConnectivityManager.TYPE_WIFI) {
                    return ConstantsUtils.NetWorkType.WIFI;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    return ConstantsUtils.NetWorkType.MOBILE;
                } else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
                    return ConstantsUtils.NetWorkType.BLUETOOTH;
                }
            }
        }
        LogUtils.i(TAG, "ConnectivityManager: " + mConnectivityManager + " NetworkInfo: " + mNetworkInfo);
        return ConstantsUtils.NetWorkType.NULL;
    }

    // True only when the active network is both CONNECTED and of TYPE_WIFI.
    public static boolean isNetworkWifi(Context context) {
        boolean result = false;
        NetworkInfo mNetworkInfo;
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return result;
        }
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            result = mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)
                    && (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return result;
    }

    // Free bytes on internal storage less a reserve of 40 blocks, or -1 if StatFs fails.
    public static long getSdcardAvailableSize() {
        long sdcardFreeSize = -1;
        try {
            StatFs stat = new StatFs(getInternalSdPath());
            long blockSiz = stat.getBlockSize();
            // Example: block size 4,096 with 1,000 available blocks gives (1,000 - 40) * 4,096 =
            // 3,932,160 bytes. Fewer than 40 free blocks make the result negative.
            long availableBlocks = stat.getAvailableBlocks() - 40;
            sdcardFreeSize = availableBlocks * blockSiz;
            LogUtils.d(TAG, "getSdcardAvailableSize: BlockSize: " + blockSiz + "kb,safe memory: "
                    + 40L * blockSiz + "kb");
        } catch (Exception e) {
            LogUtils.e(TAG, "There occured an error in getSdcardAvailableSize(" + e.toString() + ")");
            return -1;
        }
        return sdcardFreeSize;
    }

    // Path of primary external storage, used for volume checks, StatFs and path type 1.
    public static String getInternalSdPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /*
     * get path of Log directory
     */

    public static String getLogDirectory(Context context) {
        // Hard-coded fallback used only when getDir returns null; getDir normally creates and
        // returns the app_LogCache directory.
        final String LOG_DIRECTORY = "/data/user/0/com.evmerel.updater/app_LogCache/";
        final String LOG_DIR = "LogCache";
        File mLogDirectory = context.getDir(LOG_DIR, Context.MODE_PRIVATE);
        String path = LOG_DIRECTORY;
        if (mLogDirectory != null) {
            path = mLogDirectory.getAbsolutePath() + "/";
        }
        return path;
    }

    // Pads have no SIM and always return false. Missing telephony managers or any reflection
    // failure return true, so callers treat the PIN as possibly set.
    public static boolean hasSIMPinSet(Context context) {
        if (APIVersionUtils.isPad()) {
            return false;
        }
        Context ctx = context.getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        FtTelephony ftTelephony = FtTelephonyAdapter.getFtTelephony(ctx);
        if (telephonyManager != null && ftTelephony != null) {
            try {
                // The hidden telephony binder is reached by reflection and queried with a params
                // object tagged for the ICC lock query; the returned bundle's iccLock value says
                // whether a PIN lock is on.
                boolean isMuliSim = (boolean)ReflectUtils.invokeDeclaredMethod(telephonyManager, "isMultiSimEnabled");
                Object iTelephonyObject = ReflectUtils.invokeDeclaredMethod(telephonyManager, "getITelephony");
                Object vivoTelephonyApiParamsObject = ReflectUtils.newInstance
                        ("com.android.internal.telephony.VivoTelephonyApiParams",
                                new Object[]{"API_TAG_getIccLockEnabled"});
                if (isMuliSim) {
                    // Multi-SIM checks slots 0 and 1 and reuses one params object, overwriting its
                    // slot each time; the first slot with the lock on or the SIM in PIN_REQUIRED
                    // state returns true.
                    for (int i = 0; i < 2; i++) {
                        ReflectUtils.invokeDeclaredMethod(vivoTelephonyApiParamsObject, "put", "slot", (long)i);
                        Object bundleObject = ReflectUtils.invokeDeclaredMethod(iTelephonyObject, "vivoTelephonyApi",
                                vivoTelephonyApiParamsObject);
                        Object iccLockObject = ReflectUtils.invokeDeclaredMethod(bundleObject, "getAsBoolean", "iccLock");
                        boolean isEnable = iccLockObject != null && (boolean)iccLockObject;
                        if (isEnable || (ftTelephony.getSimState(i) == TelephonyManager.SIM_STATE_PIN_REQUIRED)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Single-SIM queries slot 0 for the lock, but the PIN_REQUIRED check uses the
                    // default data phone id.
                    ReflectUtils.invokeDeclaredMethod(vivoTelephonyApiParamsObject, "put", "slot", 0L);
                    Object bundleObject = ReflectUtils.invokeDeclaredMethod(iTelephonyObject, "vivoTelephonyApi",
                            vivoTelephonyApiParamsObject);
                    Object iccLockObject = ReflectUtils.invokeDeclaredMethod(bundleObject, "getAsBoolean", "iccLock");
                    boolean isEnable = iccLockObject != null && (boolean)iccLockObject;
                    if (isEnable || (ftTelephony.getSimState(ftTelephony.getDefaultDataPhoneId()) ==
                            TelephonyManager.SIM_STATE_PIN_REQUIRED)) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "pin set check exception " + e);
                return true;
            }
        }
        return true;
    }

    // Blocking sleep; an interrupt ends it early and is absorbed here.
    public static void delay(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    public static void setAlarmClock(Context context, String action, long intervalTime, boolean isRepeat) {
        setAlarmClock(context, action, intervalTime, isRepeat, false);
    }

    // Scheduling goes through a broadcast to this app's own alarm receiver, which reads
    // configType, the repeat and exact flags, the interval and the alarm action from the extras.
    public static void setAlarmClock(Context context, String action, long intervalTime, boolean isRepeat, boolean isSetExact) {
        Intent intentAlarmSet = new Intent("new.com.vivo.updater.config_alarm");
        intentAlarmSet.putExtra("configType", "set");
        intentAlarmSet.putExtra("isRepeat", isRepeat);
        intentAlarmSet.putExtra("isSetExact", isSetExact);
        intentAlarmSet.putExtra("intervalTime", intervalTime);
        intentAlarmSet.putExtra("action", action);
        intentAlarmSet.setPackage(context.getApplicationContext().getPackageName());
        context.getApplicationContext().sendBroadcast(intentAlarmSet);
    }

    // Cancels by sending configType "cancel" and the alarm action only.
    public static void cancelAlarmClock(Context context, String action) {
        Intent intentAlarmCancel = new Intent("new.com.vivo.updater.config_alarm");
        intentAlarmCancel.putExtra("configType", "cancel");
        intentAlarmCancel.putExtra("action", action);
        intentAlarmCancel.setPackage(context.getApplicationContext().getPackageName());
        context.getApplicationContext().sendBroadcast(intentAlarmCancel);
    }

    // Tips are throttled only when both smart install and auto-download are off.
    public static boolean isNeedLowerTipsFrequency(Context context) {
        return !SmartInstallUtils.isIntelligentInstallOpen(context)
                && !isAutoDownloadSwitchOn(context);
    }

    // Shows an update tips dialog through the tips service, task code 1001, after cancelling any
    // dialog already shown. The extras carry the version data, the install window from the
    // night-install config, and flags that decide the auto-download checkbox, the night-install
    // prompt and manual selection.
    @SuppressWarnings({"MagicNumber"})
    public static void popDialogByUpdateTipsService(Context context, int dialogType, String tipsType,
            boolean isEnhanceInstall, String version, String crossSystemVersion, String versionSize, String message,
            String recommend) {
        cancelAnyDialog(context);
        IdleTime idleTimeConfig = Configs.SmartInstallConfig.getNightInstallPeriod();
        LogUtils.d(TAG, "idleTimeString:" + idleTimeConfig.describeHourMinute());
        LogUtils.d(TAG, "toDateString:" + idleTimeConfig.describeDates());
        String installBeginTime = idleTimeConfig.formatTime(true);
        String installEndTime = idleTimeConfig.formatTime(false);

        Intent intentService = new Intent("new.com.vivo.daemonService.UpdateTipsService");
        intentService.putExtra("task", 1001);
        intentService.putExtra("dialog_type", dialogType);
        intentService.putExtra("tips_type", tipsType);
        intentService.putExtra("version", version);
        intentService.putExtra("version_size", versionSize);
        intentService.putExtra("message", message);
        intentService.putExtra("recommend", recommend);
        /* vgc custom -->start */
        if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
            intentService.putExtra("vgc_custom", 1);
        }
        /* vgc custom -->end */

        String tipsShowAutoDownloadVersion = PrefsUtils.getString(context,
                "auto_download_version_enhanced_download", "");
        // The auto-download checkbox is hidden when auto-download is already on or when the stored
        // enhanced-download version equals this version.
        boolean showAutoDownload = !(isAutoDownloadSwitchOn(context) || tipsShowAutoDownloadVersion.equals(version));
        intentService.putExtra("show_auto_download_checkbox", showAutoDownload);

        intentService.putExtra("enhance", isEnhanceInstall);
        intentService.putExtra("cross_version", crossSystemVersion);
        // The night-install prompt needs an enhanced install, no SIM PIN, secure boot off and
        // smart install not yet enabled; hasSIMPinSet returns true on failure, which hides the
        // prompt.
        boolean isShowNightInstallInduce = isEnhanceInstall && !hasSIMPinSet(context) && !isSecureBootOpen(context)
                && !SmartInstallUtils.isSmartInstallEnabled(context);
        intentService.putExtra("show_at_night_install", isShowNightInstallInduce);

        intentService.putExtra("install_begin_time", installBeginTime);
        intentService.putExtra("install_end_time", installEndTime);
        // Manual selection applies only to the enhanced_install tips type with the night prompt
        // shown, and only while the preference asks for the manual plan to pop.
        boolean isDefaultManualSelect = isShowNightInstallInduce && "enhanced_install".equals(tipsType);
        boolean isManualSelect = isDefaultManualSelect
                && PrefsUtils.getBoolean(context, "install_plan_manual_need_pop", false);
        intentService.putExtra("is_manual_select", isManualSelect);
        intentService.setPackage(context.getApplicationContext().getPackageName());
        context.getApplicationContext().startService(intentService);
    }

    // Picks a theme in priority order: Material You, then the tier style, then the platform theme
    // found by reflection, preferring the second name over the first.
    public static int getDialogThemeId() {
        int dialogThemId = -1;
        if (UiUtils.isSupportMaterialYou()) {
            dialogThemId = R.style.dialog_common_style_material_you;
            return dialogThemId;
        }

        if (APIVersionUtils.isTier()) {
            return R.style.dialog_common_style_without_androidx;
        }
        int defaultThemId = ReflectUtils.getResourceID("com.android.internal.R$style.Theme_Dialog_Alert");
        int vivoThemId = ReflectUtils.getResourceID("com.vivo.internal.R$style.Theme_Minelin_Light_Dialog_Alert");
        // ReflectUtils.getResourceID gives -1 when a name is missing; if both are missing the
        // result is -1.
        dialogThemId = (vivoThemId != -1) ? vivoThemId : defaultThemId;
        return dialogThemId;
    }

    // Same order as getDialogThemeId, but the reflected platform theme is the progress-dialog
    // variant.
    public static int getProgressDialogThemeId() {
        int dialogThemId = -1;
        if (UiUtils.isSupportMaterialYou()) {
            dialogThemId = R.style.dialog_common_style_material_you;
            return dialogThemId;
        }
        if (APIVersionUtils.isTier()) {
            return R.style.dialog_common_style_without_androidx;
        }
        int defaultThemId = ReflectUtils.getResourceID("com.android.internal.R$style.Theme_Dialog_Alert");
        int vivoThemId = ReflectUtils.getResourceID("com.vivo.internal.R$style.Theme_Minelin_Light_Dialog_Alert_Slide_ProgressDialog");
        dialogThemId = (vivoThemId != -1) ? vivoThemId : defaultThemId;
        return dialogThemId;
    }

    // Prefers the second reflected theme and falls back to the first; -1 when neither resolves.
    public static int getMainThemeId() {
        int themId = -1;
        int defaultThemId = ReflectUtils.getResourceID("com.vivo.internal.R$style.Theme_bbk_NoTitleBar");
        int vivoThemId = ReflectUtils.getResourceID("com.vivo.internal.R$style.Theme_Minelin_Light_NoTitleBar");
        themId = (vivoThemId != -1) ? vivoThemId : defaultThemId;
        return themId;
    }

    public static int getSettingBackground() {
        return ReflectUtils.getResourceID("com.vivo.internal.R$drawable.minelin_window_settting_background_light");
    }

    // Reads ActivityThread.currentProcessName by reflection, loading the class without
    // initialising it; a failure or a non-String result gives the empty string.
    private static String getCurProcessName() {
        String processName = "";
        try {
            Class<?> demo = Class.forName("android.app.ActivityThread", false, CommonUtils.class.getClassLoader());
            Method e = demo.getDeclaredMethod("currentProcessName");
            e.setAccessible(true);
            Object name = e.invoke(null);
            if (name instanceof String) {
                processName = (String)name;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "PROCESS_NO_ALIVE " + e);
        }
        LogUtils.d(TAG, "processName = " + processName);
        return processName;
    }

    public static boolean isMainProcess() {
        return sIsMainProcess;
    }

    public static boolean isRemoteProcess() {
        return sIsRemoteProcess;
    }

    /**
     * 获取完整语言信息，原逻辑{@link VersionUtils#getLanguageRo()}
     * @return 语言信息
     */
    public static String getLanguage() {
        // Example: Locale.toString gives "zh_CN"; the VersionUtils property is read only when that
        // string is empty.
        String language = Locale.getDefault().toString();
        if (language == null || language.length() == 0) {
            language = VersionUtils.getLanguageRo();
        }
        return language;
    }

    // The download path travels in the "method" extra to InstallService.
    public static void startInstall(Context context, String downloadPath) {
        Intent intent = new Intent(context.getApplicationContext(), InstallService.class);
        intent.putExtra("method", downloadPath);
        context.getApplicationContext().startService(intent);
    }

    // Sets a system property through the daemon shell. A daemon at version 3.1.0 or newer gets the
    // fixed opaque prefix followed by "?property?value"; older daemons get the plain setprop
    // command.
    public static void setProperty(String property, String value) {
        String command = "setprop " + property + " " + value;
        CommonUtils.runShell(CommonUtils.isEncryptionDaemon() ?
                "cWwJ72xtCkOBEQlben2FIj2ewzrw60eqTCE5TAoOuYbMYgP4b+GFstRWPDIkTgGg4iQ3tYaVc0PckXdSGAFRZLPAplsUEi5VX2Jl0j6iPGQ4t8fa3Bne9pAaibNVmqdqmEWtEa2nq1KixDOZFcv4mUXcDgK/ZIaj8kjnTuXfWclVEQmAOhKfQ6iggyCusk4BVlKUBAvY1nBtdQf1hmCecvYEmqCAW5HauOZ4dWW/c04E4zREYcT5nra21986/c9uFP4K3JNLM38+36SMpY96Mxva9sG7HNDMmht19KghYXufs3kmbBlv2awkMwXWoupgU0DeIW4LZo05smAHxvaPxg==?"
                        + property + "?" + value : command);
    }

    /**
     * 获取总的下载字节数(KB)
     * @param context {@link Context}
     * @return 下载字节数(KB)
     */
    public static long getTotalRxBytes(Context context) {
        // Returns 0 when per-UID traffic stats are unsupported for this app; otherwise device-wide
        // received bytes divided by 1,024 and truncated.
        return TrafficStats.getUidRxBytes(context.getApplicationContext().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
                : (TrafficStats.getTotalRxBytes() / 1024);
    }

    // An empty receiver is turned into a null package, which makes the broadcast implicit rather
    // than limited to one app.
    public static void sendBroadCast(Context context, String action, String receiver) {
        LogUtils.i(TAG, "send broadcast action: " + action + ", packageName: " + receiver);
        String packageName = receiver;
        if (TextUtils.isEmpty(receiver)) {
            packageName = null;
        }
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * 判断json结构
     * @param json
     * @return
     */
    public static boolean isJsonStructure(String json) {
        // Only the first non-blank character is checked; for example " [1" passes and "{" alone
        // passes, though neither is parsed as JSON.
        if (!TextUtils.isEmpty(json)
                && (json.trim().startsWith("{") || json.trim().startsWith("["))) {
            return true;
        } else {
            return false;
        }
    }

    public static String getCurrentTime() {
        // The pattern yields year_month_day-hour_minute_second with two-digit fields, in the
        // default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yy_MM_dd-HH_mm_ss");
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    /**
     * 执行shell命令,不关联结果
     * @param command
     */
    public static void runShell(String command) {
        // Runs a command through the system daemon: the binder is looked up by name and its proxy
        // built by reflection. Errors such as a missing class are caught along with exceptions, so
        // a failed command is only logged.
        try {
            IBinder iBinder = ServiceManager.getService("vivo_daemon.service");
            Class proxyCls = Class.forName("com.vivo.services.daemon.VivoDmServiceProxy");
            Object proxyObj = proxyCls.getMethod("asInterface", IBinder.class).invoke(proxyCls, iBinder);
            proxyCls.getMethod("runShell", String.class).invoke(proxyObj, command);
        } catch (Exception | Error e) {
            LogUtils.e(CommonUtils.TAG, "runShell " + command, e);
        }
    }

    /**
     * 执行shell命令,返回内容
     * @param command
     */
    public static String runShellWithResult(String command) {
        // Same daemon path as runShell but returns the command output; any failure returns the
        // empty string.
        try {
            IBinder iBinder = ServiceManager.getService("vivo_daemon.service");
            Class proxyCls = Class.forName("com.vivo.services.daemon.VivoDmServiceProxy");
            Object proxyObj = proxyCls.getMethod("asInterface", IBinder.class).invoke(proxyCls, iBinder);
            return (String)proxyCls.getMethod("runShellWithResult", String.class).invoke(proxyObj, command);
        } catch (Exception | Error e) {
            LogUtils.e(CommonUtils.TAG, "runShellWithResult " + command, e);
            return "";
        }
    }

    // Compares the daemon's version property digit by digit against 3.1.0; a missing property
    // reads as 0.0.0 and counts as older.
    public static boolean isEncryptionDaemon() {
        String daemonVersion = VersionUtils.get("persist.vivo.vivo_daemon", "0.0.0");
        LogUtils.i(TAG, "vivo_daemon version:" + daemonVersion);
        return StringUtils.digitCompare(daemonVersion, "3.1.0") >= 0;
    }

    /**
     * 获取应用的uid
     * @param context {@link Context}
     */
    public static int getPackageUid(Context context, String packageName) {
        // Returns -1 when the package is not installed.
        int uid = -1;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            uid = packageInfo.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "changeMod", e);
        }
        return uid;
    }

    /**
     * 获取当前应用的uid
     * @param context {@link Context}
     * @return 应用的uid
     */
    public static int getPackageUid(Context context) {
        int uid = context.getApplicationContext().getApplicationInfo().uid;
        return uid;
    }

    // Null is treated as success; an exception from close returns false after logging.
    public static boolean closeStream(Closeable obj) {
        boolean result = true;
        if (obj != null) {
            try {
                obj.close();
            } catch (Exception e) {
                result = false;
                LogUtils.e(TAG, "closeStream exception " + e);
            }
        }
        return result;
    }

    /**
     * Convert the timestamp to date time.
     * @param timestamp long
     * @return {@link Date}
     */
    public static Date timestampToDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.getTime();
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    // True for languages starting with ar, ne, as, mr or bn; getStringOfNumber formats numbers for
    // these through the locale.
    public static boolean isLocalNumber() {
        String language = Locale.getDefault().getLanguage();
        return language.startsWith("ar") || language.startsWith("ne") || language.startsWith("as")
                || language.startsWith("mr") || language.startsWith("bn");
    }

    public static String getStringOfNumber(Object arg) {
        // String.format uses the default locale, so integers may come out in that locale's own
        // digits; other values and other languages go through String.valueOf, and null gives
        // "null".
        if (arg != null && (arg instanceof Integer || arg instanceof Long) && CommonUtils.isLocalNumber()) {
            return String.format("%d", arg);
        }
        return String.valueOf(arg);
    }

    // Caches the version code after the first successful lookup; a failed lookup leaves -1 and is
    // retried next time.
    public static int getPackageVersionCode(Context context) {
        if (sPackageVersionCode == -1) {
            PackageInfo pi = getPackageInfo(context);
            if (pi != null) {
                sPackageVersionCode = pi.versionCode;
            }
        }
        return sPackageVersionCode;
    }

    // Cached like the version code, using the empty string as not-loaded; a null version name
    // would also be looked up again.
    public static String getPackageVersionName(Context context) {
        if (TextUtils.isEmpty(sPackageVersionName)) {
            PackageInfo pi = getPackageInfo(context);
            if (pi != null) {
                sPackageVersionName = pi.versionName;
            }
        }
        return sPackageVersionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception", e);
        }
        return packageInfo;
    }

    // Only export builds are checked; domestic builds always return false.
    public static boolean isSecureBootOpen(Context ctx) {
        boolean result = false;
        if (ConstantsUtils.ISEXPORT) {
            int securityBootType = Settings.Global.getInt(ctx.getContentResolver(),
                    "require_password_to_decrypt",-1);
            // A setting value of 1 counts as secure boot only on Android O or later, on the one
            // listed model, or when the secure-update config allows it.
            if (securityBootType == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        || VersionUtils.getModel().contains("PD1708F_EX")
                        || Configs.SecureUpdateConfig.isSecureUpdateAllowed()) {
                    result = true;
                }
                LogUtils.d(TAG, "isSA: " + result);
            }
        }
        return result;
    }

    // Any value other than 1, including a missing setting read as 0, counts as off.
    public static boolean isFlashLightOff(Context context) {
        int flashLightState = Settings.System.getInt(context.getContentResolver(),
                "back_flashlight_state", 0);
        return 1 != flashLightState;
    }

    // True when the version saved in the smart-install preferences is non-empty and equals the
    // given version.
    public static boolean isNightInstall(Context ctx, String version) {
        final String smartInstallConfigXmlName = "smart_install";
        final String nightInstallVersion = "night_install_version";
        String savedVersion = PrefsUtils.getString(ctx, nightInstallVersion, "", smartInstallConfigXmlName);
        return !TextUtils.isEmpty(savedVersion) && savedVersion.equals(version);
    }

    // Minimum battery percent for an update. Example: a pad gives 20, or 60 with the power-save
    // extra; the two listed models give 15, or 55. Other devices use the low-power threshold, plus
    // 40 with the extra.
    public static int getUpdateBatteryLimit(Context ctx, boolean isNeedExtra) {
        int updateBatteryLimit = 0;
        String model = VersionUtils.getModelRo();
        // The extra 40 points apply only when asked for and the device is in power-save mode while
        // not charging.
        boolean isExtra = isNeedExtra && isPowerSaveType(ctx);
        if (APIVersionUtils.isPad()) {
            if (isExtra) {
                updateBatteryLimit += 40;
            }
            updateBatteryLimit += 20;
        } else if (model.contains("PD1805") || model.contains("PD1806")) {
            if (isExtra) {
                updateBatteryLimit += 40;
            }
            updateBatteryLimit += 15;
        } else {
            int pubLowPowerThreshold = VersionUtils.getLowPowerThreshold();
            if (isExtra) {
                updateBatteryLimit += 40;
            }
            updateBatteryLimit += pubLowPowerThreshold;
        }
        return updateBatteryLimit;
    }

    public static String getLowBatteryToastStr(Context ctx, boolean isExtra) {
        String result = "";
        try {
            // Fills the low-battery toast with the limit and a percent sign, e.g. "20%"; a
            // formatting failure returns the empty string.
            result = String.format(ctx.getString(R.string.install_low_battery_toast),
                    String.valueOf(CommonUtils.getUpdateBatteryLimit(ctx, isExtra)) + "%");
        } catch (Exception e) {
            LogUtils.e(TAG, "getLowBatteryToastStr exception");
        }
        return result;
    }

    //获取格式化后的包大小
    public static String getPackageSize(long size) {
        // Human-readable size in the locale's units, using the application context from
        // AppFeature.
        return Formatter.formatFileSize(AppFeature.getContext().getApplicationContext(), size);
    }

    // Returns the stored version for the OTA or VGC download type, or the empty string for an
    // unknown type or missing info.
    public static String getCheckedVersion(Context ctx, String downloadType, boolean isRom) {
        String version = "";
        if ("ota_pacakge".equals(downloadType)) {
            UpdateInfo data = PrefsUtils.getUpdateInfo(ctx, isRom);
            if (data != null) {
                version = data.getVersion();
            }
        } else if ("vgc_package".equals(downloadType)) {
            VgcUpdateInfo data = PrefsUtils.getVgcUpdateInfo(ctx, isRom);
            if (data != null) {
                version = data.getVersion();
            }
        }
        return version;
    }

    // Increments a counter in the collection_data preferences; at Long.MAX_VALUE it stays put
    // instead of wrapping to a negative value.
    public static void addPreferenceValueForDataRecord(Context ctx, String key) {
        long value = PrefsUtils.getLong(ctx, key, 0L,
                "collection_data");
        if (value != Long.MAX_VALUE) {
            PrefsUtils.putLong(ctx, key, value + 1,
                    "collection_data");
        }
    }

    // Collapses the notification shade through the hidden status bar service; failures, including
    // a missing permission, are logged.
    public static void collapsePanels(Context ctx) {
        try {
            Object statusBarObject = ctx.getSystemService("statusbar");
            ReflectUtils.invokeDeclaredMethod(statusBarObject,"collapsePanels");
        } catch (Exception e) {
            LogUtils.e(TAG, "collapsePanels exception " + e);
        }
    }

    // Finds the default data subscription by reflection, using a method name that depends on the
    // SDK level, then asks whether that subscription is roaming.
    public static boolean isCurrentDataRoaming(Context context) {
        boolean result = false;
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService
                (Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            return result;
        }
        int dataSubId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Object obj = ReflectUtils.invokeDeclaredMethod(subscriptionManager, "getDefaultDataSubscriptionId");
            // A null reflection result becomes -1, which equals INVALID_SUBSCRIPTION_ID, so the
            // roaming check below is skipped and the result is false.
            dataSubId = obj != null ? (Integer)obj : -1;
        } else {
            Object obj = ReflectUtils.invokeDeclaredMethod(subscriptionManager, "getDefaultDataSubId");
            dataSubId = obj != null ? (Integer)obj : -1;
        }
        if (SubscriptionManager.INVALID_SUBSCRIPTION_ID != dataSubId
                && subscriptionManager.isNetworkRoaming(dataSubId)) {
            result = true;
        }
        return result;
    }


    public static boolean isNeedClearLogCache() {
        return sNeedClearLogCache && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static void setsNeedClearLogCache(boolean isNeedClearLogCache) {
        sNeedClearLogCache = isNeedClearLogCache;
    }

    // Read only on domestic builds; export builds always report light mode.
    public static boolean isDarkMode(Context context) {
        boolean isDarkMode = false;
        if (!ConstantsUtils.ISEXPORT) {
            int darMode = Settings.System.getInt(context.getApplicationContext().getContentResolver(),
                    "vivo_nightmode_used", -1);
            isDarkMode = (darMode == 1);
        }
        return isDarkMode;
    }

    // Returns one of two fixed log header strings, chosen by the product series property.
    public static String getLogHeadString() {
        String series = VersionUtils.get("ro.vivo.product.series", "null");
        String logHead = " vivo rev ";
        if ("IQOO".equals(series)) {
            logHead = " iQOO rev ";
        }
        return logHead;
    }

    public static String getCotaStatus() {
        return VersionUtils.get("persist.vivo.cota_status");
    }

    // True when the status property is exactly "2" or "0"; a missing property gives false.
    public static boolean hasCotaResource() {
        String cotaStatus  = getCotaStatus();
        return "2".equals(cotaStatus) || "0".equals(cotaStatus);
    }

    public static String getCotaName() {
        return VersionUtils.get("persist.vivo.cota_name", "COTA");
    }

    public static String getCotaVersion() {
        return VersionUtils.get("persist.vivo.cota_version");
    }

    // Returns null when the status property is empty, without reading the current-version
    // property.
    public static String getCotaCurrentVersion() {
        String status  = getCotaStatus();
        if (TextUtils.isEmpty(status)) {
            LogUtils.i(TAG,"getCotaCurrentVersion cotaStatus = " + status);
            return null;
        }
        String ver = VersionUtils.get("persist.vivo.cota_current_version");
        LogUtils.i(TAG,"getCotaCurrentVersion version = " + ver);
        return ver;
    }

    // Wraps the formatted size in parentheses; an empty or non-numeric property returns null.
    public static String getCotaSize() {
        String cotaSize = VersionUtils.get("persist.vivo.cota_size");
        String cotaSizeStr = null;
        if (TextUtils.isEmpty(cotaSize)) {
            return cotaSizeStr;
        }
        try {
            cotaSizeStr = "(" + getPackageSize(Long.parseLong(cotaSize)) + ")";
        } catch (NumberFormatException e) {
            LogUtils.e(TAG,"getCotaSize size transact exception");
        }
        return cotaSizeStr;
    }

    // Reads the copied version from Global settings, whose key is written in two concatenated
    // parts; null when unset.
    public static String getCotaCopyVersion(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "persist." +
                "vivo.cota_version_copy_by_system_update");
    }

    // False only for the four listed models; all others use the default WebView.
    public static boolean isUseWebViewDefault() {
        String model = VersionUtils.getModelRo();
        return !(model.equals("PD1801") || model.equals("PD1813") || model.equals("PD1813C") || model.equals("PD1813E"));
    }

    // Calls a named method on the remote content provider and returns its Bundle; null if the
    // provider is absent or the call fails. The unstable client is closed in finally on every
    // path.
    public static Bundle getRemoteBundle(Context ctx, String method) {
        Bundle bundle = null;
        Uri mUri = Uri.parse("content://com.vivo.updater.remote");
        ContentProviderClient client = null;
        try {
            client = ctx.getContentResolver().acquireUnstableContentProviderClient(mUri);
            if (client != null) {
                bundle = client.call(method, null, null);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "getRemoteBundle ***" + method + "*** exception:" + e.toString());
        } finally {
            if (client != null) {
                client.close();
            }
        }
        LogUtils.d(TAG, "getRemoteBundle: " + bundle);
        return bundle;
    }

    // A failed lookup leaves userId at 0, so the method then reports the default user.
    public static boolean isCurrentDefaultUser() {
        boolean ret = false;
        int userId = 0;
        try {
            userId = (Integer)ReflectUtils.invokeDeclaredStaticMethod(ActivityManager.class, "getCurrentUser");

        } catch (Exception e) {
            LogUtils.e(TAG, "get current user error!" + e);
        }

        LogUtils.i(TAG, "currentUserId: " + userId);
        if (userId == 0) {
            ret = true;
        }
        return ret;
    }

    // Only crypto type "block" counts as non-FBE; a missing property ("unknown") and any other
    // value count as FBE.
    public static boolean isFBE() {
        String crypt_state = VersionUtils.get("ro.crypto.type", "unknown");
        if ("block".equals(crypt_state)) {
            return false;
        } else {
            return true;
        }
    }

    // Reflects UserManager.isUserUnlocked; a failure keeps the default of true.
    public static boolean isUserUnlocked(Context context) {
        boolean isUserUnlocked = true;
        UserManager userManager = context.getSystemService(UserManager.class);
        try {
            isUserUnlocked = (Boolean)ReflectUtils.invokeDeclaredMethod(userManager, "isUserUnlocked");
        } catch (Exception e) {
            LogUtils.e(TAG, "isUserUnlocked exception: " + e);
        }
        return isUserUnlocked;
    }

    // Reflects Context.isDeviceProtectedStorage and logs the result; a reflection failure is
    // logged and leaves the logged value at true.
    public static boolean isDeviceProtectedStorage(Context context) {
        boolean isDE = true;
        try {
            isDE = (Boolean)ReflectUtils.invokeDeclaredMethod("android.content.Context"
                    , context, "isDeviceProtectedStorage");
            LogUtils.e(TAG, "isDeviceProtectedStorage:" + isDE);
        } catch (Exception e) {
            LogUtils.e(TAG, "method isDeviceProtectedStorage excepiton: " + e);
        }
        LogUtils.i(TAG, "isDE: " + isDE);
        return true;
    }

    /**
     * 获取下载升级包的路径
     * @param context {@link Context}
     */
    public static String getOTAPackageDirectory(Context context) {
        // A null id never equals "vgc_package", so the OTA sub-directory is chosen.
        return getUpdatePackageDirectory(context, null);
    }

    /**
     * 获取升级包的存储路径
     * @param context {@link Context}
     * @param dexJarId 类型参数，
     *      "vgc_package"时获取VGC包存储路径，其他值默认获取OTA包存储路径
     */
    public static String getUpdatePackageDirectory(Context context, String dexJarId) {
        // Resolves the package directory as root plus sub-directory. Example: with virtual A/B on,
        // the OTA result is UPDATER_DIRECTORY_AB + "/OTAPackage".
        boolean isVgcDownload = "vgc_package".equals(dexJarId);
        // The FBE root must be writable, and the app directory below it must be absent, so it can
        // still be created, or writable.
        boolean isVivoUpdaterExistAndWritable = IOUtils.isFileWritable(UPDATER_DIRECTORY_FBE_ROOT);
        boolean isVivoUpdaterUpdaterDirWirtable = !IOUtils.isFileExist(UPDATER_DIRECTORY_FBE_IN_DATA)
                || IOUtils.isFileWritable(UPDATER_DIRECTORY_FBE_IN_DATA);

        LogUtils.i(TAG, "isVivoUpdaterExistAndWritable: " + isVivoUpdaterExistAndWritable
                + ", isVivoUpdaterUpdaterDirWirtable: " + isVivoUpdaterUpdaterDirWirtable);

        // pathType follows the order virtual A/B (4), writable FBE data root (3), P+ or FBE or
        // export (2), else internal storage (1).
        int pathType;
        boolean isVabEnabled = InstallUtils.isVirtualAbEnabled();
        if (isVabEnabled) {
            pathType = 4;
        } else if (isFBE() && isVivoUpdaterExistAndWritable && isVivoUpdaterUpdaterDirWirtable) {
            pathType = 3;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || isFBE() || ConstantsUtils.ISEXPORT) {
                pathType = 2;
            } else {
                pathType = 1;
            }
        }
        // These branches repeat the pathType tests, so type 1 pairs with the hidden storage
        // sub-directory names and types 2 to 4 with the data sub-directory names.
        if (isVabEnabled) {
            String ota = isVgcDownload ? VGC_PACKAGE_SUB_DIRECTORY_DATA : OTA_PACKAGE_SUB_DIRECTORY_DATA;
            return getRootUpdatePackageDirectory(context, pathType) + "/" + ota;
        } else if (isFBE() && isVivoUpdaterExistAndWritable && isVivoUpdaterUpdaterDirWirtable) {
            String ota = isVgcDownload ? VGC_PACKAGE_SUB_DIRECTORY_DATA : OTA_PACKAGE_SUB_DIRECTORY_DATA;
            return getRootUpdatePackageDirectory(context, pathType) + "/" + ota;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !isFBE() && !ConstantsUtils.ISEXPORT) {
            String ota = isVgcDownload ? VGC_PACKAGE_SUB_DIRECTORY_STORAGE : OTA_PACKAGE_SUB_DIRECTORY_STORAGE;
            return getRootUpdatePackageDirectory(context, pathType) + "/" + ota;
        } else {
            String ota = isVgcDownload ? VGC_PACKAGE_SUB_DIRECTORY_DATA : OTA_PACKAGE_SUB_DIRECTORY_DATA;
            return getRootUpdatePackageDirectory(context, pathType) + "/" + ota;
        }
    }

    /**
     * 获取升级日志的存储路径
     * @param context {@link Context}
     * @param dexJarId 类型参数，
     *      "vgc_package"时获取VGC日志存储路径，其他值默认获取OTA日志存储路径
     */
    public static String getUpdaterLogDataDirectory(Context context, String dexJarId) {
        // Returns the private log directory for OTA or VGC with a trailing slash; the hard-coded
        // CE or DE path is used only when getDir returns null.
        String mLogDirectoryPath;
        File mLogDirectory;
        String logCacheDirectory;
        String logCacheDirectoryForFBE;
        if ("vgc_package".equals(dexJarId)) {
            mLogDirectory = context.getApplicationContext().getDir("VgcLogCache", Context.MODE_PRIVATE);
            logCacheDirectory = "/data/user/0/com.evmerel.updater/app_VgcLogCache/";
            logCacheDirectoryForFBE = "/data/user_de/0/com.evmerel.updater/app_VgcLogCache/";
        } else {
            mLogDirectory = context.getApplicationContext().getDir("LogCache", Context.MODE_PRIVATE);
            logCacheDirectory = "/data/user/0/com.evmerel.updater/app_LogCache/";
            logCacheDirectoryForFBE = "/data/user_de/0/com.evmerel.updater/app_LogCache/";
        }

        if (isFBE()) {
            mLogDirectoryPath = logCacheDirectoryForFBE;
        } else {
            mLogDirectoryPath = logCacheDirectory;
        }
        if (mLogDirectory != null) {
            return mLogDirectory.getAbsolutePath() + "/";
        }
        return mLogDirectoryPath;
    }

    // Like getUpdatePackageDirectory but for local packages, without the FBE test and without
    // internal storage: A/B (4), writable data root (3), else app data (2).
    public static String getLocalUpgradeDataDirectory(Context context) {
        int pathType;
        if (InstallUtils.isVirtualAbEnabled()) {
            pathType = 4;
        } else if (IOUtils.isFileWritable(UPDATER_DIRECTORY_FBE_ROOT)
                && (!IOUtils.isFileExist(UPDATER_DIRECTORY_FBE_IN_DATA)
                    || IOUtils.isFileWritable(UPDATER_DIRECTORY_FBE_IN_DATA))) {
            pathType = 3;
        } else {
            pathType = 2;
        }
        return getRootUpdatePackageDirectory(context, pathType) + "/"
                + LOCAL_PACKAGE_SUB_DIRECTORY_DATA;
    }

    public static boolean isPackageCopyActivityForeground() {
        return isPackageCopyActivityForeground;
    }

    public static void setPackageCopyActivityForegroundFlag(boolean isForeground) {
        isPackageCopyActivityForeground = isForeground;
    }

    public static boolean isPackageCopyServiceOn() {
        return isPackageCopyServiceOn;
    }

    public static void setPackageCopyServiceOn(boolean isOn) {
        isPackageCopyServiceOn = isOn;
    }

    /**
     * 获取升级包存放路径的根路径
     * @param context {@link Context}
     * @param pathType  指定路径类型，1:内部存储 2:应用数据目录 3:/data/vivo-updater/com.evmerel.updater 4:/data/ota_package
     */
    public static String getRootUpdatePackageDirectory(Context context, int pathType) {
        // Maps a path type to a root: 4 is the A/B root, 3 the FBE data root, 2 the app data
        // directory, 1 internal storage; any other value behaves like 2.
        String directoryPath;
        switch (pathType) {
            case 4:
                directoryPath = UPDATER_DIRECTORY_AB;
                break;
            case 3:
                directoryPath = UPDATER_DIRECTORY_FBE_IN_DATA;
                break;
            case 2:
                directoryPath = getDirectoryOfAppData(context);
                break;
            case 1:
                directoryPath = getInternalSdPath();
                break;
            default:
                directoryPath = getDirectoryOfAppData(context);
                break;
        }
        return directoryPath;
    }

    /**
     * 获取应用的DE或者CE缓存目录
     * @param context {@link Context}
     * @return app缓存目录
     */
    public static String getDirectoryOfAppData(Context context) {
        // Gets Context.getDataDir through reflection; the fixed DE or CE path chosen by isFBE is
        // returned only if that call yields null.
        File mLogDirectory = (File)ReflectUtils.invokeDeclaredMethod("android.content.Context",
                context.getApplicationContext(), "getDataDir");
        String mLogDirectoryPath = "/data/user_de/0/com.evmerel.updater";
        String logCacheDirectory = "/data/user/0/com.evmerel.updater";

        mLogDirectoryPath = isFBE() ? mLogDirectoryPath : logCacheDirectory;
        if (mLogDirectory != null) {
            return mLogDirectory.getAbsolutePath();
        }
        return mLogDirectoryPath;
    }

    // Same rule as checkEnoughStorage, always with a notice, using tag as the dialog title and
    // sending no size hint.
    public static boolean checkStorageEnough(Context context, long fileLength, String tag) {
        long freeSize = getSdcardAvailableSize();
        LogUtils.d(TAG, "Check Storage space, the file need:" + fileLength
                + " free size:" + freeSize + "\r\n");
        if (fileLength >= freeSize) {
            // MTP
            if (APIVersionUtils.isTier() || APIVersionUtils.isOverRom(3.0f)) {
                try {
                    if (Environment.isExternalStorageEmulated()) {
                        showSpaceManagerDialog(context, ConstantsUtils.OutOfSpace.USER_SPACE_MTP, tag);
                    } else {
                        showSpaceManagerDialog(context, ConstantsUtils.OutOfSpace.USER_SPACE, tag);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    int strId = Environment.isExternalStorageEmulated()
                            ? R.string.space_not_enough_mtp : R.string.space_not_enough;
                    postToast(context.getApplicationContext(), strId, Toast.LENGTH_SHORT);
                }
            } else {
                if (isSdcardMounted(context)) {
                    int strId = Environment.isExternalStorageEmulated()
                            ? R.string.space_not_enough_mtp : R.string.space_not_enough;
                    postToast(context.getApplicationContext(), strId, Toast.LENGTH_SHORT);
                } else {
                    postToast(context.getApplicationContext(), R.string.error_sdcard_mounted, Toast.LENGTH_SHORT);
                }
            }
            return false;
        }
        return true;
    }

    // True when the text contains the device's hardware version and one of the two listed property
    // keys; null text gives false.
    private static boolean checkIsFullUpgradePackage(String values) {
        String hardWareCode = VersionUtils.getHardwareVersion();
        LogUtils.d(TAG, "checkISFullUpgradePackage-->projectContent: " + values + " --->hardwareVersion of real: " + hardWareCode);
        return values != null && values.contains(hardWareCode)
                && (values.contains("ro.vivo.hardware.version") || values.contains("ro.hardware.bbk"));
    }

    // Starts RemoteService with an explicit component in this package.
    public static void startRemoteService(Context context) {
        Intent intent = new Intent(context, RemoteService.class);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * 是否是来自内部存储的升级
     * @return true是来自内部存储的升级,否则是来自网络的升级
     */
    public static boolean isLocalUpgrading() {
        return sIsLocalUpgrading;
    }

    /**
     * 配置是否是来自内部存储的升级
     * @param isLocalUpgrading true是来自内部存储的升级,否则是来自网络的升级
     */
    public static void setIsLocalUpgrading(boolean isLocalUpgrading) {
        sIsLocalUpgrading = isLocalUpgrading;
    }

    /**
     * 获取网络是否切换标志
     */
    public static synchronized boolean isNeedRefreshUIAfterWiFiConnect() {
        // Synchronized on the class, so the Wi-Fi refresh flag is read and written under one lock,
        // unlike the other static flags.
        return sIsNeedRefreshUIAfterWiFiConnect;
    }

    /**
     * 设置网络是否切换标志
     */
    public static synchronized void setNeedRefreshUIAfterWiFiConnect(boolean isNeedRefreshUI) {
        sIsNeedRefreshUIAfterWiFiConnect = isNeedRefreshUI;
    }

    /**
     * 获取intent的action
     * @param intent {@link Intent}
     */
    public static String getActionOfIntent(Intent intent) {
        // Returns the empty string for a null intent or a null action, so callers can compare
        // without null checks.
        String result = "";
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                result = action;
            }
        }
        return result;
    }

    /**
     * 判断是否主线程
     * @return 是否处于主线程
     */
    private static boolean isMainThread() {
        // Compares the main looper with the calling thread's looper; threads without a looper have
        // null and are not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 各开发线程调用Toast
     * @param ctx {@link Context}
     * @param duration Toast时长
     * @param toastMsg Toast显示的text
     */
    public static void postToast(final Context ctx, final String toastMsg, final int duration) {
        // Toasts must be created on a looper thread; off the main thread the call is posted to the
        // main looper and runs later. Exceptions are swallowed.
        try {
            if (isMainThread()) {
                Toast.makeText(ctx, toastMsg, duration).show();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, toastMsg, duration).show();
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "postToast exception");
        }
    }

    /**
     * 各开发线程调用Toast
     * @param ctx {@link Context}
     * @param duration Toast时长
     * @param resId Toast显示的text ID
     */
    public static void postToast(final Context ctx, final int resId, final int duration) {
        try {
            if (isMainThread()) {
                Toast.makeText(ctx, resId, duration).show();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(ctx, resId, duration).show();
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "postToast exception");
        }
    }

    /**
     * 判断是否为Tier或ROM9.0及以上
     * @return 满足时返回true,否则false
     */
    public static boolean isNightInstallInduce(Context context) {
        // The context is not used; the answer depends only on tier or ROM 9.0 and above.
        return APIVersionUtils.isTier() || APIVersionUtils.isOverRom(9.0f);
    }

    /**
     * 轮询persist.vivo.prepare_tpoxed，等待准备完成或超时
     */
    public static void setTpoxedAndWaitCopyDownForFBE() {
        String tpoxedOriginInfo = "";
        int times = 0;
        do {
            try {
                tpoxedOriginInfo = VersionUtils.get("persist.vivo.prepare_tpoxed", "").trim();
                LogUtils.i(TAG, "Sleep " + times + ", tpoxedvaule: " + tpoxedOriginInfo);
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                LogUtils.e(TAG, "exception: " + ie);
            }
            final int countoutTimes = 10;
            final int doneTypoxCondition = 30;
            times++;
            if ("todo".equals(tpoxedOriginInfo) && times > countoutTimes) {
                break;
            } else if ("prepared".equals(tpoxedOriginInfo)) {
                break;
            } else if ("skipped".equals(tpoxedOriginInfo)) {
                break;
            } else if (times >= doneTypoxCondition) {
                break;
            }
        } while (true);
    }

    public static boolean isAutoDownloadSwitchOn(Context context) {
        // 未配置时回退到updaterSettings.xml中的auto_downlaod配置，并写入"vivo_update_auto_download"
        boolean isAutoDownloadSwitchOn = false;
        // Reads the custom auto-download setting; -1 means not configured.
        int openStatus = VgcCustomManager.getInstance().getAutoDownloadChecked(context, -1);
        // The fallback reads the updaterSettings preference, treats a missing value as on (1), and
        // writes the result to a Global setting so other readers see it.
        if (openStatus == -1) {
            openStatus = PrefsUtils.getInt(context, "auto_downlaod", -1,
                    "updaterSettings");
            if (openStatus == -1) {
                openStatus = 1;
            }
            putIntIntoSettings(context, "vivo_update_auto_download", openStatus);
            isAutoDownloadSwitchOn = (openStatus == 1);
        } else {
            isAutoDownloadSwitchOn = (openStatus == 1);
        }
        return isAutoDownloadSwitchOn;
    }

    /**
     * 判断可用的升级包类型
     * @param fotaInfo ota包信息
     * @param vgcInfo vgc包信息
     * @param isFotaWhite ota包信息是否可用
     * @param isVgcWhite vgc包信息是否可用
     * @return 0:无 1:ota 2:vgc 3:两者
     */
    public static int checkPackageAvailableType(UpdateInfo2 fotaInfo, UpdateInfo2 vgcInfo, boolean isFotaWhite,
            boolean isVgcWhite) {
        // Returns 0 none, 1 OTA, 2 VGC, 3 both. When only one info exists it is used alone; when
        // both exist, enhanced or assistant-silent status decides.
        int packageType = 0;
        if (fotaInfo == null || vgcInfo == null) {
            return fotaInfo != null ? 1 : (vgcInfo != null ? 2 : 0);
        }
        boolean isFotaEnhancedDownload = fotaInfo.isEnhancedDownload()
                || AssistantUtils.isAssistantSilent(fotaInfo);
        boolean isVgcEnhancedDownload = vgcInfo.isEnhancedDownload()
                || AssistantUtils.isAssistantSilent(vgcInfo);
        // Example: OTA enhanced and VGC not enhanced gives 1, or 3 when the VGC info is usable
        // (isVgcWhite); neither enhanced gives 3.
        if (isFotaEnhancedDownload && isVgcEnhancedDownload) {
            packageType = 3;
        } else if (isFotaEnhancedDownload) {
            packageType = isVgcWhite ? 3 : 1;
        } else if (isVgcEnhancedDownload) {
            packageType = isFotaWhite ? 3 : 2;
        } else {
            packageType = 3;
        }
        return packageType;
    }

    // Same scheme as the UpdateInfo2 overload without the usability flags: exactly one enhanced
    // side gives that side alone.
    public static int checkPackageAvailableType(UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo) {
        int packageType = 0;
        if (fotaInfo == null || vgcInfo == null) {
            return fotaInfo != null ? 1 : (vgcInfo != null ? 2 : 0);
        }
        boolean isFotaEnhancedDownload = fotaInfo.isEnhancedDownload()
                || AssistantUtils.isAssistantSilent(fotaInfo);
        boolean isVgcEnhancedDownload = vgcInfo.isEnhancedDownload()
                || AssistantUtils.isAssistantSilent(vgcInfo);
        if (isFotaEnhancedDownload && isVgcEnhancedDownload) {
            packageType = 3;
        } else if (isFotaEnhancedDownload) {
            packageType = 1;
        } else if (isVgcEnhancedDownload) {
            packageType = 2;
        } else {
            packageType = 3;
        }
        return packageType;
    }

    /**
     * 获取有效的ota包增量信息，如果有正在下载的增量包则优先使用正在下载的信息
     * @param context context
     * @param isRom 传给PrefsUtils.getUpdateInfo的参数
     */
    public static UpdateInfo getAvailableFotaInfo(Context context, boolean isRom) {
        // Stored info is used unless an OTA download is active and the download manager holds
        // update info, in which case that in-progress info is used.
        UpdateInfo availableFotaInfo = PrefsUtils.getUpdateInfo(context, isRom);
        UpdateInfo downloadingFotaInfo = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        if (downloadingFotaInfo != null && DownloadInfoManager.getInstance(context).isDownloadActive(
                "ota_pacakge")) {
            availableFotaInfo = downloadingFotaInfo;
        }
        return availableFotaInfo;
    }

    /**
     * 获取有效的vgc包增量信息，如果有正在下载的增量包则优先使用正在下载的信息
     * @param context context
     * @param isRom 传给PrefsUtils.getVgcUpdateInfo的参数
     */
    public static VgcUpdateInfo getAvailableVgcInfo(Context context, boolean isRom) {
        // Same preference rule as getAvailableFotaInfo, applied to the VGC package.
        VgcUpdateInfo availableVgcInfo = PrefsUtils.getVgcUpdateInfo(context, isRom);
        VgcUpdateInfo downloadingVgcInfo = DownloadInfoManager.getInstance(context).getAvailableVgcUpdate();
        if (downloadingVgcInfo != null && DownloadInfoManager.getInstance(context).isDownloadActive(
                "vgc_package")) {
            availableVgcInfo = downloadingVgcInfo;
        }
        return availableVgcInfo;
    }

    /**
     * 判断是否是demo升级升级
     * @return 是demo升级升级返回true,否则false
     */
    public static boolean isDemoUpdate() {
        // Requires a demo product and a config that allows demo updates.
        return ConstantsUtils.isDemoProduct && Configs.DemoUpdateConfig.isDemoUpdateAllowed();
    }


    /**
     * 打开系统应用程序详情界面
     * @param context {@link Context}
     */
    public static void startApplicationDetailsActivity(Context context) {
        // Opens this app's system details page as a new task via JumpUtils.startActivitySafety.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JumpUtils.startActivitySafety(context, intent);
    }

    /**
     * 判断是否满足IQOO UI1.0-导航兼容策略的机型
     * @return 是IQOO UI1.0-导航兼容策略的机型返回true,否则false
     */
    public static boolean showMonsterUIorIqooUi() {
        // True only for the named series on non-tier ROMs below 12.0, and then either on Android Q
        // and later or on any model except the two listed.
        String model = VersionUtils.getModelRo();
        String series = VersionUtils.get("ro.vivo.product.series", "null");
        return "IQOO".equals(series) && !APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(12.0f)
                && (APIVersionUtils.isOverAndroidQ()
                || ((null != model) && !model.contains("PD1824") && !model.contains("PD1914")));
    }

    public static boolean isFiveGSupport() {
        String model  = VersionUtils.getModelRo();
        // True for the two listed models or when the 5G property reads "true".
        return "PD1916".equals(model) || "PD1924".equals(model)
                || "true".equals(VersionUtils.get("persist.radio.vivo.fiveg", "false"));
    }

    /**
     * ROM9.2以上增加商城入口
     * @return 显示在mydevice返回true, 否则false
     */
    public static boolean isUpdaterInMydevice() {
        // Non-tier ROMs from 9.2 up to below 12.0; from 11.0 on only the iqoo variant qualifies.
        return !APIVersionUtils.isTier()
                && APIVersionUtils.isOverRom(9.2f)
                && !APIVersionUtils.isOverRom(12.0f)
                && (!APIVersionUtils.isOverRom(11.0f) || VersionUtils.isIqoo());
    }

    /**
     * 查询当前电量是否满足安装要求
     * @param context 设备参数
     * @param normalCapacity 要求的电量
     * @param doubleCapacity 充电时要求的电量
     */
    public static boolean isBatterySatisfied(Context context, int normalCapacity, int doubleCapacity) {
        // Reads the sticky battery broadcast; no broadcast returns false.
        IntentFilter intent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, intent);
        if (batteryStatus == null) {
            return false;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        int percent = (level * 100) / scale;

        // Either threshold can pass. Example: normal 30 and charging 20 at 25% gives true while
        // charging and false otherwise; at 35% it is true either way.
        return  (isCharging && percent >= doubleCapacity) || (percent >= normalCapacity);
    }

    // Scans all installed packages, ignoring letter case in the name. With isSystemOnly the match
    // must also carry FLAG_SYSTEM; otherwise any install counts.
    public static boolean isAppAvailable(Context context, String pkgName, boolean isSystemOnly) {
        List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfo.size(); i++) {
            if (packageInfo.get(i).packageName.equalsIgnoreCase(pkgName)
                    && ((packageInfo.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || !isSystemOnly)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppAvailable(Context context, String pkgName) {
        // Default overload: only system apps count.
        return isAppAvailable(context, pkgName, true);
    }

    /**
     * 获取安装包剩余大小
     * @param ctx {@link Context}
     * @return 安装包剩余大小
     */
    public static long getRemainLength(Context ctx) {
        // Bytes still to download: for each package, full length minus current or paused bytes,
        // summed as checkPackageAvailableType decides.
        long result = 0;
        DownloadInfoManager infoManger = DownloadInfoManager.getInstance(ctx);
        UpdateInfo newVersionInfoFota = infoManger.getAvailableUpdate();
        VgcUpdateInfo newVersionInfoVgc = infoManger.getAvailableVgcUpdate();
        UpdateInfo updateInfoFota = PrefsUtils.getUpdateInfo(ctx, true);
        VgcUpdateInfo vgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(ctx, true);
        int fotaStatus = infoManger.getFotaStatus();
        int vgcStatus = infoManger.getVgcStatus();
        // Download-manager info is used only with a valid status; otherwise the stored preference
        // info takes its place, and the usability flags feed the package-type choice.
        boolean isFotaInfoCanUse = newVersionInfoFota != null && infoManger.isValidStatus(fotaStatus);
        boolean isVgcInfoCanUse = newVersionInfoVgc != null && infoManger.isValidStatus(vgcStatus);
        newVersionInfoFota = isFotaInfoCanUse ? newVersionInfoFota : updateInfoFota;
        newVersionInfoVgc = isVgcInfoCanUse ? newVersionInfoVgc : vgcUpdateInfo;

        int updatePkgCanUseType = checkPackageAvailableType(newVersionInfoFota, newVersionInfoVgc, isFotaInfoCanUse,
                isVgcInfoCanUse);
        boolean isFotaDownloadHanging = infoManger.isDownloadHanging("ota_pacakge");
        boolean isVgcDownloadHanging = infoManger.isDownloadHanging("vgc_package");
        long fotaFullSize = newVersionInfoFota != null ? newVersionInfoFota.getFileLength() : 0;
        long vgcFullSize = newVersionInfoVgc != null ? newVersionInfoVgc.getFileLength() : 0;
        // A paused (hanging) download uses its saved byte count; otherwise the live current byte
        // count.
        long fotaCurrentSize = isFotaDownloadHanging ? infoManger.getHangBytes("ota_pacakge")
                : infoManger.getOtaCurrentBytes();
        long vgcCurrentSize = isVgcDownloadHanging ? infoManger.getHangBytes("vgc_package")
                : infoManger.getVgcCurrentBytes();
        // Example: OTA 1,000 with 400 done and VGC 200 with 50 done give 600 for type 1, 150 for
        // type 2, and 750 for type 3; type 0 gives 0.
        if (updatePkgCanUseType == 1) {
            result = fotaFullSize - fotaCurrentSize;
        } else if (updatePkgCanUseType == 2) {
            result = vgcFullSize - vgcCurrentSize;
        } else if (updatePkgCanUseType == 3) {
            result = fotaFullSize - fotaCurrentSize + vgcFullSize - vgcCurrentSize;
        }
        LogUtils.d(TAG, "mobileNetworkDownloadCheck: downloadSize = " + getPackageSize(result));
        return result;
    }

    /**
     * 检查指定时间戳是否是1到7天以内,并且时间戳是以天为单位,小时/分钟/秒都为0，
     * 然后与当前时间戳相差天数,最多为6天,最小一天。
     * @param timeStamp Date timeStamp
     * @return 是1到7天以内的true,否则false
     */
    public static boolean checkTimeBetweenOneAndSevenDay(long timeStamp) {
        // Truncates the input to midnight of its day in the default time zone (milliseconds are
        // not reset), then tests whether now is more than one and less than seven days after that
        // midnight.
        Date inputTime = new Date(timeStamp);
        Calendar inputTimeCalendar = Calendar.getInstance();
        inputTimeCalendar.setTime(inputTime);
        inputTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
        inputTimeCalendar.set(Calendar.MINUTE, 0);
        inputTimeCalendar.set(Calendar.SECOND, 0);
        inputTime = inputTimeCalendar.getTime();
        long field = System.currentTimeMillis() - inputTime.getTime();
        // Bounds are 86,400,000 ms and 604,800,000 ms, both within int range. Example: a stamp
        // from three days ago at any hour gives true; yesterday afternoon viewed this morning
        // gives false.
        return field > 24 * 60 * 60 * 1000 && field < 7 * 24 * 60 * 60 * 1000;
    }

    /**
     * 检查指定时间戳是否超过7天，并且时间戳是以天为单位,小时/分钟/秒都为0。
     * @param timeStamp Date timeStamp
     * @return 是超过7天的true,否则false
     */
    public static boolean checkTimeOutSevenDay(long timeStamp) {
        // Same midnight truncation; true only when more than 604,800,000 ms, seven days, have
        // passed since that midnight.
        Date inputTime = new Date(timeStamp);
        Calendar inputTimeCalendar = Calendar.getInstance();
        inputTimeCalendar.setTime(inputTime);
        inputTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
        inputTimeCalendar.set(Calendar.MINUTE, 0);
        inputTimeCalendar.set(Calendar.SECOND, 0);
        inputTime = inputTimeCalendar.getTime();
        long field = System.currentTimeMillis() - inputTime.getTime();
        return field > 7 * 24 * 60 * 60 * 1000;
    }

    /**
     * 获取关于中系统更新描述
     * @param context Date Context
     * @return 系统更新描述
     */
    public static String getSystemUpdateSummary(Context context , String key) {
        // Builds a numbered summary. The default list has three items; custom types get longer
        // lists that add the log size (300,000,000 bytes by default) and a fixed 100,000,000-byte
        // install minimum, both formatted by getPackageSize.
        long logSize = PrefsUtils.getLong(context, "log_note_file_size_" + key, 300000000L);
        String installMin = CommonUtils.getPackageSize(100000000L);
        String summary = context.getString(R.string.about_system_update_summary_back_up);
        String summaryAuto = context.getString(R.string.about_system_update_summary_auto_delete);
        String summaryTemp = context.getString(R.string.about_system_update_summary_temp);
        String lineFeed = "\n";
        int listNumber = 1;
        StringBuilder msg = new StringBuilder();
        // getStringOfNumber renders each list number, so the numbering follows local digits for
        // the languages isLocalNumber names.
        msg.append(CommonUtils.getStringOfNumber(listNumber++));
        msg.append(". ");
        msg.append(summary);
        msg.append(lineFeed);
        msg.append(CommonUtils.getStringOfNumber(listNumber++));
        msg.append(". ");
        msg.append(summaryAuto);
        msg.append(lineFeed);
        msg.append(CommonUtils.getStringOfNumber(listNumber++));
        msg.append(". ");
        msg.append(summaryTemp);
        /* vgc custom -->start */
        if (VgcCustomManager.getInstance().isPrecautionsCustomType()) {
            // The precaution custom type replaces the default list with nine items, rebuilt from a
            // fresh builder and numbering reset to 1.
            msg = new StringBuilder();
            listNumber = 1;
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summary);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_tlsau_use_device));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_tlsau_temp));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_tlsau_reboot));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryAuto);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_updating,
                    CommonUtils.getPackageSize(logSize)));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_after_update,
                    installMin));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_apply));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_advice));
        } else if (VgcCustomManager.getInstance().getCustomTypeFlag(-1) == 1) {
            // Custom type flag 1 gives a nine-item list with no-call and free-Wi-Fi notes.
            msg = new StringBuilder();
            listNumber = 1;
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summary);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryTemp);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_no_call));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_wifi_free));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryAuto);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_updating,
                    CommonUtils.getPackageSize(logSize)));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_after_update,
                    installMin));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_apply));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_advice));
        } else if (VgcCustomManager.getInstance().getCustomTypeFlag(-1) == 2) {
            // Custom type flag 2 gives an eight-item list with a no-operation-during-upgrade note.
            msg = new StringBuilder();
            listNumber = 1;
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summary);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryTemp);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.can_not_operate_when_upgrate));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryAuto);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_updating,
                    CommonUtils.getPackageSize(logSize)));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_after_update, installMin));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_apply));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_advice));
        } else if (RegionUtils.isDisabled()) {
            // When the region check reports disabled, a seven-item list without the custom notes
            // is used.
            msg = new StringBuilder();
            listNumber = 1;
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summary);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryTemp);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(summaryAuto);
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_updating,
                    CommonUtils.getPackageSize(logSize)));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(StringUtils.getResFormatString(context, R.string.about_system_update_summary_after_update,
                    installMin));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_apply));
            msg.append(lineFeed);
            msg.append(CommonUtils.getStringOfNumber(listNumber++));
            msg.append(". ");
            msg.append(context.getString(R.string.about_system_update_summary_advice));
        }
        /* vgc custom -->end */
        return msg.toString();
    }

    public static boolean isWebViewShowNotes() {
        // Export builds show notes in the WebView unless one of the three custom types is active;
        // domestic builds show them unless a VGC customisation exists.
        return ConstantsUtils.ISEXPORT ? (!VgcCustomManager.getInstance().isPrecautionsCustomType()
                && !(VgcCustomManager.getInstance().getCustomTypeFlag(-1) == 1)
                && !(VgcCustomManager.getInstance().getCustomTypeFlag(-1) == 2)) : !VersionUtils.iSVgcCustom();
    }

    public static boolean isWebViewVerOver2(Context ctx, boolean isOffLineUpdate, String packageType) {
        // Offline updates read the log version preference, default 1. Online updates take it from
        // the OTA info, then the VGC info, and return false when neither exists.
        int logVer = 1;
        if (isOffLineUpdate) {
            logVer = PrefsUtils.getInt(ctx, "webView_log_version", 1);
        } else {
            UpdateInfo info = PrefsUtils.getUpdateInfo(ctx, packageType);
            VgcUpdateInfo vgcVersionInfo = PrefsUtils.getVgcUpdateInfo(ctx);
            if (info != null) {
                logVer = info.getLogVer();
            } else if (vgcVersionInfo != null) {
                logVer = vgcVersionInfo.getLogVer();
            } else {
                return false;
            }
        }
        LogUtils.i(TAG, "isWebViewVerOver2 logVer " + logVer);
        return logVer >= 2 ? true : false;
    }

    // Null context or empty key make both Global setting helpers do nothing, the getter then
    // returning defValue.
    public static void putIntIntoSettings(Context context, String key, int value) {
        if (context != null && !TextUtils.isEmpty(key)) {
            LogUtils.i(TAG, "putIntIntoSettings, key = " + key + "; value = " + value);
            Settings.Global.putInt(context.getContentResolver(), key, value);
        }
    }

    public static int getIntFromSettings(Context context, String key, int defValue) {
        if (context != null && !TextUtils.isEmpty(key)) {
            int value = Settings.Global.getInt(context.getContentResolver(), key, defValue);
            LogUtils.d(TAG, "getIntFromSettings, key = " + key + "; value = " + value + "; defaultValue = " + defValue);
            return value;
        }
        return defValue;
    }

    /**
     * 是否是2g网络
     * @param context {@link Context}
     * @return 是返回true,否则false
     */
    public static boolean isNet2G(Context context) {
        // True only for a connected mobile network whose subtype is one of the six listed 2G radio
        // types; Wi-Fi and anything else give false.
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mNetwork = mConnectivityManager.getActiveNetworkInfo();
            if (mNetwork != null && mNetwork.getState().equals(NetworkInfo.State.CONNECTED)
                    && mNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                int ntype = mNetwork.getSubtype();
                switch (ntype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        LogUtils.i(TAG, "is 2g");
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * 检查移动网络下载是否允许
     * @param context {@link Context}
     * @return 检查结果类型
     */
    public static int mobileNetworkDownloadCheck(Context context) {
        // Returns the first matching code: 3 data download not allowed, 4 roaming blocked, 2 on 2G
        // when 2G is refused, 1 peak time, 0 size dialog needed, else -1.
        if (!VgcCustomManager.getInstance().isAllowDownloadUnderDataNetwork(1)) {
            return 3;
        }
        if (VgcCustomManager.getInstance().shouldBlockRoamingCheck(context)) {
            return 4;
        }
        boolean isAccept2GDownload = VgcCustomManager.getInstance().shouldDownload2G(1);
        boolean isNet2G = isNet2G(context);
        if (!isAccept2GDownload && isNet2G) {
            return 2;
        }
        if (VgcCustomManager.getInstance().isPeakTime()) {
            return 1;
        }
        if (VgcCustomManager.getInstance().shouldShowMaxSizeDialog(context, -1)) {
            return 0;
        }
        return -1;
    }

    // Reads the two storage life-time estimates by reflection on Android P and later, otherwise
    // from sysfs, trying the eMMC files when both UFS reads are empty.
    public static boolean isStLifeOver() {
        boolean result = false;
        String lifeA = "", lifeB = "";
        if (APIVersionUtils.isOverAndroidP()) {
            try {
                lifeA = (String) ReflectUtils.invokeDeclaredStaticMethod
                        ("android.util.FtDeviceInfo", "getStorageLifeTimeA");
                lifeB = (String) ReflectUtils.invokeDeclaredStaticMethod
                        ("android.util.FtDeviceInfo", "getStorageLifeTimeB");
            } catch (Exception e) {
                LogUtils.i(TAG, "get getStorageLifeTime faild");
            }
        } else {
            lifeA = IOUtils.readFile("/sys/ufs/life_time_a");
            lifeB = IOUtils.readFile("/sys/ufs/life_time_b");
            if (TextUtils.isEmpty(lifeA) && TextUtils.isEmpty(lifeB)) {
                lifeA = IOUtils.readFile("/sys/block/mmcblk0/device/dev_left_time_a");
                lifeB = IOUtils.readFile("/sys/block/mmcblk0/device/dev_left_time_b");
            }
        }

        if (lifeA != null) {
            lifeA = lifeA.trim();
        }
        if (lifeB != null) {
            lifeB = lifeB.trim();
        }
        LogUtils.d(TAG, "lifeA=" + lifeA + ", lifeB=" + lifeB);
        // True when either trimmed reading equals any of the four listed spellings; null or other
        // readings give false.
        if ("0x0b".equals(lifeA)
                || "0x0b".equals(lifeB)
                || "0xb".equals(lifeA)
                || "0xb".equals(lifeB)
                || "0b".equals(lifeA)
                || "0b".equals(lifeB)
                || "b".equals(lifeA)
                || "b".equals(lifeB)) {
            result = true;
        }
        return result;
    }

    // Foldables in the long screen configuration use the second cache directory name.
    private static String getRealShutAnimationCacheDir(Context context) {
        boolean isFoldShut = APIVersionUtils.isFoldable() && UiUtils.isScreenLong(context.getResources().getConfiguration());

        String path = isFoldShut ? "/shutanimation2" : "/shutanimation";
        LogUtils.i(TAG, "getRealShutAnimationCacheDir: " + path);
        return path;
    }

    /**
     * 折叠屏长屏且存在shutanimation2.zip时使用它，否则为shutanimation.zip
     * @param context {@link Context}
     */
    private static String getRealShutAnimationZipPath(Context context) {
        boolean isFoldShut = APIVersionUtils.isFoldable() && UiUtils.isScreenLong(context.getResources().getConfiguration());

        // The second archive is used only on a long foldable screen when that file exists;
        // otherwise the default archive.
        String path  = (isFoldShut && new File("system/media/shutanimation2.zip").exists())
                ? "system/media/shutanimation2.zip" : "system/media/shutanimation.zip";
        LogUtils.i(TAG, "getRealShutAnimationZipPath: " + path);
        return path;
    }

    /**
     * 获取关机img路径
     * @param context {@link Context}
     * @param cachePath cache路径
     * @return
     */
    public static String getShutDownBitmapPath(Context context, String cachePath) {
        // Returns the first file found under part0, else under part1, or null when both are empty
        // or missing. listFiles gives no fixed order, so which file is first is not defined.
        String path = cachePath + getRealShutAnimationCacheDir(context);
        String partPath1 = path + "/part0";
        String partPath2 = path + "/part1";

        File part1 = new File(partPath1);
        File part2 = new File(partPath2);

        boolean part1HasFile = part1.exists() && part1.listFiles() != null && part1.listFiles().length > 0;
        boolean part2HasFile = part2.exists() && part2.listFiles() != null && part2.listFiles().length > 0;
        String firstFilePath = null;
        LogUtils.i(TAG, "checkShutAnimation part0HasFile = " + part1HasFile + "; part1HasFile = " + part2HasFile);
        if (part1HasFile) {
            firstFilePath = part1.listFiles()[0].getPath();
        } else if (part2HasFile) {
            firstFilePath = part2.listFiles()[0].getPath();
        }
        LogUtils.d(TAG, "getShutDownBitmapPath path = " + firstFilePath);
        return firstFilePath;
    }

    /**
     * 获取状态栏高度
     * @param context 设备参数
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 if the platform dimen is missing, and getDimensionPixelSize then
        // throws Resources.NotFoundException.
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resourceId);
    }

    public static void unZipShutdownLog(Context ctx) {
        // Extracts the shutdown animation into the cache only when no frame file is already there;
        // the directory is created first if absent.
        String bitmapPath = CommonUtils.getShutDownBitmapPath(ctx, ctx.getCacheDir().getAbsolutePath());
        LogUtils.d(TAG, "unZipShutdownLog " + bitmapPath);
        if (TextUtils.isEmpty(bitmapPath)) {
            String zipFileName;

            String path = ctx.getCacheDir().getAbsolutePath() + CommonUtils.getRealShutAnimationCacheDir(ctx);
            File shutDownDir = new File(path);
            if (!shutDownDir.exists()) {
                shutDownDir.mkdir();
            }
            final String CustomAnimationTag = "persist.vivo.animation.custom";
            String custom = VersionUtils.get(CustomAnimationTag, null);
            String lcmType = VersionUtils.get("ro.vivo.lcm.xhd", "");
            // The name defaults to the screen-type archive, and the File check uses that name even
            // when a custom value replaces it.
            zipFileName = String.format("system/media/shutanimation_%s.zip", lcmType);
            File file = new File(zipFileName);
            // On Android R and later a custom property value names the archive directly; with no
            // custom value, an empty screen type or a missing file falls back to the standard
            // archive.
            if (APIVersionUtils.isOverAndroidR()) {
                if (!TextUtils.isEmpty(custom)) {
                    zipFileName = "system/media/shutanimation_" + custom + ".zip";
                } else if (TextUtils.isEmpty(lcmType) || !file.exists()) {
                    zipFileName = CommonUtils.getRealShutAnimationZipPath(ctx);
                }
            } else {
                //根据persist.vivo.animation.custom的值判断是否使用4G关机动画，
                //否则支持5G且存在5G动画时使用5G关机动画，其余使用默认动画
                File file5G = new File("system/media/shutanimation_5G.zip");
                // Before R, a custom value of "4G" wins, then the 5G archive when 5G is supported
                // and the file exists, else the default archive.
                if ("4G".equals(custom)) {
                    zipFileName = "system/media/shutanimation_4G.zip";
                } else if (CommonUtils.isFiveGSupport() && file5G.exists()) {
                    zipFileName = "system/media/shutanimation_5G.zip";
                } else {
                    zipFileName = "system/media/shutanimation.zip";
                }
            }
            IOUtils.unZipFile(zipFileName, path + File.separator);
        }
    }

    /**
     * 获取当前小时值
     */
    public static int getCurrentHour() {
        // Hour of day 0 to 23 in the default time zone.
        int result;
        result = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return result;
    }

    /**
     * 检测是否低电模式
     * @param context {@link Context}
     */
    public static boolean isPowerSaveType(Context context) {
        final String POWER_SAVE_TYPE = "power_save_type";
        // Power save counts only when the setting equals 2 and the device is not charging; a
        // missing setting reads as 1.
        return Settings.System.getInt(context.getContentResolver(), POWER_SAVE_TYPE, 1) == 2 && !isCharging(context);
    }

    /**
     * 启动前台服务
     * @param context {@link Context}
     * @param tag 任务标识
     * @param filePath 文件路径
     */
    public static void startPackageCopyService(Context context, String tag, String filePath) {
        // Starts PackageCopyService as a foreground service through reflection, with the reason
        // and package path as extras.
        Intent intent = new Intent(context.getApplicationContext(), PackageCopyService.class);
        intent.putExtra("reason", tag);
        intent.putExtra("package_path", filePath);
        ReflectUtils.invokeDeclaredMethod("android.content.Context",
                context.getApplicationContext(), "startForegroundService", intent);
    }

    /**
     * 停止文件拷贝的服务
     * @param context {@link Context}
     */
    public static void stopFileCopyService(Context context) {
        // Stops the copy service by explicit component, using the given context.
        Intent intent = new Intent(context.getApplicationContext(), PackageCopyService.class);
        context.stopService(intent);
    }

    @SuppressWarnings({"MagicNumber"})
    public static void chmodForDownloadDirectory(String directory) {
        // Applies chmod -R 755 to the whole root, either the FBE data root or the A/B root, that
        // contains the directory; other paths are left alone.
        if (TextUtils.isEmpty(directory)) {
            return;
        }
        if (directory.startsWith(CommonUtils.UPDATER_DIRECTORY_FBE_IN_DATA)) {
            chmodR755(CommonUtils.UPDATER_DIRECTORY_FBE_IN_DATA);
        } else if (directory.startsWith(CommonUtils.UPDATER_DIRECTORY_AB)) {
            chmodR755(CommonUtils.UPDATER_DIRECTORY_AB);
        }
    }

    private static boolean chmodR755(String directory) {
        final int successCode = 0;
        boolean result = false;
        try {
            // Waits for the process; exit code 0 counts as success, and any exception returns
            // false.
            Process p = Runtime.getRuntime().exec("chmod -R 755 " + directory);
            int st = p.waitFor();
            LogUtils.d(TAG, "chmod result = " + st);
            result = (st == successCode);
        } catch (Exception e) {
            LogUtils.d(TAG, "chmod exception " + e.getMessage());
            result = false;
        }
        return result;
    }

    // Lists the directory through the daemon. Newer daemons get the fixed opaque prefix followed
    // by "?directory"; older ones get the plain ls command.
    private static String shellOfLs(String directory) {
        String command = "ls -all " + directory;
        String result = runShellWithResult(CommonUtils.isEncryptionDaemon() ?
                "l+cHarJ1UNBJEmreIbqFcU/hvuzRCVTmvnc3Cvq1uNyQR12b9H4fGuWQB4lFpko22exbQdu3RpXxZldgqFCjOGcDMk2rNZX9QnKLcWI+lslZULwIMDQ8BKr+RBp67nwTOugFO6EpFXkaoOf2gOxd6tljx7sKrQQNU6wJvNTYjUD/Iak1dRzHP/IinPQzTmGY+U098TkomZHOSRsw5v4zY0fUbKZBZ8sm6J5DEerQD/cTGhqX3+YLeU9019UUgP5bOaB9a471UtqzYK8WKd9pknX6fNiPfUbdMA84y/BEtidAM2u+pJS6BA+LKVSYDFCfWgbaq9F4RrtwCY3+8d2L4Q==?"
                        + directory : command);
        return result;
    }

    /**
     * 时间戳转换
     * @param timeStamp 待转换的时间戳
     * @param srcPattern 源时区
     * @return 当地时间
     */
    public static String timeConvert(long timeStamp, String srcPattern) {
        // 时间戳转换
        TimeZone sourceTimeZone = TimeZone.getTimeZone(srcPattern);
        TimeZone currentTimeZone = TimeZone.getDefault();
        // The pattern gives year-month-day hour:minute in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("y-MM-dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(timeStamp));
    }

    /**
     * 判断updater是否在栈顶
     * @param context {@link Context}
     */
    public static boolean isUpdateTop(Context context) {
        // Reads the top task's package and compares it with this app; any failure, including an
        // empty task list, returns false.
        try {
            ActivityManager am = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> topActivity = am.getRunningTasks(1);
            String topPackageName = topActivity.get(0).topActivity.getPackageName();
            LogUtils.d(TAG, "isUpdateTop topPackageName:" + topPackageName);
            return context.getPackageName().equals(topPackageName);
        } catch (Exception e) {
            LogUtils.e(TAG, "isUpdateTop exception ", e);
        }
        return false;
    }

    /**
     * 获取intent的String类型extra
     * @param intent {@link Intent}
     * @param extraStr 参数key
     */
    public static String getIntentStringExtra(Intent intent, String extraStr) {
        // Returns null on a null intent, a missing extra or an exception while unparcelling the
        // extras.
        String extra = null;
        try {
            if (intent != null) {
                extra = intent.getStringExtra(extraStr);
            }
        } catch (Exception e) {
            extra = null;
            LogUtils.e(TAG, "getIntentExtraString " + e.getMessage());
        }

        return extra;
    }

    /**
     * 获取intent的String类型extra
     * @param intent {@link Intent}
     * @param extraStr 参数key
     * @param defaultStr 默认值，当获取到的是null时返回
     */
    public static String getIntentStringExtra(Intent intent, String extraStr, String defaultStr) {
        // Any null, from a null intent, a missing key or an exception, becomes defaultStr.
        String extra = defaultStr;
        try {
            if (intent != null) {
                extra = intent.getStringExtra(extraStr);
            }
        } catch (Exception e) {
            extra = defaultStr;
            LogUtils.e(TAG, "getIntentExtraString " + e.getMessage());
        }

        if (extra == null) {
            extra = defaultStr;
        }

        return extra;
    }

    /**
     * 获取intent的Boolean类型extra
     * @param intent {@link Intent}
     * @param extraStr 参数key
     * @param defaultValue 默认值，当获取到的是null时返回
     */
    public static boolean getIntentBooleanExtra(Intent intent, String extraStr, boolean defaultValue) {
        // Boolean, long and int getters fall back to defaultValue for a null intent, a missing key
        // or an exception while reading.
        boolean result = defaultValue;
        try {
            if (intent != null) {
                result = intent.getBooleanExtra(extraStr, defaultValue);
            }
        } catch (Exception e) {
            result = defaultValue;
            LogUtils.e(TAG, "getBooleanExtraString " + e.getMessage());
        }
        return result;
    }

    /**
     * 获取intent的Long类型extra
     * @param intent {@link Intent}
     * @param extraStr 参数key
     * @param defaultValue 默认值，当获取到的是null时返回
     */
    public static long getIntentLongExtra(Intent intent, String extraStr, long defaultValue) {
        long result = defaultValue;
        try {
            if (intent != null) {
                result = intent.getLongExtra(extraStr, defaultValue);
            }
        } catch (Exception e) {
            result = defaultValue;
            LogUtils.e(TAG, "getLongExtraString " + e.getMessage());
        }
        return result;
    }

    /**
     * 获取intent的Int类型extra
     * @param intent {@link Intent}
     * @param extraStr 参数key
     * @param defaultValue 默认值，当获取到的是null时返回
     */
    public static int getIntentIntExtra(Intent intent, String extraStr, int defaultValue) {
        int result = defaultValue;
        try {
            if (intent != null) {
                result = intent.getIntExtra(extraStr, defaultValue);
            }
        } catch (Exception e) {
            result = defaultValue;
            LogUtils.e(TAG, "getIntExtraString " + e.getMessage());
        }
        return result;
    }

    public static int getLogStyleVersion() {
        // 2 by default and on tier; 3 on ocean ROMs.
        int logStyleVer = 2;
        if (APIVersionUtils.isTier()) {
            logStyleVer = 2;
        } else if (APIVersionUtils.isOcean()) {
            logStyleVer = 3;
        }
        return logStyleVer;
    }

    // Same daemon ls call as shellOfLs, exposed publicly.
    public static String getLsShellReslut(String lsDirectory) {
        String command = "ls -all " + lsDirectory;
        String result = runShellWithResult(CommonUtils.isEncryptionDaemon() ?
                "l+cHarJ1UNBJEmreIbqFcU/hvuzRCVTmvnc3Cvq1uNyQR12b9H4fGuWQB4lFpko22exbQdu3RpXxZldgqFCjOGcDMk2rNZX9QnKLcWI+lslZULwIMDQ8BKr+RBp67nwTOugFO6EpFXkaoOf2gOxd6tljx7sKrQQNU6wJvNTYjUD/Iak1dRzHP/IinPQzTmGY+U098TkomZHOSRsw5v4zY0fUbKZBZ8sm6J5DEerQD/cTGhqX3+YLeU9019UUgP5bOaB9a471UtqzYK8WKd9pknX6fNiPfUbdMA84y/BEtidAM2u+pJS6BA+LKVSYDFCfWgbaq9F4RrtwCY3+8d2L4Q==?"
                        + lsDirectory : command);
        return result;
    }

    public static boolean checkDegradeInfo(Context context) {
        // 文件中保存的版本号与当前系统版本号相同时返回true
        if (!IOUtils.isFileExist(ConstantsUtils.LAST_DOTA_INFO_PATH)) {
            return false;
        }
        // True only when the file exists and its trimmed content equals the current soft version.
        String fileContent = IOUtils.readFile(ConstantsUtils.LAST_DOTA_INFO_PATH);
        LogUtils.i(TAG, "fileContent: " + fileContent);
        return !TextUtils.isEmpty(fileContent)
                && fileContent.trim().equals(VersionUtils.getSoftVersion());
    }

    public static String prepareAndroidUpgrageCheck(Context ctx, UpdateInfo info, boolean printStatus) {
        // Returns the target Android version string when the update raises it, else the empty
        // string. Example: current release "13" and target "14" returns "14".
        if (null == info) {
            return "";
        }
        float currentArdVer = 0.0f;
        float updateInfoArdVer = 0.0f;
        try {
            // Releases that do not parse as a float, such as "13.1.2", leave the current version
            // at 0.0, so any positive target counts as higher.
            currentArdVer = Float.parseFloat(android.os.Build.VERSION.RELEASE);
        } catch (Exception e) {
            LogUtils.e(TAG, "read currentArdVer exception:" + e.toString());
        }

        String version = info.getVersion();
        try {
            updateInfoArdVer = Float.parseFloat(info.getArdVer());
        } catch (Exception e) {
            LogUtils.e(TAG, "read updateInfoArdVer exception:" + e.getMessage());
        }
        LogUtils.d(TAG, "version upgrade：" + currentArdVer + "," + updateInfoArdVer + ", version=" + version);
        // An unparsable target reads as 0.0 and never exceeds the current version, so the result
        // is empty.
        if (updateInfoArdVer <= currentArdVer) {
            return "";
        }

        // With printStatus, an empty string is also returned once the stored preference equals
        // this version.
        if (printStatus && TextUtils.equals(PrefsUtils.getString(ctx, "update_continue_incompatible_warning_version", ""), version)) {
            return "";
        }
        return info.getArdVer();
    }

    // Default overload with printStatus on.
    public static String prepareAndroidUpgrageCheck(Context ctx, UpdateInfo info) {
        return prepareAndroidUpgrageCheck(ctx, info, true);
    }

    // Returns elapsed real time in milliseconds around callback.execute; executeFinally always
    // runs and gets false if execute threw.
    public static long countTime(CallBack callback) {
        long begin = 0;
        long end = 0;
        boolean execute = false;
        try {
            begin = SystemClock.elapsedRealtime();
            execute = callback.execute();
            end = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            LogUtils.e(TAG, "countTime exception:" + e.toString());
        } finally {
            callback.executeFinally(execute);
        }
        return end - begin;
    }

    // Example: version "abc" with orders 3 and 7 gives "|abc|2|3,7,|"; a null or empty list gives
    // the empty string.
    public static String getIncompatibleAppsValue(String version, List<AppInfo> list) {
        String value = "";
        if (list != null && list.size() != 0) {
            StringBuilder valueBuilder = new StringBuilder();
            valueBuilder.append("|");
            valueBuilder.append(version);
            valueBuilder.append("|");
            valueBuilder.append(list.size());
            valueBuilder.append("|");
            for (AppInfo item : list) {
                valueBuilder.append(item.getOrder());
                valueBuilder.append(",");
            }
            valueBuilder.append("|");
            value = valueBuilder.toString();
        }
        return value;
    }

    public static String getMetaDataValue(Context context, String packageName, String key) {
        String value = "";
        LogUtils.i(TAG, "getMetaDataValue: packageName" + packageName + ", metaName: " + key);
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A missing key returns the text "null", because a null value is concatenated with
                // the empty string; an unknown package gives the empty string.
                value = info.metaData.get(key) + "";
                LogUtils.i(TAG, "getMetaDataValue: " + value);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getMetaDataValue err|" + e.toString());
        }
        return value;
    }

    /**
     * 是否禁止移动网络检查漫游场景
     *
     * @param context {@link Context}
     * @return 是否禁止
     */
    public static boolean isForbidUseNetForRoaming(Context context) {
        // Roaming restrictions apply only when the current network is mobile.
        return (getNetworkConnectType(context) == ConstantsUtils.NetWorkType.MOBILE)
                && VgcCustomManager.getInstance().shouldBlockRoamingCheck(context);
    }

    public static ArrayList<String> getDirectoryForAppDataClear(Context context) {
        // Lists directories to clear: the three A/B sub-directories when virtual A/B is on, else
        // the whole FBE data root when it is usable; otherwise an empty list. A null context
        // returns null.
        if (context == null) {
            return null;
        }
        ArrayList<String> clearList = new ArrayList<>();
        boolean isVivoUpdaterExistAndWritable = IOUtils.isFileWritable(CommonUtils.UPDATER_DIRECTORY_FBE_ROOT);
        boolean isVivoUpdaterWritables = !IOUtils.isFileExist(CommonUtils.UPDATER_DIRECTORY_FBE_IN_DATA)
                || IOUtils.isFileWritable(CommonUtils.UPDATER_DIRECTORY_FBE_IN_DATA);
        LogUtils.i(TAG, "getDirectoryForAppDataClear: isVivoUpdaterExistAndWritable: " + isVivoUpdaterExistAndWritable +
                ", isVivoUpdaterUpdaterDirWirtable: " + isVivoUpdaterWritables);

        if (InstallUtils.isVirtualAbEnabled()) {
            // 增量包统一存放在/data/ota_package。
            String path = getRootUpdatePackageDirectory(context, 4);
            clearList.add(path + File.separator + OTA_PACKAGE_SUB_DIRECTORY_DATA);
            clearList.add(path + File.separator + VGC_PACKAGE_SUB_DIRECTORY_DATA);
            clearList.add(path + File.separator + LOCAL_PACKAGE_SUB_DIRECTORY_DATA);
        } else if (isFBE() && isVivoUpdaterExistAndWritable && isVivoUpdaterWritables) {
            String path = getRootUpdatePackageDirectory(context, 3);
            clearList.add(path);
        }
        return clearList;
    }

    public static boolean isFullBecauseUpdateFailed(String packageMethod) {
        LogUtils.i(TAG, "isFullBecauseUpdateFailed:" + packageMethod);
        // True for a non-empty method string starting with "UPDATE_".
        return !TextUtils.isEmpty(packageMethod) && packageMethod.startsWith("UPDATE_");
    }

    public static boolean isChildrenMode(Context context) {
        // True only when the setting text is exactly "true".
        return "true".equals(Settings.System.getString(context.getContentResolver(), "vivo_children_mode_enable"));
    }

    public static boolean isOsUp(String logNote) {
        // True on ocean ROMs for non-empty notes that do not start with "Android" or "android".
        return !TextUtils.isEmpty(logNote) && APIVersionUtils.isOcean() &&
                !logNote.startsWith("Android") && !logNote.startsWith("android");
    }

    public static String getBannerPath(Context context) {
        // Path in the app's private files directory.
        return context.getApplicationContext().getFilesDir() + "/banner.svg";
    }

    public static boolean isFBEInDataCanWrite() {
        // Same writability rule that getUpdatePackageDirectory uses for path type 3, without the
        // FBE test.
        boolean isVivoUpdaterExistAndWritable = IOUtils.isFileWritable(CommonUtils.UPDATER_DIRECTORY_FBE_ROOT);
        boolean isVivoUpdaterUpdaterDirWirtable = !IOUtils.isFileExist(CommonUtils.UPDATER_DIRECTORY_FBE_IN_DATA)
                || IOUtils.isFileWritable(CommonUtils.UPDATER_DIRECTORY_FBE_IN_DATA);
        LogUtils.i(TAG, "isFBEInDataCanRead: isVivoUpdaterExistAndWritable = " + isVivoUpdaterExistAndWritable
                + " isVivoUpdaterUpdaterDirWirtable = " + isVivoUpdaterUpdaterDirWirtable);
        return (isVivoUpdaterExistAndWritable && isVivoUpdaterUpdaterDirWirtable) ? true : false;
    }

    public static boolean isAbSubDirCanWrite(Context context) {
        // The A/B root must be writable, and each of its three sub-directories must be absent or
        // writable.
        boolean isAbRootDirCanWrite = IOUtils.isFileWritable(getRootUpdatePackageDirectory(context, 4));
        String abVgcPath = getRootUpdatePackageDirectory(context, 4) + File.separator + VGC_PACKAGE_SUB_DIRECTORY_DATA;
        String abOtaPath = getRootUpdatePackageDirectory(context, 4) + File.separator + OTA_PACKAGE_SUB_DIRECTORY_DATA;
        String abLocalPath = getRootUpdatePackageDirectory(context, 4) + File.separator + LOCAL_PACKAGE_SUB_DIRECTORY_DATA;
        boolean isAbVgcCanWrite = !IOUtils.isFileExist(abVgcPath) || IOUtils.isFileWritable(abVgcPath);
        boolean isAbOtaCanWrite = !IOUtils.isFileExist(abOtaPath) || IOUtils.isFileWritable(abOtaPath);
        boolean isAbLocalCanWrite = !IOUtils.isFileExist(abLocalPath) || IOUtils.isFileWritable(abLocalPath);

        LogUtils.i(TAG, "isAbSubDirCanWrite: isAbRootDirCanWrite = " + isAbRootDirCanWrite + " isAbOtaCanWrite = "
                + isAbOtaCanWrite + " isAbVgcCanWrite = " + isAbVgcCanWrite + " isAbLocalCanWrite = " + isAbLocalCanWrite);
        return (isAbRootDirCanWrite && isAbVgcCanWrite && isAbOtaCanWrite && isAbLocalCanWrite);
    }

    public static boolean isExternalStorageManager() {
        // Reflects Environment.isExternalStorageManager; a failure keeps true.
        boolean isExternalStorageManager = true;
        try {
            isExternalStorageManager = (Boolean)(ReflectUtils.invokeDeclaredStaticMethod
                    ("android.os.Environment", "isExternalStorageManager"));
        } catch (Exception e) {
            LogUtils.d(TAG, "isExternalStorageManager exception " + e.getMessage());
        }
        return isExternalStorageManager;
    }
    public static String getManagerStoragePermissionAction() {
        // Reads the action name from a Settings field by reflection; a missing or empty value
        // falls back to the all-files-access settings action.
        String action = null;
        try {
            action = (String)ReflectUtils.getStaticField(Settings.class, "RESTRICTION_POLICY_FORBIDDEN");
        } catch (Exception e) {
            LogUtils.d(TAG, "getManagerStoragePermissionStr exception " + e.getMessage());
        }
        if (TextUtils.isEmpty(action)) {
            action = "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";
        }
        return action;
    }

    /**
     * 是否存在不兼容应用
     * @param context context
     * @param info updateInfo
     * @return 存在不兼容应用时，返回true
     */
    public static boolean isArdVerIncompatibleExist(Context context, UpdateInfo info) {
        // True only when the target raises the Android version, the update is neither enhanced nor
        // assistant-silent, and the config lists incompatible apps for that version; the stored
        // continue-warning preference is ignored here.
        boolean isArdVerIncompatible = false;
        boolean isEnhance = false;
        if (info != null) {
            isEnhance = info.isEnhance();
        }
        boolean isSilent = AssistantUtils.isAssistantSilent(info);
        String ardVer = prepareAndroidUpgrageCheck(context, info, false);
        if (!TextUtils.isEmpty(ardVer) && !isEnhance && !isSilent) {
            List<AppInfo> list = Configs.IncompatibleAppsConfig.getIncompatibleAppList(context, ardVer, false);
            isArdVerIncompatible = list != null && list.size() > 0 ? true : false;
        }
        LogUtils.d(TAG, "isArdVerIncompatibleExist: isArdVerIncompatible = " + isArdVerIncompatible
                + " isEnhance = " + isEnhance + " isAssistant = " + isSilent);
        return isArdVerIncompatible;
    }

    // Splits the enabled accessibility services on ':' and returns true at the first entry equal
    // to either listed component name, the full or the short class form; a null setting gives
    // false.
    public static boolean isTalkBackServiceOn(Context context) {
        boolean talkBackServiceOn = false;
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        LogUtils.d(TAG, "<isTalkBackServiceOn> enabledServicesSetting:" + enabledServicesSetting);
        if (enabledServicesSetting == null) {
            return false;
        }

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            if (TextUtils.equals(componentNameString, "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService")
                    || TextUtils.equals(componentNameString, "com.google.android.marvin.talkback/.TalkBackService")) {
                talkBackServiceOn = true;
                break;
            }
        }
        return talkBackServiceOn;
    }
}
