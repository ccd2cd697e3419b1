/*
 * Pairs a task class with the lifecycle stage it has reached. Unlike the other events here, it
 * does not extend BaseEvent, and both values are fixed at construction.
 */
package com.evmerel.updater.rx.event;

public class TaskLifeCycleEvent {
    public enum LifeCycle {
        onPreExecute, doInBackground, onPostExecute
    }

    private LifeCycle mCurrentLifeCycle;
    private Class mTaskType;

    public TaskLifeCycleEvent(Class taskType, LifeCycle currentLifeCycle) {
        this.mCurrentLifeCycle = currentLifeCycle;
        this.mTaskType = taskType;
    }

    public LifeCycle getCurrentLifeCycle() {
        return mCurrentLifeCycle;
    }


    public Class getTaskType() {
        return mTaskType;
    }
}
