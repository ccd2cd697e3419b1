/*
 * Stand-in for the ROM's device-policy interface com.vivo.vgc.dpm.VivoDevicePolicyManager, which is
 * not available off the device. Declares the operations VivoDevicePolicyManagerImpl implements.
 */
package com.vivo.vgc.dpm;

import android.content.ComponentName;
import android.os.Bundle;

import java.util.List;

public interface VivoDevicePolicyManager {
    boolean setVivoAdmin(ComponentName admin, boolean replace);

    boolean setVivoAdmin(ComponentName admin, boolean replace, int user);

    ComponentName getVivoAdmin();

    ComponentName getVivoAdmin(int userId);

    int getCustomType();

    int getRestrictionPolicy(ComponentName admin, int id);

    boolean setRestrictionPolicy(ComponentName admin, int id, int policy);

    Bundle getInfoDeviceTransaction(ComponentName admin, int id, Bundle param);

    boolean invokeDeviceTransaction(ComponentName admin, int id, Bundle param);

    void setEmmPackage(String pkg, Bundle param, boolean enable, int user);

    List<String> getRestrictionInfoList(ComponentName admin, int id, int user);

    int getRestrictionPolicy(ComponentName admin, int id, int user);

    boolean setRestrictionPolicy(ComponentName admin, int id, int policy, int user);

    Bundle getInfoDeviceTransaction(ComponentName admin, int id, Bundle param, int user);

    boolean invokeDeviceTransaction(ComponentName admin, int id, Bundle param, int user);

    List<String> getEmmPackage(int user);

    void reportExceptionInfo(int type, Bundle params, int userid);

    List<String> getRestrictionInfoList(ComponentName admin, int id);

    boolean setRestrictionInfoList(ComponentName admin, int id, List<String> list, boolean replace);

    boolean setRestrictionInfoList(ComponentName admin, int id, List<String> list, boolean replace, int user);

    void reportExceptionInfo(int type, Bundle params);
}
