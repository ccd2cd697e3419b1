/*
 * Calls the suggestion provider through the content resolver and follows how candidate_is_complete
 * changes with the update state. A check is started by broadcast against a local server serving a
 * 1000-byte package. Once an update is stored and the notice setting is 1, the update screens
 * report the suggestion as incomplete while the settings screen does not. Setting up
 * UpdateActivity makes it complete again.
 */
package com.evmerel.updater.ui;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

import updateserver.UpdateServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Settings suggestion for the updater stays open while a found version's notice is unread. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionStateProviderTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DownloadTest.servePackage(root.getRoot(), new byte[1000]);
        ShadowSystemProperties.override("ro.vivo.os.version", "14.0");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Robolectric.buildContentProvider(SuggestionStateProvider.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asks about the suggestion under candidate id "updater" for the given screen; the false
     * fallback makes a missing key read as incomplete.
     */
    private boolean complete(Class<?> screen) {
        Bundle extras = new Bundle();
        extras.putString("candidate_id", "updater");
        extras.putParcelable(Intent.EXTRA_COMPONENT_NAME, new ComponentName(app, screen));
        Bundle result = app.getContentResolver().call(Uri.parse("content://com.evmerel.updater.suggestion"),
                "getSuggestionState", null, extras);
        return result.getBoolean("candidate_is_complete", false);
    }

    @Test
    public void incompleteUntilUpdateScreenShowsNewVersion() {
        // Before any check nothing is pending, so the suggestion starts complete.
        assertTrue(complete(UpdateTempActivity.class));

        app.sendBroadcast(new Intent("com.evmerel.updater.action.CHECK_INSTANTLY").setPackage(app.getPackageName()));
        ContentResolver resolver = app.getContentResolver();
        // Waits for both the stored update info and the notice flag, because the provider is asked
        // right after.
        assertTrue(Wait.until(() -> PrefsUtils.getUpdateInfo(app, true) != null
                && Settings.System.getInt(resolver, "bbk_update_notice", 0) == 1, 10000));
        assertFalse(complete(UpdateTempActivity.class));
        assertFalse(complete(UpdateActivity.class));
        // Only the update screens are held open; the settings screen's suggestion stays complete.
        assertTrue(complete(SettingsActivity.class));

        Robolectric.buildActivity(UpdateActivity.class).setup();
        // Creating, starting and resuming UpdateActivity is the only step since the previous
        // asserts, and that alone completes the suggestion.
        assertTrue(complete(UpdateTempActivity.class));
    }
}
