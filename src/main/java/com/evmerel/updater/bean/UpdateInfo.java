/*
 * Extends UpdateInfo2 with firmware update details: versions, an HTML change log, OTA type,
 * temperature limits, a storage reserve, styling and a bound-charge period.
 * getInstallTempetatureNeed combines the inherited isEnhance flag, AssistantUtils, CommonUtils and
 * the prompt style to choose which temperature limit applies. Three temperature getters fall back
 * to defaults when the stored value lies outside 1 to 99.
 */
package com.evmerel.updater.bean;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.CustomFucUtils;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

public class UpdateInfo extends UpdateInfo2 {
    private String crossVersion = "";
    private String ardVer = "";
    private String updateLogInHtml = "";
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
     * 51 on the matching model, else the clamped auto-install temperature read at construction, 46
     * by default; later setAuotInstallTemp calls leave it unchanged, and its getter applies no
     * range check.
     */
    private int manualInstallTemp = CustomFucUtils.isModels("PD2256") ? 51 : getAuotInstallTemp();
    private int ggBug = 0;

    /**
     * Already in bytes, matching the 300,000,000 that UpdateExtInfo.getStorage yields for its
     * default.
     */
    private long reservedStorage = 300000000L;
    private int styleColor = 0xFFFF5666;
    private String bannerPath = "";

    // 日志KEY版本
    private int logVer = 1;
    private boolean isGgInvite;

    private int mBindChargeDay = 0;

    public String getUpdateLogInHtml() {
        return updateLogInHtml;
    }

    public void setUpdateLogInHtml(String updateLogInHtml) {
        this.updateLogInHtml = updateLogInHtml;
    }

    public String getCrossVersion() {
        return crossVersion;
    }

    public void setCrossVersion(String crossVersion) {
        this.crossVersion = crossVersion;
    }

    public String getArdVer() {
        return ardVer;
    }

    public void setArdVer(String ardVer) {
        this.ardVer = ardVer;
    }

    public String getOtaType() {
        return otaType;
    }

    public void setOtaType(String otaType) {
        this.otaType = otaType;
    }

    public boolean isAbInstall() {
        // Case-insensitive, so "ab" also counts; an empty otaType does not.
        return "AB".equalsIgnoreCase(this.getOtaType());
    }

    public int getInduceTemp() {
        // Accepts 1 to 99 only; 0, negatives and 100 or more give 38, e.g. 120 returns 38.
        if (this.induceTemp > 0 && this.induceTemp < 100) {
            return this.induceTemp;
        } else {
            return 38;
        }
    }

    public void setInduceTemp(int induceTemp) {
        this.induceTemp = induceTemp;
    }

    public int getAuotInstallTemp() {
        if (this.auotInstallTemp > 0 && this.auotInstallTemp < 100) {
            return this.auotInstallTemp;
        } else {
            // Out-of-range values fall back to the same model-dependent default as the field
            // initializer.
            return CustomFucUtils.isModels("PD2256") ? 47 : 46;
        }
    }

    public void setAuotInstallTemp(int auotInstallTemp) {
        this.auotInstallTemp = auotInstallTemp;
    }

    public int getUrgentTemp() {
        if (this.urgentTemp > 0 && this.urgentTemp < 100) {
            return this.urgentTemp;
        } else {
            return 53;
        }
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

    public int getGgBug() {
        return ggBug;
    }

    public void setGgBug(int ggBug) {
        this.ggBug = ggBug;
    }

    public int getStyleColor() {
        return styleColor;
    }

    public void setStyleColor(int styleColor) {
        this.styleColor = styleColor;
    }

    public String getBannerPath() {
        return bannerPath;
    }

    public void setBannerPath(String bannerPath) {
        this.bannerPath = bannerPath;
    }

    public int getInstallTempetatureNeed(int mCurPromptStyle) {
        // Treats the download as not automatically completed, so style 1 resolves to the
        // manual-install limit.
        return getInstallTempetatureNeed(mCurPromptStyle, false);
    }

    public int getInstallTempetatureNeed(int mCurPromptStyle, boolean isAutoDownloadSuc) {
        // Enhanced, assistant-silent and demo updates use the urgent limit whatever the prompt
        // style or download state.
        if (this.isEnhance() || AssistantUtils.isAssistantSilent(this)
                || CommonUtils.isDemoUpdate()) {
            return this.getUrgentTemp();
        }

        if (!isAutoDownloadSuc) {
            // Style 1 uses the manual-install limit, any other style the induce limit; with
            // defaults on a non-matching model, style 1 gives 46 and style 0 gives 38.
            return mCurPromptStyle == 1 ? this.getManualInstallTemp() : this.getInduceTemp();
        }
        // 自动下载成功时，按静默安装温度判断
        return mCurPromptStyle == 1 ? this.getAuotInstallTemp() : this.getInduceTemp();
    }

    public long getReservedStorage(){
        return reservedStorage;
    }

    public void setReservedStorage(long reservedStorage) {
        this.reservedStorage = reservedStorage;
    }

    public int getLogVer() {
        return logVer;
    }

    public void setLogVer(int logVer) {
        this.logVer = logVer;
    }

    public boolean isGgInvite() {
        return isGgInvite;
    }

    public void setGgInvite(boolean isGgInvite) {
        this.isGgInvite = isGgInvite;
    }

    public long getBindChargeTime() {
        // Days to milliseconds: 2 days give 2 × 86,400,000 = 172,800,000; the day count is stored
        // as given, with no cap.
        return (86400L * 1000l) * mBindChargeDay;
    }

    public void setBindChargeDay(int bindChargeDay) {
        this.mBindChargeDay = bindChargeDay;
    }
}
