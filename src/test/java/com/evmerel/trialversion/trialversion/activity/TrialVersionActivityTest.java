package com.evmerel.trialversion.trialversion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.trialversion.PrivacyTermsHelper2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrialVersionActivityTest {
    static final String TASTE = "{\"retcode\":0,\"data\":{\"ext\":{},\"patch\":{\"version\":\"PD1234_A_9.9.9\",\"way\":1,"
            + "\"pk\":\"http://127.0.0.1:1/t.zip\",\"pkLen\":1024}}}";
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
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
        server.on("/upgrade/trial/getTastePk", 200, TASTE);
        TrialVersionActivity activity = Robolectric.buildActivity(TrialVersionActivity.class).setup().get();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20210911, PrefsUtils.getInt(app, "trial_version_privacy_terms", -1));

        assertTrue(textShown(activity, R.string.trial_version_title));
        assertTrue(textShown(activity, R.string.osupdater));
        assertTrue(textShown(activity, R.string.closed_bata_plan));
        TextView button = (TextView) activity.getWindow().getDecorView().findViewWithTag("trial_version");
        String now = app.getString(R.string.updater_right_now);
        assertTrue(Wait.until(() -> now.contentEquals(button.getText()), 10000));
        assertEquals("POST", server.last("/upgrade/trial/getTastePk").method);

        button.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isTrialVersion", false));
    }

    /** A pending system update comes first: no trial is fetched and the card offers none. */
    @Test
    public void pendingUpdateBlocksTrial() {
        server.on("/upgrade/trial/getTastePk", 200, TASTE);
        PrefsUtils.putUpdateInfo(app, CheckResultUtils.getCheckResultInfoFromJson(app, TASTE).getFotaUpdateInfo());
        PrivacyTermsHelper2.setTrialPrivacyAgreed(app, "21600", 20210911, true);
        TrialVersionActivity activity = Robolectric.buildActivity(TrialVersionActivity.class).setup().get();
        TextView button = (TextView) activity.getWindow().getDecorView().findViewWithTag("trial_version");
        Wait.until(() -> false, 1000);
        assertEquals(app.getString(R.string.no_trial_version), button.getText().toString());
        assertNull(server.last("/upgrade/trial/getTastePk"));
    }

    static boolean textShown(Activity a, int res) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }
}
