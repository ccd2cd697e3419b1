/*
 * Carries the state of one update download between components as an Android Parcelable: identity
 * and naming, URLs and paths, network and resume settings, status with pause and failure reasons,
 * byte counts, and hang tracking. Callers fill it through setters and read it through getters,
 * with no validation or derived values, and every field is stored exactly as given. The protected
 * Parcel constructor and writeToParcel must stay in lockstep, and CREATOR lets the framework
 * rebuild instances on the receiving side.
 */
package com.evmerel.updater.remote.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {

    private String taskName;

    private String title;

    /**
     * Defaults to 2, and resumeNetWorkType to -1; both survive parceling, so a fresh object sent
     * across keeps these values until a setter changes them.
     */
    private int downloadNetWorkType = 2;

    /**
     * Stored as given, with no range check.
     */
    private int progress;

    private String downloadUrl;

    private String savePath;

    private String downloadingVersion;

    private String fileName;

    private int resumeNetWorkType = -1;

    /**
     * Full file path of downloaded file
     */
    private String fullFilePath;

    /**
     * Default set "false", which means not visible
     */
    private boolean visible;

    /**
     * Default set "false", which means not allow download in mobile
     */
    private boolean allowDownloadInMobile;

    /**
     * Default set "false", which means not allow auto resume
     */
    private boolean allowAutoResume;

    /**
     * Stays -1 until setDownloadID is called; the default constructor leaves it there.
     */
    private long downloadID = -1;

    /**
     * Its zero default coincides with DownloadStatus.WAITING_FOR_DOWNLOADING, not NO_TASK.
     */
    private int status;

    /**
     * A free string; nothing here restricts it to the DLPauseReason tags.
     */
    private String pauseReason;

    private int downloadFailedReason;

    private String downloadErrorMsg;

    /**
     * UpdateDownloadNotification sums these across two infos to show overall size progress.
     */
    private long currentBytes;

    private long totalBytes;

    /**
     * Stored and parceled only; nothing here derives it from currentBytes.
     */
    private long hangBytes;

    private boolean downloadHang;

    private String realDownloadUrl;
    private long downloadSucceedTime;
    private String mVgcVersionShow;

    /**
     * Leaves every field at its declared default: status 0, downloadID -1, downloadNetWorkType 2,
     * resumeNetWorkType -1, flags false and references null.
     */
    public DownloadInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which differs from declaration
     * order: progress and the network types come after downloadErrorMsg. Parcel carries no field
     * names, so reordering, adding or removing a read here without the matching write shifts every
     * later value into the wrong field.
     */
    protected DownloadInfo(Parcel in) {
        taskName = in.readString();
        title = in.readString();
        downloadUrl = in.readString();
        savePath = in.readString();
        downloadingVersion = in.readString();
        fileName = in.readString();
        fullFilePath = in.readString();
        // Booleans travel as one byte each, and any nonzero byte reads back as true.
        visible = in.readByte() != 0;
        allowDownloadInMobile = in.readByte() != 0;
        allowAutoResume = in.readByte() != 0;
        downloadID = in.readLong();
        status = in.readInt();
        pauseReason = in.readString();
        downloadFailedReason = in.readInt();
        downloadErrorMsg = in.readString();
        progress = in.readInt();
        downloadNetWorkType = in.readInt();
        resumeNetWorkType = in.readInt();
        currentBytes = in.readLong();
        totalBytes = in.readLong();
        hangBytes = in.readLong();
        downloadHang = in.readByte() != 0;
        realDownloadUrl = in.readString();
        downloadSucceedTime = in.readLong();
        mVgcVersionShow = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskName);
        dest.writeString(title);
        dest.writeString(downloadUrl);
        dest.writeString(savePath);
        dest.writeString(downloadingVersion);
        dest.writeString(fileName);
        dest.writeString(fullFilePath);
        // true becomes 1 and false 0, matching the nonzero test on the reading side.
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (allowDownloadInMobile ? 1 : 0));
        dest.writeByte((byte) (allowAutoResume ? 1 : 0));
        dest.writeLong(downloadID);
        dest.writeInt(status);
        dest.writeString(pauseReason);
        dest.writeInt(downloadFailedReason);
        dest.writeString(downloadErrorMsg);
        dest.writeInt(progress);
        dest.writeInt(downloadNetWorkType);
        dest.writeInt(resumeNetWorkType);
        dest.writeLong(currentBytes);
        dest.writeLong(totalBytes);
        dest.writeLong(hangBytes);
        dest.writeByte((byte) (downloadHang ? 1 : 0));
        dest.writeString(realDownloadUrl);
        dest.writeLong(downloadSucceedTime);
        dest.writeString(mVgcVersionShow);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this by the exact name CREATOR; createFromParcel delegates to the Parcel
     * constructor, and newArray allocates arrays of null entries for batch unmarshalling.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDownloadNetWorkType() {
        return downloadNetWorkType;
    }

    public void setDownloadNetWorkType(int downloadNetWorkType) {
        this.downloadNetWorkType = downloadNetWorkType;
    }

    public int getResumeNetWorkType() {
        return resumeNetWorkType;
    }

    public void setResumeNetWorkType(int resumeNetWorkType) {
        this.resumeNetWorkType = resumeNetWorkType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getDownloadingVersion() {
        return downloadingVersion;
    }

    public void setDownloadingVersion(String downloadingVersion) {
        this.downloadingVersion = downloadingVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFullFilePath() {
        return fullFilePath;
    }

    public void setFullFilePath(String fullFilePath) {
        this.fullFilePath = fullFilePath;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isAllowDownloadInMobile() {
        return allowDownloadInMobile;
    }

    public void setAllowDownloadInMobile(boolean allowDownloadInMobile) {
        this.allowDownloadInMobile = allowDownloadInMobile;
    }

    public boolean isAllowAutoResume() {
        return allowAutoResume;
    }

    public void setAllowAutoResume(boolean allowAutoResume) {
        this.allowAutoResume = allowAutoResume;
    }

    public long getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts any int, with no check against the DownloadStatus codes.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getPauseReason() {
        return pauseReason;
    }

    public void setPauseReason(String pauseReason) {
        this.pauseReason = pauseReason;
    }

    public int getDownloadFailedReason() {
        return downloadFailedReason;
    }

    public void setDownloadFailedReason(int downloadFailedReason) {
        this.downloadFailedReason = downloadFailedReason;
    }

    public String getDownloadErrorMsg() {
        return downloadErrorMsg;
    }

    public void setDownloadErrorMsg(String downloadErrorMsg) {
        this.downloadErrorMsg = downloadErrorMsg;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getHangBytes() {
        return hangBytes;
    }

    public void setHangBytes(long hangBytes) {
        this.hangBytes = hangBytes;
    }

    public boolean isDownloadHang() {
        return downloadHang;
    }

    public void setDownloadHang(boolean downloadHang) {
        this.downloadHang = downloadHang;
    }

    public String getRealDownloadUrl() {
        return realDownloadUrl;
    }

    public void setRealDownloadUrl(String realDownloadUrl) {
        this.realDownloadUrl = realDownloadUrl;
    }

    public long getDownloadSucceedTime() {
        return downloadSucceedTime;
    }

    public void setDownloadSucceedTime(long downloadSucceedTime) {
        this.downloadSucceedTime = downloadSucceedTime;
    }

    /**
     * Accessor names drop the m prefix of the backing field mVgcVersionShow.
     */
    public String getVgcVersionShow() {
        return mVgcVersionShow;
    }

    public void setVgcVersionShow(String vgcVersionShow) {
        this.mVgcVersionShow = vgcVersionShow;
    }

    @Override
    public String toString() {
        return "task: " + this.taskName + "; downloadId: " + this.downloadID
                + "; downloadingVer: " + this.downloadingVersion + "; currentBytes: "
                + this.currentBytes + "; totalBytes: " + this.totalBytes + "; status: "
                + this.status + "; progress: " + this.progress + "; isHang: "
                + this.downloadHang + "; hangBytes: " + this.hangBytes + "; mVgcVersionShow: "
                + this.mVgcVersionShow;
    }
}
