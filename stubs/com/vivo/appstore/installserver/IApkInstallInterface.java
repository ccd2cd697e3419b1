// Stand-in for the app store's AIDL service interface com.vivo.appstore.installserver.IApkInstallInterface
// (another app's interface, not available off the device), written as aidl would generate it.
// Off the device no store service exists, so binding fails and these calls are never reached.
package com.vivo.appstore.installserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApkInstallInterface extends IInterface {
    boolean checkPermission() throws RemoteException;

    void registerInstallStatusCallBack(IApkInstallStatusCallback callback) throws RemoteException;

    void installApkWithSilent(ApkInfo apkInfo, boolean silent, int flags) throws RemoteException;

    String transformError(int errorCode) throws RemoteException;

    boolean isVerifyFailed(int errorCode) throws RemoteException;

    boolean isInstallFailed(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IApkInstallInterface {
        private static final String DESCRIPTOR = "com.vivo.appstore.installserver.IApkInstallInterface";
        static final int TRANSACTION_checkPermission = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerInstallStatusCallBack = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_installApkWithSilent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_transformError = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isVerifyFailed = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isInstallFailed = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApkInstallInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IApkInstallInterface) {
                return (IApkInstallInterface) iin;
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
                case TRANSACTION_checkPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = checkPermission();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerInstallStatusCallBack: {
                    data.enforceInterface(DESCRIPTOR);
                    registerInstallStatusCallBack(IApkInstallStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installApkWithSilent: {
                    data.enforceInterface(DESCRIPTOR);
                    ApkInfo apkInfo = data.readInt() != 0 ? ApkInfo.CREATOR.createFromParcel(data) : null;
                    boolean silent = data.readInt() != 0;
                    int installFlags = data.readInt();
                    installApkWithSilent(apkInfo, silent, installFlags);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_transformError: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = transformError(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_isVerifyFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isVerifyFailed(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isInstallFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isInstallFailed(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IApkInstallInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean checkPermission() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_checkPermission, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerInstallStatusCallBack(IApkInstallStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerInstallStatusCallBack, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installApkWithSilent(ApkInfo apkInfo, boolean silent, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (apkInfo != null) {
                        data.writeInt(1);
                        apkInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(silent ? 1 : 0);
                    data.writeInt(flags);
                    remote.transact(TRANSACTION_installApkWithSilent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String transformError(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    remote.transact(TRANSACTION_transformError, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isVerifyFailed(int errorCode) throws RemoteException {
                return queryFlag(TRANSACTION_isVerifyFailed, errorCode);
            }

            @Override
            public boolean isInstallFailed(int errorCode) throws RemoteException {
                return queryFlag(TRANSACTION_isInstallFailed, errorCode);
            }

            private boolean queryFlag(int code, int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
