/*
 * Static helpers that read an update's AssistantBean to decide on automatic download and silent
 * install. Gson parses JSON into the bean. isAutoDownloadSatisfied checks battery, network and any
 * earlier install failure, and applyAutoDownloadFlags turns that outcome into a retry count and
 * silent flag on each download config. The two silent-install checks combine the bean's rules with
 * screen state and elapsed time, and post a background task instead when they fail. Most rule
 * checks delegate to app.assistant.AssistantUtils.
 */
package com.vivo.updaterassistant;

import app.assistant.SilentInstallPinTask;
import app.assistant.SilentInstallTask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.vivo.updaterassistant.constant.AssistantBean;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.thread.BackgroundThread;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;
import com.vivo.updaterbaseframe.utils.LogUtils2;

import java.util.ArrayList;

public class AssistantUtils {

    private static final String TAG = "Updater/AssistantUtils";


    /**
     * 从JSON字符串解析AssistantBean，解析失败返回null
     */
    public static AssistantBean parseAssistantBean(String jsonStr) {
        LogUtils2.logDebug(TAG,"jsonStr="+jsonStr);
        AssistantBean assistantBean = null;
        try {
            assistantBean = new Gson().fromJson(jsonStr, AssistantBean.class);
        } catch (Exception e) {
            LogUtils2.logDebug(TAG,"get AssistantBean exception "+e);
        }
        return assistantBean;
    }


    /**
     * Returns null for a null list; otherwise it sets fields on each config and returns the same
     * list. The retry count is 2 only when _res is true and the bean's auto-download condition is
     * not "mobile", otherwise 0. The silent flag is true exactly when the condition is "mobile".
     * Example: _res true with condition "wifi" gives 2 and false; condition "mobile" gives 0 and
     * true.
     */
    public static ArrayList<UpdateConfig> applyAutoDownloadFlags(UpdateInfo2
            _packageInfo, ArrayList<UpdateConfig> list, boolean _res) {
        if (list == null) {
            return list;
        } else {
            AssistantBean _bean = (AssistantBean) _packageInfo.getAssistantBean();
            boolean _autoDlConditionIsMobile = false;
            if (_bean.isSilent()) {
                String dlCondition = _bean.getSilenceInstall().getAutoDlCondition();
                if ("mobile".equals(dlCondition)) {
                   _autoDlConditionIsMobile = true;
                }
            }
            int version = 2;
            for (int i = 0; i < list.size(); ++i) {
                UpdateConfig config = list.get(i);
                if (!_res || _autoDlConditionIsMobile) {
                    version = 0;
                }
                config.setRetryCount(version);
                config.setSilent(_autoDlConditionIsMobile);
                list.set(i, config);
            }
            return list;
        }
    }

    /**
     * True only when the bean is an AssistantBean marked silent, the battery check passes, the
     * network rule passes and this version has not already failed an assistant install.
     */
    public static boolean isAutoDownloadSatisfied(Context context, UpdateInfo2 _packageInfo) {
        LogUtils2.logDebug(TAG, "autoDownloadSatisfied = " + _packageInfo);
        LogUtils2.logDebug(TAG, "AssistantBean = " + _packageInfo.getAssistantBean());
        LogUtils2.logDebug(TAG, "isAssistantBean = " + (_packageInfo.getAssistantBean() instanceof AssistantBean));
        if (_packageInfo.getAssistantBean() == null || !(_packageInfo.getAssistantBean() instanceof AssistantBean))
            return false;
        AssistantBean _bean = (AssistantBean) _packageInfo.getAssistantBean();
        LogUtils2.logDebug(TAG, "AssistantBean = " + _bean + ", isSilent=" + _bean.getSilenceInstall() + ", " + _bean.isSilent());
        if (_bean.isSilent()) {
            boolean _res;
            boolean _network;
            boolean _batterSatisfied = app.assistant.AssistantUtils.isBatteryLevelOk(context, 30, 0);
            // Stays -1 when no network is connected, which never equals 1, so only the
            // mobile-allowed flag can then pass the network rule.
            int _networkAvailable = -1;
            ConnectivityManager mConnectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivity != null ? mConnectivity.getActiveNetworkInfo() : null;
            if (mNetworkInfo != null && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                _networkAvailable = mNetworkInfo.getType();
            }
            _network = true;
            // Type 1 is ConnectivityManager.TYPE_WIFI; any other connected type, or none, needs
            // the bean to allow mobile auto-download. Example: on mobile data with mobile
            // auto-download disallowed, _network becomes false.
            if (_networkAvailable != 1 && !_bean.isMobileAutoDlAllowed()) {
                _network = false;
            }
            boolean _isVersionAssistantInstallFailed = app.assistant.AssistantUtils.isVersionFailed(context, _packageInfo.getVersion());
            LogUtils2.logWarning(TAG, "autoDownloadSatisfied -- isBatterSatisfied: " + _batterSatisfied
                    + " isNetworkSatisfied:" + _network + " isVersionAssistantInstallFailed:" + _isVersionAssistantInstallFailed);
            _res = true;
            if (!_batterSatisfied || !_network || _isVersionAssistantInstallFailed) {
                _res = false;
            }
            return _res;
        } else {
            return false;
        }

    }

    /**
     * Ready only if all three hold: the bean permits silent install (checked with the PIN and
     * quick-launcher flags false), the screen is not interactive, and spaceTimes divided by 1000
     * exceeds the bean's sleep value (default 30) times 60. Example: a sleep value of 30 needs
     * more than 1800, so spaceTimes 1,900,000 passes and 1,500,000 fails. When not ready, a
     * SilentInstallTask with the bean, context and spaceTimes is posted to the background thread.
     */
    public static boolean isSilentInstallReady(Context context, UpdateInfo2 _packageInfo, long spaceTimes, boolean isQuickLauncherSilent) {
        AssistantBean _bean = null;
        if (_packageInfo != null) {
            _bean = (AssistantBean) _packageInfo.getAssistantBean();
        }
        boolean _res = app.assistant.AssistantUtils.canSilentInstall(context, _bean, false, false)
                && BaseFrameUtils.isScreenNotInteractive(context)
                && (int) (spaceTimes / 1000L) > app.assistant.AssistantUtils.getSleepTimeOr(_bean, 30L) * 60L;
        if (!_res) {
            BackgroundThread.runOrPost(new SilentInstallTask(_bean, context, spaceTimes));
        }
        return _res;
    }

    /**
     * Parses JSON that holds only the silence-install section and wraps it in a new AssistantBean,
     * so callers get the same shape as parseAssistantBean. Returns null when parsing throws or
     * yields nothing.
     */
    public static AssistantBean parseSilenceInstallBean(String jsonStr) {
        LogUtils2.logDebug(TAG,"jsonStr="+jsonStr);
        AssistantBean assistantBean1 = null;
        AssistantBean.SilenceInstallBean assistantBean = null;
        try {
            assistantBean = new Gson().fromJson(jsonStr, AssistantBean.SilenceInstallBean.class);
        } catch (Exception e) {
            LogUtils2.logDebug(TAG,"get AssistantBean exception "+e);
        }
        if (assistantBean!=null){
            LogUtils2.logDebug(TAG,"silenceInstallBean1="+assistantBean);
            assistantBean1 = new AssistantBean();
            assistantBean1.setSilenceInstall(assistantBean);
            LogUtils2.logDebug(TAG,"assistantBean="+assistantBean1);
        }
        return assistantBean1;
    }

    /**
     * Same screen and timing checks as isSilentInstallReady. The permission check also receives
     * whether a PIN lock is currently enabled and the quick-launcher flag, and a failed check
     * posts a SilentInstallPinTask carrying that flag.
     */
    public static boolean scheduleSilentInstall(Context context, UpdateInfo2 _packageInfo, long spaceTimes, boolean isQuickLauncherSilent) {
        AssistantBean _bean = null;
        if (_packageInfo != null) {
            _bean = (AssistantBean) _packageInfo.getAssistantBean();
        }
        boolean _pinSetWhenDownloadFinish = BaseFrameUtils.isPinLockEnabled(context);
        boolean _res = app.assistant.AssistantUtils.canSilentInstall(context, _bean, _pinSetWhenDownloadFinish, isQuickLauncherSilent)
                && BaseFrameUtils.isScreenNotInteractive(context)
                && (int) (spaceTimes / 1000L) > app.assistant.AssistantUtils.getSleepTimeOr(_bean, 30L) * 60L;
        if (!_res) {
            BackgroundThread.runOrPost(new SilentInstallPinTask(_bean, context, isQuickLauncherSilent, spaceTimes));
        }
        return _res;
    }

    /**
     * Null-safe wrapper: missing package info counts as not silent.
     */
    public static boolean isAssistantSilent(UpdateInfo2 _packageInfo) {
        if (_packageInfo == null) {
            return false;
        } else {
            return app.assistant.AssistantUtils.isSilentUpdate(_packageInfo);
        }
    }


}
