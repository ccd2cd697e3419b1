/*
 * Checks that a re-sent screen-off broadcast stores its time and reaches the strategies. It also
 * checks that a user-present broadcast clears a pending shutdown-after-update request.
 */
package com.evmerel.updater.receiver;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

/** Job 7: the screen broadcasts the ":remote" process re-sends are recorded and handed to the strategies. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionRecorderTest {
    @Rule
    public final InstallTestSupport.Env env = new InstallTestSupport.Env();

    private boolean factoryLogged(String event) {
        // This matches only a log line under that tag whose message equals the event name exactly.
        return ShadowLog.getLogsForTag("Updater/EventLogs").stream().anyMatch(l -> l.msg.equals(event));
    }

    @Test
    public void screenOffIsStoredAndUserPresentReachesTheStrategies() {
        Application app = env.app;
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent("new.com.vivo.updater.action.SCREEN_OFF").setPackage(app.getPackageName()));
        // The stored time must not be earlier than the send time, so a stale value fails.
        assertTrue(Wait.until(() -> PrefsUtils.getLong(app, "timestamp_of_screen_action", 0) >= before, 3000));
        assertTrue(Wait.until(() -> factoryLogged("onScreenAction"), 3000));

        // a shutdown-after-update request is dropped once the user is back on the phone
        Settings.Global.putInt(app.getContentResolver(), "shutdown_after_optimization", 1);
        app.sendBroadcast(new Intent("com.vivo.updater.action.USER_PRESENT").setPackage(app.getPackageName()));
        // The default of -1 means a removed setting keeps waiting; only an explicit 0 passes.
        assertTrue(Wait.until(() -> Settings.Global.getInt(app.getContentResolver(), "shutdown_after_optimization", -1) == 0, 3000));
    }
}
