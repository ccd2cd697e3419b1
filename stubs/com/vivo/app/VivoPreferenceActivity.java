/*
 * Stand-in for the ROM's preference activity base com.vivo.app.VivoPreferenceActivity, which is not
 * available off the device; the platform PreferenceActivity does the work.
 */
package com.vivo.app;

import android.preference.PreferenceActivity;

public class VivoPreferenceActivity extends PreferenceActivity {
}
