// Stand-in for the app store's AIDL callback com.vivo.appstore.installserver.IApkInstallStatusCallback
// (another app's interface, not available off the device), written as aidl would generate it:
// the store calls it back with the registration and the install progress.
package com.vivo.appstore.installserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApkInstallStatusCallback extends IInterface {
    void onRegisterJoin() throws RemoteException;

    void onInstallStatusChanged(String apkPath, int source, int statusCode) throws RemoteException;

    void onInstallError(String apkPath, int source, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IApkInstallStatusCallback {
        private static final String DESCRIPTOR = "com.vivo.appstore.installserver.IApkInstallStatusCallback";
        static final int TRANSACTION_onRegisterJoin = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onInstallStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onInstallError = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApkInstallStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IApkInstallStatusCallback) {
                return (IApkInstallStatusCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onRegisterJoin:
                    data.enforceInterface(DESCRIPTOR);
                    onRegisterJoin();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onInstallStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String apkPath = data.readString();
                    int source = data.readInt();
                    int statusCode = data.readInt();
                    onInstallStatusChanged(apkPath, source, statusCode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInstallError: {
                    data.enforceInterface(DESCRIPTOR);
                    String apkPath = data.readString();
                    int source = data.readInt();
                    int errorCode = data.readInt();
                    onInstallError(apkPath, source, errorCode);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IApkInstallStatusCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRegisterJoin() throws RemoteException {
                call(TRANSACTION_onRegisterJoin, null, 0, 0);
            }

            @Override
            public void onInstallStatusChanged(String apkPath, int source, int statusCode) throws RemoteException {
                call(TRANSACTION_onInstallStatusChanged, apkPath, source, statusCode);
            }

            @Override
            public void onInstallError(String apkPath, int source, int errorCode) throws RemoteException {
                call(TRANSACTION_onInstallError, apkPath, source, errorCode);
            }

            private void call(int code, String apkPath, int a, int b) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code != TRANSACTION_onRegisterJoin) {
                        data.writeString(apkPath);
                        data.writeInt(a);
                        data.writeInt(b);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
