/*
 * Holds extended update settings: an audience string, a network speed threshold, a full-rollout
 * flag, four temperature limits, required storage, days bound to charging, a banner URL and a text
 * colour. Defaults apply until setters overwrite them, and two setters normalise their input.
 */
package com.evmerel.updater.bean;

import android.graphics.Color;

import com.evmerel.updater.utils.CustomFucUtils;
import com.evmerel.updater.utils.LogUtils;

public class UpdateExtInfo {

    private String areaCy; // 人群包
    private long netSpeedThreshold = 200; // 网速门限，默认200
    private int isFull = 0; // 是否是全量用户,默认灰度用户

    /**
     * t1: 弱提醒温度
     * t2: 静默安装温度
     * t3: 强提醒温度
     * manualInstallTemp: 弹窗允许的最高温度
     * */
    private int t1 = 38;
    /**
     * 47 when CustomFucUtils.isModels matches "PD2256", else 46.
     */
    private int t2 = CustomFucUtils.isModels("PD2256") ? 47 : 46;
    private int t3 = 53;
    /**
     * 51 on the matching model, otherwise the current t2, e.g. 46; this relies on t2 being
     * declared above, and later setT2 calls leave it unchanged.
     */
    private int manualInstallTemp = CustomFucUtils.isModels("PD2256") ? 51 : getT2();

    private long storage = 300L; // 升级空间，默认300M

    // 绑定充电的天数，最多5天
    private int bindChargeDay = 0;
    private String bannerUrl = "";
    private int textColor = 0xFFFF5666;

    public long getNetSpeedThreshold() {
        return netSpeedThreshold;
    }

    public void setNetSpeedThreshold(long netSpeedThreshold) {
        this.netSpeedThreshold = netSpeedThreshold;
    }

    public int getIsFull() {
        return isFull;
    }

    public void setIsFull(int isFull) {
        this.isFull = isFull;
    }

    public int getT1() {
        return t1;
    }

    public void setT1(int t1) {
        this.t1 = t1;
    }

    public int getT2() {
        return t2;
    }

    public void setT2(int t2) {
        this.t2 = t2;
    }

    public int getT3() {
        return t3;
    }

    public void setT3(int t3) {
        this.t3 = t3;
    }

    public int getManualInstallTemp() {
        return manualInstallTemp;
    }

    public void setManualInstallTemp(int manualInstallTemp) {
        this.manualInstallTemp = manualInstallTemp;
    }

    public String getAreaCy() {
        return areaCy;
    }

    public void setAreaCy(String areaCy) {
        this.areaCy = areaCy;
    }

    public long getStorage() {
        // Stored in megabytes and returned in bytes with decimal units: the default 300 becomes
        // 300 × 1000 × 1000 = 300,000,000.
        return storage * 1000 * 1000;
    }

    public void setStorage(long storage) {
        this.storage = storage;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColors) {
        if (textColors == null) {
            return;
        }
        // "255,255,86,102" splits into four parts and becomes Color.argb(255,255,86,102); three
        // parts give an opaque Color.rgb; any other count leaves textColor unchanged.
        String[] strArr = textColors.split(",");
        if (strArr == null) {
            return;
        }
        try {
            if (strArr.length == 4) {
                textColor = Color.argb(Integer.parseInt(strArr[0]),
                        Integer.parseInt(strArr[1]), Integer.parseInt(strArr[2]),
                        Integer.parseInt(strArr[3]));
            } else if (strArr.length == 3) {
                textColor = Color.rgb(Integer.parseInt(strArr[0]),
                        Integer.parseInt(strArr[1]), Integer.parseInt(strArr[2]));
            }
        } catch (Exception e) {
            // A non-numeric part throws NumberFormatException before any assignment, so textColor
            // keeps its previous value.
            LogUtils.e("<crossUp>", "setTextColor exception");
        }
        LogUtils.i("<crossUp>", "textColor:" + textColor);
    }

    public int getBindChargeDay() {
        return bindChargeDay;
    }

    public void setBindChargeDay(int bindChargeDay) {
        // Clamps into 0 to 5 days: 7 becomes 5, and 0 or -2 become 0.
        if (bindChargeDay > 0) {
            this.bindChargeDay = Math.min(bindChargeDay, 5);
        } else {
            this.bindChargeDay = 0;
        }
    }
}
