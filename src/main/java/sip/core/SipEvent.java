/*
 * Value object for stack events: an EventType, a subtype from one of the nested enums, and an
 * optional request and response. Both are fixed at construction and have no setters. toString
 * reports only the type and the subtype.
 */
package sip.core;

public class SipEvent {
	public static enum InviteSubType implements EventSubType {
		INVITE_100_TRING
	}

	public static enum ErrorSubType implements EventSubType {
		FATAL_RESP,
		TXN_TIMEOUT,
		TXN_TERMINATED,
		ACK_NOT_RECEIVED,
		PRACK_NOT_RECEIVED,
		NETWORK_IO,
		GENERIC
	}

	public static enum EventType {
		Notice,
		Error,
		SipOutbound
	}

	/**
	 * Shared by the subtype enums; each satisfies name() through Enum.name(), so callers can log
	 * any subtype the same way.
	 */
	public static interface EventSubType {
		public String name();
	}

	private EventSubType subType;
	private EventType eventType;
	private SipRequest request;
	private SipResponse response;

	public SipEvent(EventType eventType, EventSubType subType, SipRequest request, SipResponse response) {
		this.eventType = eventType;
		this.subType = subType;
		this.request = request;
		this.response = response;
	}

	public EventSubType getSubType() {
		return subType;
	}

	public EventType getEventType() {
		return eventType;
	}

	public SipRequest getRequest() {
		return request;
	}

	public SipResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		EventType type = getEventType();
		EventSubType sub = getSubType();
		return "eventType=[" + type + "],subType=[" + sub + "]";
	}

}
