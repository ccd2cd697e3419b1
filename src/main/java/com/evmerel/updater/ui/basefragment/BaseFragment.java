/*
 * Gives fragments a way to read resources that falls back to the application context's resources
 * when the fragment is not attached.
 */
package com.evmerel.updater.ui.basefragment;

import android.app.Fragment;
import android.content.res.Resources;

import com.evmerel.updater.AppFeature;

public class BaseFragment extends Fragment {
    protected Resources safeGetResources() {
        if (isAdded())
            return getResources();
        else
            return AppFeature.getAppContext().getResources();
    }
}
