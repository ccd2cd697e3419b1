/*
 * Relays account-change events from the AIDL connection to registered listeners on the main
 * thread. The single instance registers itself with AIDLManager when it is built, so AIDLManager's
 * onAccountsChange and onServiceDisConnected calls reach callBack. callBack packs stat, msg and
 * fromcontext into a map and delivers it as JSON to each listener. Registering a listener also
 * asks AIDLManager to bind the service, and unregistering asks it to unbind when needed.
 */
package com.evmerel.account.base.manager;

import android.app.Activity;

import com.evmerel.account.base.AIDLManager;
import com.evmerel.account.base.AccountBase;
import com.evmerel.account.base.OnAccountsChangeListener;
import com.evmerel.account.base.absinterface.AccountChangeInterface;
import com.evmerel.account.base.listener.AidlListener;
import com.evmerel.account.base.utils.MainThreadHandler;
import com.evmerel.account.base.utils.Utils;
import com.vivo.util.AccountLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountChangeAidlManager implements AccountChangeInterface, AidlListener {
    protected static final String TAG = "AccountChangeAidlManager";
    protected static AccountChangeAidlManager mInstance;
    private CopyOnWriteArrayList<OnAccountsChangeListener> mOnAccountsChangeListeners =
            new CopyOnWriteArrayList<OnAccountsChangeListener>();

    /**
     * Protected so subclasses can extend the singleton; registering here means each instance
     * receives AIDL callbacks from creation.
     */
    protected AccountChangeAidlManager() {
        AIDLManager.getInstance().addListener(this);
    }

    /**
     * Lazily creates the instance, checking again inside the class lock so two threads racing past
     * the first null test build only one.
     */
    public static AccountChangeAidlManager getInstance() {
        if (mInstance == null) {
            synchronized (AccountChangeAidlManager.class) {
                if (mInstance == null) {
                    mInstance = new AccountChangeAidlManager();
                }
            }
        }
        return mInstance;
    }

    public void accountLoginForExternalApp(String ype, String token, String mAppId, Activity mActivity) {
        // Only this one type value is gated on AIDL support. Without support it sends stat -4 with
        // a fixed message to the change listeners instead of logging in, using the activity's
        // toString as fromcontext.
        if ("com.chaozh.iReader".equals(ype) && (!isSupport())) {
            callBack(-4, "\u5e10\u6237\u7248\u672c\u4e0d\u652f\u6301", mActivity.toString());
        } else {
            AccountBase.getInstance().login(ype, token, mAppId, mActivity);
        }
    }

    @Override
    public void registerOnAccountsChangeListeners(OnAccountsChangeListener onAccountsChangeListener) {
        // Binding is requested on every call, even for a null or already registered listener, both
        // of which are otherwise ignored.
        AIDLManager.getInstance().bindService();
        if (onAccountsChangeListener != null && !mOnAccountsChangeListeners.contains(onAccountsChangeListener)) {
            mOnAccountsChangeListeners.add(onAccountsChangeListener);
        }
        AccountLog.info(TAG, "----- registerOnAccountsChangeListeners size ：" + mOnAccountsChangeListeners.size() + " -----");
    }

    @Override
    public void unRegisterOnAccountsChangeListeners(OnAccountsChangeListener onAccountsChangeListener) {
        AccountLog.info(TAG, "----- unRegisterOnAccountsChangeListeners -----");
        if (onAccountsChangeListener != null) {
            mOnAccountsChangeListeners.remove(onAccountsChangeListener);
        }
        // The listener is removed before the unbind attempt, so getListenerSize already excludes
        // it at that point.
        AIDLManager.getInstance().tryUnBindServiceWhenNeed();
    }

    private void callBack(int stat, String msg, String fromcontext) {
        // Built on the caller's thread and captured by the posted Runnable; stat is stored as a
        // string, so stat -2 becomes "-2".
        final HashMap<String, String> map = new HashMap<String, String>();
        AccountLog.info(TAG, "----- onAccountsChange stat:" + stat +
                ", msg: " + msg +
                ", fromcontext: " + fromcontext + " -----");
        map.put("stat", String.valueOf(stat));
        map.put("msg", msg);
        map.put("fromcontext", fromcontext);

        AccountLog.info(TAG, "----- onAccountsChange mOnAccountsChangeListeners size: " + mOnAccountsChangeListeners.size() + " -----");
        // Delivery happens on the main thread, and listeners are read when the Runnable runs. A
        // listener added or removed after posting may or may not get this event, and with none
        // registered the event is dropped.
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mOnAccountsChangeListeners.size() > 0) {
                    Iterator<OnAccountsChangeListener> iterator = mOnAccountsChangeListeners.iterator();
                    while (iterator.hasNext()) {
                        OnAccountsChangeListener listenter = iterator.next();
                        // The map is converted to JSON anew inside the loop, so each listener
                        // receives its own string.
                        listenter.onAccountsChanged(Utils.jsonEnclose(map).toString());
                        AccountLog.info(TAG, "--------onAccountsChange callBack----------");
                    }
                }
            }
        });
    }

    public int getListenerSize() {
        return mOnAccountsChangeListeners.size();
    }

    @Override
    public void onServiceDisConnected() {
        AccountLog.debug(TAG, "----- onServiceDisConnected -----");
        // A lost service connection reaches listeners as stat -2 with "service_disconnected" in
        // both msg and fromcontext.
        callBack(-2, "service_disconnected", "service_disconnected");
    }

    @Override
    public void onAccountsChange(int stat, String msg, String fromcontext) {
        AccountLog.debug(TAG, "----- onAccountsChange stat : " + stat + ", msg : " + msg + " -----");
        callBack(stat, msg, fromcontext);
    }

    @Override
    public void onAccountVerifyResult(int state, String mFailed, final String cmdPackageName) {
    }

    @Override
    public void onAccountInfoResult(String name, String openId, String Token, boolean isAuthtoken) {
    }

    /**
     * Protected so subclasses can change the support check used by accountLoginForExternalApp.
     */
    protected boolean isSupport() {
        boolean isSupport = Utils.isAccountAppSupportAIDL();
        AccountLog.debug(TAG, "support AIDL :" + isSupport);
        return isSupport;
    }
}
