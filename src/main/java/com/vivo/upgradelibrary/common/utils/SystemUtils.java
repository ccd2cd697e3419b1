/*
 * Reads device and build facts, mostly system properties fetched by reflection on
 * android.os.SystemProperties, and keeps several of them in static fields. Loading the class runs
 * the field initializers in textual order and then the static block, which sets multiSimEnabled
 * from productSolution and the SDK level. getBuildNumber, getDeviceType and getCpuAbiList compute
 * a value once and return the cached copy while it is non-empty. getMarketName, getDeviceModel and
 * getBbkVersion re-read properties on every call, and updateTalkBackState recomputes a flag from
 * accessibility settings, falling back to false on any failure.
 */
package com.vivo.upgradelibrary.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Only static members; nothing here creates an instance.
 */
public final class SystemUtils {
    private static String productSolutionProp = "ro.vivo.product.solution";
    private static String qcomPlatform = "QCOM";
    private static String mtkPlatform = "MTK";
    private static String emptyFieldA = "";
    private static String emptyFieldB = "";
    /**
     * Cache for getBuildNumber; it stays null if the lookup throws, so the next call tries again.
     */
    private static String buildNumber = null;
    private static String deviceType = null;
    private static String cpuAbiList = null;
    private static boolean talkBackEnabled = false;
    /**
     * The default "no" means a missing or unreadable property counts as not CTCC.
     */
    private static final boolean isCtccEntry = getSystemProperty("ro.vivo.op.entry", "no").contains("CTCC");
    /**
     * Runs during class loading, so the first use of SystemUtils already needs
     * ModuleBridgeManager's path resolver to be available.
     */
    private static final String defaultDeviceKey = ModuleBridgeManager.getInstance().getPathResolver().passThrough("123456789012345");
    /**
     * Must stay below productSolutionProp, since static initializers run in textual order and an
     * earlier position would read the property name while it is still null.
     */
    private static String productSolution = getSystemProperty(productSolutionProp, "");
    /**
     * Exact, case-sensitive match against the property; an empty or unknown value makes both
     * isQcom and isMtk false, and then below SDK 21 the flag keeps its false default.
     */
    private static boolean isQcom = qcomPlatform.equals(productSolution);
    private static boolean isMtk = mtkPlatform.equals(productSolution);
    /**
     * Initialized before the static block runs, so the value set in the block is the one that
     * stays.
     */
    private static boolean multiSimEnabled = false;
    private static final byte[] noBytes = new byte[0];

    static {
        // Below SDK 21 the multi-SIM answer comes from platform-specific classes; from 21 on the
        // generic TelephonyManager path is used.
        if (Build.VERSION.SDK_INT < 21) {
            if (isMtk) {
                try {
                    Class<?> featureOptionClass = Class.forName("com.mediatek.common.featureoption.FeatureOption");
                    Field genimiSupport = featureOptionClass.getDeclaredField("MTK_GEMINI_SUPPORT");
                    genimiSupport.setAccessible(true);
                    // The static boolean is read through a fresh instance; any reflective failure
                    // leaves multiSimEnabled at false.
                    Object newInstance = featureOptionClass.newInstance();
                    multiSimEnabled = genimiSupport.getBoolean(newInstance);
                    Field mtkVt3g324mSupport = featureOptionClass.getDeclaredField("MTK_VT3G324M_SUPPORT");
                    mtkVt3g324mSupport.setAccessible(true);
                } catch (Exception e) {
                    LogUtil.error("SystemUtils", "Exception Exception:" + e);
                }
            } else if (isQcom) {
                // Reset before the attempt so that a failure part way through still leaves false.
                multiSimEnabled = false;

                try {
                    Class<?> TelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
                    Method getDefault = TelephonyManager.getMethod("getDefault");
                    if (getDefault != null) {
                        // A null receiver works because getDefault is static; its result is the
                        // receiver for isMultiSimEnabled.
                        Object getDefaultObj = getDefault.invoke((Object)null);
                        Method isMultiSimEnabled = TelephonyManager.getMethod("isMultiSimEnabled");
                        if (isMultiSimEnabled != null) {
                            multiSimEnabled = (Boolean)isMultiSimEnabled.invoke(getDefaultObj);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error("SystemUtils", "Exception qcom errorException:" + e);
                }
            }
        } else {
            multiSimEnabled = isMultiSimDevice();
        }

        LogUtil.debug("SystemUtils", "isMtk " + isMtk + " isMulSimCard " + multiSimEnabled);
    }

    /**
     * Returns true only below SDK 29 when the reflective TelephonyManager calls succeed and report
     * multi-SIM; from SDK 29 on, or on any exception, it returns false.
     */
    private static boolean isMultiSimDevice() {
        boolean multiSimDevice = false;

        try {
            if (Build.VERSION.SDK_INT < 29) {
                Class<?> telephonyManager = Class.forName("android.telephony.TelephonyManager");
                Method getDefault = telephonyManager.getMethod("getDefault");
                if (getDefault != null) {
                    Object defaultObj = getDefault.invoke((Object)null);
                    Method isMultiSimEnabled = telephonyManager.getMethod("isMultiSimEnabled");
                    if (isMultiSimEnabled != null) {
                        multiSimDevice = (Boolean)isMultiSimEnabled.invoke(defaultObj);
                    }
                }
            }
        } catch (Exception e) {
        }

        return multiSimDevice;
    }

    /**
     * Calls SystemProperties.get(name) by reflection; the defaultValue is used when reflection
     * throws or when the property comes back null or empty, so callers never see an empty string
     * unless their default is empty.
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        String value;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            value = (String)get.invoke((Object)null, propName);
        } catch (Exception e) {
            LogUtil.error("SystemUtils", "Exception:" + e, e);
            value = defaultValue;
        }

        return value != null && value.length() != 0 ? value : defaultValue;
    }

    /**
     * Prefers the internet name, then the market name, then Build.MODEL. A property value gets the
     * "acme " prefix unless it already contains "acme" in any case, while Build.MODEL is returned
     * unprefixed. Example: internet name unknown and market name "X9" gives "acme X9".
     */
    public static String getMarketName() {
        String market = getSystemProperty("ro.vivo.internet.name", "unknown");
        if (TextUtils.isEmpty(market) || "unknown".equals(market)) {
            market = getSystemProperty("ro.vivo.market.name", "unknown");
            if ("unknown".equals(market) || TextUtils.isEmpty(market)) {
                market = Build.MODEL;
            } else if (!market.toLowerCase().contains("acme")) {
                market = "acme " + market;
            }
        } else if (!market.toLowerCase().contains("acme")) {
            market = "acme " + market;
        }

        return market;
    }

    public static String getDeviceModel() {
        // An empty default lets an unset property be told apart so the next property can be tried.
        String deviceModel = getSystemProperty("ro.product.model.bbk", "");
        if ("".equals(deviceModel)) {
            deviceModel = getSystemProperty("ro.vivo.product.model", Build.MODEL);
        }

        if ("".equals(deviceModel)) {
            return "unknown";
        } else {
            // Spaces are removed, so "PD 1421" becomes "PD1421".
            deviceModel = deviceModel.replace(" ", "");
            return deviceModel;
        }
    }

    public static String getBbkVersion() {
        return getSystemProperty("ro.build.version.bbk", "unknown");
    }

    /**
     * Returns true only when the app's uid modulo 10000 is 1000; a null context or a package
     * lookup failure gives false. Example: uid 101000 gives 101000 % 10000 = 1000, so true.
     */
    public static boolean isSystemUid(Context context) {
        if (context == null) {
            return false;
        } else {
            PackageManager packageManager = context.getPackageManager();
            int uid = -1;

            try {
                // app id without the user offset
                uid = packageManager.getApplicationInfo(context.getPackageName(), 128).uid % 10000;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.error("SystemUtils", "getuid : Exception:" + e);
                return false;
            }

            // 1000 is the system uid
            return uid == 1000;
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /**
     * Computed once and cached; on an exception nothing is cached and null is returned, so a later
     * call retries.
     */
    public static String getBuildNumber() {
        if (TextUtils.isEmpty(buildNumber)) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method getMethod = ReflectUtils2.getAccessibleMethod(clazz, "get", new Class[]{String.class, String.class});
                String isvcEntry = (String)getMethod.invoke((Object)null, "ro.vivo.net.entry", "no");
                // Network-access builds take their own version property before any operator check.
                if ("yes".equals(isvcEntry)) {
                    buildNumber = (String)getMethod.invoke((Object)null, "ro.build.netaccess.version", Build.DISPLAY);
                } else {
                    String entry = (String)getMethod.invoke((Object)null, "ro.vivo.op.entry", "no");
                    // Matches an entry containing "CMCC_RW" or exactly "CMCC"; both read the
                    // operator version property, with Build.DISPLAY as the default.
                    if (!TextUtils.isEmpty(entry) && entry.contains("CMCC_RW") || "CMCC".equals(entry)) {
                        buildNumber = (String)getMethod.invoke((Object)null, "ro.vivo.op.entry.version", Build.DISPLAY);
                    } else {
                        String buildNo = (String)getMethod.invoke((Object)null, "ro.build.version.bbk", Build.DISPLAY);
                        String customize = (String)getMethod.invoke((Object)null, "ro.product.customize.bbk", "N");
                        // operator customized builds carry a marker after the model part
                        if (buildNo.indexOf("_") >= 0) {
                            // Only the first underscore is rewritten. Example: build
                            // "PD1234_A_1.0" with customize "CN-DX" becomes "PD1234-DX_A_1.0";
                            // other customize values leave the build unchanged.
                            if ("CN-YD".equals(customize)) {
                                String deviceModel = (String)getMethod.invoke((Object)null, "ro.vivo.product.model", "unknown");
                                // For this one model the "-YD_" insertion is not done; instead the
                                // first "PD1421D" becomes "PD1421L".
                                if ("PD1421".equals(deviceModel)) {
                                    buildNo = buildNo.replaceFirst("PD1421D", "PD1421L");
                                } else {
                                    buildNo = buildNo.replaceFirst("_", "-YD_");
                                }
                            } else if ("CN-DX".equals(customize)) {
                                buildNo = buildNo.replaceFirst("_", "-DX_");
                            } else if ("CN-YD-A".equals(customize)) {
                                buildNo = buildNo.replaceFirst("_", "-YD-A_");
                            } else if ("CN-YD-B".equals(customize)) {
                                buildNo = buildNo.replaceFirst("_", "-YD-B_");
                            }
                        }

                        buildNumber = buildNo;
                    }
                }
            } catch (Exception e) {
                LogUtil.error("SystemUtils", "getBuildNumber error ");
            }
        }

        return buildNumber;
    }

    /**
     * The reflective device-type call is made only while the cache is empty; when it fails or
     * returns empty, "phone" is stored, so later calls return "phone" without retrying.
     */
    public static String getDeviceType() {
        if (!TextUtils.isEmpty(deviceType)) {
            return deviceType;
        } else {
            try {
                Class<?> forName = Class.forName("android.util.FtDeviceInfo");
                Method getDeviceType = forName.getDeclaredMethod("getDeviceType");
                getDeviceType.setAccessible(true);
                deviceType = (String)getDeviceType.invoke((Object)null);
            } catch (Exception e) {
                LogUtil.debug("SystemUtils", "getDeviceType is not rom ");
            }

            if (TextUtils.isEmpty(deviceType)) {
                deviceType = "phone";
            }

            return deviceType;
        }
    }

    /**
     * Cached after the first call in Arrays.toString form, e.g. "[arm64-v8a, armeabi-v7a]". Before
     * SDK 21 the list always has two entries, and either may print as "null" if unset.
     */
    public static String getCpuAbiList() {
        if (!TextUtils.isEmpty(cpuAbiList)) {
            return cpuAbiList;
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                cpuAbiList = Arrays.toString(Build.SUPPORTED_ABIS);
            } else {
                String[] abiList = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
                cpuAbiList = Arrays.toString(abiList);
            }

            return cpuAbiList;
        }
    }

    /**
     * Sets talkBackEnabled to true only when ReflectUtils2.isVivoRom is true, touch exploration is
     * on, and the secure setting lists the named screen-reader component; every other path,
     * including any exception, leaves it false.
     */
    public static void updateTalkBackState() {
        try {
            if (!ReflectUtils2.isVivoRom) {
                talkBackEnabled = false;
                return;
            }

            AccessibilityManager am = (AccessibilityManager)ModuleBridgeManager.getInstance().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (!am.isTouchExplorationEnabled()) {
                talkBackEnabled = false;
                return;
            }

            // The setting holds flattened component names joined by ':' in "package/class" form,
            // which the splitter and unflattenFromString below take apart.
            String enabledServicesSetting = Settings.Secure.getString(ModuleBridgeManager.getInstance().getContext().getContentResolver(), "enabled_accessibility_services");
            if (TextUtils.isEmpty(enabledServicesSetting)) {
                talkBackEnabled = false;
                return;
            }

            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
            colonSplitter.setString(enabledServicesSetting);
            ComponentName talkbackService = new ComponentName("com.google.android.marvin.talkback", "com.google.android.marvin.talkback.TalkBackService");

            while(colonSplitter.hasNext()) {
                String componentNameString = colonSplitter.next();
                ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
                // compareTo returns 0 only when both the package and the class name match; entries
                // that cannot be parsed come back null and are skipped.
                if (enabledService != null && enabledService.compareTo(talkbackService) == 0) {
                    talkBackEnabled = true;
                    return;
                }
            }

            talkBackEnabled = false;
            return;
        } catch (Exception e) {
        }

        talkBackEnabled = false;
    }
}
