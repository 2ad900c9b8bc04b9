/*
 * Defines a binder IPC contract. Through it, a client hands the master side enabler registrations,
 * connect and disconnect requests carrying a callback ISlaveBus binder, outgoing SIP messages and
 * integer-keyed property queries. MasterBusStub is the receiving end: onTransact reads each
 * request from a Parcel by transaction code, calls the matching abstract method and writes any
 * result into the reply. MasterBusProxy is the calling end: each method writes the interface token
 * and arguments, transacts on the remote binder, then checks the reply for an exception before
 * decoding the result. asInterface chooses between the local object and a new proxy, and both ends
 * must agree on the descriptor, the transaction codes and the field order inside each Parcel.
 */
package com.altaria.android.ims.framework.master;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.altaria.android.ims.framework.bus.ParcelableEnablerInfo;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.ims.framework.slave.ISlaveBus;
import com.altaria.android.net.uri.ParcelableUri;

import net.ParcelableAddress;

/**
 * Reached through the proxy, every method is a blocking binder call, since transact is issued with
 * flags 0. The caller waits until the remote implementation has run and replied.
 */
public interface MasterBus extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class MasterBusStub extends Binder implements
            MasterBus {
        /**
         * Written as the interface token by every proxy call and checked by enforceInterface in
         * each stub case; queryLocalInterface also looks objects up by it, so the two ends must
         * use the identical string or every call fails the check.
         */
        private static final String DESCRIPTOR = "com.altaria.android.ims.framework.master.IMasterBus";

        /** Construct the stub and attach it to the interface. */
        public MasterBusStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on this binder returns
            // it. That lets asInterface, called in the same process, skip the proxy and all Parcel
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMasterBus interface, generating a
         * proxy if needed.
         */
        public static MasterBus asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached with the same
            // descriptor; the instanceof check then lets direct method calls replace IPC.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof MasterBus))) {
                return ((MasterBus) iin);
            }
            // A remote binder gets a fresh proxy on each call; proxies are not cached here.
            return new MasterBusStub.MasterBusProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first enforces the interface token, then reads arguments in exactly the order
         * the proxy wrote them. Nullable Parcelables travel behind an int marker: 1 followed by
         * the object, or 0 alone for null. Void methods reply with only the no-exception header,
         * while value methods append their result after it.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the descriptor query that binder uses to learn which interface this
                    // object implements; no token check is made for this code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerEnabler: {
                    // enforceInterface throws when the caller's token differs from DESCRIPTOR, so
                    // a mis-addressed transaction never reaches registerEnabler.
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableEnablerInfo _arg0;
                    // Marker 0 means the proxy passed null; for example registerEnabler(null)
                    // arrives as the single int 0 and the implementation is called with null.
                    if ((0 != data.readInt())) {
                        _arg0 = ParcelableEnablerInfo.CREATOR
                                .createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.registerEnabler(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeEnabler: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.removeEnabler(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ParcelableEnablerInfo _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = ParcelableEnablerInfo.CREATOR
                                .createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    ISlaveBus _arg2;
                    // The callback arrives as a strong binder and is wrapped through the slave
                    // stub's asInterface, so the implementation may receive a proxy to the
                    // caller's ISlaveBus rather than the object itself.
                    _arg2 = ISlaveBus.SlaveBusStub.asInterface(data
                            .readStrongBinder());
                    this.connect(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.disconnect(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendSipMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ParcelableMessage _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = ParcelableMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.sendSipMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getEnablerState: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _result = this.getEnablerState(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getIntInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _result = this.getIntInfo(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getBoolInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    boolean _result = this.getBoolInfo(_arg0);
                    reply.writeNoException();
                    // Booleans cross the binder as ints, true as 1 and false as 0; the proxy reads
                    // any non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getStringInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _result = this.getStringInfo(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAddressInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    ParcelableAddress _result = this.getAddressInfo(_arg0);
                    reply.writeNoException();
                    // Results use the same marker scheme as arguments: 1 then the object, or 0
                    // alone when the implementation returned null.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, telling the object
                        // it is being written as a return value.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getUriInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    ParcelableUri _result = this.getUriInfo(_arg0);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getObjectInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _result = this.getObjectInfo(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not listed go to Binder, which handles its own system codes and returns false
            // for the rest; a proxy that sees false may then fall back to the default
            // implementation.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Marshals each interface call into a transaction on the wrapped remote binder; it keeps
         * no state besides that binder.
         */
        private static class MasterBusProxy implements MasterBus {
            /**
             * The binder passed to asInterface; asBinder returns it so the proxy can be handed on
             * or compared by binder identity.
             */
            private IBinder remote;

            MasterBusProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerEnabler(ParcelableEnablerInfo enabler) {
                // Both Parcels come from the system pool and are recycled in finally on every exit
                // path, including the early return to the default implementation.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((enabler != null)) {
                        _data.writeInt(1);
                        // Flag 0 marks an ordinary argument write, unlike the stub's return-value
                        // writes.
                        enabler.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_registerEnabler, _data,
                            _reply, 0);
                    // A false status means the remote side did not handle the code. Only then, and
                    // only when a default implementation is installed, is the call run locally
                    // instead, and readException is skipped.
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        MasterBus.MasterBusStub.getDefaultImpl().registerEnabler(
                                enabler);
                        return;
                    }
                    // Rethrows any exception the stub recorded in the reply header; after the
                    // stub's writeNoException it returns quietly.
                    _reply.readException();
                } catch (RemoteException e) {
                    // registerEnabler declares no RemoteException, so a binder failure is wrapped
                    // in an unchecked RuntimeException and reaches the caller that way.
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeEnabler(String enablerId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enablerId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_removeEnabler, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        MasterBus.MasterBusStub.getDefaultImpl().removeEnabler(
                                enablerId);
                        return;
                    }
                    _reply.readException();
                } catch (RemoteException e) {
                    // Same wrapping as registerEnabler, because removeEnabler declares no checked
                    // exception either.
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connect(String enablerId, ParcelableEnablerInfo enabler,
                                ISlaveBus instance) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enablerId);
                    if ((enabler != null)) {
                        _data.writeInt(1);
                        enabler.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null callback goes out as a null binder; the check avoids calling asBinder
                    // on null.
                    _data.writeStrongBinder((((instance != null)) ? (instance
                            .asBinder()) : (null)));
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_connect, _data, _reply,
                            0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        MasterBus.MasterBusStub.getDefaultImpl().connect(enablerId,
                                enabler, instance);
                        return;
                    }
                    // Unlike registerEnabler, connect declares RemoteException, so transport
                    // failures from transact propagate to the caller unwrapped.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect(String enablerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enablerId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_disconnect, _data, _reply,
                            0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        MasterBus.MasterBusStub.getDefaultImpl().disconnect(enablerId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendSipMessage(String enablerId, ParcelableMessage message)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enablerId);
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_sendSipMessage, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        MasterBus.MasterBusStub.getDefaultImpl().sendSipMessage(
                                enablerId, message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getObjectInfo(int propertyId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    String _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(propertyId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getObjectInfo, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl().getObjectInfo(
                                propertyId);
                    }
                    _reply.readException();
                    // The reply must be read in the stub's order: exception header first, then the
                    // value; reading the string before readException would misparse the reply.
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getIntInfo(int propertyId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    int _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(propertyId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getIntInfo, _data, _reply,
                            0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl().getIntInfo(
                                propertyId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getBoolInfo(int propertyId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(propertyId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getBoolInfo, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl().getBoolInfo(
                                propertyId);
                    }
                    _reply.readException();
                    // Decodes the stub's 1 or 0; any non-zero int reads as true.
                    _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getStringInfo(int propertyId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    String _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(propertyId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getStringInfo, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl().getStringInfo(
                                propertyId);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ParcelableAddress getAddressInfo(int propertyId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    ParcelableAddress _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(propertyId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getAddressInfo, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl().getAddressInfo(
                                propertyId);
                    }
                    _reply.readException();
                    // A 0 marker yields null, so a caller can get a null address even though no
                    // exception was raised.
                    if ((0 != _reply.readInt())) {
                        _result = ParcelableAddress.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ParcelableUri getUriInfo(int propertyId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    ParcelableUri _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(propertyId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getUriInfo, _data, _reply,
                            0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl().getUriInfo(
                                propertyId);
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        // Reads the ParcelableUri the stub wrote with its return-value flag; a 0
                        // marker instead yields null.
                        _result = ParcelableUri.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getEnablerState(String enablerId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    int _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(enablerId);
                    boolean _status = this.remote.transact(
                            MasterBus.MasterBusStub.TRANSACTION_getEnablerState, _data,
                            _reply, 0);
                    if (!_status
                            && MasterBus.MasterBusStub.getDefaultImpl() != null) {
                        return MasterBus.MasterBusStub.getDefaultImpl()
                                .getEnablerState(enablerId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Fallback target consulted only when transact reports an unhandled code. It is
             * static, so one value is shared by every proxy in the process.
             */
            public static MasterBus defaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and stub and proxy both switch on them,
         * so each must stay unique and identical on both ends of the binder. For example,
         * getObjectInfo is FIRST_CALL_TRANSACTION + 11.
         */
        static final int TRANSACTION_registerEnabler = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_removeEnabler = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendSipMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getEnablerState = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getIntInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getBoolInfo = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getStringInfo = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getAddressInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getUriInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getObjectInfo = IBinder.FIRST_CALL_TRANSACTION + 11;

        /**
         * Returns the proxy's static defaultImpl. While it is null, proxies go on to read the
         * reply as usual even when transact returned false.
         */
        public static MasterBus getDefaultImpl() {
            return MasterBusStub.MasterBusProxy.defaultImpl;
        }
    }

    /**
     * Declared without RemoteException, so proxy callers receive transport failures as
     * RuntimeException.
     */
    public void registerEnabler(ParcelableEnablerInfo enabler);

    public void removeEnabler(String enablerId);

    public void connect(String enablerId, ParcelableEnablerInfo enabler,
                        ISlaveBus instance) throws RemoteException;

    public void disconnect(String enablerId) throws RemoteException;

    public void sendSipMessage(String enablerId, ParcelableMessage message)
            throws RemoteException;

    /**
     * Property ids are plain ints passed through unchanged to the implementation's matching
     * method.
     */
    public String getObjectInfo(int propertyId) throws RemoteException;

    public int getIntInfo(int propertyId) throws RemoteException;

    public boolean getBoolInfo(int propertyId) throws RemoteException;

    public String getStringInfo(int propertyId) throws RemoteException;

    public ParcelableAddress getAddressInfo(int propertyId) throws RemoteException;

    public ParcelableUri getUriInfo(int propertyId) throws RemoteException;

    /**
     * Also declared without RemoteException; the proxy wraps binder failures in RuntimeException.
     */
    public int getEnablerState(String enablerId);
}
