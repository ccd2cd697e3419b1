/*
 * Describes one pending statistics upload: a storage key, URL, params, allowed network, priority
 * and creation time. The network defaults to mobile, and the time is taken at construction.
 * compareTo orders WiFi entries before mobile ones, then compares priority and finally occurTime
 * via MathUtils.
 */
package com.evmerel.updater.bean;

import android.support.annotation.NonNull;

import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.MathUtils;

public class DataStatisticsMetaData implements Comparable {
    private String keyInSp;
    private String url;
    private String params;
    private String network = ConstantsUtils.NetWorkType.MOBILE.toString();
    private int priority = 0;
    private long occurTime = System.currentTimeMillis();

    public String getKeyInSp() {
        return keyInSp;
    }

    public void setKeyInSp(String keyInSp) {
        this.keyInSp = keyInSp;
    }

    public long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(long occurTime) {
        this.occurTime = occurTime;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Only url, params and network are printed; the key, priority and occurTime are left out.
     */
    @Override
    public String toString() {
        return "DataStatisticsMetaData{" +
                "url='" + url + '\'' +
                ", params=" + params + '\'' +
                ", network='" + network + '\'' +
                '}';
    }

    /**
     * For example, this entry on mobile at priority 0 against one on WiFi at priority 9 returns 1,
     * so the WiFi entry sorts first whatever the priorities are.
     */
    @Override
    public int compareTo(@NonNull Object object) {
        // Any object of another type compares as smaller, so this entry sorts after it.
        if (!(object instanceof DataStatisticsMetaData)) {
            return 1;
        }
        DataStatisticsMetaData compareDataStatisticsMetaData = (DataStatisticsMetaData) object;

        if (ConstantsUtils.NetWorkType.MOBILE.toString().equals(this.network)
                && ConstantsUtils.NetWorkType.WIFI.toString().equals(compareDataStatisticsMetaData.network)) {
            return 1;
        }

        if (ConstantsUtils.NetWorkType.WIFI.toString().equals(this.network)
                && ConstantsUtils.NetWorkType.MOBILE.toString().equals(compareDataStatisticsMetaData.network)) {
            return -1;
        }

        // Reached when both networks match, or when either is neither mobile nor WiFi.
        int priorityCompare = MathUtils.compare(this.priority, compareDataStatisticsMetaData.priority);
        if (priorityCompare == 0) {
            return MathUtils.compare(this.occurTime, compareDataStatisticsMetaData.occurTime);
        }
        return priorityCompare;
    }
}
