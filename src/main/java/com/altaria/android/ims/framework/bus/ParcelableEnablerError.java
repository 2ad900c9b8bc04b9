/*
 * Carries an ErrorInfo across an Android Parcel. writeToParcel writes the source string, the type
 * int, and then a length-prefixed byte dump of the attached SIP message. CREATOR reads these back
 * in the same order and rebuilds the message with SipMessageParser. A length of zero stands for no
 * message. Equality and hash defer to the wrapped ErrorInfo.
 */
package com.altaria.android.ims.framework.bus;

import android.os.Parcel;
import android.os.Parcelable;

import sip.core.SipMessage;
import sip.core.SipResponse;

import parser.SipMessageParser;

import app.util.Logger;

import sip.core2.ErrorInfo;

import java.io.ByteArrayInputStream;

public class ParcelableEnablerError implements Parcelable {
	public static final Parcelable.Creator<ParcelableEnablerError> CREATOR =
			new Parcelable.Creator<ParcelableEnablerError>() {
		public ParcelableEnablerError createFromParcel(Parcel in) {
			String source = in.readString();
			int type = in.readInt();
			SipResponse sipMessage = null;
			// Zero means the writer had no SIP message, and the resource then stays null.
			int length = in.readInt();
			if(length > 0) {
				byte[] message = new byte[length];
				in.readByteArray(message);
				try {
					// A parse failure is logged and leaves sipMessage null, so the rebuilt
					// ErrorInfo still carries source and type.
					sipMessage = (SipResponse)new SipMessageParser().parse(false, new ByteArrayInputStream(message), null);
				} catch(Exception e) {
					Logger.warnTrace("ParcelableEnablerError", "failed to parse SIP message", e);
				}
			}
			
			ParcelableEnablerError entity = new ParcelableEnablerError();
			entity.enablerError = new ErrorInfo(source, type, sipMessage);
			return entity;
		}
		public ParcelableEnablerError[] newArray(int size) {
			return new ParcelableEnablerError[size];
		}
	};
	
	/**
	 * Null only for an instance from the package-private constructor until CREATOR fills it;
	 * equals, hashCode and writeToParcel all dereference it.
	 */
	private ErrorInfo enablerError = null;
	
	ParcelableEnablerError() {
	}
	
	public ParcelableEnablerError(ErrorInfo enablerError) {
		this.enablerError = enablerError;
	}
	
	public ErrorInfo getEnablerError() {
		return enablerError;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public boolean equals(Object o) {
		if(o == null)
			return false;
		if(!(o instanceof ParcelableEnablerError))
			return false;
		ParcelableEnablerError x = (ParcelableEnablerError)o;
		return enablerError.equals(x.enablerError);
	}
	@Override
	public int hashCode() {
		return enablerError.hashCode();
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(enablerError.getSource());
		out.writeInt(enablerError.getType());
		SipMessage sipMessage = enablerError.getResource();
		// Writing 0 here pairs with the length > 0 test on the reading side.
		if(sipMessage == null)
			out.writeInt(0);
		else {
			byte[] message = sipMessage.toBytes();
			out.writeInt(message.length);
			out.writeByteArray(message);
		}
	}
}
