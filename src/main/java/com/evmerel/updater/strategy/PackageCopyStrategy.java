/*
 * When user presence is reported and PopDialogUtils says the COUNTDOWN_INSTALL_LOCAL_FBE dialog is
 * due, passes "dialog" to a lazily built model, skipping this while a call is in progress.
 */
package com.evmerel.updater.strategy;

import com.evmerel.local.b.a_2;
import com.evmerel.local.b.b;
import com.evmerel.updater.a.c;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.PopDialogUtils;

public class PackageCopyStrategy extends c {
    private static final String TAG = "Updater/PackageCopyStrategy";
    private a_2 mPackageCopyModel;


    @Override
    public void onUserPresent(boolean userPresent) {
        super.onUserPresent(userPresent);
        boolean needPopDialog = PopDialogUtils.needPopCountDownDialog(getContext(), ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
        if (needPopDialog && !CommonUtils.isCalling(getContext())) {
            // The model is created once and reused for later user-present events.
            if (mPackageCopyModel == null) {
                mPackageCopyModel = new b(getContext());
            }
            mPackageCopyModel.a("dialog");
        }
    }

}
