/*
 * Tests TrialVersionActivity against a local update server whose root holds one trial package for
 * the device's model. setUp sets the model and build properties and points the app at the server
 * through debug system properties. Each test then builds the activity and reads its views and the
 * server's recorded requests. The first test goes from the privacy dialog through the trial fetch
 * to launching UpdateActivity. The second stores a pending update and an agreed privacy state
 * beforehand, then checks that no trial is fetched.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.trialversion.PrivacyTermsHelper2;
import com.evmerel.trialversion.TrialInfoManager;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrialVersionActivityTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    /** The update server stand-in offers a trial version (9.9.9) to this device (PD1234, 2.0.0). */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        roProperty("ro.vivo.product.model", "PD1234");
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.0");
        // The file name carries the model and version 9.9.9 that the fetched UpdateInfo must
        // report; the tests read none of its 1024 bytes.
        File trial = root.newFolder("trial");
        Files.write(new File(trial, "PD1234_A_9.9.9.zip").toPath(), new byte[1024]);
        server = new UpdateServer(app, root.getRoot());
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 1: privacy consent, three cards, trial offer fetched; "update now" opens UpdateActivity as a trial. */
    @Test
    public void tryNewVersionOpensUpdateActivityAsTrial() {
        TrialVersionActivity activity = Robolectric.buildActivity(TrialVersionActivity.class).setup().get();
        // The privacy dialog is expected at start because nothing agreed has been stored yet in
        // this test.
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting stores 20210911 under trial_version_privacy_terms; -1 is returned only if
        // nothing was written.
        assertEquals(20210911, PrefsUtils.getInt(app, "trial_version_privacy_terms", -1));

        assertTrue(textShown(activity, R.string.trial_version_title));
        assertTrue(textShown(activity, R.string.osupdater));
        assertTrue(textShown(activity, R.string.closed_bata_plan));
        // The button is found by its view tag, searched from the window's decor view.
        TextView button = (TextView) activity.getWindow().getDecorView().findViewWithTag("trial_version");
        String now = app.getString(R.string.updater_right_now);
        // The text becomes updater_right_now once the offer has arrived, so this wait marks the
        // end of the fetch that is checked next.
        assertTrue(Wait.until(() -> now.contentEquals(button.getText()), 10000));
        UpdateServer.Request taste = server.last("/upgrade/trial/getTastePk");
        assertTrue(taste.sealed);
        assertEquals("PD1234", taste.param("model"));
        assertEquals("9.9.9", TrialInfoManager.getInstance().getUpdateInfo().getVersion());
        assertTrue(TrialInfoManager.getInstance().getUpdateInfo().isTrialVersion());

        button.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // The launch must carry isTrialVersion set to true; false is the fallback if the extra is
        // missing.
        assertTrue(next.getBooleanExtra("isTrialVersion", false));
    }

    /** A pending system update comes first: no trial is fetched and the card offers none. */
    @Test
    public void pendingUpdateBlocksTrial() {
        UpdateInfo pending = new UpdateInfo();
        // An active package at 2.0.1, newer than the device's 2.0.0, is the pending update that
        // must take precedence.
        pending.setVersion("PD1234_A_2.0.1");
        pending.setActivePackage(true);
        PrefsUtils.putUpdateInfo(app, pending);
        // Privacy is agreed in advance so no dialog interrupts the start.
        PrivacyTermsHelper2.setTrialPrivacyAgreed(app, "21600", 20210911, true);
        TrialVersionActivity activity = Robolectric.buildActivity(TrialVersionActivity.class).setup().get();
        TextView button = (TextView) activity.getWindow().getDecorView().findViewWithTag("trial_version");
        // The condition never holds, so this is a fixed one-second wait. It gives any fetch time
        // to happen before the test asserts that none did.
        Wait.until(() -> false, 1000);
        assertEquals(app.getString(R.string.no_trial_version), button.getText().toString());
        assertNull(server.last("/upgrade/trial/getTastePk"));
    }

    /**
     * True when at least one view in the window has text containing the resource's string, as
     * findViewsWithText matches it, ignoring case.
     */
    static boolean textShown(Activity a, int res) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }
}
