/*
 * Update-info variant whose factory returns its own type and whose level downgrade does nothing.
 */
package com.vivo.upgradelibrary.normal;

import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

public class NormalAppUpdateInfo extends AppUpdateInfo {
    @Override
    public AppUpdateInfo newInstance() {
        return new NormalAppUpdateInfo();
    }

    /**
     * Left empty: a call with any level changes no state.
     */
    @Override
    public void downGradeLevel(int level) {
    }
}
