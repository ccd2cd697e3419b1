/*
 * Keeps per-type privacy consent in preferences and reports agreements to a content provider. A
 * type string is mapped by getPrivacyPrefKey, getPrivacyVersionCode and getTimezoneOffset to a
 * preference key, a required version code and a record type; consent counts as given only when the
 * stored int equals the required code. isPrivacyTermsAgreed also moves a closed-beta value from
 * the older trial key on read. recordPrivacyAgreement writes only when the queried package is
 * installed at a high enough version, and logs instead of throwing on errors.
 */
package com.evmerel.trialversion;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.icu.util.TimeZone;
import android.net.Uri;

import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;

public class PrivacyTermsHelper2 {

    private static final String TAG = "Updater/PrivacyTerms";//日志前缀

    //隐私授权信息SP的key
    private static final String TRIAL_VERSION_PRIVACY_TERMS_KEY = "trial_version_privacy_terms";   //测试版
    private static final String CLOSE_BETA_PRIVACY_TERMS_KEY = "close_beta_privacy_terms";         //封闭测试
    private static final String TRY_NEW_VERSION_PRIVACY_TERMS_KEY = "try_new_version_privacy_terms";   //尝鲜版

    /**
     * Target of every insert in recordPrivacyAgreement.
     */
    private static final Uri PROVIDER_URI = Uri.parse("content://com.vivo.abe.user.conset.record.provider");

    /**
     * 设置隐私授权信息
     *
     * @param context
     * @param type
     * @param agree
     */
    public static void setPrivacyAgreed(Context context, String type, boolean agree) {
        // Agreeing stores the required code and records it; refusing only deletes the key and
        // records nothing, unlike clearAndRecordPrivacyTerms.
        if (agree) {
            String key = getPrivacyPrefKey(type);
            PrefsUtils.putInt(context, key, getPrivacyVersionCode(type));
            recordPrivacyAgreement(context, getTimezoneOffset(type), getPrivacyVersionCode(type), true);
        } else {
            PrefsUtils.removePrefs(context, getPrivacyPrefKey(type));
        }
    }

    /**
     * 是否同意隐私声明
     *
     * @param context
     * @return
     */
    public static boolean isPrivacyTermsAgreed(Context context, String type) {
        String key = getPrivacyPrefKey(type);
        // -1 is the default for a missing key and never matches a required code.
        int oldVersion = -1;
        int newVersion = PrefsUtils.getInt(context, key, oldVersion);
        if (CLOSE_BETA_PRIVACY_TERMS_KEY.equals(key)) {
            // Example: a closed-beta type with no closed-beta key but a trial key holding 20220115
            // copies that value to the closed-beta key, deletes the trial key and returns true; a
            // trial value of 20210911 is moved too but returns false.
            if (newVersion == oldVersion) {
                oldVersion = PrefsUtils.getInt(context, TRIAL_VERSION_PRIVACY_TERMS_KEY, oldVersion);
                newVersion = oldVersion;
                // -1 here means neither key is set, so nothing is moved.
                if (oldVersion != -1) {
                    // 迁移隐私授权信息，从旧的trial_version_privacy_terms迁移到close_beta_privacy_terms
                    PrefsUtils.putInt(context, CLOSE_BETA_PRIVACY_TERMS_KEY, oldVersion);
                    PrefsUtils.removePrefs(context, TRIAL_VERSION_PRIVACY_TERMS_KEY);
                }
            }
        }
        LogUtils.i(TAG, "isPrivacyTermsAgreed: type:" + type + ", version:" + newVersion);
        return newVersion == getPrivacyVersionCode(type);
    }

    /**
     * 获取隐私授权信息SP的key
     *
     * @param type
     * @return
     */
    public static String getPrivacyPrefKey(String type) {
        // Unknown types, including null, fall back to the trial key; equals is called on the
        // literal so a null type does not throw.
        if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            return CLOSE_BETA_PRIVACY_TERMS_KEY;
        } else if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            return TRY_NEW_VERSION_PRIVACY_TERMS_KEY;
        } else {
            return TRIAL_VERSION_PRIVACY_TERMS_KEY;
        }
    }

    /**
     * 获取隐私授权信息对应的新版本号
     *
     * @param type
     * @return
     */
    public static int getPrivacyVersionCode(String type) {
        if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            return 20220115;
        } else if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            return 20220315;
        } else {
            // Any other type gets a code that depends on ConstantsUtils.ISEXPORT.
            return ConstantsUtils.ISEXPORT ? 20220115 : 20210911;
        }
    }

    /**
     * The result is stored by recordPrivacyAgreement in the record's type column.
     */
    public static String getTimezoneOffset(String type) {
        if ("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            //封闭测试隐私授权信息
            return "21600";
        } else if ("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS".equals(type)) {
            //尝鲜版隐私授权信息
            return "21600";
        } else {
            //测试版隐私授权信息
            if (ConstantsUtils.ISEXPORT) {
                return "21600";
            } else {
                return "21600";
            }
        }
    }

    /**
     * 设置Trial版隐私授权信息
     *
     * @param context
     * @param timezoneId 记录类型
     * @param versionCode 版本号
     * @param agree 是否同意隐私声明
     */
    public static void setTrialPrivacyAgreed(Context context, String timezoneId, int versionCode, boolean agree) {
        // Always writes the trial key with the caller's code, whatever type the consent belongs
        // to.
        if (agree) {
            PrefsUtils.putInt(context, TRIAL_VERSION_PRIVACY_TERMS_KEY, versionCode);
            recordPrivacyAgreement(context, timezoneId, versionCode, true);
        } else {
            PrefsUtils.removePrefs(context, TRIAL_VERSION_PRIVACY_TERMS_KEY);
        }
    }

    /**
     * 记录隐私授权信息
     *
     * @param context
     * @param timezoneId 记录类型
     * @param versionCode 版本号
     * @param agree 是否同意隐私声明
     */
    public static void recordPrivacyAgreement(Context context, String timezoneId, int versionCode, boolean agree) {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException if the package is absent; the catch below logs it and
            // nothing is recorded.
            PackageInfo packinfo = pm.getPackageInfo("com.vivo.abe", 0);
            int abeVersion = packinfo.versionCode;
            // Older versions get no record, only a log line.
            if (abeVersion >= 400905) {
                ContentResolver resolver = context.getContentResolver();
                String name = "com.evmerel.updater";
                Long timestamp = System.currentTimeMillis();
                // Short, non-daylight display name of the device's default zone.
                String timezoneName = TimeZone.getDefault().getDisplayName(false, 0); // 时区名称
                ContentValues values = new ContentValues();
                values.put("package_name", name);
                values.put("version", versionCode);
                values.put("timestamp", timestamp);
                values.put("type", timezoneId);
                values.put("timezone", timezoneName);
                values.put("agree", agree ? 1 : 0);
                values.put("state", 1);
                Uri url = resolver.insert(PROVIDER_URI, values);
                // A null URI means the insert failed; the row is retried once without the state
                // column, and the retry's result is not checked.
                if (url == null) {
                    LogUtils.i(TAG, "insert state error, remove");
                    values.remove("state");
                    resolver.insert(PROVIDER_URI, values);
                }
                LogUtils.i(TAG, "record");
            } else {
                LogUtils.i(TAG, "abeVersionCode:" + abeVersion);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "com.vivo.abe error :" + e.toString());
        }
    }

    /**
     * Trial版是否同意隐私声明
     *
     * @param context
     * @return
     */
    public static boolean isTrialPrivacyAgreed(Context context) {
        int version = PrefsUtils.getInt(context, TRIAL_VERSION_PRIVACY_TERMS_KEY, -1);
        // Accepts either of two stored values regardless of ConstantsUtils.ISEXPORT; a missing key
        // reads as -1 and returns false.
        return version == 20210911 || version == 1;
    }

    public static void clearAndRecordPrivacyTerms(Context context, String key, String timezoneId, int versionCode) {
        // Unlike setPrivacyAgreed with false, this records a refusal (agree 0) with the caller's
        // record type and code.
        PrefsUtils.removePrefs(context, key);
        recordPrivacyAgreement(context, timezoneId, versionCode, false);
    }
}
