package sip.core2;

import java.io.Serializable;

/**
 * Base of the framework messages. It is Serializable, so fields added by subclasses must be
 * serializable or transient for serialization to succeed.
 */
public abstract class SipMessage implements Serializable {

	public static final class MessageType {

		/**
		 * Type codes 1 to 10, each used once; any new code needs its own case in typeName.
		 */
		public static final int ENABLER_STATE_UPDATE = 2;
		public static final int DIALOG_STATE_UPDATE = 8;
		public static final int ENABLER_CONTROL = 4;
		public static final int FRAMEWORK_ERROR = 9;
		public static final int FRAMEWORK_UPDATE = 1;
		public static final int QUICK_RECOVERY = 10;
		public static final int REGISTRATION_STATE_UPDATE = 3;
		public static final int SIP_ERROR = 6;
		public static final int SIP_OUTBOUND = 7;
		public static final int SESSION_STATE_UPDATE = 5;

		public static final String typeName(int type) {

			switch(type) {

			case FRAMEWORK_UPDATE:
				return "FRAMEWORK_UPDATE";

			case ENABLER_STATE_UPDATE:
				return "ENABLER_STATE_UPDATE";

			case REGISTRATION_STATE_UPDATE:
				return "REGISTRATION_STATE_UPDATE";

			case ENABLER_CONTROL:
				return "ENABLER_CONTROL";

			case SESSION_STATE_UPDATE:
				return "SESSION_STATE_UPDATE";

			case SIP_ERROR:
				return "SIP_ERROR";

			case SIP_OUTBOUND:
				return "SIP_OUTBOUND";

			case DIALOG_STATE_UPDATE:
				return "DIALOG_STATE_UPDATE";

			case FRAMEWORK_ERROR:
				return "FRAMEWORK_ERROR";
				
			case QUICK_RECOVERY:
				return "QUICK_RECOVERY";
			}

			// Unlisted codes print with their number, e.g. typeName(11) gives <UNKNOWN(11)>.
			return "<UNKNOWN(" + type + ")>";
		}
	}

	/**
	 * Message type defined in this class
	 */
	protected final int messageType;

	/**
	 * Source of this message
	 */
	protected final String source;

	/**
	 * Destination of this message. null will be broadcast to all.
	 */
	protected final String destination;

	/**
	 * A constructor
	 * @param messageType type of message
	 * @param source source of message
	 * @param destination destination of message
	 */
	public SipMessage(int messageType, String source, String destination) {
		this.messageType = messageType;
		this.source = source;
		this.destination = destination;
		
	}

	/**
	 * Get the destination of this message
	 * @return destination id, broadcast if null is returned
	 */
	public String getDestination() {
		return destination;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Gets message type
	 * @return type of message
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * Converts to string representation
	 * @return string representation
	 */
	@Override
	public String toString() {
		// A null destination prints as BROADCAST, e.g. mtype=[SIP_ERROR], src=[x],
		// dst=[BROADCAST];
		StringBuffer sb = new StringBuffer();
		sb.append("mtype=[").append(MessageType.typeName(messageType))
		.append("], src=[").append(source)
		.append("], dst=[")
		.append(destination != null ? destination : "BROADCAST")
		.append("];");
		return sb.toString();
	}

}
