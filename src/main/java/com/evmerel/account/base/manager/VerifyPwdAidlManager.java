/*
 * Opens the account app's password-verification screen and passes the outcome to every registered
 * OnPasswordInfoVerifyListener. The single instance adds itself to AIDLManager as an AidlListener
 * when it is built. verifyPasswordInfo starts AccountVerifyActivity and then binds the service.
 * Results come back through onAccountVerifyResult, or as status -2 on a disconnect. callBack turns
 * each outcome into a JSON string and delivers it on the main thread. Callers register a listener
 * before verifying and unregister it afterwards, and unregistering also lets AIDLManager unbind
 * when it judges fit.
 */
package com.evmerel.account.base.manager;

import android.app.Activity;
import android.content.Intent;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.OnPasswordInfoVerifyListener;
import com.evmerel.account.base.listener.AidlListener;
import com.evmerel.account.base.utils.MainThreadHandler;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *AIDL：验证密码
 */
public class VerifyPwdAidlManager implements AidlListener {
    /**
     * Protected so subclasses log under the same tag.
     */
    protected static final String TAG = "VerifyPwdAidlManager";
    /**
     * Copy-on-write, so the main-thread loop in callBack iterates a snapshot even if listeners are
     * added or removed from another thread meanwhile.
     */
    private CopyOnWriteArrayList<OnPasswordInfoVerifyListener> onPasswordInfoVerifyListeners = new CopyOnWriteArrayList<OnPasswordInfoVerifyListener>();
    /**
     * Shared with OverSeaVerifyPwdAidlManager, whose getInstance assigns this same field, so
     * whichever getInstance runs first fixes the class of the one instance both return.
     */
    protected static VerifyPwdAidlManager mInstance;

    protected VerifyPwdAidlManager() {
        // Registering here means no verify result or disconnect is missed once the instance
        // exists.
        AIDLManager.getInstance().addListener(this);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static VerifyPwdAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (VerifyPwdAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new VerifyPwdAidlManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 注册密码验证事件, 可以在业务接口里添加使用：
     * registeOnPasswordInfoVerifyListener() 第一步
     * onPasswordInfoVerifyResult() 第二步
     * unRegistOnPasswordInfoVerifyListener() 第三步
     * @param listener 类型 OnPasswordInfoVerifyListener
     */
    public void registeOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
        // Null and already-present listeners are skipped, so each listener gets a given result
        // once.
        if (listener != null && !onPasswordInfoVerifyListeners.contains(listener)) {
            onPasswordInfoVerifyListeners.add(listener);
        }
        AccountLog.debug(TAG, "@@@@@ registeOnPasswordInfoVerifyListener: " + onPasswordInfoVerifyListeners.size() + " @@@@@");
    }

    public void verifyPasswordInfo(int verifyType, String pkgs, Activity activity, CharSequence tipsText){
        AccountLog.debug(TAG, "@@@@@ verifyType:" + verifyType + "activity: " + activity + " @@@@@");
        String result = "";
        // When unsupported, listeners still get status -4, with the same message as both msg and
        // fromcontext.
        if (!isSupport()) {
            result = "帐户版本不支持";
            callBack(-4, result, result);
            return;
        }
        // A null activity ends the call with only a log entry, and listeners are not notified.
        if (activity == null) {
            AccountLog.warn(TAG, "@@@@@ verifyPasswordInfo error, password is null @@@@@");
            return;
        }
        Intent intt = new Intent();
        // 标记是否由 token 失效引起
        if (verifyType == 1) {
            intt.putExtra("from", "tokeninvalid");
        }
        // 由安装器调用时附带包名
        if ("com.android.packageinstaller".equals(pkgs)) {
            intt.putExtra("pkgName", pkgs);
            // With NO_HISTORY the verify screen is dropped from the back stack once the user
            // leaves it.
            intt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        // The caller activity's toString() identifies the requesting instance; listeners receive a
        // fromcontext string with each result.
        intt.putExtra("fromcontext", activity.toString());
        intt.putExtra("verifytips", tipsText);
        intt.setClassName("com.evmerel.account", "com.evmerel.account.activity.AccountVerifyActivity");
        try {
            activity.startActivity(intt);
        } catch (Exception exception) {
            AccountLog.errorWithThrowable(TAG, "", exception);
            return;
        }
        // The service is bound only after the screen has started.
        AIDLManager.getInstance().bindService();
    }

    /**
     * Unlike the first overload, the caller chooses fromcontext and verifyType is sent as is;
     * isNoHistory must be non-null, since unboxing null throws.
     */
    public void verifyPasswordInfo(Activity activity, String fromContext ,int verifyType
            , Boolean isNoHistory, String verifyTitle, String verifyTips, String verifyHint) {
        AccountLog.debug(TAG, "@@@@@ verifyType:" + verifyType + "activity: " + activity + " @@@@@");
        String result = "";
        if (!isSupport()) {
            result = "帐户版本不支持";
            callBack(-4, result, result);
            return;
        }
        if (activity == null) {
            AccountLog.warn(TAG, "@@@@@ verifyPasswordInfo error, activity is null @@@@@");
            return;
        }
        Intent intt = new Intent();
        // Here pkgName is always the caller's own package, not only for the installer.
        intt.putExtra("pkgName", activity.getPackageName());
        // use fromcontext for callback
        intt.putExtra("fromcontext", fromContext);

        intt.putExtra("verifyType", verifyType);
        // The title goes under verifytips, and the tips text goes under verifyContent.
        intt.putExtra("verifytips", verifyTitle);
        intt.putExtra("verifyContent", verifyTips);
        intt.putExtra("verifyHint", verifyHint);
        if (isNoHistory) {
            intt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        intt.setClassName("com.evmerel.account", "com.evmerel.account.activity.AccountVerifyActivity");
        try {
            activity.startActivity(intt);
        } catch (Exception exception) {
            AccountLog.errorWithThrowable(TAG, "", exception);
            return;
        }
        AIDLManager.getInstance().bindService();
    }

    /**
     * 解绑密码验证事件, 可以在业务接口里添加使用,参见：
     * registeOnPasswordInfoVerifyListener()
     * @param listener 类型 OnPasswordInfoVerifyListener
     */
    public void unRegistOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
        // A null listener is ignored, but AIDLManager is still asked whether to unbind.
        if (listener != null ) {
            onPasswordInfoVerifyListeners.remove(listener);
        }
        AccountLog.debug(TAG, "@@@@@ unRegistOnPasswordInfoVerifyListener.size(): " + onPasswordInfoVerifyListeners.size() + " @@@@@");
        // Runs after the removal, so a listener count read through getListenerSize already
        // reflects it.
        AIDLManager.getInstance().tryUnBindServiceWhenNeed();
    }

    @Override
    public int getListenerSize() {
        return onPasswordInfoVerifyListeners.size();
    }

    @Override
    public void onAccountVerifyResult(int stat, String msg, String mFromContext) {
        AccountLog.debug(TAG, "@@@@@ onAccountVerifyResult\t" + stat + "\t" + msg + "\t" + mFromContext + " @@@@@");
        // Results are forwarded unchanged to all listeners.
        callBack(stat, msg, mFromContext);
    }

    @Override
    public void onAccountInfoResult(String name, String openId, String token, boolean isAuthtoken) {
    }

    @Override
    public void onAccountsChange(int stat, String msg, String mFromContext) {

    }

    @Override
    public void onServiceDisConnected() {
        if (onPasswordInfoVerifyListeners != null) {
            AccountLog.warn(TAG, "@@@@@ onServiceDisconnected, onPasswordInfoVerifyListeners != null @@@@@");
            // A disconnect reports status -2 with service_disconnected as both msg and
            // fromcontext.
            callBack(-2, "service_disconnected", "service_disconnected");
        }
    }

    /**
     * Builds a string map: stat is text, so -4 becomes "-4"; msg goes through String.valueOf, so
     * null becomes "null"; fromcontext is stored as given. The list is read when the runnable
     * runs, not when it is posted.
     */
    private void callBack(int stat, String msg, String mFromContext) {
        AccountLog.debug(TAG, "@@@@@ callBack, size: " + onPasswordInfoVerifyListeners.size() + " @@@@@");
        final HashMap<String, String> contents = new HashMap<String, String>();
        contents.put("stat", String.valueOf(stat));
        contents.put("msg", String.valueOf(msg));
        contents.put("fromcontext", mFromContext);
        MainThreadHandler.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (onPasswordInfoVerifyListeners.size() > 0) {
                    for( OnPasswordInfoVerifyListener mOnPasswordInfoVerifyListener : onPasswordInfoVerifyListeners ){
                        // jsonEnclose runs again for each listener, so each one receives its own
                        // string.
                        mOnPasswordInfoVerifyListener.onPasswordInfoVerifyResult(Utils.jsonEnclose(contents).toString());
                        AccountLog.info(TAG, "--------onAccountsChange----------");
                    }
                }
            }
        });
        AccountLog.debug(TAG, "@@@@@ callBack, finish @@@@@");
    }

    /**
     * Checked first by both verifyPasswordInfo overloads, and overridden by the overseas subclass.
     */
    protected boolean isSupport() {
        boolean supportAidl = Utils.isAccountAppSupportAIDL();
        AccountLog.debug(TAG, "supportaidl " + supportAidl);
        return supportAidl;
    }
}
