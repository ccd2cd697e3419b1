/*
 * Drives the updater's way-4 assistant strategy through StrategyFactory and watches its side
 * effects: silent-install alarms in the shadow AlarmManager, install events posted on RxBus,
 * install service starts and saved preferences. Two tests feed a parsed check result straight to
 * onDownloadSucceed. One runs the whole chain from a served check and download, through screen-off
 * timing, to the install start; the last records and clears failed versions. The recorder is
 * registered on RxBus before the strategy runs and removed after each test.
 */
package com.vivo.updaterassistant.strategy;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.assistant.AssistantUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.updaterbaseframe.event.BaseInstallEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import updateserver.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Assistant4StrategyTest {
    /**
     * The %s sets isSilenceInstall. The reminder is of the "after" kind, with one US entry titled
     * "Updated".
     */
    static final String CHECK = "{\"retcode\":0,\"data\":{\"ext\":{},\"patch\":{\"version\":\"PD1234_A_1.3.0\",\"way\":4,"
            + "\"pk\":\"http://127.0.0.1:1/p.zip\",\"pkLen\":1024,\"waySetting\":{\"isSilenceInstall\":%s,\"sleepTime\":30,"
            + "\"remindMethod\":\"after\",\"remindJson\":[{\"language\":\"US\",\"title\":\"Updated\",\"content\":\"Updated at night\"}]}}}}";
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private Application app;
    /**
     * A copy-on-write list lets Wait.until read the events while the bus may still be adding to
     * it.
     */
    private final List<BaseInstallEvent> events = new CopyOnWriteArrayList<>();
    private final Object recorder = new Object() {
        @RxBus.Subscribe
        void on(BaseInstallEvent e) {
            events.add(e);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RxBus.getInstance().register(recorder);
    }

    @After
    public void tearDown() {
        RxBus.getInstance().unregister(recorder);
    }

    /**
     * Parses the check JSON with the silent flag filled in and returns its FOTA update info. It
     * fails at once unless the info came out as way 4.
     */
    private UpdateInfo checked(boolean silent) {
        UpdateInfo info = CheckResultUtils.getCheckResultInfoFromJson(app, String.format(CHECK, silent)).getFotaUpdateInfo();
        assertEquals(4, info.getWay());
        return info;
    }

    /**
     * Copies the scheduled alarms first, because removeIf changes the list. It then keeps only
     * those whose PendingIntent carries the silent_install action.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> silentInstallAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new CopyOnWriteArrayList<>(
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        alarms.removeIf(a -> a.operation == null
                || !"com.vivo.updater.silent_install".equals(shadowOf(a.operation).getSavedIntent().getAction()));
        return alarms;
    }

    /** Job 7: a downloaded way-4 silent package gets a repeating install alarm and an install trigger; the alarm triggers again. */
    @Test
    public void downloadedSilentPackagePlansInstall() {
        StrategyFactory.getInstance(app).onDownloadSucceed(checked(true), null, 0, 0);
        assertTrue(Wait.until(() -> silentInstallAlarms().size() == 1, 10000));
        // The repeating interval is 15 minutes, that is 900000 ms.
        assertEquals(15 * 60 * 1000L, silentInstallAlarms().get(0).interval);
        // There is exactly one 4005 event, and the first recorded event names the assistant
        // install strategy.
        assertEquals(1, events.stream().filter(e -> e.getEventId() == 4005).count());
        assertEquals(BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString(), events.get(0).getInstallStrategy());
        // the "after" reminder is kept for the end of the update
        assertEquals("Updated", app.getSharedPreferences("updater", 0).getString("silent_install_remind_after_title", null));

        // Broadcasting the alarm's action directly triggers the plan again, which must post a
        // second 4005 event.
        app.sendBroadcast(new Intent("com.vivo.updater.silent_install").setPackage(app.getPackageName()));
        assertTrue(Wait.until(() -> events.stream().filter(e -> e.getEventId() == 4005).count() == 2, 10000));
    }

    /**
     * From the check: the server offers the package for silent install (way 4 and its settings beside it); it is
     * fetched in the background, its install planned, held back while the screen is on (naming why) and started
     * by the plan's alarm once the screen has been off for the settings' sleep time.
     */
    @Test
    public void servedSilentPackageIsPlannedAndInstalledOnceTheScreenIsOff() throws Exception {
        ShadowLog.stream = System.out;
        // Serves a 100000-byte zero-filled package. The properties file beside it makes the server
        // offer the package as way 4, with all-day silent install and a sleepTime of 30.
        UpdateServer server = DownloadTest.servePackage(root.getRoot(), new byte[100_000]);
        Files.write(new File(root.getRoot(), "packages/PD1234_A_2.0.1.properties").toPath(),
                ("way=4\nwaySetting={\"isSilenceInstall\":true,\"isAllDay\":true,\"isPinLimit\":false,"
                        + "\"sleepTime\":30}\n").getBytes());
        // A freshly started app replaces the one from setUp, so the recorder is registered again
        // before anything runs.
        app = FreshApp.start();
        RxBus.getInstance().register(recorder);
        DownloadTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        DownloadTest.giveStorage();
        InstallTestSupport.battery(app, 80);
        // WiFi, free storage and 80% battery are set up first, so the check broadcast can lead to
        // a download.
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));

        assertTrue(Wait.until(() -> silentInstallAlarms().size() == 1, 30000));
        assertNotNull(server.last("/files/PD1234_A_2.0.1.zip"));
        // With the screen still on, the strategy posts a 4004 event whose unmet conditions include
        // screenTimeLimit=true. No InstallService start is recorded.
        assertTrue(Wait.until(() -> events.stream().anyMatch(e -> e.getEventId() == 4004
                && Arrays.asList(e.getDissatisfyCondition()).contains("screenTimeLimit=true")), 10000));
        assertNull(InstallTestSupport.nextStart(app, InstallService.class));

        long off = System.currentTimeMillis();
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        // Waits until the screen-off is recorded, then backdates that record by 31 minutes so it
        // is past the 30 sleepTime before the alarm action is sent.
        assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "timestamp_of_screen_action", 0) >= off, 5000));
        PrefsUtils.putLong(app, "timestamp_of_screen_action", System.currentTimeMillis() - 31 * 60 * 1000L);
        app.sendBroadcast(new Intent("com.vivo.updater.silent_install").setPackage(app.getPackageName()));
        assertTrue(Wait.until(() -> {
            Intent start = InstallTestSupport.nextStart(app, InstallService.class);
            return start != null
                    && BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT.toString().equals(start.getStringExtra("method"));
        }, 10000));
        server.stop();
    }

    /** A way-4 package that is not silent plans nothing. */
    @Test
    public void nonSilentPackagePlansNothing() {
        StrategyFactory.getInstance(app).onDownloadSucceed(checked(false), null, 0, 0);
        // The condition never holds, so this simply waits the full 500 ms for any planning to show
        // up.
        Wait.until(() -> false, 500);
        assertTrue(silentInstallAlarms().isEmpty());
        assertTrue(events.isEmpty());
    }

    /** Failed assistant installs are remembered per version; a successful update forgets them. */
    @Test
    public void failedVersionsRecordedAndClearedOnSuccess() {
        StrategyFactory f = StrategyFactory.getInstance(app);
        f.onInstallPackageFailed("p", "1.3.0", null, 1, BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT);
        f.onInstallPackageFailed("p", "1.3.0", null, 1, BaseFrameUtils.InstallStrategy.INSTALL_ASSISENT);
        f.onInstallPackageFailed("p", "1.4.0", null, 1, BaseFrameUtils.InstallStrategy.INSTALL_LOCAL);
        // Both 1.3.0 failures leave a single "1.3.0_" entry. The 1.4.0 failure under the local
        // strategy adds nothing.
        assertEquals("1.3.0_", app.getSharedPreferences("updater", 0).getString("silent_install_failed_version", ""));
        assertTrue(AssistantUtils.isVersionFailed(app, "1.3.0"));
        // A successful update to 1.3.0 removes that version from the failed list.
        f.onSystemUpdateSucceed("1.3.0", BaseFrameUtils.UpdateMethod.UPDATE_LOCAL);
        assertFalse(AssistantUtils.isVersionFailed(app, "1.3.0"));
    }
}
