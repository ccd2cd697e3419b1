/*
 * Callbacks for a trial version check: failure, success with update info, or unmet conditions.
 */
package com.evmerel.trialversion.trialversion.callback;

import com.evmerel.updater.bean.UpdateInfo;

public interface TrialCheckListener {

    void checkError();

    void checkSucceed(UpdateInfo updateInfo);

    void conditionsNotMet();
}
