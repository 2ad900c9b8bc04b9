/*
 * Drives the client side of SIP REGISTER as a state machine held in the int state field, whose
 * values -1 to 10 are named by StateNames. onStart sends the first request. onResponse routes each
 * final response to the 2xx, 401/407, 423 or error handlers, and these either send the next
 * request on the same SipSession or reset to IDLE. The timers array, indexed by TimerNames type,
 * schedules refresh, expiry, a skew window and retries. updateState takes or releases a wake lock
 * around pending states and tells the Listener when registration is gained or lost, while
 * stopPending defers a stop until the in-flight request is answered.
 */
package app.register;

import logging.LoggerFactory;
import app.log2.LogSink;
import app.net.Connector;
import app.net.ConnectorException2;
import crypto.CnonceGenerator;
import net.oblafen.SipUri;
import net.oblafen.AudioRoute;
import app.bus.BusException;
import sip.DelegatingHeader;
import sip.HeaderField;
import sip.HeaderValue;
import sip.MethodList;
import sip.OptionTagList;
import sip.RawMessage;
import sip.RetryAfterHeader;
import sip.core.SessionListener;
import sip.core.SipAddress;
import sip.core.SipEvent;
import sip.core.SipMessage;
import sip.core.SipMethod;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core2.FrameworkException;
import sip.core2.ProfileRegistry;
import sip.core2.TransactionUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TimerTask;

/**
 * Takes no incoming requests: isAcceptable returns false and both request callbacks throw. It only
 * originates REGISTER requests and consumes their responses, and all its work runs through the
 * private send methods, the response handlers and the four timer tasks.
 */
public class RegisterHandler extends TransactionUser {

	static final private LogSink LOG = LoggerFactory.getLogger(RegisterHandler.class);
	
	/**
	 * The names are used only in logs. Codes 2 to 6 are the PEND_* states, in which a REGISTER is
	 * in flight (see isRegisteringState), 7 and 8 wait for a retry, 9 is never assigned in the
	 * code shown, and 10 marks recovery.
	 */
	protected final static class StateNames {
		final static String stateName(int state) {
			switch (state) {
			case -1: return "INVALID";
			case 0: return "IDLE";
			case 1: return "REGISTERED";
			case 2: return "PEND_CLEAR";
			case 3: return "PEND_INITIAL";
			case 4: return "PEND_REMOVE";
			case 5: return "PEND_REFRESH";
			case 6: return "PEND_DEREG";
			case 7: return "WAIT_REMOVE";
			case 8: return "WAIT_REFRESH";
			case 9: return "WAIT_DEREG";
			case 10: return "PSD_RECOVER";
			default:
				return "<UNKNOWN>";
			}
		}
	}
	
	/**
	 * Timer types double as indexes into the timers array, so these four values must stay 0 to 3
	 * to match its length and the loop in cancelAllTimers.
	 */
	private static final class TimerNames {
		final static String timerName(int type) {
			switch (type) {
			case 0: return "REFRESH";
			case 1: return "EXPIRES";
			case 2: return "SKEW";
			case 3: return "RETRY";
			default:
				return "<UNKNOWN>";
			}
		}
	}
	
	/**
	 * Starts at -1 (INVALID) so that the constructor's updateState(0) is a real transition;
	 * updateState never notifies the listener when leaving -1.
	 */
	private int state = -1;
	/**
	 * Set by onNormalStop while a request is pending, so handle2xxResponse ends with de-REGISTER
	 * or IDLE instead of continuing. It is cleared by sendClearRegister, sendRegister and
	 * resetRegistration.
	 */
	private boolean stopPending = false;
	/**
	 * Registration interval in seconds. sendRegister reloads it from the store, a 423 Min-Expires
	 * can raise it, setRegisterHeaders writes it into the Expires header or contact parameter, and
	 * the retry policy receives it.
	 */
	private long expires;
	/**
	 * One slot per timer type; a non-null slot means that timer is scheduled. Each task nulls its
	 * own slot when it runs, and hasSkewTimer and hasRetryTimer only test these slots.
	 */
	private TimerTask[] timers = new TimerTask[4];
	/**
	 * The dialog reused for every refresh, remove and de-REGISTER after the first request.
	 * sendRefresh, sendRemoveRegister and sendDeregister refuse to run while it is null, and
	 * resetRegistration terminates and clears it.
	 */
	private SipSession session;
	private SipRegistrationEnabler core;
	private Listener listener3;
	private RetryPolicy timeCalc;
	private boolean registeredNotified = false;
	private ContactKeeper contacts;
	
	/**
	 * onStateChanged only ever receives 2, when registration is first reached, or 3, when it falls
	 * back to IDLE. onFailure carries every other result code, including 1 for success, with at
	 * most one of response or reason non-null.
	 */
	public interface Listener {
		/**
		 * notifies state change by internal transition
		 */
		void onStateChanged(int newState);
		
		/**
		 * notifies registration results, errors and events
		 */
		void onFailure(int errCode, SipResponse response, String errReason);
	}
	
	/**
	 * Remembers which bindings in a 2xx belong to this terminal's own host and port, as learned
	 * from Via by updateContactAddress, so that later requests can expire them explicitly with
	 * addRemovingContacts.
	 */
	private static class ContactKeeper {
		private HashSet<SipAddress> contacts = new HashSet<SipAddress>();
		private String address;
		private int port;
		
		ContactKeeper() {
		}
		void setLocation(String address, int port) {
			this.address = address;
			this.port = port;
		}

		/**
		 * Rebuilds the kept set from the response and does nothing until setLocation has run. A
		 * bound host h on port 5062 keeps only contacts at host h with port 5062; a contact at h
		 * without a port (-1) is skipped.
		 */
		void keepContacts(SipResponse response) {
			if (address == null)
				return;
			contacts.clear();
			HeaderValue[] hvs = response.getHeaders(235274253);
			if (hvs == null || hvs.length == 0) {
				RegisterHandler.getLog().logNotice("keepContacts: no contact header found");
				return;
			}
			for (HeaderValue hv : hvs) {
				// Each value is cast to DelegatingHeader to reach its SipAddress; a value of any
				// other type would throw ClassCastException out of the 2xx handling.
				SipAddress contact = ((DelegatingHeader)hv).getDelegate();
				SipUri su = (SipUri)contact.getUri();
				String address = su.getHost();
				int port = su.getPort();
				boolean match;
				if (this.address.equals(address) && this.port == port) {
					match = true;
				} else {
					match = false;
				}
				if (match) {
					RegisterHandler.getLog().logDebug("keepContacts: keep known contact. addr=[" + contact + "]");
					// A clone is stored because addRemovingContacts later sets expires on the
					// stored objects.
					contacts.add((SipAddress)contact.clone());
				} else {
					RegisterHandler.getLog().logDebug("keepContacts: skip unknown contact. addr=[" + contact + "]");
				}
			}
		}
		/**
		 * Appends every kept contact with expires=0, so the stale bindings are dropped in the same
		 * request. The stored objects are changed in place and stay in the set until the next
		 * keepContacts.
		 */
		void addRemovingContacts(SipRequest request) {
			if (contacts.isEmpty())
				return;
			for (SipAddress contact : contacts) {
				contact.setIntParameter("expires", 0);
				RegisterHandler.getLog().logDebug("add removing contact. location=[" + contact + "]");
				request.addHeaderValue(235274253, new DelegatingHeader(contact));
			}
		}
		String getAddress() {
			return address;
		}
		int getPort() {
			return port;
		}
	}
	
	/**
	 * Runs at half the granted interval. In WAIT_REMOVE it retries the remove; in any other state
	 * it refreshes, first drawing a new random user part when that option is on. The slot is
	 * cleared first so that later cancelTimer calls do not act on a task that has already run.
	 */
	private class RefreshTimer extends TimerTask {

		@Override
		public void run() {
			timers[0] = null;
			if (state == 7) {
				LOG.logDebug("restart recovery");
				sendRemoveRegister();
			} else {
				LOG.logDebug("start refresh");
				if (isRandomUinfoEnabled()) {
					generateRandomUinfo();
				}
				sendRefresh();
			}
		}
	}
	
	/**
	 * Runs when the full interval passes without a successful refresh, because
	 * handleRegisterSuccess restarts it on each success. It reports code 3, then resets and drops
	 * to IDLE, which yields onStateChanged(3) if registration had been announced.
	 */
	private class ExpiryTimer extends TimerTask {
		
		@Override
		public void run() {
			LOG.logDebug("registration expired");
			
			timers[1] = null;
			
			notifyListener(3);
			
			resetRegistration();
			updateState(0);
		}
	}
	
	/**
	 * Has no action of its own. Its non-null slot is the flag hasSkewTimer reads: it gates the
	 * retries in onFailure, handleErrorResponse and RetryTimer, and it lets a received response
	 * cancel the refresh timer.
	 */
	private class SkewTimer extends TimerTask {

		@Override
		public void run() {
			LOG.logDebug("skew timer expired");
			timers[2] = null;
		}
	}
	
	/**
	 * Re-sends the request that failed: a remove in WAIT_REMOVE or a refresh in WAIT_REFRESH.
	 * Nothing is sent unless the skew slot is set. Under the ProfileRegistry profile tested here
	 * with an index above 2, the task stops when the parent's connection state reads 2.
	 */
	private class RetryTimer extends TimerTask {

		@Override
		public void run() {
			LOG.logDebug("retry timer expired");
			timers[3] = null;
			
			int mode = getNetworkMode();
			if (ProfileRegistry.isNcomFmc(mode) && ProfileRegistry.getIndex(mode) > 2) {
				int state;
				try {
					state = getParentStatus().getInt(65540);
					if (state == 2) {
						LOG.logInfo("stop retry task");
						return;
					}
				} catch (Exception e) {
					// A failure to read the connection state is only logged, and the retry goes
					// ahead.
					LOG.logError("getInfInfo: failed to get CONNECTION_STATE", e);
				}
			}

			// Exceptions from the send, such as IllegalStateException when the session is missing,
			// are logged. No further retry is scheduled here.
			if (hasSkewTimer()) {
				try {
					if (state == 7) {
						sendRemoveRegister();
					} else if (state == 8) {
						if (isRandomUinfoEnabled()) {
							generateRandomUinfo();
						}
						sendRefresh();
					} else {
						LOG.logNotice("unexpected internal state. state=[" + StateNames.stateName(state) + "]");
					}
				}
				catch (Exception ex) {
					LOG.logError("retry failed", ex);
				}
			}
		}
	}
	
	/**
	 * updateState(0) runs while state is -1 and before listener3 is assigned, so construction
	 * never calls the listener. The ContactKeeper starts with no location, so keepContacts stays
	 * inert until a Via has been read.
	 */
	public RegisterHandler(SipRegistrationEnabler core, Listener listener, RetryPolicy timeCalc) {
		super("framework.core.regmgr", core, 900);
		updateState(0);
		this.core = core;
		this.listener3 = listener;
		this.timeCalc = timeCalc;
		contacts = new ContactKeeper();
		// EventListener2 turns session send and receive events into listener codes 11 and 12.
		setListener(new EventListener2());
	}

	@Override
	public boolean isAcceptable(SipRequest request) {
		return false;
	}
	
	@Override
	public MethodList getMessageFactory() {
		return null;
	}
	
	/**
	 * Full teardown on request of the base class: timers, service route, random user part and
	 * session are cleared, then the state becomes IDLE.
	 */
	@Override
	protected void clearSubscriptions() {
		resetRegistration();
		updateState(0);
	}
	
	/**
	 * Handles send failures of outgoing messages. Only REGISTER requests are acted on, and the
	 * reaction depends on which pending state the failed request belonged to. A response, or a
	 * failure in any other state, is only logged.
	 */
	@Override
	public void onFailure(int ecode, SipMessage message) {
		String msg = null;
		
		if (message.isRequest() == false) {
			LOG.logInfo("doSendError: unexpected message (response)");
			return;
		}
		
		SipRequest request = (SipRequest)message;
		LOG.logInfo("doSendError: ecode=[" + StatusNames.nameOf(ecode) + "], req=[" + request + "]");
		
		// process only when REGISTER request has been sent
		if (1 == request.getMessageType()) {
			switch (state) {
			// state: PEND_CLEAR?
			// IOError occurred by sending clear-REG
			case 2:
				// fall through
				
			// state: PEND_INITIAL?
			// IOError occurred by sending first REG
			// invoke listener with a fatal error and reset
			case 3:
				// An ecode of -3 maps to fatal code -5, and any other ecode to -2; for example,
				// ecode -3 while in PEND_INITIAL resets to IDLE and reports -5.
				if (ecode == -3)
					handleFatalError(-5);
				else
					handleFatalError(-2);
				break;
				
			// state: PEND_REMOVE?
			// IOError occurred by sending rm-REG
			// invoke listener with an error
			case 4:
				// The refresh timer is cancelled so that only the retry timer re-sends the remove.
				// getRetryDelay returns an absolute time, which startRetryTimer turns into a
				// remaining delay.
				if (hasSkewTimer()) {
					cancelTimer(0);
					startRetryTimer(2, getRetryDelay());
				}

				updateState(7);
				notifyListener(101);
				break;
				
			// state: PEND_REFRESH?
			// IOError occurred by sending re-REG
			// invoke listener with an error
			case 5:
				if (hasSkewTimer()) {
					// Unlike the remove case, the refresh timer keeps running here, and the retry
					// time depends on the failing ecode.
					startRetryTimer(2, getRetryDelayFor(ecode));
				}
				
				updateState(8);
				notifyListenerWithMessage(101, StatusNames.nameOf(ecode));
				break;
				
			// state: PEND_DEREG?
			// IOError occurred by sending de-REG
			// invoke listener with a fatal error and reset
			case 6:
				handleFatalError(-2);
				break;
				
			default:
				msg = "Unexpected state. state=[" + state + "]";
				LOG.logDebug(msg);
				return;
			}
		}
		else {
			msg = "Unexpected request. method=[" + SipMethod.methodName(request.getMessageType()) + "]";
			LOG.logDebug(msg);
		}
	}

	/**
	 * Stops at once without waiting for any response. From REGISTERED it sends de-REGISTER and
	 * resets without awaiting the answer; if that send fails, the reset is skipped and the state
	 * stays WAIT_REFRESH, as sendDeregister leaves it. Every pending or waiting state is reset
	 * straight to IDLE.
	 */
	protected void onQuickStop() {
		
		switch (state) {
		// state: INVALID
		case -1:
			// fall through
			
		// state: IDLE?
		case 0:
			LOG.logDebug("quick stop is ignored. state=[" + StateNames.stateName(state) + "]");
			break;
			
		// state: REGISTERED?
		// stop it immediately
		case 1:
			try {
				sendDeregister();
				resetRegistration();
				updateState(0);
			}
			catch (IOException ex) {
				LOG.logNotice("failed to send de-REGISTER");
			}
			break;
			
		// state: PEND_CLEAR
		case 2:
			// fall through

		// state: PEND_INITIAL?
		case 3:
			// fall through
			
		// state: PEND_REMOVE?
		case 4:
			// fall through
			
		// state: PEND_REFRESH?
		case 5:
			// fall through
			
		// state: PEND_DEREG?
		case 6:
			// fall through
			
		// state: WAIT_REMOVE?
		case 7:
			// fall through
			
		// state: WAIT_REFRESH?
		case 8:
			// fall through
			
		// state: WAIT_DEREG
		case 9:
			resetRegistration();
			updateState(0);
			break;
			
		// state: PSD_RECOVER
		default:
			// PSD_RECOVER (10) and any unlisted value land here and are only logged.
			LOG.logTrace("unknown state. state=[" + StateNames.stateName(state) + "]");
			break;
		}
	}
	
	/**
	 * Re-registers after connectivity returns. INVALID, IDLE, PEND_DEREG and WAIT_DEREG ignore the
	 * call, and PEND_CLEAR and PEND_INITIAL return too. REGISTERED refreshes directly, while
	 * pending or waiting refresh and remove states first move to PSD_RECOVER (10), a state both
	 * sendRefresh and sendRemoveRegister accept.
	 */
	protected void onRecover() throws IOException {
		
		switch (state) {
		// state: INVALID
		case -1:
			// fall through
			
		// state: IDLE
		case 0:
			// fall through
			
		// state: PEND_DEREG
		case 6:
			// fall through
			
		// state: WAIT_DEREG
		case 9:
			LOG.logDebug("recover is ignored. state=[" + StateNames.stateName(state) + "]");
			return;
			
		// state: REGISTERED
		case 1:
			break;
			
		// state: PEND_CLEAR
		case 2:
			// fall through
			
		// state: PEND_INITIAL
		case 3:
			LOG.logTrace("CoreEnabler should stop/start RegHandler to recover. state=[" + StateNames.stateName(state) + "]");
			return;
			
		// state: PEND_REMOVE
		case 4:
			// fall through
			
		// state: PEND_REFRESH
		case 5:
			// fall through

		// state: WAIT_REMOVE
		case 7:
			// fall through
			
		// state: WAIT_REFRESH
		case 8:
			updateState(10);
			break;

		// state: PSD_RECOVER
		default:
			LOG.logTrace("unknown state. state=[" + StateNames.stateName(state) + "]");
			return;
		}
			
		// 外向けにスロー
		try {
			// refreshRegistration already absorbs IllegalStateException, so only an IOException
			// can reach this catch; it is logged and rethrown to the caller.
			refreshRegistration();
		}
		catch (IOException ex) {
			LOG.logError("failed to recover. state=[" + StateNames.stateName(state) + "]", ex);
			throw ex;
		}
	}
	
	/**
	 * Forces an immediate refresh. sendRefresh accepts only REGISTERED, PEND_REMOVE, WAIT_REFRESH
	 * and PSD_RECOVER; from any other state it throws, and the request is logged and dropped.
	 */
	protected void onRefresh() {
		try {
			if (isRandomUinfoEnabled()) {
				generateRandomUinfo();
			}
			sendRefresh();
		}
		catch (IllegalStateException ex) {
			LOG.logError("refresh request is ignored", ex);
		}
	}
	
	/**
	 * Reports whether a retry was actually pending, so a caller can tell if it cancelled anything.
	 */
	boolean cancelRetryTimer() {
		if (timers[3] == null) {
			return false;
		}
		else {
			cancelTimer(3);
			return true;
		}
	}
	
	/**
	 * Valid only from IDLE. With the binding option on, it first sends a wildcard clear
	 * (PEND_CLEAR), and the 2xx to that clear triggers the initial REGISTER; otherwise it
	 * registers at once (PEND_INITIAL). The random user part is drawn before either, so the
	 * initial Contact carries it.
	 */
	protected void onStart() throws IOException {
		if (state != 0) {
			String msg = "illegal state. state=[" + StateNames.stateName(state) + "]";
			LOG.logNotice(msg);
			throw new IllegalStateException(msg);
		}

		if (isRandomUinfoEnabled()) {
			generateRandomUinfo();
		}
		
		if (isBindingEnabled()) {
			sendClearRegister();
		}
		else {
			sendRegister();
		}
	}
	
	/**
	 * Graceful stop. REGISTERED sends de-REGISTER and waits for its 2xx. A PEND state only sets
	 * stopPending, and handle2xxResponse completes the stop. The waiting states have nothing in
	 * flight, so they reset at once. An IOException from sendDeregister propagates to the caller.
	 */
	protected void onNormalStop() throws IOException {
		switch (state) {
		// state: INVALID
		case -1:
			// fall through
			
		// state: IDLE
		case 0:
			// fall through
			
		// state: PEND_DEREG
		case 6:
			// fall through
			
		// state: WAIT_DEREG
		case 9:
			LOG.logDebug("normal stop is ignored. state=[" + StateNames.stateName(state) + "]");
			break;
			
		// state: REGISTERED
		case 1:
			sendDeregister();
			break;
			
		// state: PEND_CLEAR
		case 2:
			// fall through
			
		// state: PEND_INITIAL
		case 3:
			// fall through
			
		// state: PEND_REMOVE
		case 4:
			// fall through
			
		// state: PEND_REFRESH
		case 5:
			// handled when the pending response arrives
			stopPending = true;
			break;
			
		// state: WAIT_REMOVE
		case 7:
			// fall through

		// state: WAIT_REFRESH
		case 8:
			resetRegistration();
			updateState(0);
			break;
			
		default:
			LOG.logTrace("unknown state. state=[" + StateNames.stateName(state) + "]");
			break;
		}
	}
	
	/**
	 * Always throws, because this handler only acts as a REGISTER client; onInvalidRequest below
	 * behaves the same way.
	 */
	@Override
	public void onValidRequest(SipRequest request) throws ConnectorException2 {
		throw new ConnectorException2("RegisterHandler never receives requests");
	}

	SipSession getSession() {
		return session;
	}
	
	@Override
	public void onInvalidRequest(SipRequest request) throws ConnectorException2 {
		throw new ConnectorException2("RegisterHandler never receives requests");
	}

	/**
	 * When reg-id is enabled, error events of subtype TXN_TERMINATED are dropped here and never
	 * reach the event listeners; every other event goes to the default dispatch.
	 */
	@Override
	public void dispatchEvent(SipEvent event) {
		if (isRegIdEnabled()
		&&	SipEvent.EventType.Error == event.getEventType()
		&&	SipEvent.ErrorSubType.TXN_TERMINATED == (SipEvent.ErrorSubType)event.getSubType()) {
			return;
		}
		
		// default event dispatch (to event listeners)
		super.dispatchEvent(event);
	}
	
	/**
	 * Synchronized on the handler, like the send methods, so a response is handled fully before
	 * another send on this object starts. Provisional REGISTER responses are dropped. Any
	 * exception from a handler is caught and logged, and the state stays as the handler left it.
	 */
	@Override
	public synchronized void onResponse(SipResponse response) {
		LOG.logDebug("doResponse,res=[" + response + "]");
		
		int code = response.getStatusCode();
		if (code < 200 && response.isRegister()) {
			return;
		}
		
		if (isRportEnabled()) {
			// The Via is read before dispatch, so the contact location is current when the 2xx
			// path calls keepContacts and parseExpires.
			updateContactAddress(response);
		}
		
		try {
			// A response to any other method throws here and lands in the catch below, so it is
			// only logged.
			if (1 != response.getMessageType()) {
				String msg = "unexpected response. method=[" + response.getMessageType() + "]";
				LOG.logNotice(msg);
				throw new ConnectorException2(msg);
			}
	
			// 2xx: success
			if (code >= 200 && code < 300) {
				if (state != 2) {
					// A 2xx to the clear request is not passed to the retry policy; every other
					// 2xx is, with the arguments 0 and -1.
					timeCalc.onRegistrationResult(0, -1);
				}
				handle2xxResponse(response);
			}
			// 401, 407 : authenticate
			else if (code == 401 || code == 407) {
				handleUnauthorized(response);
			}
			// 423: short expires value
			else if (code == 423) {
				handleMinExpiresResponse(response);
			}
	    
			else {
				handleErrorResponse(response);
			}
		}
		catch (Exception ex) {
			LOG.logError("Failed to process response", ex);
		}
	}
	
	/**
	 * Steps on a successful initial REGISTER or refresh. With random user parts on, the interval
	 * comes from the matching Contact, and parseExpires is the fallback for -1. All timers are
	 * restarted: refresh at halfInterval, expiry at the full interval, and the skew window at
	 * remainingTime when that is positive. REGISTERED is set last, after the identities are
	 * stored.
	 */
	private void handleRegisterSuccess(SipResponse response) {
		refreshServiceRoute(response);
		contacts.keepContacts(response);
		
		// ランダム uinfo を使う場合は、Contact からの取得を優先
		long secs;
		if (isRandomUinfoEnabled()) {
			secs = parseRegisteringContactExpires(response);
		}
		else {
			secs = -1;
		}

		// 取得できなければ Expires から取得する
		if (secs == -1) {
			secs = parseExpires(response);
		}
		cancelAllTimers();
		
		startTimer(0, timeCalc.halfInterval(secs));
		startTimer(1, secs);
		// The parent value is divided by 1000 and truncated, so it is read as milliseconds; 1500
		// becomes 1 second and 999 becomes 0.
		long skewSec = getParentStatus().getIntFor("framework", 65539) / 1000;
		long start = timeCalc.remainingTime(skewSec, secs);
		if (start > 0) {
			startTimer(2, start);
		} else {
			LOG.logInfo("expires value is too short to start skew timer.");
		}
		
		handleAssociatedUris(response);

		updateState(1);
	}
	
	/**
	 * No credentials are computed here. The registration is reset and the listener gets -4
	 * together with the response.
	 */
	private void handleUnauthorized(SipResponse response) {
		LOG.logNotice("doUnauthorizedResp,res=[" + response + "]");
		resetRegistration();
		updateState(0);

		notifyListenerWithResponse(-4, response);
	}
	
	/**
	 * If Min-Expires is larger than the current interval, the interval is raised and a refresh is
	 * sent at once; for example, expires 600 with Min-Expires 3600 re-sends with 3600. An equal or
	 * smaller value, or an unreadable header, is fatal (-3).
	 */
	private void handleMinExpiresResponse(SipResponse response) {
		
		long minExpires;
		try {
			minExpires = response.getLongHeader(17301538);
			LOG.logDebug("Min-Expires header value=[" + minExpires + "]");
		}
		catch (ConnectorException2 p) {
			LOG.logTrace("failed to parse Min-Expires header");
			handleFatalErrorResponse(response);
			return;
		}
		
		if (minExpires > expires) {
			LOG.logTrace("overrides expires value. current=[" + expires + "], min-expires=[" + minExpires + "]");
			// 再登録要求
			expires = minExpires;
			try {
				// WAIT_REFRESH is set first because sendRefresh rejects the PEND_INITIAL and
				// PEND_REFRESH states; a missing session still throws and is only logged.
				updateState(8);
				sendRefresh();
			} catch (IllegalStateException ex) {
				// ここには到達できないはず...
				LOG.logException("assertion error. sendRefreshRegister should accept WAIT_REFRESH", ex);
			}
		} else {
			LOG.logTrace("illegal Min-Expires header. expires=[" + expires + "], min-expires=[" + minExpires + "]");
			handleFatalErrorResponse(response);
		}
	}
	
	/**
	 * Both fatal paths reset fully and reach IDLE before notifying, so the listener never sees a
	 * half-torn-down registration.
	 */
	private void handleFatalErrorResponse(SipResponse response) {
		LOG.logNotice("doFatalErrorResponse,res=[" + response + "]");
		resetRegistration();
		updateState(0);
		notifyListenerWithResponse(-3, response);
	}
	
	private void handleFatalError(int errCode) {
		LOG.logNotice("doFatalError");
		resetRegistration();
		updateState(0);
		notifyListener(errCode);
	}
	
	/**
	 * Only a failed refresh (PEND_REFRESH) can be retried; failures of every other request are
	 * fatal. With a skew window active, a reject code with a positive Retry-After waits that long.
	 * A code the policy allows moves to WAIT_REFRESH, and a retry timer is set only when the skew
	 * window is active; otherwise the refresh or expiry timer decides what follows.
	 */
	private void handleErrorResponse(SipResponse response) {
		LOG.logNotice("doErrorResponse,res=[" + response + "]");
		
		if (state == 5) {
			int code = response.getStatusCode();
			if (hasSkewTimer()) {
				RetryAfterHeader retryAfter = (RetryAfterHeader)response.getFirstHeader(65605);
				if (retryAfter != null
				&&	timeCalc.isRejectCode(code)) {
					long secs = retryAfter.getDeltaSeconds();
					if (secs > 0) {
						startRetryTimer(1, getDelayUntil(secs));
						updateState(8);
						return;
					}
				}
			}
			
			if (timeCalc.isRetryAllowed(code)) {
				if (hasSkewTimer()) {
					startRetryTimer(2, getRetryDelay());
				}
				updateState(8);
				return;
			}
		}
		
		handleFatalErrorResponse(response);
	}
	
	/**
	 * Cancels any earlier task of the same type first, so a slot never holds two live tasks. The
	 * retry type is refused here because startRetryTimer works with absolute times instead of
	 * seconds.
	 */
	private void startTimer(int type, long secs) {
		cancelTimer(type);
		switch (type) {
		case 1:
			timers[type] = new ExpiryTimer();
			break;
		case 0:
			timers[type] = new RefreshTimer();
			break;
		case 2:
			timers[type] = new SkewTimer();
			break;
		case 3:
			LOG.logTrace("unexpected timer task. use startRetryTimer");
			return;
		default:
			LOG.logTrace("unknown timer task. type=[" + TimerNames.timerName(type) + "]");
			return;
		}
		
		LOG.logInfo("start timer. type=[" + TimerNames.timerName(type) + "], secs=[" + secs + "]");
		// Seconds become milliseconds; for example, a half interval of 1800 schedules the task
		// after 1,800,000 ms.
		getParentStatus().scheduleTimerTaskWithOption(timers[type], secs * 1000, true);
	}

	/**
	 * etime is an absolute wall-clock time in milliseconds, and only the remainder is scheduled;
	 * etime = now + 30000 schedules after 30000 ms. A time already passed schedules nothing and
	 * leaves any existing retry timer in place. mode appears only in logs.
	 */
	private void startRetryTimer(int mode, long etime) {
		long ctime = System.currentTimeMillis();
		if (etime > ctime) {
			cancelTimer(3);
			timers[3] = new RetryTimer();
			long msecs = etime - ctime;
			LOG.logInfo("start retry timer. mode=[" + mode + "], msec=[" + msecs + "]");
			getParentStatus().scheduleTimerTaskWithOption(timers[3], msecs, true);
		} else {
			LOG.logNotice("failed to start retry timer. mode=["
						+ mode + "], rtime=[" + etime + "], ctime=[" + ctime + "]");
		}
	}
	
	private void cancelTimer(int type) {
		if (timers[type] != null) {
			LOG.logInfo("cancel timer. type=[" + TimerNames.timerName(type) + "]");
			getParentStatus().cancelTimerTask(timers[type]);
			timers[type] = null;
		}
	}

	private void cancelAllTimers() {
		for (int type = 0; type < 4; type++) {
			cancelTimer(type);
		}
	}
	
	/**
	 * Copies the SipAddress of each parsed entry of the response's service route field into a list
	 * for sendMessages. An absent or empty field sends null, as resetRegistration does.
	 */
	private void refreshServiceRoute(SipResponse response) {
		LOG.logFatal("refreshing service route");
		
		HeaderField hfield = response.getHeader(201785420);
		setServiceRoute(hfield);
	}
	
	private void setServiceRoute(HeaderField serviceRoute) {
		if (serviceRoute == null || serviceRoute.isEmpty()) {
			LOG.logFatal("setting service-route=[null]");
			sendMessages(null);
			return;
		}
		
		ArrayList<SipAddress> serviceRouteAddresses = new ArrayList<SipAddress>();
		
		for (int i = 0; i < serviceRoute.size2(); i++) {
			SipAddress sipAddress = ((DelegatingHeader)serviceRoute.getParsed(i)).getDelegate();
			serviceRouteAddresses.add(sipAddress);
		}
		
		LOG.logFatal("setting service-route=[" + serviceRouteAddresses + "]");
		
		sendMessages(serviceRouteAddresses);
	}
	
	/**
	 * Updates the identity list the parent holds under 393217, changing it in place. If
	 * P-Associated-URIs are present, the list is replaced by clones of their URIs. If none are
	 * present, a store value of 0 puts the configured public URI in their place, and any other
	 * value leaves the list alone. The first entry, or null, is then published as the identity.
	 */
	private void handleAssociatedUris(SipResponse response) {
		CoreConfig config = (CoreConfig)core.getStore();

		try {
			@SuppressWarnings("unchecked")
			ArrayList<AudioRoute> puids = (ArrayList<AudioRoute>)getParentStatus().getObject(393217);
			
			// P-Associated-URIs ヘッダがある場合は、その値を複製して設定する
			HeaderValue[] hvs = response.getHeaders(201785384);
			if (hvs != null && hvs.length > 0) {
				puids.clear();
				for (HeaderValue hv : hvs) {
					SipAddress sa = ((DelegatingHeader)hv).getDelegate();
					AudioRoute puid = (AudioRoute)sa.getUri();
					puid = (AudioRoute)puid.clone();
					LOG.logInfo("adding PUID=[" + puid + "]");
					puids.add(puid);
				}
			}
			// P-Associated-URIs ヘッダが含まれない場合の処理
			else {
				if (config.getInt(65537) == 0) {
					LOG.logDebug("P-Associated-URIs are NOT found in the response. Disclose PUBLIC_UID.");
					
					if (puids == null) {
						LOG.logTrace("P-Associated-URIs is null.");
						return;
					}
					
					puids.clear();
					puids.add(config.getUri(327681));
				}
				else {
					LOG.logNotice("P-Associated-URIs are NOT found in the response. No P-A-URIs are set");
				}
			}
			
			// first assoc-uri is identity
			try {
				if (puids.size() > 0) {
					getParentStatus().setPayload(327681, puids.get(0));
				} else {
					getParentStatus().setPayload(327681, null);
				}
			} catch (FrameworkException e) {
				LOG.logError("unexpected config exception", e);
			}
		} catch (BusException e) {
			LOG.logError("unexpected bus exception", e);
		}
	}
	
	/**
	 * For the ProfileRegistry profile tested first, a flag is set in the parent status; the
	 * X-Registered-Mode check only decides what is logged. The switch then continues the sequence
	 * according to which request this 2xx answers.
	 */
	private void handle2xxResponse(SipResponse response) {
		
		if (ProfileRegistry.isDocomoPbx(getNetworkMode())) {
			if (hasRegisteredModeHeader(response)) {
				LOG.logInfo("X-Registered-Mode header found");
			}
			else {
				LOG.logDebug("X-Registered-Mode header not found");
			}

			try {
				getParentStatus().setFlag(131076, true);
			}
			catch (Exception ex) {
				LOG.logError("failed to update SharedInfo.B_CARRIER_PBX", ex);
			}
		}
		
		switch (state) {
		// state: PEND_CLEAR?
		case 2:
			// stopped immediately?
			if (stopPending) {
				// The clear succeeded but a stop is pending: no REGISTER follows, and code 2
				// reports the stop.
				updateState(0);
				notifyListener(2);
			}
			else {
				try {
					// The initial REGISTER reuses the session created by the clear, so both
					// requests share one dialog.
					sendRegister();
				}
				catch (Exception ex) {
					LOG.logException("failed to parse 2xx response.", ex);
					updateState(0);
					notifyListener(-100);
				}
			}
			break;
			
		// state: PEND_INITIAL?
		case 3:
			// stopped immediately?
			if (stopPending) {
				try{
					// send de-REG
					updateState(1);
					sendDeregister();
				}
				catch(IOException ex){
					LOG.logError("failed to send de-REGISTER.", ex);
					updateState(0);
					notifyListener(2);
				}
			}
			else {
				try {
					handleRegisterSuccess(response);
					notifyListener(1);
				}
				catch (Exception ex) {
					LOG.logException("failed to parse initial 2xx response.", ex);
					updateState(0);
					notifyListener(-100);
				}
			}
			break;
			
		// state: PEND_REMOVE?
		case 4:
			if (stopPending) {
				updateState(0);
				notifyListener(2);
				resetRegistration();
			} else {
				try {
					if (isRandomUinfoEnabled()) {
						generateRandomUinfo();
					}
					// A successful remove is followed by a refresh that re-adds this terminal's
					// binding. If that throws, the remove path is retried from WAIT_REMOVE.
					sendRefresh();
				} catch(Exception ex) {
					LOG.logException("failed to parse removing 2xx response.", ex);
					if (hasSkewTimer()) {
						cancelTimer(0);
						startRetryTimer(2, getRetryDelay());
					}
					updateState(7);
					notifyListener(101);
				}
			}
			break;
			
		// state: PEND_REFRESH
		case 5:
			if(!stopPending){
				try {
					handleRegisterSuccess(response);
					notifyListener(1);
				}
				catch (Exception ex) {
					LOG.logException("failed to parse refreshing 2xx response.", ex);

					// A 2xx whose processing fails is treated like a failed refresh: a retry is
					// scheduled when the skew window is active, and the state becomes
					// WAIT_REFRESH.
					if (hasSkewTimer()) {
						startRetryTimer(2, getRetryDelay());
					}

					updateState(8);
				}
			}else{
				try{
					// send de-REG
					updateState(1);
					sendDeregister();
				}
				catch(IOException ex){
					LOG.logError("failed to send re-REGISTER.", ex);
					updateState(0);
					notifyListener(2);
				}
			}
			break;
			
		// state: PEND_DEREG
		case 6:
			// de-REGISTER confirmed. IDLE is set first, then code 2 is reported, then the timers,
			// route and session are torn down.
			updateState(0);
			notifyListener(2);
			resetRegistration();
			break;
			
		default:
			LOG.logNotice("unexpected internal state. state=[" + StateNames.stateName(state) + "]");
		}
	}

	/**
	 * Common teardown. It does not change the state, so every caller follows it with
	 * updateState(0). Clearing stopPending here stops an old stop request from affecting the next
	 * start.
	 */
	private void resetRegistration() {
		stopPending = false;
		cancelAllTimers();
		setServiceRoute(null);
		try {
			// With the stored random user part cleared, parseRegisteringContactExpires returns -1
			// until generateRandomUinfo draws a new one.
			getParentStatus().setString(196616, null);
		}
		catch (Exception ex) {
			LOG.logCritical("failed to clear random uinfo", ex);
		}
		
		// Terminating and clearing the session makes the next start open a fresh dialog; the
		// refresh, remove and de-REGISTER senders refuse to run until one exists.
		if (session != null) {
			session.terminate();
			session = null;
		}
	}
	
	/**
	 * Learns the public location from the first Via. With neither received nor rport set, the Via
	 * host and port are stored. Otherwise received (or the Via host) is stored with rport as the
	 * port, or -1 when rport is empty or not a number, and the transport is told. For example,
	 * rport=5070 with no received stores the Via host with port 5070 and passes null as the
	 * address.
	 */
	private void updateContactAddress(SipResponse response) {
		
		HeaderField vhf = response.getHeader(100728920);
		if (vhf == null || vhf.size2() == 0) {
			// Via ヘッダが不正。既存の処理に流す
			return;
		}
		
		RawMessage vh = (RawMessage)vhf.getParsed(0);
		
		String host = vh.getHost();
		int port = vh.getPort();
		String received = vh.getReceived();
		String rport = vh.getParameter("rport");
		
		if (received != null) {
			received = received.trim();
		}
		
		if (rport != null) {
			rport = rport.trim();
		}
		
		// Via の received, rport パラメータのどちらにも値がない場合は、
		// host:port で登録
		if ((received == null || received.length() == 0)
		&&	(rport == null || rport.length() == 0)) {
			LogSink log = LOG;
			if (log.isErrorEnabled()) {
				log.logFatal("this terminal has a global contact address,host=["
							+ host + "],port=[" + port + "],connector=["
							+ response.getConnection() + "]");
			}
			contacts.setLocation(host, port);
			return;
		}
		
		LogSink log = LOG;
		if (log.isErrorEnabled()) {
			log.logFatal("contact address will be replaced on using the connector,received=["
					+ received + "],rport=[" + rport + "],connector=["
					+ response.getConnection() + "]");
		}
		
		int p;
		if (rport != null) {
			try {
				p = Integer.parseInt(rport);
			}
			catch (NumberFormatException ex) {
				LOG.logError("failed to parse rport parameter in Via header. rport=[" + rport + "]", ex);
				p = -1;
			}
		}
		else {
			p = -1;
		}
		
		if (received != null && received.length() != 0) {
			contacts.setLocation(received, p);
		} else {
			contacts.setLocation(host, p);
			received = null;
		}
		core.getTransport().addListener(response.getConnection(), received, p);
	}
	
	/**
	 * Among Contacts whose user part equals the current random user part, takes the largest
	 * expires parameter, the later entry winning ties, and publishes that URI under 327683. For
	 * example, matches with 600 and 3600 return 3600. It returns -1 when there is no user part, no
	 * contact, no match, or the best match lacks expires.
	 */
	private long parseRegisteringContactExpires(SipResponse response) {
		long secs = -1;
		try {
			String uinfo = (String)getParentStatus().getString(196616);
			if (uinfo == null || uinfo.length() == 0) {
				LOG.logNotice("parseRegisteringContact: no random usrinfo");
				return secs;
			}
			HeaderValue[] hvs = response.getHeaders(235274253);
			if (hvs == null || hvs.length == 0) {
				LOG.logNotice("parseRegisteringContact: no contact header found");
				return secs;
			}

			SipUri matchingUri = null;
			for (HeaderValue hv : hvs) {
				SipAddress contact = ((DelegatingHeader)hv).getDelegate();
				long expires = contact.getIntParameter("expires", -1);
				SipUri su = (SipUri)contact.getUri();
				if (!uinfo.equals(su.getUser())) {
					continue;
				}
				if (expires >= secs) {
					secs = expires;
					matchingUri = su;
				}
			}

			if (matchingUri != null) {
				LOG.logDebug("parseRegisteringContact: uri=["
						+ matchingUri + "], expires=[" + secs + "]");
				getParentStatus().setPayload(327683, matchingUri);
			} else {
				LOG.logNotice(
						"parseRegisteringContact: no matching contacts are found. uinfo=["
						+ uinfo + "]");
			}
		} catch (FrameworkException e) {
			LOG.logException("unexpected config exception", e);
		} catch (BusException e) {
			LOG.logException("unexpected bus error", e);
		}
		return secs;
	}
	
	/**
	 * The host must be equal. Under the profile tested here with an index above 2, a URI with no
	 * port (-1) also matches local port 5060 if not secure, or 5061 if secure; for example, local
	 * 5061 matches a secure URI without a port but not a plain one.
	 */
	private boolean isMatchingContact(String address, int port, SipUri su) {
		String adr = su.getHost();
		int p = su.getPort();
		boolean match;
		int mode = getNetworkMode();
		boolean extended = ProfileRegistry.isNcomFmc(mode);
		if (extended && ProfileRegistry.getIndex(mode) > 2) {
			// ポート省略時は既定ポート (5060/5061) と一致とみなす
			if (adr.equals(address)
			&&	(p == port
				 ||
				(port == 5060 && p == -1 && su.isSecure() == false)
				 ||
				(port == 5061 && p == -1 && su.isSecure() == true))) {
				match = true;
			} else {
				match = false;
			}
		} else {
			if (adr.equals(address) && p == port) {
				match = true;
			} else {
				match = false;
			}
		}
		
		return match;
	}
	
	/**
	 * Expires を取得するメソッド
	 */
	private long parseExpires(SipResponse response) {
		// Starts from the Expires header, or 0 if it is absent. The first positive expires
		// parameter on a matching Contact replaces it; for example, Expires 3600 with a matching
		// contact at expires=1200 gives 1200. A result of 0 or less falls back to the store value.
		// It returns -1 only when the parent status cannot be read.
		int local_port;
		String local_addr;
		int port;
		String address;
		LogSink log;
		
		try{
	        local_addr = (String)getParentStatus().getString(196612);
	        local_port = (int)getParentStatus().getInt(65538);
	        if (isRportEnabled()) {
	        	address = contacts.getAddress();
	        	port = contacts.getPort();
	        } else {
	        	address = null;
	        	port = -1;
	        }
	        
	        log = LOG;
	        if (log.isErrorEnabled()) {
	        	log.logFatal("parseExpires: local=[" + local_addr + ":" + local_port
	            			+ "], received=[" + address + ":" + port + "]");
	        }
		} catch (BusException e) {
			LOG.logException("unexpected bus error", e);
			return -1;
		}
	        
        long expires = 0;
        
		{
	    	try {
	    		expires = response.getLongHeader(17301528);
	            log.logFatal("Expires header value=[" + expires + "]");
	        }
	        catch (ConnectorException2 x) {
	        	LOG.logFatal("Expires header not found");
	        	// sip message error
	        }
	    	
	    	// パラメータから取得
            HeaderValue[] hvs = response.getHeaders(235274253);
            int len = (hvs == null) ? 0 : hvs.length;
            for (int i = 0; i < len; i++) {
            	DelegatingHeader contact = (DelegatingHeader)hvs[i];
                SipAddress sa = contact.getDelegate();
            	AudioRoute uri = sa.getUri();
            	
                if(uri.isSipUri()) {
                	SipUri su = (SipUri)uri;
                	String addr = su.getHost();
                	int p = su.getPort();
                	
                    // これにマッチする contact ヘッダがあれば取り出す
	                if(isMatchingContact(local_addr, local_port, su) || addr.equals(address) && p == port) {
	                    try {
	    	            	long sad = sa.getIntParameter("expires", -1);
	    	            	if (sad > 0) {
	    	            		expires = sad;
	    	            		LOG.logFatal("found expires param value=[" + expires + "], address=["
	    	            					+ addr + ":" + p + "]");
	    	            		break;
	    	            	}
						}
	                    catch (Exception ignoreone) {
	                    	LOG.logError("failed to parse expires param",ignoreone);
	                    }
	                }
	                else{
	                	LOG.logFatal("skip expires param. address=["+addr+":"+p+"]");
	                }
                }// end of if(uri.isSipUri())
            } // end of for
	        
	        // A value of 0 or less falls back to the configured default.
	        if(expires <= 0){
	        	log.logTrace("failed to retrieve expires value. use default value.");
	        	expires = core.getStore().getInt(65539);
	        }
		}
        return expires;
	}
	
	/**
	 * Always starts a new dialog: the session reference is replaced by the new request's
	 * transaction. Mode 3 makes the request a wildcard Contact with Expires 0, and the state
	 * becomes PEND_CLEAR only after a successful send.
	 */
	private synchronized void sendClearRegister() throws IOException {
        session = null;
        
        stopPending = false;
        
        SipAddress addr = new SipAddress(null, core.getStore().getUri(327681));

        SipRequest request = createRequest(
        		1,
        		getParentStatus().getPayloadFor("framework", 327681),
        		addr, addr);
        
        setSession(request.getTransaction());
        
		setRegisterHeaders(request, 3);
		request.send();
        updateState(2);
	}
	
	/**
	 * Reloads the interval from the store on every call, replacing any value raised by a 423. It
	 * reuses the session left by a clear, and otherwise creates one from this request. The state
	 * becomes PEND_INITIAL only after the send.
	 */
	private synchronized void sendRegister() throws IOException {
        stopPending = false;

        SipAddress addr;
        SipRequest request;
        
        expires = core.getStore().getInt(65539);
        
        if (session == null) {
            addr = new SipAddress(null, core.getStore().getUri(327681));
            
            request = createRequest(1,
            		getParentStatus().getPayloadFor("framework", 327681),
                    addr, addr);
            
            // join session
            setSession(request.getTransaction());
        }
        else  {
        	request = session.createRequest(1);
        }

		setRegisterHeaders(request, 0);
		request.send();
        updateState(3);
	}
	
	/**
	 * Sends a mode 1 refresh on the existing session. Under the profile tested below, code 101 is
	 * reported before the send. A send IOException does not propagate: the refresh timer is
	 * cancelled, a retry is timed with the delay for -3 when the skew window is active, and the
	 * state becomes WAIT_REFRESH with code 101.
	 */
	private synchronized void sendRefresh() {
		if (state != 1
		&&	state != 8
		&&	state != 4
		&&	state != 10) {
			String msg = "illegal state. state=[" + StateNames.stateName(state) + "]";
			LOG.logNotice(msg);
			throw new IllegalStateException(msg);
		}
		
		if (session == null) {
			LOG.logTrace("missing SIP session");
			throw new IllegalStateException("missing SIP session");
		}

		SipRequest request = session.createRequest(1);

		setRegisterHeaders(request, 1);

		try {
			int mode = getNetworkMode();
			if (ProfileRegistry.isNcomFmc(mode) && ProfileRegistry.getIndex(mode) > 2) {
				notifyListenerWithMessage(101, StatusNames.nameOf(0));
			}
			request.send();
			updateState(5);
		} catch (IOException ex) {
			LOG.logError("failed to send re-REG", ex);
			if (hasSkewTimer()) {
				cancelTimer(0);
				startRetryTimer(2, getRetryDelayFor(-3));
			}
			
			updateState(8);
			notifyListenerWithMessage(101, StatusNames.nameOf(-3));
		}
	}

	/**
	 * Wildcard removal of all bindings (mode 3) on the existing session, allowed only from
	 * REGISTERED, WAIT_REMOVE or PSD_RECOVER. Its 2xx leads to a refresh that registers again. A
	 * send failure schedules a retry when the skew window is active and reports 101.
	 */
	private synchronized void sendRemoveRegister() {
		if (state != 1
		&&	state != 7
		&&	state != 10) {
			String msg = "illegal state. state=[" + StateNames.stateName(state) + "]";
			LOG.logNotice(msg);
			throw new IllegalStateException(msg);
		}

		if (session == null) {
			LOG.logTrace("missing SIP session");
			throw new IllegalStateException("missing SIP session");
		}
		
		SipRequest request = session.createRequest(1);

		setRegisterHeaders(request, 3);

		try {
			request.send();
			updateState(4);
		}
		catch (IOException ex) {
			LOG.logError("failed to send rm-REG", ex);
			if (hasSkewTimer()) {
				cancelTimer(0);
				startRetryTimer(2, getRetryDelay());
			}

			updateState(7);
			notifyListener(101);
		}
	}

	/**
	 * Has no state check of its own. Mode 2 sends expires 0 for this contact, or a wildcard when
	 * the binding option is on. On a send failure the state becomes WAIT_REFRESH before the
	 * IOException is rethrown.
	 */
	private synchronized void sendDeregister() throws IOException {
		if (session == null) {
			LOG.logTrace("missin SIP session");
			throw new IOException("missing SIP session");
		}

		SipRequest request = session.createRequest(1);
		
		setRegisterHeaders(request, 2);
		
		try {
			request.send();
			updateState(6);
		}
		catch (IOException ex) {
			updateState(8);
			throw ex;
		}
	}
	
	/**
	 * When isParamEnabledBinding holds, it removes first and refreshes on the 2xx; otherwise it
	 * refreshes directly with a newly drawn random user part. An illegal state is logged and
	 * ignored.
	 */
	private void refreshRegistration() throws IOException {
		try {
			if (isParamEnabledBinding()) {
				sendRemoveRegister();
			}
			else {
				if (isRandomUinfoEnabled()) {
					generateRandomUinfo();
				}
				sendRefresh();
			}
		}
		catch (IllegalStateException ex) {
			LOG.logError("refresh request is ignored", ex);
		}
	}
	
	/**
	 * Edits the request's first Contact in place. Modes 0 to 2 take the random user part when that
	 * option is on. The methods parameter is added only when no Allow header is used, feature
	 * parameters only under the IMS profile, and expires only when no Expires header is used.
	 * reg-id=1 is added whenever reg-id is enabled.
	 */
	private void setContactHeaderParams(SipRequest request, int mode) {
		SipAddress contact = ((DelegatingHeader)request.getFirstHeader(235274253)).getDelegate();
		
		if ((mode == 0
		||	 mode == 1
		||	 mode == 2)
		&&	isRandomUinfoEnabled()) {

			String uinfo = null;
			try {
				uinfo = (String)getParentStatus().getString(196616);
				((SipUri)contact.getUri()).setUser(uinfo);
			}
			catch (Exception ex) {
				LOG.logException("failed to set random uinfo. uinfo=[" + uinfo + "]", ex);
			}
		}
		
		if (!isMethodsHeaderEnabled()) {
			try {
				String methods = (String)getParentStatus().getString(196609);
				if (methods != null && methods.length() > 0) {
					contact.addParameter("methods", methods);
				}
			}
			catch (BusException ex) {
				LOG.logError("unexpected bus error", ex);
			}
		}
		
		// Contact ヘッダに feature パラメータを付加する
		if (ProfileRegistry.isIms(getNetworkMode())) {
		    try {
		    	String fParam = (String)getParentStatus().getString(196611);
		        if(fParam != null)
		        {
		            // The feature string is split on ';'. "a=b" adds name a with value b, and a
		            // bare token gets an empty value. A token starting with '=' has index 0 and is
		            // added whole as a name.
		            StringTokenizer tokens = new StringTokenizer(fParam,";");
		            while(tokens.hasMoreTokens()){
		                String token =tokens.nextToken();
		                int index = token.indexOf("=");
		                if(index > 0 ){
		                    String fname = token.substring(0,index);
		                    String fvalue= token.substring(index+1);
		                    LOG.logInfo("setContactHeader: fname=["+fname+"], fvalue=["+fvalue+"]");
		                    contact.addParameterWithFlag(fname,fvalue,false);
		                }
		                else{
		                    LOG.logInfo("setContactHeader: token=["+token+"]");
		                    contact.addParameter(token,"");
		                }
		            }
		        }
		    } catch (BusException e) {
		        LOG.logError("unexpected bus error", e);
		    }
		}
		
		if (!isExpiresHeaderEnabled()) {
			if (mode == 0 || mode == 1) {
				contact.setIntParameter("expires", (int)expires);
			}
			else if (mode == 2 || mode == 3) {
				contact.setIntParameter("expires", 0);
			}
		}
		
		if (isRegIdEnabled()) {
			contact.setParameter("reg-id", "1");
		}
	}
	
	/**
	 * Callers pass 0 for the initial REGISTER, 1 for refresh, 2 for de-REGISTER and 3 for clear or
	 * remove. Mode 3, and mode 2 with the binding option, send Contact * with Expires 0 and skip
	 * per-contact settings. Otherwise the Contact parameters, removal of kept contacts, Expires
	 * and Allow are applied. Only modes 0 and 1 get the option tags, and every mode gets rport
	 * when rport or reg-id is on.
	 */
	private void setRegisterHeaders(SipRequest request, int mode) {
		if (mode == 3 || (
		isBindingEnabled() && mode == 2)) {
			request.setHeaderByName("Contact", "*");
			request.setHeaderByName("Expires", "0");
		}
		else {
			setContactHeaderParams(request, mode);
			if (shouldRemoveOldContacts()) {
				contacts.addRemovingContacts(request);
			}
			if (isExpiresHeaderEnabled()) {
				if (mode == 2) {
					request.setHeaderByName("Expires", "0");
				} else {
					request.setHeaderByName("Expires", Long.toString(expires));
				}
			}
			
			if (isMethodsHeaderEnabled()) {
				try {
					String methods = (String)getParentStatus().getString(196609);
					if (methods != null && methods.length() > 0) {
						request.setHeaderByName("Allow", methods);
					}
				}
				catch (BusException ex) {
					LOG.logError("unexpected bus error", ex);
				}
			}
		}
		
		if (mode == 0 || mode == 1) {
			addInitialRouteHeaders(request);
			addRouteHeaders(request);
		}

		if (isRportEnabled() || isRegIdEnabled()) {
			request.getLeadingHeader().setParameter("rport", "");
		}
		
		int mmode = getNetworkMode();
		if (ProfileRegistry.isDocomoPbx(mmode)) {
			request.setHeaderByName("X-Register-Supported", "PBXSIPUA/1.0");
		}
		
		if (ProfileRegistry.isNcomFmc(mmode) && isPushCallInfoEnabled()) {
			request.setHeaderByName("Call-Info", "<http://www.carrier.example>;purpose=push_on");
		}
	}
	
	/**
	 * All three return absolute wall-clock times for startRetryTimer, computed by the retry policy
	 * from the status code and the current interval.
	 */
	private long getRetryDelay() {
		return getRetryDelayFor(0);
	}
	
	private long getRetryDelayFor(int status) {
		return timeCalc.scheduleRetry(status, expires);
	}

	private long getDelayUntil(long expires) {
		return timeCalc.computeExpiry(expires);
	}
	
	/**
	 * A store value of 1 puts pref or path in the header written here, and the value 2 (see
	 * addRouteHeaders) uses the other header. Any other value adds neither tag, and an empty list
	 * adds no header.
	 */
	private void addInitialRouteHeaders(SipRequest request) {
		OptionTagList optTags = new OptionTagList();
		if (core.getStore().getInt(65541) == 1) {
			optTags.addOption("pref");
		}
		if (core.getStore().getInt(65542) == 1) {
			optTags.addOption("path");
		}
		if (optTags.size() > 0) {
			request.putHeaderValue(201457730, optTags.toHeader());
		}
	}
	
	private void addRouteHeaders(SipRequest request) {
		OptionTagList optTags = new OptionTagList();
		if (core.getStore().getInt(65541) == 2) {
			optTags.addOption("pref");
		}
		if (core.getStore().getInt(65542) == 2) {
			optTags.addOption("path");
		}
		if (optTags.size() > 0) {
			request.putHeaderValue(235012178, optTags.toHeader());
		}
	}
	
	private int getNetworkMode() {
		return getParentStatus().getIntFor("framework", 65537);
	}
	
	/**
	 * True only between a successful registration and the skew timer firing or being cancelled.
	 */
	private boolean hasSkewTimer() {
		return timers[2] != null;
	}
	
	/**
	 * whether a REGISTER request is pending
	 */
	boolean isRegisteringState() {
		// These are the PEND_* states in which a REGISTER awaits its answer; updateState holds the
		// wake lock exactly while this is true.
		return state == 2
			|| state == 3
			|| state == 4
			|| state == 5
			|| state == 6;
	}
	
	boolean hasRetryTimer() {
		return timers[3] != null;
	}
	
	/**
	 * Explicit expiry of kept contacts is used only when the binding option is on and the Expires
	 * header is off, and never under the profile tested here with an index above 1.
	 */
	private boolean shouldRemoveOldContacts() {
		int mode = getNetworkMode();
		if (ProfileRegistry.isNcomFmc(mode) && ProfileRegistry.getIndex(mode) > 1) {
			return false;
		}
		else {
			return isBindingEnabled() && !isExpiresHeaderEnabled();
		}
	}
	
	private boolean isRportEnabled() {
		return getParentStatus().isEnabledFor("framework", 131092);
	}
	
	private boolean isBindingEnabled() {
		return core.getStore().getBoolean(131073);
	}
	
	private boolean isRegIdEnabled() {
		return getParentStatus().isEnabledFor("framework", 131084);
	}
	
	private boolean isPushCallInfoEnabled() {
		return getParentStatus().isEnabledFor("framework", 131098);
	}
	
	private boolean isRandomUinfoEnabled() {
		return getParentStatus().isEnabledFor("framework", 131091);
	}
	
	private boolean isMethodsHeaderEnabled() {
		return core.getStore().getBoolean(131074);
	}
	
	private boolean isExpiresHeaderEnabled() {
		return core.getStore().getBoolean(131075);
	}
	
	/**
	 * Chooses remove-then-refresh on recovery only when both the binding option and the Expires
	 * header are on, and never under either profile excluded here.
	 */
	private boolean isParamEnabledBinding() {
    	int mode = getNetworkMode();
    	if (ProfileRegistry.isNcomFmc(mode) && ProfileRegistry.getIndex(mode) > 1) {
    		return false;
    	}
    	else if (ProfileRegistry.isSaxaAcsVoip(mode)) {
    		return false;
    	}
    	else {
    		return isBindingEnabled() && isExpiresHeaderEnabled();
    	}
	}
	
	/**
	 * Requires an exact, case-sensitive value; a missing header or any other text returns false.
	 */
	private boolean hasRegisteredModeHeader(SipResponse response) {
		String mv = response.getHeaderValueByName("X-Registered-Mode");
		if (mv == null) {
			return false;
		}
		return mv.equals("PBXSIPUA/1.0");
	}
	
	private void notifyListener(int errCode) {
		if (listener3 != null)
			listener3.onFailure(errCode, null, null);
	}
	
	private void notifyListenerWithResponse(int errCode, SipResponse response) {
		if (listener3 != null) {
			listener3.onFailure(errCode, response, null);
		}
	}
	
	private void notifyListenerWithMessage(int errCode, String errMsg) {
		if (listener3 != null) {
			listener3.onFailure(errCode, null, errMsg);
		}
	}
	
	/**
	 * Setting the current state again does nothing. The wake lock is requested on entering a PEND
	 * state from a non-pending one and released on leaving. The listener gets 2 only on the first
	 * REGISTERED since the last drop and 3 only on the IDLE after it; REGISTERED, then
	 * PEND_REFRESH, then REGISTERED announces once.
	 */
	private void updateState(int newState) {
		
		if (state != newState) {
			LOG.logInfo("update state. [" + StateNames.stateName(state) + "] -> [" + StateNames.stateName(newState) + "]");
			
			boolean wasRegistering = isRegisteringState();
			int prevState = state;
			state = newState;
			boolean isRegistering = isRegisteringState();
			if (!wasRegistering && isRegistering) {
				if (getParentStatus().getFuser() != null) {
					getParentStatus().getFuser().requestWakeLock("register");
				}
			} else if (wasRegistering && !isRegistering) {
				if (getParentStatus().getFuser() != null) {
					getParentStatus().getFuser().releaseWakeLock("register");
				}
			}

			if (-1 == prevState) {
				// do not notify at startup
				return;
			}
			
			if (listener3 != null) {
				if (!registeredNotified) {
					if (1 == newState) {
						registeredNotified = true;
						listener3.onStateChanged(2);
					}
				} else {
					if (0 == newState) {
						registeredNotified = false;
						listener3.onStateChanged(3);
					}
				}
			}
		}
		else {
			LOG.logFatal("ignore update state. state=[" + StateNames.stateName(state) + "]");
		}
	}
	
	/**
	 * Draws values until one starts with a letter and is 10 to 20 characters long, then stores it
	 * in the parent. A failed store is logged, and the loop still ends.
	 */
	private void generateRandomUinfo() {
		for (;;) {
			String uinfo = CnonceGenerator.generate();
			if (!Character.isLetter(uinfo.charAt(0))) {
				continue;
			}
			int len = uinfo.length();
			if (len >= 10 && len <= 20) {
				try {
					getParentStatus().setString(196616, uinfo);
					LOG.logDebug("generated random usrinfo. uinfo=[" + uinfo + "]");
				}
				catch (Exception ex) {
					LOG.logException("failed to set random uinfo. uinfo=["
							+ uinfo + "]", ex);
				}
				break;
			}
		}
	}
	
	/**
	 * Only three callbacks act. A sent request reports 11, and a fatal response reports 12. A
	 * received response cancels the refresh timer while the skew window is active, then reports
	 * 12.
	 */
	private class EventListener2 implements SessionListener {

		@Override
		public void onAckNotReceived() {
		}
		@Override
		public void onClosed() {
		}
		@Override
		public void onCreated() {
		}
		@Override
		public void onFatalResponse() {
			notifyListenerFrom(RegisterHandler.this, 12);
		}
		@Override
		public void onIoError() {
		}
		@Override
		public void onStarted() {
		}
		@Override
		public void onStopped() {
		}
		@Override
		public void onNetworkError() {
		}

		@Override
		public void onPrackNotReceived() {
		}
		
		@Override
		public void onRequestSent(String method, String callId, Connector conn) {
			notifyListenerFrom(RegisterHandler.this, 11);
		}

		@Override
		public void onResponseReceived(String method, String callId, Connector conn) {
			
			if (isSkewTimerActiveOf(RegisterHandler.this)) {
				cancelTimerFrom(RegisterHandler.this, 0);
			}
			
			notifyListenerFrom(RegisterHandler.this, 12);
		}
		
		@Override
		public void onInviteTrying() {
		}

		@Override
		public void onTransactionTerminated() {
		}

		@Override
		public void onTransactionTimeout() {
		}
	}

	/**
	 * Package-visible static bridges to private members, taking the handler as an explicit
	 * argument.
	 */
	static LogSink getLog() {
		return LOG;
	}
	
	static int getStateOf(RegisterHandler handler) {
		return handler.state;
	}
	
	static TimerTask[] getTimersOf(RegisterHandler handler) {
		return handler.timers;
	}

	static void sendRemoveFrom(RegisterHandler handler) {
		handler.sendRemoveRegister();
	}
	
	static boolean isRandomUinfoEnabledOf(
			RegisterHandler handler) {
		return handler.isRandomUinfoEnabled();
	}
	
	static void generateRandomUinfoFrom(RegisterHandler handler) {
		handler.generateRandomUinfo();
	}
	
	static void sendRefreshFrom(RegisterHandler handler) {
		handler.sendRefresh();
	}
	
	static boolean isSkewTimerActiveOf(RegisterHandler handler) {
		return handler.hasSkewTimer();
	}
	
	static void notifyListenerFrom(RegisterHandler handler, int errCode) {
		handler.notifyListener(errCode);
	}
	
	static void resetRegistrationFrom(RegisterHandler handler) {
		handler.resetRegistration();
	}
	
	static void cancelTimerFrom(RegisterHandler handler, int type) {
		handler.cancelTimer(type);
	}
	
	static int getNetworkModeOf(RegisterHandler handler) {
		return handler.getNetworkMode();
	}
	
	static void updateStateFrom(RegisterHandler handler, int newState) {
		handler.updateState(newState);
	}
	
	/**
	 * When the store flag 131077 is set, the session's local target is pinned to the store's
	 * configured address and port.
	 */
	private void setSession(SipSession s) {
		session = s;
		
		// アドレスがユーザ指定の場合は強制的に local target を固定に
		if (core.getStore().getBoolean(131077)) {
			String adr = (String)core.getStore().getString(196621);
			int port = (int)core.getStore().getInt(65552);
			s.setLocalTarget(new SipUri(1, adr, port));
		}
	}
}
