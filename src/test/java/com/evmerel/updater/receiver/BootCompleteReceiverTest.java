/*
 * Sends BOOT_COMPLETED to the app and checks two effects: an auto-check alarm due one minute
 * later, and the leftover shutdown-after-update flag reset to 0.
 */
package com.evmerel.updater.receiver;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.testing.Wait;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static com.evmerel.updater.install.InstallTestSupport.alarm;
import static org.junit.Assert.*;

/** The boot reaches the strategies: the first auto check after boot is armed, and the boot hooks run. */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    private static final String BOOT_CHECK = "com.evmerel.updater.action.AUTO_CHECK_BOOT_FIRST";
    @Rule
    public final InstallTestSupport.Env env = new InstallTestSupport.Env();

    @Test
    public void bootArmsTheAfterBootCheckAndRunsTheBootHooks() {
        Application app = env.app;
        // a shutdown-after-update request left from before the reboot
        Settings.Global.putInt(app.getContentResolver(), "shutdown_after_optimization", 1);
        // This is read before the broadcast, so it bounds the earliest trigger the alarm may
        // carry.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Wait.until(() -> alarm(app, BOOT_CHECK) != null, 3000));
        ScheduledAlarm check = alarm(app, BOOT_CHECK);
        // The alarm must fire 60 s after boot. Sent at time t and handled by now, the trigger must
        // fall between t + 60000 and now + 60000.
        assertTrue(check.getTriggerAtMs() >= before + 60_000L && check.getTriggerAtMs() <= System.currentTimeMillis() + 60_000L);
        // The default of -1 makes a removed setting fail too; only an explicit 0 passes.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "shutdown_after_optimization", -1));
    }
}
