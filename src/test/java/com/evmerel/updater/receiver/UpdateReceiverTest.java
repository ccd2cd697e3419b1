/*
 * Sends the SYSTEM_UPDATE broadcast with different extras and reads the recovery arguments that
 * ShadowRecovery captures. Each argument list holds the package path first, --time= last, and the
 * mode or extra-package arguments in between. A local package is installed only for the version
 * asked for. Under file-based encryption it is sent to a copy screen instead.
 */
package com.evmerel.updater.receiver;

import android.app.Application;
import android.content.Intent;

import com.evmerel.local.activity.PackageCopyActivity;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.install.InstallTestSupport.ShadowRecovery;
import com.evmerel.updater.testing.Wait;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.evmerel.updater.install.InstallTestSupport.*;
import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the SYSTEM_UPDATE broadcast turns its extras into the recovery arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecovery.class)
public class UpdateReceiverTest {
    @Rule
    public final Env env = new Env();
    private Application app;
    private String zip;

    @Before
    public void setUp() throws Exception {
        app = env.app;
        // With block encryption a local package installs directly; the last test switches to file
        // encryption.
        roProperty("ro.crypto.type", "block");
        File f = new File(app.getFilesDir(), "local.zip");
        Files.write(f.toPath(), abZip(new byte[8], true, null));
        zip = f.getPath();
    }

    /** Sends the broadcast and returns the recovery arguments after the package path, or null if none came. */
    private List<String> install(Intent extras, boolean expectInstall) {
        // This clears any earlier capture, so a previous install can't pass as this one.
        ShadowRecovery.installed = null;
        app.sendBroadcast(new Intent("bbk.receiver.action.SYSTEM_UPDATE").putExtras(extras).setPackage(app.getPackageName()));
        // A shorter wait is used when no install is expected, and a timeout returns null.
        if (!Wait.until(() -> ShadowRecovery.installed != null, expectInstall ? 5000 : 1000)) {
            return null;
        }
        // The captured path holds the arguments joined by newlines.
        List<String> args = Arrays.asList(ShadowRecovery.installed.getPath().split("\n"));
        assertEquals(zip, args.get(0));
        assertTrue(args.get(args.size() - 1).startsWith("--time="));
        // For example, [zip, --mode=update_local, --time=…] gives [--mode=update_local].
        return args.subList(1, args.size() - 1);
    }

    private Intent pkg() {
        return new Intent().putExtra("bbk.system.update.PACKAGE_NAME", zip);
    }

    @Test
    public void localPackageOfTheAskedVersionInstallsInLocalMode() {
        // Version 2.0.2 installs in local mode, while 2.0.3 is refused.
        assertEquals(Arrays.asList("--mode=update_local"), install(pkg().putExtra("bbk.system.update.IS_LOCAL", true)
                .putExtra("bbk.system.updater.LOCAL_TARGET_VER", "2.0.2"), true));
        assertNull("a package of another version is refused", install(pkg().putExtra("bbk.system.update.IS_LOCAL", true)
                .putExtra("bbk.system.updater.LOCAL_TARGET_VER", "2.0.3"), false));
        assertNull("no package, no install", install(new Intent().putExtra("bbk.system.update.IS_LOCAL", true), false));
    }

    @Test
    public void modeFollowsTheExtras() {
        assertEquals(Arrays.asList("--mode=update_p2p"), install(pkg().putExtra("P2PUpdate", true), true));
        assertEquals(Arrays.asList("--mode=update_autoupdatetest"),
                install(pkg().putExtra("bbk.system.update.IS_AUTOUPDATETEST", true), true));
        assertEquals(Arrays.asList("--mode=update_silent"), install(pkg().putExtra("InstallSilently", true), true));
        // Two modes end up in one --mode argument, separated by a comma.
        assertEquals(Arrays.asList("--mode=update_silent,update_cota"), install(pkg().putExtra("InstallAndShutdown", true)
                .putExtra("bbk.system.update.HAS_COTA_PACKAGE", true), true));
        // The extra package argument comes before the mode.
        assertEquals(Arrays.asList("--extend_package=/x/vgc.zip", "--mode=update_cota"), install(pkg()
                .putExtra("bbk.system.update.EXTRA_PACKAGE", "/x/vgc.zip").putExtra("bbk.system.update.HAS_COTA_PACKAGE", true), true));
        // A package alone gives no arguments between the path and the time.
        assertEquals(Arrays.asList(), install(pkg(), true));
    }

    /** With file-based encryption a local package is first copied, by PackageCopyActivity. */
    @Test
    public void localPackageOnFbeGoesToTheCopyScreen() {
        roProperty("ro.crypto.type", "file");
        // Nothing reaches recovery; the copy screen gets the package path.
        assertNull(install(pkg().putExtra("bbk.system.update.IS_LOCAL", true), false));
        Intent copy = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageCopyActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals(zip, copy.getStringExtra("package_path"));
    }
}
