/*
 * Parcelable state record for an A/B update install: package type, install strategy, fota and vgc
 * versions, state, progress, failure code, file paths and temperature thresholds. The temperature
 * fields default per model through CustomFucUtils.isModels("PD2256"). The other fields start at
 * "", null, 0 or false until a constructor or setter fills them. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, which is not their declaration order.
 */
package com.evmerel.updater.remote.abinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmerel.updater.utils.CustomFucUtils;

public class AbUpdateInfo implements Parcelable {

    /**
     * packageType and installStrategy default to "" rather than null, so constructors that skip
     * them still yield non-null strings.
     */
    private String packageType = "";
    private String installStrategy = "";
    private String fotaVersion;
    private String vgcVersion;
    private int updateState = 0;
    private float progress;
    private int installFailedCode;

    private boolean undoPreInstall;

    private String fotaFilePath;
    private String vgcFilePath;
    private int pauseReason;
    //安装状态时候的温度
    private int installTemperature = CustomFucUtils.isModels("PD2256") ? 47 : 46;
    //自动恢复的温度
    private int autoResumeTemperature = !CustomFucUtils.isModels("PD2256") ? 46 : 47;
    //手动恢复的温度
    private int manualResumeTemperature = CustomFucUtils.isModels("PD2256") ? 51 : 46;
    //表示现在检测到的是安装还是恢复的状态
    private int installOrResumePrepareStatus = 0;
    //助手需要的data数据
    private String mHelperDsData = "";
    //更新包类型，true:全量包  false:增量包
    private boolean mIsFull;
    //true:自动恢复  false:手动恢复
    private boolean mIsAutoResume;

    /**
     * Leaves every field at its default, which suits filling the object through setters.
     */
    public AbUpdateInfo() {
    }

    /**
     * The temperature thresholds, paths and flags are not set here and keep their defaults.
     */
    public AbUpdateInfo(String packageType, String fotaVersion, String vgcVersion) {
        this.packageType = packageType;
        this.fotaVersion = fotaVersion;
        this.vgcVersion = vgcVersion;
    }

    public AbUpdateInfo(String packageType, String fotaVersion, String vgcVersion,
                        int updateState, float progress) {
        this.packageType = packageType;
        this.fotaVersion = fotaVersion;
        this.vgcVersion = vgcVersion;
        this.updateState = updateState;
        this.progress = progress;
    }

    public AbUpdateInfo(String packageType, String installStrategy, String fotaVersion, String vgcVersion) {
        this.packageType = packageType;
        this.installStrategy = installStrategy;
        this.fotaVersion = fotaVersion;
        this.vgcVersion = vgcVersion;
    }

    public AbUpdateInfo(String packageType, String installStrategy, String fotaVersion, String vgcVersion,
                        int updateState, float progress) {
        this.packageType = packageType;
        this.installStrategy = installStrategy;
        this.fotaVersion = fotaVersion;
        this.vgcVersion = vgcVersion;
        this.updateState = updateState;
        this.progress = progress;
    }

    /**
     * Overwrites the per-model temperature defaults with the values written by the sender, so the
     * receiver gets the sender's thresholds. Fields are read in the same sequence writeToParcel
     * uses: pauseReason comes before the paths, and autoResumeTemperature follows mIsFull.
     */
    protected AbUpdateInfo(Parcel in) {
        packageType = in.readString();
        installStrategy = in.readString();
        fotaVersion = in.readString();
        vgcVersion = in.readString();
        updateState = in.readInt();
        progress = in.readFloat();
        installFailedCode = in.readInt();
        undoPreInstall = in.readByte() != 0;
        pauseReason = in.readInt();
        fotaFilePath = in.readString();
        vgcFilePath = in.readString();
        installTemperature = in.readInt();
        installOrResumePrepareStatus = in.readInt();
        mHelperDsData = in.readString();
        mIsFull = in.readByte() != 0;
        autoResumeTemperature = in.readInt();
        mIsAutoResume = in.readInt() != 0;
        manualResumeTemperature = in.readInt();
    }

    /**
     * Parcelable factory; it routes every instance created from a Parcel through the protected
     * constructor above.
     */
    public static final Creator<AbUpdateInfo> CREATOR = new Creator<AbUpdateInfo>() {
        @Override
        public AbUpdateInfo createFromParcel(Parcel in) {
            return new AbUpdateInfo(in);
        }

        @Override
        public AbUpdateInfo[] newArray(int size) {
            return new AbUpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be written here and read in the Parcel constructor at the same
        // position; otherwise every value after it shifts by one.
        dest.writeString(packageType);
        dest.writeString(installStrategy);
        dest.writeString(fotaVersion);
        dest.writeString(vgcVersion);
        dest.writeInt(updateState);
        dest.writeFloat(progress);
        dest.writeInt(installFailedCode);
        // Booleans go over as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (undoPreInstall ? 1 : 0));
        dest.writeInt(pauseReason);
        dest.writeString(fotaFilePath);
        dest.writeString(vgcFilePath);
        dest.writeInt(installTemperature);
        dest.writeInt(installOrResumePrepareStatus);
        dest.writeString(mHelperDsData);
        dest.writeByte((byte) (mIsFull ? 1 : 0));
        dest.writeInt(autoResumeTemperature);
        dest.writeByte((byte) (mIsAutoResume ? 1 : 0));
        dest.writeInt(manualResumeTemperature);
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getFotaVersion() {
        return fotaVersion;
    }

    public void setFotaVersion(String fotaVersion) {
        this.fotaVersion = fotaVersion;
    }

    public String getVgcVersion() {
        return vgcVersion;
    }

    public void setVgcVersion(String vgcVersion) {
        this.vgcVersion = vgcVersion;
    }

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getInstallFailedCode() {
        return installFailedCode;
    }

    public void setInstallFailedCode(int installFailedCode) {
        this.installFailedCode = installFailedCode;
    }

    public int getPauseReason() {
        return pauseReason;
    }

    public void setPauseReason(int pauseReason) {
        this.pauseReason = pauseReason;
    }

    public String getInstallStrategy() {
        return installStrategy;
    }

    public void setInstallStrategy(String installStrategy) {
        this.installStrategy = installStrategy;
    }

    public boolean isUndoPreInstall() {
        return undoPreInstall;
    }

    public void setUndoPreInstall(boolean undoPreInstall) {
        this.undoPreInstall = undoPreInstall;
    }

    public String getFotaFilePath() {
        return fotaFilePath;
    }

    public void setFotaFilePath(String fotaFilePath) {
        this.fotaFilePath = fotaFilePath;
    }

    public String getVgcFilePath() {
        return vgcFilePath;
    }

    public void setVgcFilePath(String vgcFilePath) {
        this.vgcFilePath = vgcFilePath;
    }

    public int getInstallTemperature() {
        return installTemperature;
    }

    public void setInstallTemperature(int installTemperature) {
        this.installTemperature = installTemperature;
    }

    public int getAutoResumeTemperature() {
        return autoResumeTemperature;
    }

    public void setAutoResumeTemperature(int autoResumeTemperature) {
        this.autoResumeTemperature = autoResumeTemperature;
    }

    public int getManualResumeTemperature() {
        return manualResumeTemperature;
    }

    public void setManualResumeTemperature(int manualResumeTemperature) {
        this.manualResumeTemperature = manualResumeTemperature;
    }

    public int getInstallOrResumePrepareStatus() {
        return installOrResumePrepareStatus;
    }

    public void setInstallOrResumePrepareStatus(int installOrResumePrepareStatus) {
        this.installOrResumePrepareStatus = installOrResumePrepareStatus;
    }

    public String getHelperDsData() {
        return mHelperDsData;
    }

    public void setHelperDsData(String helperDsData) {
        mHelperDsData = helperDsData;
    }

    public boolean isFull() {
        return mIsFull;
    }

    public void setFull(boolean full) {
        this.mIsFull = full;
    }

    public boolean isAutoResume() {
        return mIsAutoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.mIsAutoResume = autoResume;
    }

    @Override
    public String toString() {
        // Leaves out undoPreInstall, the helper data, mIsFull, mIsAutoResume and the two resume
        // temperatures, so log lines built from this do not show them.
        return "AbUpdateInfo{" +
                "packageType=" + packageType +
                ", installStrategy=" + installStrategy +
                ", fotaVersion=" + fotaVersion + '\'' +
                ", vgcVersion=" + vgcVersion + '\'' +
                ", updateState=" + updateState +
                ", progresss=" + progress +
                ", installFailedCode=" + installFailedCode +
                ", fotaFilePath=" + fotaFilePath +
                ", vgcFilePath=" + vgcFilePath +
                ", installTemp=" + installTemperature +
                ", inOrRePreStatus=" + installOrResumePrepareStatus +
                ", pauseReason=" + pauseReason +
                '}';
    }

}
