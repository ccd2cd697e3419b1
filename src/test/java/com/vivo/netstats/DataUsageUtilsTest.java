/*
 * Checks the updater's own-traffic count by faking the system network stats service with a fixed
 * per-uid summary, then asking CommonUtils for the app's usage over one day. The fake is
 * registered under the "netstats" binder name before the query, so the lookup inside
 * getNetConsumptionBySelf reaches it. A second test registers no fake and expects a count of zero.
 */
package com.vivo.netstats;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils.NetWorkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class DataUsageUtilsTest {
    /** The stats service Robolectric lacks: answers the per-uid summary of one period. */
    static class StatsService extends INetworkStatsService.Default {
        /**
         * Returned unchanged for every session, template and time range, so the window the test
         * passes never filters any entries.
         */
        final NetworkStats summary;

        StatsService(NetworkStats summary) {
            this.summary = summary;
        }

        @Override
        public INetworkStatsSession openSessionForUsageStats(int flags, String pkg) {
            return new INetworkStatsSession.Default() {
                @Override
                public NetworkStats getSummaryForAllUid(NetworkTemplate t, long start, long end, boolean tags) {
                    return summary;
                }
            };
        }
    }

    @Test
    public void ownUidTrafficIsSummed() {
        Application app = RuntimeEnvironment.getApplication();
        int me = app.getApplicationInfo().uid;
        // insertEntry takes iface, uid, set, tag, rx bytes, rx packets, tx bytes, tx packets and
        // operations. The app's uid rows give 1000+200 in the default set and 30+4 in the
        // foreground set, 1234 in all. The me+1 row's 10000 bytes must be left out.
        NetworkStats stats = new NetworkStats(0L, 3)
                .insertEntry(null, me, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, 1000L, 1L, 200L, 1L, 0L)
                .insertEntry(null, me + 1, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, 5000L, 1L, 5000L, 1L, 0L)
                .insertEntry(null, me, NetworkStats.SET_FOREGROUND, NetworkStats.TAG_NONE, 30L, 1L, 4L, 1L, 0L);
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, new StatsService(stats));
        long now = System.currentTimeMillis();
        assertEquals(1234L, CommonUtils.getNetConsumptionBySelf(app, NetWorkType.WIFI, now - 86400000L, now));
        // Bluetooth has no stats template: the query fails and nothing is counted.
        assertEquals(0L, CommonUtils.getNetConsumptionBySelf(app, NetWorkType.BLUETOOTH, now - 86400000L, now));
    }

    @Test
    public void noStatsServiceCountsNothing() {
        long now = System.currentTimeMillis();
        assertEquals(0L, CommonUtils.getNetConsumptionBySelf(RuntimeEnvironment.getApplication(), NetWorkType.MOBILE, now - 1000L, now));
    }
}
