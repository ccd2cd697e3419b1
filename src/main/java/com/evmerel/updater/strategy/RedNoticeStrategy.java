/*
 * Keeps the red-notice value, set through CommonUtils.setRedNotice, in step with the update
 * lifecycle, and maintains the active and passive package-info records. Each override does its
 * work and then returns the superclass result. Several hooks share one rule: when no FOTA or VGC
 * update info is saved, the value is 1 if CotaUtils.shouldShowNotice says so and 0 otherwise.
 * onAppFeatureSetUp also registers an activity-lifecycle callback that can set the value to 1
 * whenever an activity is created.
 */
package com.evmerel.updater.strategy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.cota.CotaUtils;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ThreadPoolUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class RedNoticeStrategy extends BaseStrategy{

    private static final String TAG = "Updater/strategy/RedNoticeStrategy";

    /**
     * Each call registers another callback object, and the callback stays registered for the
     * application's lifetime.
     */
    @Override
    public boolean onAppFeatureSetUp() {
        Application app = (Application) getContext().getApplicationContext();
        app.registerActivityLifecycleCallbacks(new BundleActivityLifecycleCallbacksImp());
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onBootComplete() {
        // Sets the value to 0 only when both saved update infos are absent and the mount value
        // read here is exactly the string 1; a null or any other value leaves it unchanged.
        String mountState = VersionUtils.get("sys.cota_vgc.mount");
        LogUtils.i(TAG, "onBootComplete, mountValue = " + mountState);
        if (PrefsUtils.getUpdateInfo(getContext()) == null
                && PrefsUtils.getVgcUpdateInfo(getContext()) == null
                && "1".equals(mountState)) {
            CommonUtils.setRedNotice(getContext(), 0);
        }
        return super.onBootComplete();
    }

    @Override
    public boolean onUserPresent(boolean isActive) {
        // Only an active user-present event sets the value; an inactive one changes nothing.
        if (isActive) {
            CommonUtils.setRedNotice(getContext(), 1);
        }
        return super.onUserPresent(isActive);
    }

    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo, boolean flagExistDamaged, boolean flagVgcExistDamaged, boolean flagReadyInstall, boolean flagForceExistDamaged, boolean diffCheckExistDamaged, boolean diffCheckMounted) {

        // False whenever there is no FOTA update, so a VGC-only result depends on the
        // smart-install check alone.
        boolean isAssistantSilent = fotaUpdateInfo != null && AssistantUtils.isAssistantSilent(fotaUpdateInfo);
        boolean smartInstallable = SmartInstallUtils.canSmartInstallForUpdates(getContext(), fotaUpdateInfo, vgcUpdateInfo);

        // A package that is not ready to install sets 1 immediately. A ready one sets 1 only when
        // it is neither silent for the assistant nor smart-installable.
        if (!flagReadyInstall) {
            CommonUtils.setRedNotice(getContext(), 1);
        } else if (!isAssistantSilent && !smartInstallable) {
            // The compatibility check runs on the pool thread. It sets 1 only when fotaUpdateInfo
            // is an UpdateInfo and isArdVerIncompatibleExist returns false; a null or any other
            // type sets nothing.
            ThreadPoolUtils.submit(new Runnable() {
                @Override
                public void run() {
                    if (fotaUpdateInfo instanceof UpdateInfo) {
                        UpdateInfo updateInfo = (UpdateInfo) fotaUpdateInfo;
                        if (!CommonUtils.isArdVerIncompatibleExist(getContext(), updateInfo)) {
                            CommonUtils.setRedNotice(getContext(), 1);
                        }
                    }
                }
            });
        }

        // ggBug is true only for an UpdateInfo whose getGgBug returns exactly 1; other subclasses
        // record false.
        if ((fotaUpdateInfo != null && flagExistDamaged && fotaUpdateInfo.isActivePackage())) {
            boolean ggBug = (fotaUpdateInfo instanceof UpdateInfo) && (1 == ((UpdateInfo) fotaUpdateInfo).getGgBug());
            CommonUtils.recordActivePackageInfo(getContext(), fotaUpdateInfo.getVersion(), ggBug);
        }

        // A FOTA or VGC package with its flag set and marked active records process-active info.
        // Otherwise, if either has its flag set and is not active, passive info is recorded
        // instead. At most one is recorded per call, with active taking precedence: an active FOTA
        // and a passive VGC record only the active info.
        if ((fotaUpdateInfo != null && flagExistDamaged && fotaUpdateInfo.isActivePackage())
                || (vgcUpdateInfo != null && flagVgcExistDamaged && vgcUpdateInfo.isActivePackage())) {
            CommonUtils.recordProcessActivePackageInfo(getContext());
        } else if ((fotaUpdateInfo != null && flagExistDamaged && !fotaUpdateInfo.isActivePackage())
                || (vgcUpdateInfo != null && flagVgcExistDamaged && !vgcUpdateInfo.isActivePackage())) {
            CommonUtils.recordProcessPassivePackageInfo(getContext());
        }

        return super.onNewUpdatePackageChecked(fotaUpdateInfo, vgcUpdateInfo, flagExistDamaged, flagVgcExistDamaged, flagReadyInstall, flagForceExistDamaged, diffCheckExistDamaged, diffCheckMounted);
    }

    @Override
    public boolean onSystemUpdateStart(String type, String newVersion, String filePath, BaseFrameUtils.UpdateMethod method) {

        // Decided from CotaUtils alone, without the saved-update-info check that the other hooks
        // apply.
        if (CotaUtils.shouldShowNotice(getContext())){
            CommonUtils.setRedNotice(getContext(), 1);
        } else {
            CommonUtils.setRedNotice(getContext(), 0);
        }

        // All three records are cleared whenever an update starts, whatever its type.
        CommonUtils.clearActivePackageInfoRecord(getContext());
        CommonUtils.clearProcessActivePackageInfo(getContext());
        CommonUtils.clearProcessPassivePackageInfo(getContext());

        // The AB-updating flag is set only here and only to true, and only for a FOTA package when
        // virtual A/B is enabled.
        if (TextUtils.equals(type, BaseFrameUtils.PackageType.OTA_FOTA.toString())
                && InstallUtils.isVirtualAbEnabled()) {
            CommonUtils.setAbUpdating(true);
        }
        return super.onSystemUpdateStart(type, newVersion, filePath, method);
    }

    @Override
    public boolean onNoActivePackageExists(boolean fotaFlag, boolean vgcFlag, boolean fotaForceFlag, int fotaSt, boolean vgcForceFlag, int vgcSt, boolean useVgc) {

        if (PrefsUtils.getUpdateInfo(getContext()) == null && PrefsUtils.getVgcUpdateInfo(getContext()) == null){
            if (CotaUtils.shouldShowNotice(getContext())){
                CommonUtils.setRedNotice(getContext(), 1);
            } else {
                CommonUtils.setRedNotice(getContext(), 0);
            }
        }

        // The active-package record is cleared when the VGC force flag is set or when the lookup
        // with true finds no saved update info. For example, vgcForceFlag false with a saved entry
        // keeps the record.
        boolean clearRec = false;
        if (vgcForceFlag) {
            clearRec = true;
        } else {
            UpdateInfo updateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
            if (updateInfo == null) {
                clearRec = true;
            }
        }
        if (clearRec) {
            CommonUtils.clearActivePackageInfoRecord(getContext());
        }

        // Process-active info is dropped only when neither a FOTA nor a VGC entry exists for the
        // lookup with true.
        if ((PrefsUtils.getUpdateInfo(getContext(), true) == null) && (PrefsUtils.getVgcUpdateInfo(getContext(), true) == null)) {
            CommonUtils.clearProcessActivePackageInfo(getContext());
        }

        return super.onNoActivePackageExists(fotaFlag, vgcFlag, fotaForceFlag, fotaSt, vgcForceFlag, vgcSt, useVgc);
    }

    @Override
    public boolean onNoPassivePackageExists(boolean fotaFlag, boolean vgcFlag, int fotaSt, boolean fotaForceFlag, int vgcSt, boolean vgcForceFlag) {
        if (PrefsUtils.getUpdateInfo(getContext()) == null && PrefsUtils.getVgcUpdateInfo(getContext()) == null){
            if (CotaUtils.shouldShowNotice(getContext())){
                CommonUtils.setRedNotice(getContext(), 1);
            } else {
                CommonUtils.setRedNotice(getContext(), 0);
            }
        }

        // Same check with the lookup passed false, which gates the process-passive record instead.
        if (PrefsUtils.getUpdateInfo(getContext(), false) == null && PrefsUtils.getVgcUpdateInfo(getContext(), false) == null) {
            CommonUtils.clearProcessPassivePackageInfo(getContext());
        }

        return super.onNoPassivePackageExists(fotaFlag, vgcFlag, fotaSt, fotaForceFlag, vgcSt, vgcForceFlag);
    }

    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean isNewOtaPackage, boolean isNew30OtaPackage,
                                                 boolean isNewAppPackage, boolean checkAppExistDamaged,
                                                 int appTaskSt, boolean isNewVgcPackage,
                                                 int vgcTaskSt, boolean onlyDeleteDiffPackage) {

        if (PrefsUtils.getUpdateInfo(getContext()) == null && PrefsUtils.getVgcUpdateInfo(getContext()) == null){
            if (CotaUtils.shouldShowNotice(getContext())){
                CommonUtils.setRedNotice(getContext(), 1);
            } else {
                CommonUtils.setRedNotice(getContext(), 0);
            }
        }

        // Clears the active record only when both the VGC and OTA packages are new; one new
        // package alone keeps it.
        if (isNewVgcPackage && isNewOtaPackage) {
            CommonUtils.clearActivePackageInfoRecord(getContext());
        }

        if ((PrefsUtils.getUpdateInfo(getContext(), true) == null) && (PrefsUtils.getVgcUpdateInfo(getContext(), true) == null)) {
            CommonUtils.clearProcessActivePackageInfo(getContext());
        }

        if ((PrefsUtils.getUpdateInfo(getContext(), false) == null) && (PrefsUtils.getVgcUpdateInfo(getContext(), false) == null)) {
            CommonUtils.clearProcessPassivePackageInfo(getContext());
        }

        return super.onPackageDeleteWhenNewChecked(isNewOtaPackage, isNew30OtaPackage, isNewAppPackage, checkAppExistDamaged, appTaskSt, isNewVgcPackage, vgcTaskSt, onlyDeleteDiffPackage);
    }

    @Override
    public boolean onCotaActivated() {
        if (PrefsUtils.getUpdateInfo(getContext()) == null && PrefsUtils.getVgcUpdateInfo(getContext()) == null){
            if (CotaUtils.shouldShowNotice(getContext())){
                CommonUtils.setRedNotice(getContext(), 1);
            } else {
                CommonUtils.setRedNotice(getContext(), 0);
            }
        }
        return super.onCotaActivated();
    }

    /**
     * Runs for every activity created in the app, and can only set the value to 1, never clear it.
     */
    private class BundleActivityLifecycleCallbacksImp implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Two sources are read here. An active OTA status needs the available update from
            // DownloadInfoManager, while a launch from a notification or new-version dialog needs
            // the saved info from PrefsUtils.
            UpdateInfo updateInfo = PrefsUtils.getUpdateInfo(getContext(), true);
            UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
            // Any exception, such as one from reading the intent extras, is logged and leaves the
            // value unchanged.
            try {
                if (DownloadInfoManager.getInstance(getContext()).isOtaStatusActive() && fotaUpdateInfo != null) {
                    CommonUtils.setRedNotice(getContext(), 1);
                } else if ((activity.getIntent().getBooleanExtra("start_from_notification", false)
                        || activity.getIntent().getBooleanExtra("start_from_new_version_dialog", false))
                        && updateInfo != null) {
                    CommonUtils.setRedNotice(getContext(), 1);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "exception of e: " + e.getMessage());
            }
        }

        /**
         * This and the remaining callbacks are required by the interface and do nothing.
         */
        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
