/*
 * Stand-in for the ROM's switch preference android.preference.VivoCheckBoxPreference, which is not
 * available off the device; the platform CheckBoxPreference does the work.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;

public class VivoCheckBoxPreference extends CheckBoxPreference {
    public VivoCheckBoxPreference(Context context) {
        super(context);
    }

    public VivoCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VivoCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
