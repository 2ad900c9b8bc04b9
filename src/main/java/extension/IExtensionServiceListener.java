/*
 * Binder callback interface running the other way: a service handed one through
 * IExtensionService.setExtensionListener can push messages with onMessage (code 1) and ask for
 * data with onRequest (code 2), which returns a Bundle or null. Stub dispatches incoming
 * transactions to those two abstract methods, and Proxy parcels calls to a listener in another
 * process. The codes are numbered separately from IExtensionService, so 2 means
 * setExtensionListener there but onRequest here; the Bundle flag scheme and defaultImpl fallback
 * match.
 */
package extension;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtensionServiceListener extends IInterface {
    void onMessage(int id, Bundle bundle) throws RemoteException;
    Bundle onRequest(int id, Bundle bundle) throws RemoteException;
    /**
     * Receiving side; the listener implementation extends this and supplies onMessage and
     * onRequest.
     */
    public static abstract class Stub extends Binder implements IExtensionServiceListener {

        public Stub() {
            // Attaching this descriptor lets asInterface return the object unwrapped when service
            // and listener share a process.
            attachInterface(this, "com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
        }

        /**
         * Returns null for null, the local object on a descriptor match, otherwise a new Proxy
         * wrapping the remote binder.
         */
        public static IExtensionServiceListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localIInterface = binder.queryLocalInterface("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
            if ((localIInterface != null) && ((localIInterface instanceof IExtensionServiceListener))) {
                return ((IExtensionServiceListener) localIInterface);
            }
            return new Proxy(binder);
        }

        /**
         * Null until Proxy.defaultImpl is assigned, since that field has no initializer.
         */
        public static IExtensionServiceListener getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2) throws RemoteException {
            Bundle localBundle = null;
            // Unlike IExtensionService.Stub, each case returns on its own, so no code falls
            // through.
            switch (paramInt1) {
                default:
                    return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
                // Interface descriptor query
                case 1598968902:
                    paramParcel2.writeString("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    return true;
                case 2:
                    // Throws SecurityException if the caller's token names a different descriptor.
                    paramParcel1.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    int i = paramParcel1.readInt();
                    // Flag 0 means the caller sent a null Bundle, so onRequest receives null.
                    if (paramParcel1.readInt() != 0) {
                        localBundle = (Bundle) Bundle.CREATOR.createFromParcel(paramParcel1);
                    }
                    // The same variable is reused for the reply; a null result is sent as flag 0
                    // with no Bundle following.
                    localBundle = onRequest(i, localBundle);
                    paramParcel2.writeNoException();
                    if (localBundle != null) {
                        paramParcel2.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
                        localBundle.writeToParcel(paramParcel2, 1);
                        return true;
                    }
                    paramParcel2.writeInt(0);
                    return true;
                case 1:
                    paramParcel1.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    int messageId = paramParcel1.readInt();
                    if (paramParcel1.readInt() != 0) {
                        localBundle = (Bundle) Bundle.CREATOR.createFromParcel(paramParcel1);
                    }
                    // The Bundle argument may be null here, as for onRequest.
                    onMessage(messageId, localBundle);
                    paramParcel2.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements IExtensionServiceListener {

            /**
             * Fallback shared by every Proxy of this interface, used only when transact returns
             * false.
             */
            public static IExtensionServiceListener defaultImpl;
            private IBinder remote;

            Proxy(IBinder paramIBinder) {
                this.remote = paramIBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onMessage(int messageId, Bundle message) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when the call
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    _data.writeInt(messageId);
                    if (message != null) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A false transact with a defaultImpl set delegates to that object and skips
                    // readException.
                    if ((!this.remote.transact(1, _data, _reply, 0)) &&
                            (IExtensionServiceListener.Stub.getDefaultImpl() != null)) {
                        IExtensionServiceListener.Stub.getDefaultImpl().onMessage(messageId, message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle onRequest(int requestId,  Bundle args) throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    localParcel1.writeInt(requestId);
                    if (args != null) {
                        localParcel1.writeInt(1);
                        args.writeToParcel(localParcel1, 0);
                    } else {
                        localParcel1.writeInt(0);
                    }
                    Bundle result;
                    // The onMessage test written in reverse: the reply is read when transact
                    // succeeded or no defaultImpl exists, so only a false transact with a
                    // defaultImpl set delegates.
                    if (this.remote.transact(2, localParcel1, localParcel2, 0) || (Stub.getDefaultImpl() == null)) {
                        localParcel2.readException();
                        result = null;
                        // Flag 0 in the reply yields null; otherwise the Bundle is unparceled from
                        // the rest of the reply.
                        if (localParcel2.readInt() != 0) {
                            result = (Bundle) Bundle.CREATOR.createFromParcel(localParcel2);
                        }
                        return result;
                    }
                    return Stub.getDefaultImpl().onRequest(requestId, args);
                } finally {
                    // Runs after the return value is computed, so the result is unparceled before
                    // the reply parcel is recycled.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
