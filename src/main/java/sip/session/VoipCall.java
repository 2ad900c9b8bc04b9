package sip.session;

import logging.LoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;

import net.oblafen.AudioRoute;
import app.bus.BusException;
import sip.MethodList;
import sip.core.SipAddress;
import sip.core2.CodeTable;
import sip.core2.ImsFramework;
import sip.core2.SessionConfig;
import sip.core2.SipErrorMessage;
import sip.core2.SipMessage;
import sip.core2.TransitionEvent;
import sip.core2.TransactionUser;
import app.log2.LogSink;

/**
 * Voice call (VoIP) service
 * 
 */
public class VoipCall extends CodeTable { 
	private static final LogSink logger = LoggerFactory
			.getLogger(VoipCall.class);

	/**
	 * Builds a new SessionConfig on every call, so getConfig never hands out a shared instance.
	 */
	public static SessionConfig buildConfig(){
		SessionConfig config = new SessionConfig("spitz.call");
		config.setSequence(1);
		config.setCallId("VoIP Call");
		// method codes handled by this service
		MethodList methods = new MethodList();
		methods.addCode(2);
		methods.addCode(4);
		methods.addCode(5);
		methods.addCode(3);
		methods.addCode(10);
		config.setEndpoint(methods);
		// Feature tag with the same URN as the tag below, each ':' percent-encoded as %3A and the
		// whole value quoted.
		config.setRealm("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
		config.setTag("urn:urn-7:3gpp-service.ims.icsi.mmtel");
		config.setPriority(900);
		return config;
	}
	
	/** Listener of this call service */
	private MediaSession listener;
	private InviteSessionManager sessionManager;
	private boolean registerRecovering = false;
	private TransactionUser[] mediaStreams;
	/**
	 * Constructor.
	 * @param id
	 * @param framework
	 */
	public VoipCall(String id, ImsFramework framework){
		super(id, framework, new CallSettingNames("spitz.call", framework));
		// The manager receives this list during its construction. The array below is a copy taken
		// right after, so later changes to the list do not reach getMediaStreams.
		ArrayList mediaStreams = new ArrayList();
		sessionManager = new InviteSessionManager(this, mediaStreams);
		this.mediaStreams = (TransactionUser[])mediaStreams.toArray(new TransactionUser[0]);
	}	
	
	/**
	 *Returns the session manager 
	 * @return session manager
	 */
	static /*package*/ InviteSessionManager sessionManagerOf(VoipCall voip)
	{
		return voip.sessionManager;
	}
	/**
	 * Instanciate and initialize
	 * @param id
	 * @param framework
	 * @return
	 */
	public static VoipCall create(String id, ImsFramework framework) {
		VoipCall instance = new VoipCall(id, framework);
		// Registers with the framework only after construction has finished, so the framework
		// receives a fully built instance.
		framework.addEnabler(instance);
		return instance;
	}

	/**
	 * Invokes when state of this enabler became ACTIVE.
	 */
	private void onActiveAsync() {
		logger.logFatal("onActive isRegisterRecovering=[" + isRegisterRecovering() + "]");
		
		(new Thread(new Runnable(){
			@Override
			public void run() {
				sessionManagerOf(VoipCall.this).terminateActiveSessions();
			}
		})).start();
	}
	
	/**
	 * Recovery session
	 */
	public void recover() {
		logger.logFatal("recoverSessions isRegisterRecovering=[" + isRegisterRecovering() + "]");
		
		(new Thread(new Runnable(){
			@Override
			public void run() {
				sessionManagerOf(VoipCall.this).recoverSessions();
			}
		})).start();
	}
	
	/**
	 * RE REG state setting (add synchronization)
	 * @param recovering boolean
	 */
	private synchronized void setRegisterRecovering(boolean recovering) {
		registerRecovering = recovering;
	}
	
	/**
	 * Starts this enabler.
	 */
	@Override
	public void start() {
		logger.logInfo("start");
		sessionManager.startManager();
		changeState(ServiceState.ACTIVE);
	}
	
	@Override
	protected String getStateName(int state) {
		return ServiceState.describeServiceState(state);
	}

	/**
	 * Stop this enabler.
	 * @param timeout milliseconds to stop
	 */
	@Override
	public void stopWithTimeout(long timeout) {
		logger.logInfo("stop. id=[" + getId() + "]");
		// Only an ACTIVE enabler asks the manager to stop, and it leaves the state unchanged here.
		// Any other state goes straight to INACTIVE.
		if (this.getState() == ServiceState.ACTIVE) {
			//--- for stop signal
			sessionManager.stopManager(timeout);
		} else {
			//--- for local exit request
			this.changeState(ServiceState.INACTIVE);
		}
	}
	
	/**
	 * Release all the sessions.
	 */
	public void releaseSessions() {
		sessionManager.terminateAll();
	}
	
	/**
	 * Returns the session count in movement.
	 * @return session count
	 */ 
	public int getSessionCount(){
		return sessionManager.countActiveSessions();
	}

	/**
	 * Creates a new outgoing call(VoIP) session.
	 * @param calling Local address
	 * @param called Target of the call
	 * @param isAnonymous whether the call is anonymous
	 * @return the created session
	 */
	public CallSession createSession(SipAddress calling,AudioRoute called, boolean isAnonymous){
		logger.logDebug("createSession: local=[" + calling + "], target=[" + called + "], isAnonymous=[" + isAnonymous + "]");
		return sessionManager.createOutgoingSession(calling, called, isAnonymous);
	}
	

	/**
	 * Returns local address.
	 * @return local address, or null on a bus error
	 */
	protected InetAddress getLocalAddress() {
		try{
			return getFramework().getAddress(262145);
		}catch(BusException be){
			logger.logException("unexpected bus error", be);
			return null;
		}
	}
	
	/**
	 * Returns session manager.
	 * @return SessionManager
	 */
	public InviteSessionManager getSessionManager() {
		return sessionManager;
	}
	
	/**
	 * Returns call listener.
	 */
	protected MediaSession getMediaSession() {
		return listener;
	}

	/**
	 * Check if this session is under recovering register. 
	 * @return boolean
	 */
	public synchronized boolean isRegisterRecovering() {
		return registerRecovering;
	}

	/**
	 * Set listener for notification.
	 */
	public void setListener(MediaSession listener) {
		this.listener = listener;
	}

	@Override
	public void startRegister() {
		logger.logInfo("disable. id=[" + getId() + "]");
		this.changeState(ServiceState.DISABLED);
	}

	/**
	 * Returns SessionConfig object which implements the config to be
	 * used for this session instance.
	 * 
	 * @return SessionConfig object
	 */
	@Override
	public SessionConfig createInfo() {
		return buildConfig();
	}

	/**
	 * Returns all the managed media streams.
	 */
	@Override
	public TransactionUser[] getHandlers() {		
		return mediaStreams;
	}

	/**
	 * Close the enabler.
	 */
	@Override
	public void halt() {
		logger.logInfo("halt. id=[" + getId() + "]");
		sessionManager.haltAll();
		this.changeState(ServiceState.INACTIVE);
	}

	/**
	 * Receives a notice.
	 * @param notice the received notice
	 */
	@Override
	public void onReceiveNotice(SipMessage notice) {
		if (logger.isDebugEnabled())
			logger.logInfo("onReceiveNotice: notice=[" + notice + "]");
		// state changes of the framework core
		if (notice.getMessageType() == 2
			&& "framework.core".equals(notice.getSource())) {
			// Reached only for type 2 notices from "framework.core", which are cast to
			// TransitionEvent. 300 clears the recovering flag before ending active sessions;
			// 500 sets it before recovery.
			switch (((TransitionEvent) notice).getCurrentCategory()) {
			case 300:
				setRegisterRecovering(false);
				this.onActiveAsync();
				break;
			case 500:
				setRegisterRecovering(true);
				recover();
				break;
			default:
				//DO NOTHING
				break;
			}
		} else if (notice.getMessageType() == 10) {
			// Type 10 notices are cast to SipErrorMessage. Only type 1 with cause 2 starts
			// recovery, which is the same path as category 500 above.
			SipErrorMessage errNotice = (SipErrorMessage) notice;
			if (1 == errNotice.getType()
				&& 2 == errNotice.getCause()) {
				setRegisterRecovering(true);
				recover();
			}
		} 
	}

	/**
	 * close the enabler.
	 */
	@Override
	public void quickStop() {
		logger.logInfo("quickStop. id=[" + getId() + "]");
		// Sessions are stopped only when ACTIVE, but the state becomes INACTIVE either way.
		if (this.getState() == ServiceState.ACTIVE) {
			sessionManager.quickStop();
		}
		this.changeState(ServiceState.INACTIVE);
	}
}
