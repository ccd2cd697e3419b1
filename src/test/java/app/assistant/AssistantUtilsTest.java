/*
 * Robolectric tests of AssistantUtils for update way 4. canSilentInstall gets a battery level, a
 * time window and the lock and boot flags, and scheduleInstallPlan is checked through the repeat
 * interval of the alarm event it posts on RxBus. setUp pins the default time zone so that the
 * local clock reads 12:xx, which makes the window cases deterministic, and tearDown puts the saved
 * zone back. Battery state comes from a sticky broadcast. Each AssistantBean is built with silent
 * install on and no console limit.
 */
package app.assistant;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.evmerel.updater.bean.UpdateInfo;
import com.vivo.updaterassistant.constant.AssistantBean;
import com.vivo.updaterbaseframe.event.BaseAlarmEvent;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The silent-install gates of update way 4. */
@RunWith(RobolectricTestRunner.class)
public class AssistantUtilsTest {
    /**
     * Captured at construction, before setUp replaces the JVM-wide default, so tearDown can
     * restore it for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a zone where it is now between 12:00 and 13:00
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // The offset is 12 minus the UTC hour: 05:xx UTC gives GMT+7 and 20:xx UTC gives GMT-8,
        // and both read 12:xx locally.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The broadcast is sticky so any later read of the battery intent sees it, and a scale of 100
     * makes the level a plain percentage.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static AssistantBean bean(int battery, boolean allDay, String begin, String end) {
        AssistantBean.SilenceInstallBean s = new AssistantBean.SilenceInstallBean();
        s.isSilenceInstall = true;
        s.battery = battery;
        s.isAllDay = allDay;
        s.beginTime = begin;
        s.endTime = end;
        s.isConsoleLimit = false;
        AssistantBean b = new AssistantBean();
        b.setSilenceInstall(s);
        return b;
    }

    /** Battery, time window (also across midnight), PIN lock and secure boot each can hold the install back. */
    @Test
    public void silentInstallGates() {
        battery(50);
        assertTrue(AssistantUtils.canSilentInstall(app, bean(30, true, "", ""), false, false));
        assertFalse(AssistantUtils.canSilentInstall(app, bean(60, true, "", ""), false, false));
        battery(10);
        assertFalse("the floor is 15%", AssistantUtils.canSilentInstall(app, bean(5, true, "", ""), false, false));
        battery(50);
        // With local time at 12:xx, 11:00–13:00 contains it. 22:00–02:00 and 13:00–11:00 wrap past
        // midnight and skip noon. 11:00–10:00 wraps and covers everything except 10:00–11:00.
        assertTrue(AssistantUtils.canSilentInstall(app, bean(30, false, "11:00", "13:00"), false, false));
        assertFalse(AssistantUtils.canSilentInstall(app, bean(30, false, "22:00", "02:00"), false, false));
        assertFalse(AssistantUtils.canSilentInstall(app, bean(30, false, "13:00", "11:00"), false, false));
        assertTrue(AssistantUtils.canSilentInstall(app, bean(30, false, "11:00", "10:00"), false, false));
        assertFalse("PIN locked", AssistantUtils.canSilentInstall(app, bean(30, true, "", ""), true, false));
        assertFalse("secure boot", AssistantUtils.canSilentInstall(app, bean(30, true, "", ""), false, true));
        AssistantBean notSilent = bean(30, true, "", "");
        notSilent.getSilenceInstall().isSilenceInstall = false;
        assertFalse(AssistantUtils.canSilentInstall(app, notSilent, false, false));
    }

    /** The install alarm repeats every half sleep time, kept within 2 minutes..1 hour. */
    @Test
    public void installPlanIntervalClamped() {
        List<Long> intervals = new ArrayList<>();
        Object recorder = new Object() {
            @RxBus.Subscribe
            void on(BaseAlarmEvent e) {
                intervals.add(e.getRepeatInterval());
            }
        };
        RxBus.getInstance().register(recorder);
        try {
            // With intervals in seconds, 2 halves to 60 s and is raised to the 120 s floor. 30
            // halves to 900 s. 300 halves to 9000 s and is capped at 3600 s.
            for (long sleep : new long[]{2, 30, 300}) {
                UpdateInfo info = new UpdateInfo();
                AssistantBean b = bean(30, true, "", "");
                b.getSilenceInstall().sleepTime = sleep;
                info.setAssistantBean(b);
                AssistantUtils.scheduleInstallPlan(info);
            }
        } finally {
            // Unregistered in finally so that the shared bus singleton keeps no recorder after a
            // failure.
            RxBus.getInstance().unregister(recorder);
        }
        assertEquals(java.util.Arrays.asList(120L, 900L, 3600L), intervals);
    }
}
