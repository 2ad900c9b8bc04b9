package com.garrebex.voip.android.com050plus.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote interface IpphoneService hands to bound clients, across processes: the calling
 * flag, the timing A (contract state check) timer and its result listener, and the HTTP client.
 * The service extends IpphoneRemoteCallback; clients get a proxy through asInterface.
 */
public interface IpphoneRemote extends IInterface {

    void onCallingChanged(boolean calling) throws RemoteException;

    default void setOnCalling(boolean calling) throws RemoteException {
        onCallingChanged(calling);
    }

    void startTimingATimer() throws RemoteException;

    void sendTimingA() throws RemoteException;

    void stopTimingATimer() throws RemoteException;

    void addTimingAListener(TimingAListener listener) throws RemoteException;

    void removeTimingAListener(TimingAListener listener) throws RemoteException;

    void removeHttpClient() throws RemoteException;

    abstract class Stub extends Binder implements IpphoneRemote {
        private static final String DESCRIPTOR = "com.garrebex.voip.android.com050plus.service.IpphoneRemote";
        static final int TRANSACTION_CALLING = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_START_TIMER = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_SEND = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_STOP_TIMER = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_ADD_LISTENER = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_REMOVE_LISTENER = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_REMOVE_HTTP_CLIENT = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, a proxy otherwise.
         */
        public static IpphoneRemote asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IpphoneRemote) {
                return (IpphoneRemote) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_CALLING || code > TRANSACTION_REMOVE_HTTP_CLIENT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_CALLING:
                onCallingChanged(data.readInt() != 0);
                break;
            case TRANSACTION_START_TIMER:
                startTimingATimer();
                break;
            case TRANSACTION_SEND:
                sendTimingA();
                break;
            case TRANSACTION_STOP_TIMER:
                stopTimingATimer();
                break;
            case TRANSACTION_ADD_LISTENER:
                addTimingAListener(TimingAListener.Callback.asInterface(data.readStrongBinder()));
                break;
            case TRANSACTION_REMOVE_LISTENER:
                removeTimingAListener(TimingAListener.Callback.asInterface(data.readStrongBinder()));
                break;
            default:
                removeHttpClient();
                break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IpphoneRemote {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCallingChanged(boolean calling) throws RemoteException {
                Parcel data = start();
                data.writeInt(calling ? 1 : 0);
                finish(TRANSACTION_CALLING, data);
            }

            @Override
            public void startTimingATimer() throws RemoteException {
                finish(TRANSACTION_START_TIMER, start());
            }

            @Override
            public void sendTimingA() throws RemoteException {
                finish(TRANSACTION_SEND, start());
            }

            @Override
            public void stopTimingATimer() throws RemoteException {
                finish(TRANSACTION_STOP_TIMER, start());
            }

            @Override
            public void addTimingAListener(TimingAListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                finish(TRANSACTION_ADD_LISTENER, data);
            }

            @Override
            public void removeTimingAListener(TimingAListener listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                finish(TRANSACTION_REMOVE_LISTENER, data);
            }

            @Override
            public void removeHttpClient() throws RemoteException {
                finish(TRANSACTION_REMOVE_HTTP_CLIENT, start());
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void finish(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** What IpphoneService extends to serve this interface. */
    abstract class IpphoneRemoteCallback extends Stub {
    }
}
