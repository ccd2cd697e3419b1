/*
 * Drives the alarm receiver through its broadcasts and checks the scheduled alarms. It covers the
 * repeating alarm set by interval, the enhanced-install reminder and its replacement, cancelling,
 * and the intelligent-install trigger. A time change is passed on as a check broadcast. Each
 * broadcast is made explicit to the app, and the main looper is drained before the alarms are
 * read.
 */
package com.evmerel.updater.remote;

import android.app.Application;
import android.content.Intent;

import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.utils.CommonUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import static com.evmerel.updater.install.InstallTestSupport.alarm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the ":remote" alarm receiver sets and cancels the alarms its broadcasts ask for. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTimerReceiverTest {
    @Rule
    public final InstallTestSupport.Env env = new InstallTestSupport.Env();
    private Application app;

    @Before
    public void setUp() {
        app = env.app;
    }

    private void send(Intent intent) {
        // setPackage delivers the broadcast only to this app's receivers, and idling runs them
        // before the test returns.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private boolean sent(String action) {
        // This is true if any broadcast sent so far, in the whole test, has the action.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void configAlarmArmsAndCancelsTheRepeatingAlarm() {
        long before = System.currentTimeMillis();
        // The interval is given in seconds: 60 * 60 = 3600 s, which becomes 3,600,000 ms.
        CommonUtils.setAlarmClock(app, "com.vivo.updater.demo_video_install", 60 * 60L, true);
        ShadowLooper.idleMainLooper();
        ScheduledAlarm a = alarm(app, "com.vivo.updater.demo_video_install");
        assertEquals(3600_000L, a.getIntervalMs());
        // The first trigger lies between the send time and now, so the alarm fires at once and
        // then repeats.
        assertTrue(a.getTriggerAtMs() >= before && a.getTriggerAtMs() <= System.currentTimeMillis());

        CommonUtils.cancelAlarmClock(app, "com.vivo.updater.demo_video_install");
        ShadowLooper.idleMainLooper();
        assertNull(alarm(app, "com.vivo.updater.demo_video_install"));
    }

    @Test
    public void installRemindersFollowTheirBroadcasts() {
        send(new Intent("new.com.vivo.updater.update_install_freq").putExtra("is_enhanced", true).putExtra("remind_install_freq", 7_200_000L));
        assertEquals(7_200_000L, alarm(app, "com.vivo.updater.action.INSTALL_ALARM").getIntervalMs());
        send(new Intent("new.com.vivo.updater.update_install_freq").putExtra("is_enhanced", true).putExtra("remind_install_freq", 1_800_000L));
        // The same action name replaces the reminder alarm instead of adding a second one.
        assertEquals("a new frequency replaces the alarm", 1_800_000L, alarm(app, "com.vivo.updater.action.INSTALL_ALARM").getIntervalMs());
        send(new Intent("new.com.vivo.updater.action.CANCEL_REMIND").putExtra("is_install", true));
        assertNull(alarm(app, "com.vivo.updater.action.INSTALL_ALARM"));

        send(new Intent("new.com.vivo.updater.action.SET_INTELLIGENT_INSTALL_CHECK_TIME").putExtra("start_time_in_millis", 4_000_000_000_000L));
        // The start time is an absolute wall-clock time in ms and is used unchanged as the
        // trigger.
        assertEquals(4_000_000_000_000L, alarm(app, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL").getTriggerAtMs());
        send(new Intent("new.com.vivo.updater.action.CANCEL_INTELLIGENT_INSTALL"));
        assertNull(alarm(app, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL"));

        send(new Intent(Intent.ACTION_TIME_CHANGED));
        // A system time change is turned into the app's own check broadcast.
        assertTrue(sent("com.evmerel.updater.action.TIME_SET_CHECK"));
    }
}
