/*
 * Stand-in for the SP service's AIDL interface com.sp.sdk.scene.observer.ISpSystemStateObserver,
 * which is not available off the device.
 */
package com.sp.sdk.scene.observer;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISpSystemStateObserver extends IInterface {
    void onNotify(int majorSceneId, int minorSceneId, Bundle bundle) throws RemoteException;
}
