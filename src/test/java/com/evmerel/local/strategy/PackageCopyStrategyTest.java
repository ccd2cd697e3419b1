/*
 * Robolectric tests of the FBE local-upgrade dialogs. The first test seeds the preferences that a
 * finished copy leaves behind, then sends the app's user-present broadcast. It expects the install
 * countdown dialog, whose positive button starts PackageCopyService to install. The second test
 * posts a local reboot countdown event on RxBus and waits for PowerManager to record an A/B update
 * reboot.
 */
package com.evmerel.local.strategy;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.evmerel.local.service.PackageCopyService;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils.DialogType;
import com.evmerel.updater.utils.PopDialogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageCopyStrategyTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An 80% battery, set as a sticky broadcast, keeps low charge out of the flows under test.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Job 8: a package copied while the phone was locked shows the countdown dialog on unlock; "install now" starts the copy service to install. */
    @Test
    public void unlockShowsCountdownAndInstallStartsCopyService() throws Exception {
        // The package only has to exist at the path the preferences below point to, so an empty
        // file is enough; createNewFile must report that it made the file.
        File pkg = new File(CommonUtils.getLocalUpgradeDataDirectory(app), "update.zip");
        pkg.getParentFile().mkdirs();
        assertTrue(pkg.createNewFile());
        // what the copy service leaves behind when the copy ends during a call
        PopDialogUtils.setNeedPopCountDownDialogFlag(app, DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        PopDialogUtils.setFbeLocalUpgradePackageCopyDownTime(app);
        PopDialogUtils.setFbeLocalUpgradePackagePath(app, pkg.getAbsolutePath());

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.vivo.updater.action.USER_PRESENT").setPackage(app.getPackageName()));
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countdown.isShowing());
        // Showing the dialog clears the pop flag, so a second unlock would not show it again.
        assertFalse(PopDialogUtils.needPopCountDownDialog(app, DialogType.COUNTDOWN_INSTALL_LOCAL_FBE));

        countdown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so that the service start is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PackageCopyService.class.getName(), service.getComponent().getClassName());
        assertEquals("install", service.getStringExtra("reason"));
    }

    /** The local reboot countdown applies the A/B update: the phone reboots into it. */
    @Test
    public void rebootCountdownAppliesAbUpdate() {
        // The event goes through the bus singleton and the dialog flow runs asynchronously, hence
        // the polled wait for the reboot reason.
        RxBus.getInstance().post(new DialogEvent(13, DialogType.COUNTDOWN_REBOOT_LOCAL_FBE, ""));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertTrue(Wait.until(() -> shadowOf(pm).getRebootReasons().contains("reboot-ab-update"), 10000));
    }
}
