package com.vivo.tipssdk.data.bean;

/**
 * How to get the app of an experience that is not installed: recall flag 1 means through the app
 * store (third app id and param), 2 means from a local apk.
 */
public class RecallInfo {
    /**
     * The default 0 is neither 1 nor 2 until set. thirdAppId and thirdParam apply only to flag 1.
     */
    private int recallFlag;
    private String appPackage;
    private String thirdAppId;
    private String thirdParam;

    public int getRecallFlag() {
        return recallFlag;
    }

    public void setRecallFlag(int recallFlag) {
        this.recallFlag = recallFlag;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getThirdAppId() {
        return thirdAppId;
    }

    public void setThirdAppId(String thirdAppId) {
        this.thirdAppId = thirdAppId;
    }

    public String getThirdParam() {
        return thirdParam;
    }

    public void setThirdParam(String thirdParam) {
        this.thirdParam = thirdParam;
    }
}
