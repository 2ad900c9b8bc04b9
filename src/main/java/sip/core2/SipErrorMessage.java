package sip.core2;

/**
 * Quick recovery message carrying a retry phase and a cause.
 */
public class SipErrorMessage extends SipMessage {

	public static final class RetryPhase {

		public final static String phaseName(int phase) {

			switch(phase) {
			
			case INITIAL:
				return "INITIAL";
			case RETRY:
				return "RETRY";
			}

			return "<UNKNWON(" + phase + ")>";
		}

		public static final int INITIAL = 0;
		public static final int RETRY = 1;
	}

	private int cause;
	private int type;
	/**
	 *
	 * Constructor
	 * @param source ID of the entity who reported the message
	 * @param destination destination of the message
	 * @param type type of error
	 * @param cause cause of the error
	 */
	public SipErrorMessage(String source, String destination, int type, int cause) {
		// Always sent as QUICK_RECOVERY. type holds a RetryPhase code and cause holds a
		// RecoveryCause code.
		super(MessageType.QUICK_RECOVERY, source, destination);
		this.type = type;
		this.cause = cause;
	}

	public int getCause() {
		return cause;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(",");
		// type prints as a phase name, so values other than INITIAL (0) and RETRY (1) show as
		// unknown with their number.
		sb.append("type=[").append(RetryPhase.phaseName(type)).append("],");
		sb.append("cause=[").append(RecoveryCause.describe(cause)).append("]");

		return sb.toString();
	}
}
