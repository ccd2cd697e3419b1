package com.evmerel.updater;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.evmerel.updater.testing.TestApp;

import updateserver.UpdateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: brings up the Application (AppFeature, from the
 * manifest) and the main screen, or the activity named by -Dcomponent=..., optionally with
 * -Daction=... and -Dextras=key=value,...; -Dservice=<class> starts that service and
 * -Dbroadcast=<action> sends that broadcast once the screen is up, with the same extras;
 * -Dprops=key=value,... sets device properties; -Dserver=<dir> runs the update server stand-in over
 * that directory and points the app at it; -Dwifi=true puts the device on Wi-Fi with 4 GB free;
 * -Dwait=<seconds> lets the work run before the screen is written as PNG, with the log, to
 * target/run/; -Dclick=<id>,... taps the screen's views with those ids in turn, each followed by
 * the same wait.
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

        Application app = RuntimeEnvironment.getApplication();
        for (String[] kv : pairs("props")) {
            TestApp.roProperty(kv[0], kv[1]);
        }
        UpdateServer server = null;
        if (System.getProperty("server") != null) {
            server = new UpdateServer(app, new File(System.getProperty("server")));
            ShadowSystemProperties.override("persist.sys.u.debug", "true");
            ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
            log.println("update server: " + server.base());
        }
        if (Boolean.getBoolean("wifi")) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        }
        if (System.getProperty("service") != null) {
            Class<? extends Service> service = Class.forName(System.getProperty("service")).asSubclass(Service.class);
            Robolectric.buildService(service, extras(new Intent(app, service))).create().startCommand(0, 1);
        }
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = extras(new Intent(app, cls));
        if (System.getProperty("action") != null) {
            intent.setAction(System.getProperty("action"));
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        if (System.getProperty("broadcast") != null) {
            app.sendBroadcast(extras(new Intent(System.getProperty("broadcast"))));
        }
        waitFor(Long.getLong("wait", 0));
        for (String id : System.getProperty("click", "").split(",")) {
            if (!id.isEmpty()) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the views' fade-in, and time between taps
                log.println("click: " + id);
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
                waitFor(Long.getLong("wait", 0));
            }
        }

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
        if (server != null) {
            for (UpdateServer.Request request : server.requests) {
                log.println("server request: " + request.path + " " + request.params);
            }
            server.stop();
        }
    }

    private static void waitFor(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private static List<String[]> pairs(String property) {
        List<String[]> pairs = new ArrayList<>();
        for (String kv : System.getProperty(property, "").split(",")) {
            if (kv.contains("=")) {
                pairs.add(kv.split("=", 2));
            }
        }
        return pairs;
    }

    private static Intent extras(Intent intent) {
        for (String[] kv : pairs("extras")) {
            intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }
}
