/*
 * Holds one self-upgrade offer: level, new version code and name, and APK size, plus download
 * bookkeeping made up of status, download count and last download time. The four-argument
 * constructor delegates to the full one with defaults for the bookkeeping; the setters allow later
 * updates, and toString prints everything.
 */
package com.evmerel.updater.bean;

/**
 * 自升级bean类
 *
 */
public class SelfUpgradeInfo {

    private int level;

    private int newVerCode;

    private String newVername;

    private int apkSize;

    private int apkStatus;

    private int dlTimes;

    private long lastDlTime;

    /**
     * Starts a new offer with apkStatus 100, dlTimes 0 and lastDlTime 0.
     */
    public SelfUpgradeInfo(int level, int newVerCode, String newVername,
            int apkSize) {
        this(level, newVerCode, newVername, apkSize, 100, 0, 0);
    }

    /**
     * Takes the download state explicitly; the short constructor routes through here.
     */
    public SelfUpgradeInfo(int level, int newVerCode, String newVername,
            int apkSize, int apkStatus, int dlTimes, long lastDlTime) {
        this.level = level;
        this.newVerCode = newVerCode;
        this.newVername = newVername;
        this.apkSize = apkSize;
        this.apkStatus = apkStatus;
        this.dlTimes = dlTimes;
        this.lastDlTime = lastDlTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getNewVerCode() {
        return newVerCode;
    }

    public void setNewVerCode(int newVerCode) {
        this.newVerCode = newVerCode;
    }

    public String getNewVername() {
        return newVername;
    }

    public void setNewVername(String newVername) {
        this.newVername = newVername;
    }

    public int getApkSize() {
        return apkSize;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public int getApkStatus() {
        return apkStatus;
    }

    public void setApkStatus(int apkStatus) {
        this.apkStatus = apkStatus;
    }

    public int getDlTimes() {
        return dlTimes;
    }

    public void setDlTimes(int dlTimes) {
        this.dlTimes = dlTimes;
    }

    public long getLastDlTime() {
        return lastDlTime;
    }

    public void setLastDlTime(long lastDlTime) {
        this.lastDlTime = lastDlTime;
    }

    /**
     * Includes every field, so one log line shows the whole record.
     */
    @Override
    public String toString() {
        return "versionCode: " + newVerCode + ", versionName: " + newVername + ", Level: " +
            level + ", apkSize: " + apkSize + ", apkStatus: " + apkStatus +
            ", dlTimes: " + dlTimes + ", lastDlTime: " + lastDlTime;
    }

}
