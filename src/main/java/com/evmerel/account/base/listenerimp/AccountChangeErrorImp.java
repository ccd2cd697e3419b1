/*
 * Implements the account-change interface as a fallback whose methods only write a debug log line,
 * ignoring listener registration and external-app login requests; it keeps no state, so calls may
 * come in any order.
 */
package com.evmerel.account.base.listenerimp;

import android.app.Activity;

import com.evmerel.account.base.OnAccountsChangeListener;
import com.evmerel.account.base.absinterface.AccountChangeInterface;

import com.vivo.util.AccountLog;

/**
 * 只记录调用日志的空实现
 */
public class AccountChangeErrorImp implements AccountChangeInterface {

	private static final String TAG = "AccountChangeErrorImp";

	/**
	 * The listener is never stored or called, so a later unregister has nothing to remove.
	 */
	@Override
	public void registerOnAccountsChangeListeners(
			OnAccountsChangeListener listener) {
		AccountLog.d(TAG, "registerOnAccountsChangeListeners()");

	}

	@Override
	public void unRegisterOnAccountsChangeListeners(
			OnAccountsChangeListener listener) {
		AccountLog.d(TAG, "unRegisterOnAccountsChangeListeners()");

	}

	@Override
	public void accountLoginForExternalApp(String appIconURL,
			String appName, String customTips, Activity activity) {
		AccountLog.d(TAG, "accountLoginForExternalApp()");
		
	}

}
