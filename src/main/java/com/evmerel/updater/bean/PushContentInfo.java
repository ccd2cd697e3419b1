package com.evmerel.updater.bean;

/**
 * Content of a push message (transmission message body or a notification's skip content), parsed
 * with Gson: the push tag, the version it announces, and the task a click runs.
 */
public class PushContentInfo {
    /**
     * Gson fills fields by name; a key missing from the JSON leaves 0, false or null.
     */
    private int tag;
    /**
     * Null when the message names no version.
     */
    private String targetVersion;
    private String taskType;
    private String action;
    private String startActivity;
    private String packageName;
    private int startFlag;
    private boolean startByNotification;

    public int getTag() {
        return tag;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getAction() {
        return action;
    }

    public String getStartActivity() {
        return startActivity;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getStartFlag() {
        return startFlag;
    }

    public boolean isStartByNotification() {
        return startByNotification;
    }

}
