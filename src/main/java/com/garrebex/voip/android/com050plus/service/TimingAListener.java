package com.garrebex.voip.android.com050plus.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Receives the result of a timing A (contract state check) from IpphoneService, across processes.
 * Clients extend Callback; the service calls through the interface.
 */
public interface TimingAListener extends IInterface {
    void onTimingACompleted(Map customerState) throws RemoteException;

    void onTimingAFailed(int responseCode, int errCode, Map customerState) throws RemoteException;

    abstract class Callback extends Binder implements TimingAListener {
        private static final String DESCRIPTOR = "com.garrebex.voip.android.com050plus.service.TimingAListener";
        static final int TRANSACTION_COMPLETED = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_FAILED = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Callback() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, a proxy otherwise.
         */
        public static TimingAListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof TimingAListener) {
                return (TimingAListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_COMPLETED:
                data.enforceInterface(DESCRIPTOR);
                onTimingACompleted(data.readHashMap(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            case TRANSACTION_FAILED:
                data.enforceInterface(DESCRIPTOR);
                int responseCode = data.readInt();
                int errCode = data.readInt();
                onTimingAFailed(responseCode, errCode, data.readHashMap(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TimingAListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onTimingACompleted(Map customerState) throws RemoteException {
                call(TRANSACTION_COMPLETED, 0, 0, customerState, false);
            }

            @Override
            public void onTimingAFailed(int responseCode, int errCode, Map customerState) throws RemoteException {
                call(TRANSACTION_FAILED, responseCode, errCode, customerState, true);
            }

            private void call(int code, int arg1, int arg2, Map map, boolean withArgs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withArgs) {
                        data.writeInt(arg1);
                        data.writeInt(arg2);
                    }
                    data.writeMap(map);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
