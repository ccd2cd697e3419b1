/*
 * Binder IPC contract for a smart-notification helper service that offers five calls, each
 * returning a boolean. A client turns an IBinder into this interface through Stub.asInterface,
 * which returns the local object when it is in the same process and otherwise wraps the remote
 * binder in Proxy. Proxy writes the interface token and then each argument, in a fixed order, into
 * a Parcel, and sends it under a numeric transaction code. On the service side, Stub.onTransact
 * checks the token, reads the arguments back in the same order, calls the concrete implementation
 * and writes the result as 1 or 0. A process-wide default implementation can be installed once; it
 * serves calls that the remote side does not recognize.
 */
package com.vivo.tipssdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISmartNotiHelper extends IInterface {

    /**
     * Service-side base class: a concrete subclass supplies the five methods, and Binder routes
     * incoming calls to them through onTransact.
     */
    abstract class Stub extends Binder implements ISmartNotiHelper {

        /**
         * Proxy writes this token first into every request, and enforceInterface checks it in
         * onTransact; both sides must use the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.vivo.tipssdk.ISmartNotiHelper";

        /**
         * Transaction codes shared by Proxy and onTransact. If a code changes on one side only,
         * the other side falls through to Binder.onTransact and transact returns false.
         */
        static final int TRANSACTION_smartNotiExcute = 1;

        static final int TRANSACTION_isSaveContinue = 2;

        static final int TRANSACTION_isShowAieNoti = 3;

        static final int TRANSACTION_smartNotiExcuteWithResponse = 4;

        static final int TRANSACTION_smartNotiExcuteWithTitleAndContent = 5;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISmartNotiHelper interface,
         * generating a proxy if needed.
         */
        public static ISmartNotiHelper asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the Stub itself is returned, so calls skip parceling entirely.
            if (iin != null && iin instanceof ISmartNotiHelper) {
                return (ISmartNotiHelper) iin;
            }
            // Remote case: each call builds a new Proxy, so two calls with the same binder give
            // two distinct wrappers.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ISmartNotiHelper getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Sets the default implementation of ISmartNotiHelper.
         */
        public static boolean setDefaultImpl(ISmartNotiHelper impl) {
            // The default can be set only once. Once one is set, any further call throws, even
            // with null. A null argument before that leaves it unset and returns false.
            if (Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query so callers can learn which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_smartNotiExcute: {
                    // Fails the call when the caller's token differs from DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so these reads follow Proxy's write
                    // order: pageName, notiId, type.
                    boolean result = smartNotiExcute(data.readString(), data.readString(), data.readInt());
                    // A no-exception marker goes ahead of the result, because Proxy calls
                    // readException before it reads the int.
                    reply.writeNoException();
                    // Booleans travel as ints: true as 1, false as 0.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSaveContinue: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isSaveContinue();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isShowAieNoti: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isShowAieNoti();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_smartNotiExcuteWithResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order is pkgName, versionName, pageName, type, matching the writes in
                    // Proxy.smartNotiExcuteWithResponse.
                    boolean result = smartNotiExcuteWithResponse(data.readString(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_smartNotiExcuteWithTitleAndContent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Four strings and then the int, in Proxy's order: pkgName, versionName,
                    // pageName, titleAndContent, type.
                    boolean result = smartNotiExcuteWithTitleAndContent(data.readString(), data.readString(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which returns false for them; the calling Proxy
                    // may then fall back to defaultImpl.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side wrapper around a remote binder; each method is one blocking round trip.
         */
        private static class Proxy implements ISmartNotiHelper {

            /**
             * Fallback shared by every Proxy, set through Stub.setDefaultImpl and used only when
             * the remote binder does not handle a transaction code.
             */
            public static ISmartNotiHelper defaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isSaveContinue() throws RemoteException {
                // Both parcels come from the framework pool and are returned in the finally block
                // on every path, including the early return through defaultImpl and any thrown
                // exception.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that waits for the reply; false means the
                    // remote side did not handle the code.
                    boolean _status = remote.transact(TRANSACTION_isSaveContinue, _data, _reply, 0);
                    // The call is redirected only when the code was not handled and a default
                    // exists; otherwise the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isSaveContinue();
                    }
                    // Rethrows any exception the service recorded in the reply; only after that is
                    // the int read, and any nonzero value maps to true.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isShowAieNoti() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(TRANSACTION_isShowAieNoti, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isShowAieNoti();
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean smartNotiExcute(String pageName, String notiId, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    // Token first, then the arguments in the order Stub.onTransact reads them.
                    // Reordering these writes on one side alone would bind values to the wrong
                    // parameters.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pageName);
                    _data.writeString(notiId);
                    _data.writeInt(type);
                    boolean _status = remote.transact(TRANSACTION_smartNotiExcute, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().smartNotiExcute(pageName, notiId, type);
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean smartNotiExcuteWithResponse(String pkgName, String versionName, String pageName, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeString(versionName);
                    _data.writeString(pageName);
                    _data.writeInt(type);
                    boolean _status = remote.transact(TRANSACTION_smartNotiExcuteWithResponse, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().smartNotiExcuteWithResponse(pkgName, versionName, pageName, type);
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean smartNotiExcuteWithTitleAndContent(String pkgName, String versionName, String pageName, String titleAndContent, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeString(versionName);
                    _data.writeString(pageName);
                    _data.writeString(titleAndContent);
                    _data.writeInt(type);
                    boolean _status = remote.transact(TRANSACTION_smartNotiExcuteWithTitleAndContent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().smartNotiExcuteWithTitleAndContent(pkgName, versionName, pageName, titleAndContent, type);
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    boolean smartNotiExcute(String pageName, String notiId, int type) throws RemoteException;

    boolean isSaveContinue() throws RemoteException;

    boolean isShowAieNoti() throws RemoteException;

    boolean smartNotiExcuteWithResponse(String pkgName, String versionName, String pageName, int type) throws RemoteException;

    boolean smartNotiExcuteWithTitleAndContent(String pkgName, String versionName, String pageName, String titleAndContent, int type) throws RemoteException;
}
