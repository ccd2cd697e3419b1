/*
 * Defines the cross-process calls for an install service: start, pause, resume, cancel and reset
 * an install, check or size the free space for it, read its state, its AbUpdateInfo and extra data
 * by key, and register or unregister IUpdateListener callbacks. A client gets an IABUpdate from
 * Stub.asInterface. For a binder in another process this is a Proxy, which writes each call into a
 * Parcel and sends it with a transaction code. The serving Stub subclass receives it in
 * onTransact, reads the Parcel back in the same order and calls its own method. Default is a
 * do-nothing implementation.
 */
package com.evmerel.updater.remote.abinstall;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because a Proxy call crosses processes; a local Stub
 * object is called directly.
 */
public interface IABUpdate
  extends IInterface
{
  /**
   * The AbUpdateInfo argument may be null. Across processes it travels as an int presence flag
   * followed, when the flag is 1, by the object's own parcel data.
   */
  public abstract void cancelAbInstall(AbUpdateInfo info)
    throws RemoteException;
  
  /**
   * The long result travels as a single writeLong/readLong pair after the exception header.
   */
  public abstract long freeSpaceNeeded(AbUpdateInfo info)
    throws RemoteException;
  
  /**
   * Both the key and the returned Bundle may be null. A null Bundle is sent as a presence flag of
   * 0 with no Bundle data.
   */
  public abstract Bundle getAbUpdateExtend(String key)
    throws RemoteException;
  
  public abstract AbUpdateInfo getAbUpdateInfo()
    throws RemoteException;
  
  public abstract int getUpdateState()
    throws RemoteException;
  
  public abstract void pauseAbInstall(AbUpdateInfo info)
    throws RemoteException;
  
  public abstract void registerListener(IUpdateListener listener)
    throws RemoteException;
  
  public abstract void resetAbInstall(AbUpdateInfo info)
    throws RemoteException;
  
  public abstract void resumeAbInstall(AbUpdateInfo info)
    throws RemoteException;
  
  public abstract boolean spaceVerifySucceed(AbUpdateInfo info)
    throws RemoteException;
  
  public abstract void startAbInstall(AbUpdateInfo info)
    throws RemoteException;
  
  public abstract void unregisterListener(IUpdateListener listener)
    throws RemoteException;
  
  /**
   * The serving side subclasses this and implements all twelve methods. The Binder base receives
   * incoming transactions and hands each one to onTransact.
   */
  public static abstract class Stub
    extends Binder
    implements IABUpdate
  {
    /**
     * Interface token. Every Proxy call writes it first, and onTransact checks it with
     * enforceInterface, so both sides must use exactly this string, which is repeated as a literal
     * throughout the class.
     */
    private static final String DESCRIPTOR = "com.evmerel.updater.remote.abinstall.IABUpdate";
    /**
     * The case labels in onTransact and the codes Proxy passes to transact repeat these numbers as
     * literals. Renumbering one side without the other makes a call run a different method.
     */
    static final int TRANSACTION_cancelAbInstall = 5;
    static final int TRANSACTION_freeSpaceNeeded = 9;
    static final int TRANSACTION_getAbUpdateExtend = 10;
    static final int TRANSACTION_getAbUpdateInfo = 7;
    static final int TRANSACTION_getUpdateState = 8;
    static final int TRANSACTION_pauseAbInstall = 4;
    static final int TRANSACTION_registerListener = 11;
    static final int TRANSACTION_resetAbInstall = 6;
    static final int TRANSACTION_resumeAbInstall = 3;
    static final int TRANSACTION_spaceVerifySucceed = 1;
    static final int TRANSACTION_startAbInstall = 2;
    static final int TRANSACTION_unregisterListener = 12;
    
    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface returns it when the
      // caller is in the same process.
      attachInterface(this, "com.evmerel.updater.remote.abinstall.IABUpdate");
    }
    
    /**
     * Returns null for a null binder. A binder that is a local Stub is returned as itself, so its
     * calls are plain Java calls with no parceling. Anything else is wrapped in a new Proxy on
     * each call.
     */
    public static IABUpdate asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
      if ((localInterface != null) && ((localInterface instanceof IABUpdate))) {
        return (IABUpdate)localInterface;
      }
      return new Proxy(binder);
    }
    
    public static IABUpdate getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * One-time setter for the fallback that every Proxy uses. A second call throws, even with
     * null. Passing null returns false and leaves the fallback unset, so a later call may still
     * set it.
     */
    public static boolean setDefaultImpl(IABUpdate impl)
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
    
    /**
     * Each request Parcel starts with the interface token, followed by the arguments in the order
     * the matching Proxy method wrote them. The reply starts with the exception header from
     * writeNoException, followed by any result.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // 1598968902 is the interface descriptor query transaction
      if (code != 1598968902) {
        switch (code)
        {
        default: 
          // Unknown codes go to Binder's own handling, which reports them as not handled.
          return super.onTransact(code, data, reply, flags);
        case 12: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          // The listener arrives as a binder and is turned back into an IUpdateListener. From
          // another process each call yields a new Proxy object, so the listener given to
          // registerListener and the one later given here are distinct objects around the binder.
          unregisterListener(IUpdateListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 11: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          registerListener(IUpdateListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 10: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          Bundle extend = getAbUpdateExtend(data.readString());
          reply.writeNoException();
          // A result is sent as a presence flag: 1 followed by the Bundle, or 0 on its own. The
          // Proxy reads the flag before deciding whether to read a Bundle.
          if (extend != null)
          {
            reply.writeInt(1);
            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
            // value rather than an argument.
            extend.writeToParcel(reply, 1);
            return true;
          }
          reply.writeInt(0);
          return true;
        case 9: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          // Example: a Proxy given a null info writes 0, so readInt() is 0 and freeSpaceNeeded
          // gets null. A non-null info writes 1 and then its fields, which CREATOR reads back.
          long spaceNeeded = freeSpaceNeeded(data.readInt() != 0 ? AbUpdateInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          reply.writeLong(spaceNeeded);
          return true;
        case 8: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          int state = getUpdateState();
          reply.writeNoException();
          reply.writeInt(state);
          return true;
        case 7: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          AbUpdateInfo updateInfo = getAbUpdateInfo();
          reply.writeNoException();
          if (updateInfo != null)
          {
            reply.writeInt(1);
            updateInfo.writeToParcel(reply, 1);
            return true;
          }
          reply.writeInt(0);
          return true;
        case 6: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          resetAbInstall(data.readInt() != 0 ? AbUpdateInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          return true;
        case 5: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          cancelAbInstall(data.readInt() != 0 ? AbUpdateInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          return true;
        case 4: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          pauseAbInstall(data.readInt() != 0 ? AbUpdateInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          return true;
        case 3: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          resumeAbInstall(data.readInt() != 0 ? AbUpdateInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          return true;
        case 2: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          startAbInstall(data.readInt() != 0 ? AbUpdateInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          return true;
        case 1: 
          data.enforceInterface("com.evmerel.updater.remote.abinstall.IABUpdate");
          boolean verified;
          AbUpdateInfo verifyInfo;
          // The presence flag has to be read before createFromParcel, because the object's data
          // starts right after it.
          if (data.readInt() != 0) {
            verifyInfo = AbUpdateInfo.CREATOR.createFromParcel(data);
          } else {
            verifyInfo = null;
          }
          verified = spaceVerifySucceed(verifyInfo);
          reply.writeNoException();
          // Binder has no boolean write here, so true is sent as 1 and false as 0. The Proxy turns
          // any non-zero value back into true.
          reply.writeInt(verified ? 1 : 0);
          return true;
        }
      }
      // Answers the descriptor query with the interface name.
      reply.writeString("com.evmerel.updater.remote.abinstall.IABUpdate");
      return true;
    }
    
    /**
     * Client side of a binder in another process. Each method marshals its arguments, makes a
     * synchronous transact with flags 0, then unmarshals the reply.
     */
    private static class Proxy
      implements IABUpdate
    {
      /**
       * Static, so one fallback is shared by every Proxy instance. It is only set through
       * Stub.setDefaultImpl.
       */
      public static IABUpdate sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void cancelAbInstall(AbUpdateInfo info)
        throws RemoteException
      {
        // Both Parcels come from Parcel's pool and are returned in the finally block, including
        // when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The fallback is used only when transact reports the code as not handled and a default
          // is set. Otherwise the reply is read normally.
          if ((!this.mRemote.transact(5, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().cancelAbInstall(info);
            return;
          }
          // Rethrows, in this process, an exception the serving method reported through the reply
          // header. Otherwise it returns normally.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public long freeSpaceNeeded(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The same fallback rule applies: the default's value is returned in place of reading
          // the reply.
          if ((!this.mRemote.transact(9, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null)) {
            return IABUpdate.Stub.getDefaultImpl().freeSpaceNeeded(info);
          }
          reply.readException();
          // The long is read after readException, which consumes the exception header that comes
          // first in the reply.
          long spaceNeeded = reply.readLong();
          return spaceNeeded;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public Bundle getAbUpdateExtend(String key)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          // The key is written as a plain string, with no presence flag.
          data.writeString(key);
          if ((!this.mRemote.transact(10, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null)) {
            return IABUpdate.Stub.getDefaultImpl().getAbUpdateExtend(key);
          }
          reply.readException();
          Bundle extend;
          // Mirrors the flag written by onTransact: 0 gives null, and anything else means a Bundle
          // follows in the reply.
          if (reply.readInt() != 0) {
            extend = Bundle.CREATOR.createFromParcel(reply);
          } else {
            extend = null;
          }
          return extend;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public AbUpdateInfo getAbUpdateInfo()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          // Takes no arguments, so the request is only the interface token.
          if ((!this.mRemote.transact(7, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null)) {
            return IABUpdate.Stub.getDefaultImpl().getAbUpdateInfo();
          }
          reply.readException();
          AbUpdateInfo updateInfo;
          if (reply.readInt() != 0) {
            updateInfo = AbUpdateInfo.CREATOR.createFromParcel(reply);
          } else {
            updateInfo = null;
          }
          return updateInfo;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        // The name onTransact answers with when asked for the descriptor.
        return "com.evmerel.updater.remote.abinstall.IABUpdate";
      }
      
      public int getUpdateState()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if ((!this.mRemote.transact(8, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null)) {
            return IABUpdate.Stub.getDefaultImpl().getUpdateState();
          }
          reply.readException();
          // The state is whatever int the serving getUpdateState returned.
          int state = reply.readInt();
          return state;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void pauseAbInstall(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(4, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().pauseAbInstall(info);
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
      
      public void registerListener(IUpdateListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          // Only the listener's binder is sent, not a copy of the listener, so the serving side
          // can call onChange back into this process through it. A null listener is sent as a null
          // binder.
          IBinder listenerBinder;
          if (listener != null) {
            listenerBinder = listener.asBinder();
          } else {
            listenerBinder = null;
          }
          data.writeStrongBinder(listenerBinder);
          if ((!this.mRemote.transact(11, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().registerListener(listener);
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
      
      public void resetAbInstall(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(6, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().resetAbInstall(info);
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
      
      public void resumeAbInstall(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(3, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().resumeAbInstall(info);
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
      
      public boolean spaceVerifySucceed(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(1, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null)) {
            return IABUpdate.Stub.getDefaultImpl().spaceVerifySucceed(info);
          }
          reply.readException();
          // Any non-zero value means true, matching the 1 or 0 that onTransact writes.
          int result = reply.readInt();
          if (result != 0) {
            return true;
          }
          return false;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void startAbInstall(AbUpdateInfo info)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(2, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().startAbInstall(info);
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
      
      public void unregisterListener(IUpdateListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evmerel.updater.remote.abinstall.IABUpdate");
          IBinder listenerBinder;
          if (listener != null) {
            listenerBinder = listener.asBinder();
          } else {
            listenerBinder = null;
          }
          data.writeStrongBinder(listenerBinder);
          if ((!this.mRemote.transact(12, data, reply, 0)) && (IABUpdate.Stub.getDefaultImpl() != null))
          {
            IABUpdate.Stub.getDefaultImpl().unregisterListener(listener);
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
  
  /**
   * Implements every method as a no-op. Void calls do nothing, the long and int queries return 0,
   * object queries return null and spaceVerifySucceed returns false. asBinder returns null, so it
   * has no binder to send.
   */
  public static class Default
    implements IABUpdate
  {
    public IBinder asBinder()
    {
      return null;
    }
    
    public void cancelAbInstall(AbUpdateInfo info)
      throws RemoteException
    {
    }
    
    public long freeSpaceNeeded(AbUpdateInfo info)
      throws RemoteException
    {
      return 0L;
    }
    
    public Bundle getAbUpdateExtend(String key)
      throws RemoteException
    {
      return null;
    }
    
    public AbUpdateInfo getAbUpdateInfo()
      throws RemoteException
    {
      return null;
    }
    
    public int getUpdateState()
      throws RemoteException
    {
      return 0;
    }
    
    public void pauseAbInstall(AbUpdateInfo info)
      throws RemoteException
    {
    }
    
    public void registerListener(IUpdateListener listener)
      throws RemoteException
    {
    }
    
    public void resetAbInstall(AbUpdateInfo info)
      throws RemoteException
    {
    }
    
    public void resumeAbInstall(AbUpdateInfo info)
      throws RemoteException
    {
    }
    
    public boolean spaceVerifySucceed(AbUpdateInfo info)
      throws RemoteException
    {
      return false;
    }
    
    public void startAbInstall(AbUpdateInfo info)
      throws RemoteException
    {
    }
    
    public void unregisterListener(IUpdateListener listener)
      throws RemoteException
    {
    }
  }
}
