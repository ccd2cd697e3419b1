/*
 * Drives silent (assistant) installs by reacting to framework callbacks. After a download it
 * schedules the install plan and posts an install event. On each update check it either schedules
 * or cancels the alarm, and may show a one-time reminder before install. Reminder texts meant for
 * after the install are saved to preferences at download time, then shown and removed once a
 * system update through this method succeeds. Install failures build a list of failed versions,
 * which a successful update clears.
 */
package com.vivo.updaterassistant.strategy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.WindowManager;

import app.assistant.AssistantUtils;
import com.vivo.updaterassistant.R;
import com.vivo.updaterassistant.constant.AssistantBean;
import com.vivo.updaterassistant.constant.ConstantValues;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.event.BaseAlarmEvent;
import com.vivo.updaterbaseframe.event.BaseDialogEvent;
import com.vivo.updaterbaseframe.event.BaseInstallEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;
import com.vivo.updaterbaseframe.utils.LogUtils2;

/**
 * Desc：静默安装升级策略
 */

public class Assistant4Strategy extends BaseStrategy {

    /**
     * A null info skips all assistant work, but the base class is still called. For silent
     * updates, the after-install reminder is saved here so that onSystemUpdateSucceed can later
     * show it from preferences alone.
     */
    @Override
    public boolean onDownloadSucceed(UpdateInfo2 info, UpdateInfo2 checkInfo, int result, int frontAlarmState) {
        if (info != null) {
            if (AssistantUtils.isSilentUpdate(info)) {
                getContext();
                AssistantUtils.scheduleInstallPlan(info);
                // remind method "after": store the reminder to show once the update is installed
                final Context context = getContext();
                AssistantBean silentBean = (AssistantBean) info.getAssistantBean();
                if (silentBean.isSilent() && "after".equals(AssistantUtils.getRemindMethod2(silentBean))) {
                    final AssistantBean.SilenceInstallBean.RemindJsonBean remindJsonBean = AssistantUtils
                            .pickLanguage(context, silentBean.getSilenceInstall().getRemindJson());

                    // A null pick means nothing is stored, so onSystemUpdateSucceed later reads
                    // empty strings and shows no dialog.
                    if (remindJsonBean != null) {
                        AssistantUtils.putString2(context, ConstantValues.AssistantInstall.KEY_REMIND_AFTER_TITLE,
                                remindJsonBean.getTitle());
                        AssistantUtils.putString2(context, ConstantValues.AssistantInstall.KEY_REMIND_AFTER_CONTENT,
                                remindJsonBean.getContent());
                    }
                }

                // onStaticBroadCastReceive posts the same install event, with both strategies set
                // to the assistant values, so both paths reach the framework in the same form.
                BaseInstallEvent baseInstallEvent =
                        new BaseInstallEvent(4005);
                baseInstallEvent.setInstallStrategy(BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString());
                baseInstallEvent.setUpdateStrategy(BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT.toString());
                RxBus.getInstance().post(baseInstallEvent);
            }
        }
        return super.onDownloadSucceed(info, checkInfo, result, frontAlarmState);
    }

    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 info, UpdateInfo2 checkInfo, boolean upgrade,
                                             boolean isDownloading, boolean manualCheck, boolean fromSettings, boolean isDownloadFile, boolean isTest) {
        // The plan is scheduled only when isTest is true for a silent update. Every other case,
        // including a null info, posts alarm event 5002 for the silent-install action, which the
        // log line describes as cancelling the plan.
        if (info != null && isTest && AssistantUtils.isSilentUpdate(info)) {
            getContext();
            AssistantUtils.scheduleInstallPlan(info);
        } else {
            // cancel the assistant install plan
            getContext();
            LogUtils2.logWarning("Updater/AssistantUtils", "cancel assistant intall plan");
            BaseAlarmEvent baseAlarmEvent = new BaseAlarmEvent(5002);
            baseAlarmEvent.setAction("com.vivo.updater.silent_install");
            RxBus.getInstance().post(baseAlarmEvent);
        }

        // remind method "before": show the reminder once per version
        final Context context = getContext();
        if (info != null) {
            // Only updates whose way is 4 get a before-install reminder; this check runs
            // regardless of whether the plan was scheduled or cancelled above.
            if (info.getWay() == 4) {
                AssistantBean silentBean = (AssistantBean) info.getAssistantBean();
                String version = info.getVersion();
                if ("before".equals(AssistantUtils.getRemindMethod2(silentBean))) {

                    String beforeVersions = AssistantUtils.getString2(context,
                            ConstantValues.AssistantInstall.KEY_BEFORE_REMIND_VERSIONS, "");
                    // Shown versions are kept as one comma-joined string: "" becomes ",A" and then
                    // ",A,B". The version is recorded before the dialog is built, so it counts as
                    // shown even when no language entry is picked.
                    if (!beforeVersions.contains(version)) {
                        AssistantUtils.putString2(context, ConstantValues.AssistantInstall.KEY_BEFORE_REMIND_VERSIONS,
                                beforeVersions + "," + version);

                        AssistantBean.SilenceInstallBean.RemindJsonBean remindJsonBean = AssistantUtils
                                .pickLanguage(context, silentBean.getSilenceInstall().getRemindJson());
                        if (remindJsonBean != null) {
                            // The window type is set to system alert before show, so the dialog
                            // appears as a system-level window. It cannot be dismissed with back,
                            // and the single button, having a null listener, only closes it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, BaseFrameUtils.getDialogThemeId());
                            builder.setTitle(remindJsonBean.getTitle());
                            builder.setMessage(remindJsonBean.getContent());
                            builder.setCancelable(false);
                            builder.setPositiveButton(context.getString(R.string.i_know), null);
                            AlertDialog dialog = builder.create();
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.show();
                            LogUtils2.logWarning("Updater/AssistantUtils", "show dialog before assistant 4 install");
                        }
                    }
                }
            }
        }
        return super.onNewUpdatePackageChecked(info, checkInfo, upgrade, isDownloading, manualCheck, fromSettings,
                isDownloadFile, isTest);
    }

    /**
     * Whatever the update method, the failed-version list is cleared on every call; commit writes
     * the removal synchronously before the base class runs.
     */
    @Override
    public boolean onSystemUpdateSucceed(String newVersion, BaseFrameUtils.UpdateMethod updateMethod) {


        if (BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT == updateMethod) {
            final Context context = getContext();
            String title = AssistantUtils.getString2(context, ConstantValues.AssistantInstall.KEY_REMIND_AFTER_TITLE, "");
            String content = AssistantUtils.getString2(context,
                    ConstantValues.AssistantInstall.KEY_REMIND_AFTER_CONTENT, "");
            // Both texts must be non-empty. They are removed from the "updater" preferences before
            // the dialog is shown, so the reminder appears only once and a later success finds
            // empty strings.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                // remove
                AssistantUtils.removeString(context, ConstantValues.AssistantInstall.KEY_REMIND_AFTER_TITLE, "updater");
                AssistantUtils.removeString(context, ConstantValues.AssistantInstall.KEY_REMIND_AFTER_CONTENT,
                        "updater");

                // show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context, BaseFrameUtils.getDialogThemeId());
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.i_know), null);
                AlertDialog dialog = builder.create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();

                // After showing, dialog event 3001 is posted on the bus with the assistant install
                // dialog tag.
                BaseDialogEvent baseDialogEvent = new BaseDialogEvent(3001, "ASSiSTANT_4_INSTALL_DIALOG", "");
                RxBus.getInstance().post(baseDialogEvent);

                LogUtils2.logWarning("Updater/AssistantUtils", "show dialog before assistant 4 install");
            }
        }

        // forget the versions that failed to install
        getContext().getApplicationContext().getSharedPreferences("updater",
                Context.MODE_PRIVATE).edit().remove(ConstantValues.AssistantInstall.KEY_ASSISANT_FAILED_VERSION).commit();

        return super.onSystemUpdateSucceed(newVersion, updateMethod);
    }

    @Override
    public boolean onAppFeatureSetUp() {
        // Registers the same action that the alarm event in onNewUpdatePackageChecked carries, so
        // that broadcast reaches onStaticBroadCastReceive.
        registerStaticBroadcast("com.vivo.updater.silent_install");
        return super.onAppFeatureSetUp();
    }

    @Override
    public boolean onInstallPackageFailed(String packageName, String version, String info, int errorloc,
                                          BaseFrameUtils.InstallStrategy way) {
        // Only non-empty versions installed through the assistant strategy are recorded. Each new
        // version is prepended with an underscore: "" becomes "V1_" and then "V2_V1_". The
        // isVersionFailed check keeps a version from being added twice.
        if (!TextUtils.isEmpty(version) && BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT == way) {
            // 安装失败的版本
            if (!AssistantUtils.isVersionFailed(getContext(), version)) {
                AssistantUtils.putString2(getContext(), ConstantValues.AssistantInstall.KEY_ASSISANT_FAILED_VERSION,
                        version + "_" + AssistantUtils.getString2(getContext(),
                                ConstantValues.AssistantInstall.KEY_ASSISANT_FAILED_VERSION, ""));
            }
        }
        return super.onInstallPackageFailed(packageName, version, info, errorloc, way);
    }

    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        // Handles the broadcast registered in onAppFeatureSetUp by posting the same install event
        // as onDownloadSucceed; any other action goes only to the base class.
        if ("com.vivo.updater.silent_install".equals(action)) {
            LogUtils2.logDebug("Updater/strategy/Assistant4Strategy", "ACTION_ASSISTANT_4_INSTALL action");
            BaseInstallEvent baseInstallEvent =
                    new BaseInstallEvent(4005);
            baseInstallEvent.setInstallStrategy(BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString());
            baseInstallEvent.setUpdateStrategy(BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT.toString());
            RxBus.getInstance().post(baseInstallEvent);
        }
        return super.onStaticBroadCastReceive(action, intent);
    }

    @Override
    public boolean onSystemUpdateFailed(String packageName, String newVersion, String errorMsg, String errorCode,
                                        BaseFrameUtils.UpdateMethod updateMethod) {

        // Mirrors onInstallPackageFailed for the system-update callback, keyed on the assistant
        // update method instead of the install strategy, and writes to the same failed-version
        // list.
        if (!TextUtils.isEmpty(newVersion) && BaseFrameUtils.UpdateMethod.UPDATE_ASSISENT == updateMethod) {
            // 安装失败的版本
            if (!AssistantUtils.isVersionFailed(getContext(), newVersion)) {
                AssistantUtils.putString2(getContext(), ConstantValues.AssistantInstall.KEY_ASSISANT_FAILED_VERSION,
                        newVersion + "_" + AssistantUtils.getString2(getContext(),
                                ConstantValues.AssistantInstall.KEY_ASSISANT_FAILED_VERSION, ""));
            }
        }
        return super.onSystemUpdateFailed(packageName, newVersion, errorMsg, errorCode, updateMethod);
    }
}
