/*
 * Robolectric tests for the trial and beta privacy-terms screens. Each test builds an activity
 * against a local UpdateServer that serves beta data from the per-test temporary folder. It drives
 * the activity through its buttons and dialogs, then checks both the visible text and the stored
 * consent. The static ConstantsUtils.ISEXPORT flag is set inside tests and put back in tearDown,
 * so one test's choice does not carry into later ones. The three withdrawal tests go through
 * confirmWithdraw for the button click and the dialog confirmation.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmerel.osupdater.ui.OsUpdaterDisclaimerActivity;
import com.evmerel.trialversion.PrivacyTermsHelper2;
import com.evmerel.updater.R;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.PrefsUtils;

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

import java.util.ArrayList;
import java.util.List;

import updateserver.UpdateServer;

import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.serveBetas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrialDisclaimerTest {
    /**
     * JUnit 4 builds a new instance for each test, so this holds the flag's value from before the
     * test ran, and tearDown can restore it.
     */
    private final boolean export = ConstantsUtils.ISEXPORT;
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own server rooted in its own temporary folder, and tearDown stops it.
        server = serveBetas(root.getRoot());
    }

    @After
    public void tearDown() {
        // @After runs even when an assertion failed, so the flag is restored in every case.
        ConstantsUtils.ISEXPORT = export;
        server.stop();
    }

    /**
     * Picks the document through the disclaimer_type extra and runs the activity through setup, so
     * its views exist and are resumed before the test reads them.
     */
    private Activity document(String type) {
        Intent intent = new Intent(app, TrialDisclaimerActivity.class).putExtra("disclaimer_type", type);
        return Robolectric.buildActivity(TrialDisclaimerActivity.class, intent).setup().get();
    }

    /**
     * Withdrawal takes two steps: the button opens a confirmation dialog and its negative button
     * confirms. The latest AlertDialog is used, so no other dialog may appear between the two
     * clicks.
     */
    private static void confirmWithdraw(Activity a) {
        a.findViewById(R.id.withdraw_consent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** Job 5: the closed beta terms show the asset; consent is granted, then withdrawn through alpha/revokeApply. */
    @Test
    public void closedBetaTermsGrantAndWithdrawConsent() throws Exception {
        // Export build for this test only; tearDown puts back the previous value.
        ConstantsUtils.ISEXPORT = true;
        Activity a = document("CLOSE_BETA_PRIVACY_TERMS_OVERSEAS");
        assertTrue(((TextView) a.findViewById(R.id.policy_content)).getText().toString().contains("Closed Beta Privacy Policy"));
        Button button = a.findViewById(R.id.withdraw_consent);
        assertEquals(app.getString(R.string.agree), button.getText().toString());

        // With no stored consent the button reads agree, so this click grants consent and turns
        // the label into withdraw_consent.
        button.performClick();
        assertTrue(PrivacyTermsHelper2.isPrivacyTermsAgreed(app, "CLOSE_BETA_PRIVACY_TERMS_OVERSEAS"));
        assertEquals(app.getString(R.string.withdraw_consent), button.getText().toString());

        confirmWithdraw(a);
        String agree = app.getString(R.string.agree);
        // The label goes back to agree only after the withdrawal's server request has finished, so
        // it is polled rather than read once.
        assertTrue(Wait.until(() -> agree.contentEquals(button.getText()), 10000));
        UpdateServer.Request revoke = server.last("/alpha/revokeApply");
        assertTrue(revoke.sealed);
        assertEquals("PD1234", revoke.param("model"));
        // The stored consent key is cleared; -1 is the default returned when no value is stored.
        assertEquals(-1, PrefsUtils.getInt(app, "close_beta_privacy_terms", -1));
    }

    /** Withdrawing trial consent counts only when upgrade/trial/revokeTaste answers retcode 200. */
    @Test
    public void trialWithdrawKeepsConsentUnlessServerConfirms() {
        ConstantsUtils.ISEXPORT = true;
        // Consent starts granted, so the button offers withdrawal.
        PrivacyTermsHelper2.setPrivacyAgreed(app, "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS", true);
        // Any retcode other than 200, here 1, must count as failure.
        server.on("/upgrade/trial/revokeTaste", r -> UpdateServer.Reply.json("{\"retcode\":1}"));
        Activity a = document("TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS");
        confirmWithdraw(a);
        String title = app.getString(R.string.network_anomaly);
        // The failure shows as a dialog titled network_anomaly, and the consent check below proves
        // nothing was removed.
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        assertTrue(PrivacyTermsHelper2.isPrivacyTermsAgreed(app, "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS"));

        // Registering the route again replaces the reply; the same activity is used for the second
        // attempt, which now succeeds.
        server.on("/upgrade/trial/revokeTaste", r -> UpdateServer.Reply.json("{\"retcode\":200}"));
        confirmWithdraw(a);
        assertTrue(Wait.until(() -> !PrivacyTermsHelper2.isPrivacyTermsAgreed(app, "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS"), 10000));
    }

    /** The trial terms page has no withdraw request: after revoke its button leaves the in-progress state. */
    @Test
    public void trialTermsWithdrawDoesNotStayInProgress() {
        ConstantsUtils.ISEXPORT = true;
        PrivacyTermsHelper2.setPrivacyAgreed(app, "PRIVACY_TERMS", true);
        Activity a = document("PRIVACY_TERMS");
        confirmWithdraw(a);
        // Runs pending main-thread work, so any state change posted by the revoke is in place
        // before the button is read.
        ShadowLooper.idleMainLooper();
        Button button = a.findViewById(R.id.withdraw_consent);
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.withdraw_consent), button.getText().toString());
    }

    /** Job 5: the document list names every document and each entry opens it. */
    @Test
    public void disclaimerListOpensEachDocument() {
        Activity a = Robolectric.buildActivity(TrialDisclaimerListActivity.class).setup().get();
        // The list lives in a PreferenceFragment; each preference's click listener is called
        // directly, not through a view click.
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.trial_disclaimer_list_fragment);
        PreferenceScreen screen = f.getPreferenceScreen();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            p.getOnPreferenceClickListener().onPreferenceClick(p);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own click started.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(TrialDisclaimerActivity.class.getName(), next.getComponent().getClassName());
            types.add(next.getStringExtra("disclaimer_type"));
        }
        // The list must hold exactly five documents.
        assertEquals(5, types.size());
        for (String type : types) {
            // The type is passed as the assertion message, so a failure names the document that
            // closed itself.
            assertFalse(type, document(type).isFinishing());
        }
    }

    /** Job 5: the consent page records consent once the box is ticked and opens the trial screen. */
    @Test
    public void privacyConfirmAgreeRecordsConsentAndOpensTrial() {
        Activity a = Robolectric.buildActivity(TrialVersionPrivacyConfirmActivity.class).setup().get();
        Button agree = a.findViewById(R.id.agree);
        agree.performClick();
        // With the box unticked, the button is disabled and no consent value is stored.
        assertFalse(agree.isEnabled());
        assertEquals(-1, PrefsUtils.getInt(app, "trial_version_privacy_terms", -1));

        ((CheckBox) a.findViewById(R.id.agree_checkbox)).setChecked(true);
        agree.performClick();
        // Idles the main looper before the stored value and the started activity are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(20220115, PrefsUtils.getInt(app, "trial_version_privacy_terms", -1));
        assertEquals(TrialVersionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Job 5: the public beta disclaimer takes its title from the extra. */
    @Test
    public void osUpdaterDisclaimerShowsTitle() {
        // The title is passed as a string resource id, not as text.
        Intent intent = new Intent(app, OsUpdaterDisclaimerActivity.class).putExtra("title", R.string.osupdater);
        Activity a = Robolectric.buildActivity(OsUpdaterDisclaimerActivity.class, intent).setup().get();
        // textShown is a helper from TrialVersionActivityTest.
        assertTrue(TrialVersionActivityTest.textShown(a, R.string.osupdater));
        assertEquals("2.0", ((TextView) a.findViewById(R.id.version_name)).getText().toString());
    }
}
