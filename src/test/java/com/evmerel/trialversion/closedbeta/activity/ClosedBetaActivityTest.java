package com.evmerel.trialversion.closedbeta.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evmerel.account.base.AccountManagerProxy;
import com.evmerel.account.base.listener.AccountInfoInterface;
import com.evmerel.account.base.listenerimp.AccountInfoErrorImp;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.updater.R;
import com.evmerel.updater.testing.LocalServer;
import com.evmerel.updater.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClosedBetaActivityTest {
    static final String ALPHA = "{\"retcode\":0,\"data\":{\"ext\":{\"alphaBatchStatus\":4,\"applyStatus\":%d},"
            + "\"alphaInfo\":{\"alphaId\":9,\"alphaTitle\":\"Alpha 1\",\"alphaLog\":\"log\",\"examUrl\":\"http://127.0.0.1:1/exam\","
            + "\"enrollEndTime\":99999999999,\"timeZone\":\"GMT+08:00\",\"outTime\":600,\"systemTime\":99999999,\"lastExitTime\":0}}}";
    private LocalServer server;
    private Application app;
    private AccountInfoInterface account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        TrialInfoManager.getInstance().setClosedBetaInfo(null);
        account = AccountManagerProxy.getInstance();
    }

    @After
    public void tearDown() {
        setAccount(account);
        server.stop();
    }

    private static void setAccount(AccountInfoInterface a) {
        Object proxy = ReflectionHelpers.getStaticField(AccountManagerProxy.class, "INSTANCE");
        ReflectionHelpers.setField(proxy, "mAccountInfoInterface", a);
    }

    private ClosedBetaActivity open(int applyStatus, int buttonText) {
        server.on("/alpha/getAlphaState", 200, String.format(ALPHA, applyStatus));
        ClosedBetaActivity a = Robolectric.buildActivity(ClosedBetaActivity.class,
                new Intent(app, ClosedBetaActivity.class)).setup().get();
        Button button = a.findViewById(R.id.controller_button);
        String text = app.getString(buttonText);
        assertTrue(Wait.until(() -> text.contentEquals(button.getText()), 10000));
        return a;
    }

    /** Job 3: open batch shows "join"; a logged-in user applying is sent to the exam for a result. */
    @Test
    public void applyOpensExamForResult() {
        setAccount(new AccountInfoErrorImp() {
            @Override
            public boolean isLogin() {
                return true;
            }
        });
        ClosedBetaActivity a = open(100, R.string.to_join);
        assertEquals("POST", server.last("/alpha/getAlphaState").method);
        a.findViewById(R.id.controller_button_layout).performClick();
        ShadowActivity.IntentForResult exam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ExamActivity.class.getName(), exam.intent.getComponent().getClassName());
        assertEquals(1000, exam.requestCode);
    }

    /** Job 3: a pending application is cancelled after confirmation; success asks for an update check and re-queries. */
    @Test
    public void cancelApplySendsRequestAndChecksForUpdate() {
        server.on("/alpha/cancelApply", 200, "{\"retcode\":0,\"data\":{\"ext\":{\"resultStatus\":100}}}");
        ClosedBetaActivity a = open(101, R.string.cancle_apply);
        a.findViewById(R.id.controller_button_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evmerel.updater.action.CHECK_INSTANTLY".equals(i.getAction())), 10000));
        assertEquals("POST", server.last("/alpha/cancelApply").method);
        assertTrue(Wait.until(() -> server.requests.stream().filter(r -> r.path.startsWith("/alpha/getAlphaState")).count() == 2, 10000));
    }
}
