/*
 * Wraps either a broadcast notice (type 0) or a raw SIP message (type 1) for transfer across a
 * Parcel. The type int is written first and selects the layout. A notice adds its own notice type,
 * source and destination, then a registration status for notice type 2, or the previous and
 * current states for notice type 3. A SIP message adds a length-prefixed byte dump and a
 * connection key. On reading, the key is attached as a ValueHolder, and writeToParcel never
 * forwards a ValueHolder key, so only a key from a real connection is passed on. The public
 * constructor builds only type 1.
 */
package com.altaria.android.ims.framework.bus;

import android.os.Parcel;
import android.os.Parcelable;

import sip.core.SipMessage;

import parser.SipMessageParser;

import app.util.Logger;

import app.net.ConnectorKey;

import sip.core2.RegistrationMessage;
import sip.core2.TransitionEvent;

import error.BusRuntimeException;

import java.io.ByteArrayInputStream;

public class ParcelableMessage implements Parcelable {
	public static final Parcelable.Creator<ParcelableMessage> CREATOR = 
			new Parcelable.Creator<ParcelableMessage>() {
		public ParcelableMessage createFromParcel(Parcel in) {
			ParcelableMessage entity = new ParcelableMessage();
			
			// For an unknown outer type nothing more is read, and both payloads stay null.
			entity.type = in.readInt();
			switch(entity.type) {
			case 0:	// broadcast notice
				int ntype = in.readInt();
				String source = in.readString();
				String destination = in.readString();
				// Each notice type reads exactly the ints its writeToParcel branch wrote. For
				// example, type 3 reads previous and then current.
				switch(ntype) {
				case 2:	// registration notice
					int status = in.readInt();
					entity.notice = new RegistrationMessage(source,
						destination, status);
					break;
				case 3:	// transition event
					int prev = in.readInt();
					int cur = in.readInt();
					entity.notice = new TransitionEvent(source, destination,
						prev, cur);
					break;
				default:
					entity.notice = null;
					Logger.error("ParcelableMessage", "unexpected message type. type=[" +
						entity.type + "]");
					break;
				}
				break;
			case 1:	// SIP message
				// The length prefix sizes the buffer that readByteArray fills. The connection key
				// string follows the bytes.
				int length = in.readInt();
				byte[] message = new byte[length];
				in.readByteArray(message);
				String connectionKey = (String)in.readString();
				try {
					// On a parse failure sipMessage stays null, and the connection key is then
					// dropped.
					entity.sipMessage = new SipMessageParser().parse(false, new ByteArrayInputStream(message), null);
				} catch(Exception e) {
					Logger.warnTrace("ParcelableMessage", "failed to parse SIP message", e);
				}
				if(connectionKey != null && entity.sipMessage != null) {
					// The receiving process has no connection object, so the key is kept in a
					// ValueHolder that only answers getKey.
					entity.sipMessage.setConnection(new ValueHolder(connectionKey));
				}
				break;
			default:
				entity.sipMessage = null;
				break;
			}
			return entity;
		}
		public ParcelableMessage[] newArray(int size) {
			return new ParcelableMessage[size];
		}
	};
	
	/**
	 * 0 for a notice and 1 for a SIP message. It selects which payload field equals, hashCode,
	 * getSipMessage and writeToParcel use.
	 */
	private int type;
	private sip.core2.SipMessage notice = null;
	private SipMessage sipMessage = null;
	
	ParcelableMessage() {
	}
	
	public ParcelableMessage(SipMessage sipMessage) {
		type = 1;
		this.sipMessage = sipMessage;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public boolean equals(Object o) {
		if(o == null)
			return false;
		if(!(o instanceof ParcelableMessage))
			return false;
		ParcelableMessage x = (ParcelableMessage)o;
		switch(type) {
		case 0:
			return notice.equals(x.notice);
		case 1:
			return sipMessage.equals(x.sipMessage);
		default:
			return false;
		}
	}
	@Override
	public int hashCode() {
		switch(type) {
		case 0:
			// XOR with the type separates the two kinds a little. For example, type 1 with a
			// payload hash of 6 gives 7.
			return type ^ notice.hashCode();
		case 1:
			return type ^ sipMessage.hashCode();
		default:
			return type;
		}
	}
	
	public SipMessage getSipMessage() {
		// Callers must check getType first, because a notice wrapper throws here.
		if(type != 1) {
			throw new BusRuntimeException("unexpected message type");
		}
		return sipMessage;
	}
	
	public int getType() {
		return type;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		switch(type) {
		case 0:
			int ntype = notice.getMessageType();
			out.writeInt(ntype);
			out.writeString(notice.getSource());
			out.writeString(notice.getDestination());
			switch(ntype) {
			case 2:
				int status = ((RegistrationMessage)notice).getRegStatus();
				out.writeInt(status);
				break;
			case 3:
				int prev = ((TransitionEvent)notice).getPrevious();
				out.writeInt(prev);
				int cur = ((TransitionEvent)notice).getCurrent();
				out.writeInt(cur);
				break;
			default:
				Logger.error("ParcelableMessage", "unexpected notice type. ntype=[" +
					ntype + "]");
				break;
			}
			break;
		case 1:
			byte[] message = sipMessage.toBytes();
			out.writeInt(message.length);
			out.writeByteArray(message);
			// only a real connection's key is passed on
			String key = null;
			// A ValueHolder came in through CREATOR, so its key is written as null. The reader
			// then gets a null string and sets no connection.
			if((sipMessage.getConnection() != null)
			&& !(sipMessage.getConnection() instanceof ValueHolder)
			&& (sipMessage.getConnection().getKey() != null)) {
				key = sipMessage.getConnection().getKey();
			}
			out.writeString(key);
			break;
		default:
			Logger.error("ParcelableMessage", "unexpected message type. type=[" +
				type + "]");
			break;
		}
	}
	
	/**
	 * Minimal ConnectorKey that only holds a key string received over the Parcel. It is used in
	 * place of the connection object, which exists only in the sending process.
	 */
	private static class ValueHolder implements ConnectorKey {
		private String value;
		private ValueHolder(String value) {
			this.value = value;
		}

		@Override
		public String getKey() {
			return value;
		}
	}

}
