/*
 * Defines the cross-process contract for package downloads, along with its binder plumbing. The
 * service side extends Stub, whose onTransact checks the interface token, reads the arguments in a
 * fixed order, calls the method and writes the result. On the client side, Proxy writes the same
 * arguments in the same order under the matching transaction code, then rethrows any exception
 * carried in the reply. asInterface returns the local object when caller and service share a
 * process, and a Proxy otherwise. A change to any signature, code number or argument order has to
 * be made on both sides together.
 */
package com.evmerel.updater.remote.download.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evmerel.updater.remote.download.DownloadInfo;

/**
 * Binder interface of the ":remote" package download service (UpdateDownloadManager). The main
 * process gets it from the remote provider ("getDownloadBinder") and calls it through the Proxy.
 */
public interface IDownload
  extends IInterface
{
  /**
   * Called through the Proxy, each method blocks until the service replies, and throws
   * RemoteException when the transaction fails.
   */
  public abstract void download(DownloadInfo info)
    throws RemoteException;

  public abstract void downloads(DownloadInfo fotaInfo, DownloadInfo vgcInfo)
    throws RemoteException;

  public abstract void pauseAllDownloads()
    throws RemoteException;

  public abstract void pauseDownload(String taskName, boolean isDownloadHang)
    throws RemoteException;

  public abstract void resumeDownload(String taskName, int downloadNetWorkType, boolean isVisible)
    throws RemoteException;

  public abstract void cancelDownload(String taskName)
    throws RemoteException;

  public abstract int getDownloadStatus(String taskName)
    throws RemoteException;

  public abstract Bundle getDownloadStatusExtend(String taskName)
    throws RemoteException;

  public abstract DownloadInfo getDownloadInfo(String taskName)
    throws RemoteException;

  public abstract void registerListener(String taskName, IDownloadListener listener)
    throws RemoteException;

  public abstract void unregisterListener(String taskName, IDownloadListener listener)
    throws RemoteException;

  public abstract void refreshDownloadHangLength(String taskName, long hangBytes)
    throws RemoteException;

  public static abstract class Stub
    extends Binder
    implements IDownload
  {
    /**
     * Every Proxy call writes this as the interface token, and enforceInterface checks it, so both
     * processes must use the same string.
     */
    private static final String DESCRIPTOR = "com.evmerel.updater.remote.download.aidl.IDownload";
    /**
     * Calls are matched by these numbers, so Proxy and Stub must agree on each value. Reusing or
     * swapping a number sends a call to the wrong method.
     */
    static final int TRANSACTION_download = 1;
    static final int TRANSACTION_downloads = 2;
    static final int TRANSACTION_pauseAllDownloads = 3;
    static final int TRANSACTION_pauseDownload = 4;
    static final int TRANSACTION_resumeDownload = 5;
    static final int TRANSACTION_cancelDownload = 6;
    static final int TRANSACTION_getDownloadStatus = 7;
    static final int TRANSACTION_getDownloadStatusExtend = 8;
    static final int TRANSACTION_getDownloadInfo = 9;
    static final int TRANSACTION_registerListener = 10;
    static final int TRANSACTION_unregisterListener = 11;
    static final int TRANSACTION_refreshDownloadHangLength = 12;

    public Stub()
    {
      // attachInterface registers this object under DESCRIPTOR, which is what lets
      // queryLocalInterface find it within the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A binder from this process returns the Stub itself, so calls are
     * plain Java calls with no parceling; any other binder is wrapped in a Proxy.
     */
    public static IDownload asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IDownload))) {
        return (IDownload)localInterface;
      }
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Each case must read fields in exactly the order the matching Proxy method wrote them, or
     * later values are misread.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Answers the framework's query for this binder's descriptor.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_download:
      {
        // enforceInterface throws SecurityException when the token differs, so a mismatched caller
        // is rejected before any argument is read.
        data.enforceInterface(DESCRIPTOR);
        // A leading int marks presence: 0 means the Proxy sent null, and 1 means a DownloadInfo
        // follows.
        DownloadInfo info = (data.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(data) : null);
        download(info);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_downloads:
      {
        data.enforceInterface(DESCRIPTOR);
        DownloadInfo fotaInfo = (data.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(data) : null);
        // fotaInfo is read before vgcInfo to match the Proxy's write order; either one may be null
        // on its own.
        DownloadInfo vgcInfo = (data.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(data) : null);
        downloads(fotaInfo, vgcInfo);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_pauseAllDownloads:
      {
        data.enforceInterface(DESCRIPTOR);
        pauseAllDownloads();
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_pauseDownload:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        // Booleans travel as ints, and any nonzero value reads as true.
        boolean isDownloadHang = (data.readInt() != 0);
        pauseDownload(taskName, isDownloadHang);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_resumeDownload:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        // Reads the three values in the order resumeDownload wrote them: task name, network type,
        // visibility.
        int downloadNetWorkType = data.readInt();
        boolean isVisible = (data.readInt() != 0);
        resumeDownload(taskName, downloadNetWorkType, isVisible);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_cancelDownload:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        cancelDownload(taskName);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getDownloadStatus:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        int result = getDownloadStatus(taskName);
        // writeNoException comes before the result, so the Proxy's readException consumes the
        // status first.
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_getDownloadStatusExtend:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        Bundle result = getDownloadStatusExtend(taskName);
        reply.writeNoException();
        // The 1/0 flag lets a null Bundle come back as null. PARCELABLE_WRITE_RETURN_VALUE marks
        // the object as a return value.
        if (result != null) {
          reply.writeInt(1);
          result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_getDownloadInfo:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        DownloadInfo result = getDownloadInfo(taskName);
        reply.writeNoException();
        if (result != null) {
          reply.writeInt(1);
          result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_registerListener:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        // The listener arrives as a raw binder and is turned back into an IDownloadListener
        // through its Stub's asInterface; a null binder written by the Proxy is read here too.
        IDownloadListener listener = IDownloadListener.Stub.asInterface(data.readStrongBinder());
        registerListener(taskName, listener);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_unregisterListener:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        IDownloadListener listener = IDownloadListener.Stub.asInterface(data.readStrongBinder());
        unregisterListener(taskName, listener);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_refreshDownloadHangLength:
      {
        data.enforceInterface(DESCRIPTOR);
        String taskName = data.readString();
        // hangBytes crosses as a 64-bit long.
        long hangBytes = data.readLong();
        refreshDownloadHangLength(taskName, hangBytes);
        reply.writeNoException();
        return true;
      }
      default:
        // Codes not listed here get Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * The client-side implementation, which turns each call into a transact on the remote binder.
     */
    private static class Proxy
      implements IDownload
    {
      /**
       * The remote binder. asBinder returns it, so the Proxy can be passed on or wrapped again.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void download(DownloadInfo info)
        throws RemoteException
      {
        // Parcels come from a shared pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null info is sent as a 0 flag with no body, which onTransact turns back into null.
          if (info != null) {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags of 0 make the call two-way, so the thread waits for the service's reply.
          this.mRemote.transact(TRANSACTION_download, data, reply, 0);
          // Rethrows an exception the service side wrote into the reply.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void downloads(DownloadInfo fotaInfo, DownloadInfo vgcInfo)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Each of the two infos carries its own presence flag, written in fota-then-vgc order.
          if (fotaInfo != null) {
            data.writeInt(1);
            fotaInfo.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if (vgcInfo != null) {
            data.writeInt(1);
            vgcInfo.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_downloads, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void pauseAllDownloads()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // With no arguments, only the interface token travels.
          this.mRemote.transact(TRANSACTION_pauseAllDownloads, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void pauseDownload(String taskName, boolean isDownloadHang)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          // true is sent as 1 and false as 0.
          data.writeInt(isDownloadHang ? 1 : 0);
          this.mRemote.transact(TRANSACTION_pauseDownload, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void resumeDownload(String taskName, int downloadNetWorkType, boolean isVisible)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          // The network type goes between the task name and the visibility flag, matching the read
          // order in onTransact.
          data.writeInt(downloadNetWorkType);
          data.writeInt(isVisible ? 1 : 0);
          this.mRemote.transact(TRANSACTION_resumeDownload, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void cancelDownload(String taskName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          this.mRemote.transact(TRANSACTION_cancelDownload, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public int getDownloadStatus(String taskName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          this.mRemote.transact(TRANSACTION_getDownloadStatus, data, reply, 0);
          reply.readException();
          // The status is read only after readException; if an exception is thrown, no status is
          // read.
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public Bundle getDownloadStatusExtend(String taskName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          this.mRemote.transact(TRANSACTION_getDownloadStatusExtend, data, reply, 0);
          reply.readException();
          // This is the same 1/0 presence flag the service writes, and a 0 returns null.
          return (reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public DownloadInfo getDownloadInfo(String taskName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          this.mRemote.transact(TRANSACTION_getDownloadInfo, data, reply, 0);
          reply.readException();
          // The DownloadInfo is rebuilt through its CREATOR only when the flag is nonzero.
          return (reply.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(reply) : null);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void registerListener(String taskName, IDownloadListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          // A null listener is written as a null binder. Otherwise its binder object is sent, and
          // the service can use it to call back into this process.
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(TRANSACTION_registerListener, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void unregisterListener(String taskName, IDownloadListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          // The listener is written the same way as in registerListener.
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(TRANSACTION_unregisterListener, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void refreshDownloadHangLength(String taskName, long hangBytes)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(taskName);
          // hangBytes is written as a long after the task name, matching the service's read order.
          data.writeLong(hangBytes);
          this.mRemote.transact(TRANSACTION_refreshDownloadHangLength, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
