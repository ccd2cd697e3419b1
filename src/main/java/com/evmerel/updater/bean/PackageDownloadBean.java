/*
 * Bundles one BaseUpdateInfo with the details of a single download request: the task, whether it
 * was started manually, the download type and URL, whether mobile data may be used, and a
 * network-type code. It only stores these values; nothing here checks them or links them to each
 * other.
 */
package com.evmerel.updater.bean;

public class PackageDownloadBean {

    /**
     * 任务
     */
    private String task;

    /**
     * 待下载的更新包信息
     */
    private BaseUpdateInfo baseUpdateInfo;

    /**
     * 是否手动更新
     */
    private boolean isManu;

    /**
     * 下载类型
     */
    private String downloadType;

    /**
     * 下载路径
     */
    private String downloadUrl;

    /**
     * 是否允许在数据网络下载
     */
    private boolean allowADlInMobile;

    /**
     * Stays 2 when the no-argument constructor is used; the full constructor always overwrites it
     * with its argument.
     */
    private int downloadNetType = 2;

    public PackageDownloadBean() {
    }

    /**
     * Sets every field except allowADlInMobile, which stays false until setAllowADlInMobile is
     * called. downloadUrl is kept apart from the download URL inside baseUpdateInfo, and neither
     * is copied from the other.
     */
    public PackageDownloadBean(BaseUpdateInfo baseUpdateInfo,
                               String task,
                               boolean isManu,
                               String downloadType,
                               String downloadUrl,
                               int downloadNetType) {
        this.baseUpdateInfo = baseUpdateInfo;
        this.task = task;
        this.isManu = isManu;
        this.downloadType = downloadType;
        this.downloadUrl = downloadUrl;
        this.downloadNetType = downloadNetType;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public BaseUpdateInfo getBaseUpdateInfo() {
        return baseUpdateInfo;
    }

    public void setBaseUpdateInfo(BaseUpdateInfo baseUpdateInfo) {
        this.baseUpdateInfo = baseUpdateInfo;
    }

    public boolean isManu() {
        return isManu;
    }

    public void setManu(boolean manu) {
        isManu = manu;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isAllowADlInMobile() {
        return allowADlInMobile;
    }

    public void setAllowADlInMobile(boolean allowADlInMobile) {
        this.allowADlInMobile = allowADlInMobile;
    }

    public int getDownloadNetType() {
        return downloadNetType;
    }

    public void setDownloadNetType(int downloadNetType) {
        this.downloadNetType = downloadNetType;
    }
}
