/*
 * Singleton that starts up the updater's remote process and keeps its application context. On
 * first getInstance it stores the application context and sets up process protection through
 * SpProtectManager when the device supports it. It then registers broadcast receivers that turn
 * system events into broadcasts addressed only to this package, and schedules a repeating 12-hour
 * auto-check alarm. The static active and passive record values are read from global settings,
 * refreshed by PackageRecordObserver, and decide in setProcessLevel whether protection is added or
 * removed.
 */
package com.evmerel.updater.remote;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.UpdateManager;
import com.evmerel.updater.remote.download.DownloadNotificationChannels;
import com.evmerel.updater.remote.download.UpdateDownloadManager;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.sp.sdk.SpProtectManager;
import com.sp.sdk.SuperSdk;
import com.sp.sdk.protect.SpProtectRecord;
import com.vivo.updaterbaseframe.host.HostResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppFeature2 {
    public static final String TAG = "Updater/remote/AppFeature";
    /**
     * Application context from the constructor; registerAll and every receiver read it through
     * getContext(), so initialize must set it before registering anything.
     */
    private Context context;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built object to
     * another thread.
     */
    private static volatile AppFeature2 instance = null;
    /**
     * Assigned only in initSuperProcess, after the support checks pass; setProcessLevel repeats
     * those same checks before using it.
     */
    private static SpProtectManager protectManager;
    private static SpProtectRecord spProtectRecord;
    /**
     * Holds at most one record: setProcessLevel adds to it only when it is empty and clears it
     * when protection is removed.
     */
    private static List<SpProtectRecord> protectRecordList = new ArrayList<>();
    private static boolean protectListAdded = false;
    /**
     * Compared against 1 in setProcessLevel; refreshed from CommonUtils whenever either observed
     * global setting changes.
     */
    private static int activePackageInfoRecord;
    private static int passivePackageInfoRecord;

    public static AppFeature2 getInstance(Context context) {
        // Double-checked locking: the outer test skips the lock once created, and the inner test
        // stops two racing threads from each building an instance. After the first call the
        // context argument is ignored.
        if (instance == null) {
            synchronized (AppFeature2.class) {
                if (instance == null)
                    instance = new AppFeature2(context);
            }
        }
        return instance;
    }

    private AppFeature2(Context context) {
        // Uses the application context, so the long-lived singleton never holds on to a
        // shorter-lived caller context.
        initialize(context.getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    public void initialize(Context context) {
        this.context = context;
        // Protection setup runs before the receivers are registered, so the records and
        // protectManager are ready before any event can arrive.
        initSuperProcess(context);
        registerAll();
    }

    public void registerAll() {
        // The UpdateManager singleton is only created when InstallUtils.isVirtualAbEnabled() is
        // true; the screen-off receiver applies the same check.
        if (InstallUtils.isVirtualAbEnabled()) {
            initUpdateManager();
        }
        // Channels are created before the download manager is started, so notifications it posts
        // have a channel to use.
        DownloadNotificationChannels.initNotificationChannels(context);//create notification channel
        initDownloadManager();
        registerScreenOffReceiver(context);
        registerNetworkReceiver(context);
        registerUserPresentReceiver(context);
        registerPowerConnectedReceiver(context);
        registerShutdownReceiver(context);
        scheduleAutoCheck();
        sendRecoveryPlanBroadcast();
        AppFeature2.this.registerPolicyReceiver(context);
        SalUploader.scheduleAutoPoll(context);
        HostResolver.getInstance().init(context, true);
        // Gives this process its own WebView data directory; Android requires a separate suffix
        // per process when more than one process uses WebView, and the call must happen before any
        // WebView is created in the process.
        WebView.setDataDirectorySuffix(CommonUtils.getProcessName());
    }

    private void initUpdateManager() {
        UpdateManager.getInstance(context);
    }

    private void sendRecoveryPlanBroadcast() {
        Intent broadcastIntent = new Intent();
        // Restricting the package keeps the broadcast inside this app.
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.setAction("com.vivo.updater.RECOVERY_EXISTING_PLAN");
        context.sendBroadcast(broadcastIntent);
    }

    private void initDownloadManager() {
        UpdateDownloadManager.getInstance(getContext());
    }

    private void registerNetworkReceiver(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority only affects ordering when the broadcast is delivered in order.
        filter.setPriority(1000);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = CommonUtils.getActionOfIntent(intent);
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    RemoteLog.logEvent("NETWORK_CHANGE");
                    Intent broadIntent = new Intent("com.evmerel.updater.action.NETWORK_CHANGE");
                    broadIntent.setPackage(getContext().getPackageName());
                    context.sendBroadcast(broadIntent);
                    // Each connectivity change also triggers a SalUploader upload, after the relay
                    // broadcast is sent.
                    SalUploader.uploadSal(context, 2, true);
                }
            }
        }, filter);
    }

    private void registerScreenOffReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.setPriority(1000);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = CommonUtils.getActionOfIntent(intent);
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    RemoteLog.logEvent("SCREEN_OFF");
                    if (InstallUtils.isVirtualAbEnabled()) {
                        // Creates the UpdateManager singleton if it does not exist yet, so it is
                        // ready once the screen turns off.
                        UpdateManager.getInstance(context);
                    }
                    Intent intent_send = new Intent("new.com.vivo.updater.action.SCREEN_OFF");
                    intent_send.setPackage(getContext().getPackageName());
                    context.sendBroadcast(intent_send);
                }
            }
        }, filter);
    }

    private void registerUserPresentReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.setPriority(1000);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = CommonUtils.getActionOfIntent(intent);
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    RemoteLog.logEvent("USER_PRESENT");
                    Intent intent_send = new Intent("com.vivo.updater.action.USER_PRESENT");
                    intent_send.setPackage(getContext().getPackageName());
                    context.sendBroadcast(intent_send);
                    if (InstallUtils.isVirtualAbEnabled()) {
                        // The resume check runs on a worker thread and returns early when the
                        // device booted less than three minutes ago.
                        resumeInstallAsync(context);
                    }
                }
            }
        }, filter);
    }

    private void registerShutdownReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = CommonUtils.getActionOfIntent(intent);
                if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    RemoteLog.logEvent("ACTION_SHUTDOWN");
                    Intent intent_send = new Intent("com.vivo.updater.action.SHUT_DOWN");
                    intent_send.setPackage(getContext().getPackageName());
                    context.sendBroadcast(intent_send);
                }
            }
        }, filter);
    }

    private void registerPowerConnectedReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = CommonUtils.getActionOfIntent(intent);
                if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    RemoteLog.logEvent("POWER_CONNECT");
                    Intent intent_send = new Intent("com.vivo.updater.action.POWER_CONNECT");
                    intent_send.setPackage(getContext().getPackageName());
                    context.sendBroadcast(intent_send);
                    if (InstallUtils.isVirtualAbEnabled()) {
                        resumeInstallAsync(context);
                    }
                }
            }
        }, filter);
    }

    private void registerPolicyReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("vivo.app.action.POLICY_MANAGER_STATE_CHANGED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = CommonUtils.getActionOfIntent(intent);
                if ("vivo.app.action.POLICY_MANAGER_STATE_CHANGED".equals(action)) {
                    // A missing extra reads as -1, which matches neither accepted id, so the event
                    // is only logged.
                    int policyId = intent.getIntExtra("poId", -1);
                    RemoteLog.logDebug(TAG, "PolicyStateChanged poId = " + policyId);
                    // Forwarded only for the ids 0 and 327, and only while VersionUtils reports
                    // the prohibited state.
                    if ((policyId == 0 || policyId == 327) && VersionUtils.isProhibitedState(context)) {
                        Intent intent_send = new Intent("com.vivo.updater.action.POLICY_MANAGER_STATE_CHANGED");
                        intent_send.setPackage(getContext().getPackageName());
                        context.sendBroadcast(intent_send);
                    }
                }
            }
        }, filter);
    }

    private void scheduleAutoCheck() {
        // Random first trigger in [0, 12 h): with Math.random() = 0.25 it is 3 h, or 10,800,000
        // ms. This spreads first checks out over time before the fixed 12-hour repeat begins.
        long triggerAtMillis = (long) (TimeConstants.hourMillis * 12 * Math.random());
        long intervalMillis = TimeConstants.hourMillis * 12;
        AlarmUtils2.setRepeatingAlarm(context, "new.com.bbk.updater.action.AUTO_CHECK", triggerAtMillis, intervalMillis);
        RemoteLog.logDebug(TAG, "Auto check alarm has set!");
    }

    private void resumeInstallAsync(Context context) {
        // Posted to HeavyWorker so the UpdateManager check stays off the broadcast thread.
        HeavyWorker.postHeavy(new Runnable() {
            @Override
            public void run() {
                long elapse = SystemClock.elapsedRealtime();
                RemoteLog.logInfo(TAG, "elapse = " + elapse);
                // elapsedRealtime counts from boot, deep sleep included. An event at 2 minutes
                // after boot (120,000 ms) is skipped, and one at 5 minutes goes on to the check.
                if (elapse > 3 * 60 * 1000) {
                    UpdateManager.getInstance(context).checkIfAutoResumeInstall();
                }
            }
        });
    }

    private void initSuperProcess(Context context) {
        // Both the API-level check and the metadata flag must pass; otherwise no observers are
        // registered and protectManager stays unset.
        if (!APIVersionUtils.isSupportSuperProcess() || !isSuperProcessSupported(context)) {
            return;
        }

        RemoteLog.logInfo(TAG, "initSuperProcess: ");
        activePackageInfoRecord = CommonUtils.getProcessActivePackageInfo(context);
        passivePackageInfoRecord = CommonUtils.getProcessPassivePackageInfo(context);

        ContentResolver resolver = context.getContentResolver();
        // The second argument is true, so changes to URIs below each key also reach the observers;
        // each key gets its own observer instance.
        resolver.registerContentObserver(Settings.Global.getUriFor("process_active_update_available"),
                true, new PackageRecordObserver(context));
        resolver.registerContentObserver(Settings.Global.getUriFor("process_passive_update_available"),
                true, new PackageRecordObserver(context));

        protectManager = SuperSdk.getInstance().getProtectManager();
        // Applies the initial level from the records just read, without forcing protection.
        setProcessLevel(context, false);
    }

    /**
     * Settings observer that keeps the two static records current and re-applies the protection
     * level after each change.
     */
    private static class PackageRecordObserver extends ContentObserver {
        private final WeakReference<Context> contextRef;

        public PackageRecordObserver(Context context) {
            // The main-looper handler makes onChange run on the main thread; the weak reference
            // lets the observer drop the context rather than keep it reachable.
            super(new Handler(Looper.getMainLooper()));
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Context context = contextRef.get();
            if (context == null) return;

            activePackageInfoRecord = CommonUtils.getProcessActivePackageInfo(context);
            passivePackageInfoRecord = CommonUtils.getProcessPassivePackageInfo(context);
            RemoteLog.logInfo(TAG, "packageRecordContentObserver onChange: mActivePackageInfoRecord = "
                    + activePackageInfoRecord + " mPassivePackageInfoRecord = " + passivePackageInfoRecord);
            // Re-applies the level through the singleton with enforce false, so protection is
            // removed again once both records stop being 1.
            AppFeature2.getInstance(context).setProcessLevel(context, false);
        }
    }

    /**
     * 设置进程等级
     * 有进程开启记录或强制时添加保护，否则移除全部保护
     *
     * @param isBootDownloadSuccess 为true时强制添加保护
     */
    public void setProcessLevel(Context context, boolean isBootDownloadSuccess) {
        // Same guard as initSuperProcess, so protectManager is only used when that method reached
        // the point of assigning it.
        if (!APIVersionUtils.isSupportSuperProcess() || !isSuperProcessSupported(context)) {
            return;
        }
        RemoteLog.logInfo(TAG, "setProcessLevel: mActivePackageInfoRecord = " + activePackageInfoRecord +
                ", mPassivePackageInfoRecord = " + passivePackageInfoRecord + ", enforce=" + isBootDownloadSuccess);

        // Example: active 0 and passive 1 adds protection; if both later become 0 and no forced
        // call follows, the else branch removes it.
        if (activePackageInfoRecord == 1 || passivePackageInfoRecord == 1
                || isBootDownloadSuccess) {
            // Adds only while the list is empty, so repeated qualifying calls do not register the
            // same record again. When createProtectRecord returns null, addProtectList still runs,
            // with an empty list.
            if (protectRecordList.size() == 0) {
                spProtectRecord = createProtectRecord(context, true);
                if (spProtectRecord != null) {
                    protectRecordList.add(spProtectRecord);
                } else {
                    RemoteLog.logError(TAG, "setProcessLevel: mSpProtectRecord null!");
                }
                protectListAdded = protectManager.addProtectList(protectRecordList);
                RemoteLog.logInfo(TAG, "setProcessLevel: addProtectList ret = " + protectListAdded);
            }
        } else {
            // Clearing the list lets the next qualifying call build and register a fresh record.
            protectRecordList.clear();
            protectManager.removeAllProtect();
        }
    }

    public boolean isProtectListAdded() {
        // Result of the most recent addProtectList call made by setProcessLevel.
        return protectListAdded;
    }

    public static SpProtectRecord createProtectRecord(Context context, boolean isRemote) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        SpProtectRecord protectRecord = null;
        try {
            // Looks up this app's own package to get the package name and uid for the record.
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            RemoteLog.logError(TAG, "createProtectRecord: exception = " + e.getMessage());
        }
        if (appInfo != null) {
            // isRemote picks the remote-process name or the main-process name. Returns null when
            // the package lookup failed.
            protectRecord = new SpProtectRecord(appInfo.packageName, isRemote ? "com.evmerel.updater:remote" : "com.evmerel.updater"
                    , appInfo.uid, 0, 0x01, -1, -1, null);
        }
        return protectRecord;
    }

    /**
     * 判断SP进程是否支持
     */
    private boolean isSuperProcessSupported(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // Reads the application meta-data of another installed package, not this app.
                ApplicationInfo appInfo = pm.getApplicationInfo("com.vivo.daemonService", PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    String keyDaemon = "com.evmerel.updater.support.super.process";
                    // An absent key reads as false, as do a missing package or null meta-data
                    // further down.
                    boolean isSupport = appInfo.metaData.getBoolean(keyDaemon, false);
                    RemoteLog.logInfo(TAG, "isDaemonSupport: isSupport = " + isSupport);
                    return isSupport;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            RemoteLog.logError(TAG, "isDaemonSupport NameNotFoundException e = " + e.getMessage());
        }
        return false;
    }

}
