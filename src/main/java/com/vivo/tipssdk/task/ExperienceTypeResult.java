package com.vivo.tipssdk.task;

import com.vivo.tipssdk.callback.CallBack;
import com.vivo.tipssdk.util.ExperienceUtils;

/**
 * Works out how an experience record can be offered: 0 none, 1 open it, 2 install its app first.
 * Run directly for a synchronous answer, or on an executor, when the callback receives it. It runs
 * off the main thread, so a file the experience needs may be downloaded on the way.
 */
public class ExperienceTypeResult implements Runnable {
    private final boolean sync;
    private final CallBack<Integer> callBack;
    private final int experienceType;
    private final int payload;
    private final String experience;
    private final boolean validate;
    /**
     * Volatile so a thread that did not run this sees the value. Before run() it is 0, that is
     * none.
     */
    private volatile int type;

    public ExperienceTypeResult(boolean sync, CallBack<Integer> callBack, int experienceType, int payload,
                                String experience, boolean validate) {
        this.sync = sync;
        this.callBack = callBack;
        this.experienceType = experienceType;
        this.payload = payload;
        this.experience = experience;
        this.validate = validate;
    }

    @Override
    public void run() {
        type = ExperienceUtils.showExperienceType(experienceType, payload, experience, validate, true);
        // In sync mode the caller reads getType() after run() and the callback is skipped.
        if (!sync && callBack != null) {
            callBack.onResponse(type);
        }
    }

    public int getType() {
        return type;
    }
}
