package sip.core2;

/**
 * Causes of a quick recovery of the framework, as carried by SipErrorMessage.
 */
public final class RecoveryCause {

	/** The SIP registration or its flow failed. */
	public static final int REGISTRATION_FAILURE = 1;

	/** The network settings changed, e.g. new P-CSCF addresses. */
	public static final int SETTINGS_CHANGED = 2;

	private RecoveryCause() {
	}

	public static String describe(int cause) {
		switch (cause) {
		case REGISTRATION_FAILURE:
			return "REGISTRATION_FAILURE";
		case SETTINGS_CHANGED:
			return "SETTINGS_CHANGED";
		}
		return "<UNKNOWN(" + cause + ")>";
	}
}
