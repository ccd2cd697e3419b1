/*
 * Defines a single-method binder callback with its stub and proxy pair. A caller holding a Proxy
 * writes the interface token and six ints into a Parcel and transacts code 1. The receiving Stub
 * checks the token in onTransact, reads the ints back in the same order and calls its own
 * onChange. When the binder lives in the caller's process, asInterface returns the local object,
 * so no parceling happens. The write order in Proxy.onChange and the read order in onTransact must
 * stay identical.
 */
package com.evmerel.updater.remote.download.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from the ":remote" download service to its clients: the status and progress of the
 * fota and vgc packages, the combined progress and the network type to resume on.
 */
public interface IDownloadListener
  extends IInterface
{
  public abstract void onChange(int fotaStatus, int vgcStatus, int fotaProgress, int vgcProgress, int updateProgress, int netStatus)
    throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements IDownloadListener
  {
    private static final String DESCRIPTOR = "com.evmerel.updater.remote.download.aidl.IDownloadListener";
    static final int TRANSACTION_onChange = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IDownloadListener asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IDownloadListener))) {
        return (IDownloadListener)localInterface;
      }
      // A binder from another process, or one whose local interface is not this type, is wrapped
      // so that each call is marshalled through transact.
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onChange:
        // A parcel whose token differs from DESCRIPTOR throws here, before any field is read.
        data.enforceInterface(DESCRIPTOR);
        int fotaStatus = data.readInt();
        int vgcStatus = data.readInt();
        int fotaProgress = data.readInt();
        int vgcProgress = data.readInt();
        int updateProgress = data.readInt();
        int netStatus = data.readInt();
        onChange(fotaStatus, vgcStatus, fotaProgress, vgcProgress, updateProgress, netStatus);
        // Marks the reply as successful, so the proxy's readException returns normally.
        reply.writeNoException();
        return true;
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements IDownloadListener
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void onChange(int fotaStatus, int vgcStatus, int fotaProgress, int vgcProgress, int updateProgress, int netStatus)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(fotaStatus);
          data.writeInt(vgcStatus);
          data.writeInt(fotaProgress);
          data.writeInt(vgcProgress);
          data.writeInt(updateProgress);
          data.writeInt(netStatus);
          // Flags 0 makes this a two-way call: the caller blocks until the receiver's onChange has
          // returned.
          this.mRemote.transact(TRANSACTION_onChange, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Both parcels come from the pool and are handed back even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
