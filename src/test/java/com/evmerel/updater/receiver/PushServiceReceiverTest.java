/*
 * Feeds the app's receiver the push SDK's broadcast and checks three things. A version push is
 * announced only when it is newer than the running build. A beta push asks the beta test server
 * and posts a notification only after the beta terms and reminders are on. A tapped notification
 * runs its skip content. Extras are passed as name/value pairs. The main looper is drained after
 * each delivery, so every assertion sees the receiver's finished work.
 */
package com.evmerel.updater.receiver;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.evmerel.updater.R;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.push.sdk.BasePushMessageReceiver;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemProperties;

import updateserver.UpdateServer;

import static com.evmerel.trialversion.publicbeta.activity.PublicBetaActivityTest.serveBetas;
import static com.evmerel.updater.install.InstallTestSupport.*;
import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: what the push SDK delivers to the receiver: new-version pushes, beta pushes and notification clicks. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceReceiverTest {
    @Rule
    public final Env env = new Env();
    @Rule
    public final TemporaryFolder root = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = env.app;
        // Debug mode and the server address point update requests at the test server from the Env
        // rule.
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", env.updates.base());
        // This sets the running version that the pushed targetVersion values are compared against.
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.0");
    }

    /** What the push service delivers: the SDK's broadcast with the message in its extras. */
    private void deliver(String... extras) {
        Intent intent = new Intent(BasePushMessageReceiver.ACTION_RECEIVE);
        // The extras alternate between name and value, so an odd count fails at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void transmission(String json) {
        deliver("message", json);
    }

    private int newVersionBroadcasts() {
        // This counts every matching broadcast since the test began, so the totals grow across
        // deliveries.
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.vivo.updater.pushservice.RECEIVE".equals(i.getAction())).count();
    }

    @Test
    public void pushOfNewerVersionAnnouncesIt() {
        transmission("{\"targetVersion\":\"2.0.1\"}");
        assertEquals(1, newVersionBroadcasts());
        // The running version is 2.0.0, so 2.0.0 and 1.9.9 are not newer and the count stays at 1.
        transmission("{\"targetVersion\":\"2.0.0\"}");
        transmission("{\"targetVersion\":\"1.9.9\"}");
        assertEquals("the running version or an older one is not announced", 1, newVersionBroadcasts());
    }

    @Test
    public void betaPushesPostBetaNotifications() throws Exception {
        // The beta server records each request, so the test can check that none was made and read
        // the parameters of the last one.
        UpdateServer betas = serveBetas(root.getRoot());
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        transmission("{\"tag\":2,\"targetVersion\":\"2.0.1\"}");
        transmission("{\"tag\":3,\"targetVersion\":\"2.0.1\"}");
        // This waits a fixed second, because there is no event to wait for when no request should
        // happen.
        Wait.until(() -> false, 1000);
        assertTrue("without the beta privacy terms agreed no beta request is made", betas.requests.isEmpty());

        // Agreeing to the beta terms and turning on both reminder settings lets the beta queries
        // go out.
        PrefsUtils.putInt(app, "trial_version_privacy_terms", 1);
        Settings.Global.putInt(app.getContentResolver(), "vivo_osupdater_accept_remind", 1);
        Settings.Global.putInt(app.getContentResolver(), "vivo_closed_beta_accept_remind", 1);
        transmission("{\"tag\":2,\"targetVersion\":\"2.0.1\"}");
        // Tag 2 leads to notification 1102, and tag 3 to 1101.
        assertTrue(Wait.until(() -> nm.getNotification(1102) != null, 10000));
        transmission("{\"tag\":3,\"targetVersion\":\"2.0.1\"}");
        assertTrue(Wait.until(() -> nm.getNotification(1101) != null, 10000));
        String text = shadowOf(nm.getNotification(1101)).getContentText().toString();
        // The beta name in the text comes from the served beta data.
        assertEquals(String.format(app.getString(R.string.new_closed_beta_can_apply_tips), "Alpha 1"), text);
        // Beta pushes never count as new-version announcements, even though 2.0.1 is newer.
        assertEquals(0, newVersionBroadcasts());
        assertEquals("0", betas.last("/alpha/getAlphaState").param("manual"));
        assertEquals("1", betas.last("/beta/query").param("push"));
        betas.stop();
    }

    /** Delivers a notification message naming a newer version, which is shown, and taps it. */
    private void tapNotification(String skipContent) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Clearing first makes the notification at index 0 the one this delivery posts.
        nm.cancelAll();
        deliver("title", "Updater", "content", "news", "skip_content", skipContent, "target_content", "{\"targetVersion\":\"2.0.1\"}");
        // Sending the notification's content intent performs the tap, and idling the looper runs
        // what it triggers.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationClickRunsItsSkipContent() throws Exception {
        deliver("title", "Updater", "content", "news", "target_content", "{\"targetVersion\":\"2.0.0\"}");
        // A message naming the running version posts no notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        tapNotification("{\"taskType\":\"startActivity\","
                + "\"startActivity\":\"com.evmerel.updater.ui.UpdateActivity\",\"startFlag\":0,\"startByNotification\":true}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.evmerel.updater.ui.UpdateActivity", started.getComponent().getClassName());
        // With startFlag 0, NEW_TASK is the only flag. Android requires it to start an activity
        // from outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(started.getBooleanExtra("start_from_push", false));
        assertTrue(started.getBooleanExtra("start_from_notification", false));

        tapNotification("{\"taskType\":\"sendBroadcast\",\"action\":\"com.evmerel.updater.action.CHECK_INSTANTLY\"}");
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evmerel.updater.action.CHECK_INSTANTLY".equals(i.getAction())));
    }
}
