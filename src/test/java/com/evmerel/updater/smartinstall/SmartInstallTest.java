/*
 * Drives the night install through its saved plan and its execute alarm. downloadSmartUpdate
 * downloads a package with smart install enabled and waits for the alarm, and fireAndTakeInstall
 * fires the alarm and returns the InstallService start it caused. The tests check three cases: a
 * screen-on device only rearms the alarm, an idle tablet is installed silently through the
 * recovery shadow, and a phone gets notification 1003 and loses its plan. A last test checks where
 * the plan's begin and end fall for several local hours, with intelligent installation switched on
 * in setUp for every test.
 */
package com.evmerel.updater.smartinstall;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.install.InstallTestSupport.ShadowRecovery;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static com.evmerel.updater.install.InstallTestSupport.*;
import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the night (intelligent) install: its window and alarm, and the install when the alarm comes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecovery.class)
public class SmartInstallTest {
    private static final String EXECUTE = "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL";
    @Rule
    public final Env env = new Env();
    private Application app;

    @Before
    public void setUp() {
        app = env.app;
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_intelligent_installation", 1);
    }

    private IdleTime plan() {
        // Reads the saved plan back from the smart_install preferences; the SIM lock test expects
        // null here once the plan is dropped.
        return IdleTime.parse(PrefsUtils.getString(app, "using_real_idle_time", "unknown", "smart_install"));
    }

    /**
     * Only the hour and minute are reset, so the result keeps the current seconds and millis and
     * can be up to a minute past the hour, which the 60_000 ms tolerances below absorb.
     */
    private static long todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    /** The update downloaded with smart install allowed; the plan and its alarm follow the finished download. */
    private void downloadSmartUpdate() throws Exception {
        byte[] pkg = new byte[4096];
        UpdateInfo info = updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(pkg), null);
        info.setSmartEnable(true);
        PrefsUtils.putUpdateInfo(app, info);
        download(app, env.updates, info, pkg);
        // The alarm follows the finished download, so the wait covers the download and the plan
        // together, up to five seconds.
        assertTrue(Wait.until(() -> alarm(app, EXECUTE) != null, 5000));
    }

    /** Fires the night-install alarm; returns the install the app then starts, or null. */
    private Intent fireAndTakeInstall() {
        // Idling the main looper runs what the alarm posted, and the pause that follows gives
        // background work time before the first InstallService start, if any, is taken.
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).fireAlarm(alarm(app, EXECUTE));
        ShadowLooper.idleMainLooper();
        // A condition that never holds turns Wait.until into a fixed pause of about half a second.
        Wait.until(() -> false, 500);
        return nextStart(app, InstallService.class);
    }

    @Test
    public void nightAlarmInstallsSilentlyWhenThePhoneIsIdle() throws Exception {
        localHour(2);
        // The device type is set to tablet because the SIM lock test shows a phone gets the unlock
        // hint instead of the install.
        roProperty("ro.vivo.device.type", "tablet");
        downloadSmartUpdate();
        long now = System.currentTimeMillis();
        assertTrue("inside the window the plan starts at once", Math.abs(plan().getBegin() - now) < 5000);
        assertTrue(Math.abs(alarm(app, EXECUTE).getTriggerAtMs() - plan().getBegin()) < 1000);

        // screen on: nothing yet, the next check comes within the window
        assertNull(fireAndTakeInstall());
        // After a screen-on firing, the alarm is set again for a time after now and no later than
        // the plan's end.
        ScheduledAlarm next = alarm(app, EXECUTE);
        assertTrue(next.getTriggerAtMs() > now && next.getTriggerAtMs() <= plan().getEnd());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // The screen is off and the last screen action was an hour (3_600_000 ms) ago; these two
        // conditions let the next firing start the install.
        PrefsUtils.putLong(app, "timestamp_of_screen_action", now - 3_600_000L);
        Intent install = fireAndTakeInstall();
        assertEquals("INSTALL_INTELLIGENT", install.getStringExtra("method"));
        // The install intent is delivered with flags 0 and start id 1, the same as a first start.
        Robolectric.buildService(InstallService.class, install).create().startCommand(0, 1);
        assertTrue(Wait.until(() -> ShadowRecovery.installed != null, 15000));
        // The recovery command keeps one argument per line, so the mode is matched with a newline
        // on each side.
        assertTrue(ShadowRecovery.installed.getPath().contains("\n--mode=update_silent\n"));
    }

    /** Off the device the SIM lock cannot be read, which counts as a SIM PIN: a phone gets the unlock hint instead. */
    @Test
    public void phoneWithUnreadableSimLockGetsTheHintInsteadOfTheInstall() throws Exception {
        localHour(2);
        downloadSmartUpdate();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        PrefsUtils.putLong(app, "timestamp_of_screen_action", System.currentTimeMillis() - 3_600_000L);
        assertNull(fireAndTakeInstall());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1003));
        assertNull("the plan is dropped", plan());
    }

    @Test
    public void planFollowsTheNightWindow() {
        localHour(20);
        SmartInstallUtils.setDefaultInstallPlan(app);
        // At 20:00 the plan is for the next night: the begin must fall between 01:00 and 03:00
        // tomorrow (todayAt(1) plus one day, plus up to 2 × 3_600_000 ms), with a minute of slack
        // each way.
        long tomorrow1 = todayAt(1) + 86_400_000L;
        assertTrue(plan().getBegin() >= tomorrow1 - 60_000 && plan().getBegin() <= tomorrow1 + 2 * 3_600_000L + 60_000);
        assertEquals(todayAt(5) + 86_400_000L, plan().getEnd(), 60_000);
        ShadowLooper.idleMainLooper();
        // The alarm is set through the main looper, so it matches the plan's begin only after the
        // looper has been idled.
        assertEquals(plan().getBegin(), alarm(app, EXECUTE).getTriggerAtMs());

        localHour(0);
        SmartInstallUtils.setDefaultInstallPlan(app);
        // At midnight the window is the same night, so the begin falls between 01:00 and 03:00
        // today and the end is 05:00 today.
        assertTrue(plan().getBegin() >= todayAt(1) - 60_000 && plan().getBegin() <= todayAt(3) + 60_000);
        assertEquals(todayAt(5), plan().getEnd(), 60_000);

        localHour(2);
        SmartInstallUtils.setSmartInstallPlan(app, true);
        // Inside the window, a plan set with true begins at the current time, within five seconds.
        assertEquals(System.currentTimeMillis(), plan().getBegin(), 5000);
        IdleTime running = plan();
        PrefsUtils.putBoolean(app, "is_in_smart_install_period", true, "smart_install");
        // With the period flag set, setting the default plan must leave the running plan as it
        // was.
        SmartInstallUtils.setDefaultInstallPlan(app);
        assertEquals("a running night install keeps its plan", running, plan());
    }
}
