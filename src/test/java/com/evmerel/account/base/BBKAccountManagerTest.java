/*
 * Robolectric tests of the account SDK's manager and its HTTP helper. The first test checks that
 * with no account the manager reports no login, and that registering the same accounts listener
 * twice adds only one system watcher. It also checks that this watcher forwards an added account
 * and that unregistering removes it. The second test runs HttpConnect against a local UpdateServer
 * and records the status and text each call hands to its HttpResponed.
 */
package com.evmerel.account.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.evmerel.account.base.utils.BaseLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class BBKAccountManagerTest {
    @Test
    public void betaSignUpSeesNoLoginAndListenerIsKeptOnceThenRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BBKAccountManager manager = BBKAccountManager.getInstance(app);
        assertFalse(manager.isLogin());
        assertNull(manager.getOpenid());

        // The SDK watches the accounts of the context it was first initialised with.
        ShadowAccountManager accounts = shadowOf(AccountManager.get(BaseLib.getContext()));
        // Baseline count, since other watchers may already be registered; the later checks compare
        // against it.
        int watchers = accounts.getListeners().size();
        List<Account[]> updates = new ArrayList<>();
        OnBBKAccountsUpdateListener listener = updates::add;
        // As the beta presenters do on each tap: register the same listener, then ask for login.
        manager.registBBKAccountsUpdateListener(listener);
        manager.registBBKAccountsUpdateListener(listener);
        manager.accountLogin(app.getPackageName(), "updater_public_beta", "2", activity);
        // With no account, the beta login request starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(watchers + 1, accounts.getListeners().size());
        // Drains callbacks queued by the registration so that the count taken next covers only the
        // account added below.
        shadowOf(Looper.getMainLooper()).idle();
        int before = updates.size();
        Account someone = new Account("someone", "com.example");
        accounts.addAccount(someone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, updates.size());
        assertTrue(Arrays.asList(updates.get(updates.size() - 1)).contains(someone));
        // The added account reaches the listener, yet isLogin stays false.
        assertFalse(manager.isLogin());

        manager.unRegistBBKAccountsUpdateListener(listener);
        assertEquals(watchers, accounts.getListeners().size());
    }

    @Test
    public void httpConnectReportsOkAndNetworkError() throws Exception {
        UpdateServer server = new UpdateServer(RuntimeEnvironment.getApplication(), Files.createTempDirectory("account").toFile())
                .on("/freq", r -> UpdateServer.Reply.json("{\"stat\":\"200\"}")).on("/gone", r -> UpdateServer.Reply.status(404));
        try {
            List<String> got = new ArrayList<>();
            HttpResponed collect = new HttpResponed() {
                public void respond(HttpConnect c, Object info, int status, String result) {
                    got.add(status + ":" + result);
                }

                public void respond(HttpConnect c, Object info, int status, Bitmap bitmap) {
                }
            };
            HashMap<String, String> params = new HashMap<>();
            // A space in the value lets the body check show form encoding: ver=1+2.
            params.put("ver", "1 2");
            HttpConnect connect = new HttpConnect(RuntimeEnvironment.getApplication(), null, null);
            connect.connect(server.base() + "freq", null, params, 4, 1, null, collect);
            connect.connect(server.base() + "gone", null, params, 4, 1, null, collect);
            // Port 9 on the loopback serves as a target the connection fails to reach.
            connect.connect("http://127.0.0.1:9/x", null, params, 4, 1, null, collect);
            assertEquals("POST", server.last("/freq").method);
            assertEquals("ver=1+2", server.last("/freq").body);
            // A reply with a body reports 300 with the body text, HTTP 404 reports 404 with null,
            // and the connection failure reports 202 with null. The fixed order shows that each
            // connect call completes before it returns.
            assertEquals(List.of("300:{\"stat\":\"200\"}", "404:null", "202:null"), got);
        } finally {
            server.stop();
        }
    }
}
