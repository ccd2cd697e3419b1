package com.evmerel.updater.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evmerel.updater.utils.JumpUtils;

/**
 * Entry used by the system Settings (action com.vivo.action.ACTION_SYSTEM_UPDATER and its search
 * results): forwards to the update screen, or to the updater settings for the "settings" result.
 */
public class UpdateTempActivity extends Activity {
    /**
     * Key of the Settings search extra; only the value "settings" routes to the updater settings
     * screen.
     */
    private static final String EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent source = getIntent();
        // A missing intent or any other key value opens the update screen.
        boolean toSettings = source != null && "settings".equals(source.getStringExtra(EXTRA_FRAGMENT_ARG_KEY));
        Intent target = new Intent(this, toSettings ? SettingsActivity.class : UpdateActivity.class);
        if (source != null && source.getExtras() != null) {
            target.putExtras(source.getExtras());
        }
        JumpUtils.startActivitySafety(this, target);
        // This activity only forwards, so it closes right after starting the target.
        finish();
    }
}
