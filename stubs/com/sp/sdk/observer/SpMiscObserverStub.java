/*
 * Stand-in for the SP SDK binder stub com.sp.sdk.observer.SpMiscObserverStub, which is not
 * available off the device. asInterface wraps a binder (or returns the local object) as an
 * ISpMiscObserver, the way an AIDL stub does.
 */
package com.sp.sdk.observer;

import android.os.IBinder;
import android.os.IInterface;

public abstract class SpMiscObserverStub {
    public static final String DESCRIPTOR = "com.sp.sdk.observer.ISpMiscObserver";

    public static ISpMiscObserver asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ISpMiscObserver) {
            return (ISpMiscObserver) local;
        }
        return new ISpMiscObserver() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
