/*
 * Starts the shutdown page with a NEW_TASK intent and checks the logo it shows. The first test
 * writes a 48x64 PNG as the cached first frame. It then checks the shown bitmap's size, that the
 * logo's container is the top-most child of the decor view, and that the logo is fully opaque
 * after one second of looper time. The second test runs on a tablet with no cached frame and
 * expects the page to open with an empty bitmap.
 */
package com.evmerel.updater.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmerel.updater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The page InstallService puts up before a shutdown install: the cached first frame fades in. */
@RunWith(RobolectricTestRunner.class)
public class ShutdownActivityTest {

    @Test
    public void showsCachedShutdownFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The frame's size is asserted below, so the shown bitmap must come from this file and
        // from no other image.
        File frame = new File(app.getCacheDir(), "shutanimation/part0/00001.png"); // as unpacked from the zip
        frame.getParentFile().mkdirs();
        // Width and height differ, so a swapped width and height would fail the asserts.
        ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "png", frame);

        Intent intent = new Intent().setClassName(app.getPackageName(), ShutdownActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ShutdownActivity activity = Robolectric.buildActivity(ShutdownActivity.class, intent).setup().get();
        // Looked up from the decor view because the logo's container is added to the decor
        // directly, as the last-child assert below shows.
        ImageView logo = activity.getWindow().getDecorView().findViewById(R.id.shut_down_logo);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        assertEquals(64, shown.getHeight());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertSame(logo.getParent(), decor.getChildAt(decor.getChildCount() - 1)); // over everything

        // One second of looper time lets the fade-in run to its end at alpha 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, logo.getAlpha(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where a missing frame decodes to no bitmap
    public void padInPortraitWithoutCachedFrameStillShowsThePage() {
        // Marks the device as a tablet so the pad path of the page runs.
        roProperty("ro.vivo.device.type", "tablet");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app.getPackageName(), ShutdownActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ShutdownActivity activity = Robolectric.buildActivity(ShutdownActivity.class, intent).setup().get();
        ImageView logo = activity.getWindow().getDecorView().findViewById(R.id.shut_down_logo);
        // The drawable is still a BitmapDrawable but holds no bitmap, so the page opens without
        // the frame instead of failing.
        assertNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
    }
}
