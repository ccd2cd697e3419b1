/*
 * Base preference fragment that wires the user-agreement and privacy-terms preferences to itself
 * and funnels every click through handlePreferenceKey. Subclasses supply the key handling and may
 * set disclaimerPreference.
 */
package com.evmerel.trialversion.trialversion.fragment;

import android.preference.Preference;

import com.evmerel.updater.ui.basefragment.BasePreferenceFragment;

public abstract class TrialBasePreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference userAgreementPreference;
    private Preference privacyTermsPreference;

    protected Preference disclaimerPreference;

    /**
     * Must run after the preferences are added from a resource; if a key is missing,
     * findPreference returns null and the listener call throws.
     */
    protected void initPreferences() {
        this.userAgreementPreference = this.findPreference("user_agreement");
        this.privacyTermsPreference = this.findPreference("privacy_terms");
        this.userAgreementPreference.setOnPreferenceClickListener(this);
        this.privacyTermsPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Its result tells the framework whether the click was handled.
        return this.handlePreferenceKey(preference.getKey());
    }

    public abstract boolean handlePreferenceKey(String key);
}
