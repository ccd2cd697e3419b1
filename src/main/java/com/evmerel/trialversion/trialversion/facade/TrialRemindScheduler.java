/*
 * Forwards to setTrialPrivacyAgreed under the fixed key "21600", passing repeatCount where
 * TrialVersionFacade passes a version code.
 */
package com.evmerel.trialversion.trialversion.facade;

import android.content.Context;

import com.evmerel.trialversion.PrivacyTermsHelper2;

public class TrialRemindScheduler {

    public void schedule(Context context, boolean state, int repeatCount) {
        PrivacyTermsHelper2.setTrialPrivacyAgreed(context, "21600", repeatCount, state);
    }
}
