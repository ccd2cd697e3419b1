/*
 * Supplies the overseas form of VerifyPwdAidlManager, whose only change is that isSupport checks
 * global support. Both verifyPasswordInfo overloads therefore report -4 when that is missing.
 * getInstance writes the base class's mInstance, so this class and the base share one instance.
 */
package com.evmerel.account.base.manageroversea;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.manager.VerifyPwdAidlManager;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

public class OverSeaVerifyPwdAidlManager extends VerifyPwdAidlManager {

    public static VerifyPwdAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (OverSeaVerifyPwdAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new OverSeaVerifyPwdAidlManager();
                }
            }
        }
        return mInstance;
    }

    protected OverSeaVerifyPwdAidlManager() {
        // Adds this instance to AIDLManager so verify results and disconnects reach the inherited
        // handlers.
        AIDLManager.getInstance().addListener(this);
    }

    @Override
    protected boolean isSupport() {
        boolean supportAidl = Utils.isAccountAppSupportGlobal();
        AccountLog.debug(TAG, "supportaidl " + supportAidl);
        return supportAidl;
    }
}
