/*
 * Sends update requests as another app would and inspects the APPUPDOWN broadcasts that
 * Robolectric records. Each request waits on FreshApp's check-end counter, so answers are read
 * only after that check has finished. answers() filters all broadcasts recorded so far, so its
 * count grows across the test. The server started in setUp serves a 1000-byte package and is
 * stopped after each test.
 */
package com.evmerel.updater.strategy;

import android.app.Application;
import android.content.Intent;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app asks for a system update with SYSTEM_UPDATE; UpdateByOtherAppStrategy has a check
 * run and answers with APPUPDOWN whether a new package was found.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateByOtherAppTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private AtomicInteger ends;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = DownloadTest.servePackage(root.getRoot(), new byte[1000]);
        app = FreshApp.start();
        ends = FreshApp.checkEnds();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so the list is cumulative: the
     * second request's answer sits at index 1, not 0.
     */
    private List<Intent> answers() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.evmerel.updater.APPUPDOWN".equals(i.getAction())).collect(Collectors.toList());
    }

    private void request(String action) {
        // The count is taken before sending, so the wait needs a check that ended after this
        // request, not one from earlier.
        int before = ends.get();
        app.sendBroadcast(new Intent(action));
        assertTrue(Wait.until(() -> ends.get() > before, 10000));
    }

    @Test
    public void systemUpdateRequestIsAnsweredWithTheCheckResult() throws Exception {
        // With the build property matching the served version, no newer package is found and
        // checkResult is false; the default of true makes a missing extra fail.
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.1"); // up to date
        request("com.evmerel.action.SYSTEM_UPDATE");
        assertEquals(1, answers().size());
        assertFalse(answers().get(0).getBooleanExtra("checkResult", true));

        // An older build version makes the served package new, so this answer's checkResult is
        // true.
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.0");
        request("com.evmerel.action.SYSTEM_UPDATE");
        assertEquals(2, answers().size());
        assertTrue(answers().get(1).getBooleanExtra("checkResult", false));

        // a check nobody asked for is not answered
        request("com.evmerel.updater.action.CHECK_INSTANTLY");
        // CHECK_INSTANTLY still ends a check, which request waits for, yet no third answer is
        // added.
        assertEquals(2, answers().size());
    }
}
