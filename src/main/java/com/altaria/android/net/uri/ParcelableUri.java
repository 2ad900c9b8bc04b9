/*
 * Lets an AudioRoute travel through a Parcel by writing its string form and parsing it back on the
 * other side. Equality, hash code and text all come from the wrapped value.
 */
package com.altaria.android.net.uri;

import android.os.Parcel;
import android.os.Parcelable;

import net.oblafen.AudioRoute;

import app.net.HeaderParseException;

public class ParcelableUri implements Parcelable {
	private AudioRoute uri;

	public ParcelableUri(AudioRoute uri) {
		this.uri = uri;
	}

	ParcelableUri() {
	}

	public AudioRoute getUri() {
		return uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeString(uri.toString());
		}
		catch (Exception e) {
			// If toString throws, including when the wrapped value is null, a null string is
			// written in its place.
			out.writeString(null);
		}
	}

	public static final Parcelable.Creator<ParcelableUri> CREATOR
		= new Parcelable.Creator<ParcelableUri>() {
		@Override
		public ParcelableUri createFromParcel(Parcel in) {
			try {
				ParcelableUri uri = new ParcelableUri();
				uri.uri = AudioRoute.parse(in.readString());
				return uri;
			}
			catch (HeaderParseException e) {
				// A string that fails to parse yields a null element instead of an exception.
				return null;
			}
		}

		@Override
		public ParcelableUri[] newArray(int size) {
			return new ParcelableUri[size];
		}
	};

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof ParcelableUri))
			return false;
		return uri.equals(((ParcelableUri) obj).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
