/*
 * Carries install progress, status, package details and failure context for the install flow,
 * extending BaseInstallEvent. Ids are computed as offsets from a private base of 4100, so each
 * lands between 4101 and 4129, and none equals an id declared in the other event classes here.
 * Fields start at Java defaults (zero, false or null) unless a constructor or setter assigns them;
 * the String varargs form passes its arguments to the base class only.
 */
package com.evmerel.updater.rx.event;

import com.vivo.updaterbaseframe.event.BaseInstallEvent;

public class InstallEvent extends BaseInstallEvent {
    /**
     * Changing this base shifts every id below it; with 4100, AB_INTALL_PROGRESS is 4101 and
     * AB_INSTALL_DELETED_ZIP is 4129.
     */
    private static final int INSTALL_ID_BASE = 4100;

    public static final int AB_INTALL_PROGRESS = INSTALL_ID_BASE + 1;
    /**
     * Equals 4102, unlike CopyEvent.INSTALL_CHECK_SUCCEED, which is 2048, so the same name means
     * different ids in the two classes.
     */
    public static final int INSTALL_CHECK_SUCCEED = INSTALL_ID_BASE + 2;
    public static final int CHECK_UPDATE_AB_INSTALL_VERIFY = INSTALL_ID_BASE + 3;
    public static final int AB_CHECK_FAILED = INSTALL_ID_BASE + 4;
    public static final int AB_SPACE_VERIFY_FAILED = INSTALL_ID_BASE + 5;

    /**
     * Offsets jump from 5 to 11, so no id here takes 4106 to 4110.
     */
    public static final int BATTERY_NOT_ENOUGH = INSTALL_ID_BASE + 11;
    public static final int SDCARD_NOT_MOUNTED = INSTALL_ID_BASE + 12;
    public static final int SDCARD_MOUNTED = INSTALL_ID_BASE + 13;
    /**
     * Value 4114; CheckEvent.CHECKING shares the name but is 1.
     */
    public static final int CHECKING = INSTALL_ID_BASE + 14;
    public static final int CHECK_FAILED = INSTALL_ID_BASE + 15;
    public static final int CHECK_SUCCEED = INSTALL_ID_BASE + 16;

    public static final int CHECK_UPDATE_INFO_NOT_EXIST = INSTALL_ID_BASE + 17;
    public static final int CHECK_INTEGRITY_FAILED = INSTALL_ID_BASE + 18;
    public static final int CHECK_FILE_NOT_EXIST = INSTALL_ID_BASE + 19;
    public static final int TRY_TO_INSTALL = INSTALL_ID_BASE + 20;
    public static final int CHECK_IS_MONKEY_NOW = INSTALL_ID_BASE + 21;


    public static final int REFUSE_PRIVACY_TERMS = INSTALL_ID_BASE + 22;


    public static final int TRY_INSTALL_FAILED = INSTALL_ID_BASE + 23;

    public static final int SMART_INTALL_TYR_CYCLE_FINISHED = INSTALL_ID_BASE + 24;

    public static final int SMART_INTALL_ENTER_INSTALL = INSTALL_ID_BASE + 25;

    public static final int INSTALL_PREPARING = INSTALL_ID_BASE + 26;

    public static final int TEMPETATURE_NOT_SATISFY = INSTALL_ID_BASE + 27;
    public static final int RECOVERY_INSTALL_STORAGE_NOT_SATISFY = INSTALL_ID_BASE + 28;
    public static final int AB_INSTALL_DELETED_ZIP = INSTALL_ID_BASE + 29;

    private int installStatus;
    private float installProgress;
    private String packageType;

    private String fotaVersion;
    private String vgcVersion;
    private int code;
    /**
     * A long, so space sizes beyond the int range fit; it stays 0 until setAbSpaceRequired is
     * called.
     */
    private long abSpaceRequired;

    private int tempetatureNeeded;

    /**
     * Backs the overridden strategy accessors below, so reads through a BaseInstallEvent reference
     * return this field.
     */
    private String mInstallStrategy;
    private boolean mIsAutoResume;

    public InstallEvent(int eventId) {
        super(eventId);
    }

    /**
     * Only the base class receives these strings; none of this class's own fields are set, so they
     * keep their defaults.
     */
    public InstallEvent(int eventId, String... arrayArg) {
        super(eventId, arrayArg);
    }

    /**
     * Example: new InstallEvent(AB_INTALL_PROGRESS, 0.5f, s) sets progress 0.5 and status s, while
     * packageType stays null.
     */
    public InstallEvent(int eventId, float installProgress, int installStatus) {
        super(eventId);
        this.installProgress = installProgress;
        this.installStatus = installStatus;
    }

    public InstallEvent(int eventId, float installProgress, int installStatus, String packageType) {
        super(eventId);
        this.installProgress = installProgress;
        this.installStatus = installStatus;
        this.packageType = packageType;
    }

    public float getInstallProgress() {
        return installProgress;
    }

    public void setInstallProgress(float installProgress) {
        this.installProgress = installProgress;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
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



    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getAbSpaceRequired() {
        return abSpaceRequired;
    }

    public void setAbSpaceRequired(long abSpaceRequired) {
        this.abSpaceRequired = abSpaceRequired;
    }

    public int getTempetatureNeeded() {
        return tempetatureNeeded;
    }

    public void setTempetatureNeeded(int tempetatureNeeded) {
        this.tempetatureNeeded = tempetatureNeeded;
    }

    @Override
    public String getInstallStrategy() {
        return mInstallStrategy;
    }

    @Override
    public void setInstallStrategy(String mInstallStrategy) {
        this.mInstallStrategy = mInstallStrategy;
    }

    public boolean isAutoResume() {
        return mIsAutoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.mIsAutoResume = autoResume;
    }
}
