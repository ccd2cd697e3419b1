/*
 * Connects a host app to the companion app named by PACKAGE_NAME: it decides from that app's
 * install state, version code and manifest meta-data which features to use, then launches its
 * activities, binds its smart-notification service or falls back to the SDK's own
 * TipsDetailActivity. Process-wide static fields carry settings between calls: setEnv picks the
 * server, cacheAppInfo stores the host's package and version for intent extras and preference
 * keys, and the title, content and flag setters shape later notifications. executeSmartNoti runs a
 * chain of gates, binds the service, and on connection starts NotiExecuteTask, which may call
 * requestAiNotification before asking ISmartNotiHelper to notify. onPostExecute then records the
 * outcome through SpUtil and unbinds. checkSmartNotiCondition runs the same gates but only reports
 * a yes or no to a listener.
 */
package com.vivo.tipssdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import com.vivo.tipssdk.ISmartNotiHelper;
import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.task.ExperienceTypeResult;
import com.vivo.tipssdk.task.TipsParams;
import com.vivo.tipssdk.callback.CallBack;
import com.vivo.tipssdk.callback.OnSmartNotiConditionListener;
import com.vivo.tipssdk.data.FeatureInfoRequester;
import com.vivo.tipssdk.data.NetEnv;
import com.vivo.tipssdk.data.bean.FeatureInfo;
import com.vivo.tipssdk.view.author.TipsDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Non-instantiable holder of static helpers; every field below is shared by all callers in the
 * process, so a value set by one call is seen by every later call.
 */
public final class TipsUtil {

    private static final String TAG = "LibUtil";
    private static final String PACKAGE_NAME = "com.vivo.Tips";
    /**
     * Both activity names are used with setClassName on PACKAGE_NAME, so launches target the
     * companion app's components directly rather than resolving an action.
     */
    private static final String ARTICLE_DETAIL_ACTIVITY_NAME = "com.vivo.Tips.activity.ArticleDetailActivity";
    private static final String LOAD_DATA_ACTIVITY_NAME = "com.vivo.Tips.activity.LoadDataActivity";
    /**
     * setEnv copies one of these three hosts into baseUrl; getBaseUrl adds "/v5/..." paths to
     * whichever is chosen.
     */
    private static final String BASE_URL_ONLINE = "https://tips.example";
    private static final String BASE_URL_PRE = "https://tips-pre.example";
    private static final String BASE_URL_TEST = "https://tips-api-test.example";
    /**
     * Extra keys read by the companion app's activities; startLoadDataActivity and
     * startArticleDetail put values under them.
     */
    private static final String EXTRA_AUTHOR_ID = "skill_author_id";
    private static final String EXTRA_NEW_TASK_FLAG = "new_task_flag";
    private static final String EXTRA_FROM_SKILL = "from_skill";
    private static final String EXTRA_LEARN_MORE = "learn_more";
    private static final String EXTRA_CFROM = "cfrom";
    private static final String EXTRA_CONTENT_ID = "content_id";
    private static final String EXTRA_ARTICLE_TYPE = "article_type";
    private static final String EXTRA_MODULE_NAME = "tips_sdk_module_name";
    /**
     * Meta-data keys: EXTRA_MODULE_ID and EXTRA_MODULE_NAME are read from the host app's manifest,
     * EXTRA_SUPPORT and EXTRA_AOS_SUPPORT from the companion app's manifest.
     */
    private static final String EXTRA_MODULE_ID = "tips_sdk_module_id";
    private static final String EXTRA_SUPPORT = "tips_sdk_support";
    private static final String EXTRA_AOS_SUPPORT = "aos_tips_sdk_support";
    /**
     * Preferences file holding the red-dot flag, written by enterTipsDetail and read by
     * shouldShowRedDot under the key from getSpKey(context, 0).
     */
    private static final String SP_MODULE_SHOW = "sp_name_module_show";
    private static final String ACTION_BIND_SMART_NOTIFICATION = "com.vivo.Tips.service.SmartNotiService";
    /**
     * Fallback parts for getSpKey when no package name or version name has been cached yet.
     */
    private static final String DEFAULT_SP_VALUE = "sp_module_dialog_show_key";
    private static final String DEFAULT_SP_VALUE_RED_DOT = "sp_module_red_show_key";
    /**
     * Version gates, each compared against the companion app's versionCode by the support checks;
     * the PAD value is used only when TipsUtil2.isTablet() is true.
     */
    private static final int SUPPORT_VERSION_CODE = 4100;
    private static final int AOS_SUPPORT_VERSION_CODE = 10000;
    private static final int AIE_SUPPORT_VERSION_CODE = 11100;
    private static final int AIE_SUPPORT_VERSION_CODE_PAD = 1000000;
    private static final int SUPPORT_VERSION_CODE_GATE_NOTIFICATION = 11200;
    private static final int SUPPORT_VERSION_CODE_GATE_DEEPLINK = 11400;
    private static final int SUPPORT_VERSION_CODE_GATE_AI_NOTIFICATIOIN = 11500;
    private static final int SUPPORT_VERSION_CODE_GATE_PRIVATE_TITLE_CONTENT = 11600;
    private static final int SUPPORT_VERSION_CODE_GATE = 3200;

    /**
     * Connection from the most recent executeSmartNoti call; each call replaces it, and
     * releaseConnection unbinds whatever it holds at that moment.
     */
    private static ServiceConnection bindConnection;
    /**
     * Result of the last bindService in executeSmartNoti; false means onServiceConnected will not
     * run for that call, so no task starts.
     */
    private static boolean bound = false;
    /**
     * Starts as ENV_USER, matching the initial baseUrl; setEnv changes both together.
     */
    private static NetEnv env = NetEnv.ENV_USER;
    /**
     * When true, executeSmartNoti also requires a network and NotiExecuteTask first tries the
     * server-backed AI notification route.
     */
    private static boolean supportSmartNoti = false;
    /**
     * Null until cacheAppInfo succeeds; getPackageName, the cfrom extras and getSpKey then fall
     * back to "" or a default key.
     */
    private static String packageName;
    /**
     * Custom notification text; NotiExecuteTask sends it only when both strings are non-empty and
     * the companion app passes the 11600 gate.
     */
    private static String title = "";
    private static String content = "";
    /**
     * Sent as the learn_more extra by startLoadDataActivity and reset to false after each
     * successful enterTipsDetail, so it applies to one launch.
     */
    private static boolean learnMore = false;
    private static String baseUrl = BASE_URL_ONLINE;
    /**
     * Host app version code cached by cacheAppInfo; stays 0 before that and becomes part of the
     * type-1 preference key.
     */
    private static int versionCode = 0;
    private static String versionName;
    /**
     * Latest notification task, kept so cancelTask can stop it before a new one starts.
     */
    private static NotiExecuteTask noticeTask;
    /**
     * Binder proxy shared by both service flows: set in each onServiceConnected, cleared in
     * onServiceDisconnected, read by NotiExecuteTask.
     */
    private static ISmartNotiHelper smartNotiHelper;
    /**
     * Connection for checkSmartNotiCondition, replaced on each call and unbound by the worker once
     * it has answered.
     */
    private static ServiceConnection smartConnection;

    private TipsUtil() {
    }

    /**
     * get special resource id
     *
     * @param context context
     * @param defType defType
     * @param name    resource name
     * @return resource id
     */
    public static int getResourceId(Context context, String defType, String name) {
        // 0 is the value returned when the lookup throws; getIdentifier itself also returns 0 for
        // an unknown name, so callers treat 0 as not found.
        int result = 0;
        try {
            // The lookup is scoped to the host app's package, so the resource must exist in the
            // app embedding the SDK.
            String packageName = context.getPackageName();
            result = context.getResources().getIdentifier(name, defType, packageName);
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return result;
    }

    /**
     * get TipsParams
     *
     * @param sync     sync or async
     * @param callBack callBack
     * @return TipsParams
     */
    public static TipsParams getTipsParams(boolean sync, CallBack<String> callBack) {
        // Returns null on overseas builds, so callers must null-check the result before using it.
        if (isOverseas()) {
            return null;
        }
        LogUtil.info(TAG, "getTipsParams:" + sync);
        TipsParams params = new TipsParams(sync, callBack);
        // A sync call runs the task on the caller's thread and returns it finished; an async call
        // hands it to TaskExecutor and returns the same object before it may have run.
        if (sync) {
            params.run();
        } else {
            TaskExecutor.execute(params);
        }
        return params;
    }

    /**
     * Same sync or async pattern as getTipsParams, built around an ExperienceTypeResult task; null
     * on overseas builds.
     */
    public static ExperienceTypeResult getExperienceType(boolean sync, CallBack<Integer> callBack, int keyCode, int type, String moduleName, boolean obtainModuleIdOnly) {
        if (isOverseas()) {
            return null;
        }
        LogUtil.info(TAG, "getExperienceType:" + sync);
        ExperienceTypeResult params = new ExperienceTypeResult(sync, callBack, keyCode, type, moduleName, obtainModuleIdOnly);
        if (sync) {
            params.run();
        } else {
            TaskExecutor.execute(params);
        }
        return params;
    }

    /**
     * get baseUrl
     *
     * @return baseUrl
     */
    public static String getBaseUrl() {
        // The updater's own server setting (persist.sys.u.debug "true" and persist.sys.u.server.addr,
        // a whole base address) stands for the Tips host; callers append "/v5/...".
        String server = ReflectUtil.getSystemPropertyOrDefault("persist.sys.u.server.addr", "");
        return "true".equals(ReflectUtil.getSystemPropertyOrDefault("persist.sys.u.debug", ""))
                && !TextUtils.isEmpty(server) ? server.replaceAll("/$", "") : baseUrl;
    }

    /**
     * fetch feature info
     *
     * @param context  context
     * @param callBack callBack
     */
    public static void loadFeatureInfo(Context context, CallBack<FeatureInfo> callBack) {
        // On overseas builds this returns without invoking callBack, so nothing is delivered to
        // it.
        if (isOverseas()) {
            return;
        }
        FeatureInfoRequester requester = FeatureInfoRequester.getInstance();
        requester.fetchFeatureInfo(context, callBack);
    }

    /**
     * Each gate below returns silently with no result to the caller, in the order: supported
     * install, notification window, interval since the last notification, NotifyPolicy, then
     * network when smart notifications are enabled.
     */
    public static void executeSmartNoti(final Context context, final String pageName, final String notificationId, final int type) {
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(notificationId) || context == null) {
            return;
        }
        // Process id and thread name are only logged, to show where the call came from.
        long pid = Process.myPid();
        String name = Thread.currentThread().getName();
        LogUtil.info("LibUtil", "processId = " + pid + ",threadName = " + name);
        // isTipsSupported needs the companion app installed, a high enough version on phones and
        // its EXTRA_SUPPORT meta-data set true.
        if (!isTipsSupported(context)) {
            LogUtil.error(TAG, "not support tips...");
            return;
        }
        // The time is read once and carried into NotiTaskParams, so the timestamp saved after
        // success is the same one the window and interval checks used.
        final long timeStamp = System.currentTimeMillis();
        boolean isInWindow = TipsUtil2.isInNotificationWindow(context, timeStamp, notificationId);
        if (!isInWindow) {
            LogUtil.info(TAG, "now is during disturb time!");
            return;
        }
        final long lastNotiTimeStamp = SpUtil.getNotifyTimestamp(context);
        // A true result lets the call go on and false stops it, which the log reports as an
        // interval shorter than three days; the previous timestamp comes from what onPostExecute
        // saved.
        boolean moreThanThreeDays = TipsUtil2.shouldSkipByInterval(context, timeStamp, lastNotiTimeStamp, notificationId);
        if (!moreThanThreeDays) {
            LogUtil.info(TAG, "time interval is less than 3 days!,timeStamp = " + timeStamp + ",lastNotiTimeStamp = " + lastNotiTimeStamp);
            return;
        }
        final boolean allow = NotifyPolicy.shouldNotify(context);
        if (!allow) {
            return;
        }
        // Network is required only when supportSmartNoti is set, since only that path makes
        // NotiExecuteTask call requestAiNotification.
        if (supportSmartNoti && !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // A fresh connection replaces the stored one on every call, and releaseConnection later
        // unbinds whichever connection is stored.
        bindConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder boundService) {
                try {
                    // asInterface wraps the binder in the AIDL proxy; a null result stops here and
                    // no task is started.
                    smartNotiHelper = ISmartNotiHelper.Stub.asInterface(boundService);
                    if (null == smartNotiHelper) {
                        return;
                    }
                    // A still-running earlier task is cancelled first, so the shared
                    // smartNotiHelper serves one notification task at a time.
                    cancelTask();
                    noticeTask = new NotiExecuteTask();
                    // onServiceConnected runs on the main thread, where AsyncTask.execute is meant
                    // to be called; the task does the helper calls off that thread.
                    noticeTask.execute(new NotiTaskParams(context, pageName, notificationId, type, timeStamp));
                } catch (Exception e) {
                    LogUtil.errorWithThrowable(TAG, e);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // Clearing the helper makes any task that has not reached its null check return
                // false instead of calling a dead binder.
                smartNotiHelper = null;
            }
        };
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION_BIND_SMART_NOTIFICATION);
            // setPackage makes the intent explicit to the companion app, which Android requires
            // for bindService.
            intent.setPackage(PACKAGE_NAME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks
            // then arrive on the main thread.
            bound = context.bindService(intent, bindConnection, Context.BIND_AUTO_CREATE);
            LogUtil.info(TAG, "bind success ? " + bound);
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
    }

    /**
     * Without a callback or context there is nobody to answer, so the call returns without
     * reporting; every other early exit reports through notifyCondition.
     */
    public static void checkSmartNotiCondition(Context context, String pageName, String notificationId, final OnSmartNotiConditionListener callback) {
        if (callback == null || context == null) {
            return;
        }
        // Missing page name or notification id is answered false through notifyCondition, so the
        // listener hears it on an executor thread rather than the caller's.
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(notificationId)) {
            notifyCondition(callback, false);
            return;
        }
        long pid = Process.myPid();
        String name = Thread.currentThread().getName();
        LogUtil.info("LibUtil_smartNotiCondition", "processId = " + pid + ",threadName = " + name);
        if (!isTipsSupported(context)) {
            notifyCondition(callback, false);
            LogUtil.info("LibUtil_smartNotiCondition", "not support tips...");
            return;
        }
        // The same window and interval gates as executeSmartNoti, but each refusal is reported
        // false instead of ending silently.
        final long timeStamp = System.currentTimeMillis();
        if (!TipsUtil2.isInNotificationWindow(context, timeStamp, notificationId)) {
            notifyCondition(callback, false);
            LogUtil.info("LibUtil_smartNotiCondition", "now is during disturb time!");
            return;
        }
        final long lastNotiTimeStamp = SpUtil.getNotifyTimestamp(context);
        if (!TipsUtil2.shouldSkipByInterval(context, timeStamp, lastNotiTimeStamp, notificationId)) {
            notifyCondition(callback, false);
            LogUtil.info("LibUtil_smartNotiCondition", "time interval is less than 3 days!,timeStamp = " + timeStamp + ",lastNotiTimeStamp = " + lastNotiTimeStamp);
            return;
        }

        // NotifyPolicy.shouldNotify is called twice; the second call, on the next line, is the one
        // that decides.
        LogUtil.info("LibUtil_smartNotiCondition", "NotifyPolicy.allow(context) = " + NotifyPolicy.shouldNotify(context));
        if (!NotifyPolicy.shouldNotify(context)) {
            notifyCondition(callback, false);
            return;
        }
        // When the companion app is too old to answer the service query, the result is true
        // without binding, so only the local gates decide.
        if (!supportCheckSmartCondition(context)) {
            notifyCondition(callback, true);
            return;
        }
        smartConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder boundService) {

                // The proxy goes into the shared static field, the same one executeSmartNoti's
                // task reads.
                smartNotiHelper = ISmartNotiHelper.Stub.asInterface(boundService);

                // The helper's IPC calls run on TaskExecutor rather than the main thread that
                // delivers onServiceConnected.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (context == null) {
                                return;
                            }
                            // isSaveContinue is asked first; when it is false the listener gets
                            // false and the service is unbound right away.
                            boolean saveContinue = smartNotiHelper.isSaveContinue();
                            if (smartNotiHelper != null && supportCheckSmartCondition(context)) {
                                LogUtil.info("LibUtil_smartNotiCondition", "isSaveContinue = " + saveContinue);
                                if (!saveContinue) {
                                    callback.canShowSmartNoti(false);
                                    try {
                                        context.unbindService(TipsUtil.smartConnection);
                                        LogUtil.info("LibUtil_smartNotiCondition", "unbind service connection");
                                    } catch (Exception e) {
                                        LogUtil.errorWithThrowable("LibUtil_smartNotiCondition", e);
                                    }
                                    return;
                                }
                            }
                            // The answer is true only when saveContinue is true and isShowAieNoti
                            // is false: for example saveContinue true and isShowAieNoti true give
                            // false.
                            if (smartNotiHelper != null && supportCheckSmartCondition(context)) {
                                boolean showAieNoti = smartNotiHelper.isShowAieNoti();
                                LogUtil.info("LibUtil_smartNotiCondition", "isShowAieNoti = " + showAieNoti);
                                callback.canShowSmartNoti(!showAieNoti && saveContinue);
                            }
                        } catch (Exception e) {
                            // the connection is released in finally
                        } finally {
                            // The finally block unbinds smartConnection once the worker finishes,
                            // whichever branch ran.
                            try {
                                context.unbindService(TipsUtil.smartConnection);
                                LogUtil.info("LibUtil_smartNotiCondition", "unbind service connection");
                            } catch (Exception e) {
                                LogUtil.errorWithThrowable("LibUtil_smartNotiCondition", e);
                            }
                        }
                    }
                });
            }

            public void onServiceDisconnected(ComponentName className) {
                smartNotiHelper = null;
            }
        };
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION_BIND_SMART_NOTIFICATION);
            intent.setPackage(PACKAGE_NAME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The bind result is only logged; an answer, when one comes, is sent from the
            // connection callback above.
            boolean bindResult = context.bindService(intent, smartConnection, Context.BIND_AUTO_CREATE);
            LogUtil.info("LibUtil_smartNotiCondition", "bind success ? " + bindResult);
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
    }

    /**
     * Posts the answer to TaskExecutor so early answers reach the listener on an executor thread,
     * like the answer from the bound-service path; a null listener is skipped.
     */
    private static void notifyCondition(final OnSmartNotiConditionListener callback, final boolean condition) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.canShowSmartNoti(condition);
                }
            }
        });
    }

    /**
     * set env, default:ENV_USER
     *
     * @param env env
     */
    public static void setEnv(NetEnv env) {
        // On overseas builds both env and baseUrl keep their previous values.
        if (isOverseas()) {
            return;
        }
        TipsUtil.env = env;
        String url;
        // ENV_TEST maps to the test host, ENV_PRE to the pre host, and any other value, ENV_USER
        // included, to the online host.
        switch (env) {
            case ENV_TEST:
                url = BASE_URL_TEST;
                break;
            case ENV_PRE:
                url = BASE_URL_PRE;
                break;
            default:
                url = BASE_URL_ONLINE;
                break;
        }
        baseUrl = url;
    }

    /**
     * Both values are stored as given; NotiExecuteTask uses them only when neither is empty, so
     * clearing either one turns custom text off.
     */
    public static void setTitleAndContent(String title, String content) {
        TipsUtil.title = title;
        TipsUtil.content = content;
    }

    /**
     * Read by executeSmartNoti for the network gate and by NotiExecuteTask to choose the AI route.
     */
    public static void setSupportSmartNoti(boolean supportSmartNoti) {
        TipsUtil.supportSmartNoti = supportSmartNoti;
    }

    /**
     * Returns false on overseas builds or when the host's own package lookup fails, leaving the
     * earlier cached values in place; it should run before launches or getSpKey so they see the
     * package and version.
     */
    public static boolean cacheAppInfo(Context context) {
        if (isOverseas()) {
            return false;
        }
        try {
            String pkg = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            String verName = packageInfo.versionName;
            int verCode = packageInfo.versionCode;
            // The three fields are assigned only after both reads succeed, so a failure never
            // leaves them partly updated.
            packageName = pkg;
            versionCode = verCode;
            versionName = verName;
            LogUtil.info(TAG, "pkg = " + packageName + ",verName = " + versionName + ",verCode = " + versionCode);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.errorWithThrowable(TAG, e);
            return false;
        }
    }

    public static boolean enterTips(Context context, int authorId) {
        // Always asks for a new task, the form most callers from a non-Activity context need.
        return enterTipsDetail(context, authorId, true);
    }

    public static boolean enterTipsDetail(Context context, int authorId, boolean newTaskFlag) {
        if (isOverseas()) {
            return false;
        }
        // Without the companion app the SDK's own TipsDetailActivity is shown, and its return
        // value becomes the result.
        if (!isTipsInstalled(context)) {
            LogUtil.debug(TAG, "enterTips: show in webView...");
            return TipsDetailActivity.start(context);
        }
        try {
            LogUtil.info(TAG, "authorId = " + authorId);
            // Versions passing the AIE gate open the companion app's LoadDataActivity with the
            // author id; otherwise TipsDetailActivity opens and authorId is not used.
            if (isAieSupported(context)) {
                startLoadDataActivity(context, authorId, newTaskFlag);
            } else {
                TipsDetailActivity.start(context, newTaskFlag);
            }
            // After a launch the red-dot key is set to false, so shouldShowRedDot returns false
            // until the key changes; mode 0 is MODE_PRIVATE.
            SharedPreferences sharedPreferences = context.getSharedPreferences(SP_MODULE_SHOW, 0);
            sharedPreferences.edit().putBoolean(getSpKey(context, 0), false).apply();
            // learnMore applies to one launch only, so it is cleared once the launch has gone
            // through.
            TipsUtil.setLearnMore(false);
            return true;
        } catch (Exception e) {
            // A failed startActivity, such as a missing component, lands here and the method
            // returns false.
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    public static boolean isPageAllowed(Context context, String packageName) {
        // Reads the flag onPostExecute saves for the page: true after a successful notification,
        // false after a failed one.
        return SpUtil.getNotifyStatus(context, packageName);
    }

    public static boolean showDetailsByDeepLink(Context context, String deepLink, int fromFlag, boolean backToMain, boolean newTaskFlag) {
        LogUtil.info(TAG, "showDetailsByDeepLink:" + deepLink);
        if (isOverseas()) {
            return false;
        }
        try {
            if (context == null || TextUtils.isEmpty(deepLink)) {
                LogUtil.info(TAG, "showDetailsByDeepLink error deepLink:" + deepLink);
                return false;
            }
            if (deepLink.contains("?") && !deepLink.endsWith("?")) {
                deepLink = deepLink + "&backToHome=";
            } else if (deepLink.endsWith("?")) {
                deepLink = deepLink + "backToHome=";
            } else {
                deepLink = deepLink + "?backToHome=";
            }
            deepLink = deepLink + (backToMain ? 0 : 1);
            deepLink += "&fromFlag=" + fromFlag;
            Uri uri = Uri.parse(deepLink);
            // Without the companion app or deep-link support, the built URI opens in the SDK's own
            // TipsDetailActivity instead.
            if (!isTipsInstalled(context) || !isDeepLinkSupported(context)) {
                LogUtil.debug(TAG, "enterTips: show in webView...");
                return TipsDetailActivity.start(context, uri, newTaskFlag);
            }
            if (isDeepLinkSupported(context)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK,
                // so the flag is forced there and added only on request for an Activity.
                if (!(context instanceof Activity) || newTaskFlag) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // An Activity context starts the link for result with request code 0; other
                // contexts use a plain launch.
                if (context instanceof Activity) {
                    return IntentUtils.startActivityForResultSafely(context, intent, 0);
                }
                return IntentUtils.launchIntentSafely(context, intent);
            } else {
                return TipsDetailActivity.start(context, uri, newTaskFlag);
            }
        } catch (Exception e) {
            // Any exception, including a malformed URI or a failed launch, is logged and the
            // method returns false.
            LogUtil.info(TAG, "showDetailsByDeepLink e:" + e);
        }
        return false;
    }

    /**
     * get module id
     *
     * @param context context
     * @return module id, default:-1
     */
    public static int getModuleId(Context context) {
        // Returns -1 on overseas builds, when the host manifest has no EXTRA_MODULE_ID entry, or
        // when it has no meta-data at all, since a null bundle throws and is caught.
        if (isOverseas()) {
            return -1;
        }
        try {
            String pkg = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getInt(EXTRA_MODULE_ID, -1);
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return -1;
    }

    public static NetEnv getEnv() {
        return env;
    }

    /**
     * Posts a form-encoded request to the base URL plus "/v5/dimension/getAiNotification" on the
     * calling thread; it returns the body as UTF-8 on HTTP 200, "" when no stream comes back, and
     * null for any other status or an IOException.
     */
    public static String requestAiNotification(Context context, String packageName) {
        HttpURLConnection connection;
        OutputStream outputStream = null;
        String result = null;
        try {
            String host = TipsUtil.getBaseUrl() + "/v5/dimension/getAiNotification";
            LogUtil.info(TAG, "host = " + host);
            // The device parameter map from TipsUtil2 is extended in place with app info,
            // meta-data info and the page name before encoding.
            Map<String, String> params = TipsUtil2.getDeviceParams(context);
            String appInfo = TipsUtil2.getAppInfoString(TipsSdk.getInstance().getAppContext());
            String metaDataInfo = TipsUtil2.getMetaDataInfo(TipsSdk.getInstance().getAppContext());
            params.put("appInfo", appInfo);
            params.put("metaDataInfo", metaDataInfo);
            params.put("appPageName", packageName);
            LogUtil.info(TAG, "origin_url = " + params);
            StringBuffer param = new StringBuffer();
            // Keys and values are URL-encoded as UTF-8 and joined as key=value&, so {a: "x y"}
            // yields "a=x+y&".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                key = URLEncoder.encode(key, "utf-8");
                value = URLEncoder.encode(value, "utf-8");
                param.append(key).append("=");
                param.append(value);
                param.append("&");
            }
            // Drops the trailing '&' left by the loop.
            param.deleteCharAt(param.length() - 1);
            LogUtil.info(TAG, "url = " + param.toString());
            byte[] bytes = param.toString().getBytes();
            URL url = new URL(host);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the byte length of the encoded body, which is ASCII after URL
            // encoding.
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            // The first getResponseCode sends the request and reads the status; the second call
            // returns that same cached code.
            LogUtil.info(TAG, "code = " + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
                // The body is copied in 1 KB chunks into memory and decoded only after the stream
                // ends, so multi-byte characters are not split.
                byte[] buffer = new byte[1024];
                int length;
                if (inputStream != null) {
                    try {
                        while ((length = inputStream.read(buffer)) != -1) {
                            outputStream1.write(buffer, 0, length);
                        }
                        result = new String(outputStream1.toByteArray(), "utf-8");
                    } finally {
                        outputStream1.close();
                        inputStream.close();
                    }
                } else {
                    result = "";
                }
                LogUtil.info(TAG, "response = " + result);
            }
        } catch (IOException e) {
            LogUtil.errorWithThrowable(TAG, e);
        } finally {
            // The request stream is closed here whether or not the call succeeded; a close failure
            // is only logged.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.error(TAG, "e= " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Targets the companion app's LoadDataActivity by explicit class name; any launch exception
     * reaches enterTipsDetail's catch.
     */
    private static void startLoadDataActivity(Context context, int authorId, boolean newTaskFlag) {
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, LOAD_DATA_ACTIVITY_NAME);
        // NEW_TASK plus CLEAR_TASK is added only on request, so with newTaskFlag false the
        // caller's context must be an Activity.
        if (newTaskFlag) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra(EXTRA_AUTHOR_ID, authorId);
        intent.putExtra(EXTRA_NEW_TASK_FLAG, newTaskFlag);
        intent.putExtra(EXTRA_FROM_SKILL, true);
        intent.putExtra(EXTRA_LEARN_MORE, learnMore);
        // cfrom carries the host package cached by cacheAppInfo, or "" when nothing is cached.
        intent.putExtra(EXTRA_CFROM, TextUtils.isEmpty(packageName) ? "" : packageName);
        context.startActivity(intent);
    }

    public static void setLearnMore(boolean learnMore) {
        TipsUtil.learnMore = learnMore;
    }

    /**
     * enter article detail
     *
     * @param context   context
     * @param contentId contentId
     * @return true when succeeded；false fail
     */
    public static boolean startArticleDetail(Context context, int contentId) {
        if (isOverseas()) {
            return false;
        }
        try {
            LogUtil.info(TAG, "contentId = " + contentId);
            Intent intent = new Intent();
            intent.setClassName(PACKAGE_NAME, ARTICLE_DETAIL_ACTIVITY_NAME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(EXTRA_CONTENT_ID, contentId);
            intent.putExtra(EXTRA_FROM_SKILL, true);
            intent.putExtra(EXTRA_ARTICLE_TYPE, 0);
            intent.putExtra(EXTRA_CFROM, TextUtils.isEmpty(packageName) ? "" : packageName);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    public static String getPackageName() {
        return TextUtils.isEmpty(packageName) ? "" : packageName;
    }

    /**
     * get module name
     *
     * @param context context
     * @return module name, default:empty string
     */
    public static String getModuleName(Context context) {
        if (isOverseas()) {
            return "";
        }
        try {
            String pkgName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getString(EXTRA_MODULE_NAME, "");
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return "";
    }

    /**
     * Type 0 builds the red-dot key from the module id and cached package, e.g. id 7 and "com.a"
     * give "7com.a", and id -1 with nothing cached gives DEFAULT_SP_VALUE_RED_DOT. Type 1 joins
     * id, version name, version code and package, e.g. "72.130com.a"; any other type gives "".
     */
    static String getSpKey(Context context, int type) {
        int moduleId = getModuleId(context);
        String value;
        String verName;
        switch (type) {
            case 0:
                value = TextUtils.isEmpty(packageName) ? DEFAULT_SP_VALUE_RED_DOT : packageName;
                String moduleIdStr = moduleId != -1 ? String.valueOf(moduleId) : "";
                return moduleIdStr + value;
            case 1:
                String key = DEFAULT_SP_VALUE;
                value = TextUtils.isEmpty(packageName) ? key : packageName;
                verName = TextUtils.isEmpty(versionName) ? key : versionName;
                moduleIdStr = moduleId != -1 ? String.valueOf(moduleId) : "";
                return moduleIdStr + verName + versionCode + value;
            default:
                return "";
        }
    }

    public static String getVersionName() {
        return TextUtils.isEmpty(versionName) ? "" : versionName;
    }

    /**
     * whether the installed Tips app supports AI notification
     *
     * @param context context
     * @return true if support;false if not
     */
    public static boolean isAiNotiSupported(Context context) {
        if (!isTipsInstalled(context)) {
            return false;
        }
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only versionCode is read; the GET_GIDS flag does not affect that field.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.vivo.Tips", PackageManager.GET_GIDS);
            versionCode = packageInfo.versionCode;
            return versionCode >= SUPPORT_VERSION_CODE_GATE_AI_NOTIFICATIOIN;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * whether the installed Tips app accepts a custom notification title and content
     *
     * @param context context
     * @return true if support;false if not
     */
    public static boolean isVersion11600Supported(Context context) {
        if (!isTipsInstalled(context)) {
            return false;
        }
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("com.vivo.Tips", PackageManager.GET_GIDS);
            versionCode = packageInfo.versionCode;
            return versionCode >= SUPPORT_VERSION_CODE_GATE_PRIVATE_TITLE_CONTENT;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    /**
     * whether the installed Tips app supports this sdk
     *
     * @param context context
     * @return true if support;false if not
     */
    public static boolean isTipsSupported(Context context) {
        if (!isTipsInstalled(context)) {
            return false;
        }
        boolean supported = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("com.vivo.Tips", PackageManager.GET_GIDS);
            int versionCode = packageInfo.versionCode;
            boolean versionSupported = versionCode >= SUPPORT_VERSION_CODE;
            supported = TipsUtil2.isTablet() ? true : versionSupported;
            String pkg = "com.vivo.Tips";
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // The companion app must also declare EXTRA_SUPPORT true; a missing flag reads as
            // false, and a missing meta-data bundle throws and returns false.
            boolean support = bundle.getBoolean(EXTRA_SUPPORT, false);
            supported = supported && support;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
            return false;
        }
        return supported;
    }

    /**
     * Needs version 10000 or later and both EXTRA_SUPPORT and EXTRA_AOS_SUPPORT true, with no
     * tablet exception.
     */
    public static boolean isAosSupported(Context context) {
        if (!isTipsInstalled(context)) {
            return false;
        }
        boolean supported = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("com.vivo.Tips", PackageManager.GET_GIDS);
            int versionCode = packageInfo.versionCode;
            boolean versionSupported = versionCode >= AOS_SUPPORT_VERSION_CODE;
            supported = versionSupported;
            String pkg = "com.vivo.Tips";
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            boolean support1 = bundle.getBoolean(EXTRA_SUPPORT, false);
            supported = supported && support1;
            boolean support2 = bundle.getBoolean(EXTRA_AOS_SUPPORT, false);
            supported = supported && support2;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
            return false;
        }
        return supported;
    }

    /**
     * Every support check starts here, so on overseas builds all of them report false.
     */
    public static boolean isTipsInstalled(Context context) {
        if (isOverseas()) {
            return false;
        }
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent; that
            // exception is caught and reads as not installed.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.vivo.Tips", 0);
            return info != null;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    public static boolean isTabletSupported(Context context) {
        // This returns false on tablet devices. Tablet detection here uses the ro.vivo.device.type
        // system property, not TipsUtil2.isTablet().
        if (!isTipsInstalled(context) || isTablet()) {
            return false;
        }
        try {
            // Passes at companion app version 3200 or later.
            int versionCode = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_GIDS).versionCode;
            return versionCode >= SUPPORT_VERSION_CODE_GATE;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    /**
     * Returns false on overseas builds; otherwise it defaults to true until enterTipsDetail writes
     * false under the same key.
     */
    public static boolean shouldShowRedDot(Context context) {
        if (isOverseas()) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_MODULE_SHOW, Context.MODE_PRIVATE);
        // The key depends on the module id and the cached package name, so both sides must see the
        // same cached state to refer to one entry.
        return sp.getBoolean(getSpKey(context, 0), true);
    }

    public static String getModuleLabel(Context context) {
        if (isOverseas()) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            String pk = context.getPackageName();
            PackageInfo info = pm.getPackageInfo(pk, 0);
            // labelRes is 0 when the label is a plain string rather than a resource; getString
            // then throws, and the catch returns "".
            int labelRes = info.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return "";
    }

    public static boolean isRtlLayout(Context context) {
        // Compares the current configuration's layout direction with the RTL constant.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private static boolean isOverseas() {
        // Only the exact value "yes" counts; TextUtils.equals treats a null property as unequal,
        // so a missing property means not overseas.
        return TextUtils.equals("yes", ReflectUtil.getSystemProperty("ro.vivo.product.overseas"));
    }

    private static void cancelTask() {
        // Only a task in the RUNNING state is cancelled; a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its result is not recorded.
        if (null != TipsUtil.noticeTask && TipsUtil.noticeTask.getStatus() == AsyncTask.Status.RUNNING) {
            TipsUtil.noticeTask.cancel(true);
        }
    }

    private static boolean isTablet() {
        // A missing property defaults to "phone", so only an explicit "tablet" value counts as a
        // tablet.
        String deviceType = ReflectUtil.getSystemPropertyOrDefault("ro.vivo.device.type", "phone");
        return TextUtils.equals("tablet", deviceType);

    }

    // whether the installed Tips version can answer the smart notification condition check
    private static boolean supportCheckSmartCondition(Context context) {
        // && binds tighter than ||: phones pass at 11100 or later, tablets only above 1000000. For
        // example a phone at 11100 passes and a tablet at 1000000 does not; a missing app gives -1
        // and fails both.
        return !TipsUtil2.isTablet() && getTipsVersionCode(context) >= AIE_SUPPORT_VERSION_CODE
                || TipsUtil2.isTablet() && getTipsVersionCode(context) > AIE_SUPPORT_VERSION_CODE_PAD;
    }

    /**
     * Phones pass at 11200 or later and tablets above 1000000; both meta-data flags must also be
     * true for enterTipsDetail to use LoadDataActivity.
     */
    private static boolean isAieSupported(Context context) {
        if (!isTipsInstalled(context)) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_GIDS);
            int versionCode = packageInfo.versionCode;
            boolean versionSupported = (!TipsUtil2.isTablet() && versionCode >= SUPPORT_VERSION_CODE_GATE_NOTIFICATION)
                    || (TipsUtil2.isTablet() && versionCode > AIE_SUPPORT_VERSION_CODE_PAD);
            boolean supported = versionSupported;
            ApplicationInfo appInfo = packageManager.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            boolean support1 = bundle.getBoolean(EXTRA_SUPPORT, false);
            supported = supported && support1;
            boolean support2 = bundle.getBoolean(EXTRA_AOS_SUPPORT, false);
            supported = supported && support2;
            return supported;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    private static boolean isDeepLinkSupported(Context context) {
        if (!isTipsInstalled(context)) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_GIDS);
            int versionCode = packageInfo.versionCode;
            // Only phones can pass, at 11400 or later; on tablets showDetailsByDeepLink always
            // uses the SDK's own activity.
            boolean versionSupported = (!TipsUtil2.isTablet() && versionCode >= SUPPORT_VERSION_CODE_GATE_DEEPLINK);
            boolean supported = versionSupported;
            ApplicationInfo appInfo = packageManager.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            boolean support1 = bundle.getBoolean(EXTRA_SUPPORT, false);
            supported = supported && support1;
            boolean support2 = bundle.getBoolean(EXTRA_AOS_SUPPORT, false);
            supported = supported && support2;
            return supported;
        } catch (Exception e) {
            LogUtil.errorWithThrowable(TAG, e);
        }
        return false;
    }

    /**
     * Unbinds the connection stored in bindConnection; unbinding one that is not bound throws, and
     * the exception is only logged.
     */
    private static void releaseConnection(Context context) {
        LogUtil.info(TAG, "releaseConnection:");
        if (null != TipsUtil.bindConnection) {
            try {
                context.unbindService(TipsUtil.bindConnection);
                LogUtil.info(TAG, "unbind service connection");
            } catch (Exception e) {
                LogUtil.errorWithThrowable(TAG, e);
            }
        }
    }

    /**
     * Returns -1 when the companion app is missing or the lookup fails, which is below every
     * version gate.
     */
    private static int getTipsVersionCode(Context context) {
        PackageInfo packageInfo;
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_GIDS);
            versionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
        }
        return versionCode;
    }

    /**
     * Makes the helper call for one executeSmartNoti request off the main thread, then records the
     * result and unbinds in onPostExecute.
     */
    private static class NotiExecuteTask extends AsyncTask<NotiTaskParams, Void, Boolean> {

        private NotiTaskParams params;

        @Override
        protected Boolean doInBackground(NotiTaskParams... paramsArray) {
            // Exactly one params object is expected; anything else returns false without touching
            // the helper.
            if (paramsArray == null || paramsArray.length != 1) {
                return false;
            }
            // Stored in a field so onPostExecute can reach the context, page name and timestamp.
            params = paramsArray[0];
            // The helper may have been cleared by onServiceDisconnected since the task was
            // started.
            if (null == smartNotiHelper) {
                return false;
            }
            try {
                // The AI route applies when supportSmartNoti is set and the app passes the 11500
                // gate: app info is refreshed, the server is asked, and a non-empty response goes
                // to the helper while an empty or null one falls back to the plain call.
                if (supportSmartNoti && isAiNotiSupported(params.context)) {
                    AppInfoHelper.refresh();
                    String response = requestAiNotification(params.context, params.pageName);
                    if (!TextUtils.isEmpty(response)) {
                        return smartNotiHelper.smartNotiExcuteWithResponse(response, params.pageName, params.notificationId, params.type);
                    } else {
                        return smartNotiHelper.smartNotiExcute(params.pageName, params.notificationId, params.type);
                    }
                }
                // Outside the AI route, custom title and content are sent when both are set and
                // the app passes the 11600 gate; otherwise the plain call is made.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && isVersion11600Supported(params.context)) {
                    return smartNotiHelper.smartNotiExcuteWithTitleAndContent(title, content, params.pageName, params.notificationId, params.type);
                } else {
                    return smartNotiHelper.smartNotiExcute(params.pageName, params.notificationId, params.type);
                }
            } catch (Exception e) {
                // Any exception, such as a failed remote call, is logged and counts as failure.
                LogUtil.debugWithThrowable(TAG, "doInBackground: ", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            LogUtil.info(TAG, "onPostExecute: result = " + success);
            if (success && params != null) {
                SpUtil.saveNotifyTimestamp(params.context, params.timeStamp);
                SpUtil.incrementNotifyTimes(params.context);
                SpUtil.saveNotifyStatus(params.context, params.pageName, true);
            } else {
                SpUtil.saveNotifyStatus(params.context, params.pageName, false);
                LogUtil.error(TAG, "onPostExecute: error");
            }
            // The service is unbound through releaseConnection once the result is recorded,
            // whichever way it went.
            if (params != null) {
                releaseConnection(params.context);
            }
        }
    }

    /**
     * Immutable carrier for one notification request; timeStamp is the time the gates were checked
     * against, saved on success.
     */
    private static class NotiTaskParams {

        private final Context context;
        private final String pageName;
        private final String notificationId;
        private final int type;
        private final long timeStamp;

        NotiTaskParams(Context context, String pageName, String notificationId, int type, long timeStamp) {
            this.context = context;
            this.pageName = pageName;
            this.notificationId = notificationId;
            this.type = type;
            this.timeStamp = timeStamp;
        }
    }
}
