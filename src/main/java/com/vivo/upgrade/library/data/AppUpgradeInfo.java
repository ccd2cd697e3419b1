/*
 * Plain mutable holder for one upgrade check result: package, new version code and name, apk size,
 * update text, level, a protocol block, and optional patch details. It has only getters and
 * setters and does no validation. The three patch fields are public, so they can be set without
 * the setters. They start as null, -1 and null, while the other fields start at the Java defaults
 * of 0 or null.
 */
package com.vivo.upgrade.library.data;

public class AppUpgradeInfo {
    private int allowSiUpdate;
    private int level;
    private String packageName;
    private int newVerCode;
    private String newVerName;
    /**
     * Held as an int, so a size above Integer.MAX_VALUE cannot be stored here.
     */
    private int apkSize;
    private String updateContent;
    private int protocolCode;
    private String protocolTitle;
    private String protocolContent;
    private String protocolUrl;
    /**
     * Public fields: code may assign them directly, and the setters below do the same thing.
     */
    public String patch = null;
    /**
     * Starts at -1 rather than 0, so an unset size can be told apart from a real zero.
     */
    public int patchSize = -1;
    public String patchMd5 = null;

    public AppUpgradeInfo() {
    }

    public int getAllowSiUpdate() {
        return this.allowSiUpdate;
    }

    public void setAllowSiUpdate(int allowSiUpdate) {
        this.allowSiUpdate = allowSiUpdate;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns 0 until setNewVerCode is called, because int fields default to zero.
     */
    public int getNewVerCode() {
        return this.newVerCode;
    }

    public String getPatch() {
        return this.patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    /**
     * Returns -1 until a size is set.
     */
    public int getPatchSize() {
        return this.patchSize;
    }

    public void setPatchSize(int patchSize) {
        this.patchSize = patchSize;
    }

    public String getPatchMd5() {
        return this.patchMd5;
    }

    public void setPatchMd5(String patchMd5) {
        this.patchMd5 = patchMd5;
    }

    public void setNewVerCode(int newVerCode) {
        this.newVerCode = newVerCode;
    }

    public String getNewVerName() {
        return this.newVerName;
    }

    public void setNewVerName(String newVerName) {
        this.newVerName = newVerName;
    }

    public int getApkSize() {
        return this.apkSize;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public String getUpdateContent() {
        return this.updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    /**
     * Returns 0 until setProtocolCode is called. No meaning for the values is defined in this
     * class.
     */
    public int getProtocolCode() {
        return this.protocolCode;
    }

    public void setProtocolCode(int protocolCode) {
        this.protocolCode = protocolCode;
    }

    public String getProtocolTitle() {
        return this.protocolTitle;
    }

    public void setProtocolTitle(String protocolTitle) {
        this.protocolTitle = protocolTitle;
    }

    public String getProtocolContent() {
        return this.protocolContent;
    }

    public void setProtocolContent(String protocolContent) {
        this.protocolContent = protocolContent;
    }

    public String getProtocolUrl() {
        return this.protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }
}
