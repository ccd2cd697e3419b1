/*
 * Queries the updater's settings search provider through the ContentResolver, the way system
 * Settings would, and checks the rows under its three paths. These are the XML resource with its
 * intent action, the raw rows with their keys and target class, and the non-indexable keys. The
 * second test builds the settings screen under virtual A/B with smart install off, then checks
 * that each listed key is hidden from search exactly when the screen lacks that preference. Each
 * test builds a fresh provider, and tearDown reaches its private handler by reflection to clear
 * the exit the non-indexable query posts.
 */
package com.evmerel.updater.search;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings search feed as the system Settings reads it. Serving the non-indexable keys
 * schedules System.exit one second later; Robolectric does not intercept System.exit, so the
 * tests never let the clock reach it and drop the pending exit.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterSearchIndexablesProviderTest {
    /**
     * Each query appends one of indexables_xml_res, indexables_raw or non_indexables_key to this
     * prefix.
     */
    private static final String BASE = "content://com.evmerel.updater.search/settings/";
    private UpdaterSearchIndexablesProvider provider;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Robolectric registers the built provider under its authority, so resolver queries on
        // BASE reach this instance.
        provider = Robolectric.buildContentProvider(UpdaterSearchIndexablesProvider.class).create().get();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void cancelExit() throws Exception {
        // Passing null to removeCallbacksAndMessages drops every pending message on that handler,
        // the posted exit among them, so no later clock advance in this JVM can run it.
        Field handler = UpdaterSearchIndexablesProvider.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(provider)).removeCallbacksAndMessages(null);
    }

    /**
     * Collects one column from every row in cursor order. getColumnIndexOrThrow makes a missing
     * column fail the test rather than read index -1, and try-with-resources closes the cursor
     * even when an assertion inside throws.
     */
    private List<String> column(String path, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void feedAnswersXmlRawAndNonIndexableRows() {
        // The resource id is compared as a string because column reads every value with getString.
        assertEquals(List.of(String.valueOf(R.xml.settings)), column("indexables_xml_res", "xmlResId"));
        assertEquals(List.of("com.vivo.action.ACTION_SYSTEM_UPDATER_SETTINGS"), column("indexables_xml_res", "intentAction"));

        List<String> raw = column("indexables_raw", "key");
        // containsAll lets the provider add more raw rows, and passing raw.toString() as the
        // message prints the actual keys when one is missing.
        assertTrue(raw.toString(), raw.containsAll(List.of("system_update", "settings", "trial_version_title")));
        // Both column reads walk the same rows in the same order, so the index of "settings" among
        // the keys picks that row's className.
        assertEquals("com.evmerel.updater.ui.UpdateTempActivity",
                column("indexables_raw", "className").get(raw.indexOf("settings")));

        List<String> hidden = column("non_indexables_key", "key");
        assertTrue(hidden.contains("key_delete_upgrade"));
        // The clock is paused, so uptimeMillis still equals the query time, and a last scheduled
        // time of now plus 1000 ms shows the exit is queued but has not run.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 1000), // the exit
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());
    }

    @Test
    public void rowsHiddenOnScreenAreNotIndexed() {
        // the other branch of each rule: virtual A/B shows local upgrade, smart install off shows auto download
        roProperty("ro.virtual_ab.enabled", "true");
        // Both values must be in place before the activity is built, because the screen removes
        // its rows while it is set up.
        Settings.Global.putInt(resolver, "vivo_update_intelligent_installation", 0);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.settings_fragment)).getPreferenceScreen();

        List<String> hidden = column("non_indexables_key", "key");
        for (String key : List.of("auto_download", "intelligent_install", "auto_check_upgrade",
                "use_data_net_check_upgrade", "key_local_upgrade", "key_trial_version", "key_config_upgrade",
                "key_delete_upgrade")) {
            // A null preference means the screen dropped the row, and the assertion requires that
            // row to be hidden from search, with the key as the failure message.
            Preference row = screen.findPreference(key);
            assertEquals(key, row == null, hidden.contains(key));
        }
        // Pins the loop's outcome for this key: the row must be on screen, so the provider must
        // not hide it.
        assertFalse(hidden.contains("key_local_upgrade"));
    }
}
