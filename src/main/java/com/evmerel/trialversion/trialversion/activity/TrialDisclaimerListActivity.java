/*
 * Settings-style activity that shows the trial disclaimer list layout under the about-title
 * heading; the title button in CustomTrialVersionActivity opens it.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.os.Bundle;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.CustomSettingsActivity;

public class TrialDisclaimerListActivity extends CustomSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trial_disclaimer_layout);
        initTitle(R.id.bbk_title_view, getString(R.string.osupdater_about_title));
    }
}
