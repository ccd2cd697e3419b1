package com.evmerel.updater.install;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.*;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import updateserver.UpdateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the install-part tests: the device stand-ins, a downloaded package. */
public final class InstallTestSupport {
    /**
     * Holds only static helpers and the nested shadows and rule, so it is never instantiated.
     */
    private InstallTestSupport() {
    }

    /** The device's recovery: keeps the file handed to it instead of rebooting. */
    @Implements(RecoverySystem.class)
    public static class ShadowRecovery {
        /**
         * Volatile because the install runs on a background thread while the test thread polls it.
         * Env clears it before each test.
         */
        public static volatile File installed;
        /** Whether the package (the path's first line) was there when recovery was asked to install it. */
        public static volatile boolean packageThere;

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            // The argument file's path has the package path on its first line and recovery options
            // on the lines after it, so only that first line is checked as a file.
            packageThere = new File(packageFile.getPath().split("\n")[0]).isFile();
            installed = packageFile;
        }
    }

    /** The device's update_engine service: keeps the payload handed to applyPayload. */
    @Implements(UpdateEngine.class)
    public static class ShadowEngine {
        /**
         * Holds {url, offset, size, headers} from the last applyPayload call, or null until one
         * comes. Env clears it.
         */
        public static volatile Object[] applied;

        /**
         * Does nothing in place of the real constructor, so creating an UpdateEngine under
         * Robolectric reaches no system service.
         */
        @Implementation
        protected void __constructor__() {
        }

        /**
         * Reports a successful bind but keeps no callback, so no status is ever reported back to
         * the app.
         */
        @Implementation
        protected boolean bind(android.os.UpdateEngineCallback callback) {
            return true;
        }

        @Implementation
        protected void applyPayload(String url, long offset, long size, String[] headers) {
            applied = new Object[]{url, offset, size, headers};
        }
    }

    /**
     * Per test: the app, the update server (over a temporary root), Wi-Fi, 4 GB free,
     * 80 % battery; afterwards the clean-ups.
     */
    public static class Env extends ExternalResource {
        public Application app;
        public UpdateServer updates;
        /**
         * A fresh root for each test, so packages written by one test never reach the next.
         */
        private final TemporaryFolder root = new TemporaryFolder();
        /**
         * Captured when the rule is built, before localHour can change the default zone, and put
         * back in after().
         */
        private final TimeZone zone = TimeZone.getDefault();

        @Override
        protected void before() throws Throwable {
            ShadowLog.stream = System.out;
            app = RuntimeEnvironment.getApplication();
            root.create();
            updates = new UpdateServer(app, root.getRoot());
            // Static shadow fields outlive a test, so both are cleared here. Otherwise the
            // previous test's install could pass for this one's.
            ShadowRecovery.installed = null;
            ShadowEngine.applied = null;
            // a finished non-A/B install sleeps 20 s on the thread that ran it; keep that from holding up the next
            RxJavaHooks.setOnComputationScheduler(s -> Schedulers.newThread());
            wifi(app);
            // ShadowStatFs uses 4096-byte blocks. 1,000,000 available blocks is about 4.1 GB free
            // out of about 8.2 GB in total.
            ShadowStatFs.registerStats(CommonUtils.getInternalSdPath(), 2000000, 1000000, 1000000);
            battery(app, 80);
        }

        @Override
        protected void after() {
            // The server is stopped before its root is deleted, so it is not serving files while
            // they are being removed.
            updates.stop();
            root.delete();
            // Null restores RxJava's default computation scheduler for the tests that follow.
            RxJavaHooks.setOnComputationScheduler(null);
            TimeZone.setDefault(zone);
        }
    }

    /** The alarm set for the action (the broadcast its PendingIntent sends), or null. */
    public static ScheduledAlarm alarm(Context app, String action) {
        // Returns the first match only. Each alarm's action is read from the intent saved in its
        // PendingIntent.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** The next start of the given service the app asked for, or null. */
    public static Intent nextStart(Context app, Class<?> service) {
        Intent start;
        // This consumes the queue of started services. Starts of other services before the match
        // are dropped, and a second call sees only later starts.
        while ((start = shadowOf((Application) app).getNextStartedService()) != null) {
            if (start.getComponent() != null && service.getName().equals(start.getComponent().getClassName())) {
                return start;
            }
        }
        return null;
    }

    /** Puts the local clock at the given hour (give or take the minutes) by choosing the time zone. */
    public static void localHour(int hour) {
        // Hours since the epoch, mod 24, give the current UTC hour.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // The offset is kept within -11..+12. For example, hour 3 at UTC 20 gives floorMod(-6, 24)
        // - 11 = 18 - 11 = +7, so the zone is GMT+7 and the local time is 03:xx. The minutes never
        // change.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(hour - utcHour + 11, 24) - 11)));
    }

    public static void wifi(Context app) {
        network(app, ConnectivityManager.TYPE_WIFI);
    }

    public static void network(Context app, int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Replaces the active network with a connected one of the given type, subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void battery(Context app, int level) {
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED receives it,
        // as on a device. With scale 100, the level is the percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    public static String sha256(byte[] data) throws Exception {
        // HexFormat.of() gives 64 lower-case hex characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** The update the check found, saved as the check saves it. */
    public static UpdateInfo updateInfo(Context app, String version, byte[] pkg, String sha256, String otaType) {
        UpdateInfo info = new UpdateInfo();
        info.setVersion(version);
        // The file name comes from the version: "PD1234_A_2.0.1" gives "PD1234_A_2.0.1.zip". The
        // server file and the download use this same name.
        info.setFileName(version + ".zip");
        info.setFileLength(pkg.length);
        info.setSha256(sha256);
        info.setOtaType(otaType);
        // Saved so the code under test reads this info. A caller that changes info afterwards must
        // save it again.
        PrefsUtils.putUpdateInfo(app, info);
        return info;
    }

    /**
     * Starts the download (Wi-Fi only) through the ":remote" download binder as DownloadInfoManager does; the server
     * has pkg among its packages unless null. An A/B package is kept in the app's files, not the device's /data/ota_package.
     */
    public static IDownload startDownload(Context app, UpdateServer server, UpdateInfo info, byte[] pkg) throws Exception {
        String dir = info.isAbInstall() ? app.getFilesDir() + "/OTAPackage"
                : CommonUtils.getUpdatePackageDirectory(app, "ota_pacakge");
        if (pkg != null) {
            // Written under the server root's "packages" folder, but requested under "files/".
            File packages = new File(server.root(), "packages");
            packages.mkdirs();
            java.nio.file.Files.write(new File(packages, info.getFileName()).toPath(), pkg);
        }
        // The download binder comes from the remote bundle fetched as "getDownloadBinder", under
        // the key "download".
        IDownload dl = IDownload.Stub.asInterface(CommonUtils.getRemoteBundle(app, "getDownloadBinder").getBinder("download"));
        DownloadInfo d = new DownloadInfo();
        // downloadStatusIs and download look the task up by this same name.
        d.setTaskName("ota_pacakge");
        d.setDownloadingVersion(info.getVersion());
        d.setFileName(info.getFileName());
        d.setFullFilePath(dir + "/" + info.getFileName());
        d.setDownloadUrl(server.base() + "files/" + info.getFileName());
        d.setTitle("update");
        d.setDownloadNetWorkType(2);
        dl.download(d);
        return dl;
    }

    public static boolean downloadStatusIs(IDownload dl, int status, long timeoutMs) {
        return Wait.until(() -> {
            try {
                // A remote call that throws counts as "not yet", so the wait runs on to its
                // timeout instead of failing at once.
                return dl.getDownloadStatus("ota_pacakge") == status;
            } catch (Exception e) {
                return false;
            }
        }, timeoutMs);
    }

    /** Downloads the package (see startDownload) to the end; returns its path. */
    public static String download(Context app, UpdateServer server, UpdateInfo info, byte[] pkg) throws Exception {
        IDownload dl = startDownload(app, server, info, pkg);
        // Fails the test unless the task reaches status 3 within 10 s.
        assertTrue(downloadStatusIs(dl, 3, 10000));
        return dl.getDownloadInfo("ota_pacakge").getFullFilePath();
    }

    /** An A/B OTA zip: a metadata entry, payload.bin (stored, or deflated if not) with the extra field, the properties. */
    public static byte[] abZip(byte[] payload, boolean stored, byte[] extra) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // Entry order: metadata, then payload.bin, then the properties.
            zos.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zos.write("post-version=2.0.2\n".getBytes());
            ZipEntry e = new ZipEntry("payload.bin");
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws ZipException.
            if (stored) {
                e.setMethod(ZipEntry.STORED);
                e.setSize(payload.length);
                CRC32 crc = new CRC32();
                crc.update(payload);
                e.setCrc(crc.getValue());
            }
            // Null means no extra field. A non-empty one lengthens the local header and so moves
            // where the payload data starts.
            e.setExtra(extra);
            zos.putNextEntry(e);
            zos.write(payload);
            zos.putNextEntry(new ZipEntry("payload_properties.txt"));
            // Two properties with an empty line between them. The parser test expects the empty
            // line to be dropped.
            zos.write("FILE_HASH=abc\n\nFILE_SIZE=1000\n".getBytes());
        }
        return bos.toByteArray();
    }
}
