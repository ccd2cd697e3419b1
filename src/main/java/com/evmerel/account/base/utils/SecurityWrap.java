/*
 * Wraps an optional security key cipher behind static flags, so callers can encrypt request
 * parameters and decrypt responses without checking whether it is active. Call setEnable(true)
 * before init, and init must succeed, or both transform methods return their input unchanged.
 */
package com.evmerel.account.base.utils;

import android.content.Context;

import com.vivo.log.Logger;
import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.util.HashMap;

public class SecurityWrap {
	private static SecurityKeyCipher mSecurityKeyCipher;
	private static final String TAG = "SecurityMDSDK";
	
	private static boolean mEnableSecuritySDK = false;
	private static boolean mInitSuccess = false;
	/**
	 * Creates the cipher once from the application context and reuses it on later calls. If
	 * creation throws, the error is only logged and mInitSuccess stays false.
	 */
	public static void init(Context context) {
		if(mEnableSecuritySDK) {
			try {
				if (mSecurityKeyCipher==null) {
					mSecurityKeyCipher = SecurityKeyCipher.getInstance(context.getApplicationContext(), null);
					mSecurityKeyCipher.setCipherMode(4);
				}
				mInitSuccess = true;
			} catch (Throwable e) {
				Logger.error(TAG, "",e);
			}
		}
		Logger.debug(TAG, "init security sdk mEnableSecuritySDK : " + mEnableSecuritySDK +", mInitSuccess" + mInitSuccess);
	}
	
	public static void setEnable(boolean enable) {
		mEnableSecuritySDK = enable;
	}
	
	public static boolean isEnable() {
		return mEnableSecuritySDK;
	}
	
	public static boolean isInitSuccess() {
		return mInitSuccess;
	}
	
	/**
	 * Exceptions from the cipher reach the caller; there is no fallback to the plain map.
	 */
	public static HashMap<String, String> toSecurityMap(HashMap<String, String> paramMap) throws SecurityKeyException {
		Logger.debug(TAG, "toSecurityMap");
		if(mEnableSecuritySDK && mInitSuccess) {
			Logger.debug(TAG, "toSecurityMap yes");
			paramMap = (HashMap<String, String>)mSecurityKeyCipher.toSecurityMap(paramMap,1);
		}
		return paramMap;
	}
	
	public static String decryptResponse(String response) throws SecurityKeyException {
			Logger.debug(TAG, "decryptResponse");
			if(mEnableSecuritySDK && mInitSuccess) {
				Logger.debug(TAG, "decryptResponse yes");
				response = mSecurityKeyCipher.decryptResponse(response);
			}
		return response;
	}

}
