package com.evmerel.updater.codemanagement;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.receiver.ScreenActionRecorder;
import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

/**
 * ComponentManagerStrategy keeps the ScreenActionRecorder receiver enabled only while it is needed:
 * a checked active package turns it on, a "latest" reply (nothing else pending) turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentManagerTest {
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = new LocalServer();
        DownloadTest.servePackage(server, new byte[1000]);
        app = FreshApp.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int recorderState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ScreenActionRecorder.class));
    }

    @Test
    public void screenRecorderFollowsThePackage() {
        AtomicInteger ends = FreshApp.checkEnds();
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, ScreenActionRecorder.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> recorderState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 10000));

        Wait.until(() -> ends.get() == 1, 5000);
        server.on("/vgc/v2/getVgcAndPatch.do", 200, "{\"retcode\":210}");
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> recorderState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 10000));
    }
}
