/*
 * Event carrying an OutboundState as its subtype under EventType.SipOutbound, with no request or
 * response attached, plus an optional Connector and a reason text. The subscription id is taken
 * from the connector's id key when the event is built and can be replaced later through the
 * setter.
 */
package sip.core;

import app.net.Connector;

public class OutboundEvent extends SipEvent{
	
	public static enum OutboundState implements EventSubType{
		STARTED,
		STOPPED,
		CREATED,
		CLOSED,
		IOERROR
	}

	private String subscriptionId=null;
	private Connector subscription;
	private String reason;

	public OutboundEvent(OutboundState state){
		// Builds an event with no connector and no reason, so getSubscriptionId returns null
		// unless set later.
		this(state,null,null);
	}
	
	public OutboundEvent(OutboundState state,
					Connector subscription,
					String reason){
		super(EventType.SipOutbound,state,null,null);
		this.subscription=subscription;
		// Reads the id once here; later changes to the connector's id are not reflected.
		if(subscription!=null)
			this.subscriptionId=subscription.getId().getKey();
		
		this.reason=reason;
	}

	public Connector getSubscription() {
		return subscription;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public String getReason() {
		return reason;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	
	
}
