package com.evmerel.updater.selfupgrade;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;

import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.upgrade.library.VivoUpgradeClient;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PathManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's self-upgrade as its alarm runs it: AUTO_CHECK_HOURLY reaches SelfUpgradeStrategy, which
 * checks with the bundled SDK, downloads the new apk and installs it through a PackageInstaller
 * session; a "latest" reply clears the saved info and downloads nothing; the retry alarms re-arm
 * themselves up to the third try.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpgradeTest {
    static final String HOURLY = "com.evmerel.updater.action.AUTO_CHECK_HOURLY";

    Application app;
    Context ctx;
    LocalServer server;
    TimeZone zone;
    DeviceInfoProvider sdkUrls;
    final byte[] apk = apkBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the strategies keep the context they got at the first start of this JVM
        ctx = StrategyFactory.getInstance(app).getStrategy(SelfUpgradeStrategy.class).getContext();
        server = new LocalServer().on("/apk/", 200, apk).on("/userOperationLog", 200, "");
        sdkUrls = pointSdkAt(server);
        VivoUpgradeClient.deleteApk(ctx, ctx.getPackageName());
        ctx.getSharedPreferences("self_upgrade", 0).edit().clear().commit();
        // wifi, screen off, full battery: the conditions the download and the install wait for
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // checks are held back in the first minutes of some night hours: run at local noon
        zone = TimeZone.getDefault();
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        ModuleBridgeManager.getInstance().setDeviceInfoProvider(sdkUrls);
        server.stop();
    }

    /**
     * The SDK asks https://<fixed host>: domestic builds have no setting for it (the DomainHelper2 keys
     * serve overseas builds only), so the bridge's URL provider is swapped for one naming the local server.
     */
    public static DeviceInfoProvider pointSdkAt(final LocalServer server) {
        DeviceInfoProvider own = ModuleBridgeManager.getInstance().getDeviceInfoProvider();
        ModuleBridgeManager.getInstance().setDeviceInfoProvider(new DeviceInfoProvider() {
            public String getSelfUpgradeUrl(Context c) {
                return server.base() + "appSelfUpgrade";
            }

            public String getReportUrl(Context c) {
                return server.base() + "userOperationLog";
            }

            public List<String> getDomainWhiteList() {
                return null;
            }
        });
        return own;
    }

    /** The apk every test serves (the SDK's installer keeps the first update it installs). */
    public static byte[] apkBytes() {
        byte[] apk = new byte[200000];
        new Random(7).nextBytes(apk);
        return apk;
    }

    /** The installed package is signed with "3082"; the archive at path reads as pkg signed with sig. */
    public static void signAs(Context ctx, String path, String pkg, String sig) {
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[]{new Signature("3082")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = new Signature[]{new Signature(sig)};
        spm.setPackageArchiveInfo(path, archive);
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The server's "update available" reply for pkg: level 3, apk at url with apk's size and sha256. */
    public static String updateReply(String pkg, String url, byte[] apk) throws Exception {
        return "{\"retcode\":0,\"message\":\"ok\",\"data\":{\"pkgName\":\"" + pkg + "\",\"versionCode\":6,"
                + "\"versionName\":\"1.1\",\"downloadUrl\":\"" + url + "\",\"apkSize\":" + apk.length
                + ",\"apkSha256\":\"" + sha256(apk) + "\",\"level\":3,\"allowSiUpdate\":1}}";
    }

    @Test
    public void hourlyAlarmChecksDownloadsAndInstalls() throws Exception {
        server.on("/appSelfUpgrade", 200, updateReply(ctx.getPackageName(), server.base() + "apk/app.apk?id=1", apk));
        // what the package parser reads from the apk the server gives: this app, signed like the installed one
        String path = PathManager.getInstance().buildFilePath(ctx.getPackageName(), false);
        signAs(ctx, path, ctx.getPackageName(), "3082");
        app.sendBroadcast(new Intent(HOURLY));

        // the install request is a PackageInstaller session; once the app commits it, the installer succeeds
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        assertTrue("installed", Wait.until(() -> {
            for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
                try {
                    shadowOf(installer).setSessionSucceeds(session.getSessionId());
                } catch (NullPointerException notCommittedYet) {
                    // asked again on the next round
                }
            }
            UpgradeInfo info = SelfUpgradeUtils.getInfo(ctx);
            return info != null && info.getApkStatus() == 300;
        }, 30000));
        // the check: this package, a manual check without patch support (configure 4)
        String query = server.last("/appSelfUpgrade").query;
        assertTrue(query, query.contains("pkgName=" + ctx.getPackageName()) && query.contains("origin=1")
                && query.contains("manual=1") && query.contains("supPatch=0"));
        // the download: the url's query goes in the POST body, with origin=2
        String body = server.last("/apk/app.apk").body;
        assertTrue(body, body.contains("id=1") && body.contains("origin=2"));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        assertTrue(server.last("/userOperationLog") != null);
        // the reply's version is what the app keeps, downloaded once
        UpgradeInfo info = SelfUpgradeUtils.getInfo(ctx);
        assertEquals(6, info.getVersionCode());
        assertEquals(3, info.getLevel());
        assertEquals(1, info.getDlTimes());
    }

    @Test
    public void latestReplyClearsInfoAndDownloadsNothing() throws Exception {
        SelfUpgradeUtils.saveUpgradeInfo(ctx, new com.vivo.upgrade.library.data.AppUpgradeInfo());
        server.on("/appSelfUpgrade", 200, "{\"retcode\":0,\"message\":\"ok\"}");
        app.sendBroadcast(new Intent(HOURLY));

        assertTrue(Wait.until(() -> SelfUpgradeUtils.getInfo(ctx) == null, 20000));
        assertTrue(server.last("/appSelfUpgrade") != null);
        assertNull(server.last("/apk/"));
    }

    @Test
    public void retryAlarmsRescheduleUntilTheThirdTry() {
        String download = "com.evmerel.updater.selfupgrade_download_check", install = "com.evmerel.updater.selfupgrade_install_check";
        app.sendBroadcast(new Intent(download).putExtra("checkTimes", 1));
        app.sendBroadcast(new Intent(install).putExtra("checkTimes", 2));
        app.sendBroadcast(new Intent(install).putExtra("checkTimes", 3));
        ShadowLooper.idleMainLooper();
        // (a set: every app start of this JVM registered the strategies again)
        Set<String> alarms = new TreeSet<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("new.com.vivo.updater.config_alarm".equals(i.getAction()) && "set".equals(i.getStringExtra("configType"))) {
                alarms.add(i.getStringExtra("action") + " " + i.getIntExtra("checkTimes", 0) + " " + i.getLongExtra("intervalTime", 0));
            }
        }
        assertEquals("[" + download + " 2 600, " + install + " 3 1800]", alarms.toString());
    }
}
