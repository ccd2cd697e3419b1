/*
 * Data holder for one experience: an id, a type, a title and a base URL, with an IntentInfo for
 * opening it and a RecallInfo for obtaining its app. Every field has a plain getter and setter
 * with no checks.
 */
package com.vivo.tipssdk.data.bean;

/**
 * An experience record: which tip it belongs to, how to open it and how to install its app.
 */
public class ContentInfo {
    private int id;
    private int type;
    private String title;
    private String baseUrl;
    /**
     * Object fields stay null until their setters run, so intentInfo and recallInfo must be
     * checked before use.
     */
    private IntentInfo intentInfo;
    private RecallInfo recallInfo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public IntentInfo getIntentInfo() {
        return intentInfo;
    }

    public void setIntentInfo(IntentInfo intentInfo) {
        this.intentInfo = intentInfo;
    }

    public RecallInfo getRecallInfo() {
        return recallInfo;
    }

    public void setRecallInfo(RecallInfo recallInfo) {
        this.recallInfo = recallInfo;
    }
}
