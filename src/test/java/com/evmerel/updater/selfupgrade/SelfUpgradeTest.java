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

import com.evmerel.updater.testing.Wait;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.upgrade.library.VivoUpgradeClient;
import com.vivo.upgradelibrary.common.manager.PathManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import updateserver.UpdateServer;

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

    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    Application app;
    Context ctx;
    UpdateServer server;
    TimeZone zone;
    final byte[] apk = apkBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the strategies keep the context they got at the first start of this JVM
        ctx = StrategyFactory.getInstance(app).getStrategy(SelfUpgradeStrategy.class).getContext();
        server = new UpdateServer(app, root.getRoot());
        pointSdkAt(server.base());
        // Removes any apk an earlier test downloaded and clears the saved upgrade info, so each
        // test starts with nothing downloaded.
        VivoUpgradeClient.deleteApk(ctx, ctx.getPackageName());
        ctx.getSharedPreferences("self_upgrade", 0).edit().clear().commit();
        // wifi, screen off, full battery: the conditions the download and the install wait for
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // External storage reports every block as free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // checks are held back in the first minutes of some night hours: run at local noon
        zone = TimeZone.getDefault();
        // Current UTC hour, e.g. 1,700,000,000,000 ms / 3,600,000 = 472,222 hours, and 472,222 mod
        // 24 = 22.
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        // An offset of 12 - utcHour makes local time noon: at 22 UTC the zone is GMT-10. Offsets
        // run from GMT-11 to GMT+12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDown() {
        // The default zone is shared by the whole JVM, so later tests get it back as it was.
        TimeZone.setDefault(zone);
        server.stop();
    }

    /** Points the SDK at the local server through the updater's own server setting, which the SDK reads too. */
    public static void pointSdkAt(String base) {
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", base);
    }

    /** The apk every test serves (the SDK's installer keeps the first update it installs). */
    public static byte[] apkBytes() {
        byte[] apk = new byte[200000];
        // Seed 7 makes every call return the same bytes, so every test serves the same apk.
        new Random(7).nextBytes(apk);
        return apk;
    }

    /** Puts apk on the server as pkg's version code: <root>/apks/<pkg>-<versionCode>.apk. */
    public static File serve(File root, String pkg, int versionCode, byte[] apk) throws Exception {
        File file = new File(root, "apks/" + pkg + "-" + versionCode + ".apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        return file;
    }

    /** The installed package is signed with "3082"; the archive at path reads as pkg signed with sig. */
    public static void signAs(Context ctx, String path, String pkg, String sig) {
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        // The installed app's signature is set on the shadow's mutable package info, so it matches
        // the archive's when sig is "3082".
        spm.getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[]{new Signature("3082")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = new Signature[]{new Signature(sig)};
        spm.setPackageArchiveInfo(path, archive);
    }

    @Test
    public void hourlyAlarmChecksDownloadsAndInstalls() throws Exception {
        // the app is version 1; the server has version 6
        serve(root.getRoot(), ctx.getPackageName(), 6, apk);
        // what the package parser reads from the apk the server gives: this app, signed like the installed one
        String path = PathManager.getInstance().buildFilePath(ctx.getPackageName(), false);
        // The archive info has to be in place before the broadcast starts the check, the download
        // and the install.
        signAs(ctx, path, ctx.getPackageName(), "3082");
        app.sendBroadcast(new Intent(HOURLY));

        // the install request is a PackageInstaller session; once the app commits it, the installer succeeds
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        assertTrue("installed", Wait.until(() -> {
            for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
                // setSessionSucceeds throws NullPointerException for a session the app has not
                // committed yet, so polling goes on until it has.
                try {
                    shadowOf(installer).setSessionSucceeds(session.getSessionId());
                } catch (NullPointerException notCommittedYet) {
                    // asked again on the next round
                }
            }
            UpgradeInfo info = SelfUpgradeUtils.getInfo(ctx);
            // The install counts as done once the saved info reaches apk status 300.
            return info != null && info.getApkStatus() == 300;
        }, 30000));
        // the check: this package at version 1, a manual check without patch support (configure 4)
        Map<String, String> check = server.last("/appSelfUpgrade").params;
        // The five values are joined with spaces so one assertion shows every mismatch at once.
        assertEquals(ctx.getPackageName() + " 1 1 1 0", check.get("pkgName") + " " + check.get("appVersion") + " "
                + check.get("origin") + " " + check.get("manual") + " " + check.get("supPatch"));
        // the download: the address's query goes in the POST body, with origin=2
        Map<String, String> download = server.last("/selfupgrade/apk").params;
        assertEquals(ctx.getPackageName() + "-6.apk 2", download.get("name") + " " + download.get("origin"));
        // The file at the SDK's path must hold exactly the bytes the server served.
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        // the SDK reports the finished download ("13", result 1)
        assertTrue(Wait.until(() -> server.requests.stream().anyMatch(r -> r.path.equals("/userOperationLog")
                && "13".equals(r.param("origin")) && "1".equals(r.param("result"))), 5000));
        // the reply's version is what the app keeps, downloaded once
        UpgradeInfo info = SelfUpgradeUtils.getInfo(ctx);
        // Version 6 is the one served, and a single download is recorded.
        assertEquals(6, info.getVersionCode());
        assertEquals(3, info.getLevel());
        assertEquals(1, info.getDlTimes());
    }

    @Test
    public void latestReplyClearsInfoAndDownloadsNothing() throws Exception {
        // An empty info is saved so the test can see the "latest" reply clear it.
        SelfUpgradeUtils.saveUpgradeInfo(ctx, new com.vivo.upgrade.library.data.AppUpgradeInfo());
        // the server has only the version the app already is
        serve(root.getRoot(), ctx.getPackageName(), 1, apk);
        app.sendBroadcast(new Intent(HOURLY));

        // getInfo turns null once the reply has cleared the saved info.
        assertTrue(Wait.until(() -> SelfUpgradeUtils.getInfo(ctx) == null, 20000));
        // The check did reach the server, so the null comes from its reply and not from a skipped
        // check.
        assertTrue(server.last("/appSelfUpgrade") != null);
        assertNull(server.last("/selfupgrade/apk"));
    }

    @Test
    public void retryAlarmsRescheduleUntilTheThirdTry() {
        String download = "com.evmerel.updater.selfupgrade_download_check", install = "com.evmerel.updater.selfupgrade_install_check";
        // Each retry broadcast carries its try count; the alarm it sets is expected to carry the
        // count plus one.
        app.sendBroadcast(new Intent(download).putExtra("checkTimes", 1));
        app.sendBroadcast(new Intent(install).putExtra("checkTimes", 2));
        app.sendBroadcast(new Intent(install).putExtra("checkTimes", 3));
        // Runs the three receivers before the sent broadcasts are read.
        ShadowLooper.idleMainLooper();
        // (a set: every app start of this JVM registered the strategies again)
        Set<String> alarms = new TreeSet<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("new.com.vivo.updater.config_alarm".equals(i.getAction()) && "set".equals(i.getStringExtra("configType"))) {
                alarms.add(i.getStringExtra("action") + " " + i.getIntExtra("checkTimes", 0) + " " + i.getLongExtra("intervalTime", 0));
            }
        }
        // One download alarm at try 2 with interval 600 and one install alarm at try 3 with
        // interval 1800; the install broadcast sent with try 3 sets none.
        assertEquals("[" + download + " 2 600, " + install + " 3 1800]", alarms.toString());
    }
}
