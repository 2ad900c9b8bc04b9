/*
 * Defines a Binder interface through which a client queries the IMS/PUG service's registration,
 * enablement, connection, busy and suspension states, installs a listener for mode changes, and
 * requests shutdown. PugServiceStub is extended on the service side. Its onTransact reads each
 * incoming call's code, checks the interface token, calls the matching abstract method and writes
 * the result into the reply. PugServiceProxy is the client side. Each of its methods writes the
 * token and arguments into a Parcel, sends it with the matching transaction code, then reads back
 * the exception header and result. asInterface picks between a local object and a proxy, and both
 * sides must use the same descriptor string and TRANSACTION_ codes.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call made through the proxy can fail in
 * transport or rethrow an exception recorded by the service.
 */
public interface PugService extends IInterface {
    /**
     * IMS/PUGシステムのモード変更通知を行うためのコールバックを受け取るためリスナを設定する
     * @param listener リスナ
     */
    public void setListener(PugServiceListener listener) throws RemoteException;

    /**
     * このクライアントがPUGサービスに登録済みかどうかを確認する
     * @return 登録状態なら true、そうでないなら false
     */
    public boolean isRegistered() throws RemoteException;

    /**
     * IMS API の有効/無効状態を確認する
     * @return 有効なら true、そうでないなら false
     */
    public boolean isEnabled() throws RemoteException;

    /**
     * IMSとの接続状態を確認する
     * @return 接続されていれば true 、そうでないなら false
     */
    public boolean isConnected() throws RemoteException;

    /**
     * IMSがビジー状態かどうかを確認する
     * @return IMSがビジー状態なら true、そうでないなら false
     */
    public boolean isBusy() throws RemoteException;

    /**
     * IMSがサスペンド状態かどうかを確認する
     * @return IMSがサスペンド状態なら true、そうでないなら false
     */
    public boolean isSuspended() throws RemoteException;

    /**
     * IMSを閉じる
     */
    public void shutdown() throws RemoteException;

    public static abstract class PugServiceStub extends Binder implements PugService {
        public PugServiceStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it. That lets asInterface skip the proxy and call methods directly.
            attachInterface(this, "com.altaria.android.ims.core.service.IPugService");
        }

        /**
         * Returns null for a null binder. It returns the stub itself when the binder lives in this
         * process, and otherwise a new proxy that marshals every call, so remote binders get a
         * fresh proxy object on each call.
         */
        public static PugService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj
                    .queryLocalInterface("com.altaria.android.ims.core.service.IPugService");
            // A local interface registered under this descriptor but of another type is not cast;
            // the code falls back to a proxy in that case.
            if (iface != null && iface instanceof PugService) {
                return (PugService) iface;
            }
            return new PugServiceProxy(obj);
        }

        /**
         * Exposes the proxy's static fallback implementation. Proxy methods route to it only when
         * transact returns false.
         */
        public static PugService getDefaultImpl() {
            return PugServiceProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches on the transaction code sent by the proxy. Each case verifies the token,
            // runs the method, then writes the no-exception header before any result, which is the
            // order readException and readInt expect on the proxy side.
            switch (code) {
                // Answers the descriptor query without a token check, so a peer can learn which
                // interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.altaria.android.ims.core.service.IPugService");
                    return true;
                }
                case TRANSACTION_isConnected: {
                    // enforceInterface throws SecurityException when the caller's token names a
                    // different descriptor, so a mismatched client never reaches isConnected.
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    boolean result = isConnected();
                    reply.writeNoException();
                    // Booleans travel as an int: 1 for true and 0 for false.
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isBusy: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    boolean result = isBusy();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSuspended: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    boolean result = isSuspended();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    // shutdown returns nothing, so the reply carries only the exception header.
                    shutdown();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    boolean result = isEnabled();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRegistered: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    boolean result = isRegistered();
                    reply.writeNoException();
                    reply.writeInt((result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setListener: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
                    // The listener arrives as a binder. asInterface yields null for a null binder,
                    // the listener object itself when it lives in this process, or a proxy that
                    // calls back across processes.
                    PugServiceListener listener = PugServiceListener.PugServiceListenerStub.asInterface(data.readStrongBinder());
                    setListener(listener);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above, including unknown ones, are passed to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that holds the remote binder and turns each method into a
         * transact call with flags 0, so the caller blocks until the service has written the
         * reply.
         */
        private static class PugServiceProxy implements PugService {
            private IBinder remote;
            /**
             * Optional fallback that each method here uses when transact reports false and this
             * field is not null.
             */
            public static PugService sDefaultImpl;

            PugServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this proxy, so the object can be passed on
                // or written into another Parcel.
                return remote;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                // Parcels come from a pool and are returned by recycle in the finally block. That
                // block also runs on the early return through the fallback and when readException
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only with a fallback set, is the call rerouted.
                    boolean _status = remote.transact(TRANSACTION_isConnected, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isConnected();
                    }
                    // readException rethrows any exception the service recorded in its reply
                    // header. Otherwise it consumes the zero header so that readInt sees the
                    // result.
                    reply.readException();
                    // Any nonzero int counts as true, so a reply of 1 gives true and 0 gives
                    // false.
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isBusy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    boolean _status = remote.transact(TRANSACTION_isBusy, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isBusy();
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
            public boolean isSuspended() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    boolean _status = remote.transact(TRANSACTION_isSuspended, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isSuspended();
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
            public void shutdown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    boolean _status = remote.transact(TRANSACTION_shutdown, data, reply, 0);
                    // A failed transact with no fallback set still goes on to readException on the
                    // reply.
                    if (!_status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().shutdown();
                            return;
                        }
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    boolean _status = remote.transact(TRANSACTION_isEnabled, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isEnabled();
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
            public boolean isRegistered() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    boolean _status = remote.transact(TRANSACTION_isRegistered, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isRegistered();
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
            public void setListener(PugServiceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
                    // A null listener is sent as a null binder, which the stub turns back into
                    // null before calling setListener.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    boolean _status = remote.transact(TRANSACTION_setListener, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setListener(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * These offsets, not the order of methods in the interface, define the call codes. Proxy and
     * stub must agree on each, so renumbering one side sends calls to the wrong method. For
     * example isConnected is FIRST_CALL_TRANSACTION + 0 and setListener is + 6.
     */
    static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_isBusy = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_isSuspended = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_isRegistered = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_setListener = IBinder.FIRST_CALL_TRANSACTION + 6;
}
