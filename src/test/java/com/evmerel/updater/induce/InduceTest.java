/*
 * Tests the reminder that follows a background check finding a package. Each test sets the local
 * hour by choosing the default time zone and sets the auto-download setting. It then runs a check,
 * back-dates the first-seen time stamp and moves the clock on 61 s, and collects any started
 * service that carries "tips_type". The dialog must come at noon with auto download off, and not
 * at 3 a.m. or when auto download is on.
 */
package com.evmerel.updater.induce;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimeZone;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reminder after a background check finds a package: a minute later InduceManager asks the
 * tips service (":remote") for the download dialog, unless its rules hold it back.
 */
@RunWith(RobolectricTestRunner.class)
public class InduceTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // atHour changes the JVM-wide default zone, so the original is kept here and put back in
        // tearDown for later tests.
        zone = TimeZone.getDefault();
        // A 1,000-byte package, which is the totalSize the dialog test expects.
        server = DownloadTest.servePackage(root.getRoot(), new byte[1000]);
        app = FreshApp.start();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A sticky 80% battery and a mobile network hold for every test; only the hour and the
        // auto-download setting vary.
        DownloadTest.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    /** Local time (wall clock) set to the given hour. */
    private static void atHour(int hour) {
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        // Picks an offset in -12..+11 so that UTC hour + offset lands on the wanted hour, mod 24;
        // minutes are unchanged. For example, at UTC 20 and wanted hour 3: floorMod(3 - 20 + 12,
        // 24) - 12 = 19 - 12 = 7, giving "GMT+7", and 20 + 7 = 27, which is 3.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    /** Checks, lets the given time pass since the package was first seen, and runs the minute-later reminder. */
    private Intent checkAndRemind(long sinceFirstChecked, long waitMs) {
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null, 10000));
        Wait.until(() -> false, 500);
        // Back-dates the first sighting by sinceFirstChecked ms (120,000, two minutes, in every
        // test).
        PrefsUtils.putLong(app, "time_stamp_of_active_first_checked", System.currentTimeMillis() - sinceFirstChecked);
        // Moves Robolectric's clock past the one-minute delay so that the reminder comes due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Intent[] dialog = new Intent[1];
        Wait.until(() -> {
            // Drains every queued service start and keeps the last one carrying "tips_type"; the
            // result stays null if none turns up within waitMs.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.hasExtra("tips_type")) {
                    dialog[0] = intent;
                }
            }
            return dialog[0] != null;
        }, waitMs);
        return dialog[0];
    }

    @Test
    public void newPackageBringsTheDownloadDialog() {
        atHour(12);
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_auto_download", 0);
        Intent dialog = checkAndRemind(120_000, 20000);
        assertNotNull(dialog);
        assertEquals("new.com.vivo.daemonService.UpdateTipsService", dialog.getAction());
        assertEquals("DIALOG_DOWNLAOD", dialog.getStringExtra("tips_type"));
        assertEquals("2.0.1", dialog.getStringExtra("version"));
        // 1,000 comes from the size of the package served in setUp.
        assertEquals(1000, dialog.getLongExtra("totalSize", 0));
    }

    @Test
    public void noDialogAtNight() {
        atHour(3);
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_auto_download", 0);
        // Only 2 s are given, since the test expects no dialog at all.
        assertNull(checkAndRemind(120_000, 2000));
    }

    @Test
    public void withAutoDownloadOnTheFirstHourIsLeftToIt() {
        atHour(12);
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_auto_download", 1);
        assertNull(checkAndRemind(120_000, 2000));
    }
}
