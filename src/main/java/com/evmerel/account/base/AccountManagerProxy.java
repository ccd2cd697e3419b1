package com.evmerel.account.base;

import com.evmerel.account.base.listener.AccountInfoInterface;
import com.evmerel.account.base.listenerimp.AccountInfoErrorImp;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.lang.reflect.Method;

/**
 * Picks one account-info backend per process: the built-in account base on vivo phones, otherwise
 * the passport implementation loaded by reflection. If neither applies, or reflection fails, the
 * logging-only AccountInfoErrorImp is used.
 */
public class AccountManagerProxy {
    private static final String TAG = "AccountManagerProxy";
    private AccountInfoInterface mAccountInfoInterface;
    private static volatile AccountManagerProxy INSTANCE;

    private AccountManagerProxy() {
        if (Utils.isVivoPhone()) {
            mAccountInfoInterface = (AccountInfoInterface) AccountBase.getInstance();
        } else if (Utils.isImportSDK3()) {
            try {
                Class clazz = Class.forName("com.evmerel.account.base.passport.AccountPassportInfoImp");
                Method method = clazz.getMethod("getInstance");
                // A null receiver is passed because getInstance is static. Any class-not-found or
                // invocation error is logged and leaves the field null.
                mAccountInfoInterface = (AccountInfoInterface) method.invoke(null);
            } catch (Exception ex) {
                AccountLog.errorWithThrowable(TAG, "", ex);
            }
        } else {
            AccountLog.warn(TAG, "You must import AccountSDK3.0 for other brands of phones!!!!");
        }
        if (mAccountInfoInterface == null) {
            mAccountInfoInterface = new AccountInfoErrorImp();
        }
    }

    /**
     * Returns the backend, not the proxy; AccountInfoErrorImp when no backend was resolved.
     */
    public static AccountInfoInterface getInstance() {
        if (INSTANCE == null) {
            synchronized (AccountManagerProxy.class) {
                if (INSTANCE == null) {
                    // Built once under the class lock. A failed resolution is never retried,
                    // because INSTANCE is already set.
                    INSTANCE = new AccountManagerProxy();
                }
            }
        }

        return INSTANCE.mAccountInfoInterface;
    }

}
