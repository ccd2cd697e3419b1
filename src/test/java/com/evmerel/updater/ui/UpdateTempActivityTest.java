/*
 * Resolves the system update action through the package manager, starts the matching activity with
 * an optional search key and checks where it forwards. forward asserts that the action resolves to
 * UpdateTempActivity and that the activity finishes at once. It then returns the intent that
 * activity started. No key and "system_update" both lead to UpdateActivity; "settings" leads to
 * SettingsActivity, with the key passed on.
 */
package com.evmerel.updater.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system Settings entry and its search results: forwarded to the update screen or its settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTempActivityTest {

    private Intent forward(String searchKey) {
        Intent intent = new Intent("com.vivo.action.ACTION_SYSTEM_UPDATER");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(UpdateTempActivity.class.getName(), target.activityInfo.name);
        // Makes the intent explicit with the resolved package and class before the activity is
        // built.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        if (searchKey != null) {
            // The extra that Settings search results use to name the chosen entry.
            intent.putExtra(":settings:fragment_args_key", searchKey);
        }
        Activity activity = Robolectric.buildActivity(UpdateTempActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void forwardsToUpdateScreenOrToSettings() {
        assertEquals(UpdateActivity.class.getName(), forward(null).getComponent().getClassName());
        assertEquals(UpdateActivity.class.getName(), forward("system_update").getComponent().getClassName());

        Intent settings = forward("settings");
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("settings", settings.getStringExtra(":settings:fragment_args_key"));
    }
}
