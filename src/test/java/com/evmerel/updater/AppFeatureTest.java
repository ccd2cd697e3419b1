/*
 * Checks the Application's start-up wiring under Robolectric. One test sends the static broadcast
 * bbk.start.UpdateActivity to the app's own package and expects UpdateActivity to start with
 * start_from_notification set. The other requires every action StrategyFactory registers as a
 * static broadcast to appear in the intent filters of the manifest's compatibleReceivers.
 */
package com.evmerel.updater;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.evmerel.updater.receiver.compatibleReceivers;
import com.evmerel.updater.ui.UpdateActivity;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Application's start: strategies registered, static broadcasts routed to them (Android S+). */
@RunWith(RobolectricTestRunner.class)
public class AppFeatureTest {

    @Test
    public void staticBroadcastReachesStrategy() {
        AppFeature app = (AppFeature) RuntimeEnvironment.getApplication();
        // setPackage confines the broadcast to this app, and idling the main looper delivers it
        // before the check.
        app.sendBroadcast(new Intent("bbk.start.UpdateActivity").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("start_from_notification", false));
    }

    @Test
    public void manifestReceiverListsEveryRegisteredAction() {
        // below Android S the strategies' actions arrive only through the manifest receiver
        AppFeature app = (AppFeature) RuntimeEnvironment.getApplication();
        Set<String> manifest = new TreeSet<>();
        for (IntentFilter filter : shadowOf(app.getPackageManager())
                .getIntentFiltersForReceiver(new ComponentName(app, compatibleReceivers.class))) {
            for (Iterator<String> it = filter.actionsIterator(); it.hasNext(); ) {
                manifest.add(it.next());
            }
        }
        Set<String> registered = new TreeSet<>(StrategyFactory.getInstance(app).getStaticBroadcastActions());
        // Removing the manifest's actions leaves only registered actions the manifest lacks, and
        // that set must be empty. Manifest actions that no strategy registers are allowed.
        registered.removeAll(manifest);
        assertEquals(new TreeSet<String>(), registered);
    }
}
