/*
 * A SwitchPreference subclass whose click handling defers entirely to the androidx parent's
 * behavior.
 */
package com.galsanex.widget;

import androidx.preference.SwitchPreference;

public class VSwitchPreference extends SwitchPreference {

    @Override
    protected void onClick() {
        super.onClick();
    }

    protected VSwitchPreference() {
        super(null);
    }

}
