/*
 * Checks that an update check switches the ScreenActionRecorder component on for a stored active
 * package, and off again once the reply says the device is current. setUp starts the server and
 * then restarts the app, so the app reads the server's setup at start. The single test first
 * disables the component by hand, so an enabled state can only come from the check. It then
 * changes the build version and checks again without a restart.
 */
package com.evmerel.updater.codemanagement;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.receiver.ScreenActionRecorder;
import com.evmerel.updater.testing.Wait;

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

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertTrue;

/**
 * ComponentManagerStrategy keeps the ScreenActionRecorder receiver enabled only while it is needed:
 * a checked active package turns it on, a "latest" reply (nothing else pending) turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentManagerTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = DownloadTest.servePackage(root.getRoot(), new byte[1000]);
        // Starts after the server exists, so the restarted app finds it.
        app = FreshApp.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the PackageManager enabled state of the ScreenActionRecorder component.
     */
    private int recorderState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ScreenActionRecorder.class));
    }

    @Test
    public void screenRecorderFollowsThePackage() {
        AtomicInteger ends = FreshApp.checkEnds();
        // Disabled first, so an enabled state afterwards can only come from the check.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, ScreenActionRecorder.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> recorderState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 10000));

        // Lets the first check finish before the version changes; the result of this wait is not
        // asserted.
        Wait.until(() -> ends.get() == 1, 5000);
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.1"); // the package is installed: "latest"
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        // The second check must turn the component off again.
        assertTrue(Wait.until(() -> recorderState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 10000));
    }
}
