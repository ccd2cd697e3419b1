/*
 * Acts as the public facade of the account SDK: a lazily created singleton whose initFirst sets up
 * the base library and the domain and identifier helpers, then turns the security wrapper off. Two
 * atomic flags record whether that base setup and the full init have run. Account accessors
 * forward to the backend that AccountManagerProxy resolves, and change, verify and info requests
 * go through AidlManagerFactory. Presenters come from PresenterFactory and asynchronous commands
 * from CommandExecutor. The facade stores no account data, and every call fetches its delegate
 * again, so it reflects whatever each factory picks at that moment.
 */
package com.evmerel.account.base;

import android.app.Activity;
import android.content.Context;

import com.evmerel.account.base.abspresenter.AbsAccountInfoResultPresenter;
import com.evmerel.account.base.abspresenter.AbsGetAccountPhotoPresenter;
import com.evmerel.account.base.abspresenter.AbsRetrievedInfoPresenter;
import com.evmerel.account.base.abspresenter.AbsSysAppOpenTokenPresenter;
import com.evmerel.account.base.abspresenter.AbsVerifyPasswordPresenter;
import com.evmerel.account.base.command.AbsCommand;
import com.evmerel.account.base.command.CommandExecutor;
import com.evmerel.account.base.utils.IdentifierManagerHelper;
import com.evmerel.account.base.manager.GetOpenidVivoTokenAidlManager;
import com.evmerel.account.base.presenter.AccountBindPhonePresenter;
import com.evmerel.account.base.presenter.AccountFindPwdPresenter;
import com.evmerel.account.base.presenter.ToVivoAccountPresenter;
import com.evmerel.account.base.utils.BaseLib;
import com.evmerel.account.base.utils.DeviceProxy;
import com.evmerel.account.base.utils.DomainHelper;
import com.evmerel.account.base.utils.SecurityWrap;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Both getInstance variants share one instance, and whichever runs first decides whether
 * construction also runs initFirst.
 */
public class BBKAccountManager {
    private final static String TAG = "BBKAccountManager";
    /**
     * Set only after every step of initFirst has run. init reads it so the base setup is not
     * repeated when the deprecated getInstance(Context) already did it.
     */
    public AtomicBoolean mInited = new AtomicBoolean();
    /**
     * Set at the end of init, and once true it turns every later init call into a no-op.
     */
    public AtomicBoolean mPassportInited = new AtomicBoolean();
    /**
     * volatile lets double-checked locking publish a fully constructed instance to other threads.
     */
    private static volatile BBKAccountManager instance;

    /**
     * Used by getInstance(), which performs no setup and leaves initialisation to init.
     */
    private BBKAccountManager() {
    }

    private BBKAccountManager(Context context) {
        initFirst(context);
    }

    /**
     * @deprecated 请改用{@link #init(Context, boolean)}，此方法保留目的使旧代码正常编译通过
     */
    @Deprecated
    public static BBKAccountManager getInstance(Context context) {
        // If getInstance() ran first, the instance already exists and this context is ignored, so
        // no initialisation happens through this path.
        if (instance == null) {
            synchronized (BBKAccountManager.class) {
                if (instance == null) {
                    instance = new BBKAccountManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 进行BBKAccountSDK初始化
     * @param context
     */
    private void initFirst(Context context) {
        // A null context returns before mInited is set, so a later init call can still perform the
        // setup.
        if (context == null) {
            return;
        }
        // The helpers below receive the long-lived application context rather than whatever
        // Activity or component the caller passed.
        context = context.getApplicationContext();

        BaseLib.init(context);
        DomainHelper.getInstance().init(context);
        IdentifierManagerHelper.getInstance().init(context);
        // Every base setup turns the security wrapper off, so a caller that wants it on must call
        // setSecuritySDKEnable(true) after init.
        setSecuritySDKEnable(false);
        // The SDK version in this log is a fixed literal, while the APK version comes from the
        // same call that getVersion uses.
        AccountLog.info(TAG, "BBKAccountSDK Version: 2.0.2.0\t BBKAccountAPK version: " + Utils.getAccountVersion());
        mInited.set(true);
    }

    /**
     * This builds the instance without a context and therefore without running initFirst.
     */
    public static BBKAccountManager getInstance() {
        if (instance == null) {
            synchronized (BBKAccountManager.class) {
                if (instance == null) {
                    instance = new BBKAccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * 进行BBKAccountSDK等初始化 (默认中国大陆环境，若区域类型需特殊处理，请调用{@link #init(Context, boolean)})
     * @param context
     */
    public void init(Context context) {
        // Delegates with isOverSea false, so the overseas flag is set to false the first time this
        // completes.
        init(context, false);
    }

    /**
     * 进行BBKAccountSDK等初始化
     * @param context
     * @param isOverSea 是否海外（true:海外环境 false:大陆环境）
     */
    public void init(Context context, boolean isOverSea) {
        // A null context returns without touching either flag, so a later call with a context
        // still initialises.
        if (context == null) {
            return;
        }
        //passport仅需做一次初始化
        if (mPassportInited.get()) {
            return;
        }
        // This skips the base setup when the deprecated context constructor already ran initFirst.
        if (!mInited.get()) {
            // BBKAccountSDK未初始化
            initFirst(context);
        }

        //海外环境标识初始化
        DeviceProxy.setIsOverSea(isOverSea);

        mPassportInited.set(true);
    }

    public int getVersion() {
        return Utils.getAccountVersion();
    }

    /**
     * {@code AccountInfoInterface#isLogin()}
     */
    public boolean isLogin() {
        // AccountManagerProxy keeps the backend it picked on first use, so every accessor here
        // talks to the same backend for the whole process.
        return AccountManagerProxy.getInstance().isLogin();
    }

    /**
     * {@code AccountInfoInterface#getUserName()}
     */
    public String getUserName() {
        return AccountManagerProxy.getInstance().getUserName();
    }

    /**
     * {@code AccountInfoInterface#getUserName(boolean)}
     */
    public String getUserName(boolean decrypt) {
        return AccountManagerProxy.getInstance().getUserName(decrypt);
    }

    /**
     * {@code AccountInfoInterface#getSk()}
     */
    public String getSk() {
        return AccountManagerProxy.getInstance().getSk();
    }

    /**
     * {@code AccountInfoInterface#getAccountNameType()}
     */
    public String getAccountNameType() {
        return AccountManagerProxy.getInstance().getAccountNameType();
    }

    /**
     * {@code AccountInfoInterface#getUuid()}
     */
    public String getUuid() {
        return AccountManagerProxy.getInstance().getUuid();
    }

    /**
     * {@link AccountBase#getToken()}
     * @deprecated systoken已废弃，后续请不要使用。
     */
    @Deprecated
    public String getToken() {
        // This bypasses AccountManagerProxy and calls AccountBase directly, even on phones where
        // the proxy would pick the passport backend.
        return AccountBase.getInstance().getToken();
    }

    /**
     * {@code AccountInfoInterface#getvivoToken()}
     */
    public String getvivoToken() {
        return AccountManagerProxy.getInstance().getvivoToken();
    }

    /**
     * {@code AccountInfoInterface#getPhonenum()}
     */
    public String getPhonenum() {
        return AccountManagerProxy.getInstance().getPhonenum();
    }

    /**
     * {@code AccountInfoInterface#getPhonenum(boolean)}
     */
    public String getPhonenum(boolean decrypt) {
        return AccountManagerProxy.getInstance().getPhonenum(decrypt);
    }

    /**
     * {@code AccountInfoInterface#getEmail()}
     */
    public String getEmail() {
        return AccountManagerProxy.getInstance().getEmail();
    }

    /**
     * {@code AccountInfoInterface#getEmail(boolean)}
     */
    public String getEmail(boolean decrypt) {
        return AccountManagerProxy.getInstance().getEmail(decrypt);
    }

    /**
     * {@code AccountInfoInterface#getOpenid()}
     */
    public String getOpenid() {
        return AccountManagerProxy.getInstance().getOpenid();
    }

    /**
     * {@code AccountInfoInterface#getSignKey()}
     */
    public String getSignKey() {
        return AccountManagerProxy.getInstance().getSignKey();
    }

    /**
     * {@code AccountInfoInterface#removeAccount()}
     */
    public void removeAccount() {
        // Like the other proxy-backed accessors, this only logs when AccountManagerProxy has no
        // real backend.
        AccountManagerProxy.getInstance().removeAccount();
    }

    /**
     * {@code AccountInfoInterface#getAccountRegionCode()}
     */
    public String getAccountRegionCode() {
        return AccountManagerProxy.getInstance().getAccountRegionCode();
    }

    /**
     * {@link AccountFindPwdPresenter#accountFindPwd(int, boolean, Activity)}
     */
    public void accountFindPwd(int requestCode, boolean hideToast, Activity activity) {
        AccountFindPwdPresenter.accountFindPwd(requestCode, hideToast, activity);
    }

    /**
     * {@link AccountBindPhonePresenter#accountBindPhone(int, CharSequence, Activity)}
     */
    public void accountBindPhone(int requestCode, CharSequence content, Activity activity) {
        AccountBindPhonePresenter.accountBindPhone(requestCode, content, activity);
    }

    /**
     * {@link ToVivoAccountPresenter#toVivoAccount(Activity)}
     */
    public boolean toVivoAccount(Activity context) {
        return ToVivoAccountPresenter.toVivoAccount(context);
    }

    /**
     * {@link AbsVerifyPasswordPresenter#verifyPassword(String, String, boolean, OnPasswordInfoVerifyListener)}
     */
    public AbsVerifyPasswordPresenter verifyPasswordInfo(String password, OnPasswordInfoVerifyListener listener) {
        // A presenter is fetched from PresenterFactory for each call and returned after the
        // verification request has been started on it.
        AbsVerifyPasswordPresenter presenter = PresenterFactory.getVerifyPasswordPresenter();
        // A null type and false select the plain verification, not the remove-account flow.
        presenter.verifyPassword(null, password, false, listener);
        return presenter;
    }

    /**
     * {@link AbsVerifyPasswordPresenter#verifyPassword(String, String, boolean, OnPasswordInfoVerifyListener)}
     */
    public AbsVerifyPasswordPresenter verifyPasswordInfo(String type, String password, OnPasswordInfoVerifyListener listener) {
        AbsVerifyPasswordPresenter presenter = PresenterFactory.getVerifyPasswordPresenter();
        // The type is passed through unchanged, so a null type behaves like the two-argument
        // overload.
        presenter.verifyPassword(type, password, false, listener);
        return presenter;
    }

    /**
     * {@link AbsVerifyPasswordPresenter#verifyPassword(String, String, boolean, OnPasswordInfoVerifyListener)}
     */
    public AbsVerifyPasswordPresenter verifyPasswordInfoForRemoveAccount(String password, OnPasswordInfoVerifyListener listener) {
        AbsVerifyPasswordPresenter presenter = PresenterFactory.getVerifyPasswordPresenter();
        // The true flag is the only difference from the null-type verifyPasswordInfo overload.
        presenter.verifyPassword(null, password, true, listener);
        return presenter;
    }

    /**
     * {@link AbsRetrievedInfoPresenter#retrievedAccount(OnRetrievedInfoListener)}
     */
    public AbsRetrievedInfoPresenter getRetrievedInfo(OnRetrievedInfoListener listener) {
        AbsRetrievedInfoPresenter presenter = PresenterFactory.getRetrievedInfoPresenter();
        presenter.retrievedAccount(listener);
        return presenter;
    }

    /**
     * {@link AbsSysAppOpenTokenPresenter#getOpenToken(boolean, Activity, String, OnOpentokenResultListener)}
     */
    public AbsSysAppOpenTokenPresenter getAccountInfoForOpentoken(boolean hideToast, Activity activity, String callingAppId, OnOpentokenResultListener listener) {
        AbsSysAppOpenTokenPresenter presenter = PresenterFactory.getSysAppOpenTokenPresenter();
        presenter.getOpenToken(hideToast, activity, callingAppId, listener);
        return presenter;
    }

    /**
     * {@link AbsAccountInfoResultPresenter#getAccountInfoForResult(boolean, Activity, OnAccountInfoResultListener)}
     */
    public AbsAccountInfoResultPresenter getAccountInfoForResult(boolean hideToast, Activity activity, OnAccountInfoResultListener listener, String... accountInfoField) {
        AbsAccountInfoResultPresenter presenter = PresenterFactory.getAccountInfoPresenter();
        // This is the only presenter getter here with a null check. A null from the factory starts
        // no request and returns null to the caller.
        if(presenter != null ) {
            presenter.getAccountInfoForResult(hideToast, activity ,listener);
            return presenter;
        }
        return null;
    }

    /**
     * {@link AbsGetAccountPhotoPresenter#getAccountPhoto(OnAccountPhotoDataListener)}
     */
    public AbsGetAccountPhotoPresenter getAccountPhoto(OnAccountPhotoDataListener listener) {
        AbsGetAccountPhotoPresenter presenter = PresenterFactory.getAccountPhotoPresenter();
        presenter.getAccountPhoto(listener);
        return presenter;
    }

    /**
     * {@link #registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener, boolean)}
     */
    public void registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener) {
        // Defaults doPatch to true.
        registBBKAccountsUpdateListener(listener, true);
    }

    /**
     * {@link AccountLoginProxy#registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener, boolean)}
     */
    public void registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener, boolean doPatch) {
        // Update listeners are kept by AccountLoginProxy, not by the AccountManagerProxy backend.
        AccountLoginProxy.getInstance().registBBKAccountsUpdateListener(listener, doPatch);
    }

    /**
     * {@code AccountInfoInterface#login(String, String, String, Activity)}
     */
    public void accountLogin(String name, String password, String callingAppId, Activity activity) {
        AccountManagerProxy.getInstance().login(name, password, callingAppId, activity);
    }

    /**
     * {@link AccountLoginProxy#unRegistBBKAccountsUpdateListener(OnBBKAccountsUpdateListener)}
     */
    public void unRegistBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener) {
        AccountLoginProxy.getInstance().unRegistBBKAccountsUpdateListener(listener);
    }

    /******************** AccountChangeInterface 对应操作接口 ********************/

    /**
     * {@link AccountChangeInterface#registerOnAccountsChangeListeners(OnAccountsChangeListener)}
     */
    public void registeOnAccountsChangeListeners(OnAccountsChangeListener listener) {
        // The factory hands out the logging-only AccountChangeErrorImp on a non-vivo phone without
        // the passport SDK, or after a reflection failure.
        AidlManagerFactory.getAccountChangeAidlManager().registerOnAccountsChangeListeners(listener);
    }

    /**
     * {@link AccountChangeInterface#accountLoginForExternalApp(String, String, String, Activity)}
     */
    public void accountLoginForExternalApp(String name, String password, String callingAppId, Activity activity) {
        // The account-change manager is resolved again on every call, so the brand and overseas
        // checks are re-evaluated each time.
        AidlManagerFactory.getAccountChangeAidlManager().accountLoginForExternalApp(name, password, callingAppId, activity);

    }

    /**
     * {@link AccountChangeInterface#unRegisterOnAccountsChangeListeners(OnAccountsChangeListener)}
     */
    public void unRegistOnAccountsChangeListeners(OnAccountsChangeListener listener) {
        // Unregistering reaches the same object as registering only if the chosen manager's
        // getInstance returns a shared instance. On the fallback path, each call gets a new
        // AccountChangeErrorImp.
        AidlManagerFactory.getAccountChangeAidlManager().unRegisterOnAccountsChangeListeners(listener);
    }

    /******************** VerifyPassword 对应操作接口 ********************/
    /**
     * {@link VerifyPwdAidlManager#registeOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener)}
     */
    public void registeOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
        // The verify-password manager depends only on the overseas flag, with no vivo-phone check,
        // unlike the account-change manager.
        AidlManagerFactory.getVerifyPwdAidlManager().registeOnPasswordInfoVerifyListener(listener);
    }

    /**
     * {@link VerifyPwdAidlManager#verifyPasswordInfo(int, String, Activity, CharSequence)}
     */
    public void verifyPasswordInfo(int requestCode, String callingAppId, Activity activity, CharSequence reason) {
        AidlManagerFactory.getVerifyPwdAidlManager().verifyPasswordInfo(requestCode, callingAppId, activity, reason);
    }

    /**
     * {@link VerifyPwdAidlManager#verifyPasswordInfo(Activity, String, int, Boolean, String, String, String)}
     */
    public void verifyPasswordInfo(Activity activity, String callingAppId, int source, Boolean isMustHasAccount, String reason, String signature, String deviceToken) {
        // isMustHasAccount is a boxed Boolean passed through unchanged, so a null value reaches
        // the manager as is.
        AidlManagerFactory.getVerifyPwdAidlManager().verifyPasswordInfo(activity, callingAppId, source, isMustHasAccount, reason, signature, deviceToken);
    }

    /**
     * {@link VerifyPwdAidlManager#unRegistOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener)}
     */
    public void unRegistOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
        AidlManagerFactory.getVerifyPwdAidlManager().unRegistOnPasswordInfoVerifyListener(listener);
    }

    /******************** GetAccountInfoAidlManager 对应操作接口 ********************/
    /**
     * {@link GetAccountInfoAidlManager#registeonAccountInfoRemouteResultListeners(OnAccountInfoRemouteResultListener)}
     */
    public void registeonAccountInfoRemouteResultListeners(OnAccountInfoRemouteResultListener listener) {
        // Registration and unregistration each re-read the overseas flag. If the flag changes
        // between them, they address different managers.
        AidlManagerFactory.getAccountInfoAidlManager().registeonAccountInfoRemouteResultListeners(listener);
    }

    /**
     * {@link GetAccountInfoAidlManager#getAccountInfoForExternalApp(boolean, Activity)}
     */
    public void getAccountInfoForExternalApp(boolean hideToast, Activity context) {
        AidlManagerFactory.getAccountInfoAidlManager().getAccountInfoForExternalApp(hideToast, context);
    }

    /**
     * {@link GetAccountInfoAidlManager#getAccountInfoForExternalApp(boolean, String, Activity)}
     */
    public void getAccountInfoForExternalApp(boolean hideToast, String callingAppId, Activity context) {
        AidlManagerFactory.getAccountInfoAidlManager().getAccountInfoForExternalApp(hideToast, callingAppId, context);
    }

    /******************** CommandExecutor 对应操作接口 ********************/
    /**
     * {@link CommandExecutor#isLogin(OnAccountsLoginListener)}
     */
    public AbsCommand isLogin(OnAccountsLoginListener listener) {
        // The returned AbsCommand is the handle to the asynchronous check, and the result arrives
        // through the listener.
        return CommandExecutor.isLogin(listener);
    }

    /**
     * {@link CommandExecutor#getOpenToken(boolean, Activity, OnAccountInfoRemouteResultListener)}
     */
    public AbsCommand getOpenToken(boolean hideToast, Activity context, OnAccountInfoRemouteResultListener listener) {
        return CommandExecutor.getOpenToken(hideToast, context, listener);
    }

    /**
     * This is the overseas counterpart of getOpenToken and takes an explicit callingAppId. The
     * caller picks this method, since no overseas flag is checked here.
     */
    public AbsCommand getOpenTokenOversea(boolean hideToast, String callingAppId, Activity context, OnAccountInfoRemouteResultListener listener) {
        return CommandExecutor.getOpenTokenOversea(hideToast, callingAppId, context, listener);
    }

    /******************** GetAccountInfoAidlManager 对应操作接口 ********************/
    /**
     * {@link GetAccountInfoAidlManager#getAccountInfoRemote(boolean, Activity)}
     */
    public void getAccountInfoRemote(boolean hideToast, Activity context) {
        // Results are delivered to listeners registered through
        // registeonAccountInfoRemouteResultListeners on the manager resolved at that moment.
        AidlManagerFactory.getAccountInfoAidlManager().getAccountInfoRemote(hideToast, context);
    }

    /**
     * This must resolve to the same manager as the matching register call, which holds only while
     * the overseas flag is unchanged.
     */
    public void unRegistonAccountInfoRemouteResultListeners(OnAccountInfoRemouteResultListener listener) {
        AidlManagerFactory.getAccountInfoAidlManager().unRegistonAccountInfoRemouteResultListeners(listener);
    }

    /******************** GetOpenidVivoTokenAidlManager 对应操作接口 ********************/
    @Deprecated
    public void getAccountData(OnAccountDataListener listener) {
        // This uses GetOpenidVivoTokenAidlManager directly, outside AidlManagerFactory, whatever
        // the overseas flag says.
        GetOpenidVivoTokenAidlManager.getInstance().getAccountData(listener);
    }

    @Deprecated
    public void unRegisterOnAccountDataListener() {
        // removeListener takes no argument, so it drops whatever listener the manager currently
        // holds rather than a specific one.
        GetOpenidVivoTokenAidlManager.getInstance().removeListener();
    }

    /******************** SecurityWrap 功能开关 ********************/
    /**
     * true:开启
     * false:关闭
     */
    public static void setSecuritySDKEnable(boolean value) {
        // The setting is static and global through SecurityWrap, and it is not tied to this
        // instance. Because initFirst sets it to false, a call made before init is overwritten.
        SecurityWrap.setEnable(value);
    }
}
