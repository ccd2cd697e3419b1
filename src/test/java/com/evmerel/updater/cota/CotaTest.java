/*
 * Tests COTA broadcasts and the COTA standard request driven by the auto-check alarm. setUp sets
 * the model, build version and region properties, builds a plain UpdateServer over a temp folder,
 * points the app at it through the debug and server-address overrides, and then restarts the app
 * so all of these are read at start. Tests add server files (packages, cota) before sending a
 * broadcast, and then poll the stored results and the requests the server recorded. Properties
 * that are read at broadcast time, such as the notice display flag, are changed between broadcasts
 * without a restart.
 */
package com.evmerel.updater.cota;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * COTA: the system's COTA broadcasts reach the strategies through the manifest receiver, and the
 * daily auto-check alarm asks the server for the COTA standard while none is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CotaTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        roProperty("ro.vivo.product.model", "PD1234");
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.0");
        roProperty("ro.product.country.region", "DE");
        // Unlike servePackage, this constructor does not create the packages folder, so the test
        // that needs it creates it.
        server = new UpdateServer(RuntimeEnvironment.getApplication(), root.getRoot());
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        // Sends the app's requests to the local server's base address.
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        // Started after all overrides, so the app reads them at start.
        app = FreshApp.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void custTypeChangeChecksForUpdates() throws Exception {
        Files.write(new File(root.newFolder("packages"), "PD1234_A_2.0.1.zip").toPath(), new byte[1000]);
        // The broadcast alone triggers a check, which stores the package written above.
        app.sendBroadcast(new Intent("vivo.intent.action.COTA_CUST_TYPE_CHANGE"));
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null, 10000));
        assertEquals("PD1234", server.last("/vgc/v2/getVgcAndPatch.do").param("model"));
    }

    @Test
    public void activationRaisesTheCotaNotice() {
        // Read when the broadcast arrives, so changing it between broadcasts is enough.
        ShadowSystemProperties.override("persist.vivo.cota.notice.display", "1");
        app.sendBroadcast(new Intent("vivo.intent.action.COTA_ACTIVATE_SUC"));
        // Waits a fixed half second, since nothing signals when the notice is written.
        Wait.until(() -> false, 500);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "bbk_update_notice", -1));

        ShadowSystemProperties.override("persist.vivo.cota.notice.display", "0");
        app.sendBroadcast(new Intent("vivo.intent.action.COTA_ACTIVATE_SUC"));
        Wait.until(() -> false, 500);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "bbk_update_notice", -1));
    }

    /** The server's standard for this model and region is set through the system daemon and read back. */
    @Test
    public void dailyAlarmAsksForTheStandardOncePerDay() throws Exception {
        roProperty("ro.vivo.cota.enable", "1");
        // File named after model and region, holding the standard the server returns.
        Files.write(new File(root.newFolder("cota"), "PD1234_DE").toPath(), "EU\n".getBytes());
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> "EU".equals(CotaUtils.getCotaStandard()), 10000));
        UpdateServer.Request request = server.last("/vgc/cota/activate");
        assertTrue(request.sealed);
        assertEquals("PD1234", request.param("model"));
        assertEquals("DE", request.param("cy"));
        // The stored time of the last standard check is what holds back a repeat.
        assertTrue(PrefsUtils.getLong(app, "time_last_check_cota_standard", 0) > 0);

        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        Wait.until(() -> false, 1500);
        // Across both alarms, only one request reaches a /vgc/cota/ path.
        assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/vgc/cota/")).count());
    }

    /** With no standard for this model and region (retcode 210), "N" is stored, so the check is not repeated. */
    @Test
    public void noStandardServedIsStoredAsN() {
        // No cota file is written, so the server has no standard for PD1234_DE.
        roProperty("ro.vivo.cota.enable", "1");
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> "N".equals(CotaUtils.getCotaStandard()), 10000));
    }
}
