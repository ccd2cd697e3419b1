package com.evmerel.updater;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The app's start under Robolectric, its host here: brings up the Application (AppFeature, from the
 * manifest) and the main screen, or the activity named by -Dcomponent=..., optionally with
 * -Daction=..., then writes the screen as PNG and the log to target/run/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFeature.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File dir = new File("target/run");
        dir.mkdirs();
        String name = System.getProperty("component", "com.evmerel.updater.ui.UpdateActivity");
        PrintStream log = new PrintStream(new FileOutputStream(new File(dir, "log.txt")), true);
        ShadowLog.stream = log;
        log.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (System.getProperty("action") != null) {
            intent.setAction(System.getProperty("action"));
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080, h = decor.getHeight() > 0 ? decor.getHeight() : 2340;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log.println("screen: " + png.getPath());
        assertTrue(png.length() > 0);
    }
}
