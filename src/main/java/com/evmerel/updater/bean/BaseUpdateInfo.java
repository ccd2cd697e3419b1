/*
 * Holds the description of one update package: where to fetch it, its size, its checksums, its
 * change log and an optional enhanced-install policy. Several getters derive a value instead of
 * returning a field. The checksum getters prefer SHA-256 and fall back to MD5, getWay remaps the
 * assistant way under a region check, and getNetSpeedThreshold clamps out-of-range values. equals
 * compares version, change log, chosen checksum, length, URL and the nested EnhancedInstallBean,
 * and ignores the other fields.
 */
package com.evmerel.updater.bean;

import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;

public class BaseUpdateInfo {
    /** 更新方式：用户点击更新按钮 */
    public static final int ACTIVE_UPDATE = 1;
    /** 更新方式：被动更新 */
    public static final int PASSIVE_UPDATE = 0;
    /** 更新方式：智能更新 */
    public static final int SMART_UPDATE = 2;
    /** 更新方式：夜间更新 */
    public static final int TONIGHT_UPDATE = 3;
    /** 更新方式：助手更新 */
    public static final int ASSISTANT_UPDATE = 4;
    /** 更新方式：增强更新 */
    public static final int ENHANCED_UPDATE = 5;

    /**
     * Values returned by getCheckedType and getLogCheckType to tell which digest the matching
     * value getter returned.
     */
    public static final int CHECK_TYPE_SHA256 = 1;
    public static final int CHECK_TYPE_MD5 = 2;

    /**
     * String fields start as "" rather than null, so their getters return "" until a setter stores
     * something else.
     */
    private String downloadURL = "";
    private String fileName = "";
    private String type = "";
    private String version = "";
    private String updateLog = "";
    private boolean isSmartEnable = false;// 此apk是否支持智能更新
    private int way;// 更新方式
    private String logUrl = "";
    private String logZip = "";
    private String logZipMd5 = "";
    private String logZipSha256 = "";
    private String logHead = "";
    private long fileLength;
    private String md5 = "";
    private String sha256 = "";
    private boolean activePackage;
    private boolean isTrialVersion;
    private long netSpeedThreshold;// 下载过程中限制用的网络速度最高值

    private EnhancedInstallBean enhancedInstall;

    public boolean isTrialVersion() {
        return isTrialVersion;
    }

    public void setTrialVersion(boolean trialVersion) {
        isTrialVersion = trialVersion;
    }

    /**
     * When RegionUtils.isDisabled() is true, an ASSISTANT_UPDATE way is reported as ACTIVE_UPDATE. The stored field
     * is unchanged, so isUrgent can still see the raw value.
     */
    public int getWay() {
        if (RegionUtils.isDisabled() && way == ASSISTANT_UPDATE){
            return ACTIVE_UPDATE;
        }
        return way;
    }

    public void setWay(int way) {
        this.way = way;
    }

    public boolean isActivePackage() {
        return activePackage;
    }

    public void setActivePackage(boolean activePackage) {
        this.activePackage = activePackage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSmartEnable() {
        return isSmartEnable;
    }

    public void setSmartEnable(boolean smartEnable) {
        isSmartEnable = smartEnable;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public String getLogZip() {
        return logZip;
    }

    public void setLogZip(String logZip) {
        this.logZip = logZip;
    }

    public String getLogZipMd5() {
        return logZipMd5;
    }

    public void setLogZipMd5(String logZipMd5) {
        this.logZipMd5 = logZipMd5;
    }

    public void setLogZipSha256(String logZipSha256) {
        this.logZipSha256 = logZipSha256;
    }

    /**
     * Picks logZipSha256 when it is non-empty, otherwise logZipMd5; getLogCheckType makes the same
     * test, so the two agree on which digest is meant.
     */
    public String getLogZipEncryptValue() {
        if (!TextUtils.isEmpty(logZipSha256))
            return logZipSha256;
        else
            return logZipMd5;
    }

    public String getLogHead() {
        return logHead;
    }

    public void setLogHead(String logHead) {
        this.logHead = logHead;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * Returns sha256 if it is non-empty, else md5; for example, with sha256 "" and md5 set, this
     * gives the MD5 string, and getCheckedType reports CHECK_TYPE_MD5 (2) by the same test.
     */
    public String getCheckedValue() {
        if (!TextUtils.isEmpty(sha256)) {
            return sha256;
        } else {
            return md5;
        }
    }

    public int getCheckedType() {
        if (!TextUtils.isEmpty(sha256)) {
            return CHECK_TYPE_SHA256;
        } else {
            return CHECK_TYPE_MD5;
        }
    }

    public int getLogCheckType() {
        if (!TextUtils.isEmpty(logZipSha256)) {
            return CHECK_TYPE_SHA256;
        } else {
            return CHECK_TYPE_MD5;
        }
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    /**
     * A stored value at or below zero or above 1,048,576 (1024 * 1024) is replaced by 200 and
     * written back to the field, so the replacement persists; 0 or 2,000,000 yields 200, while 500
     * is returned unchanged.
     */
    public long getNetSpeedThreshold() {
        if(netSpeedThreshold <= 0 || netSpeedThreshold > 1024 * 1024){
            netSpeedThreshold = 200;
        }
        return netSpeedThreshold;
    }

    public void setNetSpeedThreshold(long netSpeedThreshold) {
        this.netSpeedThreshold = netSpeedThreshold;
    }

    /**
     * True only when an EnhancedInstallBean is present, it is flagged enhanced, and its download
     * count is positive; getRfrqcy multiplies by a positive constant, so the sign test matches a
     * test on the raw count.
     */
    public boolean isEnhancedDownload() {
        return enhancedInstall != null && enhancedInstall.isEnhanced()
                && enhancedInstall.getRfrqcy() > 0;
    }

    /**
     * Same test as isEnhancedDownload, but on the install count read through getIRfrqcy.
     */
    public boolean isEnhancedInstall() {
        return enhancedInstall != null && enhancedInstall.isEnhanced()
                && enhancedInstall.getIRfrqcy() > 0;
    }

    public EnhancedInstallBean getEnhancedInstall() {
        return enhancedInstall;
    }

    public void setEnhancedInstall(EnhancedInstallBean enhancedInstall) {
        this.enhancedInstall = enhancedInstall;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }
        if ( !(obj instanceof BaseUpdateInfo) ) {
            return false;
        }
        BaseUpdateInfo temp = (BaseUpdateInfo) obj;
        // A null version, md5, sha256 or downloadURL on the other object is replaced by "" inside
        // that object, so this call writes into its argument; a null updateLog there instead makes
        // the result false.
        if ( temp.version == null ) {
            temp.version = "";
        }
        if ( temp.updateLog == null ) {
            return false;
        }
        if ( temp.md5 == null ) {
            temp.md5 = "";
        }
        if ( temp.sha256 == null ) {
            temp.sha256 = "";
        }
        if ( temp.downloadURL == null ) {
            temp.downloadURL = "";
        }
        // The checksum compared on each side is whichever getCheckedValue picks, so an instance
        // holding only SHA-256 and another holding only MD5 compare unequal.
        return (temp.version.equals(this.version))
                && (temp.updateLog.equals(this.updateLog))
                && (temp.getCheckedValue().equals(this.getCheckedValue()))
                && (temp.fileLength == this.fileLength)
                && (temp.downloadURL.equals(this.downloadURL))
                && (temp.enhancedInstall == null ? this.enhancedInstall == null
                        : temp.enhancedInstall.equals(this.enhancedInstall));
    }

    /**
     * Urgent for ENHANCED_UPDATE (5) or a stored ASSISTANT_UPDATE (4); the remap in getWay only
     * turns 4 into 1, so the first test sees the same result as the stored field would give.
     */
    public boolean isUrgent() {
        return getWay() == ENHANCED_UPDATE || way == ASSISTANT_UPDATE;
    }

    /**
     * Policy read by isEnhancedDownload and isEnhancedInstall: an enable flag, a reminder text and
     * two counts that both default to 1.
     */
    public static class EnhancedInstallBean {

        private boolean isEnhanced = false;

        private String remind;

        private int rfrqcy = 1;
        private int iRfrqcy = 1;

        public boolean isEnhanced() {
            return isEnhanced;
        }

        public void setEnhanced(boolean enhanced) {
            isEnhanced = enhanced;
        }

        public String getRemind() {
            return remind;
        }

        public void setRemind(String remind) {
            this.remind = remind;
        }

        /**
         * Multiplies the stored count by 86,400,000 (24 * 60 * 60 * 1000) in long arithmetic, so
         * the default 1 gives 86400000 and 3 gives 259200000, and a large int count cannot
         * overflow.
         */
        public long getRfrqcy() {
            return rfrqcy * 86400000L;
        }

        public void setRfrqcy(int rfrqcy) {
            this.rfrqcy = rfrqcy;
        }

        public long getIRfrqcy() {
            return iRfrqcy * 86400000L;
        }

        public void setIRfrqcy(int iRfrqcy) {
            this.iRfrqcy = iRfrqcy;
        }

        @Override
        public boolean equals(Object obj) {
            if ( obj == this ) {
                return true;
            }
            if ( !(obj instanceof EnhancedInstallBean) ) {
                return false;
            }
            EnhancedInstallBean temp = (EnhancedInstallBean) obj;
            // Compares the raw counts rather than the scaled values, and compares remind with
            // TextUtils.equals, which treats two nulls as equal.
            return TextUtils.equals(temp.remind, this.remind) && temp.rfrqcy == this.rfrqcy
                    && temp.iRfrqcy == this.iRfrqcy
                    && temp.isEnhanced == this.isEnhanced;
        }
    }
}
