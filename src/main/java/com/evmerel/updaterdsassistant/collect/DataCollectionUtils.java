/*
 * Static helpers for the updater's data-collection reporting. They build collection URLs and query
 * strings, keep saturating counters in a private preferences file and in Settings.Global, and read
 * and judge prov data from a content provider. The prov path starts at callAbeProvider, which
 * returns the provider's Bundle. That Bundle goes through parseProvChangeMap and getAbnormalCode
 * to getProvChangeState, which compares its diff with the one stored by saveDiff. Prov-check
 * times, counts and abnormal codes live in the same preferences file, so callers pair the writers
 * (recordProvCheck, saveDiff, saveProvAbnormal) with the matching readers.
 */
package com.evmerel.updaterdsassistant.collect;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.countrycode.CountryCodeCheckUtils;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.server.UpgradeServerAddress;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.UToolsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.host.HostResolver;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataCollectionUtils {
    private static final String TAG = "Updater/DsUtils";
    /**
     * Name of the preferences file that holds every counter and stored value this class keeps, so
     * keys such as u_diff and prov_check_times sit apart from other preferences.
     */
    private static final String COLLECTION_DATA_FILE = "collection_data";
    private static String cacheDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cache/UpdaterData";

    /**
     * Resolves the server host for the country code currently held in HttpUtils.COUNTRY_CODE;
     * getCollectionHost and replaceBasePath both start from this value.
     */
    public static String getBaseUrlForCountry() {
        String countryCode = HttpUtils.COUNTRY_CODE;
        String host = UpgradeServerAddress.getStHost(countryCode);
        return host;
    }

    /**
     * Uses the same Updater_DataCollectionEx_key that replaceBasePath passes to HostResolver,
     * applied to the country base host.
     */
    public static String getCollectionHost() {
        String baseURLForCountry = getBaseUrlForCountry();
        // The result ends with "/", so callers append a relative path with no leading slash. The
        // updater's server setting (persist.sys.u.server.addr in debug mode) stands in for it.
        return UToolsUtils.getServerAddress(baseURLForCountry, "", "Updater_DataCollectionEx_key");
    }

    /**
     * Only export builds rewrite the URL: every occurrence of the country base host is replaced by
     * the host HostResolver returns for the collection key. A null URL, or any URL in a non-export
     * build, comes back unchanged.
     */
    public static String replaceBasePath(String url) {
        if (url != null) {
            if (ConstantsUtils.ISEXPORT) {
                String baseURLForCountry = getBaseUrlForCountry();
                String dcBaseUrl = HostResolver.getInstance().getHost("Updater_DataCollectionEx_key", baseURLForCountry);
                url = url.replace(baseURLForCountry, dcBaseUrl);
            }
        }
        return url;
    }

    /**
     * Plain concatenation, e.g. the path report becomes the collection host followed by report.
     */
    public static String buildCollectionUrl(String url) {
        return getCollectionHost() + url;
    }

    public static String buildCollectionUrlWithContext(String url, Context context) {
        String collectionHost = getCollectionHost();
        return collectionHost + url;
    }

    /**
     * A single argument is taken as a ready query. An even number is read as key/value pairs
     * appended to getBaseUrlWithTarget, followed by statisticsVersion=4.6. Any other odd count, or
     * a null array, yields null. An empty array has even length, so it sends only the base URL and
     * statisticsVersion.
     */
    public static String buildParamsUrl(Context context, String... params) {
        String param = null;
        if (params != null) {
            if (params.length == 1) {
                param = params[0];
            } else if (params.length % 2 != 0) {
                return null;
            } else {
                String baseUrl = getBaseUrlWithTarget(context);
                // Steps by two so params[i] is a key and params[i + 1] its value, e.g.
                // ("a","1","b","2") appends the encoded a/1 pair and then the b/2 pair.
                for (int i = 0; i < params.length; i += 2) {
                    baseUrl += HttpUtils.getEncoderString(params[i], params[i + 1]);
                }
                baseUrl += HttpUtils.getEncoderString("statisticsVersion", "4.6");
                param = baseUrl;
            }
            // The whole query is encrypted as one value; export builds then append countrycode in
            // plain form after the encrypted part.
            String urlParams = SecurityUtils.encryptUrlParams(context, param);
            if (ConstantsUtils.ISEXPORT) {
                String countryRegion = VersionUtils.getCountryRegion();
                String encoderString = HttpUtils.getEncoderString("countrycode", countryRegion);
                urlParams += encoderString;
            }
            // A result carrying the EncryptException marker is sent after the unencrypted simple
            // params instead of being wrapped in jvq_param.
            if (urlParams == null || urlParams.contains("EncryptException")) {
                return  HttpUtils.getSimpleParams(context) + urlParams;
            }
            return "jvq_param=" + urlParams;
        }
        return null;
    }

    /**
     * Starts from HttpUtils.getBaseUrl and adds targetVersion only when DownloadInfoManager
     * reports an available update.
     */
    public static String getBaseUrlWithTarget(Context context) {
        UpdateInfo availableUpdate = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        String baseUrl = HttpUtils.getBaseUrl(context);
        if (availableUpdate != null) {
            baseUrl = HttpUtils.getEncoderString(baseUrl, "targetVersion", availableUpdate.getVersion());
        }
        return baseUrl;
    }

    public static String getCommonParams(Context context) {
        return buildCommonParams(context, true);
    }

    /**
     * hasImei adds a device identifier, snp on pads and imei otherwise; scy is added only on sales
     * models. All values are joined as key=value pairs with UTF-8 URL-encoded values.
     */
    public static String buildCommonParams(Context context, boolean hasImei) {
        Map<String, Object> map = new HashMap<>();
        map.put("dType", VersionUtils.getDeviceType());
        map.put("model", VersionUtils.getModelRo());
        if (hasImei) {
            if (APIVersionUtils.isPad()) {
                map.put("snp", VersionUtils.getSn());
            } else {
                map.put("imei", VersionUtils.getIMEI(context));
            }
        }
        map.put("version", VersionUtils.composeVersionString());
        map.put("swVer", VersionUtils.getSoftVersion());
        map.put("hwVer", VersionUtils.getHardwareVersion());
        map.put("cy", VersionUtils.getCountryRegion());
        map.put("cu", VersionUtils.getCustomizeComercial());
        map.put("vgcSwVer", VersionUtils.getVgcSoftVersion());
        map.put("vgcCu", VersionUtils.getVgcOrDevicePolicyCustomize(context));
        if (CountryCodeCheckUtils.isSalesModel()) {
            map.put("scy", CountryCodeCheckUtils.getSavedCountryCode(context));
        }
        map.put("occurTime", CommonUtils.getCurrentTime());
        map.put("nt", VersionUtils.getConnectionType(context));
        // HashMap has no fixed iteration order, so the order of pairs in the string is not fixed;
        // a null value is sent as the text null.
        try {
            StringBuilder sbBaseurl = new StringBuilder();
            Set<String> is = map.keySet();
            for (String strKey : is) {
                Object objVal = map.get(strKey);
                sbBaseurl.append("&").append(strKey).append("=").append(URLEncoder.encode(objVal == null ? "null" : String.valueOf(objVal), "UTF-8"));
            }
            // Each pair was written with a leading &, and the map is never empty, so dropping the
            // first character leaves dType=...&model=... and so on.
            return sbBaseurl.substring(1);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "get base common url excetpion " + e);
        }
        return null;
    }

    /**
     * Returns the last path segment with any query removed, e.g. a/b.zip?x=1 gives b.zip. A path
     * with no slash is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
     * Null input, or any exception, gives an empty string.
     */
    public static String getFileName(String filePath) {
        String strFileName = "";
        try {
            if (filePath != null) {
                if (filePath.contains("?")) {
                    filePath = filePath.split("[?]")[0];
                }
                strFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            } else {
                strFileName = "";
            }
        } catch (Exception e) {
            strFileName= "";
        }
       return strFileName;
    }

    /**
     * Starts from 0 when the key is absent; at Long.MAX_VALUE the counter stays put instead of
     * wrapping to a negative value.
     */
    public static void incrementPrefCounter(Context context, String key) {
        long count = PrefsUtils.getLong(context, key, 0,COLLECTION_DATA_FILE);
        if (count != Long.MAX_VALUE) {
            PrefsUtils.putLong(context, key, count + 1,COLLECTION_DATA_FILE);
        }
    }

    /**
     * Same saturating increment as incrementPrefCounter, but stored in Settings.Global; a null
     * context or empty key is ignored.
     */
    public static void incrementSettingsCounter(Context context, String key) {
        if(context == null || TextUtils.isEmpty(key)){
            return;
        }
        long count = Settings.Global.getLong(context.getContentResolver(), key, 0);
        if (count != Long.MAX_VALUE) {
            Settings.Global.putLong(context.getContentResolver(), key, count + 1);
        }
    }

    /**
     * Counts temperature pauses only for an OTA_FOTA package. State 3 feeds the install counters
     * and state 7 the verify counters. Extra _intelligent counters are added when the install
     * strategy is INSTALL_INTELLIGENT.
     */
    public static void reportAbPause(Context context, AbUpdateInfo abUpdateInfo) {
        if(abUpdateInfo == null || context == null){
            return;
        }
        String pkType = abUpdateInfo.getPackageType();
        int state = abUpdateInfo.getUpdateState();
        float progress = abUpdateInfo.getProgress();
        String installStrategy = abUpdateInfo.getInstallStrategy();
        boolean autopause = abUpdateInfo.isAutoResume();

        if (!BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(pkType)) {
            return;
        }
        // states 3 and 7 paused for reason 2 (temperature)
        if ((state == 3 || state == 7)
                && abUpdateInfo.getPauseReason() == 2) {
            // Progress is treated as a fraction, so 0.456 gives curProgress 45. The ratio from
            // computeTempRatio is cut to a whole number and scaled back, e.g. 37 gives per 0.37.
            int curProgress = (int) (progress * 100);
            float per = (int) InstallUtils.computeTempRatio(state, curProgress, false) / (float) 100;
            float lastPer = PrefsUtils.getFloat(context, "ab_pause_progress", 0f,COLLECTION_DATA_FILE);
            // per moves in steps of 0.01, so a difference above 0.005 means a different whole
            // percentage. Repeated reports of the same pause (0.37 twice) count once, while 0.37
            // then 0.38 counts again. The stored value starts at 0, so a first pause at 0% is not
            // counted.
            if (Math.abs(per - lastPer) > 0.005f) {
                if (state == 3) {
                    incrementSettingsCounter(context, "dc_ab_install_autopause_tempetatrue");
                    if (TextUtils.equals(installStrategy, BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString())){
                        incrementSettingsCounter(context, "dc_ab_install_autopause_tempetatrue_intelligent");
                    }
                    // When isAutoResume is false, the current temperature is written to
                    // ab_auto_pause_temp, replacing any earlier value.
                    if (!autopause) {
                        int temperature = InstallUtils.getCurrentTemperature();
                        Settings.Global.putInt(context.getContentResolver(), "ab_auto_pause_temp", temperature);
                    }
                } else {
                    incrementSettingsCounter(context, "dc_ab_verify_autopause_tempetatrue");
                    if (TextUtils.equals(installStrategy, BaseFrameUtils.InstallStrategy.INSTALL_INTELLIGENT.toString())){
                        incrementSettingsCounter(context, "dc_ab_verify_autopause_tempetatrue_intelligent");
                    }
                    if (!autopause) {
                        int temperature = InstallUtils.getCurrentTemperature();
                        Settings.Global.putInt(context.getContentResolver(), "ab_auto_pause_temp", temperature);
                    }
                }
                // Saved only after counting, so the next call compares against the percentage just
                // counted.
                PrefsUtils.putFloat(context, "ab_pause_progress", per,COLLECTION_DATA_FILE);
            }
        }
    }



    /**
     * 根据Bundle从Abe 获取prov.
     */
    public static String getProvFromBundle(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString("u_prov");
        }
        return null;
    }

    /**
     * 将离线状态和 prov 写入 abe provider.
     */
    public static void putProvInDb(Context context, String statusStr, String provInfo) {
        // Only the status text decides what is written. "offline" in any letter case stores
        // u_offline 1 with the given prov. Any other non-empty status stores u_offline 0 and
        // clears prov to an empty string. A null or empty status writes nothing.
        try {
            if ("offline".equalsIgnoreCase(statusStr)) {
                Bundle bundle = new Bundle();
                bundle.putInt("u_offline", 1 /*离线*/);
                bundle.putString("u_prov", provInfo);
                DataCollectionUtils.callAbeProvider(context, null, "put", bundle);
            } else if (!TextUtils.isEmpty(statusStr)) {
                Bundle bundle = new Bundle();
                bundle.putInt("u_offline", 0 /*在线*/);
                bundle.putString("u_prov", "");
                DataCollectionUtils.callAbeProvider(context, null, "put", bundle);
            }
        } catch (Exception e) {
            LogUtils.d(TAG,"putProvInDb excepiton "+ e.getMessage());
        }
    }

    /**
     * 从abe provider 获取结果
     */
    public static Bundle callAbeProvider(Context context, String type, String arg, Bundle extras) {
        Bundle bundle = null;
        ContentProviderClient client = null;
        try {
            // acquireUnstableContentProviderClient returns null when no provider matches the
            // authority, which leaves the result null. With an unstable client, the provider's
            // process dying shows up here as an exception, which the catch turns into a null
            // result.
            Uri uri = Uri.parse("content://com.vivo.abe.configlist.provider");
            // ContentProviderClient.call takes the method name first, so a null type is sent as
            // the empty method name.
            if (type == null)
                type = "";
            client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (client != null)
                bundle = client.call(type, arg, extras);
        } catch (Exception e) {
            LogUtils.d(TAG, "getAbeProviderBundle ***" + type + "*** exception:" + e.toString());
        } finally {
            // Closing in finally releases the client on both success and failure.
            if (client != null)
                client.close();
        }
        LogUtils.d(TAG, "getAbeProviderBundle: " + bundle);
        return bundle;
    }


    /**
     * 判断是否需要刷新 prov.
     */
    public static boolean needProvCheck(Bundle bundle) {
        // In India a check is needed only when the Bundle is not online and carries no prov;
        // elsewhere an empty or missing prov alone is enough. isOnline reads a missing u_offline
        // as 0, so such a Bundle counts as online. A null Bundle needs a check in either case.
        if (RegionUtils.isIndia()) {
            return !isOnline(bundle) && TextUtils.isEmpty(getProvFromBundle(bundle));
        }
        return TextUtils.isEmpty(getProvFromBundle(bundle));
    }

    public static long getLastProvCheckTime(Context context) {
        return PrefsUtils.getLong(context, "time_last_prov_check", 0,COLLECTION_DATA_FILE);
    }

    public static long getProvCheckTimes(Context context) {
        return PrefsUtils.getLong(context, "prov_check_times", 0,COLLECTION_DATA_FILE);
    }

    /**
     * Stamps the current time and adds one to the stored check count read through
     * getProvCheckTimes.
     */
    public static void recordProvCheck(Context context) {
        PrefsUtils.putLong(context, "time_last_prov_check", System.currentTimeMillis(), COLLECTION_DATA_FILE);
        PrefsUtils.putLong(context, "prov_check_times", getProvCheckTimes(context) + 1, COLLECTION_DATA_FILE);
    }

    /**
     * These map getters return an empty string for a null map but null for a missing key, e.g. for
     * a map that holds only abnormal.
     */
    public static String getCount(Map<String, String> map) {
        if (map != null) {
            return map.get("count");
        }
        return "";
    }

    public static String getCountLast(Map<String, String> map) {
        if (map != null) {
            return map.get("count_last");
        }
        return "";
    }

    public static String getProvFromMap(Map<String, String> map) {
        if (map != null) {
            return map.get("prov");
        }
        return "";
    }

    public static String getProvLast(Map<String, String> map) {
        if (map != null) {
            return map.get("prov_last");
        }
        return "";
    }

    /**
     * Returns -1 when prov_ch_flag is not 1 or nothing is wrong. Returns 2 when getAbnormalCode
     * reports any code, such as offline without prov or a malformed prov_ch_str. Returns 1 when
     * the reported diff crosses a window above the stored one. The abnormal check wins over the
     * diff check.
     */
    public static int getProvChangeState(Context context, Bundle bundle) {
        if (!hasProvChangeFlag(bundle)) {
            return -1;
        }
        int abnormalCode = getAbnormalCode(context, bundle);
        if (abnormalCode > 0) {
            return 2;
        }
        long diff = getProvChangeDiff(bundle);
        // The stored diff defaults to -1 until saveDiff runs, so a first diff of 1 to 3 already
        // counts as abnormal.
        long rDiff = getStoredDiff(context);
        if (isDiffAbnormal(diff, rDiff)) {
            return 1;
        }
        return -1;
    }

    private static boolean hasProvChangeFlag(Bundle bundle) {
        return bundle != null && 1 == bundle.getInt("prov_ch_flag", 0);
    }

    /**
     *  Abe key prov_ch_str value str,str,str,str
     */
    public static Map<String, String> parseProvChangeMap(Context context, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String encrypt = bundle.getString("prov_ch_str");
        Map<String, String> result = new HashMap<>();
        // A missing or empty prov_ch_str, or a null decryption result, leaves the map empty rather
        // than null.
        if (!TextUtils.isEmpty(encrypt)) {
            String param = SecurityUtils.aesDecryptByFixed(context, encrypt);
            if (param == null) {
                LogUtils.d(TAG, "prov null");
                return result;
            }
            // String.split drops trailing empty fields, so 5,a,, yields two parts and is marked
            // abnormal. Fewer than four parts give 2, more than four give 3.
            String[] split = param.split(",");
            if (split.length == 4) {
                result.put("count", split[0]);
                result.put("prov", split[1]);
                result.put("count_last", split[2]);
                result.put("prov_last", split[3]);
                LogUtils.d(TAG, "temp4");
            } else {
                String str = "3";
                if (split.length < 4) {
                    str = "2";
                }
                result.put("abnormal", str);
                LogUtils.d(TAG, "abnormal");
            }

        }
        return result;
    }

    public static long getProvChangeDiff(Bundle bundle) {
        // -1 marks a failed read such as a null Bundle, while a Bundle without prov_ch_diff gives
        // 0.
        long result = -1;
        try {
            result = bundle.getLong("prov_ch_diff", 0);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The diff counts as abnormal only when it lies in one of the windows 1-3, 7-9, 15-17, 31-33
     * or 61-63 and the stored diff is below that window's start. E.g. diff 8 with rDiff 5 is
     * abnormal, but diff 8 with rDiff 7, or diff 5 in no window, is not.
     */
    private static boolean isDiffAbnormal(long diff, long rDiff) {
        LogUtils.d(TAG, "diff=" + diff + ", rDiff=" + rDiff);
        if (diff != rDiff && diff > rDiff) {
            if (diff >= 1 && diff <= 3) {
                return rDiff < 1;
            } else if (diff >= 7 && diff <= 9) {
                return rDiff < 7;
            } else if (diff >= 15 && diff <= 17) {
                return rDiff < 15;
            } else if (diff >= 31 && diff <= 33) {
                return rDiff < 31;
            } else if (diff >= 61 && diff <= 63 && rDiff < 61) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOnline(Bundle bundle) {
        return bundle != null && bundle.getInt("u_offline") == 0;
    }

    /**
     * Offline (u_offline 1) with an empty u_prov gives 1 before the map is consulted; otherwise
     * the map's abnormal value (2 or 3) is returned. A map without abnormal makes parsing the null
     * value throw, which the empty catch turns into 0.
     */
    public static int getAbnormalCode(Context context, Bundle bundle) {
        int code = 0;
        Map<String, String> map = parseProvChangeMap(context, bundle);
        if (bundle == null) {
            return code;
        }
        try {
            if (1 == bundle.getInt("u_offline")) {
                String prov = bundle.getString("u_prov");
                if (TextUtils.isEmpty(prov)) {
                     return 1;
                }
            }
            if (map != null) {
                String abnormal = map.get("abnormal");
                code = Integer.valueOf(abnormal);
            }
        } catch (Exception e) {

        }
        return code;
    }

    private static long getStoredDiff(Context context) {
        return PrefsUtils.getLong(context, "u_diff", -1,COLLECTION_DATA_FILE);
    }

    /**
     * Stores the diff that later getProvChangeState calls compare against.
     */
    public static void saveDiff(Context context, long diff) {
        PrefsUtils.putLong(context, "u_diff", diff,COLLECTION_DATA_FILE);
    }

    /**
     * 1001 is a sentinel. When the key is absent, the read fails, or the rate exceeds 1000, an
     * empty string is returned; otherwise the float's text, e.g. 98.5 gives "98.5".
     */
    public static String getSuccessRate(Bundle bundle) {
        float result = 1001;
        try {
            result = bundle.getFloat("prov_success_rate", 1001);
        } catch (Exception e) {
            LogUtils.d(TAG, "u diff "+e.getMessage());
        }
        if (result > 1000) {
            return "";
        }
        return String.valueOf(result);
    }

    public static int getProvAbnormal(Context context) {
        return PrefsUtils.getInt(context, "prov_abnormal", 0,COLLECTION_DATA_FILE);
    }

    public static void saveProvAbnormal(Context context, int code) {
        PrefsUtils.putInt(context, "prov_abnormal", code,COLLECTION_DATA_FILE);
    }

    /**
     * True for a non-tier export build, for a tier device whose ROM is not over 2.1, or whenever
     * the system setting user_experience_improve_plan is 1. That setting defaults to 0 when
     * absent.
     */
    public static boolean shouldExportCollection(Context context) {

        if ((!APIVersionUtils.isTier() && ConstantsUtils.ISEXPORT )
                || (APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(2.1f))
                || Settings.System.getInt(context.getContentResolver(),"user_experience_improve_plan",0) == 1 ) {
           return true;
        }
        return false;
    }

    public static String getVerityMode() {
        return VersionUtils.get("ro.boot.veritymode");
    }


    /**
     * A LOCAL package type maps to INSTALL_LOCAL whatever the method. Otherwise UPDATE_NOW_COUNT,
     * UPDATE_NOW_DIALOG, UPDATE_NOW_NOTI and UPDATE_NOW_ACTIVITY map to INSTALL_DIRECT, and
     * unlisted methods to UNKNOWN. updateMethod must not be null unless type is LOCAL, since a
     * switch on null throws NullPointerException.
     */
    public static String getUpdateStrategy(String type,BaseFrameUtils.UpdateMethod updateMethod) {

        if (BaseFrameUtils.PackageType.LOCAL.toString().equals(type)) {
           return BaseFrameUtils.UpdateStrategy.INSTALL_LOCAL.toString();
        }
        switch (updateMethod) {
            case UPDATE_ASSISENT:
                return BaseFrameUtils.UpdateStrategy.INSTALL_SILENT.toString();
            case UPDATE_INTELLIGENT:
                return BaseFrameUtils.UpdateStrategy.INSTALL_INTELLIGENT.toString();
            case UPDATE_NOW_COUNT:
            case UPDATE_NOW_DIALOG:
            case UPDATE_NOW_NOTI:
                return BaseFrameUtils.UpdateStrategy.INSTALL_DIRECT.toString();

            case UPDATE_NOW_ACTIVITY:
                return BaseFrameUtils.UpdateStrategy.INSTALL_DIRECT.toString();
            case UPDATE_DIRECT_ACTIVITY:
                return BaseFrameUtils.UpdateStrategy.INSTALL_NORMAL.toString();

            case UPDATE_SHUTDOWN:
                return BaseFrameUtils.UpdateStrategy.INSTALL_SHUTDOWN.toString();

        }
        return "UNKNOWN";
    }

    /**
     * Always includes pkType from getCallerSrc. Version, state and progress are added only when
     * the queried update info exists and its package type equals that caller source, so a report
     * never mixes in details of a different package.
     */
    public static String buildInstallStatusParams(Context context){
        AbUpdateManager abUpdateManager = AbUpdateManager.getInstance(context);
        AbUpdateInfo abUpdateInfo = abUpdateManager.queryAbUpdateInfo();
        String pkType = abUpdateManager.getCallerSrc();
        StringBuilder params = new StringBuilder();
        params.append(HttpUtils.getEncoderString("pkType", pkType));
        if (abUpdateInfo != null && abUpdateInfo.getPackageType().equals(pkType)) {
            params.append(HttpUtils.getEncoderString("install_version", abUpdateInfo.getFotaVersion()));
            params.append(HttpUtils.getEncoderString("install_status", abUpdateInfo.getUpdateState()));
            params.append(HttpUtils.getEncoderString("install_progress", abUpdateInfo.getProgress()));
        }
        return params.toString();
    }
}
