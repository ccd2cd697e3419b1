package com.evmerel.updater.config.bean;

import android.graphics.drawable.Drawable;

/**
 * One installed app found incompatible with the next system version, built from an
 * IncompatibleAppsBean entry and the installed package, and shown in the warning dialog's list.
 */
public class AppInfo {

    // 图标
    private Drawable icon;
    // 应用名
    private String label;
    // 包名
    private String pkgName;
    // 在配置列表中的顺序
    private int order;
    // 原因
    private String reason;
    // 配置中的版本号
    private int versionCode;
    // 已安装的版本号
    private int versionCodeInstall;

    /**
     * Null until setIcon is called; every field starts as null or 0.
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * The Drawable is kept as the same object, not copied, so changes to it show in the dialog
     * list too.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Position in the configured list; the installed app order plays no part.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionCodeInstall(int versionCodeInstall) {
        this.versionCodeInstall = versionCodeInstall;
    }
}
