/*
 * Creates InstallService under Robolectric and checks the one protect record it builds on create:
 * the app's package name, process "com.evmerel.updater" and the app's uid. It also checks the
 * logged result of adding that record and that destroy empties the list.
 */
package com.evmerel.updater.install;

import static org.junit.Assert.*;

import android.app.Application;

import com.sp.sdk.protect.SpProtectRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceProtectTest {
    @Test
    public void protectionIsAskedForAndRefusedOffDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<InstallService> c = Robolectric.buildService(InstallService.class).create();
        assertEquals(1, c.get().mSpProtectRecords.size());
        SpProtectRecord r = c.get().mSpProtectRecords.get(0);
        assertEquals(app.getPackageName(), r.packageName);
        assertEquals("com.evmerel.updater", r.processName);
        assertEquals(app.getApplicationInfo().uid, r.uid);
        assertTrue(ShadowLog.getLogsForTag("Updater/InstallService").stream()
                .anyMatch(l -> l.msg.equals("setProcessLevel: addProtectList ret = false")));
        c.destroy();
        assertTrue(c.get().mSpProtectRecords.isEmpty());
    }
}
