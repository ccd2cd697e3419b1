/*
 * Runs the user-started download from start to finish under Robolectric. Before each test, the
 * device is made a PD1234 at 2.0.0, a local UpdateServer serves 200,000 random bytes as PACKAGE,
 * and a check must save the update info. Each test then sends the notification's DOWNLOAD
 * broadcast and reads back the server's request log, the file on disk, the saved prefs and the
 * shown dialogs, to see which steps ran and in what order. The helpers servePackage and setNetwork
 * are public and static, and InduceTest uses them too.
 */
package com.evmerel.updater.download;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.Sha256Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.nio.file.Files;
import java.util.Random;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's download as the new-version notification starts it: the package is checked again,
 * its real address is asked for, and the ":remote" download service fetches it into the OTA
 * package directory; the finished download is handed on to the strategies.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Path of the update check; the first test counts requests to it to prove the download checks
     * again before fetching.
     */
    static final String CHECK_PATH = "/vgc/v2/getVgcAndPatch.do";

    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private byte[] pkg;

    /** The package the server serves: the next version of this device (PD1234 at 2.0.0). */
    public static final String PACKAGE = "PD1234_A_2.0.1.zip";

    /**
     * Makes the device a PD1234 at 2.0.0 and starts the update server over root with a package of the
     * given bytes as PACKAGE; the app is pointed at it.
     */
    public static UpdateServer servePackage(File root, byte[] pkg) throws Exception {
        // These two properties are what make PACKAGE (PD1234 at 2.0.1) the next version of the
        // device; the redirect request later echoes the model back.
        roProperty("ro.vivo.product.model", "PD1234");
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.0");
        File packages = new File(root, "packages");
        packages.mkdirs();
        // The server serves files from "packages" under its root, and the first test expects the
        // fetched path "/files/" + PACKAGE.
        Files.write(new File(packages, PACKAGE).toPath(), pkg);
        UpdateServer server = new UpdateServer(RuntimeEnvironment.getApplication(), root);
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        // The debug flag together with the server address is what points the app at the local
        // server rather than a remote one.
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        return server;
    }

    public static void setNetwork(Context context, int type) {
        // A negative type means no active network at all (null NetworkInfo); any other value is a
        // connected network of that ConnectivityManager type, e.g. TYPE_WIFI or TYPE_MOBILE.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Room on the storage the app measures (4 GB). */
    public static void giveStorage() {
        // 1,000,000 available blocks of Robolectric's default 4096 bytes each come to about 4 GB
        // on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    public static File packageFile(Context context) {
        // The path is asked from DownloadInfoManager for the "ota_pacakge" task, so it stays where
        // the download service actually writes.
        return new File(DownloadInfoManager.getInstance(context).getDownloadFilePath("ota_pacakge", PACKAGE));
    }

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // Seed 7 makes the bytes, and so their SHA-256, the same on every run; 200,000 bytes gives
        // an even half of 100,000 for the resume test.
        pkg = new byte[200_000];
        new Random(7).nextBytes(pkg);
        server = servePackage(root.getRoot(), pkg);
        app = FreshApp.start();
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        giveStorage();
        // no automatic download behind the user's back
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_auto_download", 0);
        // Sends an immediate check; every test needs the saved update info first, because the
        // notification download reads it.
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null, 10000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void downloadFromNotification() {
        // "download_and_install" is the type that later brings up the install count-down dialog in
        // the first test.
        app.sendBroadcast(new Intent("com.evmerel.updater.action.notification.DOWNLOAD")
                .putExtra("download_type", "download_and_install"));
    }

    @Test
    public void notificationDownloadLandsVerifiedPackage() throws Exception {
        // Sent sticky so that a later query for the battery state reads it: a level of 80 out of a
        // scale of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        downloadFromNotification();

        // the finished download reaches the strategies (the data-statistics one stamps its time)
        assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "download_finished_time", 0) > 0, 60000));
        File file = packageFile(app);
        // The bytes on disk must equal the served bytes, and their SHA-256 must match the verify
        // value saved by the check, ignoring hex case.
        assertArrayEquals(pkg, Files.readAllBytes(file.toPath()));
        assertTrue(new Sha256Utils().calculateValue(file.getPath())
                .equalsIgnoreCase(PrefsUtils.getUpdateInfo(app, true).getPackageVerfyValue()));
        DownloadInfoManager manager = DownloadInfoManager.getInstance(app);
        assertTrue(manager.isFinished(manager.queryFotaStatus()));
        // checked again before downloading, then the real address, then the file
        assertEquals(2, server.requests.stream().filter(r -> r.path.equals(CHECK_PATH)).count());
        UpdateServer.Request redirect = server.last("/pk/redirPost.do");
        assertEquals(PACKAGE, redirect.param("name"));
        assertEquals("PD1234", redirect.param("model"));
        assertEquals("2.0.1", redirect.param("upversion"));
        assertEquals("GET", server.last("/files/" + PACKAGE).method);
        // "download and install": the install count-down dialog comes up with the new version
        assertTrue(Wait.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && shows(d.getWindow().getDecorView(), "2.0.1")), 10000));
    }

    /**
     * Walks the view tree depth first and stops at the first TextView whose text contains the
     * string; views that are neither a TextView nor a ViewGroup count as not showing it.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pausedDownloadResumesFromTheNotification() throws Exception {
        // a file server that stops half way until the test lets it go on, and serves ranges
        CountDownLatch halfway = new CountDownLatch(1);
        // Each request's Range header is stored, with "null" when it is absent, so the list size
        // counts every request made to this server.
        List<String> ranges = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the redirect reply reads it back from
        // getAddress().
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Takes the start offset from a header such as "bytes=101000-": the regex drops
            // everything before the digits and everything from the dash on, leaving 101000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            // The length always claims the rest of the file: 200,000 for the first request (status
            // 200), and 200,000 - from for a ranged one (status 206).
            exchange.sendResponseHeaders(range == null ? 200 : 206, pkg.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (range == null) {
                    // Sends 100,000 bytes, then blocks until the test counts down (or 20 s pass),
                    // then 1,000 more, then closes; the body ends at 101,000 of the 200,000 bytes
                    // it announced.
                    out.write(pkg, 0, pkg.length / 2);
                    out.flush();
                    halfway.await(20, TimeUnit.SECONDS);
                    out.write(pkg, pkg.length / 2, 1000);
                } else {
                    // A ranged request gets every remaining byte from the offset, so the resumed
                    // file ends complete.
                    out.write(pkg, from, pkg.length - from);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        slow.start();
        // The redirect now hands out this slow server's address, so the file comes from it and not
        // from UpdateServer.
        server.on("/pk/redirPost.do", r -> UpdateServer.Reply.json(
                "{\"data\":\"http://127.0.0.1:" + slow.getAddress().getPort() + "/update.zip\"}"));
        try {
            downloadFromNotification();
            // Waits until the first half (100,000 bytes) is on disk, so the pause lands
            // mid-download.
            assertTrue(Wait.until(() -> packageFile(app).length() >= pkg.length / 2, 20000));
            // the pause button of the update screen
            DownloadInfoManager.getInstance(app).pauseAllDownloads();
            // Letting the server go on after the pause sends its extra 1,000 bytes; the resume
            // offset asserted below shows these bytes are kept.
            halfway.countDown();
            assertTrue(Wait.until(() -> DownloadInfoManager.getInstance(app).isFotaPaused(), 10000));
            // the user taps resume a moment later (the engine stand-in drops a resume that comes
            // while its worker is still winding down)
            Wait.until(() -> false, 500);

            app.sendBroadcast(new Intent("com.evmerel.updater.action.notification.DOWNLOAD")
                    .putExtra("download_type", "resume_download"));
            assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "download_finished_time", 0) > 0, 60000));
            assertArrayEquals(pkg, Files.readAllBytes(packageFile(app).toPath()));
            // One full request and one ranged resume; a restart from zero would add a third entry
            // or a header without a range.
            assertEquals(2, ranges.size());
            // The resume starts after what was kept: 200,000 / 2 + 1,000 = 101,000, giving
            // "bytes=101000-".
            assertEquals("bytes=" + (pkg.length / 2 + 1000) + "-", ranges.get(1));
        } finally {
            // Sits in finally so the port is freed with no delay even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void failedRedirectCountsARetryAndFetchesNothing() {
        // A reply carrying only a non-zero retcode gives no address; the download must count one
        // retry and never request the file.
        server.on("/pk/redirPost.do", r -> UpdateServer.Reply.json("{\"retcode\":1}"));
        downloadFromNotification();
        assertTrue(Wait.until(() -> PrefsUtils.getInt(app, "download_retry_times", 0) == 1, 10000));
        assertNull(server.last("/files/"));
        assertTrue(!packageFile(app).exists());
    }

    @Test
    public void withoutWifiTheUserIsAskedFirst() {
        // -1 leaves no active network, so the download asks the user with an alert dialog instead
        // of starting.
        setNetwork(app, -1);
        downloadFromNotification();
        // A fixed 1.5 s wait, since the condition never holds.
        Wait.until(() -> false, 1500);
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(noNetwork != null && noNetwork.isShowing());

        noNetwork.dismiss();
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        downloadFromNotification();
        // On mobile data another dialog must come up, a different one from the dismissed
        // no-network dialog.
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != noNetwork
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        Wait.until(() -> false, 1000);
        // After a further second, still no request under "/pk/", so nothing is fetched while the
        // mobile-data dialog is unanswered.
        assertNull(server.last("/pk/"));
    }
}
