/*
 * Lets callers in other processes send bus messages and query status codes over Binder.
 * asInterface returns the local stub when the binder is in the same process, and otherwise a proxy
 * that writes each call into a Parcel under a transaction code. onTransact unpacks the same layout
 * and calls the concrete implementation. Code 1 carries sendMessage and code 2 carries
 * getStatusCode, so the proxy and the switch must change together.
 */
package com.altaria.android.ims.framework.slave;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.altaria.android.ims.framework.bus.ParcelableMessage;

/**
 * Binder interface of the slave bus. It sends messages over the bus and
 * queries status codes from the remote side.
 */
public interface ISlaveBus extends IInterface {
	public static abstract class SlaveBusStub extends Binder implements
			ISlaveBus {
		/**
		 * Client-side half: writes the descriptor token and the arguments, sends them to the
		 * remote binder and reads the reply.
		 */
		private static class SlaveBusProxy implements ISlaveBus {
			public static ISlaveBus sDefaultImpl;

			private IBinder remote;

			SlaveBusProxy(IBinder binder1) {
				remote = binder1;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int getStatusCode(java.lang.String s) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				int i;
				try {
					parcel.writeInterfaceToken("com.altaria.android.ims.framework.slave.ISlaveBus");
					parcel.writeString(s);
					boolean flag = remote
							.transact(2, parcel, parcel1, 0);
					i = -1;
					// Falls back to the default implementation only when the remote did not handle
					// the code and a fallback is set; otherwise readException rethrows any remote
					// exception before the int is read.
					if (flag || getDefaultImpl() == null) {
						parcel1.readException();
						i = parcel1.readInt();
					} else {
						i = getDefaultImpl().getStatusCode(s);
					}
				} finally {
					// Both parcels come from a pool and are given back here on every path,
					// including when an exception is thrown.
					parcel1.recycle();
					parcel.recycle();
				}
				return i;
			}

			@Override
			public void sendMessage(ParcelableMessage parcelablemessage)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.altaria.android.ims.framework.slave.ISlaveBus");
					// A leading 1 or 0 marks whether a message follows, so null can be sent; case
					// 1 in onTransact reads this flag before the body.
					if (parcelablemessage != null) {
						parcel.writeInt(1);
						parcelablemessage.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					boolean flag = remote.transact(
							1, parcel, parcel1, 0);
					if (flag || getDefaultImpl() == null) {
						parcel1.readException();
					} else {
						getDefaultImpl().sendMessage(parcelablemessage);
					}
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}
		}

		public SlaveBusStub() {
			attachInterface(this,
					"com.altaria.android.ims.framework.slave.ISlaveBus");
		}

		/**
		 * Returns null for a null binder, the stub itself when it is registered locally, and a new
		 * proxy otherwise.
		 */
		public static ISlaveBus asInterface(IBinder ibinder) {
			ISlaveBus obj = null;
			if (ibinder != null) {
				android.os.IInterface iinterface = ibinder
						.queryLocalInterface("com.altaria.android.ims.framework.slave.ISlaveBus");
				if (iinterface != null
						&& (iinterface instanceof ISlaveBus)) {
					obj = (ISlaveBus) iinterface;
				} else {
					obj = new SlaveBusProxy(ibinder);
				}
			}
			return obj;
		}

		public static ISlaveBus getDefaultImpl() {
			return SlaveBusProxy.sDefaultImpl;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
				throws RemoteException {
			switch (i) {
			case 1598968902:
				parcel1.writeString("com.altaria.android.ims.framework.slave.ISlaveBus");
				return true;
			case 1:
				// Rejects the parcel unless it starts with the token the proxy wrote.
				parcel.enforceInterface("com.altaria.android.ims.framework.slave.ISlaveBus");
				ParcelableMessage parcelablemessage;
				if (parcel.readInt() != 0) {
					parcelablemessage = ParcelableMessage.CREATOR
							.createFromParcel(parcel);
				} else {
					parcelablemessage = null;
				}
				sendMessage(parcelablemessage);
				parcel1.writeNoException();
				return true;
			case 2:
				parcel.enforceInterface("com.altaria.android.ims.framework.slave.ISlaveBus");
				int k = getStatusCode(parcel.readString());
				parcel1.writeNoException();
				// The int follows writeNoException, matching the order in which the proxy calls
				// readException and then readInt.
				parcel1.writeInt(k);
				return true;
			}
			return super.onTransact(i, parcel, parcel1, j);
		}
	}

	/**
	 * Gets a status code for the given enabler from the remote side.
	 *
	 * @param enablerId
	 *            String
	 * @return int
	 * @throws RemoteException
	 */
	public abstract int getStatusCode(java.lang.String enablerId)
			throws RemoteException;

	/**
	 * Sends a message over the bus.
	 *
	 * @param message
	 *            ParcelableMessage the message to send
	 */
	public abstract void sendMessage(ParcelableMessage message)
			throws RemoteException;
}
