/*
 * Stand-in for the SP service's AIDL interface com.sp.sdk.observer.ISpMiscObserver, which is not
 * available off the device. The app only passes its binder along.
 */
package com.sp.sdk.observer;

import android.os.IInterface;

public interface ISpMiscObserver extends IInterface {
}
