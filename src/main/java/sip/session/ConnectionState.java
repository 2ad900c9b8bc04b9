package sip.session;

public final class ConnectionState {
	
	/*
	 * Connection state values.
	 */
	public static final int UNKNOWN = 0xffffffff;
	public static final int CONNECTING = 0x1;
	public static final int CONNECTED = 0x65;
	public static final int NOT_CONNECTED = 0xc9;
	public static final int DISCONNECTED = 0xca;

	/**
	 * Returns text of connection state.
	 * @param connectionState Connection state
	 * @return Text of connection state
	 */
	static public String describeState(int connectionState){
		// UNKNOWN is 0xffffffff, that is -1, and gets plain "UNKNOWN". Any other unlisted value
		// gets "<UNKNOWN>". The states are sparse (1, 101, 201, 202).
		switch(connectionState){
		case CONNECTING: return "CONNECTING";
		case CONNECTED: return "CONNECTED";
		case NOT_CONNECTED: return "NOT_CONNECTED";
		case DISCONNECTED: return "DISCONNECTED";
		case UNKNOWN: return "UNKNOWN";
		default: return "<UNKNOWN>";
		}
	}
}
