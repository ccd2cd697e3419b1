/*
 * Chooses which AIDL manager serves account-change, password-verification and account-info
 * requests. The account-change getter first checks for a vivo phone and then the overseas flag. On
 * other phones that carry the passport SDK, it loads a presenter by reflection, and otherwise it
 * falls back to AccountChangeErrorImp. The other two getters branch only on the overseas flag and
 * ignore the phone brand. Nothing is cached here: each call re-reads the flags and asks the chosen
 * class for its getInstance.
 */
package com.evmerel.account.base;

import com.evmerel.account.base.absinterface.AccountChangeInterface;
import com.evmerel.account.base.listenerimp.AccountChangeErrorImp;
import com.evmerel.account.base.manager.AccountChangeAidlManager;
import com.evmerel.account.base.manager.GetAccountInfoAidlManager;
import com.evmerel.account.base.manager.VerifyPwdAidlManager;
import com.evmerel.account.base.manageroversea.OverSeaAccountChangeAidlManager;
import com.evmerel.account.base.manageroversea.OverSeaGetAccountInfoAidlManager;
import com.evmerel.account.base.manageroversea.OverSeaVerifyPwdAidlManager;
import com.evmerel.account.base.utils.AccountSystemProperties;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.lang.reflect.Method;

public class AidlManagerFactory {
    private static final String TAG = "AidlManagerFactory";

    /**
     * Returns the logging-only AccountChangeErrorImp on a non-vivo phone without the passport SDK,
     * or when the reflective lookup fails.
     */
    public static AccountChangeInterface getAccountChangeAidlManager() {
        AccountLog.debug(TAG, "getAccountChangeAidlManager");
        if (Utils.isVivoPhone()) {
            // The overseas split is reached only on vivo phones in this method.
            if (AccountSystemProperties.getInstance().isOverseas()) {
                return OverSeaAccountChangeAidlManager.getInstance();
            } else {
                return AccountChangeAidlManager.getInstance();
            }
        } else if (Utils.isImportSDK3()) {
            try {
                // Looking the class up by name means it need not be present at compile time. If
                // the passport SDK is absent, Class.forName throws and the catch below takes over.
                Class clazz = Class.forName("com.evmerel.account.base.passport.AccountPassportChangePresenter");
                Method method = clazz.getMethod("getInstance");
                // invoke(null) works because getInstance is static. An object that does not
                // implement AccountChangeInterface fails the cast with an exception that the catch
                // below also handles.
                return (AccountChangeInterface) method.invoke(null);
            } catch (Exception ex) {
                // A missing class, a missing method, an invocation error or a bad cast is logged
                // here, and control falls through to the error implementation.
                AccountLog.errorWithThrowable(TAG, "", ex);
            }
        }
        return new AccountChangeErrorImp();
    }

    /**
     * There is no brand check here. OverSeaVerifyPwdAidlManager must be assignable to
     * VerifyPwdAidlManager for this return type to compile.
     */
    public static VerifyPwdAidlManager getVerifyPwdAidlManager() {
        AccountLog.debug(TAG, "getVerifyPwdAidlManager");
        if (AccountSystemProperties.getInstance().isOverseas()) {
            return OverSeaVerifyPwdAidlManager.getInstance();
        } else {
            return VerifyPwdAidlManager.getInstance();
        }
    }

    /**
     * This uses the same overseas-only switch as the verify-password getter, so the overseas
     * variant must be a GetAccountInfoAidlManager subtype.
     */
    public static GetAccountInfoAidlManager getAccountInfoAidlManager() {
        AccountLog.debug(TAG, "getAccountInfoAidlManager");
        if (AccountSystemProperties.getInstance().isOverseas()) {
            return OverSeaGetAccountInfoAidlManager.getInstance();
        } else {
            return GetAccountInfoAidlManager.getInstance();
        }
    }
}
