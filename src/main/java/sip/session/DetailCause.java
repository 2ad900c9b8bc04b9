package sip.session;

public final class DetailCause {
	
	/*
	 * Values for detailed call-cause.
	 */
	public static final int NONE = 0;
	public static final int RECEIVE_BYE_REQUEST = 1;
	/**
	 * Returns a name of specified call-cause.
	 * 
	 * @param detailCause Detail call-cause
	 * @return Text of detailed call-cause
	 */
	static public String describe(int detailCause) {
		// Any value other than the two constants, including negatives, is reported as "UNKNOWN".
		switch(detailCause) {
		case NONE:
			return "NONE";
		case RECEIVE_BYE_REQUEST:
			return "RECEIVE_BYE_REQUEST";
		default:
			return "UNKNOWN";
		}
	}
}
