/*
 * Plain data holder for one app entry: package name, integer version, a second version kept as a
 * string, a reason string and an ordering value, each with an unchecked getter and setter.
 */
package com.evmerel.updater.config.bean;

public class IncompatibleAppsBean {

    // 包名
    private String pkName;
    // 版本号
    private int version;
    // 原始版本
    private String ardVer;
    // 原因
    private String reason;
    // 顺序，默认 Integer.MAX_VALUE
    private int order = Integer.MAX_VALUE;

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getArdVer() {
        return ardVer;
    }

    public void setArdVer(String ardVer) {
        this.ardVer = ardVer;
    }


    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns Integer.MAX_VALUE unless setOrder was called, so an entry without an explicit order
     * holds the largest int.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // The reason field is left out of this text form.
        return "IncompatibleAppsBean{" +
                "pkName='" + pkName + '\'' +
                ", version=" + version +
                ", ardVer='" + ardVer + '\'' +
                ", order=" + order +
                '}';
    }
}
