/*
 * Carries a SessionConfig across a Parcel as a fixed sequence of fields: key, flags, sequence,
 * call id, the endpoint method list as text, realm, host, tag, via and priority. Parcel reads are
 * positional, so writeToParcel and CREATOR must keep exactly this order and these types. Equality
 * and hash defer to the wrapped SessionConfig.
 */
package com.altaria.android.ims.framework.bus;

import android.os.Parcel;
import android.os.Parcelable;

import sip.errors.InvalidSyntaxException;

import app.util.Logger;

import sip.MethodList;

import sip.core2.SessionConfig;

public class ParcelableEnablerInfo implements Parcelable {

	public static final Parcelable.Creator<ParcelableEnablerInfo> CREATOR = 
			new Parcelable.Creator<ParcelableEnablerInfo>() {
		public ParcelableEnablerInfo createFromParcel(Parcel in) {
			ParcelableEnablerInfo entity = new ParcelableEnablerInfo();
			String enablerId = in.readString();
			// The key written first becomes the constructor argument. The remaining fields are set
			// one by one in write order.
			entity.enablerInfo = new SessionConfig(enablerId);
			entity.enablerInfo.setFlags(in.readInt());
			entity.enablerInfo.setSequence(in.readInt());
			entity.enablerInfo.setCallId(in.readString());
			String endpoint = in.readString();
			// A null string means the writer had no endpoint list. A string that fails to parse is
			// logged and the endpoint is left unset, while reading still continues with realm, so
			// the stream stays aligned.
			if(endpoint != null) {
				try {
					MethodList endpoints = new MethodList(endpoint);
					entity.enablerInfo.setEndpoint(endpoints);
				} catch(InvalidSyntaxException e) {
					Logger.warnTrace("ParcelableEnablerInfo", "failed to parse method set", e);
				}
			}
			entity.enablerInfo.setRealm(in.readString());
			entity.enablerInfo.setHost(in.readString());
			entity.enablerInfo.setTag(in.readString());
			entity.enablerInfo.setVia(in.readString());
			entity.enablerInfo.setPriority(in.readInt());
			return entity;
		}
		public ParcelableEnablerInfo[] newArray(int size) {
			return new ParcelableEnablerInfo[size];
		}
	};
	
	/**
	 * Null only for an instance from the package-private constructor until CREATOR fills it;
	 * equals, hashCode and writeToParcel all dereference it.
	 */
	private SessionConfig enablerInfo = null;
	
	ParcelableEnablerInfo() {
	}
	
	public ParcelableEnablerInfo(SessionConfig enablerInfo) {
		this.enablerInfo = enablerInfo;
	}
	
	public SessionConfig getEnablerInfo() {
		return enablerInfo;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public boolean equals(Object o) {
		if(o == null)
			return false;
		if(!(o instanceof ParcelableEnablerInfo))
			return false;
		ParcelableEnablerInfo x = (ParcelableEnablerInfo)o;
		return enablerInfo.equals(x.enablerInfo);
	}
	@Override
	public int hashCode() {
		return enablerInfo.hashCode();
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(enablerInfo.getKey());
		out.writeInt(enablerInfo.getFlags());
		out.writeInt(enablerInfo.getSequence());
		out.writeString(enablerInfo.getCallId());
		MethodList endpoints = enablerInfo.getEndpoint();
		// The method list travels as its toString text and is rebuilt by the MethodList string
		// constructor, so that text has to parse back into the same list.
		String endpoint = (endpoints == null) ? null : endpoints.toString();
		out.writeString(endpoint);
		out.writeString(enablerInfo.getRealm());
		out.writeString(enablerInfo.getHost());
		out.writeString(enablerInfo.getTag());
		out.writeString(enablerInfo.getVia());
		out.writeInt(enablerInfo.getPriority());
	}
}
