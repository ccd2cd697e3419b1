package com.evmerel.vgc.custom;

import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;

/**
 * Carrier (VGC) switches over the user's settings and the caller's default. The VGC SDK holds no
 * carrier values off the device, so a loaded carrier value is put in place as the manager keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class VgcCustomManagerTest {
    /**
     * The manager is a singleton shared by all tests, so tearDown resets every field a test sets.
     */
    private final VgcCustomManager vgc = VgcCustomManager.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // -1 means no carrier value, under which the caller's default wins.
        carrier("autoDownloadChecked", -1);
        carrier("autoCheckUpgradeChecked", -1);
        carrier("downloadBatteryBaseLimited", -1);
        ReflectionHelpers.setField(vgc, "activated", false);
        ReflectionHelpers.setField(vgc, "cellularDownloadPeakTimes", null);
    }

    private void carrier(String field, int value) {
        ReflectionHelpers.setField(vgc, field, value);
    }

    private void autoDownloadSetting(int value) {
        // Stored in Settings.Global; 11 and -11 mark the user's explicit choice.
        Settings.Global.putInt(app.getContentResolver(), "vivo_update_auto_download", value);
    }

    /** Auto download: the user's explicit choice (11 on / -11 off) beats the carrier value, which beats the default. */
    @Test
    public void autoDownloadCheckedPrecedence() {
        // -1 is no choice, so the default 7 comes back.
        autoDownloadSetting(-1);
        assertEquals(7, vgc.getAutoDownloadChecked(app, 7));
        autoDownloadSetting(11);
        assertEquals(1, vgc.getAutoDownloadChecked(app, 7));
        autoDownloadSetting(-11);
        assertEquals(0, vgc.getAutoDownloadChecked(app, 7));
        // 1 reads as on but is no explicit choice: below it loses to the carrier's 0.
        autoDownloadSetting(1);
        assertEquals(1, vgc.getAutoDownloadChecked(app, 7));

        carrier("autoDownloadChecked", 0);
        assertEquals(0, vgc.getAutoDownloadChecked(app, 7));
        autoDownloadSetting(11);
        assertEquals(1, vgc.getAutoDownloadChecked(app, 7));
        // With no choice, the carrier's 0 beats the default 7.
        autoDownloadSetting(-1);
        assertEquals(0, vgc.getAutoDownloadChecked(app, 7));
    }

    /** Auto check: a stored setting beats the carrier value, which beats the default. */
    @Test
    public void autoCheckCheckedPrecedence() {
        // No stored setting and no carrier value: the default 1.
        assertEquals(1, vgc.getAutoCheckUpgradeChecked(app, 1));
        carrier("autoCheckUpgradeChecked", 0);
        assertEquals(0, vgc.getAutoCheckUpgradeChecked(app, 1));
        Settings.Global.putInt(app.getContentResolver(), "updater_auto_check_upgrade_checked", 1);
        // A stored 1 wins over carrier 0 and default 0.
        assertEquals(1, vgc.getAutoCheckUpgradeChecked(app, 0));
    }

    /** The carrier's download battery floor is kept within 0..30. */
    @Test
    public void batteryFloorClamped() {
        // With no carrier floor the result is 0.
        assertEquals(0, vgc.getDownloadBatteryBaseLimited());
        carrier("downloadBatteryBaseLimited", 45);
        // 45 is capped at 30; 20 below is kept as it is.
        assertEquals(30, vgc.getDownloadBatteryBaseLimited());
        carrier("downloadBatteryBaseLimited", 20);
        assertEquals(20, vgc.getDownloadBatteryBaseLimited());
    }

    /** Cellular peak hours count only with an active carrier configuration, and only inside a window. */
    @Test
    public void peakTimeOnlyWhenActivatedAndInsideWindow() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now between 12:00 and 13:00
            int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - utcHour)));
            // The unparsable "bad" entry does not stop the 11:30-13:30 window, which covers 12:xx,
            // from counting.
            ReflectionHelpers.setField(vgc, "cellularDownloadPeakTimes", Arrays.asList("bad", "11:30-13:30"));
            // Not activated: false even inside the window.
            assertFalse(vgc.isPeakTime());
            ReflectionHelpers.setField(vgc, "activated", true);
            assertTrue(vgc.isPeakTime());
            ReflectionHelpers.setField(vgc, "cellularDownloadPeakTimes", Arrays.asList("14:00-15:00"));
            // Activated, but 12:xx lies outside 14:00-15:00.
            assertFalse(vgc.isPeakTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
