package com.evmerel.updater.countrycode;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.SecurityUtils;

import org.junit.After;
import org.junit.Before;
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
 * Export builds: CountryCodeStrategy (registered only there) runs the prov check on the daily
 * auto-check alarm, at most every six hours, and keeps the sale province the server knows for this
 * device (sealed with the fixed key) in the ABE config provider. The country-code (scy) request needs
 * the ROM's VGC region list, which is empty off the device, so it is not asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private boolean export;

    /** The ABE config list, another app's provider: "get" answers what "put" stored. */
    public static class AbeProvider extends ContentProvider {
        static Bundle stored;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("put".equals(arg)) {
                stored = extras;
            }
            return stored == null ? new Bundle() : stored;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new UpdateServer(app, root.getRoot());
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        roProperty("ro.vivo.product.model", "PD1234");
        roProperty("ro.product.country.region", "TH");
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, "861234567890123");
        AbeProvider.stored = null;
        Robolectric.setupContentProvider(AbeProvider.class, "com.vivo.abe.configlist.provider");
        export = ConstantsUtils.ISEXPORT;
        ConstantsUtils.ISEXPORT = true;
    }

    @After
    public void tearDown() {
        ConstantsUtils.ISEXPORT = export;
        server.stop();
    }

    @Test
    public void dailyAlarmStoresTheSaleProvinceEverySixHours() throws Exception {
        File sales = root.newFolder("sales");
        Files.write(new File(sales, "861234567890123.properties").toPath(), "prov=Bangkok\n".getBytes());
        Application app = FreshApp.start();
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        assertTrue(Wait.until(() -> AbeProvider.stored != null, 10000));
        UpdateServer.Request request = server.last("/sale/v1/flee.do");
        assertTrue(request.sealed);
        assertEquals("PD1234", request.param("model"));
        assertEquals("861234567890123", request.param("imei"));
        assertEquals("TH", request.param("countrycode"));
        assertEquals(1, AbeProvider.stored.getInt("u_offline"));
        assertEquals("Bangkok", SecurityUtils.aesDecryptByFixed(app, AbeProvider.stored.getString("u_prov")));

        AbeProvider.stored = null;
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        Wait.until(() -> false, 1500);
        assertEquals(1, server.requests.stream().filter(r -> r.path.startsWith("/sale/")).count());
        assertEquals(0, server.requests.stream().filter(r -> r.path.startsWith("/scy/")).count());
    }
}
