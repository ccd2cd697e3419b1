package com.evmerel.updater.countrycode;

import android.app.Application;
import android.content.Intent;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.ConstantsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Export builds: CountryCodeStrategy (registered only there) runs the prov check on the daily
 * auto-check alarm, at most every six hours. The country-code (scy) request needs the ROM's VGC
 * region list, which is empty off the device, so it is not asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {
    private LocalServer server;
    private Application app;
    private boolean export;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = new LocalServer();
        DownloadTest.servePackage(server, new byte[1000]);
        server.on("/sale/v1/flee.do", 200, "{\"retcode\":0,\"data\":\"{\\\"prov\\\":\\\"p1\\\"}\"}");
        export = ConstantsUtils.ISEXPORT;
        ConstantsUtils.ISEXPORT = true;
        app = FreshApp.start();
    }

    @After
    public void tearDown() {
        ConstantsUtils.ISEXPORT = export;
        server.stop();
    }

    @Test
    public void dailyAlarmRunsTheProvCheckEverySixHours() {
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> server.last("/sale/v1/flee.do") != null, 10000));
        LocalServer.Request request = server.last("/sale/v1/flee.do");
        assertEquals("POST", request.method);
        assertTrue(request.body, request.body.startsWith("jvq_param="));
        assertTrue(request.body, request.body.contains("countrycode="));

        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        Wait.until(() -> false, 1500);
        assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/sale/")).count());
        assertEquals(0, server.requests.stream().filter(r -> r.path.startsWith("/scy/")).count());
    }
}
