/*
 * Carries the result of an account request as a numeric code paired with either a message or an
 * exception, with checks for the success, not-logged-in and invalid-token codes.
 */
package com.evmerel.account.base;

public class AccountSDKRspCode {

    //请求成功
    public static final int CODE_SUCCESS = 0;

    // 网络错误
    public static final int CODE_CLIENT_NET_ERROR = -1;

    // 其他异常
    public static final int CODE_CLIENT_OTHER_ERROR = -2;

    // 解析异常
    public static final int CODE_CLIENT_PARSE_ERROR = -3;

    // 未登录
    public static final int CODE_CLIENT_ACCOUNT_NOT_LOGIN = -4;

    // token失效
    public static final int CODE_SERVER_TOKEN_INVALID = 20002;

    /**
     * Which of message or exception is set depends on the constructor used; the other one stays
     * null.
     */
    private int mCode;
    private String mMSg;
    private Exception mException;

    public AccountSDKRspCode(int code, String msg) {
        this.mCode = code;
        this.mMSg = msg;
    }

    public AccountSDKRspCode(int code, Exception e) {
        this.mCode = code;
        this.mException = e;
    }

    public boolean isAccountNotLogin() {
        return CODE_CLIENT_ACCOUNT_NOT_LOGIN == mCode;
    }

    public boolean isTokenInvalid() {
        return CODE_SERVER_TOKEN_INVALID == mCode;
    }

    public boolean isSuccess() {
        return mCode == CODE_SUCCESS;
    }

    public int getCode() {
        return mCode;
    }

    public String getMSg() {
        return mMSg;
    }

    public Exception getException() {
        return mException;
    }
}
