package com.evmerel.updater.check;

import android.app.Application;

import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app again (the test Application starts afresh), so what a test set up first (server, flags)
 * is read at the start. Uptime is moved past the first minute, which the update check waits for.
 */
public final class FreshApp {
    private FreshApp() {
    }

    /**
     * Same as start(true): uptime is moved past the first minute.
     */
    public static Application start() {
        return start(true);
    }

    public static Application start(boolean pastFirstMinute) {
        Application app = RuntimeEnvironment.getApplication();
        // onCreate runs again on the existing Application instance, so its start code sees the
        // properties and server set before this call.
        app.onCreate();
        if (pastFirstMinute) {
            // 61 s rather than 60 leaves the uptime strictly past the minute.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        }
        return app;
    }

    /** Counts the ends of the app's update checks (any task kind), as the check tasks announce them. */
    public static AtomicInteger checkEnds() {
        // Each call registers a new subscriber that stays registered and starts at 0. Callers read
        // the value before they trigger a check.
        Ends ends = new Ends();
        RxBus.getInstance().register(ends);
        return ends.count;
    }

    static class Ends {
        final AtomicInteger count = new AtomicInteger();

        @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
        void onTask(TaskLifeCycleEvent event) {
            // Only onPostExecute counts, so one finished task adds exactly one.
            if (event.getCurrentLifeCycle() == TaskLifeCycleEvent.LifeCycle.onPostExecute) {
                count.incrementAndGet();
            }
        }
    }
}
