package net;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Carries an InetAddress through a Parcel as its raw address bytes.
 */
public class ParcelableAddress implements Parcelable {
	private InetAddress address;

	public ParcelableAddress(InetAddress address) {
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(address.getAddress());
	}

	public static final Parcelable.Creator<ParcelableAddress> CREATOR
		= new Parcelable.Creator<ParcelableAddress>() {
		@Override
		public ParcelableAddress createFromParcel(Parcel in) {
			try {
				return new ParcelableAddress(InetAddress.getByAddress(in.createByteArray()));
			}
			catch (UnknownHostException e) {
				// bytes of a wrong length give a null element rather than an exception
				return null;
			}
		}

		@Override
		public ParcelableAddress[] newArray(int size) {
			return new ParcelableAddress[size];
		}
	};
}
