/*
 * Implements the login interface as a no-op fallback: registering or unregistering an update
 * listener only logs a debug line, the listener is never kept or called, and the update flag is
 * ignored.
 */
package com.evmerel.account.base.listenerimp;

import com.evmerel.account.base.OnBBKAccountsUpdateListener;
import com.evmerel.account.base.absinterface.AccountLoginInterface;

import com.vivo.util.AccountLog;

public class AccountLoginErrorImp implements AccountLoginInterface {
	public static final String TAG = "AccountLoginErrorImp";

	@Override
	public void registBBKAccountsUpdateListener(
			OnBBKAccountsUpdateListener listener,
			final boolean update) {
		AccountLog.d(TAG, "registBBKAccountsUpdateListener()");
	}

	@Override
	public void unRegistBBKAccountsUpdateListener(
			OnBBKAccountsUpdateListener listener) {
		AccountLog.d(TAG, "unRegistBBKAccountsUpdateListener()");
	}

}
