/*
 * Process-wide facade for the tips SDK: a single, lazily created instance keeps the context passed
 * to init and forwards most calls to TipsUtil, ExperienceUtils, SpUtil and related helpers. init
 * must run first, because most methods fetch the stored context through getAppContext, which
 * throws until a context is set. The class holds two pieces of state: that context, and a receiver
 * for package-added broadcasts that registerAppInstallReceiver sets up and
 * unregisterPackageAddedReceiver removes. The synchronous query variants refuse to run on the main
 * thread, while their callback forms hand the work to TipsUtil.
 */
package com.vivo.tipssdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.vivo.tipssdk.dialog.FeaturesDialog;
import com.vivo.tipssdk.task.ExperienceTypeResult;
import com.vivo.tipssdk.task.TipsParams;
import com.vivo.tipssdk.util.ExperienceUtils;
import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.SpUtil;
import com.vivo.tipssdk.util.TipsUtil;
import com.vivo.tipssdk.callback.CallBack;
import com.vivo.tipssdk.callback.DialogReportListener;
import com.vivo.tipssdk.callback.FeaturesDialogCallback;
import com.vivo.tipssdk.callback.OnSmartNotiConditionListener;
import com.vivo.tipssdk.callback.PackageInstallCallback;
import com.vivo.tipssdk.data.NetEnv;
import com.vivo.tipssdk.data.TipsSettings;
import com.vivo.tipssdk.data.bean.FeatureInfo;
import com.vivo.tipssdk.data.bean.Function;
import com.vivo.tipssdk.statistics.VCodeConfig;
import com.vivo.tipssdk.statistics.VCodeHelper;

import java.util.List;

/**
 * Entry point of the tips sdk.
 */
public final class TipsSdk {
    private static final String TAG = "TipsSdk";

    /**
     * Non-null only between a registration and a successful unregistration; it also guards against
     * registering twice.
     */
    private BroadcastReceiver mPackageAddedReceiver;

    /**
     * Context kept for the singleton's lifetime; only init sets it, and it is read through
     * getAppContext.
     */
    private Context sAppContext;

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches Holder, and class
     * initialization makes that happen once, even across threads.
     */
    private static class Holder {
        public static final TipsSdk INSTANCE = new TipsSdk();
    }

    /**
     * singleton
     */
    private TipsSdk() {
    }

    /**
     * get Single instance of TipsSdk
     */
    public static TipsSdk getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Allow or forbid network access
     */
    public void allowNet(boolean enable) {
        // The flag is handed to TipsUtil.setSupportSmartNoti.
        TipsUtil.setSupportSmartNoti(enable);
    }

    /**
     * Start the main page of tips
     *
     * @deprecated use {@link #enterTips(Activity, int)} instead
     */
    @Deprecated
    public boolean enterTips() {
        // Takes the module id from TipsUtil.getModuleId and launches from the stored context
        // rather than from an Activity.
        return TipsUtil.enterTips(getAppContext(), TipsUtil.getModuleId(getAppContext()));
    }

    /**
     * Start the main page of tips
     */
    public boolean enterTips(Activity activity) {
        return TipsUtil.enterTips(activity, TipsUtil.getModuleId(getAppContext()));
    }

    /**
     * Start the main page of tips
     */
    public boolean enterTips(Activity activity, final int moduleId) {
        //存储客户端的moduleId
        TipsSettings.getInstance().setCachedValue(moduleId);
        return TipsUtil.enterTips(activity, moduleId);
    }

    /**
     * Start the main page of tips
     */
    public boolean enterTips(Activity activity, int moduleId, boolean release) {
        // Caches the given id in TipsSettings before the detail page opens, as the two-argument
        // form does; release is passed through unchanged.
        TipsSettings.getInstance().setCachedValue(moduleId);
        return TipsUtil.enterTipsDetail(activity, moduleId, release);
    }


    public boolean enterTips(Activity activity, boolean release) {
        // Unlike the forms that take an explicit id, this one caches nothing; the id comes from
        // TipsUtil.getModuleId.
        return TipsUtil.enterTipsDetail(activity, TipsUtil.getModuleId(getAppContext()), release);
    }

    /**
     * Get the context of app
     */
    public Context getAppContext() {
        // Every method that needs a context passes through here, so calling any of them before
        // init, or after only a failed init with a null context, throws IllegalArgumentException.
        if (sAppContext == null) {
            throw new IllegalArgumentException("tips sdk must be initialized");
        }
        return sAppContext;
    }

    /**
     * Get corresponding text according to different experience type
     */
    public String getExperienceTips(int experienceType) {
        // -1 marks an unknown type. Type 1 selects the plain experience text and type 2 the
        // install-to-experience text; any other value, for example 3, returns an empty string
        // without reading resources.
        int id = -1;
        switch (experienceType) {
            case 1:
                id = ResIds.StringRes.tips_sdk_click_to_experience;
                break;
            case 2:
                id = ResIds.StringRes.tips_sdk_click_to_install_experience;
                break;
            default:
                break;
        }
        if (id == -1) {
            return "";
        } else {
            return getAppContext().getResources().getString(id);
        }
    }

    /**
     * Last notification status of the given page
     */
    public boolean getLastNotiStatus(String pageName) {
        return TipsUtil.isPageAllowed(getAppContext(), pageName);
    }

    /**
     * Get parameters asynchronously
     */
    public void getTipsParams(CallBack<String> callBack) {
        TipsUtil.getTipsParams(false, callBack);
    }

    /**
     * Get parameters synchronously
     */
    public String getTipsParamsSync() {
        // Blocking call that throws on the main thread; a null result from TipsUtil becomes an
        // empty string.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("Don't call getTipsParamsSync on the main thread");
        }
        TipsParams tipsParams = TipsUtil.getTipsParams(true, null);
        return tipsParams != null ? tipsParams.getParams() : "";
    }

    /**
     * Init of tips sdk
     */
    public boolean init(Context context) {
        return init(context, true);
    }

    /**
     * Init of tips
     *
     * @param useAppContext if true - application context, false - real context
     */
    public boolean init(Context context, boolean useAppContext) {
        // A null context returns false and leaves any earlier context in place.
        if (context == null) {
            return false;
        }
        // With useAppContext true the application context is stored. With false the given context
        // itself is kept for as long as the singleton lives, so an Activity passed here stays
        // referenced.
        sAppContext = useAppContext ? context.getApplicationContext() : context;
        // init returns whatever TipsUtil.cacheAppInfo reports.
        return TipsUtil.cacheAppInfo(sAppContext);
    }

    /**
     * Whether the current thread is the main thread
     */
    public boolean isMainThreadWork() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether to show the red dot
     */
    public boolean isRedShow() {
        return TipsUtil.shouldShowRedDot(getAppContext());
    }

    /**
     * Jump to the experience
     */
    public boolean jumpToExperience(int experienceType, int payload, String experience) {
        // Returns what ExperienceUtils.isExperienceAvailable reports for these three values.
        return ExperienceUtils.isExperienceAvailable(getAppContext(), experienceType, payload, experience);
    }

    /**
     * Module name
     */
    public String moduleName() {
        // Looks up the string resource by name at runtime, with type "string" and name
        // "tips_sdk_features", through TipsUtil.getResourceId.
        return getAppContext().getString(TipsUtil.getResourceId(getAppContext(), "string", "tips_sdk_features"));
    }

    /**
     * Get packageNam according to payload and experience
     */
    public String pickupPackageName(int experienceType, int payload, String experience) {
        return ExperienceUtils.pickUpPackageName(experienceType, payload, experience);
    }

    /**
     * register receiver to receive package added information
     */
    public void registerAppInstallReceiver(final List<String> packageNames, final PackageInstallCallback packageInstallCallBack) {
        // Only the first call registers; later calls, with their list and callback, are ignored
        // until unregisterPackageAddedReceiver clears the field.
        if (mPackageAddedReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a "package:" URI, so the filter needs this scheme to match
            // them.
            intentFilter.addDataScheme("package");
            mPackageAddedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getDataString() != null) {
                        // Drops the eight-character "package:" prefix of the data string, so
                        // "package:com.example.app" yields "com.example.app".
                        String packageAdded = intent.getDataString().substring(8);
                        // An empty list reports every added package; otherwise only names in the
                        // list reach the callback.
                        if (packageNames.contains(packageAdded) || packageNames.size() == 0) {
                            LogUtil.info(TAG, "package added:" + packageAdded);
                            packageInstallCallBack.packageInstall(packageAdded);
                        }
                    }
                }
            };
            LogUtil.info(TAG, "registerAppInstallReceiver:" + packageNames);
            // Registered on the stored context, the same one that unregisterPackageAddedReceiver
            // later uses.
            getAppContext().registerReceiver(mPackageAddedReceiver, intentFilter);
        }
    }

    /**
     * No longer has any effect.
     *
     * @deprecated
     */
    @Deprecated
    public void releaseConnection() {

    }

    /**
     * Set log to debug mode
     */
    public void setDebugMode(boolean enable) {
        LogUtil.setLogEnabled(enable);
    }

    /**
     * Set the network environment
     */
    public void setNetEnv(final NetEnv netEnv) {
        TipsUtil.setEnv(netEnv);
    }

    /**
     * set the default title and content of smart noti
     */
    public void setNotifyTitleAndContent(String title, String content) {
        TipsUtil.setTitleAndContent(title, content);
    }

    /**
     * Set vcode config
     *
     * @param mConfig 配置信息
     */
    public void setVCodeConfig(VCodeConfig mConfig) {
        VCodeHelper.setConfig(mConfig);
    }

    /**
     * Query details through feature code
     */
    public boolean showDetailsByDeepLink(Context context, String featureCode, int experienceType, boolean hasShown) {
        // clear defaults to true.
        return TipsUtil.showDetailsByDeepLink(context, featureCode, experienceType, hasShown, true);
    }

    /**
     * Query details through feature code
     */
    public boolean showDetailsByDeepLink(Context context, String featureCode, int experienceType, boolean hasShown, boolean clear) {
        return TipsUtil.showDetailsByDeepLink(context, featureCode, experienceType, hasShown, clear);
    }

    /**
     * Query details through feature code
     */
    public boolean showDetailsByDeepLink(String featureCode, int experienceType) {
        // hasShown defaults to true; the call then goes through the overloads that add the stored
        // context and clear set to true.
        return showDetailsByDeepLink(featureCode, experienceType, true);
    }

    /**
     * Query details through feature code
     */
    public boolean showDetailsByDeepLink(String featureCode, int experienceType, boolean hasShown) {
        return showDetailsByDeepLink(getAppContext(), featureCode, experienceType, hasShown);
    }


    /**
     * Get the style of experience corresponding to the record
     */
    public void showExperienceType(int experienceType, int payload, String experience, boolean validate, CallBack<Integer> callBack) {
        TipsUtil.getExperienceType(false, callBack, experienceType, payload, experience, validate);
    }

    /**
     * Synchronous method to get the style of experience corresponding to the record
     */
    public int showExperienceTypeSync(int experienceType, int payload, String experience, boolean validate) {
        // Same main-thread guard as getTipsParamsSync; a null result maps to type 0.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("Don't call showExperienceTypeSync on the main thread");
        }
        ExperienceTypeResult result = TipsUtil.getExperienceType(true, null, experienceType, payload, experience, validate);
        return result != null ? result.getType() : 0;
    }

    /**
     * show features dialog
     */
    public void showFeaturesDialog(final Activity activity,
                                   final FeaturesDialogCallback dialogCallback,
                                   DialogReportListener reportListener) {
        // The dialog is skipped once SpUtil records it as shown; markModuleShown below sets that
        // record.
        if (SpUtil.isModuleShown(getAppContext())) {
            LogUtil.info(TAG, "dialog already showed");
            return;
        }
        // The dialog is also skipped when TipsUtil.isTabletSupported reports false.
        boolean isVersionSupported = TipsUtil.isTabletSupported(getAppContext());
        if (!isVersionSupported) {
            LogUtil.info(TAG, "not support article");
            return;
        }

        // Runs when loadFeatureInfo delivers a result; a null info shows nothing and leaves the
        // shown record unset.
        final CallBack<FeatureInfo> callBack = new CallBack<FeatureInfo>() {
            @Override
            public void onResponse(FeatureInfo info) {
                LogUtil.info(TAG, "onResponse info == null ? " + (info == null));
                if (info != null) {
                    LogUtil.info(TAG, "info = " + info);
                    List<Function> functions = info.getFunctions();
                    int tipsId = 0;
                    // Only type 2 passes its type id to the dialog; any other type passes 0.
                    if (info.getType() == 2) {
                        tipsId = info.getTypeId();
                    }
                    FeaturesDialog dialog = new FeaturesDialog(activity);
                    if (reportListener != null) {
                        dialog.setDialogReportListener(reportListener);
                    }
                    // The show, cancel and dismiss listeners are attached only when a callback is
                    // given, and each forwards the dialog to it.
                    if (dialogCallback != null) {
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                dialogCallback.dialogShow(dialog);
                                LogUtil.info(TAG, "featuresDialogCallback show");
                            }
                        });

                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogCallback.dialogCancel(dialog);
                                LogUtil.info(TAG, "featuresDialogCallback cancel");
                            }
                        });

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogCallback.dialogDismiss(dialog);
                                LogUtil.info(TAG, "featuresDialogCallback dismiss");
                            }
                        });
                    }
                    dialog.setFunctions(functions, tipsId);
                    // The shown record is written only right after show is called, so while no
                    // dialog has shown, later calls can still try.
                    if (!dialog.isShowing()) {
                        dialog.show();
                        SpUtil.markModuleShown(getAppContext());
                    }
                }
            }
        };
        LogUtil.info(TAG, "callback = " + callBack);
        TipsUtil.loadFeatureInfo(activity, callBack);
    }


    /**
     * Check whether smart noti can be invoked
     */
    public void smartNotiCondition(Context context, String packageName, String title, OnSmartNotiConditionListener conditionListener) {
        TipsUtil.checkSmartNotiCondition(context, packageName, title, conditionListener);
    }

    /**
     * Call smartNotification
     */
    public void smartNotiExcute(String pageName, String title) {
        // mode defaults to 1.
        smartNotiExcute(pageName, title, 1);
    }

    /**
     * Call smartNotification
     */
    public void smartNotiExcute(String pageName, String title, int mode) {
        TipsUtil.executeSmartNoti(getAppContext(), pageName, title, mode);
    }

    /**
     * Call smartNotification
     */
    public void smartNotiExcute(String pkgName, String versionName, String pageName, String title, int mode) {
        TipsUtil.executeSmartNoti(getAppContext(), pageName, title, mode);
    }

    /**
     * whether the module can be shown
     */
    public boolean supportTips() {
        return TipsUtil.isTipsSupported(getAppContext());
    }

    /**
     * Start installing the experience
     */
    public boolean toInstallExperience(int experienceType, int payload, String experience) {
        return ExperienceUtils.installExperience(getAppContext(), experienceType, payload, experience);
    }

    /**
     * unregister receiver to receive package added information
     */
    public void unregisterPackageAddedReceiver() {
        if (mPackageAddedReceiver != null) {
            try {
                // If unregistering throws, the exception is only logged and the field stays set,
                // so registerAppInstallReceiver keeps treating the receiver as registered.
                // Clearing the field after success lets a later call register again.
                getAppContext().unregisterReceiver(mPackageAddedReceiver);
                mPackageAddedReceiver = null;
                LogUtil.info(TAG, "unregisterPackageAddedReceiver");
            } catch (Exception e) {
                LogUtil.info(TAG, "unregisterPackageAddedReceiver:" + e.toString());
            }

        }
    }
}
