/*
 * Implements the account-info interface as a fallback in which every method only logs its name at
 * debug level: isLogin reports false, each getter returns null, and the update, remove and login
 * calls have no effect. There are no fields beyond the log tag, so results never change between
 * calls.
 */
package com.evmerel.account.base.listenerimp;

import android.app.Activity;

import com.evmerel.account.base.listener.AccountInfoInterface;

import com.vivo.util.AccountLog;

/**
 * 只记录调用日志的空实现
 */
public class AccountInfoErrorImp implements AccountInfoInterface{

	private static final String TAG = "AccountInfoErrorImp";

	@Override
	public boolean isLogin() {
		AccountLog.d(TAG, "isLogin()...");
		// Returning false tells callers that no account is signed in, which matches the null
		// values the getters give.
		return false;
	}

	@Override
	public String getPhonenum() {
		AccountLog.d(TAG, "getPhonenum()...");
		return null;
	}

	@Override
	public String getUserName() {
		AccountLog.d(TAG, "getUserName()...");
		return null;
	}

	@Override
	public String getEmail() {
		AccountLog.d(TAG, "getEmail()...");
		return null;
	}

	@Override
	public String getUuid() {
		AccountLog.d(TAG, "getUuid()...");
		return null;
	}

	/**
	 * The forceInject flag is ignored and the result is null, as in the no-argument overload; the
	 * log text is identical, so the two overloads cannot be told apart in the log.
	 */
	@Override
	public String getPhonenum(boolean forceInject) {
		AccountLog.d(TAG, "getPhonenum()...");
		return null;
	}

	@Override
	public String getUserName(boolean forceInject) {
		AccountLog.d(TAG, "getUserName()...");
		return null;
	}

	@Override
	public String getEmail(boolean forceInject) {
		AccountLog.d(TAG, "getEmail()...");
		return null;
	}

	@Override
	public String getvivoToken() {
		AccountLog.d(TAG, "getvivoToken()...");
		return null;
	}

	@Override
	public String getOpenid() {
		AccountLog.d(TAG, "getOpenid()...");
		return null;
	}

	@Override
	public String getSignKey() {
		AccountLog.d(TAG, "getSignKey()...");
		return null;
	}

	@Override
	public String getSk() {
		AccountLog.d(TAG, "getSk()...");
		return null;
	}

	@Override
	public String getAccountRegionCode() {
		AccountLog.d(TAG, "getAccountRegionCode()...");
		return null;
	}

	@Override
	public String getAccountNameType() {
		AccountLog.d(TAG, "getAccountNameType()...");
		return null;
	}

	@Override
	public String getAccountInfo(String key) {
		AccountLog.d(TAG, "getAccountInfo()...");
		return null;
	}

	/**
	 * Nothing is stored, so a later getAccountInfo with the same key still returns null.
	 */
	@Override
	public void updateAccountInfo(String key, String value) {
		AccountLog.d(TAG, "updateAccountInfo()...");
		
	}

	@Override
	public void removeAccount() {
		AccountLog.d(TAG, "removeAccount()...");
		
	}

	/**
	 * No screen is opened and the activity is not used, so a caller waiting for a login result
	 * receives none from this class.
	 */
	@Override
	public void login(String appIconURL, String appName, String


			customTips, Activity activity) {
		AccountLog.d(TAG, "login()...");
		
	}

}
