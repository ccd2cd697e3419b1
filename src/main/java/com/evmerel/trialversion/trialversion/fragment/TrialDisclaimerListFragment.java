/*
 * Lists legal documents as preferences and opens TrialDisclaimerActivity with a document type for
 * each tapped key. onActivityCreated loads the XML, wires the base and overseas keys, then may
 * remove the disclaimer entry by region.
 */
package com.evmerel.trialversion.trialversion.fragment;

import android.os.Bundle;

import com.evmerel.trialversion.trialversion.activity.TrialDisclaimerActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.VersionUtils;

public class TrialDisclaimerListFragment extends TrialBasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference manager's storage moves to device-protected storage, so these preferences
        // can be read before the user first unlocks the device.
        this.getPreferenceManager().setStorageDeviceProtected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences must be added before initPreferences and the loop below, since both look
        // entries up by key.
        this.addPreferencesFromResource(R.xml.trial_version_disclaimer);
        this.initPreferences();
        for (String key : new String[]{"close_beta_privacy_terms_overseas", "try_new_version_privacy_terms_overseas", "disclaimer_notes_overseas"}) {
            this.findPreference(key).setOnPreferenceClickListener(this);
        }
        // Assigned before removeRestrictedPreference, which removes this exact object.
        this.disclaimerPreference = this.findPreference("disclaimer_notes_overseas");
        this.removeRestrictedPreference();
    }

    private void removeRestrictedPreference() {
        // The check is case-insensitive, so "ru" or "Ru" also removes the disclaimer, and so does
        // a disabled region.
        if (RegionUtils.isDisabled() || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
            this.getPreferenceScreen().removePreference(this.disclaimerPreference);
        }
    }

    @Override
    public boolean handlePreferenceKey(String key) {
        switch (key) {
            case "user_agreement":
                TrialDisclaimerActivity.startDisclaimer(this.getActivity(), "USER_AGREEMENT", false);
                break;
            case "privacy_terms":
                TrialDisclaimerActivity.startDisclaimer(this.getActivity(), "PRIVACY_TERMS", false);
                break;
            case "close_beta_privacy_terms_overseas":
                TrialDisclaimerActivity.startDisclaimer(this.getActivity(), "CLOSE_BETA_PRIVACY_TERMS_OVERSEAS", false);
                break;
            case "try_new_version_privacy_terms_overseas":
                TrialDisclaimerActivity.startDisclaimer(this.getActivity(), "TRY_NEW_VERSION_PRIVACY_TERMS_OVERSEAS", false);
                break;
            case "disclaimer_notes_overseas":
                TrialDisclaimerActivity.startDisclaimer(this.getActivity(), "DISCLAIMER_NOTES_OVERSEAS", false);
                break;
            default:
                // Unknown keys return false so the framework treats the click as unhandled.
                return false;
        }

        return true;
    }
}
