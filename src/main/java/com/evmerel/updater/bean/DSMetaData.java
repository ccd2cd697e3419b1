/*
 * Holds one request's URL, parameters, network kind, priority and creation time, plus a keyInSp
 * string, and orders such records through compareTo. Records on WIFI sort ahead of records on
 * MOBILE; otherwise priority decides, then occurTime.
 */
package com.evmerel.updater.bean;

import com.evmerel.updater.utils.ConstantsUtils.NetWorkType;
import com.evmerel.updater.utils.MathUtils;

public class DSMetaData implements Comparable{
    private String url;
    /**
     * Defaults to MOBILE, so a record with no network set sorts after any WIFI record.
     */
    private String network = NetWorkType.MOBILE.toString();
    private String params;
    private int priority = 0;
    /**
     * Stamped at construction, so records with equal priority order by creation time unless
     * setOccurTime overwrites it.
     */
    private long occurTime = System.currentTimeMillis();
    private String keyInSp;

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

    @Override
    public String toString() {
        return "DSMetaData{" +
                "url='" + url + "\'" +
                ", params=" + params + "\'" +
                ", network='" + network + "\'" +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a DSMetaData yields 1, placing this record after it.
        if(!(o instanceof DSMetaData)){
            return 1;
        }

        DSMetaData that = (DSMetaData)o;
        if(NetWorkType.MOBILE.toString().equals(this.network) &&
                NetWorkType.WIFI.toString().equals(that.network)){
            return 1;
        }

        if(NetWorkType.WIFI.toString().equals(this.network) &&
                NetWorkType.MOBILE.toString().equals(that.network)){
            return -1;
        }

        // Reached for any pair that is not one WIFI and one MOBILE, including equal or other
        // network strings; occurTime breaks a priority tie only when this comparison yields 0.
        int result = MathUtils.compare(priority, that.priority);
        if(result == 0){
            result = MathUtils.compare(occurTime, that.occurTime);
        }

        return result;
    }
}
