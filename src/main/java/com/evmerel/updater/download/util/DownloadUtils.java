/*
 * Static helpers that the download flow uses to read and judge download state. They interpret
 * integer status codes for the fota and vgc packages, where this code treats 3 as finished, 2 as
 * needing a retry, 1 and 4 as the active states it tests, and -1 as none. They read status,
 * failure reason, error message and real URL from a result Bundle keyed by package type, and they
 * keep a few flags in preferences through PrefsUtils. The largest method decides whether an auto
 * download may start, combining stored versions, device and network conditions and a way value
 * derived from both packages.
 */
package com.evmerel.updater.download.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

public class DownloadUtils {
    private static final String TAG = "Updater/DownloadUtils";
    /**
     * Preference key for the success-callback flag; the three methods below set it to true, remove
     * it, and read it with a default of false.
     */
    private static final String DOWNLOAD_SUCCEED_CALLBACK = "download_succeed_callback";

    /**
     * True in three cases: both statuses are 3; fota is 3 and not hung while vgc is -1 or hung; or
     * the mirror of that with vgc. A null info counts as not hung. Example: fota 3 not hung with
     * vgc 2 not hung gives false, while fota 3 with vgc -1 gives true.
     */
    public static boolean isDownloadConflict(DownloadInfo fotaDownloadInfo, DownloadInfo vgcDownloadInfo, int fotaStatus, int vgcStatus) {
        boolean isFotaHanged = fotaDownloadInfo != null && fotaDownloadInfo.isDownloadHang(); // fota is downloadHang
        boolean isVgcHanged = vgcDownloadInfo != null && vgcDownloadInfo.isDownloadHang();
        return (fotaStatus == 3 && vgcStatus == 3)
            || (fotaStatus == 3 && !isFotaHanged && (vgcStatus == -1 || isVgcHanged))
            || (vgcStatus == 3 && !isVgcHanged && (fotaStatus == -1 || isFotaHanged));
    }

    /**
     * True when either package has status 2 and isDownloadHang is false for it; a hung package
     * with status 2 does not count, and a null info counts as not hung.
     */
    public static boolean needsRetryDownload(DownloadInfo fotaDownloadInfo, DownloadInfo vgcDownloadInfo, int fotaStatus, int vgcStatus) {
        boolean isFotaHanged = fotaDownloadInfo != null && fotaDownloadInfo.isDownloadHang(); // fota is downloadHang
        boolean isVgcHanged = vgcDownloadInfo != null && vgcDownloadInfo.isDownloadHang();
        return (fotaStatus == 2 && !isFotaHanged) || (vgcStatus == 2 && !isVgcHanged);
    }

    /**
     * The key is chosen by package type, and both agreement types share the generic status key; a
     * null bundle, an unrecognised type or a missing key gives -1.
     */
    public static int getDownloadStatus(Bundle bundle, String packageType) {
        if (bundle == null) return -1;
        // packageType must not be null, because a switch on a null String throws
        // NullPointerException; the same holds for the three lookups below.
        switch (packageType){
            case "ota_pacakge":
                return bundle.getInt("fotaStatus", -1);
            case "vgc_package":
                return bundle.getInt("vgcStatus", -1);
            case "user_agreement":
            case "privacy_agreement":
                return bundle.getInt("status", -1);
            default:
                return -1;
        }
    }

    /**
     * Same type-to-key mapping as getDownloadStatus, reading the failure reason; -1 when there is
     * nothing to read.
     */
    public static int getDownloadFailedReason(Bundle bundle, String packageType) {
        if (bundle == null) return -1;
        switch (packageType){
            case "ota_pacakge":
                return bundle.getInt("fota_dlf_reason", -1);
            case "vgc_package":
                return bundle.getInt("vgc_dlf_reason", -1);
            case "user_agreement":
            case "privacy_agreement":
                return bundle.getInt("download_failed_reason", -1);
            default:
                return -1;
        }
    }

    /**
     * Reads the error message for the package type; "unknown" comes back for a null bundle, an
     * unrecognised type, or a key that is missing or holds null.
     */
    public static String getDownloadErrorMsg(Bundle bundle, String packageType) {
        if (bundle == null) return "unknown";
        switch (packageType){
            case "ota_pacakge":
                return bundle.getString("fota_dle_msg", "unknown");
            case "vgc_package":
                return bundle.getString("vgc_dle_msg", "unknown");
            case "user_agreement":
            case "privacy_agreement":
                return bundle.getString("download_error_msg", "unknown");
            default:
                return "unknown";
        }
    }

    /**
     * Same mapping for the real download URL, with "unknown" in every case where nothing can be
     * read.
     */
    public static String getDownloadRealUrl(Bundle bundle, String packageType) {
        if (bundle == null) return "unknown";
        switch (packageType){
            case "ota_pacakge":
                return bundle.getString("fota_real_url", "unknown");
            case "vgc_package":
                return bundle.getString("vgc_real_url", "unknown");
            case "user_agreement":
            case "privacy_agreement":
                return bundle.getString("download_real_url", "unknown");
            default:
                return "unknown";
        }
    }

    public static void setDownloadSucceedCallback(Context context) {
        PrefsUtils.putBoolean(context, DOWNLOAD_SUCCEED_CALLBACK, true);
    }

    /**
     * Removing the key rather than writing false makes isDownloadSucceedCallback fall back to its
     * default of false.
     */
    public static void clearDownloadSucceedCallback(Context context) {
        PrefsUtils.removePrefs(context, DOWNLOAD_SUCCEED_CALLBACK);
    }

    public static boolean isDownloadSucceedCallback(Context context) {
        return PrefsUtils.getBoolean(context, DOWNLOAD_SUCCEED_CALLBACK, false);
    }

    /**
     * Decides whether an auto download may start for the given packages. It first refuses when
     * both packages are null or when both stored deleted versions equal the current ones. It then
     * gathers every device condition once and applies the rule set chosen by getAutoDownloadWay.
     * Between the stages it logs each check, ending with the decision, the way and the
     * base-condition summary.
     */
    public static boolean isAutoDownloadAllowed(Context context, UpdateInfo2 fotaPackage, UpdateInfo2 vgcPackage) {
        if (fotaPackage == null && vgcPackage == null) {
            LogUtils.i(TAG, "autoDownloadVerify: null");
            return false;
        }
        String delOtaVersion = PrefsUtils.getString(context, "ota_delete_download_version", "");
        String delVgcVersion = PrefsUtils.getString(context, "vgc_delete_download_version", "");
        String otaVersion = fotaPackage != null ? fotaPackage.getVersion() : "";
        String vgcVersion = vgcPackage != null ? vgcPackage.getVersion() : "";
        // A missing package and an unset deleted version are both the empty string; e.g. deleted
        // ota "X" with no stored vgc value blocks an offer of ota "X" without vgc.
        if (delOtaVersion.equals(otaVersion) && delVgcVersion.equals(vgcVersion)) {
            LogUtils.d(TAG, "No longer auto download cleared version");
            return false;
        }

        // All of these are evaluated whichever way is chosen, so way 4 still queries the switch,
        // network and hotspot state that it ignores.
        int autoDownloadWay = getAutoDownloadWay(fotaPackage, vgcPackage);
        boolean isExSdcardExist = CommonUtils.isSdcardMounted(context);
        boolean isNotWifiSpec = CommonUtils.isNotSpecialWifiHotspot(context);
        boolean isAutoDownloadBySwitch = CommonUtils.isAutoDownloadSwitchOn(context);
        ConstantsUtils.NetWorkType netWorkType = CommonUtils.getNetworkConnectType(context);
        boolean isUpdating = CommonUtils.isUpdating();
        long totalSize = CommonUtils.getTotalPackageLength(fotaPackage, vgcPackage);
        boolean isStorageEnough = CommonUtils.checkEnoughStorage(context, totalSize, false);
        String manualPauseVersionValue = PrefsUtils.getString(context, "manual_pause_version", "");
        // Spliced from the two versions alone, without a show version; an empty stored manual
        // pause version never counts as a match.
        String currentVersionValue = VersionUtils.getVersionSplice(fotaPackage != null ? fotaPackage.getVersion() : null, vgcPackage != null ? vgcPackage.getVersion() : null);
        boolean isInManualPauseVersion = !TextUtils.isEmpty(manualPauseVersionValue) && manualPauseVersionValue.equals(currentVersionValue);
        boolean alter = false;
        // Logged at the end in this fixed order: sdcard, not updating, storage, switch, WiFi, not
        // a special hotspot, not manually paused.
        String baseConditionsMsg = isExSdcardExist + "," + !isUpdating + "," + isStorageEnough + "," + isAutoDownloadBySwitch +
            "," + (netWorkType == ConstantsUtils.NetWorkType.WIFI) + "," + isNotWifiSpec + "," + !isInManualPauseVersion;
        String autoDownloadVersion;
        boolean isInLowPowerSave;
        boolean isEnoughBattery;
        boolean isAutoDownloadSatisfied;;
        // A way outside 1, 2, 4 and 5 matches no case, so alter stays false and auto download is
        // refused.
        switch (autoDownloadWay) {
            case 1:
                // Way 1 requires every base condition, then enough battery with a threshold
                // argument of 70 in power save type and 50 otherwise, then no new-version alert
                // dialog showing.
                alter = (isExSdcardExist && !isUpdating && isStorageEnough
                         && isAutoDownloadBySwitch && (netWorkType == ConstantsUtils.NetWorkType.WIFI)
                         && isNotWifiSpec && !isInManualPauseVersion);
                if (alter) {
                    isInLowPowerSave = CommonUtils.isPowerSaveType(context);
                    isEnoughBattery = CommonUtils.isBatterySatisfied(context,
                        isInLowPowerSave ? 70 : 50
                                                    , VgcCustomManager.getInstance().getDownloadBatteryBaseLimited());
                    LogUtils.i(TAG, "isBatterSatisfied:" + isEnoughBattery);
                    alter = isEnoughBattery;
                    if (alter) {
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        alter = !isNewVersionAlertDialogOnShow;
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                    }
                }
                break;
            case 2:
                // Way 2 applies the same three stages and thresholds as way 1.
                alter = (isExSdcardExist && !isUpdating && isStorageEnough
                         && isAutoDownloadBySwitch && (netWorkType == ConstantsUtils.NetWorkType.WIFI)
                         && isNotWifiSpec && !isInManualPauseVersion);
                if (alter) {
                    isEnoughBattery = CommonUtils.isBatterySatisfied(context, CommonUtils.isPowerSaveType(context) ? 70 : 50
                                                    , VgcCustomManager.getInstance().getDownloadBatteryBaseLimited());
                    LogUtils.i(TAG, "isBatterSatisfied:" + isEnoughBattery);
                    alter = isEnoughBattery;
                    if (alter) {
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        alter = !isNewVersionAlertDialogOnShow;
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                    }
                }
                break;
            case 4:
                // Way 4 needs only sdcard, not updating and enough storage before the assistant
                // check; that check needs the fota package, so a vgc-only offer is refused here.
                alter = (isExSdcardExist && !isUpdating && isStorageEnough);
                LogUtils.i(TAG, isExSdcardExist + "," + !isUpdating + "," + isStorageEnough);
                if (alter) {
                    isAutoDownloadSatisfied = fotaPackage != null && AssistantUtils.isAutoDownloadSatisfied(context, fotaPackage);
                    LogUtils.i(TAG, "autoDownloadSatisfied:" + isAutoDownloadSatisfied);
                    alter = isAutoDownloadSatisfied;
                    if (alter) {
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        alter = !isNewVersionAlertDialogOnShow;
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                    }
                }
                break;
            case 5:
                // Way 5 accepts the switch being on or the fota version equalling the version
                // saved by setAutoDownloadEnhancedVersion, and uses 30 as the battery threshold
                // regardless of power save.
                autoDownloadVersion = PrefsUtils.getString(context, "auto_download_version_enhanced_download", "");
                LogUtils.i(TAG, "autoDownloadVersion:" + autoDownloadVersion);
                boolean autoDownloadToSelected = false;
                if (fotaPackage != null) {
                    autoDownloadToSelected = autoDownloadVersion.equals(fotaPackage.getVersion());
                    LogUtils.i(TAG, "curVersion:" + fotaPackage.getVersion() + ",autoDownloadSelect: " + autoDownloadToSelected);
                }
                alter = (isExSdcardExist
                         && !isUpdating
                         && isStorageEnough
                         && (isAutoDownloadBySwitch || autoDownloadToSelected)
                         && (netWorkType == ConstantsUtils.NetWorkType.WIFI) && isNotWifiSpec && !isInManualPauseVersion);
                if (alter) {
                    isEnoughBattery = CommonUtils.isBatterySatisfied(context, 30, VgcCustomManager.getInstance().getDownloadBatteryBaseLimited());
                    LogUtils.i(TAG, "isBatterSatisfied:" + isEnoughBattery);
                    alter = isEnoughBattery;
                    if (alter) {
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        alter = !isNewVersionAlertDialogOnShow;
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                    }
                }
                break;
        }
        LogUtils.i(TAG, "autoDownload:" + alter + ", way:" + autoDownloadWay + " --- " + baseConditionsMsg);
        return alter;
    }

    /**
     * A missing package gives way -1. When the vgc way is below 3, including -1, the ota way wins
     * unless it is -1; otherwise the larger of the two wins. Examples: ota 1 with vgc 2 gives 1,
     * ota -1 with vgc 2 gives 2, ota 4 with vgc 5 gives 5, and ota 5 with vgc 4 gives 5.
     */
    private static int getAutoDownloadWay(UpdateInfo2 fotaPackage, UpdateInfo2 vgcPackage) {
        int autoDownloadOtaWay = fotaPackage != null ? fotaPackage.getWay() : -1;
        int autoDownloadVgcWay = vgcPackage != null ? vgcPackage.getWay() : -1;
        if (autoDownloadVgcWay < 3) {
            return autoDownloadOtaWay == -1 ? autoDownloadVgcWay : autoDownloadOtaWay;
        }
        return autoDownloadOtaWay <= autoDownloadVgcWay ? autoDownloadVgcWay : autoDownloadOtaWay;
    }

    public static boolean isAutoDownloadVersionArrived(Context context) {
        return PrefsUtils.getBoolean(context, "auto_download_version_arrived", false);
    }

    /**
     * Requires the is_download_in_manual_way flag first. The stored download_type then has to
     * match, by toString, one of the five manual types listed; its default, AUTO_DOWNLOAD, is not
     * one of them.
     */
    public static boolean isManualDownloadInProgress(Context context) {
        boolean manualDownLoadInprogress = false;
        boolean isDownloadInManualWay = PrefsUtils.getBoolean(context, "is_download_in_manual_way", false);
        if (!isDownloadInManualWay) {
            return false;
        }
        String downloadType = PrefsUtils.getString(context, "download_type", ConstantsUtils.DownloadType.AUTO_DOWNLOAD.toString());
        LogUtils.i("Updater/DownloadUtils", "dl type: " + downloadType);
        manualDownLoadInprogress = (ConstantsUtils.DownloadType.DIALOG_DOWNLOAD_AND_INSTALL.toString().equals(downloadType)
                                    || ConstantsUtils.DownloadType.NOTI_DOWNLOAD_AND_INSTALL.toString().equals(downloadType)
                                    || ConstantsUtils.DownloadType.NORMAL_MANUAL_DOWNLOAD.toString().equals(downloadType)
                                    || ConstantsUtils.DownloadType.ACTIVITY_RESUME_DOWNLOAD.toString().equals(downloadType)
                                    || ConstantsUtils.DownloadType.NOTI_RESUME_DOWNLOAD.toString().equals(downloadType));
        return manualDownLoadInprogress;
    }

    /**
     * Stores the trimmed version, or an empty string for null; way 5 compares the fota version
     * against this value exactly.
     */
    public static void setAutoDownloadEnhancedVersion(Context context, String autoDownloadVersion) {
        PrefsUtils.putString(context, "auto_download_version_enhanced_download", autoDownloadVersion != null ? autoDownloadVersion.trim() : "");
    }

    public static boolean isDownloadFinished(int downloadStatus) {
        return 3 == downloadStatus;
    }

    /**
     * Only -1 and 4 are rejected; every other value counts as valid, including codes not tested
     * elsewhere here.
     */
    public static boolean isValidDownloadStatus(int downloadStatus) {
        return downloadStatus != -1 && downloadStatus != 4;
    }

    /**
     * Status 1 counts only when its matching info is non-null, and either package alone is enough.
     */
    public static boolean isFirstTypeActive(DownloadInfo curDownloadInfo, DownloadInfo customDownInfo , int lastOtaStatus, int lastVgcStatus) {
        return (curDownloadInfo != null && lastOtaStatus == 1) || (customDownInfo != null && lastVgcStatus == 1);
    }

    /**
     * Same pairing as isFirstTypeActive, but for status 4.
     */
    public static boolean isFourthTypeActive(DownloadInfo fotaDownloadInfo, DownloadInfo vgcDownloadInfo, int fotaStatus, int vgcStatus) {
        return (fotaDownloadInfo != null && fotaStatus == 4)
            || (vgcDownloadInfo != null && vgcStatus == 4);
    }
}
