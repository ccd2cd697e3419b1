/*
 * Describes an install or update step: the event id names the step from the 4001 to 4006
 * constants, and the fields carry the install and update strategy names, the conditions that were
 * not met, and a result string with a succeed or failed status.
 */
package com.vivo.updaterbaseframe.event;

public class BaseInstallEvent extends BaseEvent {

    /**
     * Status codes for eventResultStatus; since an int field starts at 0, a status that is never
     * set reads as RESULT_STATUS_FAILED.
     */
    public static final int RESULT_STATUS_SUCCEED = 1;
    public static final int RESULT_STATUS_FAILED = 0;

    /**
     * The step ids are ID_BASE plus 1 to 6, for example ID_UPDATE_EVENT is 4000 + 4 = 4004.
     */
    public static final int ID_BASE = 4000;
    public static final int ID_INSTALL_CHECK = 4001;
    public static final int ID_UPDATE_CHECK = 4002;
    public static final int ID_INSTALL_EVENT = 4003;
    public static final int ID_UPDATE_EVENT = 4004;
    public static final int ID_INSTALL_TRIGGER = 4005;
    public static final int ID_UPDATER_TRIGGER = 4006;

    private String installStrategy;
    private String updateStrategy;
    private String[] dissatisfyCondition;
    private String eventResult;
    private int eventResultStatus;

    public BaseInstallEvent(int eventId) {
        super(eventId);
    }

    /**
     * The varargs array is stored as given without a copy; calling with no conditions stores an
     * empty array, while the one-argument constructor leaves the field null.
     */
    public BaseInstallEvent(int eventId,String... condition) {
        super(eventId);
        this.dissatisfyCondition = condition;
    }

    public String getEventResult() {
        return eventResult;
    }

    public void setEventResult(String eventResult) {
        this.eventResult = eventResult;
    }

    public int getEventResultStatus() {
        return eventResultStatus;
    }

    public void setEventResultStatus(int eventResultStatus) {
        this.eventResultStatus = eventResultStatus;
    }

    public String getInstallStrategy() {
        return installStrategy;
    }

    public void setInstallStrategy(String installStrategy) {
        this.installStrategy = installStrategy;
    }

    public String getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(String updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public String[] getDissatisfyCondition() {
        return dissatisfyCondition;
    }

    public void setDissatisfyCondition(String[] dissatisfyCondition) {
        this.dissatisfyCondition = dissatisfyCondition;
    }
}
