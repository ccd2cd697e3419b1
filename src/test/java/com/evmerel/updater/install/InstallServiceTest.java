/*
 * Tests InstallService with RecoverySystem and UpdateEngine replaced by InstallTestSupport's
 * shadows, which only record the file or payload they are given. Env supplies the app, the update
 * server, Wi-Fi, storage and 80% battery. Each test saves an update, downloads its package through
 * the ":remote" download binder and calls startInstall. It then waits on the recorded recovery
 * file or payload, on toasts, and on the install event ids that Events collects from RxBus.
 */
package com.evmerel.updater.install;

import android.app.Application;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.install.InstallTestSupport.ShadowEngine;
import com.evmerel.updater.install.InstallTestSupport.ShadowRecovery;
import com.evmerel.updater.remote.download.DownloadInfo;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evmerel.updater.install.InstallTestSupport.*;
import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecovery.class, ShadowEngine.class})
public class InstallServiceTest {
    /** Install events as the strategies see them on the bus. */
    public static class Events {
        /**
         * A copy-on-write list, so the test thread can poll it while events may still be added
         * from another thread.
         */
        final List<Integer> ids = new CopyOnWriteArrayList<>();

        @RxBus.Subscribe
        public void on(InstallEvent e) {
            ids.add(e.getEventId());
        }
    }

    @Rule
    public final Env env = new Env();
    private Application app;
    private final Events events = new Events();
    private final List<ServiceController<InstallService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = env.app;
        // Registered before any install starts, so that no event from the first start is missed.
        RxBus.getInstance().register(events);
    }

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
    }

    /** Starts the install as the strategies do and runs the service the start asks for. */
    private void startInstall(String strategy) {
        // Destroys the last run's service first; checksRefuseWithTheirEvent starts the install
        // three times within one test.
        services.forEach(ServiceController::destroy);
        services.clear();
        CommonUtils.startInstall(app, strategy);
        // CommonUtils.startInstall only asks for a service start; nextStart takes that intent from
        // the app's started-service queue, and the service is then created and given
        // onStartCommand with start id 1.
        services.add(Robolectric.buildService(InstallService.class, nextStart(app, InstallService.class)).create().startCommand(0, 1));
    }

    /** Job 1: a downloaded, verified non-A/B package is handed to recovery with the install arguments. */
    @Test
    public void installNowRebootsIntoRecoveryWithThePackage() throws Exception {
        byte[] pkg = new byte[4096];
        String path = download(app, env.updates, updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(pkg), null), pkg);

        startInstall("INSTALL_NOW_ACTIVITY");
        assertTrue(Wait.until(() -> ShadowRecovery.installed != null, 15000));
        // The recovery file's path carries the arguments one per line: the package path first,
        // then a "--time=" argument, and nothing else.
        String[] args = ShadowRecovery.installed.getPath().split("\n");
        assertEquals(path, args[0]);
        assertTrue("the package is still there for recovery", ShadowRecovery.packageThere);
        assertEquals(2, args.length);
        assertTrue(args[1], args[1].startsWith("--time="));
        assertTrue(events.ids.contains(4116));
    }

    /** The checks before the install: low battery, no downloaded package and a wrong digest each refuse. */
    @Test
    public void checksRefuseWithTheirEvent() throws Exception {
        battery(app, 10);
        startInstall("INSTALL_NOW_ACTIVITY");
        // The low-battery toast has "20%" formatted into it; at a 10% battery it must be the only
        // event so far, 4111.
        String lowBattery = String.format(app.getString(R.string.install_low_battery_toast), "20%");
        assertTrue(Wait.until(() -> ShadowToast.showedToast(lowBattery), 5000));
        assertEquals(Arrays.asList(4111), events.ids);

        battery(app, 80);
        // The battery is fine now but nothing has been downloaded yet, which must give event 4117.
        startInstall("INSTALL_NOW_ACTIVITY");
        assertTrue(Wait.until(() -> events.ids.contains(4117), 5000));

        byte[] pkg = new byte[4096];
        // The saved digest is of a single zero byte, not of the 4,096-byte package, so
        // verification must fail.
        String path = download(app, env.updates, updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(new byte[1]), null), pkg);
        startInstall("INSTALL_NOW_ACTIVITY");
        assertTrue(Wait.until(() -> ShadowToast.showedToast(app.getString(R.string.verify_error)), 15000));
        assertTrue("a package there but with another digest", events.ids.containsAll(Arrays.asList(4118, 4115)));
        assertTrue("a package that fails its digest is deleted", Wait.until(() -> !new File(path).exists(), 5000));
        assertNull(ShadowRecovery.installed);
    }

    /** Job 2: an A/B package goes through the ":remote" A/B manager to update_engine's applyPayload. */
    @Test
    public void abInstallAppliesThePayloadOfTheZip() throws Exception {
        roProperty("ro.virtual_ab.enabled", "true");
        byte[] payload = new byte[1000];
        new Random(3).nextBytes(payload);
        // payload.bin is stored uncompressed, so its bytes appear as-is inside the zip and their
        // offset can be found.
        byte[] zip = abZip(payload, true, null);
        String path = download(app, env.updates, updateInfo(app, "PD1234_A_2.0.2", zip, sha256(zip), "AB"), zip);

        startInstall("INSTALL_NOW_ACTIVITY");
        assertTrue(Wait.until(() -> ShadowEngine.applied != null, 15000));
        assertEquals("file://" + path, ShadowEngine.applied[0]);
        String latin1 = new String(zip, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the char index of the payload in the string
        // equals its byte offset in the zip.
        assertEquals((long) latin1.indexOf(new String(payload, StandardCharsets.ISO_8859_1)), ShadowEngine.applied[1]);
        assertEquals(1000L, ShadowEngine.applied[2]);
        List<String> headers = Arrays.asList((String[]) ShadowEngine.applied[3]);
        // The first two headers come from payload_properties.txt, whose blank middle line must not
        // produce an entry.
        assertEquals(Arrays.asList("FILE_HASH=abc", "FILE_SIZE=1000"), headers.subList(0, 2));
        assertTrue(headers.toString(), headers.contains("caller_src=OTA_FOTA"));
        assertNull(ShadowRecovery.installed);
    }

    /** A vgc package saved and downloaded as the check and DownloadInfoManager do; returns its path. */
    private String downloadVgc(byte[] pkg, String sha256, String md5) throws Exception {
        // Either digest may be null; the tests set only SHA-256 or only MD5.
        VgcUpdateInfo vgc = new VgcUpdateInfo();
        vgc.setVersion("PD1234_VGC_2.0.1");
        vgc.setFileName("PD1234_VGC_2.0.1.zip");
        vgc.setFileLength(pkg.length);
        vgc.setSha256(sha256);
        vgc.setMd5(md5);
        PrefsUtils.putUpdateInfo(app, vgc);
        File packages = new File(env.updates.root(), "packages");
        packages.mkdirs();
        Files.write(new File(packages, vgc.getFileName()).toPath(), pkg);
        IDownload dl = IDownload.Stub.asInterface(CommonUtils.getRemoteBundle(app, "getDownloadBinder").getBinder("download"));
        DownloadInfo d = new DownloadInfo();
        d.setTaskName("vgc_package");
        d.setDownloadingVersion(vgc.getVersion());
        d.setFileName(vgc.getFileName());
        // The path lies in the "vgc_package" directory, apart from the fota package directory.
        d.setFullFilePath(CommonUtils.getUpdatePackageDirectory(app, "vgc_package") + "/" + vgc.getFileName());
        d.setDownloadUrl(env.updates.base() + "files/" + vgc.getFileName());
        d.setTotalBytes(pkg.length);
        d.setTitle("update");
        d.setDownloadNetWorkType(2);
        dl.download(d);
        assertTrue(Wait.until(() -> {
            try {
                // Status 3 is the same value download() waits for before returning a path; a
                // binder error counts as not done yet.
                return dl.getDownloadStatus("vgc_package") == 3;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        return dl.getDownloadInfo("vgc_package").getFullFilePath();
    }

    /** A vgc-only package with a wrong digest is refused and deleted like a fota one. */
    @Test
    public void vgcOnlyPackageWithAWrongDigestIsDeleted() throws Exception {
        byte[] pkg = new byte[4096];
        String path = downloadVgc(pkg, sha256(new byte[1]), null);
        startInstall("INSTALL_NOW_ACTIVITY");
        assertTrue(Wait.until(() -> events.ids.containsAll(Arrays.asList(4118, 4115)), 15000));
        assertTrue(Wait.until(() -> !new File(path).exists(), 5000));
        assertNull(ShadowRecovery.installed);
    }

    /** Fota and vgc packages whose digests are of different types (SHA-256, MD5) each pass their own check. */
    @Test
    public void fotaAndVgcAreEachCheckedWithTheirOwnDigestType() throws Exception {
        byte[] pkg = new byte[4096];
        download(app, env.updates, updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(pkg), null), pkg);
        byte[] vgc = new byte[2048];
        // The vgc package carries only an MD5 and the fota package only a SHA-256, so each must be
        // checked with its own type for the install to reach recovery without event 4115.
        downloadVgc(vgc, null, HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(vgc)));
        startInstall("INSTALL_NOW_ACTIVITY");
        assertTrue(Wait.until(() -> ShadowRecovery.installed != null, 15000));
        assertFalse(events.ids.contains(4115));
    }
}
