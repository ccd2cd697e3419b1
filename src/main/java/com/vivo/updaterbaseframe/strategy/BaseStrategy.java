package com.vivo.updaterbaseframe.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base type for update strategies. Every event hook returns false here, so a subclass overrides
 * only the hooks it handles and returns its own value from them.
 */
public class BaseStrategy {

    /**
     * Stays null until setContext is called; getContext returns whatever was last set.
     */
    private Context context;

    /**
     * Starts true for every new strategy; setStrategyEffect is the only way this class changes it.
     */
    protected boolean strategyEffect = true;

    /**
     * Must be set through setStrategyFactory before registerStaticBroadcast is used, or that call
     * throws a NullPointerException.
     */
    private StrategyFactory strategyFactory;

    public void setStrategyFactory(StrategyFactory factory) {
        strategyFactory = factory;
    }

    protected StrategyFactory getStrategyFactory() {
        return strategyFactory;
    }

    public Context getContext() {
        return context;
    }

    public boolean isStrategyEffect() {
        return strategyEffect;
    }

    public void setStrategyEffect(boolean enable) {
        strategyEffect = enable;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Hands the registration to the factory with this strategy as the owner, so the factory can
     * deliver matching broadcasts back to it.
     */
    protected void registerStaticBroadcast(String actionId) {
        strategyFactory.registerStaticBroadcast(this, actionId);
    }

    /**
     * Routes a single screen event to one of two hooks: true goes to onScreenOff, false goes to
     * onScreenOn. The hook's result is returned unchanged.
     */
    public boolean onScreenAction(boolean screenOff) {
        if (screenOff) {
            return onScreenOff();
        }
        return onScreenOn();
    }

    /**
     * Two strategies are equal when their classes have the same simple name.
     */
    @Override
    public boolean equals(Object o) {
        // The instanceof test already rejects null, so a null argument is answered false before
        // any class name is read.
        if (o == null || !(o instanceof BaseStrategy)) {
            return false;
        }
        // The same reference is equal at once. Distinct objects are compared only by simple class
        // name, so same-named classes from different packages count as equal. hashCode is not
        // overridden to match.
        if (this != o) {
            try {
                if (!this.getClass().getSimpleName().equals(o.getClass().getSimpleName())) {
                    return false;
                }
            } catch (Exception e) {
                // Any failure while reading class names is treated as not equal.
                return false;
            }
        }
        return true;
    }

    /**
     * Exit from this strategy.
     * you can override it by your strategy impl.
     */
    public boolean exit() {
        // The default reports false; a subclass that performs an exit can return its own result.
        return false;
    }

    /**
     * On activity created.
     *
     * @param activity  the activity component.
     * @param callIntent  the intent for created activity.
     */
    public boolean onActivityCreated(Class<? extends Activity> activity, Intent callIntent) {
        // Like every hook below, the default does nothing and returns false.
        return false;
    }

    /**
     * On activity resumed by user.
     *
     * @param activity the activity
     */
    public boolean onActivityResumed(Class<? extends Activity> activity) {
        return false;
    }

    /**
     * On feater setup.
     */
    public boolean onAppFeatureSetUp() {
        return false;
    }

    /**
     * On boot complete.
     */
    public boolean onBootComplete() {
        return false;
    }

    /**
     * On check end.
     *
     * @param checkResult  the check result.
     * @param successedFromServer  the check is succeed or not.
     * @param newExitedPackage   the new exited package.
     * @param hisUpdatePackage  the history update package
     * @param newActivePackage  the new active package
     * @param newPassivePackage   the new passive package.
     * @param localPackage  the local package
     * @param newTodayPackage  the new today package.
     * @param from  the from.
     * @param trigeType  the trige type.
     */
    public boolean onCheckEnd(int checkResult, boolean successedFromServer,
            UpdateInfo2 newExitedPackage, UpdateInfo2 hisUpdatePackage, UpdateInfo2 newActivePackage,
            UpdateInfo2 newPassivePackage, UpdateInfo2 localPackage, UpdateInfo2 newTodayPackage, String from,
            BaseFrameUtils.CheckTrigeType trigeType) {
        // A convenient hook to override when a strategy needs every package result from one check
        // in a single call.
        return false;
    }

    /**
     * On check start.
     *
     * @param manual  the check is manual or not.
     * @param from  the from.
     */
    public boolean onCheckStart(boolean manual, String from) {
        return false;
    }

    /**
     * Process common things.
     */
    public boolean onCommonStrategy(int flag, Object additionalZone) {
        // flag and additionalZone carry no fixed meaning here; each overriding strategy decides
        // how to read them.
        return false;
    }

    /**
     * On cota activated.
     */
    public boolean onCotaActivated() {
        return false;
    }

    /**
     * On cota cust type.
     */
    public boolean onCotaCustTypeChanged() {
        return false;
    }

    /**
     * On customize strategy triger.
     *
     * @param stategyTag  the strategy tag.
     * @param extraZone  the entented zone.
     */
    public boolean onCustomizeStrategyTriger(int stategyTag, Object extraZone) {
        // Generic extension point; the meaning of extraZone depends on stategyTag.
        return false;
    }

    /**
     * On download delete.
     */
    public boolean onDownloadDelete() {
        return false;
    }

    /**
     * On download failed.
     *
     * @param installPkg  the install package.
     * @param failedPkg  the download failed package.
     * @param from  the from.
     * @param downloadResult  the download result.
     * @param exceptionCode  the exception code.
     * @param breakpoints  the break downed point.
     */
    public boolean onDownloadFailed(UpdateInfo2 installPkg, UpdateInfo2 failedPkg, String from,
            int downloadResult, int exceptionCode, String breakpoints) {
        return false;
    }

    /**
     * On download hang up.
     *
     * @param from  the from.
     */
    public boolean onDownloadHang(String from) {
        return false;
    }

    /**
     * On download resume.
     *
     * @param from  the from.
     * @param autoRetry  the auto try download again.
     * @param state  the download state.
     */
    public boolean onDownloadResume(String from, boolean autoRetry, String state) {
        return false;
    }

    /**
     * On download start.
     *
     * @param updatePackages  the download package.
     */
    public boolean onDownloadStart(ArrayList<UpdateConfig> updatePackages) {
        return false;
    }

    /**
     * On download status changed.
     *
     * @param statusMode  the new download state.
     * @param maxProgress  the max progress.
     * @param progress  the current progress.
     */
    public boolean onDownloadStatusChanged(int statusMode, int maxProgress, long progress) {
        // progress is a long while maxProgress is an int, so progress is not limited to the int
        // range.
        return false;
    }

    /**
     * On download succeed.
     *
     * @param installPkg  the install package.
     * @param failedPkg  the download succeed package.
     * @param from  the from.
     * @param subFrom  the sub from.
     */
    public boolean onDownloadSucceed(UpdateInfo2 installPkg, UpdateInfo2 failedPkg,
            int from, int subFrom) {
        // Despite its name, failedPkg here is the package that downloaded successfully.
        return false;
    }

    /**
     * On install package start.
     *
     * @param packageName  the package name.
     * @param methodTag  the method tag.
     * @param path  the package path.
     * @param mode  the install mode.
     */
    public boolean onInStallPackageStart(String packageName, String methodTag, String path,
            BaseFrameUtils.InstallStrategy mode) {
        return false;
    }

    /**
     * On install package resume.
     *
     * @param packageName  the package name.
     * @param methodTag  the method tag.
     * @param path  the package path.
     * @param code  the result code.
     * @param mode  the install mode.
     */
    public boolean onInstallPacakgeResume(String packageName, String methodTag, String path,
            int code, BaseFrameUtils.InstallStrategy mode) {
        return false;
    }

    /**
     * On install package canceled.
     *
     * @param packageName  the package name.
     * @param methodTag  the method tag.
     * @param path  the package path.
     * @param mode  the update mode.
     * @param code  the error code.
     */
    public boolean onInstallPackageCanceled(String packageName, String methodTag, String path, 
            int code, BaseFrameUtils.InstallStrategy mode) {
        return false;
    }

    /**
     * On install package failed.
     *
     * @param packageName  the package name.
     * @param methodTag  the method tag.
     * @param path  the package path.
     * @param code  the error code.
     * @param mode  the update mode.
     */
    public boolean onInstallPackageFailed(String packageName, String methodTag, String path,
            int code, BaseFrameUtils.InstallStrategy mode) {
        return false;
    }

    /**
     * On install package paused.
     *
     * @param packageName  the package name.
     * @param methodTag  the method tag.
     * @param path  the package path.
     * @param mode  the update mode.
     * @param code  the error code.
     */
    public boolean onInstallPackagePaused(String packageName, String methodTag, String path,
            int code, BaseFrameUtils.InstallStrategy mode) {
        return false;
    }

    /**
     * On install package succeed.
     *
     * @param packageName  the package name.
     * @param methodTag  the method tag.
     * @param path  the package path.
     * @param mode  the install mode.
     */
    public boolean onInstallPackageSucceed(String packageName, String methodTag, String path,
            BaseFrameUtils.InstallStrategy mode) {
        return false;
    }

    /**
     * On install triger.
     *
     * @param from  the from.
     * @param triger  the triger.
     * @param subTriger  the sub triger.
     * @param intent  the update package.
     */
    public boolean onInstallTrigger(String from, int triger, int subTriger, UpdateInfo2 intent) {
        return false;
    }

    /**
     * On network changed.
     *
     * @param haveNetwork  the have network or not.
     * @param mobileNetwork  the mobile network or not.
     */
    public boolean onNetworkChanged(boolean haveNetwork, boolean mobileNetwork) {
        return false;
    }

    /**
     * On new update package checked.
     *
     * @param newUpdatePackage  the new upadte package.
     * @param oldActivePackage  the old active package.
     * @param passiveExisted  the passive package existed.
     * @param activeExisted  the active package existed.
     * @param ignor  the ignor.
     * @param isAutoInstall  the auto install after download or not.
     * @param installCompled  the install compled.
     * @param conflictPermitStrategy  the cota conflict permit strategy.
     */
    public boolean onNewUpdatePackageChecked(UpdateInfo2 newUpdatePackage,
            UpdateInfo2 oldActivePackage, boolean passiveExisted, boolean activeExisted,
            boolean ignor, boolean isAutoInstall, boolean installCompled,
            boolean conflictPermitStrategy) {
        return false;
    }

    /**
     * On no active package exists.
     *
     * @param exist  the active package is exist,
     * @param ignor  the ignored package.
     * @param sameVersion  the same version package.
     * @param commitFrom  the commit from for active update.
     * @param fileExisted  the package file is exist or not.
     * @param fileErrorValue  the error value of package file.
     * @param fromSrc  the from src.
     */
    public boolean onNoActivePackageExists(boolean exist, boolean ignor, boolean sameVersion,
            int commitFrom, boolean fileExisted, int fileErrorValue, boolean fromSrc) {
        return false;
    }

    /**
     * On no passive package exists.
     *
     * @param exist  the passive package is exist,
     * @param fileExisted  the package file is exist.
     * @param fileErrorValue  the error value of package file.
     * @param fromSrc  the from src.
     */
    public boolean onNoPassivePackageExists(boolean exist, boolean passiveDownloadFailed,
            int commitFrom, boolean fileExisted, int fileErrorValue, boolean fromSrc) {
        return false;
    }

    /**
     * On package delete when new checked.
     *
     * @param installCompled  the install compled, which is the update package install compled.
     * @param passiveExitedNew  the new version exited for passive update.
     * @param passiveSamevision  the package same version with current package for passive update.
     * @param activeExited  the active package exit.
     * @param activeCommitFrom  the package commit from for active update.
     * @param passiveDownloadFailed  the passive update download failed.
     * @param passiveFailedCommitFrom  the passive failed retry commit from.
     * @param fileExisted  the package file is exist or not.
     */
    public boolean onPackageDeleteWhenNewChecked(boolean installCompled, boolean passiveExitedNew,
            boolean passiveSamevision, boolean activeExited, int activeCommitFrom,
            boolean passiveDownloadFailed, int passiveFailedCommitFrom, boolean fileExisted) {
        return false;
    }

    /**
     * On package info changed.
     *
     * @param oldPackage  the old package
     * @param newPackage  the new package.
     */
    public boolean onPackageInfoChanged(UpdateInfo2 oldPackage, UpdateInfo2 newPackage) {
        return false;
    }

    /**
     * On preference changed.
     *
     * @param key  the preference key
     * @param value  the new preference value.
     */
    public boolean onPreferenceChanged(String key, boolean value) {
        return false;
    }

    /**
     * On privacy states checked.
     *
     * @param arrayList  the array list of privacy states.
     * @param onErrorStates  the flags of error states.
     */
    public <T> boolean onPrivacyTermsChecked(List<T> arrayList, int onErrorStates) {
        return false;
    }

    /**
     * On screen off.
     */
    public boolean onScreenOff() {
        return false;
    }

    /**
     * On screen on
     */
    public boolean onScreenOn() {
        return false;
    }

    /**
     * On server request failed
     *
     * @param server  the server host.
     * @param url  server url.
     * @param statusCode  the server response status code.
     * @param description  the description of error.
     */
    public boolean onServerRequestFailed(String server, String url, int statusCode, String description) {
        return false;
    }

    /**
     * On server request succeed.
     *
     * @param server  the server host.
     * @param url  server url.
     * @param statusCode  the server response status code.
     */
    public boolean onServerRequestSucceed(String server, String url, int statusCode) {
        return false;
    }

    /**
     * On shutdown.
     */
    public boolean onShutdown() {
        return false;
    }

    /**
     * On static broad cast receive.
     *
     * @param broadType  the broadcast type.
     * @param intent  the broadcast intent.
     */
    public boolean onStaticBroadCastReceive(String broadType, Intent intent) {
        return false;
    }

    /**
     * On system update failed.
     *
     * @param updatePath  the update package path.
     * @param fromModule  the from module.
     * @param updateMethod  the update method.
     */
    public boolean onSystemUpdateFailed(String errorCode, String updatePath, String fromModule,
            String updateResult, BaseFrameUtils.UpdateMethod updateMethod) {
        return false;
    }

    /**
     * On system update start.
     *
     * @param updatePath  the update package path.
     * @param fromModule  the from module.
     * @param updateMethod  the update method.
     */
    public boolean onSystemUpdateStart(String errorCode, String updatePath, String fromModule,
            BaseFrameUtils.UpdateMethod updateMethod) {
        return false;
    }

    /**
     * On system update succeed.
     *
     * @param updatePath  the update package path.
     * @param updateMethod  the update method.
     */
    public boolean onSystemUpdateSucceed(String updatePath, BaseFrameUtils.UpdateMethod updateMethod) {
        return false;
    }

    /**
     * On task doing in background.
     *
     * @param taskName  the task name.
     * @param subTask  the sub task name.
     * @param params  the task params.
     */
    public boolean onTaskDoInBackground(String taskName, String subTask, Void... params) {
        // params is a Void varargs, so the only values it can hold are null entries.
        return false;
    }

    /**
     * On task failed.
     *
     * @param taskName  the task name
     * @param errorMsg  the error message.
     */
    public boolean onTaskFailed(String taskName, String errorMsg) {
        return false;
    }

    /**
     * On task prepare execute.
     *
     * @param taskName  the task name.
     * @param subTask  the sub task name.
     */
    public boolean onTaskPreExecute(String taskName, String subTask) {
        return false;
    }

    /**
     * On task post execute.
     *
     * @param taskName  the task name.
     * @param subTask  the sub task name.
     * @param params  the task params.
     */
    public boolean onTaskonPostExecute(String taskName, String subTask, String params) {
        return false;
    }

    /**
     * On user present.
     *
     * @param presented  the user presented or not.
     */
    public boolean onUserPresent(boolean presented) {
        return false;
    }
}
