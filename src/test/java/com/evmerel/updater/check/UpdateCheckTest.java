/*
 * Drives the background update check end to end under Robolectric. Each test restarts the app
 * through FreshApp so that the properties and server it set up are read at start, sends a check
 * broadcast, and then waits for a stored result or for the count of finished check tasks to grow.
 * A local UpdateServer answers the check path, and tests swap its handler for fixed JSON or status
 * replies to reach the variant and error paths. Results are read back from preferences, system
 * settings, the broadcasts the app sent and the requests the server recorded. A new server is
 * built before each test and stopped after it.
 */
package com.evmerel.updater.check;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.WebHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background update check as its broadcasts start it: UpdateCheckStrategy gates it, the task
 * asks the update server, and the reply is stored (or clears what was stored) while the red-notice
 * badge follows. The update server stand-in answers the jobs; fixed replies put in its place the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Both server.on and server.last key on this path, so it must match the path the app requests
     * exactly.
     */
    static final String CHECK_PATH = "/vgc/v2/getVgcAndPatch.do";
    /**
     * Digest written into the fixed replies below; the tests here compare what is stored by
     * version, not by this value.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Reply with retcode 0 and one active patch (way 1). Tests derive variants with
     * String.replace, so the substrings "\"way\":1", "}}}", "\"pkName\":\"update.zip\"," and
     * "redir?name=update.zip" must stay exactly as written. "}}}" occurs only at the very end,
     * closing patch, data and the reply.
     */
    static final String PATCH = "{\"retcode\":0,\"message\":\"ok\",\"data\":{\"ext\":{\"isFull\":1},\"patch\":{"
            + "\"version\":\"PD1234_A_2.0.1\",\"way\":1,\"pk\":\"http://127.0.0.1:1/pk/redir?name=update.zip\","
            + "\"pkName\":\"update.zip\",\"pkLen\":1048576,\"pkSha256\":\"" + SHA + "\"}}}";

    /**
     * Holds the served files; the log-zip and A/B tests write into its packages folder.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    /**
     * 1000 zero bytes served as the package; the stored length and sha256 are checked against it.
     */
    private final byte[] pkg = new byte[1000];
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Sends the app's log output to stdout so it shows in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The log-zip test writes into root's packages folder without creating it, so that folder
        // must exist once this call returns.
        server = DownloadTest.servePackage(root.getRoot(), pkg);
    }

    @After
    public void tearDown() {
        // Each test builds its own server in setUp, so the old one is stopped here.
        server.stop();
    }

    /**
     * Reads the count before broadcasting, so only a check that ends after this broadcast
     * satisfies the wait. The counter must come from FreshApp.checkEnds, registered after the app
     * started.
     */
    private void checkNow(AtomicInteger ends) {
        int before = ends.get();
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> ends.get() > before, 10000));
    }

    @Test
    public void checkBroadcastStoresPackageAndRaisesBadge() throws Exception {
        // No end counter is registered here, so the test waits on the stored result instead.
        app = FreshApp.start();
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));

        // The true slot holds the active package; the passive test below reads the false slot.
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null, 10000));
        UpdateInfo info = PrefsUtils.getUpdateInfo(app, true);
        // No handler is set, so this is the server's default reply for pkg, which is why length
        // and digest come from pkg itself.
        assertEquals("2.0.1", info.getVersion());
        assertEquals(pkg.length, info.getFileLength());
        assertEquals(InstallTestSupport.sha256(pkg), info.getPackageVerfyValue());
        // the device's model and software version went sealed in the request
        UpdateServer.Request request = server.last(CHECK_PATH);
        // The server records whether the request arrived sealed, along with its parameters.
        assertTrue(request.sealed);
        assertEquals("PD1234", request.param("model"));
        assertEquals("2.0.0", request.param("swVer"));
        // the red notice: settings value and the launcher badge
        assertTrue(Wait.until(() -> Settings.System.getInt(app.getContentResolver(), "bbk_update_notice", -1) == 1, 5000));
        // Lists every broadcast the app sent, including the check trigger, so the match filters on
        // both action and count.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(i.getAction())
                && i.getIntExtra("notificationNum", -1) == 1));
    }

    @Test
    public void latestReplyClearsStoredPackageAndBadge() throws Exception {
        app = FreshApp.start();
        AtomicInteger ends = FreshApp.checkEnds();
        // The first check stores an active package for the "latest" reply to clear.
        checkNow(ends);
        assertNotNull(PrefsUtils.getUpdateInfo(app, true));

        // The app is not restarted, so the check must read this property when it runs.
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.1"); // the device is current: "latest"
        checkNow(ends);
        // A "latest" reply clears the active slot. The notice is set to 0 rather than removed,
        // since a removed value would read as -1.
        assertNull(PrefsUtils.getUpdateInfo(app, true));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "bbk_update_notice", -1));
    }

    @Test
    public void failedOrUnreadableReplyKeepsStoredPackage() {
        app = FreshApp.start();
        AtomicInteger ends = FreshApp.checkEnds();
        // Starts from a stored package, so each failed reply below can be shown to leave it in
        // place.
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json(PATCH));
        checkNow(ends);

        // A server error status.
        server.on(CHECK_PATH, r -> UpdateServer.Reply.status(500));
        checkNow(ends);
        assertNotNull(PrefsUtils.getUpdateInfo(app, true));

        // A body that is not JSON.
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json("<html>busy</html>"));
        checkNow(ends);
        assertNotNull(PrefsUtils.getUpdateInfo(app, true));

        // a success code without any package is no update either
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json("{\"retcode\":0,\"message\":\"ok\",\"data\":{\"ext\":{}}}"));
        checkNow(ends);
        assertNotNull(PrefsUtils.getUpdateInfo(app, true));
        // Four requests match the four checkNow calls: one check request each and no other
        // request.
        assertEquals(4, server.requests.size());
    }

    @Test
    public void passivePackageIsStoredApartAndItsVgcFollowsItsWay() {
        app = FreshApp.start();
        AtomicInteger ends = FreshApp.checkEnds();
        // way 0 makes the patch passive. Replacing the final "}}}" with "}" closes the patch, then
        // appends a vgc object with way 1 and closes vgc, data and the reply with its own "}}}".
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json(PATCH.replace("\"way\":1", "\"way\":0").replace("}}}",
                "},\"vgc\":{\"version\":\"VGC_1.1\",\"way\":1,\"pk\":\"http://127.0.0.1:1/pk/redir?name=vgc.zip\","
                        + "\"pkName\":\"vgc.zip\",\"pkLen\":2048,\"pkSha256\":\"" + SHA + "\"}}}")));
        checkNow(ends);
        // A passive package goes only into the false slot, keeping its full version string.
        assertNull(PrefsUtils.getUpdateInfo(app, true));
        assertEquals("PD1234_A_2.0.1", PrefsUtils.getUpdateInfo(app, false).getVersion());
        // The vgc says way 1, yet it lands in the passive slot, following the patch's way 0.
        assertNull(PrefsUtils.getVgcUpdateInfo(app, true));
        assertEquals("VGC_1.1", PrefsUtils.getVgcUpdateInfo(app, false).getVersion());
    }

    @Test
    public void packageWithoutNameInReplyOrAddressIsStillStored() {
        app = FreshApp.start();
        AtomicInteger ends = FreshApp.checkEnds();
        // Drops pkName and replaces the address with one that names no file, so no file name is
        // available from either source.
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json(PATCH.replace("\"pkName\":\"update.zip\",", "")
                .replace("redir?name=update.zip", "get?id=7")));
        checkNow(ends);
        assertEquals("PD1234_A_2.0.1", PrefsUtils.getUpdateInfo(app, true).getVersion());
    }

    /**
     * The log zip served beside the package is fetched, checked against its sha256 and unpacked where the log is
     * read offline.
     */
    @Test
    public void checkCachesTheLogZipOfThePackage() throws Exception {
        // Builds in memory the log zip that the server serves next to the package.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>What is new</p>".getBytes());
            out.putNextEntry(new ZipEntry("data.js"));
            out.write("log = [];".getBytes());
            // A directory entry with no data, followed by a file inside it, to check that nested
            // paths unpack.
            out.putNextEntry(new ZipEntry("images/"));
            out.putNextEntry(new ZipEntry("images/new.png"));
            out.write(new byte[16]);
        }
        Files.write(new File(root.getRoot(), "packages/PD1234_A_2.0.1.log.zip").toPath(), zip.toByteArray());
        // External storage and free space are set before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadTest.giveStorage();
        app = FreshApp.start();
        checkNow(FreshApp.checkEnds());

        WebHelper log = WebHelper.getInstance(app);
        // The log is fetched after the check ends, so this polls for up to 10 s.
        assertTrue(Wait.until(() -> log.isVersionLogExist("ota_pacakge", "2.0.1"), 10000));
        File index = new File(log.getH5IndexFilePath("ota_pacakge", "2.0.1"));
        assertEquals("<p>What is new</p>", new String(Files.readAllBytes(index.toPath())));
        assertTrue(new File(log.getDataJsFilePath("ota_pacakge", "2.0.1")).isFile());
        // folders in the zip unpack inside the log folder
        assertTrue(new File(index.getParentFile(), "images/new.png").isFile());
        // Confirms the zip came from the server, not from somewhere else.
        assertNotNull(server.last("/files/PD1234_A_2.0.1.log.zip"));
    }

    /**
     * A package holding an A/B payload is offered as A/B; on an A/B device, once fetched, its install goes down the
     * A/B route to update_engine, which has no service here: the install ends failed, as the app reports it.
     */
    @Test
    public void abPackageIsInstalledThroughUpdateEngine() throws Exception {
        // Set before start, so the restarted app sees an A/B device.
        roProperty("ro.virtual_ab.enabled", "true");
        // Replaces the served package with an A/B zip under the name DownloadTest.PACKAGE.
        Files.write(new File(root.getRoot(), "packages/" + DownloadTest.PACKAGE).toPath(),
                InstallTestSupport.abZip(new byte[1000], true, null));
        app = FreshApp.start();
        checkNow(FreshApp.checkEnds());
        UpdateInfo info = PrefsUtils.getUpdateInfo(app, true);
        // The stored info marks the package as A/B.
        assertTrue(info.isAbInstall());
        // fetched into the app's files (the device's /data/ota_package is the host's here)
        DownloadTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        DownloadTest.giveStorage();
        InstallTestSupport.battery(app, 80);
        InstallTestSupport.download(app, server, info, null);

        // Queues an InstallService start. nextStart returns that intent so the service can be
        // built and run by hand.
        CommonUtils.startInstall(app, "INSTALL_NOW_ACTIVITY");
        Robolectric.buildService(InstallService.class, InstallTestSupport.nextStart(app, InstallService.class))
                .create().startCommand(0, 1);
        // Expects an update state of 1 with failedCode -1 within 15 s, as the install fails.
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.evmerel.updater.SYSTEM_UPDATE_STATE".equals(i.getAction()) && i.getIntExtra("update_state", 0) == 1
                        && i.getIntExtra("failedCode", 0) == -1), 15000));
    }

    @Test
    public void gatesHoldBackTheAutoCheck() throws Exception {
        // uptime under a minute
        app = FreshApp.start(false);
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json(PATCH));
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        // A condition that never holds, so this just waits 1.5 s for a held-back check to show.
        Wait.until(() -> false, 1500);
        assertEquals(0, server.requests.size());
        // The boot gate records one refusal in the collection_data counters.
        assertEquals(1, counter("dc_cannot_autocheck_due_boot"));

        // no network
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(61));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no active network, the check is held back for that reason.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        Wait.until(() -> false, 1500);
        assertEquals(0, server.requests.size());
        assertEquals(1, counter("dc_cannot_autocheck_due_net"));
    }

    @Test
    public void alarmCheckWaitsForItsInterval() {
        // within three minutes of 6:30, 7:00 or 7:30 local time the alarm's check is held back: run at noon
        TimeZone zone = TimeZone.getDefault();
        // Sets an offset that makes local time about noon. If the UTC hour is 3, this gives GMT+9
        // (local 12); if it is 23, it gives GMT-11 (local 12). %+d always writes the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
                12 - Instant.now().atZone(ZoneOffset.UTC).getHour())));
        try {
            alarmCheck();
        } finally {
            // Restores the JVM-wide default zone, so later tests are not shifted.
            TimeZone.setDefault(zone);
        }
    }

    private void alarmCheck() {
        app = FreshApp.start();
        AtomicInteger ends = FreshApp.checkEnds();
        server.on(CHECK_PATH, r -> UpdateServer.Reply.json(PATCH));
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        // The first alarm check ends once.
        assertTrue(Wait.until(() -> ends.get() == 1, 10000));
        // a second alarm right after the check is too early (3 h on Wi-Fi, 6 h on mobile data)
        app.sendBroadcast(new Intent("new.com.bbk.updater.action.AUTO_CHECK"));
        Wait.until(() -> false, 1500);
        // Still one request: the second alarm made no request.
        assertEquals(1, server.requests.size());
        // an instant check does not wait for it
        checkNow(ends);
        // The instant check adds the second request.
        assertEquals(2, server.requests.size());
    }

    /**
     * Reads a long from the "collection_data" preferences file; returns 0 when the key is absent.
     */
    private long counter(String key) {
        return PrefsUtils.getLong(app, key, 0, "collection_data");
    }
}
