/*
 * Holds the description of one available update package and derives verification and policy values
 * from it. The checksum getters prefer SHA-256 and fall back to MD5 when the SHA-256 text is
 * empty. Each returns the value together with a CHECK_TYPE code, so callers verify with the
 * matching algorithm. The nested EnhancedPolicy turns day counts into millisecond delays, and
 * isEnhance combines the way code with those delays. equals compares the fields that identify a
 * detected version, so two checks that return the same package compare equal.
 */
package com.vivo.updaterbaseframe.bean;

import android.text.TextUtils;

public class UpdateInfo2 {

    /**
     * 被动升级标识
     */
    public static final int PASSIVE_UPDATE = 0;

    /**
     * 主动升级标识
     */
    public static final int ACTIVE_UPDATE = 1;

    /**
     * 智能升级标识
     */
    public static final int SMART_UPDATE = 2;

    /**
     * 夜间升级标识
     */
    public static final int TONIGHT_UPDATE = 3;

    /**
     * 辅助更新标识
     */
    public static final int ASSISTANT_4_UPDATER = 4;

    /**
     * 增强升级标识
     */
    public static final int ENHANCED_UPDATE = 5;

    /**
     * Codes returned by getPackageVerfyType and getLogVerfyType that name the digest held by the
     * matching value.
     */
    public static final int CHECK_TYPE_SHA256 = 1;

    public static final int CHECK_TYPE_MD5 = 2;

    /**
     * 是否为尝鲜版本
     */
    private boolean isTrialVersion;
    /**
     * 升级包类型
     */
    private String packageType;
    /**
     * 升级方式： 0-被动升级 1-主动升级 2-智能升级 3-夜间升级 4-辅助更新 5-增强升级
     */
    private int way;
    /**
     * 是否使用主动下载策略
     */
    private boolean activePackage;
    private String type;
    /**
     * 升级包URL
     */
    private String downloadURL = "";
    /**
     * 升级包文件大小
     */
    private long fileLength;
    private String fileName = "";
    /**
     * 版本号
     */
    private String version = "";
    /**
     * 升级日志
     */
    private String updateLog = "";

    /**
     * 是否进入智能更新
     */
    private boolean isSmartEnable = false;
    /**
     * 升级日志zip包地址
     */
    private String logUrl = "";
    private String logZip = "";
    /**
     * 升级日志压缩包Md5值，用于校验zip包
     */
    private String logZipMd5 = "";

    /**
     * 升级日志压缩包Sha256值，用于校验zip包
     */
    private String logZipSha256 = "";

    private String logHead = "";
    /**
     * 升级包的MD5值
     */
    private String md5 = "";

    /**
     * 升级包的Sha256值
     */
    private String sha256 = "";
    /**
     * 升级网络升速网速阀值
     */
    private long netSpeedThreshold;
    /**
     * 增强升级策略信息
     */
    private EnhancedPolicy enhancedInstall;
    /**
     * 辅助升级应用属性
     */
    private Object assistantBean;

    /**
     * 存储其他需要使用的内容
     */
    private Object otherBean;

    public boolean isTrialVersion() {
        return isTrialVersion;
    }

    public void setTrialVersion(boolean trialVersion) {
        isTrialVersion = trialVersion;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public int getWay() {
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

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getLogZipSha256() {
        return logZipSha256;
    }

    public void setLogZipSha256(String logZipSha256) {
        this.logZipSha256 = logZipSha256;
    }

    /**
     * Returns logZipSha256 when it is non-empty, else logZipMd5. getLogVerfyType tests the same
     * condition, so the value and the algorithm code always agree.
     */
    public String getLogVerfyValue() {
        return !TextUtils.isEmpty(logZipSha256) ? logZipSha256 : logZipMd5;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * Same rule for the package itself. TextUtils.isEmpty treats null and empty alike, so a null
     * sha256 falls back to md5, and md5 is returned even when it is empty as well.
     */
    public String getPackageVerfyValue() {
        return !TextUtils.isEmpty(sha256) ? sha256 : md5;
    }

    /**
     * Mirrors getPackageVerfyValue. For example, an empty sha256 with md5 set gives CHECK_TYPE_MD5
     * (2), and a non-empty sha256 gives CHECK_TYPE_SHA256 (1) whatever md5 holds.
     */
    public int getPackageVerfyType() {
        return !TextUtils.isEmpty(sha256) ? CHECK_TYPE_SHA256 : CHECK_TYPE_MD5;
    }

    /**
     * Same test as getLogVerfyValue, so the code matches the returned log digest.
     */
    public int getLogVerfyType() {
        return !TextUtils.isEmpty(logZipSha256) ? CHECK_TYPE_SHA256 : CHECK_TYPE_MD5;
    }

    public long getNetSpeedThreshold() {
        // Zero, negative values and values above 1048576 (1024*1024) are replaced by 200 and
        // written back to the field, so this getter also changes state. For example, 0 becomes
        // 200, 2000000 becomes 200 and 500 stays 500.
        if (netSpeedThreshold <= 0 || netSpeedThreshold > 1024 * 1024) {
            netSpeedThreshold = 200;
        }
        return netSpeedThreshold;
    }

    public void setNetSpeedThreshold(long netSpeedThreshold) {
        this.netSpeedThreshold = netSpeedThreshold;
    }

    /**
     * 增强升级
     *
     * @return 是否是增强升级
     */
    public boolean isEnhance() {
        // True only for way 5 with a present, enabled policy whose download or install delay is
        // positive. For example, way 5, enabled, installDays 0 and downloadDays 1 gives true
        // through the download delay alone.
        return way == ENHANCED_UPDATE && (isEnhancedDownload() || isEnhancedInstall());
    }

    public boolean isEnhancedDownload() {
        // The delay is positive only when downloadDays is positive, so a day count of 0 or below
        // turns this off even when the policy is enabled.
        return enhancedInstall != null && enhancedInstall.isEnabled() && enhancedInstall.getDownloadDelay() > 0;
    }

    public boolean isEnhancedInstall() {
        // Same rule applied to installDays.
        return enhancedInstall != null && enhancedInstall.isEnabled() && enhancedInstall.getInstallDelay() > 0;
    }

    public EnhancedPolicy getEnhancedInstall() {
        return enhancedInstall;
    }

    public void setEnhancedInstall(EnhancedPolicy enhancedInstall) {
        this.enhancedInstall = enhancedInstall;
    }

    /**
     * 判断两次检测到的更新版本是否一样
     *
     * @param obj UpdateInfo2
     */
    @Override
    public boolean equals(Object obj) {
        // Compares version, updateLog, md5, fileLength, downloadURL, the enhanced policy and both
        // extra beans. sha256, way, fileName and the log and other fields play no part in the
        // result.
        if (obj == this) {
            return true;
        } else if (obj instanceof UpdateInfo2) {
            UpdateInfo2 v = (UpdateInfo2) obj;
            // Null strings on the argument are replaced in place with empty strings, so equals
            // changes the other object. A null updateLog on the argument instead makes the result
            // false at once.
            if (v.version == null) {
                v.version = "";
            }
            if (v.updateLog == null) {
                return false;
            }
            if (v.md5 == null) {
                v.md5 = "";
            }
            if (v.downloadURL == null) {
                v.downloadURL = "";
            }

            // Each Object field matches when both sides are null, or when the argument's value
            // accepts this object's value through its own equals.
            boolean ret = (v.assistantBean == null ? this.assistantBean == null : v.assistantBean.equals(this.assistantBean));
            boolean retOthers = (v.otherBean == null ? this.otherBean == null : v.otherBean.equals(this.otherBean));
            boolean retEnhanced = (v.enhancedInstall == null ? this.enhancedInstall == null : v.enhancedInstall.equals(this.enhancedInstall));

            return v.version.equals(this.version)
                    && v.updateLog.equals(this.updateLog)
                    && v.md5.equals(this.md5)
                    && v.fileLength == this.fileLength
                    && v.downloadURL.equals(this.downloadURL)
                    && retEnhanced
                    && ret
                    && retOthers;
        }
        return false;
    }

    public Object getAssistantBean() {
        return assistantBean;
    }

    public void setAssistantBean(Object assistantBean) {
        this.assistantBean = assistantBean;
    }

    public Object getOtherBean() {
        return otherBean;
    }

    public void setOtherBean(Object otherBean) {
        this.otherBean = otherBean;
    }

    /**
     * Policy for enhanced updates. A fresh instance has enabled false and both day counts 1, so it
     * reports positive delays, but the checks in the outer class stay false until it is enabled.
     */
    public static class EnhancedPolicy {
        private boolean enabled = false;
        private String label;
        private int downloadDays = 1;
        private int installDays = 1;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public long getDownloadDelay() {
            // Converts days to milliseconds. The long cast before multiplying keeps large counts
            // from overflowing int: 1 day gives 86400000, and 30 days gives 2592000000, which is
            // beyond int range.
            return (long) downloadDays * 24 * 60 * 60 * 1000;
        }

        public void setDownloadDays(int downloadDays) {
            this.downloadDays = downloadDays;
        }

        public long getInstallDelay() {
            return (long) installDays * 24 * 60 * 60 * 1000;
        }

        public void setInstallDays(int installDays) {
            this.installDays = installDays;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof EnhancedPolicy) {
                EnhancedPolicy enhancedPolicy = (EnhancedPolicy) obj;
                // The label is compared null-safely, and enabled plus both day counts must also
                // match.
                return (enhancedPolicy.label == null ? this.label == null : enhancedPolicy.label.equals(this.label))
                        && enhancedPolicy.downloadDays == this.downloadDays
                        && enhancedPolicy.installDays == this.installDays
                        && enhancedPolicy.enabled == this.enabled;
            } else {
                return false;
            }
        }
    }
}
