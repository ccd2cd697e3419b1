/*
 * Static helpers that decide and drive system-update installs. They tell whether an update takes
 * the AB path, check that a pending AB install still matches the versions saved in preferences,
 * gate installs on device temperature, and start the reboot that applies an AB update. Install
 * state (strategy, update method, package type, last package type, AB success time) lives in
 * preferences through PrefsUtils, while the version and strategy being installed go to global
 * settings. Every temperature check reads through getCurrentTemperature, which finds a sensor file
 * once and caches its path in a static field alongside the static abInstalling flag.
 */
package com.evmerel.updater.install.policy;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.File;

public class InstallUtils {
    private static final String TAG = "Updater/InstallUtils";
    private static final String KEY_INSTALL_STRATEGY = "install_strategy";
    /**
     * Legacy key, read only by getUpdateMethod as a fallback when KEY_UPDATE_METHOD holds nothing.
     */
    private static final String KEY_LSAT_INSTALL_WAY = "last_install_way";
    private static final String KEY_LAST_PK_OTA_TYPE = "last_pk_ota_type";
    private static final String KEY_LAST_PK_PATCH_OR_FULL = "last_pk_patch_or_full";
    private static final String KEY_UPDATE_METHOD = "update_method";
    private static final String KEY_AB_SUCCEED_TIME = "ab_install_succeed_time";
    private static final String KEY_VERSION_INSTALL = "on_install_version";
    private static final String KEY_STRATEGY_INSTALL = "on_install_strategy";
    private static final String KEY_PACKAGE_TYPE = "update_package_type";
    private static final String OTA_INSTALL_TYPE = "ota-type";
    private static final String RECOVERY = "RECOVERY";
    /**
     * Static flag set to true on the worker thread in applyAbUpdateWithMode just before the
     * reboot; it lives only as long as this process.
     */
    private static boolean abInstalling = false;

    /**
     * Cached sensor file path; empty means no sensor has been found yet, so getCurrentTemperature
     * searches again on its next call.
     */
    private static String tempSensorPath = "";

    public static boolean isVirtualAbEnabled() {
        // Compares against the literal "true", so a missing or differently spelled property counts
        // as disabled.
        return "true".equals(VersionUtils.get("ro.virtual_ab.enabled"));
    }

    public static boolean isAbUpdate(UpdateInfo updateInfo, UpdateInfo2 updateInfo2) {
        if (!isVirtualAbEnabled()) {
            return false;
        }
        // updateInfo wins when both are given; updateInfo2 counts only when it is a VgcUpdateInfo,
        // and any other subtype gives false.
        if (updateInfo != null) {
            return updateInfo.isAbInstall();
        } else if (updateInfo2 instanceof VgcUpdateInfo) {
            return ((VgcUpdateInfo) updateInfo2).isAbInstall();
        }
        return false;
    }

    public static void applyAbUpdate(Context context, BaseFrameUtils.UpdateMethod updateMethod) {
        applyAbUpdateWithMode(context, updateMethod, false);
    }

    public static boolean getAbInstalling() {
        return abInstalling;
    }

    public static void setAbInstalling(boolean installing) {
        abInstalling = installing;
    }

    public static void applyAbUpdateWithMode(final Context context, final BaseFrameUtils.UpdateMethod updateMethod, final boolean isSlienmtMode) {
        // The work runs on the HeavyWorker thread, so this method returns before the query and the
        // reboot happen.
        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                AbUpdateInfo updateInfo = AbUpdateManager.getInstance(context).queryAbUpdateInfo();
                // Only update states 6 and 5 mark the install as running and notify the strategy;
                // the reboot below is requested in every case.
                if (updateInfo != null && (6 == updateInfo.getUpdateState() || 5 == updateInfo.getUpdateState())) {
                    InstallUtils.setAbInstalling(true);
                    StrategyFactory.getInstance(context).onSystemUpdateStart(updateInfo.getPackageType(), updateInfo.getFotaVersion(), updateInfo.getVgcVersion(), updateMethod);
                }
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // The property is set before reboot so that it is already in place when the
                    // device goes down in silent mode.
                    if (isSlienmtMode) {
                        CommonUtils.setProperty("persist.vivo.lock.reboot", "silent");
                    }
                    // The reboot reason is "silent" in silent mode and "reboot-ab-update"
                    // otherwise; PowerManager.reboot does not return when the reboot succeeds.
                    pm.reboot(isSlienmtMode? "silent" : "reboot-ab-update");
                }
            }
        });
    }

    public static String getPackageType(Context context) {
        // With no stored value this returns the OTA_FOTA name, so a fresh install is treated as an
        // OTA_FOTA package.
        return PrefsUtils.getString(context, KEY_PACKAGE_TYPE, BaseFrameUtils.PackageType.OTA_FOTA.toString());
    }

    public static void setPackageType(Context context, String packageType) {
        PrefsUtils.putString(context, KEY_PACKAGE_TYPE, packageType);
    }

    /**
     * Returns true for a null info or any package type other than OTA_FOTA. For OTA_FOTA, each
     * non-empty version in the AB info must equal the new or the old saved version of the same
     * kind, otherwise false; if both versions are empty it is also false. Example: AB vgc version
     * "B" with saved new "C" and old "B" passes that check.
     */
    public static boolean isAbInstallValid(Context context, AbUpdateInfo updateInfo) {
        boolean isValid = true;
        if (updateInfo != null && BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(updateInfo.getPackageType())) {
            UpdateInfo newFotaUpdateInfo = PrefsUtils.getUpdateInfo(context, true);
            UpdateInfo oldFotaUpdateInfo = PrefsUtils.getUpdateInfo(context, false);

            VgcUpdateInfo newVgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(context, true);
            VgcUpdateInfo oldVgcUpdateInfo = PrefsUtils.getVgcUpdateInfo(context, false);

            LogUtils.d(TAG, "AbupdateInfo=" + updateInfo);
            // The vgc check runs first and returns early, so a vgc mismatch is reported before the
            // fota versions are read.
            if (!TextUtils.isEmpty(updateInfo.getVgcVersion())) {
                String newVgcVersion = newVgcUpdateInfo != null ? newVgcUpdateInfo.getVersion() : null;
                String oldVgcVersion = oldVgcUpdateInfo != null ? oldVgcUpdateInfo.getVersion() : null;
                // A missing saved info gives a null version, which never equals the non-empty AB
                // version, so it cannot make the check pass.
                if (!updateInfo.getVgcVersion().equals(newVgcVersion) && !updateInfo.getVgcVersion().equals(oldVgcVersion)) {
                    isValid = false;
                    return isValid;
                }
            }

            if (!TextUtils.isEmpty(updateInfo.getFotaVersion())) {
                String newFotaVersion = newFotaUpdateInfo != null ? newFotaUpdateInfo.getVersion() : null;
                String oldFotaVersion = oldFotaUpdateInfo != null ? oldFotaUpdateInfo.getVersion() : null;
                if (!updateInfo.getFotaVersion().equals(newFotaVersion) && !updateInfo.getFotaVersion().equals(oldFotaVersion)) {
                    isValid = false;
                    return isValid;
                }
            }

            if (TextUtils.isEmpty(updateInfo.getFotaVersion()) && TextUtils.isEmpty(updateInfo.getVgcVersion())) {
                isValid = false;
            }
        }
        return isValid;
    }

    public static boolean isAbOtaPackage(String filePath) {
        // Reads the ota-type property from the package's metadata entry; it counts as AB only when
        // virtual AB is enabled on the device and the value is exactly "AB".
        return isVirtualAbEnabled() && "AB".equals(LocalUpgradeUtils.readPropertyInZip(filePath, "META-INF/com/android/metadata", OTA_INSTALL_TYPE));

    }

    /**
     * Both values go to global settings, which needs the platform's secure-settings write
     * permission; mStrategy must not be null because toString is called on it.
     */
    public static void saveOnInstallState(Context context, String mInstallVersion, BaseFrameUtils.InstallStrategy mStrategy) {
        Settings.Global.putString(context.getApplicationContext().getContentResolver(), KEY_VERSION_INSTALL, mInstallVersion);
        Settings.Global.putString(context.getApplicationContext().getContentResolver(), KEY_STRATEGY_INSTALL, mStrategy.toString());
    }

    public static String getOnInstallVersion(Context context) {
        return Settings.Global.getString(context.getApplicationContext().getContentResolver(), KEY_VERSION_INSTALL);
    }

    public static long getAbInstallSucceedTime(Context context) {
        // Returns 0 when no success time has been recorded or after clearAbInstallSucceedTime.
        return PrefsUtils.getLong(context, KEY_AB_SUCCEED_TIME, 0);
    }

    public static void initAbInstallSucceedTime(Context context) {
        // Stores wall-clock milliseconds, so a later comparison depends on the system clock not
        // being changed.
        PrefsUtils.putLong(context, KEY_AB_SUCCEED_TIME, System.currentTimeMillis());
    }

    public static void clearAbInstallSucceedTime(Context context) {
        PrefsUtils.removePrefs(context, KEY_AB_SUCCEED_TIME);
    }

    public static String getInstallStrategy(Context context) {
        return PrefsUtils.getString(context, KEY_INSTALL_STRATEGY,
                BaseFrameUtils.InstallStrategy.INSTALL_OTHER.toString());
    }

    public static void setInstallStrategy(Context context, String strategy) {
        PrefsUtils.putString(context, KEY_INSTALL_STRATEGY, strategy);
    }

    public static void setUpdateMethod(Context context, String method) {
        PrefsUtils.putString(context, KEY_UPDATE_METHOD, method);
    }

    /**
     * Prefers the stored method; if it is empty, the legacy install-way value is mapped through
     * parseUpdateMethod, and with neither present the result is the UPDATE_OTHER name.
     */
    public static String getUpdateMethod(Context context) {
        String method = PrefsUtils.getString(context, KEY_UPDATE_METHOD, "");
        if (TextUtils.isEmpty(method)) {
            // fall back to the legacy install-way preference
            String installWay = PrefsUtils.getString(context, KEY_LSAT_INSTALL_WAY, "");
            LogUtils.d(TAG, "last install way" + installWay);
            if (!TextUtils.isEmpty(installWay)) {
                BaseFrameUtils.UpdateMethod updateMethod = InstallUtils.parseUpdateMethod(installWay);
                return updateMethod.toString();
            }
            return BaseFrameUtils.UpdateMethod.UPDATE_OTHER.toString();
        }
        return method;
    }

    /**
     * Maps an InstallStrategy name to the matching UpdateMethod. valueOf throws on a null or
     * unknown name, which the catch absorbs, so such input, and INSTALL_OTHER itself, ends at
     * UPDATE_OTHER. Example: "INSTALL_SHUTDOWN" gives UPDATE_SHUTDOWN, "xyz" gives UPDATE_OTHER.
     */
    public static BaseFrameUtils.UpdateMethod parseUpdateMethod(String method) {
        BaseFrameUtils.InstallStrategy strategy = BaseFrameUtils.InstallStrategy.INSTALL_OTHER;
        try {
            strategy = BaseFrameUtils.InstallStrategy.valueOf(method);
        } catch (Exception e) {
            // unknown value keeps INSTALL_OTHER
        }
        switch (strategy) {
            case INSTALL_INTELLIGENT:
                return BaseFrameUtils.UpdateMethod.UPDATE_INTELLIGENT;
            case INSTALL_NOW_NOTI:
                return BaseFrameUtils.UpdateMethod.UPDATE_NOW_NOTI;
            case INSTALL_NOW_DIALOG:
                return BaseFrameUtils.UpdateMethod.UPDATE_NOW_DIALOG;
            case INSTALL_NOW_COUNT:
                return BaseFrameUtils.UpdateMethod.UPDATE_NOW_COUNT;
            case INSTALL_NOW_ACTIVITY:
                return BaseFrameUtils.UpdateMethod.UPDATE_NOW_ACTIVITY;
            case INSTALL_DIRECT_ACTIVITY:
                return BaseFrameUtils.UpdateMethod.UPDATE_DIRECT_ACTIVITY;
            case INSTALL_SHUTDOWN:
                return BaseFrameUtils.UpdateMethod.UPDATE_SHUTDOWN;
            case INSTALL_ASSISENT:
                return BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT;
        }
        return BaseFrameUtils.UpdateMethod.UPDATE_OTHER;
    }

    public static void setLastPkOtaType(Context context, String updateType) {
        PrefsUtils.putString(context, KEY_LAST_PK_OTA_TYPE, updateType);
    }

    public static String getLastPkOtaType(Context context) {
        // With nothing stored the last package is reported as the RECOVERY type.
        return PrefsUtils.getString(context, KEY_LAST_PK_OTA_TYPE, RECOVERY);
    }

    public static boolean isLocalOrFotaType(String packageType) {
        // Compares enum names, so a null or unknown string gives false.
        return BaseFrameUtils.PackageType.LOCAL.toString().equals(packageType) || BaseFrameUtils.PackageType.OTA_FOTA.toString().equals(packageType);
    }

    /**
     * Returns degrees, or 0 when no sensor path is found or reading or parsing fails; callers
     * compare 0 against limits, so a failed read passes every check whose limit is not negative.
     */
    public static int getCurrentTemperature() {
        try {
            if (TextUtils.isEmpty(tempSensorPath)) {
                tempSensorPath = findTemperatureSensorPath();
            }
            if (!TextUtils.isEmpty(tempSensorPath)) {
                String rawTemp = IOUtils.readFileByLine(tempSensorPath);
                // parseInt throws on a null, empty or non-numeric line; the catch below turns that
                // into 0.
                int temp = Integer.parseInt(rawTemp);
                // values above 1000 are reported in millidegrees
                if (temp > 1000) {
                    // Integer division: 45678 becomes 45, while 1000 itself stays as read.
                    temp = temp / 1000;
                }
                LogUtils.d(TAG, "getTemp " + temp);
                return temp;
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "getTemp failed ", e);
        }
        return 0;
    }


    private static String findTemperatureSensorPath() {
        // On MTK or QCOM devices the sensor is searched for under the thermal class directory; any
        // other device gets a fixed hwmon path that is never checked for existence here.
        if (VersionUtils.isMTK() || VersionUtils.isQCOM()) {
            try {
                File dir = new File("/sys/class/thermal/");
                if (dir.exists() && dir.isDirectory()) {
                    File[] subFiles = dir.listFiles();
                    if (subFiles == null || subFiles.length == 0) {
                        return "";
                    }
                    // Counts the directories so the path array can be sized before the second
                    // pass.
                    int subPathNumber = 0;
                    for (File subFile : subFiles) {
                        if (subFile.isDirectory()) {
                            subPathNumber++;
                        }
                    }
                    String filePath[] = new String[subPathNumber];
                    for (int i = 0; i < subFiles.length; i++) {
                        if (subFiles[i].isDirectory()) {
                            String subFilePath = subFiles[i].getAbsolutePath();
                            filePath[i] = subFilePath + "/temp";
                            String sensorTypePath = subFilePath + "/type";
                            String type = IOUtils.readFileByLine(sensorTypePath);
                            // Only the first directory whose type line matches one of these names
                            // is chosen; if none matches the method returns an empty path.
                            if (type.matches("case_therm|board_therm|quiet_therm|mtktsAP|ap_ntc")) {
                                return filePath[i];
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any error while listing or reading, including a type file that cannot be read,
                // ends the search with an empty path.
                LogUtils.e(TAG, "Exception", e);
            }
            return "";
        } else {
            return "/sys/class/hwmon/hwmon1/temp1_input";
        }
    }

    /**
     * An update is urgent when its fota or vgc package is an enhanced or silent assistant update.
     */
    public static boolean isUrgentUpdate(UpdateInfo updateInfo, UpdateInfo2 updateInfo2) {
        // Either info on its own can make the update urgent; a null info is skipped rather than
        // failing.
        return (updateInfo != null && (updateInfo.isEnhance() || AssistantUtils.isAssistantSilent(updateInfo)))
                || (updateInfo2 != null && (updateInfo2.isEnhance() || AssistantUtils.isAssistantSilent(updateInfo2)));
    }

    /**
     * Non-AB updates always pass. For AB, the limit comes from getInstallTempetatureNeed(1) and
     * passes only below that limit minus 2, leaving a margin before resuming: with a limit of 45,
     * 42 passes and 43 fails.
     */
    public static boolean isAutoResumeTempSatisfied(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo) {
        boolean isAbUpdate = InstallUtils.isAbUpdate(updateInfo, vgcUpdateInfo);
        if (!isAbUpdate) {
            return true;
        }
        int curTemp = InstallUtils.getCurrentTemperature();
        // The fota info is used whenever it is present; the vgc info is consulted only when it is
        // null.
        if (updateInfo != null) {
            LogUtils.d(TAG, "autoResumeTempetatrueSatisfy: fota need=" + updateInfo.getManualInstallTemp()
                    + ", t3Need=" + updateInfo.getUrgentTemp() + ", current=" + curTemp);
            return !(curTemp >= updateInfo.getInstallTempetatureNeed(1) - 2);
        } else if (vgcUpdateInfo != null) {
            LogUtils.d(TAG, "autoResumeTempetatrueSatisfy: vgc need=" + vgcUpdateInfo.getManualInstallTemp()
                    + ", t3Need=" + vgcUpdateInfo.getUrgentTemp() + ", current=" + curTemp);
            return !(curTemp >= vgcUpdateInfo.getInstallTempetatureNeed(1) - 2);
        }
        return true;
    }

    /**
     * Same check as the automatic one but using the manual install temperature limit.
     */
    public static boolean isManualInstallTempSatisfied(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo) {
        return isAutoInstallTempSatisfied(updateInfo, vgcUpdateInfo, true);
    }

    /**
     * Non-AB updates always pass. An AB update fails only when the temperature reaches the needed
     * limit plus one and, for enhanced, silent-assistant or demo updates, also reaches the urgent
     * limit plus one. Example: need 45, urgent 50, current 46 fails a normal update but passes an
     * urgent one.
     */
    public static boolean isAutoInstallTempSatisfied(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo, boolean isManual) {
        boolean isAbUpdate = InstallUtils.isAbUpdate(updateInfo, vgcUpdateInfo);
        if (!isAbUpdate) {
            return true;
        }
        int curTemp = InstallUtils.getCurrentTemperature();
        if (updateInfo != null) {
            int neededTemp = isManual ? updateInfo.getManualInstallTemp() : updateInfo.getAuotInstallTemp();
            LogUtils.d(TAG, "autoInstallTempetatureSatisfy: fota temp need=" + neededTemp
                    + ", t3Need=" + updateInfo.getUrgentTemp() + ", current=" + curTemp + ", isManualInstall=" + isManual);
            // The ternary takes the whole OR chain as its condition, so non-urgent updates fail as
            // soon as the first comparison is true.
            return !(curTemp >= (neededTemp + 1) && (updateInfo.isEnhance() || AssistantUtils.isAssistantSilent(updateInfo) || CommonUtils.isDemoUpdate() ? curTemp >= (updateInfo.getUrgentTemp() + 1) : true));
        } else if (vgcUpdateInfo != null) {
            int neededTemp = isManual ? vgcUpdateInfo.getManualInstallTemp() : vgcUpdateInfo.getAuotInstallTemp();
            LogUtils.d(TAG, "autoInstallTempetatureSatisfy: vgc temp need=" + neededTemp
                    + ", t3Need=" + vgcUpdateInfo.getUrgentTemp() + ", current=" + curTemp + ", isManualInstall=" + isManual);
            return !(curTemp >= (neededTemp + 1) && (vgcUpdateInfo.isEnhance() || AssistantUtils.isAssistantSilent(vgcUpdateInfo) || CommonUtils.isDemoUpdate() ? curTemp >= (vgcUpdateInfo.getUrgentTemp() + 1) : true));
        }
        return true;
    }

    /**
     * Unlike the manual check this does not test for AB first and always uses the manual limit: it
     * passes below manual limit plus one, or for urgent and demo updates below urgent limit plus
     * one. Example: manual 45, urgent 50, current 47 passes only when urgent.
     */
    public static boolean isDirectInstallTempSatisfied(UpdateInfo updateInfo, UpdateInfo2 updateInfo2) {
        int curTemp = InstallUtils.getCurrentTemperature();
        if (updateInfo != null) {
            LogUtils.d(TAG, "directInstallTempetatureSatisfy: fota temp need=" + updateInfo.getManualInstallTemp() + ", current=" + curTemp);
            return curTemp < (updateInfo.getManualInstallTemp() + 1)
                    || ((updateInfo.isEnhance() || AssistantUtils.isAssistantSilent(updateInfo) || CommonUtils.isDemoUpdate()) &&
                    curTemp < (updateInfo.getUrgentTemp() + 1));
        } else if (updateInfo2 != null && updateInfo2 instanceof VgcUpdateInfo) {
            VgcUpdateInfo vgcUpdateInfo = (VgcUpdateInfo) updateInfo2;
            LogUtils.d(TAG, "directInstallTempetatureSatisfy: vgc temp need=" + vgcUpdateInfo.getManualInstallTemp() + ", current=" + curTemp);
            return curTemp < (vgcUpdateInfo.getManualInstallTemp() + 1)
                    || ((vgcUpdateInfo.isEnhance() || AssistantUtils.isAssistantSilent(vgcUpdateInfo) || CommonUtils.isDemoUpdate()) &&
                    curTemp < (vgcUpdateInfo.getUrgentTemp() + 1));
        }
        return true;
    }

    public static void setLastPkPatchOrFull(Context context, String value) {
        PrefsUtils.putString(context, KEY_LAST_PK_PATCH_OR_FULL, value);
    }

    public static void clearLastPkPatchOrFull(Context context) {
        PrefsUtils.removePrefs(context, KEY_LAST_PK_PATCH_OR_FULL);
    }

    public static boolean isAssistedInstallMethod(BaseFrameUtils.UpdateMethod method) {
        LogUtils.d(TAG, "last install method" + method);
        // Both the assistant and the intelligent methods count as assisted.
        return method == BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT || method == BaseFrameUtils.UpdateMethod.UPDATE_INTELLIGENT;
    }

    public static boolean isIntelligentMethod(BaseFrameUtils.UpdateMethod method) {
        LogUtils.d(TAG, "last install method = " + method);
        return method == BaseFrameUtils.UpdateMethod.UPDATE_INTELLIGENT;
    }

    /**
     * Scales progress into the shared bar: negative progress becomes 0, stages 2 and 3 take 80
     * percent of it, and stages 4 and 7 add 20 percent of it to a base of 0.8 for fota or 80
     * otherwise. Example with isFota false and progress 50: stage 2 gives 40, stage 4 gives about
     * 90.
     */
    public static float computeTempRatio(int progressID, float progress, boolean isFota) {
        float ratio = progress;
        if (ratio < 0) {
            ratio = 0;
        }
        float downloadRatio = isFota ? 0.8f : 80f;
        // stages 2/3 fill the first part of the bar, stages 4/7 the remaining part
        if (progressID == 2 || progressID == 3) {
            ratio = ratio * 0.8f;
        } else if (progressID == 4 || progressID == 7) {
            ratio = downloadRatio + ratio * 0.19999999f;
        }
        // Any other stage returns the clamped progress unchanged.
        return ratio;
    }

}
