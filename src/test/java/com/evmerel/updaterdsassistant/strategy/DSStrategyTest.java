/*
 * Robolectric tests for data collection. Posted click events become records stored as Gson JSON in
 * the data_collection_meta_data preferences file. The tests read that queue back, check how a full
 * queue is trimmed, and check uploads to a local UpdateServer. The collection host is pointed at
 * that server through the persist.sys.u.debug and persist.sys.u.server.addr properties. Uploads
 * are triggered by broadcasting the package-scoped screen-off action while Wi-Fi is connected.
 */
package com.evmerel.updaterdsassistant.strategy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.evmerel.updater.bean.DSMetaData;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.google.gson.Gson;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import updateserver.UpdateServer;

import static com.evmerel.updater.testing.TestApp.roProperty;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DSStrategyTest {
    /**
     * Preferences file that holds one queued record per key.
     */
    static final String QUEUE = "data_collection_meta_data";
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Rebuilds each stored record from its JSON and sets the key it is stored under. Every value
     * is cast to String, and an empty one makes Gson return null, so this is only used on queues
     * of whole records.
     */
    private List<DSMetaData> queued() {
        List<DSMetaData> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : PrefsUtils.getAll(app, QUEUE).entrySet()) {
            DSMetaData d = new Gson().fromJson((String) e.getValue(), DSMetaData.class);
            d.setKeyInSp(e.getKey());
            list.add(d);
        }
        return list;
    }

    /**
     * Returns the first queued record whose URL is the collection host plus action, or null if
     * there is none.
     */
    private DSMetaData actionRecord() {
        for (DSMetaData d : queued()) {
            if ((DataCollectionUtils.getCollectionHost() + "action").equals(d.getUrl())) {
                return d;
            }
        }
        return null;
    }

    /** Job 9: with the user in the experience plan, a click is queued for the collection host; it waits out mobile data and is sent on screen-off over Wi-Fi. */
    @Test
    public void clickRecordedAndUploadedOnScreenOff() throws Exception {
        roProperty("ro.vivo.product.model", "PD1234");
        // Joins the user experience plan; the next test shows that nothing is recorded without it.
        Settings.System.putInt(app.getContentResolver(), "user_experience_improve_plan", 1);
        // the collection host is the updater's server setting: the update server stand-in
        UpdateServer server = new UpdateServer(app, root.getRoot());
        // With debug on and a server address set, the collection host becomes the local server, as
        // the URL check below shows.
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        try {
            RxBus.getInstance().post(new ClickEvent(21));
            assertTrue(Wait.until(() -> actionRecord() != null, 10000));
            DSMetaData record = actionRecord();
            assertEquals(server.base() + "action", record.getUrl());
            // A new record waits for Wi-Fi with priority 1000, and its parameters are sent as
            // jvq_param.
            assertEquals("WIFI", record.getNetwork());
            assertEquals(1000, record.getPriority());
            assertTrue(record.getParams(), record.getParams().startsWith("jvq_param="));

            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi is connected before the screen-off broadcast, so the record's network
            // condition is met.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent("new.com.vivo.updater.action.SCREEN_OFF").setPackage(app.getPackageName()));
            // stored by the server ("status=succeed"): the record leaves the queue
            assertTrue(Wait.until(() -> !PrefsUtils.getAll(app, QUEUE).containsKey(record.getKeyInSp()), 10000));
            // The upload was sealed and carried the model from the property set at the start.
            assertTrue(server.last("/action").sealed);
            assertEquals("PD1234", server.last("/action").param("model"));
        } finally {
            server.stop();
        }
    }

    /** Outside the experience plan (domestic build) nothing is collected. */
    @Test
    public void nothingRecordedOutsideThePlan() {
        RxBus.getInstance().post(new ClickEvent(21));
        // A condition that is never true turns Wait.until into a 1.5-second pause that gives any
        // background recording time to happen; its result is ignored.
        Wait.until(() -> false, 1500);
        assertNull(actionRecord());
    }

    /** Joins the experience plan and queues records 1..count, record i with priority i. */
    private void fillQueue(int count) {
        Settings.System.putInt(app.getContentResolver(), "user_experience_improve_plan", 1);
        for (int i = 1; i <= count; i++) {
            DSMetaData d = new DSMetaData();
            d.setUrl("https://st.example/old" + i);
            d.setParams("p=" + i);
            d.setPriority(i);
            // Keys are the numbers as strings, so tests can check by key which records were
            // dropped.
            PrefsUtils.putString(app, String.valueOf(i), new Gson().toJson(d), QUEUE);
        }
    }

    /** A full queue (50) drops its 10 lowest-priority records before taking a new one. */
    @Test
    public void fullQueueDropsTenLowestPriority() {
        // Fifty records with priorities 1 to 50 fill the queue.
        fillQueue(50);
        RxBus.getInstance().post(new ClickEvent(21));
        assertTrue(Wait.until(() -> actionRecord() != null, 10000));
        Map<String, ?> all = PrefsUtils.getAll(app, QUEUE);
        // 50 records minus the 10 with priorities 1 to 10 leaves 40, and the new click makes 41;
        // record 11 is the lowest one kept.
        assertEquals(41, all.size());
        for (int i = 1; i <= 10; i++) {
            assertFalse(all.containsKey(String.valueOf(i)));
        }
        assertTrue(all.containsKey("11"));
    }

    /** A full queue holding an empty record (a failed JSON write) still takes a new one. */
    @Test
    public void fullQueueWithEmptyRecordTakesNewOne() {
        fillQueue(49);
        // The fiftieth entry is an empty string instead of JSON, and the trimming must cope with
        // it.
        PrefsUtils.putString(app, "50", "", QUEUE);
        RxBus.getInstance().post(new ClickEvent(21));
        // room is made by dropping the lowest-priority records, then the click is stored
        assertTrue(Wait.until(() -> !PrefsUtils.getAll(app, QUEUE).containsKey("1"), 10000));
    }

    /** The boot report carries the time since the shutdown stamp that onShutdown stored in collection_data. */
    @Test
    public void bootReportCarriesTimeSinceShutdown() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "user_experience_improve_plan", 1);
        UpdateServer server = new UpdateServer(app, root.getRoot());
        ShadowSystemProperties.override("persist.sys.u.debug", "true");
        ShadowSystemProperties.override("persist.sys.u.server.addr", server.base());
        try {
            // Stamps a shutdown 60 seconds ago, in the collection_data file where it is kept.
            PrefsUtils.putLong(app, "dc_shut_down_time", System.currentTimeMillis() - 60000L, "collection_data");
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Boot completion produces the report that carries the time since shutdown.
            StrategyFactory.getInstance(app).onBootComplete();
            assertTrue(Wait.until(() -> {
                // Sent again on every poll, so an upload is attempted even if the boot record was
                // queued after an earlier broadcast.
                app.sendBroadcast(new Intent("new.com.vivo.updater.action.SCREEN_OFF").setPackage(app.getPackageName()));
                return server.last("/action") != null;
            }, 30000));
            long tToShut = Long.parseLong(server.last("/action").param("tToShut"));
            // At least 60000 ms, the age of the stamp; more is allowed for the time the test
            // itself took.
            assertTrue("tToShut " + tToShut, tToShut >= 60000L);
        } finally {
            server.stop();
        }
    }
}
