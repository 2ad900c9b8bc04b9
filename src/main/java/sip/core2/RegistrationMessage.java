/*
 * Message carrying an int registration status, sent as REGISTRATION_STATE_UPDATE.
 */
package sip.core2;

/**
 * Notifies a change of the registration state.
 *
 */
public class RegistrationMessage extends SipMessage {

	/**
	 * Status codes run from 100 to 104: registered, updated, and three deregistration causes.
	 */
	public static final int REGISTERED = 100;
	public static final int UPDATED = 101;
	public static final int DEREG_USR = 102;
	public static final int DEREG_NW = 103;
	public static final int DEREG_ERROR = 104;

	private int regStatus;

	/**
	 * Codes outside 100 to 104, such as 105, return <UNKNOWN> without the number.
	 */
	public static final String regStatusName(int status) {

		switch (status) {
		case REGISTERED:
			return "REGISTERED";
		case UPDATED:
			return "UPDATED";
		case DEREG_USR:
			return "DEREG_USR";
		case DEREG_NW:
			return "DEREG_NW";
		case DEREG_ERROR:
			return "DEREG_ERROR";
		default:
			return "<UNKNOWN>";
		}
	}

	public RegistrationMessage(String source, String destination, int status) {
		super(MessageType.REGISTRATION_STATE_UPDATE, source, destination);
		this.regStatus = status;
	}

	public int getRegStatus() {
		return regStatus;
	}

	@Override
	public String toString() {
		// Appends reg_stat after the base header, separated by a space.
		return (new StringBuffer(super.toString()).append(" reg_stat=[")
				.append(regStatusName(regStatus)).append("]"))
				.toString();
	}
}
