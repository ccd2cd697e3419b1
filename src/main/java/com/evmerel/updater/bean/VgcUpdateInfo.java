/*
 * Extends UpdateInfo2 with the vgc update's details: an h5Link, a display version, OTA type, an
 * ardVer string, temperature limits, a log key version and bound-charge days.
 * getInstallTempetatureNeed applies the same selection as UpdateInfo, but each temperature getter
 * here returns the stored value without range checks.
 */
package com.evmerel.updater.bean;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.CustomFucUtils;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

public class VgcUpdateInfo extends UpdateInfo2 {

    private String h5Link;
    private String versionShow;
    private String otaType = "";
    /**
     * t1: 弱提醒温度
     * t2: 静默安装温度
     * t3: 强提醒温度
     * manualInstallTemp: 弹窗允许的最高温度
     * */
    private int induceTemp = 38;
    /**
     * 47 when CustomFucUtils.isModels matches "PD2256", else 46.
     */
    private int auotInstallTemp = CustomFucUtils.isModels("PD2256") ? 47 : 46;
    private int urgentTemp = 53;
    /**
     * Reads auotInstallTemp during construction, after it is initialised, giving 46 on other
     * models; later setAuotInstallTemp calls leave it unchanged.
     */
    private int manualInstallTemp = CustomFucUtils.isModels("PD2256") ? 51 : getAuotInstallTemp();
    private String ardVer = "";
    // 日志KEY版本
    private int logVer = 1;

    private int mBindChargeDay = 0;

    public String getH5Link() {
        return h5Link;
    }

    public void setH5Link(String h5Link) {
        this.h5Link = h5Link;
    }

    public String getVersionShow() {
        return versionShow;
    }

    public void setVersionShow(String versionShow) {
        this.versionShow = versionShow;
    }

    public String getArdVer() {
        return ardVer;
    }

    public void setArdVer(String ardVer) {
        this.ardVer = ardVer;
    }

    public void setLogVer(int logVer) {
        this.logVer = logVer;
    }

    public int getLogVer() {
        return logVer;
    }

    public String getOtaType() {
        return otaType;
    }

    public void setOtaType(String otaType) {
        this.otaType = otaType;
    }

    public int getInduceTemp() {
        return induceTemp;
    }

    public void setInduceTemp(int induceTemp) {
        this.induceTemp = induceTemp;
    }

    public int getAuotInstallTemp() {
        return auotInstallTemp;
    }

    public void setAuotInstallTemp(int auotInstallTemp) {
        this.auotInstallTemp = auotInstallTemp;
    }

    public int getUrgentTemp() {
        return urgentTemp;
    }

    public void setUrgentTemp(int urgentTemp) {
        this.urgentTemp = urgentTemp;
    }

    public int getManualInstallTemp() {
        return manualInstallTemp;
    }

    public void setManualInstallTemp(int manualInstallTemp) {
        this.manualInstallTemp = manualInstallTemp;
    }

    public boolean isAbInstall() {
        // Case-insensitive; "ab" counts, an empty otaType does not.
        return "AB".equalsIgnoreCase(this.otaType);
    }

    public int getInstallTempetatureNeed(int mCurPromptStyle){
        // Assumes the download did not complete automatically, so style 1 resolves to the
        // manual-install limit.
        return getInstallTempetatureNeed(mCurPromptStyle, false);
    }

    public int getInstallTempetatureNeed(int mCurPromptStyle, boolean isAutoDownloadSuc) {
        // Enhanced, assistant-silent and demo updates use urgentTemp regardless of prompt style.
        if (this.isEnhance() || AssistantUtils.isAssistantSilent(this)
                || CommonUtils.isDemoUpdate()) {
            return this.getUrgentTemp();
        }

        if (!isAutoDownloadSuc) {
            return mCurPromptStyle == 1 ? this.getManualInstallTemp() : this.getInduceTemp();
        }
        // After an automatic download, style 1 uses the auto-install limit and other styles the
        // induce limit; with defaults on a non-matching model, style 1 gives 46.
        return mCurPromptStyle == 1 ? this.getAuotInstallTemp() : this.getInduceTemp();
    }

    public long getBindChargeTime() {
        // One day is 86,400,000 ms, so 3 days give 259,200,000; the stored day count is not
        // capped.
        return (86400L * 1000l) * mBindChargeDay;
    }

    public void setBindChargeDay(int bindChargeDay) {
        this.mBindChargeDay = bindChargeDay;
    }
}
