/*
 * Wraps the hidden network statistics service, reached by reflection through
 * TrafficStats.getStatsService, as a lazily created process-wide singleton. openSession fetches
 * the service once and opens a session on it. getTotalBytes opens that session on first use and
 * reads received plus sent bytes for a template over a time range. forceUpdate asks an already
 * fetched service to refresh its counters. Reflective errors are logged and give null or 0.
 */
package com.vivo.netstats;

import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;

public class NetworkStatsHelper {
    private static String TAG = "Updater/INetworkStats";
    private static NetworkStatsHelper instance;
    /**
     * Both fields start null and are filled by openSession. The session is then reused by every
     * later getTotalBytes call.
     */
    private Object session = null;
    private Object statsService = null;

    private NetworkStatsHelper() {
    }

    public static NetworkStatsHelper getInstance() {
        // Created on first request. The instance, with its cached service and session, then lives
        // for the rest of the process.
        if (instance == null) {
            instance = new NetworkStatsHelper();
        }
        return instance;
    }

    public Object openSession() {
        try {
            if (statsService == null) {
                statsService = ReflectUtils.invokeDeclaredStaticMethod(
                        "android.net.TrafficStats", "getStatsService");
            }

            if (statsService != null) {
                this.session = ReflectUtils.invokeDeclaredMethod(
                        this.statsService, "openSession");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "openSession exception " + e);
        }
        return this.session;
    }

    public void forceUpdate() {
        try {
            if (statsService != null) {
                ReflectUtils.invokeDeclaredMethod(statsService, "forceUpdate");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "F update stats exception " + e);
        }
    }

    public long getTotalBytes(Object networkTemplate, long start, long end) {
        long now = System.currentTimeMillis();
        long totalBytes = 0;

        if (networkTemplate != null) {
            try {
                if (statsService == null) {
                    // The session is opened only while the service is still null, so once the
                    // service is fetched the same session object is reused.
                    openSession();
                }

                if (session != null) {
                    Object summary = ReflectUtils.invokeDeclaredMethod(session, "getHistoryForNetwork",
                            networkTemplate, 10);
                    // getValues totals the history between start and end, with now as the current
                    // time and no Entry passed in. The rx and tx byte fields of the returned entry
                    // are then added together.
                    summary = ReflectUtils.invokeDeclaredMethod(summary, "getValues",
                            new Class[]{long.class, long.class, long.class,
                                    ReflectUtils.getClass("android.net.NetworkStatsHistory$Entry")},
                            new Object[]{start, end, now, null});
                    if (summary != null) {
                        long rxBytes = (Long) ReflectUtils.getDeclaredFieldValue(summary, "rxBytes");
                        long txBytes = (Long) ReflectUtils.getDeclaredFieldValue(summary, "txBytes");

                        totalBytes = rxBytes + txBytes;
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "getTotalBytes exception " + e);
            }
        }
        return totalBytes;
    }
}
