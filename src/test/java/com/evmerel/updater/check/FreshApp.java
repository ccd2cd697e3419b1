package com.evmerel.updater.check;

import android.app.Application;

import com.evmerel.updater.check.task.UpdateCheckTask;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.remote.abinstall.UpdateManager;
import com.evmerel.updater.remote.download.UpdateDownloadManager;
import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.evmerel.updater.utils.WebHelper;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric makes a new Application for every test, but the app's singletons (strategy factory,
 * RxBus, download and A/B managers) live on in the JVM with the first test's context, and every
 * start adds another set of strategies. This empties them and starts the app again, so a test sees
 * one set of strategies on its own context, as on a device. Uptime is moved past the first minute,
 * which the update check waits for.
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static Application start() {
        return start(true);
    }

    public static Application start(boolean pastFirstMinute) {
        Application app = RuntimeEnvironment.getApplication();
        StrategyFactory old = ReflectionHelpers.getStaticField(StrategyFactory.class, "instance");
        if (old != null) {
            // the receiver registered by this test's first start still points at this factory
            ((Collection<?>) ReflectionHelpers.getField(old, "strategyBeans")).clear();
            ((Map<?, ?>) ReflectionHelpers.getField(old, "staticReceivers")).clear();
        }
        ReflectionHelpers.setStaticField(StrategyFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadInfoManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UpdateDownloadManager.class, "sUpdateDownloadManager", null);
        ReflectionHelpers.setStaticField(UpdateManager.class, "mUpdateManger", null);
        ReflectionHelpers.setStaticField(AbUpdateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WebHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.vivo.ic.dm.DownloadManager.class, "sInstance", null);
        // a check cut off by the end of an earlier test never cleared its running flag
        ReflectionHelpers.setStaticField(UpdateCheckTask.class, "checking", false);
        app.onCreate();
        if (pastFirstMinute) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        }
        return app;
    }

    /** Counts the ends of the app's update checks (any task kind), as the check tasks announce them. */
    public static AtomicInteger checkEnds() {
        Ends ends = new Ends();
        RxBus.getInstance().register(ends);
        return ends.count;
    }

    static class Ends {
        final AtomicInteger count = new AtomicInteger();

        @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
        void onTask(TaskLifeCycleEvent event) {
            if (event.getCurrentLifeCycle() == TaskLifeCycleEvent.LifeCycle.onPostExecute) {
                count.incrementAndGet();
            }
        }
    }
}
