/*
 * Binder interface for the extension service, with sendMessage, setExtensionListener and request
 * carried as transaction codes 1, 2 and 3. Stub is the receiving side: onTransact checks the
 * descriptor token, unparcels the arguments, calls the abstract method and writes any result back.
 * Proxy is the calling side: each method writes the token, its arguments and a presence flag
 * before each Bundle, transacts, then reads back a remote exception and any result. Both sides
 * must use the same codes, descriptor and field order.
 */
package extension;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtensionService extends IInterface {
  void sendMessage(int paramInt, Bundle paramBundle) throws RemoteException;

  void setExtensionListener(IExtensionServiceListener paramIExtensionServiceListener) throws RemoteException;

  Bundle request(int requestId, Bundle args) throws RemoteException;

  abstract class Stub extends Binder implements IExtensionService {

    /**
     * Registering the descriptor lets queryLocalInterface find this object when caller and service
     * share a process.
     */
    public Stub() {
      attachInterface(this, "com.garrebex.voip.android.extension.smart.IExtensionService");
    }

    /**
     * A null binder gives null; a binder whose local interface matches is returned as is, skipping
     * parceling; anything else is wrapped in a new Proxy.
     */
    public static IExtensionService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localIInterface = binder.queryLocalInterface("com.garrebex.voip.android.extension.smart.IExtensionService");
      if ((localIInterface != null) && ((localIInterface instanceof IExtensionService))) {
        return ((IExtensionService) localIInterface);
      }
      return new IExtensionService.Stub.Proxy(binder);
    }

    /**
     * Proxy.defaultImpl has no initializer, so this returns null until something assigns it.
     */
    public static IExtensionService getDefaultImpl() {
      return Proxy.defaultImpl;
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int extra) throws RemoteException {
      Bundle bundle = null;
      switch (code) {
        default:
          return super.onTransact(code, data, reply, extra);
        // Interface descriptor query
        case 1598968902:
          reply.writeString("com.garrebex.voip.android.extension.smart.IExtensionService");
          return true;
        case 3:
          // enforceInterface throws SecurityException when the caller wrote a different descriptor
          // token.
          data.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionService");
          int id = data.readInt();
          // A flag of 0 means the caller passed a null Bundle, so the argument stays null.
          if (data.readInt() != 0) {
            bundle = (Bundle) Bundle.CREATOR.createFromParcel(data);
          }
          bundle = request(id, bundle);
          reply.writeNoException();
          if (bundle != null) {
            reply.writeInt(1);
            // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the Bundle as a return value.
            bundle.writeToParcel(reply, 1);
            return true;
          }
          reply.writeInt(0);
          return true;
        case 2:
          data.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionService");
          setExtensionListener(IExtensionServiceListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        // Code 1 has no body in the switch; control falls out of it into the sendMessage handling
        // below.
        case 1:
      }
      data.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionService");
      int msgId = data.readInt();
      if (data.readInt() != 0) {
        bundle = (Bundle) Bundle.CREATOR.createFromParcel(data);
      }
      sendMessage(msgId, bundle);
      reply.writeNoException();
      return true;
    }

    private static class Proxy implements IExtensionService {

      /**
       * Shared by every Proxy and consulted only when transact returns false.
       */
      public static IExtensionService defaultImpl;
      private IBinder remote;

      Proxy(IBinder paramIBinder) {
        this.remote = paramIBinder;
      }

      public IBinder asBinder() {
        return this.remote;
      }

      public void sendMessage(int messageId, Bundle message) throws RemoteException {
        // Pooled parcels are recycled in finally whether the call returns or throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionService");
          _data.writeInt(messageId);
          // Writes 1 then the Bundle, or 0 alone, matching the flag Stub reads before unparceling.
          if (message != null) {
            _data.writeInt(1);
            message.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // A false transact with a defaultImpl set hands the call to that object; otherwise
          // readException rethrows any exception the service wrote.
          if ((!this.remote.transact(1, _data, _reply, 0)) &&
               (IExtensionService.Stub.getDefaultImpl() != null)) {
            IExtensionService.Stub.getDefaultImpl().sendMessage(messageId, message);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void setExtensionListener(IExtensionServiceListener listener) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionService");
          IBinder localIBinder = null;
          if (listener != null) {
            localIBinder = listener.asBinder();
          }
          // A null listener becomes a null binder, which Stub.asInterface turns back into null, so
          // the service receives a cleared listener.
          _data.writeStrongBinder(localIBinder);
          if ((!this.remote.transact(2, _data, _reply, 0)) &&
               (IExtensionService.Stub.getDefaultImpl() != null)) {
            IExtensionService.Stub.getDefaultImpl().setExtensionListener(listener);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public Bundle request(int requestId, Bundle args) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionService");
          _data.writeInt(requestId);
          if (args != null) {
            _data.writeInt(1);
            args.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          if ((!this.remote.transact(3, _data, _reply, 0)) &&
               (IExtensionService.Stub.getDefaultImpl() != null)) {
            return IExtensionService.Stub.getDefaultImpl().request(requestId, args);
          }
          _reply.readException();
          Bundle result = null;
          // The reply uses the same flag scheme: 0 means the service returned null.
          if (_reply.readInt() != 0) {
            result = Bundle.CREATOR.createFromParcel(_reply);
          }
          return result;
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
