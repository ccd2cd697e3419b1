/*
 * Declares what an account provider exposes to callers: identity strings and keys, login state,
 * contact details with an optional recollect flag, keyed reads and writes of account fields,
 * account removal, and a login that needs an Activity.
 */
package com.evmerel.account.base.listener;

import android.app.Activity;

/**
 * 账号通用参数
 * 
 */
public interface AccountInfoInterface {
    /**
     * 获取uuid
     */
    String getUuid();

    /**
     * 获取openid
     */
    public String getOpenid();

    /**
     * 获取vivoToken
     */
    public String getvivoToken();

    /**
     * 获取用户签名得摘要
     */
    public String getSignKey();

    /**
     * 获取服务密钥
     */
    public String getSk();

    /**
     * 判断用户当前是否登录vivo账号
     */
    public boolean isLogin();

    /**
     * 获取vivo账号电话号码
     */
    String getPhonenum();

    /**
     * 获取vivo账号电话号码 ，如果引导补充收集手机号，参数值为true
     */
    public String getPhonenum(boolean recollect);

    /**
     * 获取vivo账号名称
     */
    public String getUserName();

    /**
     * 获取vivo账号名称 ，如果引导补充收集手机号，参数值为true
     */
    public String getUserName(boolean recollect);

    /**
     * 获取vivo账号email
     */
    public String getEmail();

    /**
     * 获取vivo账号email，如果引导补充收集手机号，参数值为true
     */
    public String getEmail(boolean recollect);

    String getAccountNameType();

    String getAccountRegionCode();

    /**
     * Keyed read that pairs with updateAccountInfo, which takes the same key plus a new value; the
     * interface fixes no key set.
     */
    String getAccountInfo(String key);

    void updateAccountInfo(String key, String value);

    void removeAccount();

    void login(String appIconURL, String appName, String customTips, Activity activity);
}
