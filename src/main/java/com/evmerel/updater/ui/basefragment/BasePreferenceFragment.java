/*
 * Declares a preference-fragment base type that adds no members to PreferenceFragment.
 */
package com.evmerel.updater.ui.basefragment;

import android.preference.PreferenceFragment;

public class BasePreferenceFragment extends PreferenceFragment {
}
