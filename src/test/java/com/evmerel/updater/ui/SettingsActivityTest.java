/*
 * Builds the settings screen with virtual A/B enabled and drives its preference rows through the
 * fragment's ListView, the path a tap takes. click finds a row by key in the adapter and fails if
 * none matches. confirm presses a button on the latest dialog. global reads a global setting with
 * -999 as the marker for unset. The tests check the values written to global settings and the
 * activities the rows start.
 */
package com.evmerel.updater.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evmerel.local.activity.LocalUpgradeActivity;
import com.evmerel.trialversion.trialversion.activity.TrialVersionActivity;
import com.evmerel.updater.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The updater settings screen: its switches write the global settings, its rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        roProperty("ro.virtual_ab.enabled", "true"); // shows the local upgrade row
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private void click(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold items that are not Preferences, so the type is checked before
            // reading a key; only the first matching row is clicked.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // Clicking with the row's view, position and id goes through the list's item-click
                // path, so the preference's own click handling runs.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Dialogs and setting writes posted to the main looper are done before the caller
                // asserts.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing key means the row is not on screen, as for auto_download while intelligent
        // install is on.
        throw new AssertionError("no row " + key);
    }

    private void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int global(String key) {
        // -999 stands for no value, so a stored 0 or -11 is told apart from a setting never
        // written.
        return Settings.Global.getInt(activity.getContentResolver(), key, -999);
    }

    @Test
    public void switchesWriteGlobalSettings() {
        CheckBoxPreference smart = (CheckBoxPreference) fragment.findPreference("intelligent_install");
        // Intelligent install starts checked, and auto_download is hidden while it is on.
        assertTrue(smart.isChecked());
        assertNull(fragment.getPreferenceScreen().findPreference("auto_download"));

        click("intelligent_install"); // off asks first
        // Pressing the negative button switches it off: the setting becomes 0 and the box
        // unchecks.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, global("vivo_update_intelligent_installation"));
        assertFalse(smart.isChecked());

        click("auto_download"); // back on screen; off asks first
        confirm(AlertDialog.BUTTON_NEGATIVE);
        // Auto download off is stored as -11, the explicit-off value, not as 0.
        assertEquals(-11, global("vivo_update_auto_download"));

        click("intelligent_install"); // on forces auto download on
        assertEquals(1, global("vivo_update_intelligent_installation"));
        // Turning intelligent install back on takes no dialog, writes 1, sets auto download to the
        // explicit-on 11 and hides its row again.
        assertEquals(11, global("vivo_update_auto_download"));
        assertNull(fragment.getPreferenceScreen().findPreference("auto_download"));
    }

    @Test
    public void rowsOpenLocalUpgradeAndTrialVersion() {
        click("key_local_upgrade");
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalUpgradeActivity.class.getName(), local.getComponent().getClassName());
        // The local upgrade screen gets a trigger extra naming this settings screen as the caller.
        assertEquals("updater_settings", local.getStringExtra("trigger"));

        click("key_trial_version");
        assertEquals(TrialVersionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
