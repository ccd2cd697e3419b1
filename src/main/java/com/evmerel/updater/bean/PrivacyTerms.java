package com.evmerel.updater.bean;

import android.text.TextUtils;

/**
 * One privacy-terms entry of the list carried in the OTA package (parsed with Gson), and of the
 * list of agreed terms kept in prefs. The version is either a plain number or
 * "REGION=number|DEFAULT=number|..." (see PrivacyTermsHelper.getPrivacyVerion).
 */
public class PrivacyTerms {

    // 声明该条款的应用包名
    private String packageName;
    // 应用 meta-data 中记录条款版本的键
    private String versionMetaDataKey;
    // 条款版本
    private String version;

    public String getPackageName() {
        return packageName;
    }

    public String getVersionMetaDataKey() {
        return versionMetaDataKey;
    }

    /**
     * Returned as stored, region form included; nothing in this class parses it.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Same app and same meta-data key, whatever the version.
     */
    public boolean isSameMetaDataKey(PrivacyTerms other) {
        // TextUtils.equals treats two nulls as equal, so entries with both fields null match each
        // other; a null other never matches.
        return other != null && TextUtils.equals(packageName, other.packageName)
                && TextUtils.equals(versionMetaDataKey, other.versionMetaDataKey);
    }

    @Override
    public String toString() {
        return "PrivacyTerms{packageName=" + packageName + ", versionMetaDataKey=" + versionMetaDataKey
                + ", version=" + version + "}";
    }
}
