/*
 * Runs once in each process at application start. It stores the instance for the static getters,
 * initializes CommonUtils, then branches on the process. In the main process it registers the
 * update strategies with the StrategyFactory and signals that setup is done. On Android S and
 * later it then registers a runtime receiver for the actions the strategies declare. In the remote
 * process it only creates AppFeature2, and any other process gets just the common init.
 */
package com.evmerel.updater;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evmerel.local.strategy.PackageCopyStrategy;
import com.evmerel.updater.check.strategy.UpdateCheckStrategy;
import com.evmerel.updater.codemanagement.ComponentManagerStrategy;
import com.evmerel.updater.cota.CotaStandardStrategy;
import com.evmerel.updater.countrycode.CountryCodeStrategy;
import com.evmerel.updater.download.strategy.AutoDownloadStrategy;
import com.evmerel.updater.download.strategy.DownloadStrategy;
import com.evmerel.updater.install.strategy.BaseUpdateStrategy;
import com.evmerel.updater.install.strategy.DemoProductStrategy;
import com.evmerel.updater.install.strategy.EnhancedUpdateStrategy;
import com.evmerel.updater.install.strategy.ShutdownAndUpdateStrategy;
import com.evmerel.updater.install.strategy.SmartInstallStrategy;
import com.evmerel.updater.remote.AppFeature2;
import com.evmerel.updater.selfupgrade.SelfUpgradeStrategy;
import com.evmerel.updater.strategy.CommonInstallStrategy;
import com.evmerel.updater.strategy.OtherStrategy;
import com.evmerel.updater.strategy.PrivacyTermsStrategy;
import com.evmerel.updater.strategy.RedNoticeStrategy;
import com.evmerel.updater.strategy.UpdateByOtherAppStrategy;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SDKUtils;
import com.evmerel.updaterdsassistant.strategy.DSStrategy;
import com.vivo.updaterassistant.strategy.Assistant4Strategy;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

/**
 * The application: sets up the process, registers the update strategies in the main process and
 * starts the ":remote" process's AppFeature2.
 */
public class AppFeature extends Application {
    private static final String TAG = "Updater/AppFeature";
    /**
     * Null until onCreate runs. The three getters return this same object under different static
     * types.
     */
    private static AppFeature sInstance;

    public static AppFeature getInstance() {
        return sInstance;
    }

    public static Application getAppContext() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, so code reached from the later steps of onCreate can already use the
        // getters.
        sInstance = this;
        // Runs in every process, before the process checks below.
        CommonUtils.init(this);
        LogUtils.i(TAG, "onCreate process: " + CommonUtils.getProcessName());
        if (CommonUtils.isMainProcess()) {
            SDKUtils.initTipsSDK(this);
            StrategyFactory factory = StrategyFactory.getInstance(this);
            // Same order as the strategy list of the older framework; the order is the dispatch
            // order of every event.
            factory.addStrategy(UpdateCheckStrategy.class);
            factory.addStrategy(DownloadStrategy.class);
            factory.addStrategy(AutoDownloadStrategy.class);
            factory.addStrategy(RedNoticeStrategy.class);
            factory.addStrategy(BaseUpdateStrategy.class);
            factory.addStrategy(DemoProductStrategy.class);
            factory.addStrategy(Assistant4Strategy.class);
            factory.addStrategy(EnhancedUpdateStrategy.class);
            factory.addStrategy(DSStrategy.class);
            factory.addStrategy(OtherStrategy.class);
            factory.addStrategy(UpdateByOtherAppStrategy.class);
            factory.addStrategy(PrivacyTermsStrategy.class);
            factory.addStrategy(ShutdownAndUpdateStrategy.class);
            factory.addStrategy(SmartInstallStrategy.class);
            factory.addStrategy(CommonInstallStrategy.class);
            factory.addStrategy(SelfUpgradeStrategy.class);
            factory.addStrategy(PackageCopyStrategy.class);
            factory.addStrategy(ComponentManagerStrategy.class);
            factory.addStrategy(CountryCodeStrategy.class);
            factory.addStrategy(CotaStandardStrategy.class);
            // Comes after the last addStrategy call, so every strategy above is registered when
            // the setup event is dispatched.
            factory.onAppFeatureSetUp();
            // Reads the factory's action list only after all strategies have been added and set
            // up.
            registerStaticBroadcasts(factory);
        } else if (CommonUtils.isRemoteProcess()) {
            AppFeature2.getInstance(this);
        }
    }

    /**
     * From Android S on, compatibleReceivers no longer forwards the strategies' broadcasts, so
     * the main process listens for the same actions itself.
     */
    private void registerStaticBroadcasts(final StrategyFactory factory) {
        // Below S nothing is registered here. An empty action set also returns early, since an
        // IntentFilter with no actions matches no broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || factory.getStaticBroadcastActions().isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        // Every action the strategies declare goes into one filter, so one receiver serves them
        // all.
        for (String action : factory.getStaticBroadcastActions()) {
            filter.addAction(action);
        }
        // The anonymous receiver keeps a reference to the factory. This code never unregisters it,
        // so it stays registered for the life of the process.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or null action is dropped, because the factory dispatches by
                // action string.
                if (intent != null && intent.getAction() != null) {
                    factory.onStaticBroadCastReceive(intent.getAction(), intent);
                }
            }
        };
        // The overload with an export flag exists from TIRAMISU on. RECEIVER_EXPORTED lets
        // broadcasts sent by other apps arrive as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Before TIRAMISU the two-argument form is used, which takes no export flag.
            registerReceiver(receiver, filter);
        }
    }
}
