/*
 * Holds one boot-page answer about the host app's new features: app identity and version, a type
 * and type id, and a list of Function entries. Four fields have only setters and are read solely
 * by toString, which prints every field for logging.
 */
package com.vivo.tipssdk.data.bean;

import java.util.List;

/**
 * New-feature info of the host app as returned by the boot page request.
 */
public class FeatureInfo {
    private int id;
    private String appPackageName;
    private String version;
    private long versionCode;
    private int type;
    private int typeId;
    /**
     * Null until setFunctions runs; the list is stored as given, not copied.
     */
    private List<Function> functions;

    public void setId(int id) {
        this.id = id;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public List<Function> getFunctions() {
        return functions;
    }

    public void setFunctions(List<Function> functions) {
        this.functions = functions;
    }

    @Override
    public String toString() {
        // Functions are printed through the List's own toString, which calls Function.toString for
        // each entry; a null list prints as null.
        return "FeatureInfo{id=" + id
                + ", appPackageName='" + appPackageName + '\''
                + ", version='" + version + '\''
                + ", versionCode=" + versionCode
                + ", type=" + type
                + ", typeId=" + typeId
                + ", functions=" + functions
                + '}';
    }
}
