package sip.core2;

import app.log2.LogSink;

import logging.LoggerFactory;

/**
 * {@code ModeMessage} defines message sent to requesting enabler state change
 *
 */
public class ModeMessage extends SipMessage {
	protected static final LogSink LOG = LoggerFactory.getLogger(ModeMessage.class);
	public static final class ModeType {

		/**
		 * START to HALT are 0 to 3, ENABLE and DISABLE are 4 and 5, and REFRESH is 100; modeName
		 * reports any other value as unknown.
		 */
		public static final int ENABLE = 4;

		public static final int DISABLE = 5;

		public static final int START = 0;

		public static final int STOP = 1;

		public static final int QUICK_STOP = 2;

		public static final int HALT = 3;

		public static final int REFRESH = 100;


		
		public static final String modeName(int modeType) {
			switch(modeType) {
			case START:
				return "START";
			case STOP:
				return "STOP";
			case QUICK_STOP:
				return "QUICK_STOP";
			case HALT:
				return "HALT";
			case ENABLE:
				return "ENABLE";
			case DISABLE:
				return "DISABLE";
			case REFRESH:
				return "REFRESH";
			default:
				return "<UNKNWON>";
			}
		}
	};

	/**
	 * Requested mode;
	 * @see ModeType
	 */
	private int mode;

	private long maxWait;


	/**
	 * For modes other than STOP, and maxWait stays 0. Passing STOP only logs a notice; the message
	 * is still built.
	 */
	public ModeMessage(String source, String destination, int mode) {
		super(MessageType.ENABLER_CONTROL, source, destination);
		if (mode == ModeType.STOP) {
			LOG.logNotice("Contructor with maxWiat should be used for Mode.STOP");
		}
		this.mode = mode;
	}

	/**
	 * Meant for STOP. Any other mode logs a notice, but the message is still built with maxWait.
	 */
	public ModeMessage(String source, String destination, int mode, long maxWait) {
		super(MessageType.ENABLER_CONTROL, source, destination);
		if (mode != ModeType.STOP) {
			LOG.logNotice("Contructor with maxWiat is prepared for Mode.STOP");
		}
		this.mode = mode;
		this.maxWait = maxWait;
	}

	/**
	 * Returns 0 when the three-argument constructor was used.
	 */
	public long getMaxWait() {
		return this.maxWait;
	}
	
	/**
	 * Gets requested module state.
	 * @return requested status as specified in {@link ModeMessage.ModeType}
	 * @see ModeType
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Returns the string representation in defined format.
	 * @return formatted representation of the content.
	 */
	@Override
	public String toString() {
		return (new StringBuffer(super.toString()).append(" mode=[")
				.append(ModeType.modeName(mode))
				.append("]")).toString();
	}
}
