/*
 * Supplies the overseas form of AccountChangeAidlManager, which changes only the support check to
 * the global-support test. getInstance stores into the inherited static mInstance, so once that
 * field is set this method returns it, whatever class created it.
 */
package com.evmerel.account.base.manageroversea;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.manager.AccountChangeAidlManager;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

public class OverSeaAccountChangeAidlManager extends AccountChangeAidlManager {
    public static AccountChangeAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (OverSeaAccountChangeAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new OverSeaAccountChangeAidlManager();
                }
            }
        }
        return mInstance;
    }
    protected OverSeaAccountChangeAidlManager() {
        // Adds this instance to AIDLManager so account-change callbacks reach it.
        AIDLManager.getInstance().addListener(this);
    }

    @Override
    protected boolean isSupport() {
        boolean supportAidl = Utils.isAccountAppSupportGlobal();
        AccountLog.debug("AccountChangeAidlManager", "supportaidl " + supportAidl);
        return supportAidl;
    }
}
