/*
 * Runs the tips service as the remote process would. Starts the app requests are collected and
 * passed to one service instance in order. The tests check that a new-version prompt shows a
 * dialog with its text, reports it, and reads as showing from the app. They also check that
 * cancelling closes it and that a button sends the choice back. Below the battery threshold no
 * dialog appears. Dialog views are found by their shown text.
 */
package com.evmerel.updater.remote;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.PopDialogUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import static com.evmerel.updater.install.InstallTestSupport.battery;
import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the ":remote" tips service shows the induce dialog the app asks for, and cancels it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTipsServiceTest {
    @Rule
    public final InstallTestSupport.Env env = new InstallTestSupport.Env();
    private Application app;
    /**
     * The service is created on the first start and reused, so later starts such as a cancel reach
     * the instance that owns the dialog.
     */
    private ServiceController<UpdateTipsService> service;

    @Before
    public void setUp() {
        app = env.app;
        // a device's ROM (4 and up, as the dialog panels expect); off the device the version is unset
        roProperty("ro.vivo.os.version", "12.0");
    }

    /** Hands every start the app made to the tips service, in order, as the ":remote" process gets them. */
    private void deliverStarts() {
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if ("new.com.vivo.daemonService.UpdateTipsService".equals(start.getAction())) {
                // Only starts with the tips service action are passed on; other queued starts are
                // drained and skipped.
                if (service == null) {
                    service = Robolectric.buildService(UpdateTipsService.class, start).create();
                }
                service.get().onStartCommand(start, 0, 1);
            }
        }
        // Idling lets the dialog show, or close, before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    private void popNewVersion() {
        // The update notes text given here is what the first test looks for in the dialog.
        PopDialogUtils.popDownloadInduceDialog(app, false, PopDialogUtils.DIALOG_TYPE_SHOW_DIRECT, "PD1234_A_2.0.1", null,
                false, 1024 * 1024, 2048 * 1024, "Fixes the camera", false, "");
        deliverStarts();
    }

    private static TextView text(View v, String s) {
        // This is a depth-first search that returns the first visible TextView containing the
        // text, or null if none does.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private Intent lastBroadcast(String action) {
        // The reduce keeps the last matching broadcast, so earlier ones with the same action are
        // ignored.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void induceTaskShowsTheDialogAndCancelTaskClosesIt() {
        popNewVersion();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(text(dialog.getWindow().getDecorView(), "Fixes the camera"));
        Intent popped = lastBroadcast("com.vivo.updater.action.POPPED_DIALOG");
        // The induce dialog reports type 1006 along with the version it shows.
        assertEquals(1006, popped.getIntExtra("dialog_type", 0));
        assertEquals("PD1234_A_2.0.1", popped.getStringExtra("dialog_version"));
        assertTrue("the main process asks through the remote provider", PopDialogUtils.isNewVersionAlertDialogOnShow(app));

        // The cancel request goes out as a start that must be delivered before the dialog closes.
        CommonUtils.cancelAnyDialog(app);
        deliverStarts();
        assertFalse(dialog.isShowing());
        assertFalse(PopDialogUtils.isNewVersionAlertDialogOnShow(app));
    }

    @Test
    public void buttonSendsTheChoiceBack() {
        popNewVersion();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This fails with a NullPointerException if no shown view has the remind-later text.
        text(dialog.getWindow().getDecorView(), app.getString(R.string.updater_remind_later)).performClick();
        ShadowLooper.idleMainLooper();
        Intent action = lastBroadcast("com.evmerel.updater.dialog.action");
        assertEquals("RemindLater", action.getStringExtra("method"));
        assertEquals(1006, action.getIntExtra("dialog_type", 0));
        assertFalse(dialog.isShowing());
    }

    /** A download prompt needs more than 20 % battery; below that the request is dropped. */
    @Test
    public void lowBatteryDropsTheDialog() {
        // 15 % is under the 20 % limit, so the service shows no dialog and reports none.
        battery(app, 15);
        popNewVersion();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(lastBroadcast("com.vivo.updater.action.POPPED_DIALOG"));
    }
}
