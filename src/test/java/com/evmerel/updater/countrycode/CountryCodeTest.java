package com.evmerel.updater.countrycode;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.SecurityUtils;
import com.vivo.abe.configlist.ConfigListProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export devices (the overseas property, read once when the app starts): CountryCodeStrategy (registered
 * only there) runs the prov check on the daily auto-check alarm, at most every six hours, and keeps the
 * sale province the server knows for this device (sealed with the fixed key) in the ABE config provider
 * (another app's; its stand-in). A sales model (one with a VGC region list) also asks the server for the
 * country it was sold for and saves it; without the list it is not asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {
    /**
     * The authority the provider is registered under in setUp; abe() reads the list through it.
     */
    private static final Uri ABE = Uri.parse("content://com.vivo.abe.configlist.provider");
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;

    /** An export device from its start, as AppStart's -Dprops makes one. */
    @BeforeClass
    public static void exportDevice() {
        // Set in @BeforeClass, before any FreshApp start, because the overseas property is read
        // only once when the app starts.
        roProperty("ro.vivo.product.overseas", "yes");
    }

    /**
     * The whole ABE config list from the provider's "get" call; the tests read u_prov and
     * u_offline from it.
     */
    private static Bundle abe() {
        return RuntimeEnvironment.getApplication().getContentResolver().call(ABE, "", "get", null);
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new UpdateServer(app, root.getRoot());
        // Together with the server address this points the app at the local UpdateServer.
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        roProperty("ro.vivo.product.model", "PD1234");
        roProperty("ro.product.country.region", "TH");
        // The server finds a device's sales record by this IMEI, as the file name under sales/
        // shows.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, "861234567890123");
        // A new provider for each test, so the list starts empty.
        Robolectric.setupContentProvider(ConfigListProvider.class, ABE.getAuthority());
    }

    @After
    public void tearDown() {
        // Cleared so a later test runs without a region list.
        System.clearProperty("vgc");
        server.stop();
    }

    @Test
    public void dailyAlarmStoresTheSaleProvinceEverySixHours() throws Exception {
        File sales = root.newFolder("sales");
        Files.write(new File(sales, "861234567890123.properties").toPath(), "prov=Bangkok\n".getBytes());
        Application app = FreshApp.start();
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> abe().containsKey("u_prov"), 10000));
        UpdateServer.Request request = server.last("/sale/v1/flee.do");
        assertTrue(request.sealed);
        assertEquals("PD1234", request.param("model"));
        assertEquals("861234567890123", request.param("imei"));
        assertEquals("TH", request.param("countrycode"));
        assertEquals(1, abe().getInt("u_offline"));
        assertEquals("Bangkok", SecurityUtils.aesDecryptByFixed(app, abe().getString("u_prov")));

        // the ABE list emptied: only the six hours hold the next prov check back
        Robolectric.setupContentProvider(ConfigListProvider.class, ABE.getAuthority());
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        // The condition never holds, so this is a fixed 1.5 s pause for a second check that should
        // not come.
        Wait.until(() -> false, 1500);
        // Still one sale request: the second alarm fell inside the six hours.
        assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/sale/")).count());
        // No country request, since this device has no VGC region list.
        assertEquals(0, server.requests.stream().filter(r -> r.path.startsWith("/scy/")).count());
    }

    @Test
    public void salesModelSavesTheCountryItWasSoldFor() throws Exception {
        File vgc = root.newFile("vgc.properties");
        Files.write(vgc.toPath(), "vgc_region_limit_list=RU,KZ\n".getBytes());
        // The app reads the region list from the file this property names.
        System.setProperty("vgc", vgc.getPath());
        File sales = root.newFolder("sales");
        Files.write(new File(sales, "861234567890123.properties").toPath(), "country=RU\n".getBytes());
        Application app = FreshApp.start();
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> "RU".equals(CountryCodeCheckUtils.getSavedCountryCode(app)), 10000));
        UpdateServer.Request request = server.last("/scy/v1/getScy.do");
        assertTrue(request.sealed);
        assertEquals("861234567890123", request.param("imei"));
    }
}
