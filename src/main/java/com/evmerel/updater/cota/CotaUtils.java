/*
 * Static helpers that read system properties, a global setting and a preference describing the
 * current package state, and that build the URL and encrypted body for CotaStandardCheckTask.
 * CotaView reads the name, version, size and copy version to decide what to show. The strategy and
 * the task read and write the standard through getCotaStandard and setCotaStandard.
 */
package com.evmerel.updater.cota;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;

public class CotaUtils {
    private static final String TAG = "Updater/CotaUtils";

    public static boolean isCotaEnabled() {
        // Defaults to "0" when unset, so only an explicit "1" enables the feature.
        return "1".equals(VersionUtils.get("ro.vivo.cota.enable", "0"));
    }

    public static String getCotaStatus() {
        return VersionUtils.get("persist.vivo.cota.status");
    }

    public static boolean shouldShowNotice(Context context){
        boolean show = "1".equals(VersionUtils.get("persist.vivo.cota.notice.display"));
        // The flag is written at boot by CotaStandardStrategy when the mount property is "1". The
        // first call after that clears it and returns false, and later calls go by the display
        // property.
        if ("1".equals(PrefsUtils.getString(context, "cota_mounted", ""))) {
            PrefsUtils.removePrefs(context, "cota_mounted");
            return false;
        } else {
            return show;
        }
    }

    public static String getCotaName() {
        return VersionUtils.get("persist.vivo.cota_name", "COTA");
    }

    public static String getCotaVersion() {
        return VersionUtils.get("persist.vivo.cota_version");
    }

    public static String getCotaCurrentVersion() {
        String status = getCotaStatus();
        LogUtils.i(TAG, "getCotaCurrentVersion cotaStatus = " + status);
        // Any status other than "1", including unset, means there is no current version.
        if (!"1".equals(status)) {
            return null;
        }

        String roVersion = VersionUtils.get("ro.cota.product.version");
        if (!TextUtils.isEmpty(roVersion)) {
            try {
                LogUtils.i(TAG, "getCotaCurrentVersion ro.version = " + roVersion);
                // Keeps the text after the last dash, so "a-b-3" gives "3". Without a dash,
                // lastIndexOf returns -1 and the whole string is kept.
                return roVersion.substring(roVersion.lastIndexOf("-") + 1);
            } catch (Exception e) {
                LogUtils.e(TAG, "catch cota ro.version error e: " + e.getMessage());
            }
        }

        // Used when the read-only version property is empty.
        String version = VersionUtils.get("persist.vivo.cota.package.version");

        LogUtils.i(TAG, "getCotaCurrentVersion version = " + version);
        return version;
    }

    public static String getCotaSize() {
        String size = VersionUtils.get("persist.vivo.cota_size");
        if (TextUtils.isEmpty(size)) {
            return null;
        }

        try {
            // A non-numeric size string falls into the catch and yields null, just as an empty one
            // does.
            return CommonUtils.getPackageSize(Long.parseLong(size));
        } catch (NumberFormatException e) {
            LogUtils.e(TAG, "getCotaSize size transact exception");
        }

        return null;
    }

    public static String getCopyVersion(Context context) {
        // Holds the version last acknowledged by a tap in CotaView; comparing it with
        // getCotaVersion drives the red dot.
        return Settings.Global.getString(context.getContentResolver(),
                "persist.vivo.cota_version_copy_by_system_update");
    }

    public static String getCotaStandard() {
        String onLineCust1 = VersionUtils.get("persist.vivo.cota.cust1");
        String onLineCust2 = VersionUtils.get("persist.vivo.cota.cust2");
        LogUtils.i(TAG, "getCotaStandard onLineCust1 = " + onLineCust1 + "; onLineCust2 = " + onLineCust2);
        String cotaStandard;
        // cust1 wins over cust2, and null is returned only when both are empty.
        if (TextUtils.isEmpty(onLineCust1)) {
            if (TextUtils.isEmpty(onLineCust2)) {
                cotaStandard = null;
            } else {
                cotaStandard = onLineCust2;
            }
        } else {
            cotaStandard = onLineCust1;
        }
        return cotaStandard;
    }

    public static void setCotaStandard(String vgcCu) {
        try {
            // Writes only cust2, so a non-empty cust1 still takes precedence in getCotaStandard. A
            // failed write is logged and otherwise ignored.
            CommonUtils.setProperty("persist.vivo.cota.cust2", vgcCu);
        } catch (Exception e) {
            LogUtils.e(TAG, "setCotaStandard failed e = " + e.getMessage());
        }
    }

    public static String getActivateUrl(Context context) {
        return HttpUtils.getServerAddress("vgc/cota/activate", context);
    }

    public static String buildEncryptedParams(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(HttpUtils.getEncoderString("model", VersionUtils.getModelRo()));
        sb.append(HttpUtils.getEncoderString("hardware", VersionUtils.getHardwareVersion()));
        sb.append(HttpUtils.getEncoderString("cy", VersionUtils.getCountryRegion()));
        sb.append(HttpUtils.getEncoderString("imei", VersionUtils.getIMEI(context)));
        if (APIVersionUtils.isPad()) {
            sb.append(HttpUtils.getEncoderString("snp", VersionUtils.getSn()));
            sb.append(HttpUtils.getEncoderString("dType", VersionUtils.getDeviceType()));
        }
        // substring(1) drops the first character of the joined fields before encryption. Pads
        // append two extra fields.
        return "jvq_param=" + SecurityUtils.encryptUrlParams(context, sb.substring(1, sb.length()));
    }

}
