/*
 * Exposes a lazily created singleton that forwards configuration lookups (string, boolean, int,
 * list, ContentValues, file, version) to VgcSdkManagerImpl and module-change and SIM-flag queries
 * to VgcCbsManagerImpl. Callers reach the shared object through getInstance; the static
 * isVgcActivated reads a system property without touching the singleton.
 */
package com.vivo.vgc;

import android.content.ContentValues;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Singleton;

import com.vivo.vgc.impl.VgcCbsManagerImpl;
import com.vivo.vgc.impl.VgcSdkManagerImpl;

import java.util.List;

public class VgcSdkManager {
	public static final int FLAG_NONE_CARRIER = 0x0; // 没有激活点
	public static final int FLAG_SIM1_CARRIER = 0x1; // SIM1激活
	/**
	 * 0x10 is 16 (bit 4), not 0x2; FLAG_BOTH_CARRIER is therefore 0x1 | 0x10 = 0x11, which is 17.
	 */
	public static final int FLAG_SIM2_CARRIER = 0x10; // SIM2激活
	public static final int FLAG_BOTH_CARRIER = FLAG_SIM1_CARRIER | FLAG_SIM2_CARRIER; // SIM1和SIM2都激活

	public static final String ACTION_CBS_UPDATE_RES = "vivo.intent.action.CBS_UPDATE_RES";

	/**
	 * android.util.Singleton runs create on the first get and returns that same object afterwards.
	 */
	private static Singleton<VgcSdkManager> sDefaultVivoVgcSdkManager = new Singleton<VgcSdkManager>() {
		@Override
		protected VgcSdkManager create() {
			return new VgcSdkManager();
		}
	};

	/**
	 * Both delegates are built together with the manager, so getInstance creates them once.
	 */
	private VgcSdkManagerImpl mVgcSdkManagerImpl = new VgcSdkManagerImpl();
	private VgcCbsManagerImpl mVgcCbsManagerImpl = new VgcCbsManagerImpl();

	public static VgcSdkManager getInstance() {
		return sDefaultVivoVgcSdkManager.get();
	}

	/**
	 * Protected so a subclass can create further instances beside the singleton; each construction
	 * logs at error level.
	 */
	protected VgcSdkManager() {
		Log.e("VgcSdkManager", "VgcSdkManager init versionName:1.0.0.2");
	}

	/**
	 * Key and default are passed through unchanged; how the default is applied is up to
	 * VgcSdkManagerImpl.
	 */
	public String getString(String key, String defaultValue) {
		return mVgcSdkManagerImpl.getString(key, defaultValue);
	}

	public boolean getBool(String key, boolean defaultValue) {
		return mVgcSdkManagerImpl.getBool(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return mVgcSdkManagerImpl.getInt(key, defaultValue);
	}

	public List<String> getStringList(String key, List<String> defaultValue) {
		return mVgcSdkManagerImpl.getStringList(key, defaultValue);
	}

	public ContentValues getContentValues(String key, ContentValues defaultValue) {
		return mVgcSdkManagerImpl.getContentValues(key, defaultValue);
	}

	public String getFile(String key, String defaultValue) {
		return mVgcSdkManagerImpl.getFile(key, defaultValue);
	}

	public String getVersion() {
		return mVgcSdkManagerImpl.getVersion();
	}

	public boolean isModuleNeedChange(String module) {
		return mVgcCbsManagerImpl.isModuleNeedChange(module);
	}

	public void moduleChangeComplete(String module) {
		mVgcCbsManagerImpl.moduleChangeComplete(module);
	}

	public int getSimCardFlag() {
		return mVgcCbsManagerImpl.getSimCardFlag();
	}

	/**
	 * Returns false when the property is unset or not a recognized boolean value.
	 */
	public static boolean isVgcActivated() {
		return SystemProperties.getBoolean("ro.vivo.vgc.activate", false);
	}
}
