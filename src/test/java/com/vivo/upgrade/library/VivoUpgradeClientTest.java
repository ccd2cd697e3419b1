package com.vivo.upgrade.library;

import android.content.Context;

import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;
import com.vivo.upgrade.library.callback.OnDownloadListener;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.apkBytes;
import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.pointSdkAt;
import static com.evmerel.updater.selfupgrade.SelfUpgradeTest.updateReply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The self-upgrade SDK's rules as the app calls it: reply codes, the downloaded-file check, download failures. */
@RunWith(RobolectricTestRunner.class)
public class VivoUpgradeClientTest {
    final byte[] apk = apkBytes();
    LocalServer server;
    String pkg;
    String path;
    DeviceInfoProvider sdkUrls;

    @Before
    public void setUp() throws Exception {
        Context ctx = ModuleBridgeManager.getInstance().getContext();
        pkg = ctx.getPackageName();
        path = PathManager.getInstance().buildFilePath(pkg, false);
        VivoUpgradeClient.deleteApk(ctx, pkg);
        server = new LocalServer().on("/apk/", 200, apk);
        sdkUrls = pointSdkAt(server);
    }

    @After
    public void tearDown() {
        ModuleBridgeManager.getInstance().setDeviceInfoProvider(sdkUrls);
        server.stop();
    }

    int check(String reply) {
        server.on("/appSelfUpgrade", 200, reply);
        return check();
    }

    int check() {
        AtomicReference<Integer> code = new AtomicReference<>();
        VivoUpgradeClient.checkUpgrade((c, info) -> code.set(c));
        Wait.until(() -> code.get() != null, 20000);
        return code.get();
    }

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

    int checks() {
        return (int) server.requests.stream().filter(r -> r.path.equals("/appSelfUpgrade")).count();
    }

    @Test
    public void serverFailuresGiveNetworkCode() {
        assertEquals(3, check("{\"retcode\":1,\"message\":\"fail\"}"));
        assertEquals(3, check("not json"));
        assertEquals(2, checks());
        // 5xx is tried three times, other statuses once
        server.on("/appSelfUpgrade", 503, "");
        assertEquals(3, check());
        assertEquals(5, checks());
        server.on("/appSelfUpgrade", 404, "");
        assertEquals(3, check());
        assertEquals(6, checks());
    }

    @Test
    public void downloadedFileCountsOnlyWithMatchingSha256() throws Exception {
        String reply = updateReply(pkg, server.base() + "apk/app.apk?id=1", apk);
        assertEquals(0, check(reply));
        assertEquals(0, download());
        assertEquals(7, check());
        // a damaged file is no download: the check offers the update again and it is fetched anew
        Files.write(new File(path).toPath(), Arrays.copyOf(apk, 1000));
        assertEquals(0, check());
        assertEquals(0, download());
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        assertEquals(2, server.requests.stream().filter(r -> r.path.startsWith("/apk/")).count());
    }

    @Test
    public void downloadFailuresReportTheirCodes() throws Exception {
        // no update known: 4
        assertEquals(2, check("{\"retcode\":0,\"message\":\"ok\"}"));
        assertEquals(4, download());
        // the server refuses the file: 10
        assertEquals(0, check(updateReply(pkg, server.base() + "missing/app.apk?id=1", apk)));
        assertEquals(10, download());
        // nothing listens at the url: 2
        LocalServer gone = new LocalServer();
        gone.stop();
        assertEquals(0, check(updateReply(pkg, gone.base() + "apk/app.apk?id=1", apk)));
        assertEquals(2, download());
        assertNull(server.last("/apk/"));
    }
}
