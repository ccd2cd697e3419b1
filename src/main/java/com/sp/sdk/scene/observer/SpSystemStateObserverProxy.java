/*
 * Client-side proxy that turns onNotify calls into one-way binder transactions on a remote
 * observer. Each call writes an interface token, the major and minor ids and the Bundle into a
 * pooled Parcel, sends it with transaction code 1 and recycles the parcel.
 */
package com.sp.sdk.scene.observer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sp.sdk.log.SdkLog;

public class SpSystemStateObserverProxy implements ISpSystemStateObserver {

    private IBinder mRemote;

    public SpSystemStateObserverProxy(IBinder binder) {
        this.mRemote = binder;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    private void transactEvent(int majorSceneId, int minorSceneId, Bundle extra, int type) {
        Parcel data = Parcel.obtain();
        try {
            SdkLog.i("SceneEventObserverProxy transactEvent" + " major: " + majorSceneId
                            + ", code: " + type + ", extra: " + (extra != null ? extra.toString() : "null"));

            // The receiving side must check this token and then read the major id, minor id and
            // bundle in this order.
            data.writeInterfaceToken("com.vivo.common.SceneEventObserver");
            data.writeInt(majorSceneId);
            data.writeInt(minorSceneId);
            data.writeBundle(extra);
            // FLAG_ONEWAY makes transact return without waiting for the remote side, so no reply
            // parcel is passed.
            mRemote.transact(type, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            SdkLog.e("transactEvent proxy failed", e);
        } finally {
            // Done in finally so the parcel goes back to the pool even when transact throws.
            data.recycle();
        }
    }

    @Override
    public void onNotify(int majorSceneId, int minorSceneId, Bundle bundle) {
        SdkLog.i("major scene: " + majorSceneId + ", minor scene: " + minorSceneId
                + ", extra: " + (bundle != null ? bundle.toString() : "null"));

        transactEvent(majorSceneId, minorSceneId, bundle, 1);
    }
}
