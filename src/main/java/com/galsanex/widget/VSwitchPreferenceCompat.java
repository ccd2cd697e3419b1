/*
 * A SwitchPreferenceCompat subclass whose onClick only calls the androidx parent, keeping the
 * stock toggle behavior.
 */
package com.galsanex.widget;

import androidx.preference.SwitchPreferenceCompat;

public class VSwitchPreferenceCompat extends SwitchPreferenceCompat {

    @Override
    protected void onClick() {
        super.onClick();
    }

    protected VSwitchPreferenceCompat() {
        super(null);
    }

}
