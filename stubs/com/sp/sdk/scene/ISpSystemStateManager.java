/*
 * Stand-in for the SP service's AIDL interface com.sp.sdk.scene.ISpSystemStateManager, which is
 * not available off the device.
 */
package com.sp.sdk.scene;

import android.os.RemoteException;

import com.sp.sdk.SpSystemStateManager;
import com.sp.sdk.scene.observer.ISpSystemStateObserver;

import java.util.List;

public interface ISpSystemStateManager {
    boolean registerSystemStateObserver(String callingPkg, ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) throws RemoteException;

    boolean unregisterSystemStateObserver(ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) throws RemoteException;

    int getSystemState(String func, int subFunc) throws RemoteException;
}
