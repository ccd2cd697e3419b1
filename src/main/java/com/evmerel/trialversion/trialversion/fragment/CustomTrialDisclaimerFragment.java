/*
 * Base preference screen for trial-program disclaimer entries. It looks up three preferences by
 * key, registers itself as their click listener, and forwards each click to a subclass hook as the
 * clicked preference's key.
 */
package com.evmerel.trialversion.trialversion.fragment;

import android.preference.Preference;

import com.evmerel.updater.ui.basefragment.BasePreferenceFragment;

public abstract class CustomTrialDisclaimerFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener {

    private Preference tryNewVersionPrivacyPref;
    protected Preference closeBetaPrivacyPref;//用户关闭内测
    private Preference disclaimerNotesPref;



    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prerenceKey = preference.getKey();
        return onPreferenceClick(prerenceKey);
    }

    /**
     * Must run after the preferences with these keys are loaded into the screen. If a key is
     * missing, findPreference returns null and the listener call on it throws.
     */
    protected void initPreference() {
        tryNewVersionPrivacyPref = findPreference("try_new_version_privacy_terms_overseas");
        closeBetaPrivacyPref = findPreference("close_beta_privacy_terms_overseas");
        disclaimerNotesPref = findPreference("disclaimer_notes_overseas");
        tryNewVersionPrivacyPref.setOnPreferenceClickListener(this);
        closeBetaPrivacyPref.setOnPreferenceClickListener(this);
        disclaimerNotesPref.setOnPreferenceClickListener(this);

    }

    /**
     * Gets the key of the clicked preference. Its result is returned from the click listener,
     * where true marks the click as handled.
     */
    public abstract boolean onPreferenceClick(String key);
}
