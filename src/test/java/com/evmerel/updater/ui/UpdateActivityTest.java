/*
 * Robolectric tests for the main update screen. setUp starts a package server from DownloadTest in
 * a temporary folder, with a 1 MiB package and an HTML log page. It also sets a connected Wi-Fi
 * network, mounted external storage and free-space figures. Tests may change device properties
 * through roProperty, then build UpdateActivity through start and drive it through its views. The
 * controller field holds the running screen, so helpers can read its views and tearDown can pause,
 * stop and destroy it before stopping the server. Background work is awaited with Wait.until,
 * while ShadowLooper idling moves the main thread past fade-ins and posted work.
 */
package com.evmerel.updater.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.download.DownloadTest;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.ui.customactivity.CustomUpdateActivity;
import com.evmerel.updater.ui.widget.DownloadProgressButton;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.utils.WebHelper;
import com.vivo.updaterbaseframe.rx.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from its start: manual check, download and install through its own buttons. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Path of the update check request, used both to read the parameters it sent and to replace
     * its reply.
     */
    private static final String CHECK = "/vgc/v2/getVgcAndPatch.do";
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private UpdateServer server;
    private Context app;
    /**
     * Stays null until start is called, which is why tearDown checks it before tearing the screen
     * down.
     */
    private ActivityController<UpdateActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The package is 1048576 bytes (1 MiB), so the new version's size is shown in MB.
        server = DownloadTest.servePackage(root.getRoot(), new byte[1048576]);
        // Places the log page for PD1234_A_2.0.1 beside the package; the manual check test expects
        // the log view to load it under files/.
        Files.write(new File(root.getRoot(), "packages/PD1234_A_2.0.1.html").toPath(), "<p>log</p>".getBytes());
        // Wi-Fi by default; the mobile data test replaces this with a mobile network before
        // starting the screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Gives StatFs on external storage nonzero block counts, and reports that storage as
        // mounted.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is torn down before the server it talks to is stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private UpdateActivity start() {
        // setup runs the activity through create and resume, which already queues the check, as
        // the first test shows by holding that task.
        controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        return controller.get();
    }

    private String text(int id) {
        TextView view = controller.get().findViewById(id);
        // Returns an empty string instead of null when the view is missing, so callers can compare
        // or call startsWith with no null check.
        return view == null ? "" : view.getText().toString();
    }

    /** The page the update log's WebView was asked to load. */
    private static String logUrl(View view) {
        // Depth-first search: returns the first WebView found in child order, or null if the
        // subtree has none.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        // The type test comes before the child count in the loop condition, so a view that is not
        // a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = logUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private String newVersion(int id) {
        // Looks the id up inside the new-version block, because the same id, such as version, also
        // occurs in the current-version block.
        TextView view = controller.get().findViewById(R.id.new_version_text_view).findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private void checkFinds() {
        start();
        assertTrue(Wait.until(() -> newVersion(R.id.version).contains("PD1234_A_2.0.1"), 10000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the button's fade-in
    }

    @Test
    public void manualCheckShowsCheckingThenNewVersion() {
        // Each AsyncTask's runnable is kept instead of being run, so the checking state can be
        // seen before any reply arrives.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        start();
        assertTrue(text(R.id.checking_hint).startsWith(app.getString(R.string.update_on_checking)));
        // Starting the screen queues exactly one task, the check.
        assertEquals(1, held.size());

        // A real executor is restored so that later tasks run, and then the held check is released
        // on it.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
        assertTrue(Wait.until(() -> newVersion(R.id.version).contains("PD1234_A_2.0.1"), 10000));
        assertEquals("PD1234", server.last(CHECK).param("model"));
        assertTrue(newVersion(R.id.version_size).contains("MB"));
        // startsWith lets the loaded URL carry a query or other suffix after the log file's name.
        assertTrue(logUrl(controller.get().findViewById(R.id.log_view)).startsWith(server.base() + "files/PD1234_A_2.0.1.html"));
        // One second of main-looper time lets the button's fade-in end before its text is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DownloadProgressButton button = controller.get().findViewById(R.id.progress_button);
        assertEquals(app.getString(R.string.downloadandsetup), button.getCurrentText().toString());
    }

    @Test
    public void upToDateAndServerErrorReplies() throws Exception {
        // The build version equals the served one, so the check reports already_newest and both
        // download views stay hidden.
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.1");
        start();
        assertTrue(Wait.until(() -> app.getString(R.string.already_newest).equals(text(R.id.checking_hint)), 10000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, controller.get().findViewById(R.id.download_indicator_view).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.download_controller_view).getVisibility());
        // Ends the first screen so the second start gets a fresh activity; start then replaces
        // controller, so tearDown destroys only the second.
        controller.pause().stop().destroy();

        // A retcode of 500 must make the check show error_server_connect.
        server.on(CHECK, r -> UpdateServer.Reply.json("{\"retcode\":500,\"message\":\"busy\"}"));
        start();
        assertTrue(Wait.until(() -> app.getString(R.string.error_server_connect).equals(text(R.id.checking_hint)), 10000));
    }

    /** After the screen committed its fragment, the base transaction asked for again can still be committed. */
    @Test
    public void baseTransactionAskedAgainAfterCommitCommits() throws Exception {
        UpdateActivity activity = start();
        // getDeclaredMethod is looked up on CustomUpdateActivity because it finds only methods
        // declared on that class, not inherited ones; setAccessible lets the call through its
        // access check.
        Method base = CustomUpdateActivity.class.getDeclaredMethod("getBaseFragmentTransaction");
        base.setAccessible(true);
        ((FragmentTransaction) base.invoke(activity)).add(new Fragment(), "second").commit();
        // FragmentTransaction.commit is asynchronous, so the main looper runs it before the
        // fragment is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("second"));
    }

    @Test
    public void settingsIconLeavesForSettings() {
        UpdateActivity activity = start();
        ArrayList<View> icons = new ArrayList<>();
        // The settings icon is found by its content description, set_up, and the first match is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(icons, activity.getString(R.string.set_up),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going to settings also finishes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadButtonResolvesRedirectAndShowsProgress() throws Exception {
        // The package is 1 MiB, but SlowPackage sends only half of it plus one 64 KiB block while
        // the test runs, so the download stays in progress.
        try (SlowPackage slow = new SlowPackage(1048576)) {
            // the package's address is one that serves it slowly
            server.on("/pk/redir", r -> UpdateServer.Reply.json("{\"data\":\"" + slow.url() + "\"}"));
            checkFinds();
            DownloadProgressButton button = controller.get().findViewById(R.id.progress_button);
            button.performClick();
            // 0% appears once the redirect has been resolved and the download has begun.
            assertTrue(Wait.until(() -> "0%".equals(button.getCurrentText().toString()), 10000));
            // The redirect request named the package served by DownloadTest.
            assertEquals(DownloadTest.PACKAGE, server.last("/pk/redir").param("name"));

            // The partial file is at the path DownloadInfoManager gives for this package.
            File part = new File(DownloadInfoManager.getInstance(app).getDownloadFilePath("ota_pacakge", DownloadTest.PACKAGE));
            assertTrue(Wait.until(() -> part.length() > 0, 10000)); // the engine is taking the first half
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // a progress interval passes
            slow.more.countDown(); // the next block is read after it and reported
            // The pattern accepts 1% to 99%, so progress must have moved past zero but not
            // finished. At most 576 of 1024 KiB have been sent, about 56%.
            assertTrue(Wait.until(() -> button.getCurrentText().toString().matches("[1-9]\\d?%"), 10000));
        }
    }

    @Test
    public void downloadOverMobileDataAsksFirst() {
        // Mobile data replaces the Wi-Fi network from setUp before the screen starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        checkFinds();
        controller.get().findViewById(R.id.progress_button).performClick();
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_text), shadowOf(dialog).getMessage().toString());
        // No redirect request has reached the server yet, so the question comes before any
        // download.
        assertNull(server.last("/pk/redir"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // continue
        assertTrue(Wait.until(() -> server.last("/pk/redir") != null, 10000));
    }

    @Test
    public void installButtonStartsInstallService() {
        checkFinds();
        DownloadProgressButton button = controller.get().findViewById(R.id.progress_button);
        // Over the default route the setUp package downloads in full, and the button then reads
        // updater_install_now.
        button.performClick();
        String install = app.getString(R.string.updater_install_now);
        assertTrue(Wait.until(() -> install.equals(button.getCurrentText().toString()), 10000));
        shadowOf((Application) app).clearStartedServices(); // those of the download

        // Lets the button's fade-in end before the second click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        button.performClick();
        ShadowLooper.idleMainLooper();
        // After the clear, the next started service can only come from the install click.
        Intent service = shadowOf((Application) app).getNextStartedService();
        assertNotNull(service);
        assertEquals(InstallService.class.getName(), service.getComponent().getClassName());
        assertEquals("INSTALL_NOW_ACTIVITY", service.getStringExtra("method"));
    }

    /** Job 16 of the screen: after the download, the night button sets the night install plan and shows it. */
    @Test
    public void nightButtonSetsTheInstallPlanAndShowsIt() {
        // a ROM that offers the night install, on a device with no SIM lock to read
        roProperty("ro.vivo.os.version", "12.0");
        roProperty("ro.vivo.device.type", "tablet");
        checkFinds();
        DownloadProgressButton button = controller.get().findViewById(R.id.progress_button);
        button.performClick();
        String install = app.getString(R.string.updater_install_now);
        assertTrue(Wait.until(() -> install.equals(button.getCurrentText().toString()), 10000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The night button is a second DownloadProgressButton, shown once the package is ready.
        DownloadProgressButton night = controller.get().findViewById(R.id.download_controller_night_install_btn);
        assertEquals(View.VISIBLE, night.getVisibility());
        assertEquals(app.getString(R.string.install_at_night), night.getCurrentText().toString());

        night.performClick();
        // The expected tip is built from the same resource with version 2.0.1 and the window 1:00
        // to 5:00; the text must match exactly.
        String tip = app.getString(R.string.night_install_plan_tips_new, "2.0.1", "1:00", "5:00");
        assertTrue(Wait.until(() -> tip.equals(text(R.id.night_install_plan_text_view)), 5000));
        assertEquals(View.GONE, night.getVisibility());
        // The plan is stored for this version, and an alarm for the intelligent install action is
        // set.
        assertTrue(CommonUtils.isNightInstall(app, "2.0.1"));
        assertNotNull(InstallTestSupport.alarm(app, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL"));
    }

    /** Job 102 of the screen: an A/B update installed, "restart tonight" takes the night route of the reboot notification. */
    @Test
    public void rebootTonightAfterAbInstallSetsTheNightPlan() throws Exception {
        roProperty("ro.vivo.os.version", "12.0");
        roProperty("ro.vivo.device.type", "tablet");
        // Marks the device as virtual A/B.
        roProperty("ro.virtual_ab.enabled", "true");
        // Builds an A/B zip and its SHA-256, wraps them in UpdateInfo for 2.0.2, and records them
        // as downloaded, so the screen starts with a finished download.
        byte[] zip = InstallTestSupport.abZip(new byte[1000], true, null);
        UpdateInfo info = InstallTestSupport.updateInfo(app, "2.0.2", zip, InstallTestSupport.sha256(zip), "AB");
        InstallTestSupport.download(app, server, info, zip);
        start();
        // update_engine has applied the package: the state AbUpdateManager posts
        RxBus.getInstance().post(new InstallEvent(InstallEvent.AB_INTALL_PROGRESS, 1.0f, 6, "OTA_FOTA"));
        DownloadProgressButton night = controller.get().findViewById(R.id.download_controller_night_install_btn);
        String rebootNight = app.getString(R.string.ab_reboot_night);
        // After the install event, the night button offers ab_reboot_night.
        assertTrue(Wait.until(() -> rebootNight.equals(night.getCurrentText().toString()), 5000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, night.getVisibility());
        // No night plan exists before the click, so the later check shows that the click set one.
        assertFalse(CommonUtils.isNightInstall(app, "2.0.2"));

        night.performClick();
        assertTrue(Wait.until(() -> CommonUtils.isNightInstall(app, "2.0.2"), 5000));
        assertNotNull(InstallTestSupport.alarm(app, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL"));
    }

    /** Job 10 of the screen: the current version opens the version log, the cached one or the failure view. */
    @Test
    public void currentVersionOpensTheVersionLog() throws Exception {
        roProperty("ro.build.version.bbk", "PD1234_A_2.0.1");
        // Reads the version back from the property set above.
        String version = VersionUtils.getSoftVersion();
        // what the check that found this version and the download of its log left behind
        PrefsUtils.putString(app, "log_online_url_ver_" + VersionUtils.getVersionSplice(version, VersionUtils.getVgcSoftVersion()),
                server.base() + "files/PD1234_A_2.0.1.html");
        // The cached log index lives in the version's index folder under the log data directory.
        File index = new File(CommonUtils.getUpdaterLogDataDirectory(app, "ota_pacakge") + version + "/index/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<p>log</p>".getBytes());
        // Marks this version's log resources as fully downloaded.
        PrefsUtils.putBoolean(app, "res_download_is_end_" + version, true);
        start();
        View current = controller.get().findViewById(R.id.current_version_text_view).findViewById(R.id.version);
        // The current version is polled until it becomes clickable, and only then tapped.
        assertTrue(Wait.until(current::isClickable, 10000));

        LogActivity log = tapCurrentVersion(current);
        WebView page = log.findViewById(R.id.log_link_webView);
        // The cached page loads through a file URL followed by a query string.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + index.getPath() + "?"));
        assertEquals(View.GONE, log.findViewById(R.id.net_unAvailable).getVisibility());
        ArrayList<View> title = new ArrayList<>();
        // The title bar must show versionlog exactly once.
        log.findViewById(R.id.bbk_title_view).findViewsWithText(title, app.getString(R.string.versionlog), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());

        // With the cached log removed, the second open shows the failure view instead of the page.
        WebHelper.getInstance(app).deleteUpdateLog("ota_pacakge", version);
        log = tapCurrentVersion(current);
        assertEquals(View.VISIBLE, log.findViewById(R.id.net_unAvailable).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.log_link_webView).getVisibility());
    }

    private LogActivity tapCurrentVersion(View current) {
        // Waits a second of main-looper time before the click, then idles so the activity start
        // from the click is queued.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        current.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is replayed into a new LogActivity, so that its views can be checked.
        return Robolectric.buildActivity(LogActivity.class, next).setup().get();
    }

    /** Serves the package over a raw socket: half of it at once, one more block when released, then holds. */
    private static class SlowPackage implements AutoCloseable {
        /**
         * Port 0 takes a free port; the socket binds to loopback with a backlog of one.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        /**
         * Counted down by the test to release the next block.
         */
        final CountDownLatch more = new CountDownLatch(1);
        /**
         * volatile because the serving thread sets it while close reads it on the test thread.
         */
        volatile Socket client;

        SlowPackage(int length) throws IOException {
            // Serves one connection on its own thread without reading the request. It sends the
            // headers with the full length and half the body. After the latch it sends one 64 KiB
            // block, then stays silent for up to 30 seconds, so the response never completes
            // during the test.
            new Thread(() -> {
                try {
                    client = socket.accept();
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
                    out.write(new byte[length / 2]);
                    out.flush();
                    more.await();
                    out.write(new byte[65536]);
                    out.flush();
                    // A latch that nothing counts down, used as a 30-second wait that keeps the
                    // connection open.
                    new CountDownLatch(1).await(30, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    // closed by the test
                }
            }).start();
        }

        String url() {
            // The path is never read, so any request gets the same response.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/update.zip";
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket ends a pending accept; closing the client ends the
            // connection the download is reading.
            socket.close();
            if (client != null) {
                client.close();
            }
        }
    }
}
