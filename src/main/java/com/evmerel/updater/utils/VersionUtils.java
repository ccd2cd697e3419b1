/*
 * Reads device system properties and turns them into the version, model, region, customization and
 * identity strings the updater sends and shows. Almost every read goes through get(key, def),
 * which calls SystemProperties by reflection and caches keys that begin with "ro" for the life of
 * the process. Version strings are compared segment by segment, and a second code path is used
 * when isNewBuildVersion() is true. The customization helpers combine CotaUtils state with
 * properties to decide how versions are spliced for display. Other helpers collect SIM and network
 * telemetry from Settings.System and read device-policy state by reflection.
 */
package com.evmerel.updater.utils;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.FtBuild;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.FtDeviceInfo;

import com.evmerel.updater.cota.CotaUtils;
import com.vivo.netstats.DataUsageUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class VersionUtils {
    /**
     * Primary model key. getModelRo and getProductProperty fall back to PROP_MODEL when this key
     * yields its sentinel default.
     */
    public static final String PROP_MODEL_ARDO = "ro.vivo.product.model";
    public static final String PROP_MODEL = "ro.product.model.bbk";
    /**
     * Primary hardware key. getHardwareVersion and getHardwareProperty fall back to
     * PROP_HARDWARE_VERSION when this key yields its sentinel default.
     */
    public static final String PROP_HARDWARE_VERSION_ARDO = "ro.vivo.hardware.version";
    public static final String PROP_HARDWARE_VERSION = "ro.hardware.bbk";
    public static final String PROP_SN = "ro.vendor.vivo.serialno";
    /**
     * Only the exact value "V2.0" switches compare, getSoftVersion, getFullVersion,
     * getVersionSplice and getNewShowVersion to the new version format.
     */
    public static final String PROP_BUILD_VERSION = "ro.build.version.group";


    public static final String PROP_SYSTEM_REGION_VERSION = "ro.vivo.system.region.version";
    public static final String PROP_MODEL_UPDATE = "ro.vivo.update.model";

    private static final String PROP_RADIO_TYPE = "persist.vivo.radio.type.abbr";
    private static final String PROP_VERSION = "ro.build.version.bbk";
    private static final String PROP_COUNTRY_REGION = "ro.product.country.region";
    private static final String PROP_CUSTOMIZE = "persist.sys.vivo.product.cust";
    private static final String PROP_CUSTOMIZE_RO = "ro.product.customize.bbk";
    private static final String PROP_CUSTOMIZE_COMERCIAL = "ro.product.customize.comercial";
    private static final String PROP_THEME_CUSTOMIZE_RO = "ro.vivo.bbktheme.custom";
    private static final String PROP_MODEL_NOR = "ro.product.model";
    private static final String TAG = "Updater/VersionUtils";
    private static final String PROP_RELEASE_MODE = "ro.vivo.product.release.model";
    private static final String PROP_RELEASE_NAME = "ro.vivo.product.release.name";
    private static final String PROP_PRODUCT_NET_MODEL =
            "ro.vivo.product.net.model";
    private static final String PROP_MARKET_NAME =
            "ro.vivo.market.name";
    private static final String PROP_AT_LEVEL = "ro.product.upgrade.level";
    private static final String PROP_VERSION_WITHOUT_HARDWARE_VERSION = "ro.vivo.product.version.incremental";
    /**
     * Holds the same key string as PROP_CUSTOMIZE, so both constants read the same property.
     */
    private static final String PROP_COUNTRY_REGION_USER_CHOOSE = "persist.sys.vivo.product.cust";

    private static final String PROP_VGC_SOFTWARE_VERSION = "ro.vgc.cust.version";
    private static final String PROP_VGC_ACTIVE = "ro.vivo.vgc.activate";
    private static final String PROP_PRODUCT_SOLUTION = "ro.vivo.product.solution";

    private static final String VALUE_FTM_MODE = "true";
    private static final String PROP_FTM_MODE = "persist.sys.vivo.show.device";
    private static final String PROP_FTM_IMEI = "persist.sys.show.device.imei";

    private static final String PROP_VIVO_DISPLAY_ID = "ro.vivo.os.build.display.id";
    public static final String PROP_OTA_TEST_STATUS = "ro.vivo.ota.status";
    /**
     * @Fields DEFAULT_VALUE_STRING : default vaule
     */
    private static final String DEFAULT_VALUE_STRING = "null";
    private static final String PROP_VGC_CUSTOMIZE = "ro.vgc.cust.name";

    public static final String PROP_COTA_SIZE = "persist.vivo.cota_size";
    public static final String PROP_COTA_STATE = "persist.vivo.cota_status";
    public static final String PROP_COTA_VERSION = "persist.vivo.cota_version";
    public static final String PROP_COTA_CURRENT_VERSION = "persist.vivo.cota_current_version";
    public static final String PROP_COTA_NAME = "persist.vivo.cota_name";
    public static final String PROP_COTA_VERSION_COPY = "persist.vivo.cota_version_copy_by_system_update";
    private static final String PROP_PRODUCT_SERIES = "ro.vivo.product.series";

    private static final String PROP_IQOO_DISPLAY_ID = "ro.iqoo.os.build.display.id";
    private static final String PROP_COUNTRY_REGION_NET = "gsm.operator.iso-country";
    private static final String PROP_COUNTRY_REGION_SIM = "gsm.sim.operator.iso-country";
    private static final String PROP_LANGUAGE_RO = "ro.product.locale.language";
    public static final String PROP_LANGUAGE_PERSIST = "persist.sys.language";
    private static final String PROP_OVERSEAS = "ro.vivo.product.overseas";
    private static final String PROP_ROM_OS_VERSION = "ro.vivo.os.version";
    private static final String PROP_OEM_PROJECTS = "ro.build.oem.projects";
    private static final String PROP_ENTRY = "ro.vivo.op.entry";
    private static final String PROP_OEM = "ro.vivo.oem.name";
    private static final String PROP_GN = "ro.build.gn.support";
    public static final String PROP_CRYPTO_TYPE = "ro.crypto.type";
    private static final String PROP_ROM_VERSION = "ro.vivo.rom.version";

    private static final String PROP_NEW_BUILD_VERSION = "ro.vivo.product.version";

    // Vivo authority restrict policy,value is 327 as system upgrade policy
    public static final int VIVO_RESTRICTION_POLICY_OPERATION_SYS_UPGRADE = 327;
    private static final String PROP_PRODUCT_MANUFACTURER = "ro.product.manufacturer";

    // ro.* 属性值的缓存
    private static final ConcurrentHashMap<String, Object> sRoCache = new ConcurrentHashMap<>();

    /**
     * Works like a comparator: negative, zero or positive. The magnitude is the difference of the
     * first differing numeric segment, or else the difference in segment count. For example,
     * "1.10.2" against "1.3" gives 10 - 3 = 7, and "1.2" against "1.2.1" gives 2 - 3 = -1.
     */
    public static int compare(String v1, String v2) {

        // Identical non-null strings return early, before any parsing or format check. A null v1
        // never takes this exit.
        if (v1 != null && v1.equals(v2)) {// 如果两个版本相同，结果则相同
            return 0;
        }

        // New format path. Each side has its ".W<n>.V<n>" block replaced by "." and is then
        // compared with compareNewVersion.
        if (isNewBuildVersion()) {
            String compare1 = removeWV(v1);
            String compare2 = removeWV(v2);
            return compareNewVersion(compare1, compare2);
        }

        // Null or empty input becomes "". Splitting "" gives one empty segment, so an empty side
        // compares as shorter or unequal rather than throwing.
        v1 = getVersionString(v1);
        v2 = getVersionString(v2);
        LogUtils.d(TAG, "v1: " + v1 + ", v2: " + v2);
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int i = 0;
        int minLength = Math.min(vals1.length, vals2.length);
        while (i < minLength) {// 当在判断版本是，如果在前一个版本号一样，就会进行后一个版本的比较如 V1R7 与V1R3，会先比较V1，发现是一样，就继续比较下一个
            if (vals1[i].equals(vals2[i])) {
                i++;
            } else {
                // Stays -1 when either differing segment is not an integer, so an unparsable
                // mismatch always ranks v1 as older.
                int diff = -1;
                try {
                    diff = Integer.parseInt(vals1[i]) - Integer.parseInt(vals2[i]);
                } catch (NumberFormatException e) {
                    LogUtils.i(TAG, "Parse version error!", e);
                }
                return diff;
            }
        }

        // All shared segments are equal, so the version with more segments counts as newer.
        return vals1.length - vals2.length;
    }

    /**
     * Null becomes "". For "1.2.W10.V20.5" the block ".W10.V20" is replaced by ".", giving
     * "1.2..5". The resulting empty segment compares equal when both sides carry it.
     */
    private static String removeWV(String v) {
        if(v == null) {
            return "";
        }
        String wv = getWV(v);
        return TextUtils.isEmpty(wv) ? v : v.replace(wv, ".");
    }

    /**
     * Splits both sides on dots and walks the shared segments, stopping at the first non-zero
     * result. A numeric v1 segment gives a plain difference. A non-numeric v1 segment is reduced
     * to its digits and compared recursively. For example, "B12" against "B9" recurses on "12" and
     * "9" and returns 3.
     */
    private static int compareNewVersion(String v1, String v2) {
        LogUtils.i(TAG, "compare1:" + v1 + ", compare2:" + v2);
        int result = 0;
        String[] values1 = v1.split("\\.");
        String[] values2 = v2.split("\\.");
        int minLength = Math.min(values1.length, values2.length);
        for (int i = 0; i < minLength; i++) {
            String string1 = values1[i];
            String string2 = values2[i];
            if(!string1.equals(string2)){
                // Default for a mismatch. It remains when v1's segment is empty, or when v2's
                // segment is not numeric and parseInt throws.
                result = -1;
                if (isNums(string1)) {
                    LogUtils.i(TAG, "compareNewVer:"+string1+", " + string2);
                    try {
                        result = Integer.parseInt(string1) - Integer.parseInt(string2);
                    } catch (NumberFormatException e) {
                        LogUtils.i(TAG, "compareNewVer parseInt err. i="+i);
                    }
                }else if(!TextUtils.isEmpty(string1)){
                    LogUtils.i(TAG, "compareNewVer2:"+string1+","+string2);
                    result = compareNewVersion(string1.replaceAll("[^0-9]",""),string2.replaceAll("[^0-9]",""));
                }

                // Zero is possible here when two different segments share the same digits, such as
                // "A1" and "B1". The loop then moves on to the next segment instead of stopping.
                if(result != 0 )  {
                    break;
                }
            }
        }
        // No shared segment decided the result, so segment count breaks the tie, as in compare.
        if(result == 0) {
            return  values1.length - values2.length;
        }
        return result;
    }

    /**
     * True only for one or more ASCII digits and nothing else. An empty string fails the pattern.
     * A null argument makes the matcher throw, which ends in the catch and returns false.
     */
    public static boolean isNums(String str) {
        boolean result = false;
        try {
            Pattern patten_bestmailer = Pattern.compile("^[0-9]+$");
            Matcher matcher = patten_bestmailer.matcher(str);
            result = matcher.matches();
        } catch (Exception e) {
            LogUtils.i(TAG, "matcher mums err");
            return false;
        }
        return result;
    }

    public static boolean compareNewVersionWV(Map<String, String> info) {
        if (info == null) {
            return false;
        }
        String incremental = info.get("post-version");
        if (incremental == null) {
            return false;
        }
        getFullVersion();
        return false;
    }

    /**
     * True only when both strings contain a ".W<n>.V<n>" block and the last such blocks are
     * textually equal. If either side lacks one, the result is false.
     */
    public static boolean equalsWV(String v1, String v2) {
        String wv1 = getWV(v1);
        String wv2 = getWV(v2);
        LogUtils.d(TAG, "equalsWV:" +wv1 +" : " +wv2);
        return TextUtils.isEmpty(wv1) || TextUtils.isEmpty(wv2) ? false : wv1.equals(wv2);

    }

    /**
     * 获取w/v值
     */
    public static String getWV(String v) {
        // Empty string is the "no block" result that removeWV and equalsWV test for.
        String wv = "";
        try {
            // Case-insensitive. The loop keeps the last match, so "X.W1.V2.Y.w3.v4" yields
            // ".w3.v4". A null input throws inside the try and yields "".
            Pattern patten_bestmailer = Pattern.compile("(?i)\\.W(\\d+)\\.V(\\d+)");
            Matcher matcher = patten_bestmailer.matcher(v);
            while (matcher.find()) {
                wv = matcher.group();
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "get W V version err");
        }
        return wv;
    }

    public static boolean matcherOfficialVersion(String version) {
        boolean b = false;
        try {
            // The literal comma is required: "V1,2abc" matches, while "V1.2" does not. A null
            // version is caught and gives false.
            Pattern patten_bestmailer = Pattern.compile("^V(\\d+),(\\d+).*");
            Matcher matcher = patten_bestmailer.matcher(version);
            b = matcher.matches();
        } catch (Exception e) {
            LogUtils.d(TAG, "matcherOfficialVersion err");
        }
        return b;
    }

    /**
     * Trims the input and passes it through StringUtils.deleteFrontNonNumericCharacters. It then
     * keeps characters while they are digits or dots and stops at the first other character. For
     * example, "1.2.3_B" becomes "1.2.3".
     */
    private static String getVersionString(String v) {
        if (TextUtils.isEmpty(v)) {
            return "";
        }
        String ret = "";
        int len;
        int i;
        v = v.trim();
        v = StringUtils.deleteFrontNonNumericCharacters(v);
        len = v.length();
        for (i = 0; i < len; i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9') {
                if (c != '.') {
                    break;
                }
            }
            ret += v.charAt(i);
        }
        return ret;
    }

    /**
     * True only when the first dot-segment of v1 is numerically greater than that of v2. For
     * example, "3.1" against "2.9" is true. Equal strings, empty input, or a non-numeric first
     * segment (diff stays -1) give false.
     */
    public static boolean isCrossVersion(String v1, String v2) {
        boolean isCross = false;

        if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2)) {
            return isCross;
        }

        if (!v1.equals(v2)) {// 如果两个版本相同，则不是跨版本
            String[] vals1 = v1.split("\\.");
            String[] vals2 = v2.split("\\.");
            int diff = -1;
            try {
                diff = Integer.parseInt(vals1[0]) - Integer.parseInt(vals2[0]);
            } catch (NumberFormatException e) {
                LogUtils.i(TAG, "Parse version error!", e);
            }
            isCross = (diff > 0) ? true : false;
        }

        return isCross;
    }

    /**
     * 拼接版本信息
     */
    public static String composeVersionString() {
        // Joins model, customization, hardware and software version as
        // "<model>_<cust>_<hw>_<soft>", then lets UToolsUtils.getComposeVersion produce the final
        // string.
        StringBuilder builder = new StringBuilder();
        String modelRo = getModelRo();
        builder.append(modelRo).append("_");

        String custRo = getCustomize();
        builder.append(custRo).append("_");

        String hardwareVersion = getHardwareVersion();
        builder.append(hardwareVersion).append("_");

        String softVersion = getSoftVersion();
        builder.append(softVersion);

        String composeVersion = UToolsUtils.getComposeVersion(builder.toString());
        return composeVersion;
    }

    /**
     * 拼接版本设备
     */
    public static String composeVersionWithModel(String modelRo) {
        // Keeps the full version up to and including its second underscore, or its third on export
        // builds, and appends modelRo. For example, "AB_CD_EF_1.0" with "X" gives "AB_CD_X" on
        // domestic builds and "AB_CD_EF_X" on export builds. If there are too few underscores,
        // indexOf returns -1, the prefix becomes "", and the result is just modelRo.
        String version = getFullVersion();
        int start = version.indexOf("_");
        int last = version.indexOf("_", start + 1);
        if (ConstantsUtils.ISEXPORT) {
            last = version.indexOf("_", last + 1);
        }
        String cutVersion = version.substring(0, last + 1);
        StringBuilder builder = new StringBuilder();
        builder.append(cutVersion).append(modelRo);
        return builder.toString();
    }

    /**
     * 获取硬件版本
     */
    public static String getHardwareVersion() {
        // "NULL" is used as the default so an unset primary key can be detected and the fallback
        // key read. The fallback's own default is "A". An empty value counts as unset because get
        // returns def for empty values.
        String hardwareBbk = get(PROP_HARDWARE_VERSION_ARDO, "NULL");
        if ("NULL".equals(hardwareBbk)) {
            hardwareBbk = get(PROP_HARDWARE_VERSION, "A");
        }
        return hardwareBbk;
    }

    /**
     * 不做无效值的过滤
     */
    public static String getHardwareName() {
        String hardwareBbk = get(PROP_HARDWARE_VERSION_ARDO,"");
        return hardwareBbk;
    }

    /**
     * Returns a property key, not a value: the primary hardware key when it has a value, otherwise
     * the fallback key.
     */
    public static String getHardwareProperty() {
        String tmpResult = get(PROP_HARDWARE_VERSION_ARDO,"unknown");
        if (TextUtils.equals(tmpResult,"unknown")){
            return PROP_HARDWARE_VERSION;
        }
        return PROP_HARDWARE_VERSION_ARDO;
    }

    public static String getProductProperty() {
        String tmpResult = get(PROP_MODEL_ARDO,"unknown");
        if (TextUtils.equals(tmpResult,"unknown")){
            return PROP_MODEL;
        }
        return PROP_MODEL_ARDO;
    }

    public static String getThemdCustomize() {
        String customizeRo = get(PROP_THEME_CUSTOMIZE_RO, "");
        return customizeRo;
    }

    /**
     * 获取地域特征
     */
    public static String getCustomize() {
        // "N" when the property is unset or empty.
        String customizeRo = get(PROP_CUSTOMIZE_RO, "N");
        return customizeRo;
    }

    /**
     * 获取国家地区
     */
    public static String getCountryRegion() {
        // An unset region resolves differently by build: export builds use the customization
        // value, domestic builds use "N".
        String countryRegion = get(PROP_COUNTRY_REGION, "unknown");
        if ("unknown".equals(countryRegion)) {
            if (ConstantsUtils.ISEXPORT) {
                countryRegion = getCustomize();
            } else {
                countryRegion = "N";
            }
        }
        return countryRegion;
    }

    public static String getAtLevel() {
        return get(PROP_AT_LEVEL, "1.0");
    }

    public static String getCustomizeComercial() {
        // Both "unknown" and the literal "NULL" count as unset. The fallback is the reverse of
        // getCountryRegion: export builds use "N", domestic builds use the customization value.
        String customizeComercial = get(PROP_CUSTOMIZE_COMERCIAL, "unknown");
        if ("unknown".equals(customizeComercial) || "NULL".equals(customizeComercial)) {
            if (ConstantsUtils.ISEXPORT) {
                customizeComercial = "N";
            } else {
                customizeComercial = getCustomize();
            }
        }
        return customizeComercial;
    }

    /**
     * 获取软件版本
     */
    public static String getSoftVersion() {
        // In the new format, reads the incremental property directly; this can be null because get
        // is called without a default. In the old format, scans the underscore pieces of the full
        // version from the end. The last piece containing a dot and a number character marks where
        // the software version begins.
        String softVersion = null;
        if (isNewBuildVersion()) {
            String buildVersion = get(PROP_VERSION_WITHOUT_HARDWARE_VERSION);
            softVersion = UToolsUtils.getSoftVersion(buildVersion);
            return softVersion;
        }
        softVersion = getFullVersion();
        String[] temp = softVersion.split("\\_");
        String zbpm = "";
        for (int i = temp.length - 1; i != -1; i--) {
            if (StringUtils.containsChars(temp[i], '.') && StringUtils.containsChars(temp[i],StringUtils.getAllNumberChar())) {
                zbpm = temp[i];
                zbpm = StringUtils.deleteFrontNonNumericCharacters(zbpm);
                break;
            }
        }
        // The suffix runs to the end of the full version, so later pieces stay attached. For
        // example, in "PD1_A_1.2.3_B" the piece "1.2.3" is found and "1.2.3_B" is passed on. If no
        // piece qualifies, zbpm is "", indexOf returns 0, and the whole string is kept.
        int index = softVersion.indexOf(zbpm);
        zbpm = softVersion.substring(index);
        softVersion = softVersion.substring(softVersion.indexOf(zbpm));
        softVersion = UToolsUtils.getSoftVersion(softVersion);
        return softVersion;
    }

    /**
     * 获取FTM模式IMEI
     */
    public static String getDisplayModleImei() {
        // A fixed placeholder is returned unless the display-mode property equals "true". In that
        // case the display IMEI property is returned.
        String displayImei = "1234567890";
        if (get(PROP_FTM_MODE).equals(VALUE_FTM_MODE)) {
            displayImei = get(PROP_FTM_IMEI);
        }
        return displayImei;
    }

    /**
     * 获取id号
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI(Context context) {
        // Reads the IMEI of slot 0. A missing permission or any other failure leaves it as "".
        // Pads return the raw value. Other devices combine it with the display-mode IMEI, which is
        // used only on export builds. An empty result falls back to the recovery file and then to
        // a placeholder.
        String imei = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        try {
            imei = tm.getImei(0);
        }  catch (SecurityException e) {
            LogUtils.e(TAG, "get imei SecurityException: " + e);
        }catch(Exception e){
            LogUtils.e(TAG, "get imei Exception: " + e);
        }
        if (APIVersionUtils.isPad()) {
            return imei != null ? imei : "";
        }
        String default_imei = "123456789011111";
        String displayImei = "";
        if (VALUE_FTM_MODE.equals(get(PROP_FTM_MODE))) {
            if (ConstantsUtils.ISEXPORT) {
                displayImei = get(PROP_FTM_IMEI);
            }
        }
        imei = UToolsUtils.getImeiValue(imei, displayImei,false);
        if (TextUtils.isEmpty(imei)) {
            imei = getRecImei(context, default_imei);
        }
        // Values shorter than 20 characters are replaced by their hex SHA-256, which has 64
        // characters. A value that is already hashed is therefore not hashed again.
        if (APIVersionUtils.isTier() && APIVersionUtils.isOverRom(2.1f)) {
            if (imei.length() < 20) {
                imei = new String(Hex.encodeHex(DigestUtils.sha256(imei)));
            }
        }
        imei = imei != null ? imei : "";
        return imei;
    }

    /**
     * Reads "last_ota_info" from the recovery path. Returns the text after "imei=", up to
     * "local_install_allow" or the end, trimmed. For example, "imei=12345\nlocal_install_allow=1"
     * gives "12345". If the marker comes before "imei=", substring throws, the error is caught,
     * and defImei is returned.
     */
    public static String getRecImei(Context context, String defImei) {
        String recInfo = "";
        String imei = "";
        if (IOUtils.isFileExist(ConstantsUtils.RECOVERY_PATH + "/last_ota_info")) {
            recInfo = IOUtils.readFile(ConstantsUtils.RECOVERY_PATH + "/last_ota_info");
        }
        if (!TextUtils.isEmpty(recInfo)) {
            if (recInfo.contains("imei=")) {
                int start = recInfo.indexOf("imei=") + "imei=".length();
                int end;
                if (recInfo.contains("local_install_allow")) {
                    end = recInfo.indexOf("local_install_allow");
                } else {
                    end = recInfo.length();
                }
                try {
                    imei = recInfo.substring(start, end);
                } catch (Exception e) {
                    LogUtils.e(TAG, "get rec exception " + e);
                }
            }
        }
        if (!TextUtils.isEmpty(imei)) {
            imei = imei.trim();
            return imei;
        }
        return defImei;
    }

    /**
     * Milliseconds since boot, including deep sleep, as a decimal string.
     */
    public static String getElapsedTime() {
        return String.valueOf(SystemClock.elapsedRealtime());
    }

    public static String getSim1InsertTime(Context context) {
        // 获取取sim1的insert到卡第一次变成ready 的时间差（相当于初始化时间）
        long firstinsert = Settings.System.getLong(context.getContentResolver(),
                "st1", 0);
        // A positive stored value is treated as an elapsedRealtime timestamp and turned into the
        // time elapsed since then. An unset key stays 0.
        if(firstinsert > 0){
            firstinsert = SystemClock.elapsedRealtime() - firstinsert;
        }
        return String.valueOf(firstinsert);
    }

    public static String getSim2InsertTime(Context context) {
        // 获取取sim2的insert到卡第一次变成ready 的时间差（相当于初始化时间）
        long firstinsert = Settings.System.getLong(context.getContentResolver(),
                "st2", 0);
        if(firstinsert > 0){
            firstinsert = SystemClock.elapsedRealtime() - firstinsert;
        }
        return String.valueOf(firstinsert);
    }

    public static String getSimInsertNum(Context context) {
        // 获取当前开机周期内插卡的次数
        int simcount = Settings.System.getInt(context.getContentResolver(),
                "sf", 0);
        return String.valueOf(simcount);
    }

    /**
     * Settings.System.getString returns null when the key is unset, so callers can receive null.
     */
    public static String getSim1OperatorName(Context context) {
        // sim卡的运营商名称
        return Settings.System.getString(context.getContentResolver(),
                "sn1");
    }

    public static String getSim2OperatorName(Context context) {
        // sim卡的运营商名称
        return Settings.System.getString(context.getContentResolver(),
                "sn2");
    }

    public static String getDefaultDataPhoneId(Context context) {
        // 当前选择的数据卡卡槽
        return DataUsageUtils.getDefaultDataSlotId(context);
    }

    /**
     * Wi-Fi reports its type name. Mobile reports extra info and subtype name joined by "_", and a
     * null extra info appears as "null". Any other connected type, or no connection, leaves the
     * string "null".
     */
    public static String getConnectionType(Context context) {
        // 当前的网络连接方式，未连接时为"null"
        String netType = "null";
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentnet = connectivityManager.getActiveNetworkInfo();
        if (currentnet != null) {
            int nnettype = currentnet.getType();
            NetworkInfo.State netstate = currentnet.getState();
            if (netstate == NetworkInfo.State.CONNECTED) {
                if (nnettype == ConnectivityManager.TYPE_WIFI) {
                    netType = currentnet.getTypeName();
                } else if (nnettype == ConnectivityManager.TYPE_MOBILE) {
                    netType = currentnet.getExtraInfo() + "_" + currentnet.getSubtypeName();
                }
            }
        }
        return netType;
    }

    public static String getSim1NetState(Context context) {
        // SIM卡的网络状态
        int net_state_class_1 = Settings.System.getInt(context.getContentResolver(),
                "net_state_class_1", 0);
        return String.valueOf(net_state_class_1);
    }

    public static String getSim2NetState(Context context) {
        // SIM卡的网络状态
        int net_state_class_2 = Settings.System.getInt(context.getContentResolver(),
                "net_state_class_2", 0);
        return String.valueOf(net_state_class_2);
    }

    public static String getSim1Type(Context context) {
        // SIM卡的类型
        return Settings.System.getString(context.getContentResolver(),
                "sim_type_1");
    }

    public static String getSim2Type(Context context) {
        // SIM卡的类型
        return Settings.System.getString(context.getContentResolver(),
                "sim_type_2");
    }


    /**
     * On Android P and later, asks FtDeviceInfo by reflection for the UFS id and then the eMMC id.
     * On older releases, reads the sysfs UFS id and then the eMMC CID. A failed step leaves the
     * previous value.
     */
    @SuppressLint("MissingPermission")
    public static String getEmmcId() {
        String id = "";
        if (APIVersionUtils.isOverAndroidP()) {
            try {
                id = (String) ReflectUtils.invokeDeclaredStaticMethod("android.util.FtDeviceInfo", "getUFSId");
                if (TextUtils.isEmpty(id)) {
                    id = (String) ReflectUtils.invokeDeclaredStaticMethod("android.util.FtDeviceInfo", "getEmmcId");
                }
            } catch (Exception e) {
                LogUtils.i(TAG, "get emmcid faild");
            }
        } else {
            String ufs = "/sys/ufs/ufsid";
            try {
                id = IOUtils.readFile(ufs).trim();
            } catch (Exception e) {
                LogUtils.i(TAG, "can not find " + ufs);
            }
            if (TextUtils.isEmpty(id)) {
                ufs = "/sys/block/mmcblk0/device/cid";
                try {
                    id = IOUtils.readFile(ufs).trim();
                } catch (Exception e) {
                    LogUtils.i(TAG, "can not find " + ufs);
                }
            }
        }
        // On these devices the id is always replaced by its hex SHA-256, even when the lookups
        // returned an empty id.
        if (APIVersionUtils.isTier() && APIVersionUtils.isOverRom(2.1f)) {
            id = new String(Hex.encodeHex(DigestUtils.sha256(id)));
        }
        return id;
    }

    /**
     * 获取完整版本信息
     */
    public static String getFullVersion() {
        // The key is chosen by version format. Build.DISPLAY is returned when the chosen property
        // is unset or empty.
        String version = get(isNewBuildVersion() ? PROP_NEW_BUILD_VERSION : PROP_VERSION, Build.DISPLAY);
        return version;
    }

    /**
     * Drops the last "_" piece, so "AB_CD_1.0" becomes "AB_CD". Without an underscore,
     * substring(0, -1) throws and the model property is used instead.
     */
    public static String getSystemVersion() {
        String version = getFullVersion();
        String systemVesion;
        try {
            systemVesion = version.substring(0, version.lastIndexOf("_"));
        } catch (Exception e) {
            LogUtils.e(TAG, "getSystemVersion e = " + e.getMessage());
            systemVesion = getModelRo();
        }
        return systemVesion;
    }

    /**
     * 获取机型
     */
    public static String getModel() {
        String model = null;
        if (ConstantsUtils.ISEXPORT) {
            model = getModelEx();
        } else {
            model = getModelIn();
        }
        return model;
    }

    /**
     * 机型属性
     */

    public static String getModelRo() {
        String model = get(PROP_MODEL_ARDO, "NULL");
        if ("NULL".equals(model)) {
            model = get(PROP_MODEL, "");
        }
        return model;
    }

    public static String getUpdateModel() {
        String model = get(PROP_MODEL_UPDATE);
        return model;
    }

    /**
     * 海外机型获取
     */
    public static String getModelEx() {
        // Skips the third underscore only when ISEXPORT is set, so on a domestic build this gives
        // the same result as getModelIn. For example, export "AB_CD_EF_1.0" gives "AB_CD_EF_".
        String version = getFullVersion();
        int start = version.indexOf("_");
        int last = version.indexOf("_", start + 1);
        if (ConstantsUtils.ISEXPORT) {
            last = version.indexOf("_", last + 1);
        }
        String cutVersion = version;
        cutVersion = cutVersion.substring(0, last + 1);
        return cutVersion;
    }

    /**
     * 国内机型获取
     */
    public static String getModelIn() {
        // Keeps up to and including the second underscore: "AB_CD_EF" gives "AB_CD_". With fewer
        // than two underscores the result is "".
        String version = getFullVersion();
        int secondIndex = version.indexOf("_", version.indexOf("_") + 1);
        String cutVersion = version.substring(0, secondIndex + 1);
        return cutVersion;
    }

    /**
     * 获取radio类型
     */
    public static String getRadioType() {
        String type = get(PROP_RADIO_TYPE, "");
        return type;
    }

    public static String getOEM() {
        return get(PROP_OEM, "");
    }

    public static String getROMVersion(){
        StringBuilder builder = new StringBuilder();
        builder.append(getOsName()).append(" ").append(FtBuild.getRomVersion());
        return builder.toString();
    }

    public static String getOEMProjects() {
        return get(PROP_OEM_PROJECTS, "");
    }

    public static String getGN() {
        return get(PROP_GN, "0");
    }

    /**
     * An unset property reads as "0" and gives false. Any other non-empty value gives true.
     */
    public static boolean isGNSupport() {
        return !("0".equals(getGN()));
    }

    public static String getEntry() {
        return get(PROP_ENTRY);
    }

    public static String getPublicModel() {
        // Called without a default, so an unset property can come back as null.
        String version = get(PROP_MODEL_NOR);//ro.product.model
        return version;
    }

    public static String getMarketName() {
        return get(PROP_MARKET_NAME, "");
    }

    /**
     * model name for china
     */
    public static String getReleaseName() {
        String releaseName = "";
        releaseName = get(PROP_RELEASE_NAME);
        return releaseName;
    }

    /**
     * mode name for export
     */
    public static String getReleaseMode() {
        String releaseMode = "";
        releaseMode = get(PROP_RELEASE_MODE);
        return releaseMode;
    }

    public static String getManufacturer() {
        String manufacturer = "";
        manufacturer = get(PROP_PRODUCT_MANUFACTURER);
        return manufacturer;
    }

    /**
     * PROP_PRODUCT_NET_MODEL value FOR SHOW PUBLIC MODEL (If has)
     */
    public static String getProductNetModel() {
        String productNetModel = "";
        productNetModel = get(PROP_PRODUCT_NET_MODEL);

        return productNetModel;
    }

    /**
     * public model name for show in UToolsB.
     *
     * @note for model name used as China/Export
     */
    public static String getOnShowPublicModel() {
        // Domestic builds keep ro.product.model when a market name exists. Otherwise they prefer
        // the net model. Failing that, they use "manufacturer releaseName", but only when
        // manufacturer, release mode and release name are all set and the mode differs from the
        // name. Export builds apply the same condition with release mode. For example,
        // manufacturer "M", mode "X1" and name "Y1" give "M Y1" on domestic builds and "M X1" on
        // export builds.
        String manufacturer = getManufacturer();
        String releaseMode = getReleaseMode();
        String releaseName = getReleaseName();
        String model = getPublicModel();
        String productNetModel = getProductNetModel();
        String marketName = getMarketName();

        if(!ConstantsUtils.ISEXPORT) {
            if (TextUtils.isEmpty(marketName)) {
                if (TextUtils.isEmpty(productNetModel)) {
                    if (!TextUtils.isEmpty(manufacturer)
                            && !TextUtils.isEmpty(releaseMode)
                            && !TextUtils.isEmpty(releaseName)) {
                        if (!releaseMode.equals(releaseName)) {
                            model = manufacturer + " " + releaseName;
                        }
                    }

                } else {
                    model = productNetModel;
                }
            }
        } else {
            if (!TextUtils.isEmpty(manufacturer)
                    && !TextUtils.isEmpty(releaseMode)
                    && !TextUtils.isEmpty(releaseName)) {
                if (!releaseMode.equals(releaseName)) {
                    model = manufacturer + " " + releaseMode;
                }
            }

        }

        return model;
    }

    public static String getLanguageRo() {
        String languageRo = "unknow";
        languageRo = get(PROP_LANGUAGE_RO, languageRo);
        return languageRo;
    }

    public static String getOverseasRo() {
        String overseasRo = "no";
        overseasRo = get(PROP_OVERSEAS, overseasRo);
        return overseasRo;
    }

    public static String getRomOsVersion() {
        return get(PROP_ROM_OS_VERSION);
    }

    /**
     * An empty or null key returns def without any property read.
     */
    public static String get(String key, String def) {
        if (TextUtils.isEmpty(key)) {
            return def;
        }

        //ro.xxx 可以使用缓存
        if (key.startsWith("ro")) {
            // The prefix test is textual, so any key starting with "ro" is cached. The value is
            // read once with "" as its default, and only the first thread's result is stored. It
            // is never refreshed, so later changes to the property are not seen in this process.
            if (sRoCache.get(key) == null) {
                String realValue = getImpl(key, "");
                synchronized (sRoCache) {
                    if (sRoCache.get(key) == null) {
                        sRoCache.put(key, realValue);
                    }
                }
            }

            // An empty cached value means unset, and the caller's def is returned. This lets
            // callers share one cache entry while using different defaults.
            String value = String.valueOf(sRoCache.get(key));
            return !TextUtils.isEmpty(value) ? value : def;
        } else {
            // Keys that are not cached are read on every call, and def is passed straight to
            // SystemProperties.
            return getImpl(key, def);
        }
    }

    /**
     * Calls SystemProperties.get by reflection, using the one-argument overload when def is null.
     * Any exception returns def, which is null for the one-argument get.
     */
    private static String getImpl(String key, String def) {
        String ret = def;
        try {
            if (def != null) {
                ret = (String) ReflectUtils.invokeDeclaredStaticMethod("android.os.SystemProperties", "get", key, def);
            } else {
                ret = (String) ReflectUtils.invokeDeclaredStaticMethod("android.os.SystemProperties", "get", key);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getImpl exception: " + e);
        }
        return ret;
    }

    public static String get(String key) {
        return get(key, null);
    }

    /**
     * Pads always use 20. Other devices read the property and clamp it to the range 10 to 30, so
     * "5" becomes 10 and "45" becomes 30. A non-numeric value makes Integer.valueOf throw, and the
     * threshold stays 20.
     */
    public static int getLowPowerThreshold() {
        int threshold = 20;
        if(!APIVersionUtils.isPad()){
            try {
                threshold = Integer.valueOf(get("persist.vivo.lowerPowerLevel", "20"));
            } catch (Exception e) {
                LogUtils.e(TAG, "get low power threshold error: " + e);
            }
            if (threshold > 30) {
                threshold = 30;
            } else if (threshold < 10) {
                threshold = 10;
            }
        }
        return threshold;
    }

    /**
     * The default applies when the property is unset, so on such devices isQCOM returns true and
     * isMTK returns false. The value is trimmed before comparison.
     */
    public static boolean isQCOM() {
        return "QCOM".equals(get(PROP_PRODUCT_SOLUTION, "QCOM").trim());
    }

    /**
     * 判断是否为MTK方案
     */
    public static boolean isMTK() {
        return "MTK".equals(get(PROP_PRODUCT_SOLUTION, "QCOM").trim());
    }

    public static String getPropProductSolution() {
        return get(PROP_PRODUCT_SOLUTION, "QCOM").trim();
    }


    /**
     * 蓝图版本
     */
    public static String getVgcSoftVersion() {
        // With COTA enabled and a standard other than empty or "N", the current COTA version is
        // used. Otherwise the software version property is used. The value is trimmed and then
        // normalized by UToolsUtils.
        String vgcSoftVer = "";
        if (CotaUtils.isCotaEnabled()) {
            String cuStandard = CotaUtils.getCotaStandard();
            if (TextUtils.isEmpty(cuStandard) || "N".equals(cuStandard)) {
                vgcSoftVer = get(PROP_VGC_SOFTWARE_VERSION, "");
            } else {
                vgcSoftVer = CotaUtils.getCotaCurrentVersion();
            }
        } else {
            vgcSoftVer = get(PROP_VGC_SOFTWARE_VERSION, "");
        }
        vgcSoftVer = UToolsUtils.getVgcSoftVersion(vgcSoftVer != null ? vgcSoftVer.trim() : vgcSoftVer);
        return vgcSoftVer;
    }

    /**
     * Passes a null default. In the three-argument form, a new-format build with an empty
     * oldVersion can therefore return null.
     */
    public static String getVersionSplice(String oldVersion, String newVersion) {
        return getVersionSplice(oldVersion, newVersion,null);
    }

    public static String getVersionSplice(String oldVersion, String newVersion,
                                          String defaultVersion) {
        //个性化查询
        String cotaStandard = CotaUtils.getCotaStandard();
        // True when the COTA standard is set and is not "N". Combined with an enabled COTA state
        // of "1", it selects the bracketed "(standard-version)" form.
        boolean isVgcProduct = !TextUtils.isEmpty(cotaStandard) && !"N".equals(cotaStandard);
        // Versions are spliced only when iSVgc() is true; otherwise oldVersion is returned
        // unchanged. For example, old "1.0" and new "2" give "1.0(ABC-2)" under an active COTA
        // standard "ABC". Without it, an old-format build gives "1.0_2" and a new-format build
        // gives "1.0".
        if (iSVgc()) {
            if (TextUtils.isEmpty(oldVersion)){
                if (CotaUtils.isCotaEnabled() && "1".equals(CotaUtils.getCotaStatus()) && isVgcProduct){
                    return VersionUtils.getSoftVersion() + "(" + cotaStandard + "-" + newVersion + ")";
                }else {
                    if (isNewBuildVersion()){//新版本号不需要拼接系统版本号
                        return defaultVersion;
                    }
                    return VersionUtils.getSoftVersion() + "_" + newVersion;
                }
            }else if (TextUtils.isEmpty(newVersion)){
                // An empty newVersion is replaced by the current customization software version,
                // and only if that version is non-empty.
                if (!TextUtils.isEmpty(VersionUtils.getVgcSoftVersion())) {
                    //个性化查询
                    if (CotaUtils.isCotaEnabled() && "1".equals(CotaUtils.getCotaStatus()) && isVgcProduct){
                        return oldVersion + "(" + cotaStandard + "-" + VersionUtils.getVgcSoftVersion() + ")";
                    }else if (isNewBuildVersion()){//新版本号不需要拼接系统信息,直接显示系统信息版本号
                        return oldVersion;
                    }
                    oldVersion += "_"+ VersionUtils.getVgcSoftVersion();
                }
                return oldVersion;
            }else {
                if (CotaUtils.isCotaEnabled() && "1".equals(CotaUtils.getCotaStatus()) && isVgcProduct){
                    return oldVersion + "(" + cotaStandard + "-" + newVersion + ")";
                }else if (isNewBuildVersion()){//新版本号不需要拼接系统信息,直接显示系统信息版本号
                    return oldVersion;
                }
                return oldVersion+"_"+newVersion;
            }
        }
        return oldVersion;
    }


    /** 新收索读取cu值
     * @return true显示个性信息 false显示原来信息
     */
    public static boolean iSVgc(){
        // True when COTA is enabled with a standard other than empty or "N". Otherwise the
        // activation flag must equal "true"; it is read from persist.u.vgc.active, which falls
        // back to PROP_VGC_ACTIVE. In addition, the customization name must be non-empty, not
        // "NULL" and not start with "SYS_", and the customization software version must be
        // non-empty.
        String cotaStandard = CotaUtils.getCotaStandard();
        boolean isIqooEnabled = CotaUtils.isCotaEnabled();
        if (isIqooEnabled && !"N".equals(cotaStandard) && !TextUtils.isEmpty(cotaStandard)) {
            return true;
        }
        String vgcCustomize = getVgcCustomize();
        if ("true".equals(get("persist.u.vgc.active", get(PROP_VGC_ACTIVE, "false")))
                && !TextUtils.isEmpty(vgcCustomize)
                && !"NULL".equals(vgcCustomize) && !vgcCustomize.startsWith("SYS_")
                && !TextUtils.isEmpty(VersionUtils.getVgcSoftVersion())) {
            return true;
        }

        return false;
    }

    /** 获取地域值
     * 判断地域值是否为空或者不确定,为了取消中间版本
     * @return 特定值true，不是false
     */

    public static boolean iSVgcCustom() {
        // False for an empty name, "NULL", "N", "V000", or an empty customization software
        // version. Any other combination gives true.
        String vgcCustomize = getVgcCustomize();
        if(TextUtils.isEmpty(vgcCustomize)
                || "NULL".equals(vgcCustomize)
                || "N".equals(vgcCustomize)
                || "V000".equals(vgcCustomize)
                || TextUtils.isEmpty(VersionUtils.getVgcSoftVersion())){
            return false;
        }else {
            return true;
        }
    }

    /** 手机地域值
     * @return -1代表不支持cota，0代表地域值为空，1代表标准，2代表中间
     */

    public static int getCuFlag() {
        // Starts at -1, and a standard of "N" also stays -1. An empty standard gives 0. Any other
        // standard gives 2 when the COTA status is "1", otherwise 1.
        int cuStandard = -1;

        boolean isCotaEnabled = CotaUtils.isCotaEnabled();
        if (!isCotaEnabled) {
            return cuStandard;
        }

        String cotaStandard = CotaUtils.getCotaStandard();
        if (TextUtils.isEmpty(cotaStandard)) {
            cuStandard = 0;
        } else if (!"N".equals(cotaStandard)) {
            String cotaStatus = CotaUtils.getCotaStatus();
            if ("1".equals(cotaStatus)) {
                cuStandard = 2;
            } else {
                cuStandard = 1;
            }
        }

        return cuStandard;
    }

    /**
     * Uses the same selection as getVgcSoftVersion: the COTA standard when enabled and meaningful,
     * otherwise the customization name property. The result is trimmed and normalized by
     * UToolsUtils.
     */
    public static String getVgcCustomize() {
        String vgcCust = "";

        boolean isCotaEnabled = CotaUtils.isCotaEnabled();
        if (!isCotaEnabled) {
             vgcCust = get(PROP_VGC_CUSTOMIZE, "");
        } else {
            String cotaStandard = CotaUtils.getCotaStandard();

             if (TextUtils.isEmpty(cotaStandard) || "N".equals(cotaStandard)) {
                 vgcCust = get(PROP_VGC_CUSTOMIZE, "");
             } else {
                 vgcCust = cotaStandard;
             }
        }
        vgcCust = UToolsUtils.getVgcCustomize(vgcCust != null ? vgcCust.trim() : vgcCust);
        return vgcCust;
    }

    /**
     * The context is not used; the result is always that of getVgcCustomize().
     */
    public static String getVgcOrDevicePolicyCustomize(Context context) {
        String vgcOrDevicePolicyCust = "";
        vgcOrDevicePolicyCust = getVgcCustomize();
        return vgcOrDevicePolicyCust;
    }

    /**
     * Calls hidden DevicePolicyManager methods by reflection. The short name is returned only when
     * the custom type is greater than 1. Any reflection failure, including a null result cast to
     * int, gives "".
     */
    public static String getCustomShortName(Context context) {
        String mCustomType = "";
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int type = 0;
        try {
            type = (int) ReflectUtils.invokeMethod(mDevicePolicyManager, "getCustomType");
            String custName = (String) ReflectUtils.invokeMethod(mDevicePolicyManager, "getCustomShortName");
            LogUtils.d(TAG, "customType=" + type + ", customShortName=" + custName);
            if (type > 1) {
                mCustomType = custName;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get custom short name excepiton");
        }
        return mCustomType;
    }

    /**
     * A custom type of 0 or less is never forbidden. Otherwise, the restriction policy for the
     * upgrade operation is queried with a null ComponentName and compared with the hidden
     * forbidden constant. Any reflection failure gives false.
     */
    public static boolean isProhibitedState(Context context) {
        boolean isForbidden = false;
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            int defaultPolicyValue = (int) ReflectUtils.getDeclaredFieldValue(mDevicePolicyManager, "RESTRICTION_POLICY_FORBIDDEN");
            int type = (int) ReflectUtils.invokeMethod(mDevicePolicyManager, "getCustomType");
            LogUtils.i(TAG, "isProhibitedState customType = " + type + "\n defaultPolicyValue = " + defaultPolicyValue);
            if (type <= 0) {
                isForbidden = false;
            } else {
                int realPolicyValue = (int) ReflectUtils.invokeMethodWithClassType(mDevicePolicyManager, "getRestrictionPolicy",
                        null, ComponentName.class, VIVO_RESTRICTION_POLICY_OPERATION_SYS_UPGRADE,
                        int.class);
                LogUtils.i(TAG, "isProhibitedState realPolicyValue = " + realPolicyValue);
                isForbidden = defaultPolicyValue == realPolicyValue;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "isProhibitedState: exception：" + e.getMessage());
            isForbidden = false;
        }
        return isForbidden;
    }

    /**
     * @return 系列的大写字母缩写
     */
    public static String getProductSeries() {
        // 根据属性ro.vivo.product.series来判断是不是iqoo产品还是vivo产品
        return get(PROP_PRODUCT_SERIES, "null");
    }

    /**
     * @return 是否为IQOO的产品
     */
    public static boolean isIqoo() {
        // 根据属性ro.vivo.product.series来判断是不是iqoo产品还是vivo产品
        return "IQOO".equals(getProductSeries());
    }

    /**
     * Compares the series value ignoring case, whereas the series check just above compares
     * exactly.
     */
    public static boolean isNex() {
        return "NEX".equalsIgnoreCase(getProductSeries());
    }

    /**
     * 如果是盲测手机获取到的是盲测手机的displayId
     * @return Iqoo 的  displayId
     */
    public static String getIqooDisplayId() {
        return get(PROP_IQOO_DISPLAY_ID, "");
    }

    /**
     * 兼容盲测手机和普通手机
     * @return 普通手机displayId：赋值给ro.vivo.os.build.display.id
     * 盲测手机的displayId：赋值给displayId：ro.iqoo.os.build.display.id
     */
    public static String getDisplayId() {
        // When the CommonUtils UI check is true, the alternate display-id property is read instead
        // of the default one. Both reads return "" when unset.
        if (CommonUtils.showMonsterUIorIqooUi()) {
            return getIqooDisplayId();
        }
        return get(PROP_VIVO_DISPLAY_ID, "");
    }

    /**
     * @return 国家地区：运营商信息
     */
    public static String getPropCountryRegionSim() {
        return get(PROP_COUNTRY_REGION_SIM, "");
    }

    /**
     * @return 国家地区：网络信息
     */
    public static String getPropCountryRegionNet() {
        return get(PROP_COUNTRY_REGION_NET, "");
    }

    /**
     * @return 国家地区：用户手动选择
     */
    public static String getPropCountryRegionUserChoose() {
        return get(PROP_COUNTRY_REGION_USER_CHOOSE, "");
    }

    /**
     * A serial longer than five characters is cut to its last five, so "ABC1234567" gives "34567".
     * A shorter, empty or null serial is returned unchanged.
     */
    public static String getSnLastFive(){
        String sn = get(PROP_SN);
        if(!TextUtils.isEmpty(sn) && sn.length() > 5){
            return sn.substring(sn.length()-5);
        }
        return sn;
    }

    /**
     * 是否为新版本号
     */
    public static boolean isNewBuildVersion() {
        // Cached through get, since the key starts with "ro". The format cannot change within the
        // life of the process.
        String buildVersion = get(PROP_BUILD_VERSION);
        return "V2.0".equals(buildVersion);
    }

    public static String getDeviceType(){
        try {
            // Reflection failure falls back to "phone".
            final String deviceType = (String) ReflectUtils.invokeDeclaredStaticMethod(FtDeviceInfo.class, "getDeviceType");
            return deviceType;
        } catch (Exception e) {
            LogUtils.e(TAG, "getDeviceType exception " + e.getMessage());
        }
        return "phone";
    }

    public static String getOsName(){
        try {
            // Reflection failure falls back to a fixed OS name.
            final String osName = (String) ReflectUtils.invokeDeclaredStaticMethod(FtBuild.class, "getOsName");
            return osName;
        } catch (Exception e) {
            LogUtils.e(TAG, "getOsName exception " + e.getMessage());
        }
        return "Funtouch";
    }

    public static String getOsVersion(){
        try {
            // Reflection failure falls back to FtBuild.getRomVersion() as a string.
            final String osVersion = (String) ReflectUtils.invokeDeclaredStaticMethod(FtBuild.class, "getOsVersion");
            return osVersion;
        } catch (Exception e) {
            LogUtils.e(TAG, "getOsVersion exception " + e.getMessage());
        }
        return String.valueOf(FtBuild.getRomVersion());
    }


    public static String getSn() {
        // The placeholder is used when the serial property is unset, and the value is then
        // normalized by UToolsUtils.
        String sn = get(PROP_SN, "A0000000000000A");
        sn = UToolsUtils.getSnValue(sn);
        return sn;
    }

    public static String getOsAlias(){
        // The two fixed aliases are checked in this order, ahead of the generic "<osName>
        // <osVersion>" form.
        if (APIVersionUtils.isForest()){
            return "OriginOS 3";
        }
        if (APIVersionUtils.isOcean()){
            return "OriginOS Ocean";
        }
        return getOsName() + " " + getOsVersion();
    }

    /**
     * 是否展示vivo市场名
     */
    public static boolean showVivoMarketName(Context context) {
        // Reads the settings app's meta-data. The result is true only when the value's string form
        // is "true", so both a Boolean true and the string "true" qualify. A missing package or
        // missing meta-data gives false.
        boolean showVivo = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo("com.android.settings", PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get("vivo.market_name");
                showVivo = "true".equals(String.valueOf(value));
                LogUtils.i(TAG, "showVivo: " + showVivo);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "showVivoMarketName excepiton " + e);
        }
        return showVivo;
    }


    public static boolean isShowConfigUpgrade(Context context){
        // True only when the meta-data value is exactly "1".
        String configUpdate = CommonUtils.getMetaDataValue(context, "com.vivo.abe","config_update");
        return "1".equals(configUpdate);
    }

    public static String getNewShowVersion(Context context, String version) {
        // A null version skips the rewrite but is still wrapped. When the layout is RTL,
        // fitRtlVersion then yields the marks around the text "null".
        if (version == null) {//容错
            return fitRtlVersion(version);
        }
        if(!isNewBuildVersion()) {//旧版本号屏蔽新的逻辑
            return fitRtlVersion(version);//判断是否为rtl，拼接rtl字符串
        }
        boolean isV2Supported = "true".equals(CommonUtils.getMetaDataValue(context, "com.android.settings","vivo.build.version.support.v2"));
        if(!isV2Supported) {
            return fitRtlVersion(version);//判断是否为rtl，拼接rtl字符串
        }
        // The rewrite runs only when all four gates pass: a non-null version, the new format, the
        // settings meta-data flag, and the conceal property set to "true".
        boolean isVersionConceal = "true".equals(get("ro.build.version.conceal","false"));
        if(!isVersionConceal) {
            return fitRtlVersion(version);//判断是否为rtl，拼接rtl字符串
        }

        String newVersion = version;
        try {
            //收到屏蔽后，进行替换
            Pattern p1 = Pattern.compile("(?i)\\.V(\\d+)L(\\d+)P(\\d+)[\\(.*\\)]+");
            Matcher m1 = p1.matcher(newVersion);
            if (m1.find()) {
                String version_include_p = m1.group();
                LogUtils.i(TAG, "<getNewShowVersion>" + version + " | " + version_include_p);
                return fitRtlVersion(version);
            }

            // Matches ".V<n>L", optional digits, then one or more characters other than '(', '.',
            // '*' or ')'. For example, in "AB.V12L3_X" the match is ".V12L3_X", which becomes
            // "(V12L3_X)" and gives "AB(V12L3_X)". In "AB.V000L1.5" the match is exactly
            // ".V000L1", which is removed to give "AB.5".
            Pattern p = Pattern.compile("(?i)\\.V(\\d+)L(\\d+)?[^\\(.*\\)]+");
            Matcher m = p.matcher(newVersion);
            if (m.find()) {
                String v = m.group();
                LogUtils.i(TAG, "<getNewShowVersion>" + version + " | " + v);
                if(!TextUtils.isEmpty(v)) {
                    if(v.equals(".V000L1")) {
                        version = version.replace(v,"");
                    }else{
                        // replace substitutes every occurrence of the matched text. replaceFirst
                        // drops only the leading dot inside the brackets.
                        version = version.replace(v, "(" + v.replaceFirst("\\.", "") + ")");
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "matcher version err:" + e.toString());
        }

        return fitRtlVersion(version);//判断是否为rtl，拼接rtl字符串
    }

    /**
     * 判断是否为rtl，拼接rtl字符串   such as 　RTL/LTR mark is added between version
     */
    private static String fitRtlVersion(String version) {
        if(CommonUtils.isRtl()) return '\u200E' + version + '\u200E';//左走和右走都添加LRM标示字符—\u200E
        return version;
    }
}
