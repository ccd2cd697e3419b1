/*
 * Runs the self-upgrade client against a local UpdateServer rooted in a temporary folder and
 * asserts the numeric codes its check and download callbacks deliver. setUp finds the package and
 * the path where the client stores its download, removes any earlier download, starts a server and
 * points the client at it. tearDown stops that server. The check() and download() helpers make the
 * asynchronous callbacks blocking, so each test can script server replies, call them in turn and
 * count the requests the server logged.
 */
package com.vivo.upgrade.library;

import android.content.Context;

import com.evmerel.updater.testing.Wait;
import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import updateserver.UpdateServer;

import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.apkBytes;
import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.pointSdkAt;
import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The self-upgrade SDK's rules as the app calls it: reply codes, the downloaded-file check, download failures. */
@RunWith(RobolectricTestRunner.class)
public class VivoUpgradeClientTest {
    /**
     * A fresh directory for each test serves as the server's root, so files served in one test are
     * gone in the next.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    /**
     * These bytes are served as the update and later compared byte for byte with the file the
     * client wrote.
     */
    final byte[] apk = apkBytes();
    UpdateServer server;
    String pkg;
    String path;

    @Before
    public void setUp() throws Exception {
        Context ctx = ModuleBridgeManager.getInstance().getContext();
        pkg = ctx.getPackageName();
        // The client writes its download to this path; the tests overwrite and read that file
        // directly.
        path = PathManager.getInstance().buildFilePath(pkg, false);
        // Removing any earlier download keeps a file left by another test from changing what
        // check() reports.
        VivoUpgradeClient.deleteApk(ctx, pkg);
        server = new UpdateServer(ctx, root.getRoot());
        pointSdkAt(server.base());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls until the callback has set a code, then returns it; if none arrives within the wait
     * limit, code.get() is null and unboxing it into int throws, which fails the test.
     */
    int check() {
        AtomicReference<Integer> code = new AtomicReference<>();
        VivoUpgradeClient.checkUpgrade((c, info) -> code.set(c));
        Wait.until(() -> code.get() != null, 20000);
        return code.get();
    }

    /**
     * Same blocking pattern as check(); the file path and progress reports are ignored and only
     * the result code counts.
     */
    int download() {
        AtomicReference<Integer> code = new AtomicReference<>();
        VivoUpgradeClient.downloadApk(new OnDownloadListener() {
            public void onApkDownload(int c, String p) {
                code.set(c);
            }

            public void onProgress(float progress) {
            }
        });
        Wait.until(() -> code.get() != null, 20000);
        return code.get();
    }

    @Test
    public void serverFailuresGiveNetworkCode() throws Exception {
        // Both a retcode other than success and a body that is not JSON yield code 3 from a single
        // request.
        server.on("/appSelfUpgrade", r -> UpdateServer.Reply.json("{\"retcode\":1,\"message\":\"fail\"}"));
        assertEquals(3, check());
        server.on("/appSelfUpgrade", r -> UpdateServer.Reply.json("not json"));
        assertEquals(3, check());
        // Two checks, two requests: neither of these failures is retried.
        assertEquals(2, server.requests.size());
        // 5xx is tried three times, other statuses once
        server.on("/appSelfUpgrade", r -> UpdateServer.Reply.status(503));
        assertEquals(3, check());
        // The count goes from 2 to 5, so the 503 check made three requests.
        assertEquals(5, server.requests.size());
        server.on("/appSelfUpgrade", r -> UpdateServer.Reply.status(404));
        assertEquals(3, check());
        // The count goes from 5 to 6, so the 404 check made one request.
        assertEquals(6, server.requests.size());
    }

    @Test
    public void downloadedFileCountsOnlyWithMatchingSha256() throws Exception {
        // Publishes the apk for this package under version 6: the check offers it (0), the
        // download succeeds (0), and the next check reports 7 once the file is on disk.
        serve(root.getRoot(), pkg, 6, apk);
        assertEquals(0, check());
        assertEquals(0, download());
        assertEquals(7, check());
        // a damaged file is no download: the check offers the update again and it is fetched anew
        Files.write(new File(path).toPath(), Arrays.copyOf(apk, 1000));
        assertEquals(0, check());
        assertEquals(0, download());
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        // Exactly two apk fetches: the first download and the one after the damage, so the check
        // that returned 7 fetched nothing.
        assertEquals(2, server.requests.stream().filter(r -> r.path.equals("/selfupgrade/apk")).count());
    }

    @Test
    public void downloadFailuresReportTheirCodes() throws Exception {
        // no update known (the server has none): 4
        assertEquals(2, check());
        assertEquals(4, download());
        // the file is gone from the server after the check: 10
        File served = serve(root.getRoot(), pkg, 6, apk);
        assertEquals(0, check());
        served.delete();
        assertEquals(10, download());
        // nothing listens at the address any more: 2
        serve(root.getRoot(), pkg, 6, apk);
        // A second server on the same root serves the same apk; stopping it after the check leaves
        // nothing at the address the client now uses.
        UpdateServer gone = new UpdateServer(ModuleBridgeManager.getInstance().getContext(), root.getRoot());
        pointSdkAt(gone.base());
        assertEquals(0, check());
        gone.stop();
        assertEquals(2, download());
    }
}
