/*
 * Base session object that owns an id and a timeout, and creates client requests through a
 * TransactionLayer. Requests made here get that layer as their processor, which SipMessage.send
 * later uses. Incoming requests and events go to overridable hooks that do nothing or only log.
 * The provider and the subscription set must be set before the methods that use them are called.
 */
package sip.core;

import app.log2.LogSink;
import app.net.ConnectorException2;
import logging.LoggerFactory;
import java.util.List;
import java.util.Set;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.MethodList;
import sip.core.SipEvent.ErrorSubType;
import sip.core.SipEvent.EventType;

public class SipSession2 {
	private static LogSink log=LoggerFactory.getLogger(SipSession2.class);
	private final String id;
	private final int timeout;
	private TransactionLayer provider;
	private SessionListener listener;
	private Set<SipUri> subscriptions;
	
	/**
	 * The id is required and fixed; the timeout is stored as given, with no range check.
	 */
	public SipSession2(String p_id,int p_timeout){
	    if(p_id==null){
	    	throw new IllegalArgumentException(
	    			"argument id can't be null");
	    }
	    this.id=p_id;
	    this.timeout=p_timeout;
	}
	
	/**
	 * Locks on the set itself, so setSubscriptions must have been called first.
	 */
	protected void clearSubscriptions(){
		synchronized(subscriptions){
			subscriptions.clear();
		}
	}

    /**
     * The request comes from a new client session and gets this session's provider as its
     * processor, so sending it goes through the same layer that made it.
     */
    protected SipRequest createRequest(int method,
                                            AudioRoute cr,
                                             SipAddress from,
                                             SipAddress to) {
        SipRequest ret=createTransaction(
                cr,
                from,
                to).createRequest(method);
        ret.setProcessor(this.provider);
        return ret;
    }

    protected SipSession createTransaction(AudioRoute cr, SipAddress from, SipAddress to) {
        SipSession  ret=provider.createClientSession(cr,from,to);
		// The new client session reports back to this object.
		ret.setListener(this);
		return ret;
	}

	protected void onValidRequest(SipRequest request) throws ConnectorException2{
	}

	/**
	 * The message's valid flag alone picks the hook.
	 */
	protected void dispatchRequest(SipRequest request) throws ConnectorException2{
		if(request.isValid()){
			onValidRequest(request);
		}else{
			onInvalidRequest(request);
		}
	}
	
	/**
	 * callback method called when a response is received.
	 * 
	 * @throws ConnectorException2
	 */
	protected void onResponse(SipResponse response) throws ConnectorException2{
		
	}
	
	protected void onInvalidRequest(SipRequest request) throws ConnectorException2{
		
	}

	/**
	 * Package-private entry point: logs the event at debug level, then dispatches it.
	 */
	void notifyEvent(SipEvent evt) {
		if(log.isDebugEnabled())
			log.logInfo("event notified,type"
					+ "=[" + evt.getEventType().name()
					+ "],subtype=[" + evt.getSubType().name() + "]");

		dispatchEvent(evt);
	}
	
	/**
	 * Only Error events with the ACK or PRACK subtypes reach a hook; all other events are ignored.
	 */
	protected void dispatchEvent(SipEvent evt) {
		EventType type=evt.getEventType();
		if(type==EventType.Error){
			// An Error event must carry an ErrorSubType, otherwise this cast throws
			// ClassCastException.
			ErrorSubType subType=(ErrorSubType)evt.getSubType();
			if(subType==ErrorSubType.ACK_NOT_RECEIVED){
				this.onAckNotReceived(evt);
			}else if(subType==ErrorSubType.PRACK_NOT_RECEIVED){
				this.onPrackNotReceived(evt);
			}
		}
	}
	
	public final String getId(){
	    return this.id;
	}
	
	public MethodList getMessageFactory() {
		return null;
	}
	
	public final int getTimeout() {
		return timeout;
	}

	public SessionListener getListener() {
		return listener;
	}
	
	/**
	 * Accepts every request unless a subclass overrides it.
	 */
	public boolean isAcceptable(SipRequest request) {
		return true;
	}
	
	protected void onAckNotReceived(SipEvent evt) {
		if(log.isDebugEnabled())
			log.logInfo("no ACK event received");
	}

	protected void onPrackNotReceived(SipEvent evt) {
		if(log.isDebugEnabled())
			log.logInfo("no PRACK event received");
	}

	void setSubscriptions(Set<SipUri> p_subscriptions){
		this.subscriptions=p_subscriptions;
	}


    /**
     * Only hands the list to the provider's setRoutes; nothing is sent from here.
     */
    public void sendMessages(List<SipAddress> dests) {
        this.provider.setRoutes(dests);
    }
	
	public void setProvider(TransactionLayer sip) {
		this.provider = sip;
	}
	
	public void setListener(SessionListener p_listener){
	    this.listener=p_listener;
	}
	
}
