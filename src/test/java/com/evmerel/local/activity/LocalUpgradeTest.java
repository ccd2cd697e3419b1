/*
 * End-to-end Robolectric tests of the local upgrade flow. A crafted update zip on external storage
 * is listed through a test media provider, chosen in LocalUpgradeActivity, checked against a local
 * UpdateServer and then handed on. setUp points the app at that server through debug system
 * properties, sets build and hardware properties that match the zip's metadata, and sets an 80%
 * battery. chooseAndConfirm drives the shared part of the flow. The two tests then split on the
 * crypto type: one ends at the recovery hand-off, and the other goes through PackageCopyActivity
 * and PackageCopyService.
 */
package com.evmerel.local.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ListView;

import com.evmerel.local.service.PackageCopyService;
import com.evmerel.updater.R;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.CopyEvent;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CommonUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalUpgradeTest {
    /** The device's media provider: lists the files put into it. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test share one list;
         * setUp clears and refills it for each test.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            // Only URIs whose path contains /file get rows, so any other media query returns an
            // empty cursor; _id counts from 1.
            for (int i = 0; uri.getPath().contains("/file") && i < files.size(); i++) {
                c.addRow(new Object[]{i + 1, files.get(i)});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Records the copy events the bus carries. */
    static class CopyEvents {
        /**
         * Copy-on-write because events may be added from a worker thread while the test reads the
         * list.
         */
        final List<Integer> ids = new CopyOnWriteArrayList<>();

        @RxBus.Subscribe
        void on(CopyEvent e) {
            ids.add(e.getId());
        }
    }

    /**
     * The model and both versions in this name match the ro properties and zip metadata below; the
     * server check reads the versions back as swVer 1.2.0 and newVer 1.3.0.
     */
    static final String NAME = "PD1234MA-patch_PD1234_A_1.3.0_for_PD1234_A_1.2.0.zip";
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private File zip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new UpdateServer(app, root.getRoot());
        // Debug mode plus the server address property send the app's requests to the local
        // UpdateServer.
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        // The build version equals the zip's pre-version and the hardware equals hardware-device,
        // so the local package checks pass.
        roProperty("ro.build.version.bbk", "PD1234_A_1.2.0");
        roProperty("ro.hardware.bbk", "PD1234MA");
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        zip = new File(Environment.getExternalStorageDirectory(), NAME);
        zip.getParentFile().mkdirs();
        // A minimal package: metadata naming the from version, the to version and the device, plus
        // a zeroed 4096-byte payload so the copy has data to move.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write("pre-version=PD1234_A_1.2.0\npost-version=PD1234_A_1.3.0\nhardware-device=PD1234MA\n".getBytes());
            out.putNextEntry(new ZipEntry("payload.bin"));
            out.write(new byte[4096]);
        }
        MediaFiles.files.clear();
        MediaFiles.files.add(zip.getAbsolutePath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen as Settings does, picks the package found in MediaStore and confirms it after the server check. */
    private LocalUpgradeActivity chooseAndConfirm() {
        LocalUpgradeActivity a = Robolectric.buildActivity(LocalUpgradeActivity.class,
                new Intent(LocalUpgradeActivity.ACTION)).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        // Listing runs asynchronously, so the test polls for up to 10 s for exactly one entry.
        assertTrue(Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        assertEquals(NAME, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && NAME.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        // the server is asked whether this device may go to the package's version
        UpdateServer.Request check = server.last("/vgc/v2/canUpgradeMd.do");
        assertEquals("1.3.0", check.param("newVer"));
        assertEquals("1.2.0", check.param("swVer"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before checking that the screen closes.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        return a;
    }

    /** Job 6 (non-FBE): the package found in MediaStore is checked locally and by the server, then handed to the system update. */
    @Test
    public void localPackageCheckedAndHandedToSystemUpdate() {
        // A block crypto type selects the non-FBE path; the FBE test leaves this property unset.
        roProperty("ro.crypto.type", "block");
        chooseAndConfirm();
        assertEquals("LOCAL", InstallUtils.getPackageType(app));
        // the update thread hands the package to recovery; it stops there (no recovery service off the device)
        assertTrue(Wait.until(() -> ShadowLog.getLogsForTag("RecoverySystem").stream().anyMatch(l ->
                l.msg.contains(zip.getAbsolutePath() + "\n--mode=update_local")), 10000));
    }

    /** Job 6 (FBE): the package goes to PackageCopyActivity, whose service copies and verifies it, then hands it over. */
    @Test
    public void fbePackageCopiedVerifiedAndHandedOver() {
        // No block crypto type is set here, so confirming starts PackageCopyActivity with reason
        // copy and the package path.
        Intent copy = shadowOf(chooseAndConfirm()).getNextStartedActivity();
        assertEquals(PackageCopyActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals("copy", copy.getStringExtra("reason"));
        assertEquals(zip.getAbsolutePath(), copy.getStringExtra("package_path"));

        // Gives the internal storage path a million blocks total, free and available, so free
        // space does not stop the copy.
        ShadowStatFs.registerStats(CommonUtils.getInternalSdPath(), 1_000_000, 1_000_000, 1_000_000);
        // the system binds the copy service for the activity
        PackageCopyService service = Robolectric.buildService(PackageCopyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackageCopyService.class),
                service.onBind(new Intent(app, PackageCopyService.class)));
        CopyEvents events = new CopyEvents();
        RxBus.getInstance().register(events);
        Robolectric.buildActivity(PackageCopyActivity.class, copy).setup();
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "bbk.receiver.action.SYSTEM_UPDATE".equals(i.getAction())
                        && i.getBooleanExtra("bbk.system.update.fbe.IS_LOCAL", false)), 15000));
        RxBus.getInstance().unregister(events);

        // The first event id is 1 and 1 may repeat, so every 1 is dropped before the order of the
        // rest is checked.
        List<Integer> ids = new ArrayList<>(events.ids);
        assertEquals(1, (int) ids.get(0));
        ids.removeIf(id -> id == 1);
        assertEquals(Arrays.asList(2, 4096, 2048), ids); // copied, verifying, verified
        assertEquals(zip.length(), new File(CommonUtils.getLocalUpgradeDataDirectory(app), NAME).length());
        // Two canUpgradeMd requests: one from the chooser and one more during the copy flow.
        assertEquals(2, server.requests.stream().filter(r -> r.path.startsWith("/vgc/v2/canUpgradeMd.do")).count());
    }
}
