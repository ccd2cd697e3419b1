package com.evmerel.updater;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.evmerel.account.base.AccountBase;
import com.evmerel.updater.testing.TestApp;
import com.vivo.abe.configlist.ConfigListProvider;

import updateserver.UpdateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: brings up the Application (AppFeature, from the
 * manifest) on a device with mounted storage and 4 GB free, and the main screen, or the activity named
 * by -Dcomponent=..., optionally with -Daction=... and -Dextras=key=value,...; -Dservice=<class> starts
 * that service and -Dbroadcast=<action> sends that broadcast once the screen is up (uptime past the
 * first minute), with the same extras; -Dprops=key=value,... sets device properties before the
 * Application starts; -Dserver=<dir> runs the update server stand-in over that directory and points the
 * app at it; -Daccount=<name>,key=value,... installs the account app with that account and its data;
 * -Dwifi=true puts the device on Wi-Fi; -Didle=true leaves the device alone (screen off, battery full);
 * -Dwait=<seconds> lets the work run before the screen is written as PNG, with the log, to target/run/;
 * -Dclick=<id>,... then taps the screen's views with those ids in turn, each followed by the same wait;
 * -Dlink=<url> then taps that link in the screen's web page; a screen that a tap opens is the one written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFeature.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Device properties are in place before the Application is created: the app reads some once at start. */
    @BeforeClass
    public static void props() {
        // Properties are set before the Application exists, so its start code reads them.
        for (String[] kv : pairs("props")) {
            TestApp.roProperty(kv[0], kv[1]);
        }
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/run");
        dir.mkdirs();
        String name = System.getProperty("component", "com.evmerel.updater.ui.UpdateActivity");
        // Autoflush is on, so the log keeps every line up to a failure or a hang.
        PrintStream log = new PrintStream(new FileOutputStream(new File(dir, "log.txt")), true);
        // Robolectric's log output goes into the same file as this test's own lines.
        ShadowLog.stream = log;
        log.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Application app = RuntimeEnvironment.getApplication();
        // another app's provider the app calls, as on a device: the ABE config list's stand-in
        Robolectric.setupContentProvider(ConfigListProvider.class, "com.vivo.abe.configlist.provider");
        UpdateServer server = null;
        if (System.getProperty("server") != null) {
            server = new UpdateServer(app, new File(System.getProperty("server")));
            // Both overrides come before any service or screen starts, so the very first request
            // already goes to the local server.
            ShadowSystemProperties.override("persist.sys.u.debug", "true");
            ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
            log.println("update server: " + server.base());
        }
        // The first comma-separated field is the account name. An unset property gives an empty
        // name and no account. The name has no '=', so pairs() skips it and only key=value fields
        // become account data.
        String account = System.getProperty("account", "").split(",")[0];
        if (!account.isEmpty()) {
            shadowOf(app.getPackageManager()).addPackage("com.evmerel.account");
            Bundle data = new Bundle();
            for (String[] kv : pairs("account")) {
                data.putString(kv[0], kv[1]);
            }
            AccountManager.get(app).addAccountExplicitly(new Account(account, AccountBase.ACCOUNT_TYPE), null, data);
            log.println("account: " + account + " " + data);
        }
        // the device's storage: mounted, 4 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This registers 1,000,000 blocks each for total, free and available space. At
        // Robolectric's 4096-byte block size that is 4,096,000,000 bytes, the 4 GB above.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        if (Boolean.getBoolean("idle")) {
            // the device left alone: screen off, battery full
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
            // The broadcast is sticky, so a receiver registered later still gets this level: 100
            // of scale 100, which is full.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100));
        }
        if (Boolean.getBoolean("wifi")) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        if (System.getProperty("service") != null) {
            Class<? extends Service> service = Class.forName(System.getProperty("service")).asSubclass(Service.class);
            // The service is created and given one start (flags 0, start id 1) before the activity
            // exists. It carries the same extras as the activity.
            Robolectric.buildService(service, extras(new Intent(app, service))).create().startCommand(0, 1);
        }
        // Class.forName and asSubclass fail the run at once on an unknown or non-Activity name.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = extras(new Intent(app, cls));
        if (System.getProperty("action") != null) {
            intent.setAction(System.getProperty("action"));
        }
        // setup() takes the activity through create, start and resume and makes it visible. The
        // idle after it runs what those steps posted.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        if (System.getProperty("broadcast") != null) {
            // to a device up past its first minute, which background checks wait for
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            app.sendBroadcast(extras(new Intent(System.getProperty("broadcast"))));
        }
        // With no -Dwait this still idles the main looper once.
        waitFor(Long.getLong("wait", 0));
        // Each call removes one recorded start. The loop empties the queue, so the check after the
        // taps sees only the starts they caused.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens opened by the start itself are not the ones a tap opens
        }
        for (String id : System.getProperty("click", "").split(",")) {
            if (!id.isEmpty()) {
                // This moves the looper's clock one second and runs what falls due, before every
                // tap including the first.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the views' fade-in, and time between taps
                log.println("click: " + id);
                // getIdentifier returns 0 for an unknown id. findViewById then gives null and the
                // tap throws.
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
                waitFor(Long.getLong("wait", 0));
            }
        }
        if (System.getProperty("link") != null) {
            // a tap on the link in the screen's web page (the update log)
            WebView page = webView(activity.getWindow().getDecorView());
            // Only the client's override hook is called, and no page is loaded. With no WebView in
            // the screen, webView returns null and this call throws.
            page.getWebViewClient().shouldOverrideUrlLoading(page, System.getProperty("link"));
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // An implicit intent with no component opens nothing here, and the first screen is written
        // instead.
        if (next != null && next.getComponent() != null) {
            // the screen a tap opened is the one written
            log.println("opened: " + next);
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Only the first start recorded after the taps is built. Any later ones are ignored.
            activity = Robolectric.buildActivity(cls, next).setup().get();
            waitFor(Long.getLong("wait", 0));
        }

        View decor = activity.getWindow().getDecorView();
        // A decor that was never laid out has zero size, and it is then drawn at 1080 x 2340
        // pixels instead.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080, h = decor.getHeight() > 0 ? decor.getHeight() : 2340;
        // The decor is measured and laid out again with exact specs so that draw() covers the
        // whole bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named after the activity class, so a screen opened by a tap gets its own
        // file.
        File png = new File(dir, cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log.println("screen: " + png.getPath());
        // This fails when compress wrote nothing.
        assertTrue(png.length() > 0);
        if (server != null) {
            for (UpdateServer.Request request : server.requests) {
                log.println("server request: " + request.path + " " + request.params);
            }
            server.stop();
        }
    }

    /**
     * Waits in real time, not on the shadow clock. Each round runs the main looper's due work and
     * sleeps 50 ms so background threads can move. It is a do-while, so zero seconds still gives
     * one round.
     */
    private static void waitFor(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Splits a -D property on commas, then each field on its first '=', so a value may contain '='
     * but no comma. Fields without '=' are skipped, and an unset property gives an empty list.
     */
    private static List<String[]> pairs(String property) {
        List<String[]> pairs = new ArrayList<>();
        for (String kv : System.getProperty(property, "").split(",")) {
            if (kv.contains("=")) {
                pairs.add(kv.split("=", 2));
            }
        }
        return pairs;
    }

    /**
     * Puts the -Dextras pairs on the intent as string extras and returns it. The activity, a
     * started service and the broadcast all get the same set.
     */
    private static Intent extras(Intent intent) {
        for (String[] kv : pairs("extras")) {
            intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }
}
