/*
 * Defines a Binder IPC interface with its stub and proxy. A service subclasses BeagleStub, whose
 * constructor attaches it under the descriptor string so that the same process gets it back
 * directly. asInterface returns that local object, or wraps a remote IBinder in BeagleProxy. The
 * proxy writes the descriptor token and arguments into a Parcel and calls transact with a
 * TRANSACTION_ code. On the other side, onTransact checks the token, calls the real method and
 * writes a no-exception header followed by the result.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Beagle extends IInterface {
    int queryValue(String sparql) throws RemoteException;

    void start();

    void stop();
    
    void reset();
    
    boolean isActive() throws RemoteException;
    
    void refresh();
    
    void release();

    /**
     * Subclasses provide the method bodies; the stub only routes incoming transactions to them.
     */
    abstract class BeagleStub extends Binder implements Beagle {

        public BeagleStub() {
            this.attachInterface(this, "com.altaria.android.ims.core.service.IBeagle");
        }

        /**
         * A null binder gives null. A binder in the same process returns the attached object, and
         * any other binder is wrapped in a new proxy.
         */
        public static Beagle asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.altaria.android.ims.core.service.IBeagle");
            return iin != null && iin instanceof Beagle
                    ? (Beagle)iin
                    : new BeagleProxy(obj);
        }

        /**
         * Returns the static BeagleProxy.defaultImpl, which stays null unless assigned; proxies
         * fall back to it when transact returns false.
         */
        public static Beagle getDefaultImpl() {
            return BeagleProxy.defaultImpl;
        }

        @Override
		public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.altaria.android.ims.core.service.IBeagle");
                    return true;
                }
                case TRANSACTION_query: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	String sparql = data.readString();
                    int result = queryValue(sparql);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_start: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	start();
                	reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	stop();
                	reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reset: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	reset();
                	reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refresh: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	refresh();
                	reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	release();
                	reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isActive: {
                	data.enforceInterface("com.altaria.android.ims.core.service.IBeagle");
                	boolean result = isActive();
                	reply.writeNoException();
                    reply.writeInt(result?1:0);
                    return true;
                }
            }
        }

        /**
         * Holds the remote binder and turns each call into a synchronous transaction.
         */
        private static class BeagleProxy implements Beagle {
            public static Beagle defaultImpl;
            private IBinder remote;

            BeagleProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int queryValue(String sparql) throws RemoteException {
            	 Parcel _data = Parcel.obtain();
                 Parcel _reply = Parcel.obtain();
                 int _result;
                 try {
                     _data.writeInterfaceToken("com.altaria.android.ims.core.service.IBeagle");
                     _data.writeString(sparql);
                     if(!remote.transact(TRANSACTION_query, _data, _reply, 0)
                             && null != Beagle.BeagleStub.getDefaultImpl()){
                    	 return Beagle.BeagleStub.getDefaultImpl().queryValue(sparql);
                     }
                     _reply.readException();
                     _result = _reply.readInt();
                 } finally {
                     _reply.recycle();
                     _data.recycle();
                 }
                 return _result;
            }

            @Override
            public void start() {}

            @Override
            public void stop() {}

            @Override
            public void reset() {}

			@Override
			public boolean isActive() throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.altaria.android.ims.core.service.IBeagle");
                    if(!remote.transact(TRANSACTION_isActive, _data, _reply, 0)
                            && null != Beagle.BeagleStub.getDefaultImpl()){
                   	 return Beagle.BeagleStub.getDefaultImpl().isActive();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}

            @Override
            public void refresh() {}

            @Override
            public void release() {}
        }
        
        /**
         * Codes count up from FIRST_CALL_TRANSACTION. The stub and proxy must use the same
         * numbering, or calls reach the wrong method.
         */
        public static final int TRANSACTION_query = FIRST_CALL_TRANSACTION+0;
        public static final int TRANSACTION_start = FIRST_CALL_TRANSACTION+1;
        public static final int TRANSACTION_stop  = FIRST_CALL_TRANSACTION+2;
        public static final int TRANSACTION_reset = FIRST_CALL_TRANSACTION+3;
        public static final int TRANSACTION_refresh = FIRST_CALL_TRANSACTION+4;
        public static final int TRANSACTION_release = FIRST_CALL_TRANSACTION+5;
        public static final int TRANSACTION_isActive = FIRST_CALL_TRANSACTION+6;
    }

}
