package com.evmerel.updater.ui;

import com.evmerel.updater.AppFeature;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's own Application for tests: clears the process singletons and the cached ro.* system
 * properties left by an earlier test in the same JVM (a new process on a device), then runs
 * AppFeature.onCreate as usual.
 */
public class UiTestApp extends AppFeature {
    private static final String[][] SINGLETONS = {
            {"com.vivo.updaterbaseframe.strategy.StrategyFactory", "instance"},
            {"com.vivo.updaterbaseframe.rx.RxBus", "instance"},
            {"com.evmerel.updater.download.DownloadInfoManager", "sInstance"},
            {"com.evmerel.updater.remote.download.UpdateDownloadManager", "sUpdateDownloadManager"},
            {"com.evmerel.updater.remote.abinstall.UpdateManager", "mUpdateManger"},
            {"com.evmerel.updater.install.abinstall.AbUpdateManager", "instance"},
            {"com.vivo.ic.dm.DownloadManager", "sInstance"},
            {"com.evmerel.updater.utils.WebHelper", "sInstance"},
            {"com.evmerel.updater.ui.UpdateStatusManager", "sInstance"},
    };

    @Override
    public void onCreate() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(singleton[0], e);
            }
        }
        clearRoCache();
        super.onCreate();
    }

    /** Forgets the ro.* properties read so far, e.g. after a test overrides one. */
    public static void clearRoCache() {
        try {
            Field roCache = Class.forName("com.evmerel.updater.utils.VersionUtils").getDeclaredField("sRoCache");
            roCache.setAccessible(true);
            ((Map<?, ?>) roCache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
