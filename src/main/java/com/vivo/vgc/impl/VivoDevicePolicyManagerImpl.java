/*
 * Answers every VivoDevicePolicyManager call with a fixed value and keeps no state: setters and
 * invoke methods return false, object getters return null, int getters return 0, and void methods
 * do nothing. A single lazily created instance is handed out through getInstance.
 */
package com.vivo.vgc.impl;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Singleton;

import com.vivo.vgc.dpm.VivoDevicePolicyManager;

import java.util.List;

/** Stub implementation of VivoDevicePolicyManager; every call returns an empty result. */
public class VivoDevicePolicyManagerImpl implements VivoDevicePolicyManager {

    /**
     * Created on the first getInstance call and reused after; typed as the interface, so callers
     * see only VivoDevicePolicyManager.
     */
    private static Singleton<VivoDevicePolicyManager> sDefaultVivoDevicePolicyManager =
            new Singleton<VivoDevicePolicyManager>() {
                @Override
                protected VivoDevicePolicyManager create() {
                    return new VivoDevicePolicyManagerImpl();
                }
            };

    public static VivoDevicePolicyManager getInstance() {
        return sDefaultVivoDevicePolicyManager.get();
    }

    @Override
    public boolean setVivoAdmin(ComponentName admin, boolean replace) {
        // False with or without a user id, so callers always see the admin as not set.
        return false;
    }

    @Override
    public boolean setVivoAdmin(ComponentName admin, boolean replace, int user) {
        return false;
    }

    @Override
    public ComponentName getVivoAdmin() {
        // Null here and in the userId overload; callers need a null check before using the
        // ComponentName.
        return null;
    }

    @Override
    public ComponentName getVivoAdmin(int userId) {
        return null;
    }

    @Override
    public int getCustomType() {
        // 0 regardless of earlier calls, since nothing is stored.
        return 0;
    }

    @Override
    public int getRestrictionPolicy(ComponentName admin, int id) {
        // 0 for any admin and id, including after setRestrictionPolicy, because that call stores
        // nothing.
        return 0;
    }

    @Override
    public boolean setRestrictionPolicy(ComponentName admin, int id, int policy) {
        return false;
    }

    @Override
    public Bundle getInfoDeviceTransaction(ComponentName admin, int id, Bundle param) {
        // The param bundle is not read; the result is null.
        return null;
    }

    @Override
    public boolean invokeDeviceTransaction(ComponentName admin, int id, Bundle param) {
        return false;
    }

    /**
     * Ignores all arguments, so getEmmPackage keeps returning null for that user.
     */
    @Override
    public void setEmmPackage(String pkg, Bundle param, boolean enable, int user) {
    }

    @Override
    public List<String> getRestrictionInfoList(ComponentName admin, int id, int user) {
        // Null, not an empty list; callers iterating the result must check for null first.
        return null;
    }

    @Override
    public int getRestrictionPolicy(ComponentName admin, int id, int user) {
        return 0;
    }

    @Override
    public boolean setRestrictionPolicy(ComponentName admin, int id, int policy, int user) {
        return false;
    }

    @Override
    public Bundle getInfoDeviceTransaction(ComponentName admin, int id, Bundle param, int user) {
        return null;
    }

    @Override
    public boolean invokeDeviceTransaction(ComponentName admin, int id, Bundle param, int user) {
        return false;
    }

    @Override
    public List<String> getEmmPackage(int user) {
        return null;
    }

    /**
     * The report is discarded.
     */
    @Override
    public void reportExceptionInfo(int type, Bundle params, int userid) {
    }

    @Override
    public List<String> getRestrictionInfoList(ComponentName admin, int id) {
        return null;
    }

    @Override
    public boolean setRestrictionInfoList(ComponentName admin, int id, List<String> list, boolean replace) {
        // False; the list is not stored, so getRestrictionInfoList still returns null.
        return false;
    }

	@Override
	public boolean setRestrictionInfoList(ComponentName admin, int id, List<String> list, boolean replace, int user) {
		return false;
	}

    /**
     * Same as the three-argument form: the report is dropped.
     */
    @Override
    public void reportExceptionInfo(int type, Bundle params) {
    }
}
