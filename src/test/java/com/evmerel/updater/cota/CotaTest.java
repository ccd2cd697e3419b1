package com.evmerel.updater.cota;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * COTA: the system's COTA broadcasts reach the strategies through the manifest receiver, and the
 * daily auto-check alarm asks the server for the COTA standard while none is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CotaTest {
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

    @Test
    public void custTypeChangeChecksForUpdates() {
        app.sendBroadcast(new Intent("vivo.intent.action.COTA_CUST_TYPE_CHANGE"));
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null, 10000));
        assertNotNull(server.last("/vgc/v2/getVgcAndPatch.do"));
    }

    @Test
    public void activationRaisesTheCotaNotice() {
        ShadowSystemProperties.override("persist.vivo.cota.notice.display", "1");
        app.sendBroadcast(new Intent("vivo.intent.action.COTA_ACTIVATE_SUC"));
        Wait.until(() -> false, 500);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "bbk_update_notice", -1));

        ShadowSystemProperties.override("persist.vivo.cota.notice.display", "0");
        app.sendBroadcast(new Intent("vivo.intent.action.COTA_ACTIVATE_SUC"));
        Wait.until(() -> false, 500);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "bbk_update_notice", -1));
    }

    @Test
    public void dailyAlarmAsksForTheStandardOncePerDay() {
        roProperty("ro.vivo.cota.enable", "1");
        server.on("/vgc/cota/activate", 200, "{\"retcode\":0,\"data\":{\"vgcCu\":\"EU\"}}");
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> server.last("/vgc/cota/activate") != null, 10000));
        LocalServer.Request request = server.last("/vgc/cota/activate");
        assertEquals("POST", request.method);
        assertTrue(request.body, request.body.startsWith("jvq_param="));
        assertTrue(PrefsUtils.getLong(app, "time_last_check_cota_standard", 0) > 0);

        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        Wait.until(() -> false, 1500);
        assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/vgc/cota/")).count());
    }
}
