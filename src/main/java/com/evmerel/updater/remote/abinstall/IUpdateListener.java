/*
 * Defines the callback that delivers an AbUpdateInfo to a client. The client subclasses Stub,
 * implements onChange, and hands the object to IABUpdate.registerListener as a binder. A caller
 * holding that binder in another process calls onChange through a Proxy, which parcels the info
 * under transaction code 1. The client's Stub.onTransact unparcels it and calls onChange. Default
 * ignores every call.
 */
package com.evmerel.updater.remote.abinstall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateListener
  extends IInterface
{
  public abstract void onChange(AbUpdateInfo info)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IUpdateListener
  {
    /**
     * The token written by Proxy.onChange and checked by enforceInterface in onTransact. Both use
     * this exact string.
     */
    private static final String DESCRIPTOR = "com.evmerel.updater.remote.abinstall.IUpdateListener";
    static final int TRANSACTION_onChange = 1;
    
    public Stub()
    {
      attachInterface(this, "com.evmerel.updater.remote.abinstall.IUpdateListener");
    }
    
    /**
     * Works like IABUpdate.Stub.asInterface: null gives null, a same-process Stub is returned as
     * itself, and anything else gets a new Proxy.
     */
    public static IUpdateListener asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.evmerel.updater.remote.abinstall.IUpdateListener");
      if ((localInterface != null) && ((localInterface instanceof IUpdateListener))) {
        return (IUpdateListener)localInterface;
      }
      return new Proxy(binder);
    }
    
    public static IUpdateListener getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * One-time setter for the fallback shared by every Proxy. A second call throws, and a null
     * impl returns false without setting it.
     */
    public static boolean setDefaultImpl(IUpdateListener impl)
    {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Only code 1 and the descriptor query are handled here. Every other code goes to Binder's
      // own handling.
      if (code != 1)
      {
        // 1598968902 is the interface descriptor query transaction
        if (code != 1598968902) {
          return super.onTransact(code, data, reply, flags);
        }
        reply.writeString("com.evmerel.updater.remote.abinstall.IUpdateListener");
        return true;
      }
      data.enforceInterface("com.evmerel.updater.remote.abinstall.IUpdateListener");
      AbUpdateInfo info;
      // The info arrives behind a presence flag. Example: a flag of 0 means onChange receives null
      // and nothing else is read.
      if (data.readInt() != 0) {
        info = AbUpdateInfo.CREATOR.createFromParcel(data);
      } else {
        info = null;
      }
      onChange(info);
      // A synchronous caller waits for this reply, and its readException finds no exception.
      reply.writeNoException();
      return true;
    }
    
    private static class Proxy
      implements IUpdateListener
    {
      public static IUpdateListener sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.evmerel.updater.remote.abinstall.IUpdateListener";
      }
      
      public void onChange(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IUpdateListener");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The fallback runs only when transact reports the code as unhandled and a default is
          // set. Otherwise any exception thrown by the client's onChange is rethrown here through
          // readException.
          if ((!this.mRemote.transact(1, data, reply, 0)) && (IUpdateListener.Stub.getDefaultImpl() != null))
          {
            IUpdateListener.Stub.getDefaultImpl().onChange(info);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  public static class Default
    implements IUpdateListener
  {
    public IBinder asBinder()
    {
      return null;
    }
    
    public void onChange(AbUpdateInfo info)
      throws RemoteException
    {
    }
  }
}
