/*
 * Tests the silent download that follows a background check. setUp serves a random 150,000-byte
 * package, restarts the app, registers a check-end counter and gives storage. Each test sets the
 * network type and battery, runs a check through checkAndSettle, and then looks at which requests
 * the server saw and whether the package file matches byte for byte.
 */
package com.evmerel.updater.download;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.evmerel.updater.check.FreshApp;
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

import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The silent download of a checked package: AutoDownloadStrategy starts it after a background
 * check, or on its AUTO_DOWNLOAD broadcast, only on Wi-Fi with enough battery.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    /**
     * Random but seeded, so every run serves the same bytes, which are compared byte for byte
     * after the download.
     */
    private byte[] pkg;
    private AtomicInteger checkEnds;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        pkg = new byte[150_000];
        new Random(3).nextBytes(pkg);
        server = DownloadTest.servePackage(root.getRoot(), pkg);
        app = FreshApp.start();
        // Registered after start, so it counts only checks of this app instance.
        checkEnds = FreshApp.checkEnds();
        DownloadTest.giveStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A sticky broadcast, so it stays in place for later readers. With a scale of 100, the level
     * is a percentage: 20 means 20%.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Waits for the check to end, then 1.5 s more so that any download it starts has time to reach
     * the server.
     */
    private void checkAndSettle(String action) {
        int before = checkEnds.get();
        app.sendBroadcast(new Intent(action));
        assertTrue(Wait.until(() -> checkEnds.get() > before, 10000));
        Wait.until(() -> false, 1500);
    }

    @Test
    public void lowBatteryWaitsAndTheAutoDownloadBroadcastFetchesOnceCharged() throws Exception {
        DownloadTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        battery(20);
        checkAndSettle("com.evmerel.updater.action.CHECK_INSTANTLY");
        // At 20% battery, no package request was made.
        assertNull(server.last("/pk/"));

        battery(80);
        checkAndSettle("com.vivo.updater.action.AUTO_DOWNLOAD");
        // The download can take a while, so this waits up to 60 s for its finish time.
        assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "download_finished_time", 0) > 0, 60000));
        assertArrayEquals(pkg, Files.readAllBytes(DownloadTest.packageFile(app).toPath()));
    }

    @Test
    public void mobileDataDownloadsNothing() {
        DownloadTest.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        battery(80);
        checkAndSettle("com.evmerel.updater.action.CHECK_INSTANTLY");
        // the broadcast does not even check again
        app.sendBroadcast(new Intent("com.vivo.updater.action.AUTO_DOWNLOAD"));
        // A fixed wait, then only one check request: the AUTO_DOWNLOAD broadcast made none.
        Wait.until(() -> false, 1500);
        assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/vgc/v2/getVgcAndPatch.do")).count());
    }
}
