/*
 * Drives ExamActivity under Robolectric against a local update server. setUp starts the server
 * with a recruiting closed beta and waits until TrialInfoManager has cached that plan. Each test
 * then opens the exam through open(), which checks the URL the WebView loaded and that the
 * activity is registered as the page's "native" JavaScript interface. The tests call verifySucceed
 * as the page would, then check the sheet posted to applyForAlphaPlan, the isSubmit script
 * evaluated back into the page, the dialog and the activity result. tearDown hands the saved
 * account back to setAccount and stops the server.
 */
package com.evmerel.trialversion.closedbeta.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evmerel.account.base.AccountManagerProxy;
import com.evmerel.account.base.listener.AccountInfoInterface;
import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;

import updateserver.UpdateServer;

import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.login;
import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.serveBetas;
import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.setAccount;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {
    /**
     * TemporaryFolder gives each test a fresh directory for the server's plan files and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    /**
     * Taken from AccountManagerProxy.getInstance() before a test can swap the account, and handed
     * back to setAccount in tearDown.
     */
    private AccountInfoInterface account;

    /** The closed beta as the server states it, cached the way ClosedBetaActivity leaves it before the exam. */
    @Before
    public void setUp() throws Exception {
        server = serveBetas(root.getRoot());
        account = AccountManagerProxy.getInstance();
        // Clearing the cache first means the wait below can only be satisfied by this test's
        // fetch, not by info left behind by an earlier test in the same process.
        TrialInfoManager.getInstance().setClosedBetaInfo(null);
        // The callbacks are empty because the test learns the outcome by polling
        // TrialInfoManager's cached closed beta info.
        TrialInfoManager.getInstance().fetchClosedBeta(RuntimeEnvironment.getApplication(), 1, new DataCallback<ClosedBetaInfo>() {
            @Override
            public void onSuccess(ClosedBetaInfo info) {
            }

            @Override
            public void onFailure() {
            }
        });
        // Polls for up to 10000 ms, so a fetch that never fills the cache fails in setUp rather
        // than in a later assertion.
        assertTrue(Wait.until(() -> TrialInfoManager.getInstance().getClosedBetaInfo() != null, 10000));
    }

    @After
    public void tearDown() {
        setAccount(account);
        server.stop();
    }

    /**
     * The WebView is taken to be the exam layout's first child, and the cast fails if some other
     * view comes first.
     */
    private static WebView web(ExamActivity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.exam_layout)).getChildAt(0);
    }

    private ExamActivity open() {
        // setup() takes the activity through create, start and resume, so the page load has been
        // requested by the time it returns.
        ExamActivity a = Robolectric.buildActivity(ExamActivity.class).setup().get();
        WebView web = web(a);
        // The expected URL is made from the server base, the model, and the closed plan's examId
        // and title (3 and Alpha 1, written by serveBetas). Only the prefix up to the iqoo
        // parameter is compared.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.base() + "alpha/exam/PD1234.html?examId=3&version=Alpha 1&iqoo="));
        // Because the page reaches the app through this interface, the tests can stand in for the
        // page by calling verifySucceed on the activity directly.
        assertSame(a, shadowOf(web).getJavascriptInterface("native"));
        return a;
    }

    /** Job 4: the page's verifySucceed posts the sheet with the account to applyForAlphaPlan, tells the page, returns 1001. */
    @Test
    public void verifySucceedAppliesAndReturnsResult() throws Exception {
        // The logged-in openid is the value the posted sheet must carry as vivoAccount.
        login("openid-1");
        ExamActivity a = open();
        a.verifySucceed("{\"nickName\":\"tester\",\"answers\":[1,2]}");
        // The dialog is waited for as the sign that the apply request has been answered, after
        // which the server's record of it can be read.
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        // The sheet arrives as the alphaPaperInfo parameter, a JSON string holding the page's
        // fields together with the account's openid.
        JSONObject sheet = new JSONObject(server.last("/alpha/applyForAlphaPlan").param("alphaPaperInfo"));
        assertEquals("tester", sheet.getString("nickName"));
        assertEquals("openid-1", sheet.getString("vivoAccount"));
        assertEquals("javascript:isSubmit('true')", shadowOf(web(a)).getLastEvaluatedJavascript());
        // the cached state moves to "applied, under review"
        assertEquals(101, TrialInfoManager.getInstance().getClosedBetaInfo().getExt().getApplyStatus());

        // Confirming the dialog is what finishes the activity; idling the main looper runs the
        // click's posted work before the checks.
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(1001, shadowOf(a).getResultCode());
    }

    /** A server error tells the page the submission failed and shows the failure dialog. */
    @Test
    public void applyFailureReportsFalseToPage() throws Exception {
        ExamActivity a = open();
        // Overriding the route after open() still takes effect, because the apply request is only
        // sent when verifySucceed runs.
        server.on("/alpha/applyForAlphaPlan", r -> UpdateServer.Reply.status(500));
        a.verifySucceed("{}");
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("javascript:isSubmit('false')", shadowOf(web(a)).getLastEvaluatedJavascript());
        // Unlike the success path, a failed submission leaves the activity open.
        assertFalse(a.isFinishing());
    }

    /** An apply answer with retcode 0 but no ext tells the page the submission failed. */
    @Test
    public void applyAnswerWithoutExtReportsFalseToPage() throws Exception {
        ExamActivity a = open();
        // A sealed reply with retcode 0 isolates the missing ext in an otherwise successful answer
        // as the cause of the failure.
        server.on("/alpha/applyForAlphaPlan", r -> UpdateServer.Reply.sealedJson("{\"retcode\":0,\"data\":{}}"));
        a.verifySucceed("{}");
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("javascript:isSubmit('false')", shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    /** An image of the exam page that fails to load leaves the exam open. */
    @Test
    public void subresourceErrorKeepsExamOpen() {
        ExamActivity a = open();
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // isForMainFrame returning false is what marks this error as belonging to a subresource
        // rather than to the page itself; the other methods return fixed values.
        client.onReceivedError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(server.base() + "alpha/exam/logo.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            @Override public CharSequence getDescription() { return "not found"; }
        });
        // onPageFinished follows the error, as it would in a real load, so any handling run at the
        // end of loading also sees the earlier error.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
    }
}
