/*
 * Mutable settings for one update request: tag, channel, region, forced and silent flags, retry
 * count, redirected download address and the UpdateInfo2 that describes the package. Values pass
 * through plain accessors with no validation. Only retryCount starts with a set value (2); the
 * rest start null or false.
 */
package com.vivo.updaterbaseframe.bean;

public class UpdateConfig {

    /**
     * 标识
     */
    private String tag;
    /**
     * Package details such as URL, size, checksums and upgrade way; null until setUpdateInfo is
     * called.
     */
    private UpdateInfo2 updateInfo;
    /**
     * true时强制更新
     */
    private boolean forced;
    /**
     * 渠道
     */
    private String channel;
    /**
     * 判断不同国家地区的标识
     */
    private String region;
    /**
     * 是否需要进行静默下载
     */
    private boolean silent;

    /**
     * 升级重试次数
     */
    private int retryCount = 2;

    /**
     * 重定向后的真实下载地址
     */
    private String dlRedir;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public UpdateInfo2 getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo2 updateInfo) {
        this.updateInfo = updateInfo;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Stored as given; nothing here rejects zero or a negative count.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Redirected real download address; null until set, and it is kept apart from the package's
     * own downloadURL.
     */
    public String getDlRedir() {
        return dlRedir;
    }

    public void setDlRedir(String dlRedir) {
        this.dlRedir = dlRedir;
    }
}
