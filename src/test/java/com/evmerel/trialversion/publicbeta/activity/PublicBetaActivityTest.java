/*
 * Tests PublicBetaActivity, and through it ClosedBetaActivity and ExamActivity, against a local
 * update server. It also provides the static helpers serveBetas, login and setAccount, which
 * ExamActivityTest imports. serveBetas sets the device's model and build properties, writes a
 * public plan and a closed plan as properties files under the server root, and points the app at
 * the server through debug system properties. login and setAccount swap the account SDK inside
 * AccountManagerProxy by reflection, and tearDown puts the saved one back. The tests wait for the
 * controller button's text to change after server answers, then inspect the requests the server
 * recorded.
 */
package com.evmerel.trialversion.publicbeta.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.vivo.util.AccountLog;
import com.evmerel.account.base.AccountBase;
import com.evmerel.account.base.AccountManagerProxy;
import com.evmerel.account.base.listener.AccountInfoInterface;
import com.evmerel.account.base.listenerimp.AccountInfoErrorImp;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.activity.ClosedBetaActivity;
import com.evmerel.trialversion.closedbeta.activity.ExamActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.testing.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicBetaActivityTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private AccountInfoInterface account;

    /** The update server stand-in, with a public and a closed beta recruiting for this device's model (PD1234). */
    public static UpdateServer serveBetas(File root) throws IOException {
        // Both plan files below are named after this model, so the property and the file names
        // must match for the plans to be found.
        roProperty("ro.vivo.product.model", "PD1234");
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.0");
        // Times are relative to the current clock so the plans stay open whenever the test runs.
        // The public deadline is one day ahead, and closed enrolment runs from one day before now
        // to one day after.
        long day = 86_400_000L, now = System.currentTimeMillis();
        // The public plan's betaId 7 is the value the doBeta request is expected to carry.
        write(new File(root, "beta/PD1234.properties"), "betaId=7\nprojectVersion=PD1234_B_3.0.0\nbatchNumber=2\n"
                + "places=50\ndeadline=" + (now + day) + "\noutTime=600\n");
        // The closed plan's examId 3 and title Alpha 1 reappear in the exam page URL that
        // ExamActivityTest checks.
        write(new File(root, "alpha/PD1234.properties"), "alphaId=9\ntitle=Alpha 1\nlog=<p>log</p>\nexamId=3\n"
                + "enrollStart=" + (now - day) + "\nenrollEnd=" + (now + day) + "\ntimeZone=GMT+08:00\noutTime=600\n");
        UpdateServer server = new UpdateServer(RuntimeEnvironment.getApplication(), root);
        // Debug mode together with this address is what routes the app's requests to the local
        // server.
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        return server;
    }

    private static void write(File file, String text) throws IOException {
        // mkdirs creates beta/ or alpha/ under the root. Its result is ignored, so a failure
        // surfaces as an exception from Files.write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Puts an account SDK behind the app's account proxy. */
    public static void setAccount(AccountInfoInterface account) {
        // Writes the private field by reflection, so renaming INSTANCE or mAccountInfoInterface
        // breaks these tests at run time, not at compile time.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(AccountManagerProxy.class, "INSTANCE"),
                "mAccountInfoInterface", account);
    }

    /** A logged-in account with this openid. */
    public static void login(String openid) {
        // Only isLogin and getOpenid are overridden, so every other account call keeps
        // AccountInfoErrorImp's behaviour.
        setAccount(new AccountInfoErrorImp() {
            @Override
            public boolean isLogin() {
                return true;
            }

            @Override
            public String getOpenid() {
                return openid;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = serveBetas(root.getRoot());
        // Clearing the cached public plan makes each activity fetch it anew from this test's
        // server.
        TrialInfoManager.getInstance().setPublicBetaInfo(null);
        account = AccountManagerProxy.getInstance();
    }

    @After
    public void tearDown() {
        setAccount(account);
        server.stop();
    }

    /**
     * Builds the activity and waits up to 10000 ms for the button to show the given string
     * resource, which is the sign the query has answered. Returns the button so callers can click
     * its parent.
     */
    private Button open(int text) {
        PublicBetaActivity a = Robolectric.buildActivity(PublicBetaActivity.class,
                new Intent(app, PublicBetaActivity.class)).setup().get();
        Button button = a.findViewById(R.id.controller_button);
        String expected = app.getString(text);
        assertTrue(Wait.until(() -> expected.contentEquals(button.getText()), 10000));
        return button;
    }

    /** Job 2: the query shows the open plan; applying with no account asks the account SDK to log in and sends nothing. */
    @Test
    public void queryShowsPlanAndApplyWithoutAccountRequestsLogin() {
        Button button = open(R.string.join_right_now);
        UpdateServer.Request query = server.last("/beta/query");
        assertTrue(query.sealed);
        assertEquals("PD1234", query.param("model"));
        assertEquals("1", query.param("manual"));

        // With AccountLog's debug flag on, the error account's login call is written under the tag
        // checked below; that log entry is the only evidence a login was requested.
        ReflectionHelpers.setStaticField(AccountLog.class, "debugEnabled", true);
        ((View) button.getParent()).performClick();
        // Idling runs the click's posted work, so the log and the absence of doBeta can be checked
        // straight away.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("AccountSDK-AccountInfoErrorImp").stream().anyMatch(l -> l.msg.startsWith("login(")));
        // server.last gives null when no request has reached that path.
        assertNull(server.last("/beta/doBeta"));
        assertEquals(app.getString(R.string.join_right_now), button.getText().toString());
    }

    /** A logged-in user joins (doBeta action=1), then leaves after confirming: doBeta action=0, an update check, a re-query. */
    @Test
    public void loggedInUserJoinsThenLeavesPlan() {
        login("openid-1");
        Button button = open(R.string.join_right_now);
        ((View) button.getParent()).performClick();
        String leave = app.getString(R.string.osupdater_exit_plan);
        // The button shows the leave text only after the join has been processed, so this wait
        // also guarantees the doBeta request is recorded before it is checked.
        assertTrue(Wait.until(() -> leave.contentEquals(button.getText()), 10000));
        assertEquals("1", server.last("/beta/doBeta").param("action"));
        assertEquals("7", server.last("/beta/doBeta").param("betaId"));

        ((View) button.getParent()).performClick();
        // Leaving asks for confirmation first, and the positive button is what goes on to send
        // doBeta with action 0.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evmerel.updater.action.CHECK_INSTANTLY".equals(i.getAction())), 10000));
        assertEquals("0", server.last("/beta/doBeta").param("action"));
        // Two queries are expected: the one made on opening and the re-query after leaving.
        assertTrue(Wait.until(() -> server.requests.stream().filter(r -> r.path.startsWith("/beta/query")).count() == 2, 10000));
    }

    /**
     * On a maker device with the account app: no account yet, Apply asks to log in; once the account app adds
     * its account, the public beta is joined (doBeta action=1), the closed beta's apply opens the exam and the
     * exam's sheet carries the account's open id.
     */
    @Test
    public void accountAppAccountSignsUpForBetas() throws Exception {
        // These two settings give the device the maker and account app described above, before the
        // proxy is rebuilt.
        ShadowBuild.setManufacturer("vivo");
        shadowOf(app.getPackageManager()).addPackage("com.evmerel.account");
        // the SDK picks its account backend once per process, here on this device
        ReflectionHelpers.setStaticField(AccountManagerProxy.class, "INSTANCE", null);
        Button button = open(R.string.join_right_now);
        ((View) button.getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // With no account on the device yet, the click sends no doBeta.
        assertNull(server.last("/beta/doBeta"));

        Bundle data = new Bundle();
        data.putString("openid", "openid-7");
        data.putString("vivotoken", "token-7");
        // The account is added after the click, and the join is expected to follow with no further
        // tap; the button's text change is the signal.
        AccountManager.get(app).addAccountExplicitly(new Account("someone", AccountBase.ACCOUNT_TYPE), null, data);
        String leave = app.getString(R.string.osupdater_exit_plan);
        assertTrue(Wait.until(() -> leave.contentEquals(button.getText()), 10000));
        assertEquals("1", server.last("/beta/doBeta").param("action"));

        // Once its info is fetched, the closed plan's button shows to_join. Clicking its layout
        // starts ExamActivity for a result.
        ClosedBetaActivity closed = Robolectric.buildActivity(ClosedBetaActivity.class).setup().get();
        Button join = closed.findViewById(R.id.controller_button);
        assertTrue(Wait.until(() -> app.getString(R.string.to_join).contentEquals(join.getText()), 10000));
        closed.findViewById(R.id.controller_button_layout).performClick();
        ShadowActivity.IntentForResult exam = shadowOf(closed).getNextStartedActivityForResult();
        assertEquals(ExamActivity.class.getName(), exam.intent.getComponent().getClassName());
        // The started intent is built into a real ExamActivity so its sheet can be checked. Even
        // an empty sheet must gain the account's openid.
        Robolectric.buildActivity(ExamActivity.class, exam.intent).setup().get().verifySucceed("{}");
        assertTrue(Wait.until(() -> server.last("/alpha/applyForAlphaPlan") != null, 10000));
        assertEquals("openid-7", new JSONObject(server.last("/alpha/applyForAlphaPlan").param("alphaPaperInfo")).getString("vivoAccount"));
    }
}
