/*
 * Plain record of one pending self-upgrade: level, version code and name, package size, and
 * download bookkeeping made up of status, download count and last download time. Only the level,
 * status, download count and last download time can change after construction; the version name
 * and size are read only through toString.
 */
package com.evmerel.updater.selfupgrade;

public class UpgradeInfo {
    private int apkSize;
    private int apkStatus;
    private int dlTimes;
    private long lastDlTime;
    private int level;
    private int versionCode;
    private String versionName;

    /**
     * New info starts with status 100, no downloads and a last download time of 0; status 100 is
     * one of the two values the download-check alarm acts on.
     */
    public UpgradeInfo(int level, int versionCode, String versionName, int apkSize) {
        this(level, versionCode, versionName, apkSize, 100, 0, 0);
    }

    public UpgradeInfo(int level, int versionCode, String versionName, int apkSize, int apkStatus, int dlTimes, long lastDlTime) {
        this.level = level;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkSize = apkSize;
        this.apkStatus = apkStatus;
        this.dlTimes = dlTimes;
        this.lastDlTime = lastDlTime;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public int getApkStatus() {
        return this.apkStatus;
    }

    public void setApkStatus(int apkStatus) {
        this.apkStatus = apkStatus;
    }

    public int getDlTimes() {
        return this.dlTimes;
    }

    public void setDlTimes(int dlTimes) {
        this.dlTimes = dlTimes;
    }

    public long getLastDlTime() {
        return this.lastDlTime;
    }

    public void setLastDlTime(long lastDlTime) {
        this.lastDlTime = lastDlTime;
    }

    /**
     * Lists all seven fields on one line, with the version code first and the last download time
     * last.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("versionCode: ");
        stringBuilder.append(this.versionCode);
        stringBuilder.append(", versionName: ");
        stringBuilder.append(this.versionName);
        stringBuilder.append(", Level: ");
        stringBuilder.append(this.level);
        stringBuilder.append(", apkSize: ");
        stringBuilder.append(this.apkSize);
        stringBuilder.append(", apkStatus: ");
        stringBuilder.append(this.apkStatus);
        stringBuilder.append(", dlTimes: ");
        stringBuilder.append(this.dlTimes);
        stringBuilder.append(", lastDlTime: ");
        stringBuilder.append(this.lastDlTime);
        return stringBuilder.toString();
    }
}
