/*
 * Robolectric tests of ClosedBetaActivity against the beta endpoints served by
 * PublicBetaActivityTest.serveBetas. open launches the screen and waits for the controller button
 * to show a given string, which marks the state the server reported. One test follows the join
 * path from having no account to a logged-in user reaching ExamActivity. The other first applies
 * through TrialInfoManager so that the screen offers cancel, then confirms the cancel and follows
 * the update check and the re-query. setUp saves the account proxy and tearDown puts it back,
 * because login and setAccount replace it.
 */
package com.evmerel.trialversion.closedbeta.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.vivo.util.AccountLog;
import com.evmerel.account.base.AccountManagerProxy;
import com.evmerel.account.base.listener.AccountInfoInterface;
import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.R;
import com.evmerel.updater.testing.Wait;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import updateserver.UpdateServer;

import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.login;
import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.serveBetas;
import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.setAccount;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClosedBetaActivityTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private AccountInfoInterface account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = serveBetas(root.getRoot());
        // Clears the closed-beta state held in the TrialInfoManager singleton so one test's
        // application does not carry into the next.
        TrialInfoManager.getInstance().setClosedBetaInfo(null);
        account = AccountManagerProxy.getInstance();
    }

    @After
    public void tearDown() {
        setAccount(account);
        server.stop();
    }

    private ClosedBetaActivity open(int buttonText) {
        ClosedBetaActivity a = Robolectric.buildActivity(ClosedBetaActivity.class,
                new Intent(app, ClosedBetaActivity.class)).setup().get();
        Button button = a.findViewById(R.id.controller_button);
        String text = app.getString(buttonText);
        // The button text comes from an asynchronous server query, so it is polled for up to 10 s.
        assertTrue(Wait.until(() -> text.contentEquals(button.getText()), 10000));
        return a;
    }

    /** Job 3: the recruiting batch shows "join"; with no account applying asks to log in, a logged-in user goes to the exam. */
    @Test
    public void applyLogsInThenOpensExamForResult() {
        ClosedBetaActivity a = open(R.string.to_join);
        UpdateServer.Request state = server.last("/alpha/getAlphaState");
        assertTrue(state.sealed);
        assertEquals("PD1234", state.param("model"));
        assertEquals("1", state.param("manual"));

        // Turning on AccountLog debug makes the login attempt appear in the log, which is the only
        // sign here that a click without an account asked for login.
        ReflectionHelpers.setStaticField(AccountLog.class, "debugEnabled", true);
        a.findViewById(R.id.controller_button_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("AccountSDK-AccountInfoErrorImp").stream().anyMatch(l -> l.msg.startsWith("login(")));
        // With no account, no exam is started for a result.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // After login, the same click goes straight to the exam.
        login("openid-1");
        a.findViewById(R.id.controller_button_layout).performClick();
        ShadowActivity.IntentForResult exam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ExamActivity.class.getName(), exam.intent.getComponent().getClassName());
        assertEquals(1000, exam.requestCode);
    }

    /** Job 3: a pending application is cancelled after confirmation; success asks for an update check and re-queries. */
    @Test
    public void cancelApplySendsRequestAndChecksForUpdate() {
        AtomicBoolean applied = new AtomicBoolean();
        // Both callbacks set the flag, so the wait only needs the application request to finish,
        // whatever its outcome.
        TrialInfoManager.getInstance().applyForClosedBeta(app, "{\"vivoAccount\":\"openid-1\"}", new DataCallback<ClosedBetaInfo>() {
            @Override
            public void onSuccess(ClosedBetaInfo info) {
                applied.set(true);
            }

            @Override
            public void onFailure() {
                applied.set(true);
            }
        });
        assertTrue(Wait.until(applied::get, 10000));

        ClosedBetaActivity a = open(R.string.cancle_apply);
        a.findViewById(R.id.controller_button_layout).performClick();
        // Cancelling asks for confirmation first; the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evmerel.updater.action.CHECK_INSTANTLY".equals(i.getAction())), 10000));
        assertEquals("0", server.last("/alpha/cancelApply").param("cancel"));
        assertEquals("9", server.last("/alpha/cancelApply").param("alphaId"));
        // A count of two: the query from opening the screen plus the re-query after the cancel
        // succeeds.
        assertTrue(Wait.until(() -> server.requests.stream().filter(r -> r.path.startsWith("/alpha/getAlphaState")).count() == 2, 10000));
        Button button = a.findViewById(R.id.controller_button);
        String join = app.getString(R.string.to_join);
        // After the re-query, the screen offers joining again.
        assertTrue(Wait.until(() -> join.contentEquals(button.getText()), 10000));
    }
}
