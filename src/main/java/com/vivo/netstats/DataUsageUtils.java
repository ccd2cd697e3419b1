/*
 * Measures network traffic from two sources. One is NetworkStatsManager summaries filtered to this
 * app's uid for a chosen network type; the other is per-SIM mobile totals read through the hidden
 * NetworkTemplate and NetworkStatsHelper. SIM totals need the subscriber IMSI, which getImsiBySlot
 * obtains from the FtTelephony adapter for a slot, and getTotalSimBytes adds slots 0 and 1.
 * Failures in either path are caught and give 0 rather than an exception.
 */
package com.vivo.netstats;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.FtTelephonyAdapter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;

public class DataUsageUtils {
    /**
     * get specified network consumption data
     *
     * @param startTime unix time
     * @param type : wifi:1 mobile:0 bluetooth:7
     * @param endTime:  unix time
     * @return bytes
     */
    public static long getNetConsumption(Context context, ConstantsUtils.NetWorkType type, long startTime, long endTime) {
        // NetworkStatsManager.querySummary needs API 24, so older releases report 0 bytes.
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        return queryNetBytes(context, type, startTime, endTime);
    }

    public static String getDefaultDataSlotId(Context context) {
        // Returns the adapter's default data phone id as a decimal string.
        return String.valueOf(FtTelephonyAdapter.getFtTelephony(context.getApplicationContext()).getDefaultDataPhoneId());
    }

    public static String getImsiBySlot(Context context, int slotId) {
        String imsi = "";
        try {
            // Any exception or empty result from the adapter leaves the empty string as the
            // answer.
            String tmp = FtTelephonyAdapter.getFtTelephony(context.getApplicationContext()).getIMSIBySlotId(slotId);
            if (!TextUtils.isEmpty(tmp)) {
                imsi = tmp;
            }
        } catch (Exception e) {
        }
        return imsi;
    }

    public static long getSimBytes(Context context, int slotId, long start, long end) {
        long total = 0;
        try {
            // Builds, through a reflective static call, a NetworkTemplate covering all mobile
            // traffic for the slot's IMSI.
            Object networkTemplate = ReflectUtils.invokeDeclaredStaticMethod(
                    "android.net.NetworkTemplate", "buildTemplateMobileAll",
                    getImsiBySlot(context, slotId));
            NetworkStatsHelper helper = NetworkStatsHelper.getInstance();
            // forceUpdate only reaches the stats service once the helper has fetched it in an
            // earlier openSession. On the very first call it does nothing, and getTotalBytes then
            // opens the session.
            helper.forceUpdate();
            total = helper.getTotalBytes(networkTemplate, start, end);
        } catch (Exception e) {
             LogUtils.e("Updater/compat/Utils", "sim total data excepton " + e);
        }
        LogUtils.i("Updater/compat/Utils", "slot: "+slotId+", value: " + total);
        return total;
    }

    public static long getTotalSimBytes(Context context, long start, long end) {
        // Only slots 0 and 1 are summed. A slot whose lookup fails contributes 0 to the total.
        long total = getSimBytes(context, 0, start, end) + getSimBytes(context, 1, start, end);
        return total;
    }

    public static long queryNetBytes(Context context, ConstantsUtils.NetWorkType type, long startTime, long endTime) {
        // Repeats the API check because this method is public and can be called without going
        // through getNetConsumption.
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        long total = 0;
        long total_rx = 0;
        long total_tx = 0;
        NetworkStatsManager manager;
        long rb, tb;
        int networkType = 0;
        manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (manager == null) {
            return 0;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId;
        try {
            // Without the phone-state permission this throws SecurityException, and the method
            // reports 0.
            subscriberId = telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return total;
        }

        NetworkStats networkStats;
        NetworkStats.Bucket bucket;
        bucket = new NetworkStats.Bucket();
        // networkType starts at 0, which is ConnectivityManager.TYPE_MOBILE. MOBILE and any other
        // unmapped enum value therefore query mobile traffic.
        switch (type) {
            case WIFI:
                networkType = ConnectivityManager.TYPE_WIFI;
                break;
            case BLUETOOTH:
                networkType = ConnectivityManager.TYPE_BLUETOOTH;
                break;
            default:
                break;
        }

        networkStats = null;
        try {
            networkStats = manager.querySummary(networkType, subscriberId, startTime,
                    endTime);
        } catch (Exception e){
            LogUtils.e("Updater/compat/Utils", "getNetConsumptionBySelf", e);
        }
        if (networkStats == null) {
            return 0;
        }
        rb = 0;
        tb = 0;
        do {
            networkStats.getNextBucket(bucket);
            int uid = bucket.getUid();
            // Only buckets whose uid equals this package's uid count, with received and sent bytes
            // summed separately. For example, buckets for this uid with 1000 rx/200 tx and 500
            // rx/0 tx give 1500 + 200 = 1700.
            if (CommonUtils.getPackageUid(context) == uid) {
                rb += bucket.getRxBytes();
                tb += bucket.getTxBytes();
            }
        } while (networkStats.hasNextBucket());
        try {
            // A failure to close is only logged, so the sum already gathered is still returned.
            networkStats.close();
        } catch (Exception e){
            LogUtils.e("Updater/compat/Utils", "summaryStats close.", e);
        }
        total_rx += rb;
        total_tx += tb;
        total = total_rx + total_tx;
        return total;
    }

}
