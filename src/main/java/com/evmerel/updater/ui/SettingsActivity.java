/*
 * Settings screen: it shows the activity_settings layout under a title bar; everything else is
 * inherited from CustomSettingsActivity.
 */
package com.evmerel.updater.ui;

import android.os.Bundle;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.CustomSettingsActivity;

public class SettingsActivity extends CustomSettingsActivity {
    private final static String TAG = "Updater/SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because initTitle looks up bbk_title_view inside
        // this layout.
        setContentView(R.layout.activity_settings);
        initTitle(R.id.bbk_title_view, getResources().getString(R.string.settings));
    }

}
