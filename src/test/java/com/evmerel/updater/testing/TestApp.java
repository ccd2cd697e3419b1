package com.evmerel.updater.testing;

import com.evmerel.account.base.AccountManagerProxy;
import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.utils.BaseLib;
import com.evmerel.updater.AppFeature;
import com.evmerel.updater.check.task.UpdateCheckTask;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.abinstall.ABInstallManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.remote.AlarmUtils2;
import com.evmerel.updater.remote.AppFeature2;
import com.evmerel.updater.remote.UpdateTipsService;
import com.evmerel.updater.remote.abinstall.UpdateManager;
import com.evmerel.updater.remote.download.UpdateDownloadManager;
import com.evmerel.updater.ui.UpdateStatusManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;
import com.vivo.ic.dm.DownloadManager;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;

/**
 * The app's Application in every test (robolectric.properties). Robolectric makes a new one per test, but the
 * process statics (singletons holding an earlier test's context, flags, caches) live on in the JVM: they are
 * dropped before AppFeature starts, as in a fresh process. Starting it again (onCreate) starts afresh too.
 * After each test, the device directories the app wrote (/cache/recovery, /logdata, /data/ota_package...) are
 * removed: on a build machine run as root they land in the host's root.
 */
public class TestApp extends AppFeature implements TestLifecycleApplication {
    /**
     * Pairs of class and static field name, set to null by reflection before AppFeature starts.
     * Renaming a field breaks this only when the tests run.
     */
    private static final Object[][] SINGLETONS = {
            {StrategyFactory.class, "instance"},
            {RxBus.class, "instance"},
            {DownloadInfoManager.class, "sInstance"},
            {UpdateDownloadManager.class, "sUpdateDownloadManager"},
            {UpdateManager.class, "mUpdateManger"},
            {AbUpdateManager.class, "instance"},
            {ABInstallManager.class, "instance"},
            {DownloadManager.class, "sInstance"},
            {WebHelper.class, "sInstance"},
            {UpdateStatusManager.class, "sInstance"},
            {AppFeature2.class, "instance"},
            {UpdateTipsService.class, "instance"},
            {BBKAccountManager.class, "instance"},
            {AccountManagerProxy.class, "INSTANCE"},
            {BaseLib.class, "sContext"},
    };
    /** The device's roots this test's host lacked before it began. */
    private final List<File> deviceRoots = new ArrayList<>();

    /**
     * The roots are checked when the app is constructed, before the app runs. So only directories
     * the app creates are deleted later, and ones the host already had are kept.
     */
    public TestApp() {
        for (String root : new String[]{"/cache", "/logdata", "/data"}) {
            if (!new File(root).exists()) {
                deviceRoots.add(new File(root));
            }
        }
    }

    @Override
    public void onCreate() {
        // The old factory is emptied before its instance field is nulled; afterwards it could no
        // longer be reached.
        StrategyFactory old = ReflectionHelpers.getStaticField(StrategyFactory.class, "instance");
        if (old != null) {
            // a receiver registered by an earlier start may still point at the old factory
            ((Collection<?>) ReflectionHelpers.getField(old, "strategyBeans")).clear();
            ((Map<?, ?>) ReflectionHelpers.getField(old, "staticReceivers")).clear();
        }
        // This must run before super.onCreate, or AppFeature would start on an earlier test's
        // objects.
        for (Object[] s : SINGLETONS) {
            ReflectionHelpers.setStaticField((Class<?>) s[0], (String) s[1], null);
        }
        // These maps are cleared in place rather than nulled; the code keeps using the same map
        // objects.
        ReflectionHelpers.<Map<?, ?>>getStaticField(VersionUtils.class, "sRoCache").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(AlarmUtils2.class, "alarmBeans").clear();
        ReflectionHelpers.setStaticField(CommonUtils.class, "sUpdating", false);
        ReflectionHelpers.setStaticField(CommonUtils.class, "sAbUpdating", false);
        ReflectionHelpers.setStaticField(NotificationUtils.class, "mainChannelCreated", false);
        // a check cut off by the end of an earlier test never cleared its running flag
        ReflectionHelpers.setStaticField(UpdateCheckTask.class, "checking", false);
        // Last, so the app starts only after every static is reset.
        super.onCreate();
    }

    /** Sets a read-only system property, which VersionUtils caches. */
    public static void roProperty(String key, String value) {
        // Removing the cached entry makes the next read see the override instead of an earlier
        // value.
        ShadowSystemProperties.override(key, value);
        ReflectionHelpers.<Map<?, ?>>getStaticField(VersionUtils.class, "sRoCache").remove(key);
    }

    /**
     * Nothing is needed before a test; statics are reset in onCreate.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (File root : deviceRoots) {
            // Files.walk throws when the root was never created. A failure while walking surfaces
            // as UncheckedIOException from the stream.
            try (Stream<Path> tree = Files.walk(root.toPath())) {
                // Deepest paths come first, so files go before their directories. A failed delete
                // is ignored.
                tree.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException | UncheckedIOException ignored) {
                // not made after all
            }
        }
    }
}
