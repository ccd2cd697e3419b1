/*
 * Keeps one process-wide dispatcher that builds a fixed list of strategy objects and passes each
 * lifecycle event on to them in list order. getInstance creates the singleton once, binds it to
 * the application context and runs init. init creates each listed class by reflection, keeps only
 * those whose isStrategyEffect returns true, hands them this factory, and finally calls setup on
 * the kept ones. The event methods (download, install, check, network, screen, activity and
 * others) mostly call the inherited handler, then forward the same arguments to each kept
 * strategy, and time the pass with TimeConsumingMonitorUtils. Separately, strategies can register
 * for broadcast actions, and onStaticBroadcastReceive routes an incoming intent only to the
 * strategies registered for its action.
 */
package com.evmerel.updater.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.updater.a.c;
import com.evmerel.updater.bean.PackageDownloadBean;
import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.c.a;
import com.evmerel.updater.cota.b;
import com.evmerel.updater.selfupgrade.SelfUpgradeStrategy;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.TimeConsumingMonitorUtils;
import com.evmerel.updaterassistant.strategy.Assistant4Strategy;
import com.evmerel.updaterdsassistant.strategy.DSStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 适用策略分发器
 */
public class StrategyFactory extends c {
    public static final String TAG = "Updater/StrategyFactory";
    /**
     * Created lazily by getInstance and stays null until the first call; it is never reset here.
     */
    private static StrategyFactory sFactory;
    /**
     * 注册的策略集合
     */
    private ArrayList<c> mStrategies = new ArrayList<>();
    /**
     * Maps a broadcast action to the strategies registered for it. Each queue holds a given
     * strategy at most once, because registerStaticBroadcast checks contains before adding.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<c>> mBroadcastReceivers = new ConcurrentHashMap<>();

    /**
     * Application context, set in init before any strategy is created so that each new strategy
     * receives it through setContext.
     */
    private Context mContext;

    /**
     * Synchronized so that two first callers cannot each build a factory. Only the application
     * context is kept, so an Activity passed here is not retained by the singleton. After the
     * first call the context argument is ignored.
     */
    public static synchronized StrategyFactory getInstance(Context context) {
        if (sFactory == null) {
            sFactory = new StrategyFactory();
            sFactory.init(context.getApplicationContext());
        }
        return sFactory;
    }

    /**
     * Duplicates are not checked, so adding the same instance twice makes it receive every
     * forwarded event twice.
     */
    public synchronized void add(c strategy) {
        mStrategies.add(strategy);
    }

    /**
     * Removes the first element equal to strategy and does nothing if it is absent; later events
     * simply skip it.
     */
    public synchronized void remove(c strategy) {
        mStrategies.remove(strategy);
    }

    /**
     * Order matters. mContext must be set before the per-class calls, because each of them passes
     * mContext to the new strategy. setup runs last so that it reaches every strategy kept by
     * those calls.
     */
    private void init(Context context) {
        mContext = context;
        // The factory is itself a c and needs the context too: onUserPresent reads getContext, and
        // so does the version log below.
        setContext(mContext);
        LogUtils.i(TAG, "init package version: " + CommonUtils.getPackageVersionName(getContext()));
        // This list order becomes the dispatch order for every event, since each handler walks
        // mStrategies from start to end. A class placed earlier sees each event before the classes
        // after it.
        init(ManualCheckStrategy.class);  //手动检查
        init(AutoCheckStrategy.class); // 自动检查
        init(DownloadStrategy.class);
        init(AutoDownloadStrategy.class); // 自动下载
        init(RedNoticeStrategy.class);
        init(NotificationStrategy.class);
        init(DemoProductStrategy.class);
        init(Assistant4Strategy.class); // 升级助手
        init(EnhancedUpdateStrategy.class);
        init(DSStrategy.class);
        init(OtherStrategy.class);
        init(UpdateByOtherAppStrategy.class); // 其他App升级
        init(PopDialogStrategy.class);
        init(PrivacyTermsStrategy.class);
        init(ShutdownAndUpdateStrategy.class);
        init(SmartInstallStrategy.class);
        init(CommonInstallStrategy.class);
        init(SelfUpgradeStrategy.class); // 更新应用自身升级
        init(PackageCopyStrategy.class);
        init(a.class);
        init(com.evmerel.updater.d.c.class);
        init(b.class);
        setup();
    }

    /**
     * Uses the raw Class and newInstance, so each listed class needs an accessible no-argument
     * constructor. A class that fails to instantiate, or is not a c, is logged and skipped, and
     * the classes after it are still created.
     */
    private void init(Class cls) {
        TimeConsumingMonitorUtils.record();
        try {
            c strategy = (c) cls.newInstance();
            strategy.setContext(mContext);
            // Strategies whose isStrategyEffect returns false are dropped here and never receive
            // events. setStrategyFactory is only called on kept strategies, after they are in the
            // list.
            if (strategy.isStrategyEffect()) {
                add(strategy);
                strategy.setStrategyFactory(this);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "init exception " + e);
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * 获取指定class的策略
     */
    public c getStrategy(Class cls) {
        // Compares the exact runtime class, so a subclass instance does not match its parent
        // class. Returns the first match, or null when init did not keep that class.
        for (c strategy : mStrategies) {
            if (strategy.getClass() == cls) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * Example: registering strategy S for action X twice leaves a single entry for X. Registering
     * S and then T for X gives the queue S, T, and they are called in that order.
     */
    public synchronized void registerStaticBroadcast(c sc, String action) {
        if (mBroadcastReceivers.containsKey(action)) {
            if (!mBroadcastReceivers.get(action).contains(sc)) {
                mBroadcastReceivers.get(action).add(sc);
            }
        } else {
            ConcurrentLinkedQueue<c> broadcasts = new ConcurrentLinkedQueue<>();
            broadcasts.add(sc);
            mBroadcastReceivers.put(action, broadcasts);
        }
    }

    /**
     * The action comes from CommonUtils.getActionOfIntent. A null or empty action, or one with no
     * registrations, calls no strategy. Handler return values are ignored, so each registered
     * strategy is called in turn.
     */
    public synchronized void onStaticBroadcastReceive(Intent intent) {
        TimeConsumingMonitorUtils.record();
        String action = CommonUtils.getActionOfIntent(intent);
        LogUtils.eventLog("receive broadcast: " + action);
        if (!TextUtils.isEmpty(action) && mBroadcastReceivers.containsKey(action)) {
            for (c sc : mBroadcastReceivers.get(action)) {
                sc.onStaticBroadCastReceive(action, intent);
            }
        }
        TimeConsumingMonitorUtils.check(100L, "action: " + action);
    }

    /**
     * Called at the end of init once all strategies exist; each kept strategy's setup runs in list
     * order. Unlike add and remove, it is not synchronized.
     */
    @Override
    public void setup() {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "setup");
        for (c strategy : mStrategies) {
            strategy.setup();
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * Synchronized and without an inherited call; it only logs and forwards to each strategy.
     */
    @Override
    public synchronized void onBootComplete() {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onBootComplete");
        for (c strategy : mStrategies) {
            strategy.onBootComplete();
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * Synchronized like onBootComplete, so it cannot overlap another synchronized dispatch on this
     * factory. It does not call the inherited handler before forwarding.
     */
    @Override
    public synchronized void onDownloadFailed(UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo, String exception, int downloadType, int errorCode, String errorMsg) {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onDownloadFailed");
        for (c strategy : mStrategies) {
            strategy.onDownloadFailed(fotaInfo, vgcInfo, exception, downloadType, errorCode, errorMsg);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onDownloadStart(ArrayList<PackageDownloadBean> downloadBeans) {
        super.onDownloadStart(downloadBeans);
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onDownloadStart");
        for (c strategy : mStrategies) {
            strategy.onDownloadStart(downloadBeans);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onDownloadResume(String exception, boolean runBackground, String from) {
        super.onDownloadResume(exception, runBackground, from);
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "on Download Resume");
        for (c strategy : mStrategies) {
            strategy.onDownloadResume(exception, runBackground, from);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public synchronized void onDownloadStatusChanged(int type, int status, long dbId) {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onDownloadStatusChanged status: " + status);
        for (c strategy : mStrategies) {
            strategy.onDownloadStatusChanged(type, status, dbId);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onDownloadSucceed(UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo, int finishedFotaState, int finishedVgcState) {
        super.onDownloadSucceed(fotaInfo, vgcInfo, finishedFotaState, finishedVgcState);
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onDownloadSucceed");
        for (c strategy : mStrategies) {
            strategy.onDownloadSucceed(fotaInfo, vgcInfo, finishedFotaState, finishedVgcState);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onNewUpdatePackageChecked(UpdateInfo fotaInfo, VgcUpdateInfo vgcInfo, boolean hasNewFota, boolean hasNewVgc, boolean hasActiveFota, boolean hasActiveVgc, boolean isPassiveCheck) {
        // As in the other handlers that call super, the factory's own inherited handler runs
        // first. The log below records every flag except isPassiveCheck.
        super.onNewUpdatePackageChecked(fotaInfo, vgcInfo, hasNewFota, hasNewVgc, hasActiveFota, hasActiveVgc, isPassiveCheck);
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onNewUpdatePackageChecked >> ");
        LogUtils.i(TAG, "fotaUpdateInfo " + fotaInfo + "; vgcUpdateInfo " + vgcInfo + "; checkedFotaUpdate " + hasNewFota + "; checkedVgcUpdate " + hasNewVgc + "; checkedFotaUpdateFirst "
                + hasActiveFota + "; checkedVgcUpdateFirst " + hasActiveVgc);
        for (c strategy : mStrategies) {
            strategy.onNewUpdatePackageChecked(fotaInfo, vgcInfo, hasNewFota, hasNewVgc, hasActiveFota, hasActiveVgc, isPassiveCheck);
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * 之前的被动包检查没有可用升级 对之前的包清理
     */
    @Override
    public void onNoPassivePackageExists(boolean needDeleteFota, boolean needDeleteVgc, int fotaDownloadStatus, boolean isDeleteFota, int vgcDownloadStatus, boolean isDeleteVgc) {
        // Called when a passive check found nothing to upgrade. The delete flags and download
        // states pass through unchanged, so any cleanup decision rests with the strategies.
        super.onNoPassivePackageExists(needDeleteFota, needDeleteVgc, fotaDownloadStatus, isDeleteFota, vgcDownloadStatus, isDeleteVgc);
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onNoPassivePackageExists(needDeleteFota, needDeleteVgc, fotaDownloadStatus, isDeleteFota, vgcDownloadStatus, isDeleteVgc);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onUpdateStart(String exception, String from, ConstantsUtils.InstallStrategy strategy) {
        super.onUpdateStart(exception, from, strategy);
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onUpdateStart");
        for (c sc : mStrategies) {
            sc.onUpdateStart(exception, from, strategy);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onScreenAction(boolean screenOn) {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onScreenAction");
        for (c strategy : mStrategies) {
            strategy.onScreenAction(screenOn);
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * The incoming isInWistedTime is ignored and recomputed. It becomes true only when the
     * download has succeeded, PopDialogUtils.isPopupTime agrees, isAssistantUpdate is false and
     * CommonUtils.isDemoUpdate is false. The resulting value is what every strategy receives.
     */
    @Override
    public void onUserPresent(boolean isInWistedTime) {
        // 锁屏解锁判断是否为弹窗时间
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onUserPresent");
        // Reads the current FOTA and VGC package info and their download states from
        // DownloadInfoManager. Either info may be null, and the checks below allow for that.
        DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(getContext());
        UpdateInfo fotaInfo = downloadManager.getDownloadUpdateInfo();
        VgcUpdateInfo vgcInfo = downloadManager.getVgcDownloadUpdateInfo();
        int fotaStatus = downloadManager.getFotaDownloadStatus();
        int vgcStatus = downloadManager.getVgcDownloadStatus();
        boolean isDownloadSuccess = downloadManager.isDownloadSucceed(fotaStatus, vgcStatus);
        boolean isAssistantUpdate = false; // 是否是助手升级
        // isAssistantUpdate is derived from the FOTA info's assistant bean only. When it is true,
        // neither FOTA nor VGC counts as enhanced and no popup time is reported.
        if (fotaInfo != null && com.evmerel.updaterassistant.a.a.a(fotaInfo.getAssistantBean())) {
            isAssistantUpdate = true;
        }
        boolean isFotaEnhanced = fotaInfo != null && fotaInfo.isEnhancedInstall() && !isAssistantUpdate;
        boolean isVgcEnhanced = vgcInfo != null && vgcInfo.isEnhancedInstall() && !isAssistantUpdate;
        boolean isEnhanced = (isFotaEnhanced || isVgcEnhanced) && !isAssistantUpdate;
        // The default is 24 * 3600 * 1000 = 86,400,000 ms, one day. The int product fits in an int
        // before it is widened to long.
        long rfqcy = 24 * 3600 * 1000; // 默认
        // When both packages are enhanced, the FOTA interval wins; the VGC interval is used only
        // when FOTA is not enhanced.
        if (isFotaEnhanced) {
            rfqcy = fotaInfo.getEnhancedInstall().getIRfrqcy(); // 如果是fota，使用fota的频率
        } else if (isVgcEnhanced) {
            rfqcy = vgcInfo.getEnhancedInstall().getIRfrqcy();
        }
        // Reset so that the value forwarded below depends only on the state read here.
        isInWistedTime = false;
        if (isDownloadSuccess) {
            // barginEndTime is computed from both infos and passed to the popup-time check
            // together with the enhanced flag and the interval.
            long barginEndTime = com.evmerel.updater.h.b.a(getContext(), fotaInfo, vgcInfo);
            boolean isTime = PopDialogUtils.isPopupTime(getContext(), isEnhanced, rfqcy, barginEndTime);
            if (isTime && !isAssistantUpdate && !CommonUtils.isDemoUpdate()) {
                isInWistedTime = true;
            }
            LogUtils.i(TAG, "Is it assistant package? " + isAssistantUpdate);
        }
        LogUtils.i(TAG, "Is it a show dialog time? " + isInWistedTime);
        for (c strategy : mStrategies) {
            strategy.onUserPresent(isInWistedTime);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onInstallPackageFailed(String path, int failedReason, boolean isFota) {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onInstallPackageFailed failReason(" + failedReason + ")");
        for (c strategy : mStrategies) {
            strategy.onInstallPackageFailed(path, failedReason, isFota);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onInstallPackageSucceed(boolean isFota) {
        TimeConsumingMonitorUtils.record();
        LogUtils.i(TAG, "onInstallPackageSucceed");
        for (c strategy : mStrategies) {
            strategy.onInstallPackageSucceed(isFota);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onDownloadDelete() {
        super.onDownloadDelete();
        TimeConsumingMonitorUtils.record();
        LogUtils.eventLog("on Download Delete");
        for (c strategy : mStrategies) {
            strategy.onDownloadDelete();
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onCheckStart(boolean backCheck) {
        super.onCheckStart(backCheck);
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onCheckStart(backCheck);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onCheckEnd(int result, boolean backCheck, UpdateInfo fotaInfo, UpdateInfo passiveCheckFotaInfo, VgcUpdateInfo vgcInfo, VgcUpdateInfo passiveCheckVgcInfo, UpdateCheckResultInfo resultInfo, String from, ConstantsUtils.CheckTrigeType checkFlag) {
        super.onCheckEnd(result, backCheck, fotaInfo, passiveCheckFotaInfo, vgcInfo, passiveCheckVgcInfo, resultInfo, from, checkFlag);
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onCheckEnd(result, backCheck, fotaInfo, passiveCheckFotaInfo, vgcInfo, passiveCheckVgcInfo, resultInfo, from, checkFlag);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onNetworkChanged(boolean active, boolean isWifi) {
        super.onNetworkChanged(active, isWifi);
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onNetworkChanged(active, isWifi);
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * The open/close wording in the log follows isRunTime alone. Here the inherited handler runs
     * after the log line, but still before any strategy.
     */
    @Override
    public void onPreferenceChanged(ConstantsUtils.PreferenceItem item, boolean isRunTime) {
        TimeConsumingMonitorUtils.record();
        if (isRunTime) {
            LogUtils.i(TAG, "onPreferenceChanged, to open preference item : " + item);
        } else {
            LogUtils.i(TAG, "onPreferenceChanged, to close preference item : " + item);
        }
        super.onPreferenceChanged(item, isRunTime);
        for (c strategy : mStrategies) {
            strategy.onPreferenceChanged(item, isRunTime);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onPackageInfoChanged(UpdateInfo oldInfo, UpdateInfo newInfo) {
        super.onPackageInfoChanged(oldInfo, newInfo);
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onPackageInfoChanged(oldInfo, newInfo);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onUpdateByOtherWay() {
        super.onUpdateByOtherWay();
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onUpdateByOtherWay();
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onActivityCreated(Class<? extends Activity> activity, Intent intent) {
        super.onActivityCreated(activity, intent);
        LogUtils.eventLog(activity + " ActivityCreated");
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onActivityCreated(activity, intent);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onActivityResumed(Class<? extends Activity> activity) {
        super.onActivityResumed(activity);
        LogUtils.eventLog(activity + " ActivityResumed");
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onActivityResumed(activity);
        }
        TimeConsumingMonitorUtils.check();
    }

    @Override
    public void onPrivacyTermsChecked(List<PrivacyTerms> terms, int jumpFrom) {
        super.onPrivacyTermsChecked(terms, jumpFrom);
        LogUtils.eventLog("onPrivacyTermsChecked");
        TimeConsumingMonitorUtils.record();
        for (c strategy : mStrategies) {
            strategy.onPrivacyTermsChecked(terms, jumpFrom);
        }
        TimeConsumingMonitorUtils.check();
    }

    /**
     * This handler and the ones after it are not timed with TimeConsumingMonitorUtils; they only
     * log the event and forward it.
     */
    @Override
    public void onNoActivePackageExists(boolean noActiveFota, boolean noActiveVgc, boolean hasFotaDownloadedPkgFile, int fotaDownloadStatus, boolean hasVgcDownloadedPkgFile, int vgcDownloadStatus, boolean isManually) {
        super.onNoActivePackageExists(noActiveFota, noActiveVgc, hasFotaDownloadedPkgFile, fotaDownloadStatus, hasVgcDownloadedPkgFile, vgcDownloadStatus, isManually);
        LogUtils.eventLog("onNoActivePackageExists");
        for (c strategy : mStrategies) {
            strategy.onNoActivePackageExists(noActiveFota, noActiveVgc, hasFotaDownloadedPkgFile, fotaDownloadStatus, hasVgcDownloadedPkgFile, vgcDownloadStatus, isManually);
        }
    }

    @Override
    public void onDownloadHang(String exception) {
        super.onDownloadHang(exception);
        LogUtils.eventLog("onDownloadHang");
        for (c strategy : mStrategies) {
            strategy.onDownloadHang(exception);
        }
    }

    @Override
    public void onPackageDeleteWhenNewChecked(boolean isManaully, boolean hasFpInfo, boolean needDeleteFotaFile, boolean needDeleteFotaTmpFile, int fotaDownloadStatus, boolean isDownloading, int passiveFotaDownloadStatus, boolean isPassiveDownloading) {
        super.onPackageDeleteWhenNewChecked(isManaully, hasFpInfo, needDeleteFotaFile, needDeleteFotaTmpFile, fotaDownloadStatus, isDownloading, passiveFotaDownloadStatus, isPassiveDownloading);
        LogUtils.eventLog("onPackageDeleteWhenNewChecked");
        for (c strategy : mStrategies) {
            strategy.onPackageDeleteWhenNewChecked(isManaully, hasFpInfo, needDeleteFotaFile, needDeleteFotaTmpFile, fotaDownloadStatus, isDownloading, passiveFotaDownloadStatus, isPassiveDownloading);
        }
    }

    /**
     * Only delegates to the inherited method; init never calls it on the factory itself, only on
     * the strategies it creates.
     */
    @Override
    public void setStrategyFactory(StrategyFactory strategyFactory) {
        super.setStrategyFactory(strategyFactory);
    }

    @Override
    public void onCountryCodeChecked(String newCountryCode) {
        LogUtils.eventLog("onCountryCodeChecked");
        super.onCountryCodeChecked(newCountryCode);
        for (c strategy : mStrategies) {
            strategy.onCountryCodeChecked(newCountryCode);
        }
    }

    @Override
    public void onCotaActivated() {
        super.onCotaActivated();
        LogUtils.eventLog("onCotaActivated");
        for (c strategy : mStrategies) {
            strategy.onCotaActivated();
        }
    }

    @Override
    public void onCotaCustTypeChanged() {
        super.onCotaCustTypeChanged();
        LogUtils.eventLog("onCotaCustTypeChanged");
        for (c strategy : mStrategies) {
            strategy.onCotaCustTypeChanged();
        }
    }
}
