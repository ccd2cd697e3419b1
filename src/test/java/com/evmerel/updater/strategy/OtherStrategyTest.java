/*
 * Sends the daily auto-check broadcast to a freshly started app and checks that the stored
 * mobile-data usage figure and its start time are reset. setUp serves a 1000-byte package from a
 * temporary folder, so the check the alarm starts has a server to reach. tearDown stops that
 * server after each test.
 */
package com.evmerel.updater.strategy;

import android.app.Application;
import android.content.Intent;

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

import java.util.concurrent.atomic.AtomicInteger;

import updateserver.UpdateServer;

import static org.junit.Assert.assertTrue;

/** OtherStrategy's housekeeping on the daily auto-check alarm: the mobile-data usage baseline is reset. */
@RunWith(RobolectricTestRunner.class)
public class OtherStrategyTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = DownloadTest.servePackage(root.getRoot(), new byte[1000]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dailyAlarmResetsTheDataUsageBaseline() {
        Application app = FreshApp.start();
        AtomicInteger checkEnds = FreshApp.checkEnds();
        // Read before the broadcast, so a start time written by the reset is at least this value,
        // while a stale one from earlier fails the wait.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "data_traffic_statistics_start_time", 0) >= before, 10000));
        // The fallback of -1 makes this fail if the usage counter was never written at all.
        assertTrue(PrefsUtils.getLong(app, "data_traffic_statistics", -1) >= 0);
        // Waits for the check started by the alarm to end so it does not run on into the next
        // test; its result is not asserted.
        Wait.until(() -> checkEnds.get() > 0, 10000);
    }
}
