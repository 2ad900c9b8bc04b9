/*
 * Keeps the dialog state of one SIP session (Call-ID with local and remote tags, From and To
 * addresses, CSeq counter, route set and remote target) and uses it to build outgoing requests and
 * to absorb incoming and outgoing messages. createRequest passes the current CSeq to buildRequest,
 * which fills headers, chooses the Request-URI from the first route or the remote target, adds
 * Route headers and sets a destination. processResponse and processOutgoingResponse refresh the
 * route set and remote target while the dialog is Initial or Early, then advance the state from
 * the status code. The route set is read and replaced under the session lock, and terminate ends
 * the session's use for building requests.
 */
package sip.core;

import app.log2.LogSink;
import logging.LoggerFactory;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.errors.InvalidSyntaxException;
import sip.BranchGenerator;
import sip.CSeq;
import sip.ContentLength;
import sip.DelegatingHeader;
import sip.HeaderField;
import sip.MethodList;
import sip.RawMessage;
import sip.TextHeaderValue;
import util.HostUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
	SIP session
*/

public class SipSession implements Cloneable {
	
	private static LogSink LOG= LoggerFactory.getLogger(SipSession.class);
	
	/** Names of the session modes */
	private static final String[] STATE_NAMES={"Undefined","UAC","UAS","Proxy"};
	
	/**
	 * Parsed once when the class loads; buildRequest attaches a clone of it to each request rather
	 * than this instance.
	 */
	private static SipAddress dummyAddress;
	static{
		try{
			dummyAddress=new SipAddress("<sip:127.0.0.1>;_dummy_");
		}catch(InvalidSyntaxException e){
			// The exception is only logged, so dummyAddress stays null when parsing fails.
			LOG.logException("Failed to create Address",e);
		}
	}
	
	
	
	private SipRequest lastRequest;
	
	private boolean cloned=false;
	/**
	 * Dialog state code 0 to 3, named by stateName as Initial, Early, Confirmed and Terminated,
	 * and changed only through changeState.
	 */
	private int state=0;
	/**
	 * Index into STATE_NAMES; setMode accepts a new value only while this is still 0.
	 */
	private int mode=0;
	private boolean valid=true;
	/**
	 * Stays -1 until setTransactionType is called; isInDialog treats types 2 and 8 as in-dialog.
	 */
	private int transactionType=-1;
	private AudioRoute localUri;
	private SipAddress from=null;
	/**
	 * Next CSeq number to use; createRequest reads it and then increments it.
	 */
	private long cseq;
	private long startTime=0;
	private SipAddress to=null;
	private SipUri remoteTarget=null;
	/**
	 * Stored route list whose entry 0 is the first hop read by getFirstRoute; reads and
	 * replacements happen under the session lock.
	 */
	private HeaderField routeSet=null;
	private SipUri localTarget=null;
	private SipUri dialogTarget=null;
	private SipUri peerTarget=null;
	private TransactionLayer context=null;
	private SipSession2 listener=null;
	private Map<String,Object> attributes=new HashMap<String,Object>();
	private long timeoutMillis;
	private CompositeKey sessionId;
	private boolean ready=true;
	private boolean reliable=true;
	
	/** Create a session */
	public SipSession(
			AudioRoute localUri,
			String callId,
			SipAddress from,
			long cseq,
			SipAddress to,
			long timeout,
			TransactionLayer context){
		this.localUri=localUri;
		this.from=from;
		this.cseq=cseq;
		this.to=to;
		// Both from and to must be non-null, since their tag parameters are read below; a null
		// local URI falls back to the To URI.
		if(localUri==null){
			this.localUri=to.getUri();
		}
		this.timeoutMillis=timeout;
		this.context=context;
		
		String lTag=this.from.getParameter("tag");
		// An untagged From gets a tag built by HostUtils.createTag from getDefaultTag, and that
		// tag is written into the caller's From address.
		if(lTag==null){
			lTag=getDefaultTag();
			lTag=HostUtils.createTag(lTag);
			this.from.setTag(lTag);
		}
		String rTag=this.to.getParameter("tag");
		// The remote tag may still be null when the peer has not tagged yet. getCallId reads the
		// first part of this key, getLocalTag the second and getRemoteTag the third.
		sessionId=new CompositeKey(callId,lTag,rTag);
	}
	
	/** Create a session */
	public SipSession(AudioRoute localUri,String callId,SipAddress from,SipAddress to,TransactionLayer context){
		// Starts the CSeq counter at 1 and passes -1 as the timeout.
		this(localUri,callId,from,1L,to,-1L,context);
	}
	
	private static String stateName(int state){
		if(state==0) return "Initial";
		if(1==state) return "Early";
		if(2==state) return "Confirmed";
		if(3==state) return "Terminated";
		return "Unknown";
	}
	/**
	 * True only when a remote tag is known and the transaction type is 2 or 8; the request only
	 * feeds the log line.
	 */
	private boolean isInDialog(SipRequest request){
		boolean inDialog=false;
		if(sessionId.getTertiary()!=null && (getTransactionType()==2 || getTransactionType()==8)) inDialog=true;
		if(LOG.isErrorEnabled()) LOG.logFatal("checking if the request within the dialog or not,method=["+SipMethod.methodName(request.getMethod())+"],dialog=["+inDialog+"]");
		return inDialog;
	}
	
	/**
	 * Decides whether service routes may be applied: no config or method code 1 gives false, a
	 * config with no method list allows every method, otherwise only listed method codes pass.
	 */
	private boolean isRouteSetAllowed(SipRequest request){
		StackConfig config=getContext2().getConfig();
		if(config==null) return false;
		if(request.getMethod() == 1) return false;
		MethodList methods=config.getTransportInfo();
		if (methods == null) return true;
		return methods.containsCode(request.getMethod());
	}
	
	private void checkValid(){
		if(!isValid()){
			throw new IllegalStateException("SIP session is already invalidated,sessionId=["+getSessionId()+"]");
		}
	}
	private synchronized void setRouteSet(HeaderField field){
		this.routeSet=field;
	}
	/**
	 * The dialog target wins only when it is set and the config's fork count is exactly 2;
	 * otherwise, including when there is no config, the local target is returned, which may be
	 * null.
	 */
	private SipUri selectTarget() {
		StackConfig config = getContext2().getConfig();
		if(config==null) return getLocalTarget();
		if (getDialogTarget() != null && 2 == config.getForkCount()) {
			return getDialogTarget();
		} else {
			return getLocalTarget();
		} 
	}
	
	/**
	 * Only INVITE, SUBSCRIBE and REFER refresh the target; the URI comes from header 235274253
	 * when present, else from From, and a clone is stored rather than the request's object.
	 */
	private void updateRemoteTarget(SipRequest request){
		if(!request.isInvite() && !request.isSubscribe() && !request.isRefer()) return;
		DelegatingHeader dHeader=(DelegatingHeader)request.getFirstHeader(235274253);
		SipAddress address = (dHeader!=null) ? dHeader.getDelegate() : request.getFrom();
		setRemoteTarget((SipUri)address.getUri().clone());
		if(LOG.isDebugEnabled()) LOG.logInfo("["+getModeName()+"]: updating remote target,sessionId=["+getSessionId()+"],remoteTarget=["+remoteTarget+"]");
	}
	
	/**
	 * Acts only in state Initial or Early: a status below 300 takes the URI from header 235274253
	 * if present and otherwise keeps the old target, while 300 and above clears it. Example: a 180
	 * without the header leaves remoteTarget as it was; a 486 sets it to null.
	 */
	private void updateRemoteTargetFromResponse(SipResponse response) {
		if (!response.isInvite()
				&& !response.isSubscribe()
				&& !response.isRefer())
		{
			return;
		}
		int state = getState();
		int statusCode = response.getStatusCode();
		if (state == 0 || 1 == state) {
			if (statusCode < 300) {
				DelegatingHeader dHeader = (DelegatingHeader)response.getFirstHeader(235274253);
				if(dHeader!=null){
					setRemoteTarget((SipUri) dHeader.getDelegate().getUri().clone());
					if(LOG.isDebugEnabled()) LOG.logInfo("["+getModeName()+"]: updating remote target,sessionId=["+getSessionId()+"],remoteTarget=["+remoteTarget+"]");
				}
			} else {
				setRemoteTarget(null);
			} 
		} 
	}
		
	/**
	 * Copies the request's Record-Route list in its own order; an absent or empty list leaves the
	 * stored set unchanged.
	 */
	private synchronized void updateRouteSet(SipRequest request) {
		if(!request.isInvite() && !request.isSubscribe() && !request.isRefer()) return;
		HeaderField field= request.getRecordRoutes();
		if (field != null && field.size2() > 0) {
			if(LOG.isErrorEnabled()) LOG.logFatal("["+getModeName()+"]: updating route set,sessionId=["+getSessionId()+"]");
			field=(HeaderField)field.clone();
			setRouteSet(field);
		}
	}

	private synchronized void updateRouteSetFromResponse(SipResponse response) {
		if(!response.isInvite() && !response.isSubscribe() && !response.isRefer()) return;
		int state = getState();
		if (state == 0 || 1 == state) {
			if (response.getStatusCode() < 300) {
				//the route set is kept in reverse order
				HeaderField field= response.getRecordRoutes();
				if (field != null && field.size2() > 0) {
					if(LOG.isErrorEnabled()) LOG.logFatal("["+getModeName()+"]: updating route set,sessionId=["+getSessionId()+"]");
					field=(HeaderField)field.clone();
					field.reverse();
					setRouteSet(field);
				}
			} else {
				// A final failure during Initial or Early discards the route set gathered from
				// earlier provisional responses.
				setRouteSet(null);
			}
		}
	}	
	
	/**
	 * Traced transitions: from Initial, 1xx goes to Early, 2xx to Confirmed and 300+ stays
	 * Initial; from Early, 2xx goes to Confirmed, 1xx stays and 300+ falls back to Initial;
	 * Confirmed is left alone; any other state is forced to Terminated. Example: 180 then 200
	 * moves 0 to 1 to 2.
	 */
	private void updateState(int statusCode) {
		int state = getState();
		switch(state) {
		case 0:
			if (statusCode < 200) {
				changeState(1);
				break;
			} 
			if(statusCode >= 300) return;
			else changeState(2);
			break;
		case 1:
			if (200 > statusCode || statusCode >= 300) {
				if(300 > statusCode) return;
				else changeState(0);
			} else {
				changeState(2);
			} 
			break;
		case 2:
			break;
		default:
			changeState(3);
			break;
		} 
	}
	
	/**
	 * Out-of-range or negative modes hit the catch, so mode 7 yields "Unknown".
	 */
	private static String stateNameOf(int state) {
		try{
			return STATE_NAMES[state];
		}catch(Exception e){
			return "Unknown";
		}
	}
	
	/** Return the local target */
	public SipUri getLocalTarget() {
		return localTarget;
	}
	
	/** Check if initialized or not */
	boolean isInitialized() {
		return ready;
	}
	
	/** Return the To address */
	public SipAddress getTo() {
		return to;
	}
	
	/** Return the remote tag */
	public String getRemoteTag() {
		return sessionId.getTertiary();
	}
	
	/** Get the local URI */
	public AudioRoute getLocalUri(){
		return localUri;
	}
	
	/** Return start time */
	protected long getStartTime() {
		return startTime;
	}
	
	/** Return the dialog target */
	public SipUri getDialogTarget() {
		return dialogTarget;
	}
	
	/** Get the TransactionLayer */
	protected TransactionLayer getContext2(){
		return context;
	}
	
	/** Get the state */
	public int getState() {
		return state;
	}

	/** Check if reliable or not */
	boolean isReliable(){
		return reliable;
	}
	
	/** Return the default tag */
	protected String getDefaultTag(){
		return "";
	}
	
	/** Invalidate this session and remove it from the transaction layer */
	public synchronized void terminate(){
		if(valid){
			valid=false;
			getContext2().removeSession(this);
			setListener(null);
		}
	}	
	
	/** Check if this session is a clone */
	public synchronized boolean isCloned(){
		return cloned;
	}

	/** Check if the session is in proxy mode */
	synchronized boolean isTerminated() {
		return 3 == mode;
	}	
	
	/** Check if valid or not */
	public synchronized boolean isValid() {
		return valid;
	}
	
	/** Process the request in the context of this session */
	protected void processRequest(SipRequest request){
		if(LOG.isErrorEnabled()) LOG.logFatal("["+getModeName()+"]: processing incoming request,sessionId=["+getSessionId()+"]");
		// Only CANCEL affects state here, applied as status 487: from Early it falls back to
		// Initial, from Initial or Confirmed nothing changes.
		if(request.isCancel()){
			updateState(487);
		}
	}
	
	/** Process the response in th context of this session */
	protected synchronized void processResponse(SipResponse response) {
		if(LOG.isErrorEnabled()) LOG.logFatal("["+getModeName()+"]: processing incoming response,sessionId=["+getSessionId()+"]");
		// Route and target updates must run before updateState because they act only in Initial or
		// Early; a 2xx would otherwise reach Confirmed first and its Record-Route list would be
		// ignored.
		if(!isTerminated()) {
			updateRouteSetFromResponse(response);
			updateRemoteTargetFromResponse(response);
		}
		// Retransmissions may still refresh routes but do not move the state.
		if(!response.isRetransmission()) {
			updateState(response.getStatusCode());
		}
	}
	
	/** Process a response before sending in the context of this session */
	synchronized void processOutgoingResponse(SipResponse response){
		if(LOG.isErrorEnabled()) LOG.logFatal("["+getModeName()+"]: processing outgoing response,sessionId=["+getSessionId()+"]");
		// Acts for target-refresh requests, or for INVITE responses below 300 while Initial or
		// Early; the route set and target are taken from the request being answered, not from the
		// response.
		if(response.getRequest().isTargetRefresh()
				|| (response.isInvite() && response.getStatusCode() < 300
						&& (getState() == 0 || 1 == getState())))
		{
			updateRouteSet(response.getRequest());
			updateRemoteTarget(response.getRequest());
			updateState(response.getStatusCode());
		}
	}
	
	
	
	/** Update remote target in route */
	protected synchronized void updateRemoteTargetInRoute(SipUri uri) {
		// Replaces the URI of the first route entry with a clone of uri; an empty route set makes
		// this a no-op.
		if (routeSet != null && routeSet.size2() > 0) {
			((DelegatingHeader)routeSet.getParsed(0)).getDelegate().setUri((SipUri)uri.clone());
		} 
	}
	
	/** Set the last request */
	void setLastRequest(SipRequest transaction){
		this.lastRequest=transaction;
	}
	
	/** Set a user attribute */
	public synchronized void setAttribute(String name,Object value) {
		attributes.put(name,value);
	}
	
	/** Set a listener */
	public void setListener(SipSession2 listener){
		this.listener=listener;
	}
	
	/** Set the CSeq number */
	protected void setCseq(long seq){
		this.cseq=seq;
	}
	
	/** Clear the attributes */
	void clearAttributes() {
		synchronized(attributes) {
			attributes.clear();
		} 
	}
	
	/** Set the transaction type */
	void setTransactionType(int type) {
		transactionType=type;
	}
	
	/** Create an ACK for the request in this session */
	protected SipRequest copyRequest(SipRequest req){
		// The request must belong to this very session, otherwise IllegalArgumentException; the
		// copy uses method code 4 with clones of the request's To and From.
		SipSession reqTLS=req.getSession();
		if (reqTLS == null) {
			throw new IllegalArgumentException("req has no SIP session");
		}
		if (this != reqTLS) {
			throw new IllegalArgumentException("req has illegal SIP session");
		}
		SipRequest r=new SipRequest(
				req,
				4,
				(SipAddress)req.getTo().clone(),
				(SipAddress)req.getFrom().clone()
		);
		r.setTransactionLayer(context);
		return r;
	}
	
	/** Set the mode */
	public synchronized void setMode(int mode) {
		// The mode can be set only once, while it is still 0.
		if(this.mode!=0) throw new IllegalStateException("this session already has a mode : "+getModeName());
		this.mode=mode;
	}

	/** Clone the session object */
	public Object clone(){
		try{
			// super.clone copies fields shallowly, so the lines below give the copy its own key,
			// addresses, target and route set, while attributes, listener and context stay shared.
			SipSession copy=(SipSession) super.clone();
			copy.sessionId= (CompositeKey) sessionId.clone();
			// Valid and cloned are read under the session lock, so they are set under the copy's
			// lock.
			synchronized(copy) {
				copy.valid=true;
				copy.cloned=true;
			}
			// A clone restarts in Initial whatever state the source was in.
			copy.state=0;
			if(localUri!=null) copy.localUri=(AudioRoute)localUri.clone();
			if (from != null) copy.from = (SipAddress)from.clone();
			if (to != null) copy.to = (SipAddress)to.clone();
			if (remoteTarget != null) copy.remoteTarget = (SipUri)remoteTarget.clone();
			// Locks are taken on this first and then on the copy while the route set is copied.
			synchronized(this) {
				synchronized(copy) {
					if (routeSet != null) {
						copy.routeSet = (HeaderField)routeSet.clone();
					}
					mode=copy.mode;
				}
			}
			return copy;
		}catch(CloneNotSupportedException ce){
			return null;
		}
	}	
	
	/** Create a request to be sent from this session */
	public SipRequest createRequest(int method){
		// Post-increment: the first request after the short constructor carries CSeq 1, the next
		// 2.
		return  buildRequest(method, cseq++);
	}

	/** Set the local target */
	public void setLocalTarget(SipUri localTarget) {
		this.localTarget = localTarget;
	}
	
	/** Build a request to be sent from this session with the given CSeq number */
	protected SipRequest buildRequest(int method, long seqNumber){
		// Throws once terminate has run.
		checkValid();
		SipRequest request = new SipRequest(
				this,
				method,
				(AudioRoute)getLocalUri().clone(),
				(SipAddress)getFrom().clone(),
				(SipAddress)getTo().clone());
		request.setTransactionLayer(getContext2());
		request.setProcessor(getContext2());
		TextHeaderValue tag = new TextHeaderValue(getCallId());
		request.setHeader(50462731, tag);
		CSeq cseq = new CSeq(seqNumber, method);
		request.setHeader(16842771, cseq);
		request.setHeader(17301536, new ContentLength(70L));
		AudioRoute nextHop =null;
		SipUri firstRoute = getFirstRoute();
		// A first route without loose routing becomes the Request-URI; otherwise a clone of the
		// remote target is used, and with neither the URI set by the constructor stays.
		if (firstRoute != null && !firstRoute.isLooseRouting()) {
			nextHop = firstRoute;
			request.setRequestUri(nextHop);
		} 
		
		if (nextHop == null) {
			SipUri u = remoteTarget;
			if (u != null) {
				nextHop = (AudioRoute)u.clone();
				request.setRequestUri(nextHop);
			} 
		} 
		addRouteHeaders(request);
		SipUri destination = getDestination(request);
		request.setDestination(destination);
		// placeholder header on the local loopback address
		RawMessage via=new RawMessage("SIP/2.0",1,"127.0.0.1",-1);
		// The branch is generated from the request only after its Request-URI, routes and
		// destination are set.
		String branch=BranchGenerator.generate(request,false);
		via.setBranch(branch);
		via.setParameter("_dummy_","");
		request.setHeader(100728920,via);
		// Only these six request kinds get header 235274253, filled with a clone of dummyAddress.
		if(	request.isUpdate() || request.isInvite() ||
			request.isNotify() || request.isSubscribe() || request.isRefer() ||
			request.isRegister()
		){
			request.setHeader(235274253,new DelegatingHeader((SipAddress)dummyAddress.clone()));
		}
		return request;
	}

	/** Set the tag */
	public void setTag(String tag) {
		// A null tag removes the To tag parameter and stores an empty string, not null, as the
		// remote tag in the key.
		if (tag == null) {
			to.removeParameter("tag");
			sessionId.setTertiary("");
		} else {
			to.setParameter("tag",tag);
			sessionId.setTertiary(tag);
		} 
	}

	/** Get the last request */
	SipRequest getLastRequest(){
		return lastRequest;
	}
	
	/** Set the remote target */
	protected void setRemoteTarget(SipUri uri) {
		remoteTarget = uri;
	}
	
	/** Get an attribute stored in this session */
	public synchronized Object getAttribute(String name){
		return attributes.get(name);
	}
	
	/** Return the Call-ID */
	public String getCallId(){
		return sessionId.getPrimary();
	}
	
	/** Set the start time */
	protected void setStartTime(long time) {
		startTime = time;
	}
	
	/** Set the dialog target */
	public void setDialogTarget(SipUri dialogTarget) {
		this.dialogTarget = dialogTarget;
	}
	
	/** Select the destination of the request */
	public SipUri getDestination(SipRequest request) {
		// Fallback order: in state Initial, or before a remote tag exists for a request other than
		// INVITE, SUBSCRIBE or REFER, selectTarget is tried first; then the first route, the
		// remote target and finally the To URI if it is a SIP URI. The result can be null.
		if(LOG.isErrorEnabled()) LOG.logFatal("getting destination,service-route=["+context.getRoutes()+"]");
		SipUri target = null;
		if (getState() == 0
				|| (sessionId.getTertiary() == null
					&& !request.isInvite()
					&& !request.isSubscribe()
					&& !request.isRefer()))
		{
			target = selectTarget();
			if(target!=null) return target;
		} 
		target = getFirstRoute();
		if (target == null) {
			target = remoteTarget;
			if (target == null) {
				if (to.getUri().isSipUri()) {
					target = (SipUri)to.getUri();
				} 
			} 
		} 
		return target;
	}	
	
	/** Change the state */
	void changeState(int newState){
		// No check is made on newState; callers choose a valid transition.
		if(LOG.isDebugEnabled()) LOG.logInfo("["+getModeName()+"]: change state: ["+stateName(state)+"]->["+stateName(newState)+"]");
		state=newState;
	}
	
	synchronized SipUri getFirstRoute() {
		// Returns a clone of the first route's URI, or null when the set is empty or that URI is
		// not a SIP URI.
		if (routeSet != null && routeSet.size2() > 0) {
			AudioRoute L = ((DelegatingHeader)routeSet.getParsed(0)).getDelegate().getUri();
			if (L.isSipUri()) {
				return (SipUri)L.clone();
			} 
		} 
		return null;
	}
	
	
	/** Add Route headers to the request */
	protected void addRouteHeaders(SipRequest request) {
		// Requests with method code 4 get no Route headers.
		if(request.getMethod()==4) return;
		HeaderField routeSet = null;
		// The stored set is copied under the lock so later edits below do not touch the session's
		// own route set.
		synchronized (this) {
			if (this.routeSet != null) {
				routeSet = new HeaderField(201785414, (HeaderField)this.routeSet.clone());
			} 
		}
		// Outside a dialog, allowed non-empty service routes replace the copied set entirely;
		// otherwise, for method codes 2 and 11 with a config that is not retransmit-only, the
		// selectTarget URI is put at the front.
		if (!isInDialog(request)) {
			List<SipAddress> serviceRouteList = getContext2().getRoutes();
			if( isRouteSetAllowed(request)
				&& serviceRouteList != null 
				&& serviceRouteList.size() > 0)
			{
				routeSet = new HeaderField(201785414);
				for (SipAddress address : serviceRouteList) {
					routeSet.add2(new DelegatingHeader(address));
				} 
			} else {
				StackConfig config=getContext2().getConfig();
				if( config!=null &&!config.isRetransmitOnly()
					&& (	request.getMethod() == 2
						||	request.getMethod() == 11))
				{
					SipUri proxy = selectTarget();
					if (proxy != null) {
						if (routeSet == null) {
							routeSet = new HeaderField(201785414);
						} 
						SipAddress proxyAddr = new SipAddress((AudioRoute)proxy.clone());
						DelegatingHeader rHeader = new DelegatingHeader(proxyAddr);
						routeSet.insert(0,rHeader);
					} 
				} 
			} 
		} 
		
		if (routeSet != null) {
			SipUri firstRoute = getFirstRoute();
			// Strict routing: when the stored first route is not loose-routing, the front entry is
			// dropped and the remote target is appended, so remoteTarget must be set at this
			// point.
			if
			  (
					firstRoute != null
					&& !firstRoute.isLooseRouting()
			  )
			{
				SipAddress r = new SipAddress((AudioRoute)remoteTarget.clone());
				routeSet.remove2(0);
				routeSet.add2( new DelegatingHeader(r));
			}
			request.setRoutes(routeSet);
		} 
	}

	/** Get the listener */
	public SipSession2 getListener(){
		return listener;
	}
	
	/** Get the composite key of this session */
	public CompositeKey getSessionId(){
		return sessionId;
	}
	
	/** Get the From address */
	public SipAddress getFrom() {
		return from;
	}
	
	/** Return the current sequence number */
	public long getCseq(){
		return cseq;
	}
	
	/** Return the local tag */
	public String getLocalTag(){
		return sessionId.getSecondary();
	}
	
	/** Get the transaction type */
	int getTransactionType(){
		return transactionType;
	}

	/** Get the mode of this session */
	public synchronized int getMode() {
		return mode;
	}
	
	/** Get the name of the mode of this session */
	public String getModeName(){
		return stateNameOf(getMode());
	}
	
	/** Return the String representation of this session */
	public String toString(){
		return sessionId.toString();
	}
	
	public SipUri getOwnTarget() {
		return peerTarget;
	}
	
	Set<SipUri> getServiceRoutes() {
		return getContext2().getContext().getTransactions();
	}

}
