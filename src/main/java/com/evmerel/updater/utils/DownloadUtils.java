/*
 * Static helpers that turn the integer download statuses of the OTA and VGC packages into combined
 * answers such as succeeded, running, started, failed or paused. A package marked as hung through
 * its DownloadInfo can be overridden by the other package. They also read per-package status,
 * failure reason, error message and real URL out of a Bundle by package name. They keep a one-shot
 * "success already reported" preference flag. They decide whether automatic download may begin
 * from storage, network, battery, preference and dialog state, choosing the rule set by the
 * packages' way value.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.a.b.a;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.remote.download.DownloadInfo;

public class DownloadUtils {
    private static final String TAG = "Updater/DownloadUtils";

    /**
     * 判断下载是否成功,即OTA包下载成功或者VGC包下载成功
     * 状态值: -1 未开始, 1 下载中, 2 暂停, 3 成功, 4 失败
     */
    public static boolean isDownloadSucceed(DownloadInfo otaInfo, DownloadInfo vgcInfo, int otaStatus, int vgcStatus) {
        // A null DownloadInfo counts as not hung, so a missing package never blocks success
        // through the hang checks.
        boolean otaHang = otaInfo != null && otaInfo.isDownloadHang();
        boolean vgcHang = vgcInfo != null && vgcInfo.isDownloadHang();
        // Either both packages are at 3, or one is at 3 and not hung while the other has not
        // started or is hung. For example, ota=3 and vgc=-1 with ota not hung gives true, but
        // ota=3 and vgc=1 gives false because VGC is still running.
        boolean result = (otaStatus == 3
                && vgcStatus == 3)
                || (otaStatus == 3 && !otaHang && (vgcStatus == -1 || vgcHang))
                || (vgcStatus == 3 && !vgcHang && (otaStatus == -1 || otaHang));
        return result;
    }

    /**
     * 单个下载状态是否为成功
     */
    public static boolean isDownloadSucceed(int status) {
        return 3 == status;
    }

    /**
     * 判断下载是否正在下载，即OTA正在下载或者VGC正在下载
     */
    public static boolean isDownloadRunning(DownloadInfo otaInfo, DownloadInfo vgcInfo, int otaStatus, int vgcStatus) {
        // A status of 1 counts only when its DownloadInfo is non-null, so passing null info with
        // status 1 gives false for that side.
        return (otaInfo != null && otaStatus == 1)
                || (vgcInfo != null && vgcStatus == 1);
    }

    /**
     * 判断下载是否开始
     */
    public static boolean isDownloadStarted(int status) {
        // Any value other than -1 and 4 counts as started, so running (1), paused (2) and
        // succeeded (3) all return true.
        return status != -1 && status != 4;
    }

    /**
     * Unlike isDownloadSucceed, this needs both infos non-null, neither hung, and both statuses
     * outside -1 and 4. For example, an OTA-only update with a null vgcInfo always returns false
     * here.
     */
    public static boolean isDownloadStart(DownloadInfo otaInfo, DownloadInfo vgcInfo, int otaStatus, int vgcStatus) {
        boolean otaHang = otaInfo != null && otaInfo.isDownloadHang();
        boolean vgcHang = vgcInfo != null && vgcInfo.isDownloadHang();
        boolean result = (!otaHang && !vgcHang) && (otaInfo != null && otaStatus != -1 && otaStatus != 4)
                && (vgcInfo != null && vgcStatus != -1 && vgcStatus != 4);
        return result;
    }

    /**
     * 是否下载失败
     */
    public static boolean isDownloadFailed(DownloadInfo otaInfo, DownloadInfo vgcInfo, int otaStatus, int vgcStatus) {
        // True as soon as either side that has a non-null DownloadInfo reports 4, even if the
        // other side is still running or done.
        return (otaInfo != null && otaStatus == 4)
                || (vgcInfo != null && vgcStatus == 4);
    }

    /**
     * 判断下载是否暂停
     */
    public static boolean isDownloadPaused(DownloadInfo otaInfo, DownloadInfo vgcInfo, int otaStatus, int vgcStatus) {
        boolean otaHang = otaInfo != null && otaInfo.isDownloadHang();
        boolean vgcHang = vgcInfo != null && vgcInfo.isDownloadHang();
        // A hung package at status 2 is not reported as paused. With a null info the hang flag is
        // false, so status 2 alone decides for that side.
        return (otaStatus == 2 && !otaHang)
                || (vgcStatus == 2 && !vgcHang);
    }

    /**
     * Each package name maps to its own Bundle key, and both agreement names share one key. A null
     * bundle or an unknown name yields -1, the "not started" value. Switching on a null
     * packageName throws NullPointerException when the bundle is non-null.
     */
    public static int getDownloadStatus(Bundle bundle, String packageName) {
        int status = -1;
        if (bundle != null) {
            switch (packageName) {
                case "ota_pacakge":
                    status = bundle.getInt("fotaStatus", -1);
                    break;
                case "vgc_package":
                    status = bundle.getInt("vgcStatus", -1);
                    break;
                case "user_agreement":
                case "privacy_agreement":
                    status = bundle.getInt("status", -1);
                    break;
                default:
                    break;
            }
        }

        return status;
    }

    /**
     * Same name-to-key mapping as getDownloadStatus. -1 is returned when the bundle is null, the
     * name is unknown or the key is absent.
     */
    public static int getDownloadFailedReason(Bundle bundle, String packageName) {
        int reason = -1;
        if (bundle != null) {
            switch (packageName) {
                case "ota_pacakge":
                    reason = bundle.getInt("fota_dlf_reason", -1);
                    break;
                case "vgc_package":
                    reason = bundle.getInt("vgc_dlf_reason", -1);
                    break;
                case "user_agreement":
                case "privacy_agreement":
                    reason = bundle.getInt("download_failed_reason", -1);
                    break;
                default:
                    break;
            }
        }

        return reason;
    }

    /**
     * Falls back to "unknown" in the same three cases as the other Bundle readers, so callers can
     * log the result without a null check.
     */
    public static String getDownloadErrorMsg(Bundle bundle,String packageName){
        String msg = "unknown";
        if(null != bundle){
            switch (packageName){
                case "ota_pacakge":
                    msg = bundle.getString("fota_dle_msg","unknown");
                    break;
                case "vgc_package":
                    msg = bundle.getString("vgc_dle_msg","unknown");
                    break;
                case "user_agreement":
                case "privacy_agreement":
                    msg = bundle.getString("download_error_msg","unknown");
                    break;
                default:
                    break;
            }
        }
        return msg;
    }

    /**
     * Same mapping and "unknown" fallback as getDownloadErrorMsg, using the per-package real URL
     * keys.
     */
    public static String getRealDownloadUrl(Bundle bundle, String packageName) {
        String url = "unknown";
        if (null != bundle) {
            switch (packageName) {
                case "ota_pacakge":
                    url = bundle.getString("fota_real_url", "unknown");
                    break;
                case "vgc_package":
                    url = bundle.getString("vgc_real_url", "unknown");
                    break;
                case "user_agreement":
                case "privacy_agreement":
                    url = bundle.getString("download_real_url", "unknown");
                    break;
                default:
                    break;
            }
        }
        return url;
    }

    /**
     * 标记下载成功后只回调一次
     */
    public static void setDownloadSucceedCallbackFlag(Context context) {
        // Shares one preference key with clearDownloadSucceedCallbackFlag and
        // isDownloadSucceedAlreadyCallback. After a clear, the query falls back to its default of
        // false.
        PrefsUtils.putBoolean(context, "download_succeed_callback", true);
    }

    /**
     * 清除下载成功后只回调一次逻辑的标记
     */
    public static void clearDownloadSucceedCallbackFlag(Context context) {
        PrefsUtils.removePrefs(context, "download_succeed_callback");
    }

    /**
     * 下载成功后是否已经回调
     */
    public static boolean isDownloadSucceedAlreadyCallback(Context context) {
        return PrefsUtils.getBoolean(context, "download_succeed_callback", false);
    }

    /**
     * 判断是否满足自动下载条件
     */
    public static boolean autoDownloadVerify(Context context, UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo) {

        // Returns before any device state is read when neither package exists.
        if (updateInfo == null && vgcUpdateInfo == null) {
            LogUtils.i(TAG, "autoDownloadVerify: null");
            return false;
        }
        boolean result = false;
        // The way value picks the rule set below. Ways 1, 2, 4 and 5 have rules, and any other
        // value leaves result false.
        int type = getUpdateInfoWay(updateInfo, vgcUpdateInfo);
        boolean isSdcardMounted = CommonUtils.isSdcardMounted(context);
        boolean isNotSpecialWifiHotspot = CommonUtils.isNotSpecialWifiHotspot(context);
        boolean autoDownloadSwithcOn = CommonUtils.isAutoDownloadSwitchOn(context);
        ConstantsUtils.NetWorkType type2 = CommonUtils.getNetworkConnectType(context);
        boolean isNotUpdating = !CommonUtils.isUpdating();
        long totalPkgSize = CommonUtils.getTotalPackageLength(updateInfo, vgcUpdateInfo);
        boolean hasEnoughSpace = CommonUtils.checkEnoughStorage(context, totalPkgSize, false);
        String userManualPauesVersion = PrefsUtils.getString(context, "manual_pause_version", "");
        String versionSplice = VersionUtils.getVersionSplice(updateInfo != null ? updateInfo.getVersion() : null, vgcUpdateInfo != null ? vgcUpdateInfo.getVersion() : null);
        boolean isManualPause = false;
        // A manual pause applies only when a non-empty stored version equals the spliced version
        // of the current OTA/VGC pair, so a newer package clears the pause in effect.
        if (!TextUtils.isEmpty(userManualPauesVersion) && userManualPauesVersion.equals(versionSplice)) {
            isManualPause = true;
        }
        // Built only for the final log line, in the order sdcard, not updating, space, switch,
        // WIFI, not special hotspot, not manually paused.
        String value = isSdcardMounted + "," + isNotUpdating + "," +
                hasEnoughSpace + "," + autoDownloadSwithcOn + "," +
                (type2 == ConstantsUtils.NetWorkType.WIFI) + "," +
                isNotSpecialWifiHotspot + "," + !isManualPause;
        switch (type) {
            case 1:
            case 2:
                // Ways 1 and 2 need every condition at once: storage mounted, no update in
                // progress, enough space, switch on, WIFI, no special hotspot and no manual pause.
                result = isSdcardMounted && isNotUpdating && hasEnoughSpace
                        && autoDownloadSwithcOn && type2 == ConstantsUtils.NetWorkType.WIFI && isNotSpecialWifiHotspot && !isManualPause;
                if (result) {
                    // The battery threshold is 70 in power-save mode and 50 otherwise. Battery and
                    // then the dialog are checked only after the cheaper conditions pass.
                    int powerSaveMode = CommonUtils.isPowerSaveType(context) ? 70 : 50;
                    result = result && CommonUtils.isBatterySatisfied(context, powerSaveMode, a.a().e());
                    LogUtils.i(TAG, "isBatterSatisfied:" + result);
                    if (result) {
                        // An open new-version alert dialog blocks automatic download so it does
                        // not run under a prompt the user is viewing.
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                        result = result && !isNewVersionAlertDialogOnShow;
                    }
                }
                break;
            case 4:
                // Way 4 ignores the switch, network type and manual pause, and relies on the
                // assistant check instead. A null updateInfo makes that check false.
                result = isSdcardMounted && isNotUpdating && hasEnoughSpace;
                LogUtils.i(TAG, isSdcardMounted + "," + isNotUpdating + "," + hasEnoughSpace);
                if (result) {
                    boolean autoDownloadSatisfied = updateInfo != null && com.evmerel.updaterassistant.a.a.a(context, updateInfo.getAssistantBean(), updateInfo.getVersion());
                    LogUtils.i(TAG, "autoDownloadSatisfied:" + autoDownloadSatisfied);
                    result = result && autoDownloadSatisfied;
                    if (result) {
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                        result = result && !isNewVersionAlertDialogOnShow;
                    }
                }
                break;
            case 5:
                // 用户选择过自动下载的版本也视为打开了自动下载开关
                String autoDownloadVersion = PrefsUtils.getString(context, "auto_download_version_enhanced_download", "");
                LogUtils.i(TAG, "autoDownloadVersion:" + autoDownloadVersion);
                boolean autoDownloadSelect = false;
                if (updateInfo != null) {
                    // With a null updateInfo, autoDownloadSelect stays false, so the switch alone
                    // must be on.
                    autoDownloadSelect = autoDownloadVersion.equals(updateInfo.getVersion());
                    LogUtils.i(TAG, "curVersion:" + updateInfo.getVersion() + ",autoDownloadSelect: " + autoDownloadSelect);
                }
                result = isSdcardMounted && isNotUpdating && hasEnoughSpace && (autoDownloadSwithcOn || autoDownloadSelect)
                        && type2 == ConstantsUtils.NetWorkType.WIFI && isNotSpecialWifiHotspot && !isManualPause;
                if (result) {
                    // Way 5 uses a fixed threshold of 30 whatever the power-save state.
                    result = result && CommonUtils.isBatterySatisfied(context, 30, a.a().e());
                    LogUtils.i(TAG, "isBatterSatisfied:" + result);
                    if (result) {
                        boolean isNewVersionAlertDialogOnShow = PopDialogUtils.isNewVersionAlertDialogOnShow(context);
                        LogUtils.i(TAG, "isNewVersionAlertDialogOnShow:" + isNewVersionAlertDialogOnShow);
                        result = result && !isNewVersionAlertDialogOnShow;
                    }
                }
                break;
            default:
                break;
        }
        LogUtils.i(TAG, "autoDownload:" + result + ", way:" + type + " --- " + value);
        return result;
    }


    /**
     * 获取升级包way
     */
    private static int getUpdateInfoWay(UpdateInfo updateInfo, VgcUpdateInfo info) {
        // A missing package contributes -1.
        int otaWay = updateInfo != null ? updateInfo.getWay() : -1;
        int vgcWay = info != null ? info.getWay() : -1;
        // vgcWay小于3时优先采用otaWay,otaWay无效时采用vgcWay
        if (vgcWay < 3) {
            // For example, otaWay=-1 and vgcWay=1 gives 1, while otaWay=2 and vgcWay=1 gives 2.
            return otaWay == -1 ? vgcWay : otaWay;
        }
        // 否则取两者中较大的值
        return otaWay > vgcWay ? otaWay : vgcWay;
    }

    public static boolean isAutoDownloadPackageArrived(Context context) {
        // Returns false until the preference has been stored as true.
        return PrefsUtils.getBoolean(context, "auto_download_version_arrived", false);
    }

}
