package com.evmerel.trialversion.publicbeta.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.vivo.util.AccountLog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicBetaActivityTest {
    static final String BETA = "{\"retcode\":0,\"data\":{\"betaInfo\":{\"betaId\":7,\"projectVersion\":\"PD_B_1.0\",\"batchNumber\":2,"
            + "\"enrollmentRemain\":50,\"betaLog\":\"http://127.0.0.1:1/log\",\"systemTime\":1000,\"deadline\":99999999999,\"outTime\":600},"
            + "\"ext\":{\"joined\":%s,\"isfull\":false}}}";
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        TrialInfoManager.getInstance().setPublicBetaInfo(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Button open() {
        PublicBetaActivity a = Robolectric.buildActivity(PublicBetaActivity.class,
                new Intent(app, PublicBetaActivity.class)).setup().get();
        return a.findViewById(R.id.controller_button);
    }

    /** Job 2: the query shows the open plan; applying with no account asks the account SDK to log in and sends nothing. */
    @Test
    public void queryShowsPlanAndApplyWithoutAccountRequestsLogin() {
        server.on("/beta/query", 200, String.format(BETA, "false"));
        Button button = open();
        String apply = app.getString(R.string.join_right_now);
        assertTrue(Wait.until(() -> apply.contentEquals(button.getText()), 10000));
        assertEquals("POST", server.last("/beta/query").method);

        ReflectionHelpers.setStaticField(AccountLog.class, "debugEnabled", true);
        ((android.view.View) button.getParent()).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("AccountSDK-AccountInfoErrorImp").stream().anyMatch(l -> l.msg.startsWith("login(")));
        assertNull(server.last("/beta/doBeta"));
        assertEquals(apply, button.getText().toString());
    }

    /** A joined member can leave: the confirmed withdrawal posts doBeta, re-queries and asks for a new update check. */
    @Test
    public void joinedMemberLeavesPlan() {
        server.on("/beta/query", 200, String.format(BETA, "true"));
        server.on("/beta/doBeta", 200, "{\"retcode\":0,\"data\":{\"ext\":{\"resCode\":1}}}");
        Button button = open();
        String leave = app.getString(R.string.osupdater_exit_plan);
        assertTrue(Wait.until(() -> leave.contentEquals(button.getText()), 10000));

        ((android.view.View) button.getParent()).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evmerel.updater.action.CHECK_INSTANTLY".equals(i.getAction())), 10000));
        assertNotNull(server.last("/beta/doBeta"));
        assertTrue(Wait.until(() -> server.requests.stream().filter(r -> r.path.startsWith("/beta/query")).count() == 2, 10000));
    }
}
