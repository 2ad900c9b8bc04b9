/*
 * Defines a one-method Binder callback that tells a client whether the IMS/PUG system currently
 * accepts instructions from apps. The client extends PugServiceListenerStub and hands it to
 * PugService.setListener. The service then calls onStatusChanged on whatever asInterface returned,
 * and a proxy marshals the mode as a single int that the stub unpacks before invoking the client's
 * implementation.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PugServiceListener extends IInterface {
    /**
     * IMS/PUGシステムのモード変更通知。
     *
     * @param mode IMSの動作モード
     *        true アプリからの指示が有効な状態
     *        false アプリからの指示が無効な状態
     */
    public void onStatusChanged(boolean mode) throws RemoteException;

    public static abstract class PugServiceListenerStub extends Binder implements PugServiceListener {
        public PugServiceListenerStub() {
            attachInterface(this, "com.altaria.android.ims.core.service.IPugServiceListener");
        }

        /**
         * Returns null for a null binder, the stub itself in the same process, or a proxy wrapping
         * a binder from another process.
         */
        public static PugServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj
                    .queryLocalInterface("com.altaria.android.ims.core.service.IPugServiceListener");
            if (iface != null && iface instanceof PugServiceListener) {
                return (PugServiceListener) iface;
            }
            return new PugServiceListenerProxy(obj);
        }

        public static PugServiceListener getDefaultImpl() {
            return PugServiceListenerStub.PugServiceListenerProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.altaria.android.ims.core.service.IPugServiceListener");
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface("com.altaria.android.ims.core.service.IPugServiceListener");
                    // The mode was written as 1 or 0; any nonzero value is read as true.
                    boolean mode = (0 != data.readInt());
                    onStatusChanged(mode);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class PugServiceListenerProxy implements PugServiceListener {
            private IBinder remote;
            public static PugServiceListener sDefaultImpl;

            PugServiceListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStatusChanged(boolean mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugServiceListener");
                    // The call uses flags 0, so the notifier waits until the listener's
                    // onStatusChanged returns.
                    data.writeInt((mode) ? 1 : 0);
                    boolean _status = remote.transact(TRANSACTION_onStatusChanged, data, reply, 0);
                    // If the remote side reports the code unhandled and a fallback is set, the
                    // notification goes there instead. With no fallback, readException still runs
                    // on the reply.
                    if (!_status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().onStatusChanged(mode);
                            return;
                        }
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
     * The only call code. The stub's onTransact and the proxy must use this same value.
     */
    static final int TRANSACTION_onStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
}
