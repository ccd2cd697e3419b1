/*
 * Builds UpdateActivity with the OS version property set to 13.0 for the Ocean main screen, and
 * runs posted main-looper work before looking up views. Any removal of the video view done after
 * setup has then happened, so the wallpaper layout must be present and the live wallpaper view
 * absent.
 */
package com.evmerel.updater.ui.fragment;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Job: the Ocean main screen's video wallpaper; with no ocean.mp4 on the device the video view is removed. */
@RunWith(RobolectricTestRunner.class)
public class OceanWallpaperTest {

    @Test
    public void oceanScreenWithoutVideoRemovesVideoView() {
        ShadowSystemProperties.override("ro.vivo.os.version", "13.0");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.wallpaper_layout));
        // findViewById finds nothing once the view is out of the hierarchy, so null means it was
        // removed.
        assertNull(activity.findViewById(R.id.live_wallpaper));
    }
}
