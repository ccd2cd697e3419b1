/*
 * Bridge object exposed to a WebView so that page script can call native code. It holds the
 * hosting activity weakly and uses it to finish the page, to report load errors to a
 * TipsDetailActivity and to convert the status bar height. Device and app parameters are gathered
 * from the SDK context and returned as JSON. isShowExperience turns an openapp URL's query
 * parameters into an IntentInfo and asks ExperienceUtils to open it, while titleBar stores a title
 * that native code reads through getTitleName.
 */
package com.vivo.tipssdk.view.author;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.data.TipsSettings;
import com.vivo.tipssdk.data.bean.IntentInfo;
import com.vivo.tipssdk.util.ExperienceUtils;
import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.TipsUtil2;
import com.vivo.tipssdk.util.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Js 交互接口
 * 提供 Web 页面与原生 Activity 之间的通信，及进行各种业务操作
 */
public class JsInterface {
    private static final String TAG = "JsInterface";
    // 使用弱引用，避免因持有 Activity 引用而导致的内存泄漏
    private final WeakReference<Activity> mRef;
    // 用于保存从 Web 页面传递过来的标题名
    private String mTitleName;

    /**
     * 构造函数
     *
     * @param activity 关联的 Activity
     */
    public JsInterface(Activity activity) {
        this.mRef = new WeakReference(activity);
    }


    /**
     * Returns whatever titleBar last stored, or null if the page has not called it yet.
     */
    public String getTitleName() {
        return this.mTitleName;
    }

    /**
     * 通知页面加载失败
     * 此方法会被 Web 页面调用，用于通知原生层页面加载发生错误
     */
    @JavascriptInterface
    public void onDetailPageLoadError() {
        LogUtil.info(TAG, "onDetailPageLoadError...");
        Activity activity = mRef.get();
        // If the activity has been collected or is of another type, the call does nothing.
        if (activity instanceof TipsDetailActivity) {
            ((TipsDetailActivity) activity).onDetailPageLoadError();
        }
    }

    /**
     * 关闭当前 Activity
     * 此方法会被 Web 页面调用，用于关闭当前页面
     */
    @JavascriptInterface
    public void exit() {
        LogUtil.info(TAG, "exit...");
        Activity activity = mRef.get();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 获取设备参数
     * 此方法会被 Web 页面调用，用于获取设备的参数信息
     *
     * @return json形式的设备参数参数字符串
     */
    @JavascriptInterface
    public String getReqParams() {
        // The map from getDeviceParams is extended in place, so the keys added below replace any
        // device entry of the same name.
        LogUtil.debug(TAG, "getReqParams...");
        // 获取设备的基本信息参数
        Map<String, String> params = TipsUtil2.getDeviceParams(TipsSdk.getInstance().getAppContext());
        // 获取应用相关信息
        params.put("appInfo", TipsUtil2.getAppInfoString(TipsSdk.getInstance().getAppContext()));
        // 获取技能 ID
        params.put("skillId", String.valueOf(TipsSettings.getInstance().getCachedValue()));
        // 获取蓝牙设备信息
        params.put("bluetoothDevice", TipsUtil2.getBluetoothDeviceNames());
        // 获取元数据信息
        params.put("metaDataInfo", TipsUtil2.getMetaDataInfo(TipsSdk.getInstance().getAppContext()));
        LogUtil.debug(TAG, "getReqParams = " + params.toString());
        // If JSON conversion throws, the page receives an empty string instead of JSON.
        try {
            // 将参数转换为 JSON 格式并返回
            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        } catch (Exception e) {
            LogUtil.debugWithThrowable(TAG, "getReqParams:", e);
        }
        return "";
    }


    @JavascriptInterface
    public int getStatusBarHeight() {
        LogUtil.info(TAG, "getStatusBarHeight...");
        // Returns dp rather than px, using the activity held by mRef for the conversion.
        return TipsUtil2.pxToDp(mRef.get(), WindowUtils.getStatusBarHeight());
    }


    @JavascriptInterface
    public void titleBar(String titleName) {
        this.mTitleName = titleName;
        LogUtil.debug(TAG, "mTitleName：" + mTitleName);
    }
    /**
     * 判断并打开指定的体验页面
     * 此方法会被 Web 页面调用，用于判断并打开指定的体验页面
     *
     * @param url 体验页面的 URL
     * @return 是否成功打开体验页面
     */
    @JavascriptInterface
    public boolean isShowExperience(String url) {
        LogUtil.debug(TAG, "url:" + url);
        // A null or empty url returns false at once, without any parsing.
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            try {
                if (url.startsWith("openapp")) {
                    // 解析 URI
                    Uri uri = Uri.parse(url);
                    // 获取意图动作
                    String action = uri.getQueryParameter("intentAction");
                    // 获取意图类别
                    String category = uri.getQueryParameter("intentCategory");
                    // 获取跳转的包名
                    String pkgName = uri.getQueryParameter("jumpPackage");
                    // 获取跳转的类名
                    String cls = uri.getQueryParameter("jumpPage");
                    // 获取跳转类型
                    String type = uri.getQueryParameter("jumpType");
                    // 获取意图额外数据
                    String extra = uri.getQueryParameter("intentExtra");
                    // 获取跳转权限
                    String permission = uri.getQueryParameter("jumpPermission");
                    //兼容intentExtra里面有&被截取的问题
                    if (extra == null || extra.equals("") || extra.endsWith("intentExtra=") || (uri.getQuery() != null && !uri
                        .getQuery().endsWith("end"))) {
                        //针对intentExtra 处理
                        String data = uri.toString();
                        String intentExtra = "intentExtra=";
                        String[] datas = data.split("&");
                        // If no segment matches, extra keeps the value read from the query
                        // parameter, which may be null or empty.
                        if (datas.length > 0) {
                            for (int i = 0; i < datas.length; i++) {
                                if (datas[i] != null && datas[i].startsWith(intentExtra) && datas[i].length() > intentExtra.length()) {
                                    extra = datas[i].substring(intentExtra.length(), datas[i].length());
                                    break;
                                }
                            }
                        }
                    }
                    // 创建 IntentInfo 对象并设置相关信息
                    IntentInfo intentInfo = new IntentInfo();
                    // The entry is always marked available, and the jump type is not stored on
                    // IntentInfo but passed separately to openExperience.
                    intentInfo.setAvailable(true);
                    intentInfo.setAction(action);
                    intentInfo.setCategory(category);
                    intentInfo.setPackageName(pkgName);
                    intentInfo.setComponentName(cls);
                    intentInfo.setIntentUri(extra);
                    intentInfo.setPermission(permission);
                    // The result comes from openExperience, which receives the SDK application
                    // context rather than the activity.
                    LogUtil.debug(TAG, "action:" + action + ", category:" + category + ", pkg:" + pkgName + ", cls:" + cls + ", type:" + type + ", extra:" + extra + ", permission:" + permission);
                    // 调用ExperienceUtils打开体验页面并返回结果
                    return ExperienceUtils.openExperience(TipsSdk.getInstance().getAppContext(), intentInfo, type, false);
                }
            } catch (Exception e) {
            }

            // Reached for urls that do not start with openapp and after any exception, which is
            // swallowed.
            return false;

        }
    }



}
