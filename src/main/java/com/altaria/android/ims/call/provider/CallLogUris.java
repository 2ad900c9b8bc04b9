package com.altaria.android.ims.call.provider;

import android.net.Uri;
import android.os.SystemClock;

public class CallLogUris {

	/**
	 * In-memory call record. Only some of its fields have columns in call_logs.
	 */
	public static class CallLogRecord {
		private long id;
		private int type;
		private String number;
		private long date;
		private long duration;
		private boolean isNew;
		private long phoneId;
		private String cachedName;
		private String cachedNumberLabel;
		private int cachedNumberType;

		private int callDivision;
		private String companyName;
		private String callId;
		private String callType;
		private String callIdentifier;
		private int responderResolved;
		private String responder;
		
		private long startTime;
		
		// bad network detection time
		private int badNetworkDetectionTime;
		
		/**
		 * id and responderResolved start at -1, and isNew starts true. Other fields keep Java
		 * defaults such as null number and zero date.
		 */
		public CallLogRecord(int type) {
			this.isNew = true;
			this.responderResolved = -1;
			this.id = -1;
			this.type = type;
		}

		public CallLogRecord(long id, int type, String number, long date,
				long duration, boolean isNew, String cachedName,
				String cachedNumberLabel, int cachedNumberType, long phoneId) {
			// The extended fields get 0, empty strings and -1 for responderResolved.
			this(id, type, number, date, duration, isNew, cachedName,
					cachedNumberLabel, cachedNumberType, phoneId, 0, "", "", "", "", -1, "", 0);
		}		
	
		public CallLogRecord(long id, int type, String number, long date,
				long duration, boolean isNew, String cachedName,
				String cachedNumberLabel, int cachedNumberType, long phoneId,
				int callDivision, String companyName, String callId,
				String callType, String callIdentifier, int responderResolved, String responder,
				int badNetworkDetectionTime) {
			this.id = id;
			this.type = type;
			this.number = number;
			this.date = date;
			this.duration = duration;
			this.isNew = isNew;
			this.cachedName = cachedName;
			this.cachedNumberLabel = cachedNumberLabel;
			this.cachedNumberType = cachedNumberType;
			this.phoneId = phoneId;
			this.callDivision = callDivision;
			this.companyName = companyName;
			this.callId = callId;
			this.callType = callType;
			this.callIdentifier = callIdentifier;
			this.responderResolved = responderResolved;
			this.responder = responder;
			this.badNetworkDetectionTime = badNetworkDetectionTime;
		}

		/**
		 * MISSED and CALLBACK count as incoming. A type outside CallTypes is neither incoming nor
		 * outgoing.
		 */
		public boolean isIncoming() {
			return  type == CallTypes.INCOMING  ||
					type == CallTypes.MISSED  	||
					type == CallTypes.CALLBACK;
		}

		public boolean isOutgoing() {
			return  type == CallTypes.OUTGOING;
		}

		// getter

		public String getCachedName() {
			return this.cachedName;
		}

		public String getCachedNumberLabel() {
			return this.cachedNumberLabel;
		}
		
		public int getCachedNumberType() {
			return this.cachedNumberType;
		}
		
		public String getCallIdentifier() {
			return this.callIdentifier;
		}
		
		public long getDate() {
			return this.date;
		}
		
		public long getDuration() {
			return this.duration;
		}

		public long getId() {
			return this.id;
		}

		public String getIncomingCallType() {
			return this.callType;
		}

		public String getNumber() {
			return this.number;
		}

		public long getPhoneId() {
			return this.phoneId;
		}

		public String getResponder() {
			return this.responder;
		}
		
		public int getResponderResolved() {
			return this.responderResolved;
		}
		
		public int getType() {
			return this.type;
		}

		public boolean isNew() {
			return this.isNew;
		}

		// setter
		
		public void setCachedName(String cachedName) {
			this.cachedName = cachedName;
		}

		public void setCachedNumberLabel(String cachedNumberLabel) {
			this.cachedNumberLabel = cachedNumberLabel;
		}
		
		public void setCachedNumberType(int cachedNumberType) {
			this.cachedNumberType = cachedNumberType;
		}
		
		public void setCallIdentifier(String callIdentifier) {
			this.callIdentifier = callIdentifier;
		}
		
		public void setDate(long date) {
			this.date = date;
			// startTime uses the elapsedRealtime clock and is independent of the date value.
			// Setting it one second back makes an immediate updateDuration give about 1000 ms, not
			// 0.
			this.startTime = SystemClock.elapsedRealtime() - 1000;
		}
		
		public void setNumber(String number) {
			this.number = number;
		}

		public void markStart() {
			this.startTime = SystemClock.elapsedRealtime();
			this.duration = 0L;
		}
	
		public void updateDuration() {
			// Milliseconds on the elapsedRealtime clock. Example: markStart at 5000 and this call
			// at 65000 gives 60000.
			this.duration = SystemClock.elapsedRealtime() - this.startTime;
		}
		
		public void setDuration(long duration) {
			// A zero duration also rewinds the start by one second, as setDate does, so a later
			// updateDuration is not 0.
			if( duration == 0L )this.startTime = SystemClock.elapsedRealtime() - 1000;
			this.duration = duration;
		}
		
		public void setId(long id) {
			this.id = id;
		}
		
		public void setIncomingCallType(String callType) {
			this.callType = callType;
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}

		public void setPhoneId(long phoneId) {
			this.phoneId = phoneId;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();

			buf.append("id=[" + this.id + "], ");
			buf.append("type=[" + CallTypes.toTypeName(this.type) + "], ");
			buf.append("number=[" + this.number + "], ");
			buf.append("date=[" + this.date + "], ");
			buf.append("duration=[" + this.duration + "], ");
			buf.append("isNew=[" + this.isNew + "], ");
			buf.append("cachedName=[" + this.cachedName + "], ");
			buf.append("cachedNumberLabel=[" + this.cachedNumberLabel + "], ");
			buf.append("cachedNumberType=[" + this.cachedNumberType + "], ");
			buf.append("phoneId=[" + this.phoneId + "], ");
			buf.append("callDivision=[" + this.callDivision + "], ");
			buf.append("displayCompanyName=[" + this.companyName + "], ");
			buf.append("callId=[" + this.callId + "], ");
			buf.append("incomingCallType=[" + this.callType + "], ");
			buf.append("callDivision=[" + this.callDivision + "], ");
			buf.append("callIdentifier=[" + this.callIdentifier + "], ");
			buf.append("responderResolved=[" + this.responderResolved + "], ");
			buf.append("responder=[" + this.responder + "], ");
			buf.append("badNetworkDetectionTime=[" + this.badNetworkDetectionTime + "]");

			return buf.toString();
		}
	}
	
	/*--------------
	 * Definer for call types
	 */ 
	public static final class CallTypes {
		public static final int INCOMING = 1;
		public static final int OUTGOING = 2;
		public static final int MISSED = 3;
		public static final int CALLBACK = 4;
			
		/**
		 * Any value outside the four codes gives "<UNKNOWN>".
		 */
		public static String toTypeName(int type) {
			String name;
			switch (type) {
			case INCOMING:
				name = "INCOMING";
				break;
			case OUTGOING:
				name = "OUTGOING";
				break;
			case MISSED:
				name = "MISSED";
				break;
			case CALLBACK:
				name = "CALLBACK";
				break;
			default:
				name = "<UNKNOWN>";
			}
			
			return name;
		}
		
	}
	
	
	/**
	 * Aliases of the AppContract.CallLogs values, so both names give the same URIs and types.
	 */
	public static final Uri CONTENT_URI = AppContract.CallLogs.CONTENT_URI;
	public static final Uri FILTER_URI = AppContract.CallLogs.FILTER_URI;
	public static final String CONTENT_TYPE = AppContract.CallLogs.CONTENT_TYPE;
	public static final String CONTENT_ITEM_TYPE = AppContract.CallLogs.CONTENT_ITEM_TYPE;
	
	
 	
	
}
