/*
 * Defines a Binder interface for asking whether the screen is displayed, whether it is locked and
 * whether the device is interactive. A provider extends UserInterfaceStub, whose onTransact checks
 * each call's token, runs the matching query and writes a no-exception header followed by the
 * boolean as 1 or 0. A consumer calls asInterface on the binder it receives. It gets the provider
 * object directly when in the same process, or otherwise a UserInterfaceProxy that sends the call
 * code, blocks for the reply and reads the header and result back. The three queries take no
 * arguments, so each request carries only the interface token.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UserInterface extends IInterface {
    /**
     * スクリーンが表示されているかどうかを確認する
     * @return 表示されていれば true 、 そうでないなら false
     */
    public boolean isDisplayed() throws RemoteException;

    /**
     * スクリーンがロックされているかどうかを確認する
     * @return ロックされているなら true 、 そうでないなら false
     */
    public boolean isLocked() throws RemoteException;

    /**
     * インタラクティブな状態かどうかを確認する
     * @return インタラクティブな状態なら true 、そうでないなら false
     */
    public boolean isInteractive() throws RemoteException;

    public static abstract class UserInterfaceStub extends Binder implements UserInterface {
        public UserInterfaceStub() {
            // Registering the descriptor here is what lets asInterface return this object
            // unwrapped for callers in the same process.
            attachInterface(this, "com.altaria.android.ims.core.service.IUserInterface");
        }

        /**
         * Null in gives null out; a remote binder gets a new proxy on every call.
         */
        public static UserInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj
                    .queryLocalInterface("com.altaria.android.ims.core.service.IUserInterface");
            if (iface != null && iface instanceof UserInterface) {
                return (UserInterface) iface;
            }
            return new UserInterfaceProxy(obj);
        }

        /**
         * Fallback used by proxy methods only when transact returns false; when it is null they go
         * on to read the reply.
         */
        public static UserInterface getDefaultImpl() {
            return UserInterfaceProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case relies on the proxy having written the same descriptor. enforceInterface
            // throws SecurityException otherwise, before the query runs.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.altaria.android.ims.core.service.IUserInterface");
                    return true;
                }
                case TRANSACTION_isDisplayed: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IUserInterface");
                    boolean result = isDisplayed();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isLocked: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IUserInterface");
                    boolean result = isLocked();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isInteractive: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IUserInterface");
                    boolean result = isInteractive();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
            }
            // Unmatched codes go to Binder's own onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each method here makes a blocking transact with flags 0 and recycles both Parcels in
         * finally. That covers the fallback return and a rethrown remote exception.
         */
        private static class UserInterfaceProxy implements UserInterface {
            private IBinder remote;
            public static UserInterface sDefaultImpl;

            UserInterfaceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isDisplayed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IUserInterface");
                    boolean _status = remote.transact(TRANSACTION_isDisplayed, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isDisplayed();
                    }
                    // The header must be read before readInt, because the stub wrote it ahead of
                    // the result.
                    reply.readException();
                    // A reply int of 1 yields true, and 0 yields false.
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isLocked() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IUserInterface");
                    boolean _status = remote.transact(TRANSACTION_isLocked, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isLocked();
                    }
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isInteractive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IUserInterface");
                    boolean _status = remote.transact(TRANSACTION_isInteractive, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isInteractive();
                    }
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Call codes shared with the stub: isDisplayed is FIRST_CALL_TRANSACTION + 0, isLocked is + 1
     * and isInteractive is + 2. Changing one on a single side sends calls to the wrong method.
     */
    static final int TRANSACTION_isDisplayed = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_isLocked = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_isInteractive = IBinder.FIRST_CALL_TRANSACTION + 2;
}
