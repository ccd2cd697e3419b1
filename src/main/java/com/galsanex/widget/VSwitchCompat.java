/*
 * A SwitchCompat subclass that records each value passed to setChecked in its own field and keeps
 * a vibration flag set through setEnableVibrate.
 */
package com.galsanex.widget;

import androidx.appcompat.widget.SwitchCompat;

public class VSwitchCompat extends SwitchCompat {
    private boolean checked;
    private boolean vibrateEnabled;

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        this.checked = checked;
    }

    public void setEnableVibrate(boolean vibrateEnable) {
        this.vibrateEnabled = vibrateEnable;
    }

    protected VSwitchCompat() {
        super(null);
    }
}
