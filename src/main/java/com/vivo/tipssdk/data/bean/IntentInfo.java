/*
 * Data holder for the parts of an intent that opens an experience, the jump type and the file it
 * works on, plus two flags. Every field is set and read through plain accessors with no checks or
 * parsing.
 */
package com.vivo.tipssdk.data.bean;

/**
 * How an experience is opened: the intent parts, the jump type ("0" activity, "1" broadcast,
 * "2" service, "3" Hiboard card) and the file it works on.
 */
public class IntentInfo {
    /**
     * Each intent part may be null, since no default is given.
     */
    private String action;
    private String category;
    private String packageName;
    private String componentName;
    private String permission;
    /**
     * Held as plain text; nothing here parses it.
     */
    private String intentUri;
    /**
     * Kept as a string, so jump types compare as text such as "0", not as numbers.
     */
    private String type;
    private String fileUri;
    /**
     * False until setAvailable(true) runs, and the same holds for the flag below.
     */
    private boolean available;
    private boolean sDataFilled;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Marks that the fields were filled from server data.
     */
    public void setsDataFilled(boolean sDataFilled) {
        this.sDataFilled = sDataFilled;
    }
}
