/*
 * Checks the install buttons and the privacy-terms gate in front of them. The first test sends the
 * notification install action and the dialog action to a fresh app, then looks among the started
 * services for InstallService and the method it received. A dialog type other than 2007 must start
 * nothing. The second test serves a zipped package holding a terms list and a nested terms
 * archive, runs a check and a download against a local server, then drives the terms dialog.
 * Refusing closes the dialog without an install, while ticking the term and agreeing starts
 * InstallService and saves the agreed package version.
 */
package com.evmerel.updater.strategy;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.evmerel.updater.R;
import com.evmerel.updater.check.FreshApp;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install buttons of the reminders (CommonInstallStrategy) start InstallService; when the
 * downloaded package carries privacy terms not agreed yet, PrivacyTermsStrategy shows them first
 * and only an agreement starts the install.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonInstallTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Sends Robolectric's log output to standard out, where the app's logging can be followed
        // during a test run.
        ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        // Only the privacy-terms test starts a server, so the other test leaves this field null.
        if (server != null) {
            server.stop();
        }
    }

    /** The next service start aimed at the given class or action, or null. */
    private Intent nextStart(String target) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (target.equals(intent.getAction())
                    || (intent.getComponent() != null && target.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void installButtonsStartTheInstall() {
        app = FreshApp.start();
        app.sendBroadcast(new Intent("com.evmerel.updater.action.notification.INSTALL").putExtra("install_type", "InstallDirectly"));
        // Each broadcast is followed by a fixed one-second pause before the started services are
        // read.
        Wait.until(() -> false, 1000);
        Intent install = nextStart(InstallService.class.getName());
        assertNotNull(install);
        assertEquals("INSTALL_NOW_DIALOG", install.getStringExtra("method"));

        // Dialog type 2007 with the InstallDirectly method must start the install as the
        // notification button does.
        app.sendBroadcast(new Intent("com.evmerel.updater.dialog.action").putExtra("dialog_type", 2007).putExtra("method", "InstallDirectly"));
        Wait.until(() -> false, 1000);
        assertNotNull(nextStart(InstallService.class.getName()));

        // other dialogs' buttons are not install buttons
        app.sendBroadcast(new Intent("com.evmerel.updater.dialog.action").putExtra("dialog_type", 1).putExtra("method", "InstallDirectly"));
        Wait.until(() -> false, 1000);
        // The earlier calls have already drained the queue, so only a start caused by this third
        // broadcast could be found here.
        assertNull(nextStart(InstallService.class.getName()));
    }

    /**
     * Builds a zip with one entry, or with two when name2 is not null; content2 is ignored without
     * name2. The stream is closed before toByteArray because the zip's central directory is
     * written only on close.
     */
    private static byte[] zip(String name, byte[] content, String name2, byte[] content2) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
            if (name2 != null) {
                out.putNextEntry(new ZipEntry(name2));
                out.write(content2);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Sends the install action and waits up to ten seconds for a showing dialog that has an agree
     * button, since the latest dialog might otherwise be some other dialog.
     */
    private Dialog termsDialog() {
        app.sendBroadcast(new Intent("com.evmerel.updater.action.notification.INSTALL").putExtra("install_type", "InstallDirectly"));
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.agree_button) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void privacyTermsAreAgreedBeforeTheInstall() throws Exception {
        // The nested archive holds one HTML page under a package/locale/metadata-key path. The
        // list in the outer package names that same package and key, at terms version 2.
        byte[] terms = zip("com.example.terms/en_US/privacy_terms_version_x.html",
                "<p>Example terms</p>".getBytes(StandardCharsets.UTF_8), null, null);
        byte[] pkg = zip("PRIVACY_TERM/privacyTermsList.txt",
                "[{\"packageName\":\"com.example.terms\",\"versionMetaDataKey\":\"privacy_terms_version_x\",\"version\":\"2\"}]"
                        .getBytes(StandardCharsets.UTF_8), "PRIVACY_TERM/privacyTerm.zip", terms);
        // The server holding these package bytes is started before the app.
        server = DownloadTest.servePackage(root.getRoot(), pkg);
        app = FreshApp.start();
        DownloadTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        DownloadTest.giveStorage();
        // With the auto-download setting at 0, the test starts the download itself with the
        // just_download broadcast once the check has saved update info.
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_auto_download", 0);
        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY"));
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null, 10000));
        app.sendBroadcast(new Intent("com.evmerel.updater.action.notification.DOWNLOAD").putExtra("download_type", "just_download"));
        // A download_finished_time above 0 marks the end of the download, which gets up to a
        // minute.
        assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "download_finished_time", 0) > 0, 60000));
        // Empties the started-service queue so the checks below see only starts caused by the
        // dialog buttons.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // refused: the tips dialog is refreshed, nothing is installed
        Dialog dialog = termsDialog();
        dialog.findViewById(R.id.refuse_button).performClick();
        Wait.until(() -> false, 500);
        assertTrue(!dialog.isShowing());
        assertNull(nextStart(InstallService.class.getName()));

        // agreed: the term is ticked, then agree starts the install
        Dialog again = termsDialog();
        ListView list = again.findViewById(R.id.privacy_terms_content);
        // getView builds the first row with no view to reuse, and clicking its check box ticks the
        // term, after which agree must be enabled.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.check_box).performClick();
        View agree = again.findViewById(R.id.agree_button);
        assertTrue(agree.isEnabled());
        agree.performClick();
        Wait.until(() -> false, 500);
        Intent install = nextStart(InstallService.class.getName());
        assertNotNull(install);
        // This path passes INSTALL_NOW_NOTI, unlike the INSTALL_NOW_DIALOG that the plain
        // notification button gives in the first test.
        assertEquals("INSTALL_NOW_NOTI", install.getStringExtra("method"));
        // The value saved is the package version 2.0.1, not the terms' own version 2 from the
        // list.
        assertEquals("2.0.1", PrefsUtils.getString(app, "last_package_version_of_privacy_terms_agreed", ""));
    }
}
