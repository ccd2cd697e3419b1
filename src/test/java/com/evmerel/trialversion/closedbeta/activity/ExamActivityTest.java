package com.evmerel.trialversion.closedbeta.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.updater.R;
import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        TrialInfoManager.getInstance().setClosedBetaInfo(new Gson().fromJson(
                String.format(ClosedBetaActivityTest.ALPHA, 100), ClosedBetaInfo.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static WebView web(ExamActivity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.exam_layout)).getChildAt(0);
    }

    private ExamActivity open() {
        ExamActivity a = Robolectric.buildActivity(ExamActivity.class).setup().get();
        WebView web = web(a);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:1/exam&version=Alpha 1&iqoo="));
        assertSame(a, shadowOf(web).getJavascriptInterface("native"));
        return a;
    }

    /** Job 4: the page's verifySucceed posts applyForAlphaPlan, tells the page, and the screen returns 1001. */
    @Test
    public void verifySucceedAppliesAndReturnsResult() {
        server.on("/alpha/applyForAlphaPlan", 200, "{\"retcode\":0,\"data\":{\"ext\":{\"resultStatus\":100},\"alphaInfo\":{\"alphaId\":9}}}");
        ExamActivity a = open();
        a.verifySucceed("{\"nickName\":\"tester\",\"answers\":[1,2]}");
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("POST", server.last("/alpha/applyForAlphaPlan").method);
        assertEquals("javascript:isSubmit('true')", shadowOf(web(a)).getLastEvaluatedJavascript());
        // the cached state moves to "applied, under review"
        assertEquals(101, TrialInfoManager.getInstance().getClosedBetaInfo().getExt().getApplyStatus());

        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(1001, shadowOf(a).getResultCode());
    }

    /** A server error tells the page the submission failed and shows the failure dialog. */
    @Test
    public void applyFailureReportsFalseToPage() {
        server.on("/alpha/applyForAlphaPlan", 500, "");
        ExamActivity a = open();
        a.verifySucceed("{}");
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals("javascript:isSubmit('false')", shadowOf(web(a)).getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
    }
}
