/*
 * Runs the client side of one SIP event subscription: it sends an initial SUBSCRIBE, reacts to
 * each response by status class, handles incoming NOTIFY requests, refreshes before expiry and
 * unsubscribes on stop. Progress is tracked by the int `state`, the `active` flag and the
 * `stopPending`/`refreshPending` flags. Four timer slots drive retries, refreshes, expiry and the
 * end of an unsubscribe, and each `TimerTask` reaches back into the session through the static
 * accessors. A caller builds the session, sets a listener and calls `start`. Traffic then arrives
 * through `onResponse`, `onSubsequentRequest` and `onSendError`, and `stopNormally`, `quickStop`
 * or `terminate` end the session.
 */
package sip.event;

import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;

import sip.DelegatingHeader;
import sip.HeaderValue;
import sip.RetryAfterHeader;
import sip.StringHeaderValue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import sip.core2.TransactionUser;

import app.net.ConnectorException2;

import app.log2.LogSink;
import logging.LoggerFactory;
import net.oblafen.AudioRoute;
import mime.MimePart;

/**
 * Holds no locks, so the timer callbacks and the message callbacks all read and write the same
 * fields unguarded.
 */
public class SubscribeSession {

	// =========================================================
	// Private internal types
	//

	private class RetransTask extends TimerTask {

		private int kind;
		private int flag;
		private long delay;

		/**
		 * `expires` is a delay in seconds; `scheduleRetry` multiplies it by 1000, so
		 * `RetransTask(2, 0, 30)` fires after 30000 ms and `RetransTask(1, 0, 0)` fires at once.
		 */
		public RetransTask(int kind, int flag, long expires) {
			super();
			this.kind = kind;
			this.flag = flag;
			this.delay = expires;
		}

		public long getExpires() {
			return delay;
		}

		@Override
		public void run() {
			SubscribeSession.getLog().logDebug("wakeup retrans timer");

			// Clears its own slot first, so a later `cancelTimer` or `scheduleRetry` does not
			// cancel a task that has already run.
			SubscribeSession.getTimers(SubscribeSession.this)[RetransmissionInterval] = null;

			// A still-active subscription is re-sent as an in-dialog refresh; otherwise the whole
			// subscription restarts with a fresh initial SUBSCRIBE and a new dialog.
			// `processNotifyState` clears `active` before it builds this task, so retries after a
			// terminating NOTIFY always take the initial path.
			if (SubscribeSession.isActive(SubscribeSession.this)) {
				try {
					SubscribeSession.setStateOf(SubscribeSession.this, PendingRefresh);
					SubscribeSession.sendRefreshOf(SubscribeSession.this);
				} catch (IOException e) {
					SubscribeSession.getLog().logError("failed to send retrans SUBSCRIBE", e);
					// On a send failure the state falls back to `Subscribed` for a refresh, or to
					// `Idle` for an initial request, so no Pending state is left without a request
					// in flight.
					SubscribeSession.setStateOf(SubscribeSession.this, Subscribed);
				}
			} else {
				try {
					SubscribeSession.setStateOf(SubscribeSession.this, PendingInitial);
					SubscribeSession.sendInitialOf(SubscribeSession.this);
				} catch (IOException e) {
					SubscribeSession.getLog().logError("failed to send retrans SUBSCRIBE", e);
					SubscribeSession.setStateOf(SubscribeSession.this, Idle);
				}
			}
		}
	}

	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			SubscribeSession.getLog().logInfo("start refresh");

			SubscribeSession.getTimers(SubscribeSession.this)[RefreshInterval] = null;
			try {
				SubscribeSession.getLog().logDebug("RefreshTimerCallback: expired Refresh Timer");
				// The state mismatch is only logged; `selfRefresh` still runs and itself does
				// nothing unless `active` is set.
				if (getState() != Subscribed) {
					SubscribeSession.getLog().logDebug("RefreshTimerCallback: Unexpected internal state");
				}
				SubscribeSession.runSelfRefresh(SubscribeSession.this);
			} catch (Exception e) {
				SubscribeSession.getLog().logException("failed to send refresh", e);
				// Any failure, not just an IOException, returns the session to `Subscribed` so a
				// later refresh or stop can proceed.
				SubscribeSession.setStateOf(SubscribeSession.this, Subscribed);
			}
		}

	}

	private class UnsubNotifyTask extends TimerTask {
		@Override
		public void run() {
			SubscribeSession.getLog().logDebug("wakeup unsub-notify timer");

			// `retryUnsubscribe` arms this timer for 60 seconds. When it fires the subscription is
			// treated as gone whether or not the unsubscribe was answered.
			SubscribeSession.getTimers(SubscribeSession.this)[UnsubNotifyInterval] = null;
			SubscribeSession.setActive(SubscribeSession.this, false);
			// Only a 2xx to the unsubscribe moves the state to `UnSubscribed`; in that case event
			// 6 is posted and the session returns to `Idle`. In any other state the task only
			// logs.
			if (getState() == UnSubscribed) {
				SubscribeSession.postEventOf(SubscribeSession.this, 6);
				SubscribeSession.setStateOf(SubscribeSession.this, Idle);
			} else {
				SubscribeSession.getLog().logDebug("doUnSubNotify: ignore event. state=["
										+ StateNames.stateName(SubscribeSession.stateOf(SubscribeSession.this)) + "]");
			}
		}
	}

	private class ExpiresTask extends TimerTask {
		@Override
		public void run() {
			SubscribeSession.getLog().logDebug("wakeup expire timer");
			SubscribeSession.getTimers(SubscribeSession.this)[ExpiresValueInterval] = null;
			// Fires when the full expiry passes without a successful refresh. It clears `active`
			// so later refresh and retry paths treat the subscription as gone, and it posts event
			// 13 in both branches.
			if (SubscribeSession.isActive(SubscribeSession.this)) {
				SubscribeSession.setActive(SubscribeSession.this, false);
			} else {
				SubscribeSession.getLog().logNotice("ExpiresTask: subscription does not exist.");
			}
			SubscribeSession.postEventOf(SubscribeSession.this, 13);
		}
	}

	// =========================================================
	// Constants
	//
	private final static int Idle = 0, Subscribed = 1, UnSubscribed = 2;

	/**
	 * The Pending states mean a SUBSCRIBE is outstanding on the dialog: the initial request, a
	 * refresh, a forced refresh or an unsubscribe (Expires 0).
	 */
	private final static int PendingInitial = 3, PendingRefresh = 4, PendingForceRefresh = 5, PendingUnsub = 6,
			QueueInitial = 7, QueueRefresh = 8, QueueForceRefresh = 9, QueueUnsub = 10, WaitRefresh = 11,
			WaitForceRefresh = 12, WaitUnsub = 13;

	// indexes into the timer table
	private final static int RefreshInterval = 0, ExpiresValueInterval = 1, RetransmissionInterval = 2,
			UnsubNotifyInterval = 3;

	// =========================================================
	// Static Constants
	//
	private static final LogSink log = LoggerFactory.getLogger(SubscribeSession.class);

	// =========================================================
	// Fields
	//
	private SubscribeHandler stack;
	/**
	 * May be null. `fireEvent` and the send paths check for it before calling.
	 */
	private SubscribeListener listener;
	/**
	 * Set from the initial request's transaction and reused through `createRequest` for refreshes
	 * and unsubscribes. `closeDialog` terminates it and nulls it.
	 */
	private SipSession dialog;

	private int state = Idle;
	/**
	 * True from an accepted 2xx or an active/pending NOTIFY until expiry, a terminating NOTIFY,
	 * 3xx or 481. The retry task reads it to choose between a refresh and a restart.
	 */
	private boolean active = false;

	private int respCode; // response code
	/**
	 * -1 means no value yet; `addSubscribeHeaders` then uses `stack.getExpires()`. Later values
	 * come from a 2xx Expires, the Subscription-State expires or a 423 Min-Expires.
	 */
	private long expires = -1; // request expires

	/**
	 * Slots are indexed by the four interval constants; a null slot means nothing is scheduled.
	 */
	private TimerTask[] timers = new TimerTask[4];
	/**
	 * Rebuilt from the Accept headers of each outgoing initial or refresh request.
	 */
	private Set<String> acceptTypes = new HashSet<String>();

	private AudioRoute from;
	private AudioRoute to;
	private AudioRoute target;
	private AudioRoute content; // Contact header address

	private MimePart body; // associated body (if any)

	/**
	 * When set, a 2xx to a refresh immediately sends one more refresh instead of settling in
	 * `Subscribed`.
	 */
	private boolean refreshPending = false;
	/**
	 * Records a stop requested while a request is outstanding; the next accepted 2xx then sends
	 * the unsubscribe. `setState` clears it on every real state change.
	 */
	private boolean stopPending = false;

	// =========================================================
	// Constructors
	//
	SubscribeSession(SubscribeHandler handler, AudioRoute f, AudioRoute t, AudioRoute tar, AudioRoute con) {
		setState(Idle);
		stack = handler;
		from = f;
		to = t;
		target = tar;
		content = con;
	}

	// =========================================================
	// Private methods
	//

	private void doSubscribeResp_c(SipResponse res) throws IOException {
		log.logInfo("doSubscribeResp: res=[" + res + "]");
		// Integer division picks the handler by status class, e.g. 486 / 100 = 4 goes to
		// `do4xxResp_c`; codes outside 100 to 699 are ignored.
		switch (res.getStatusCode() / 100) {
		case 1:
			do1xxResp_c(res);
			break;
		case 2:
			do2xxResp_c(res);
			break;
		case 3:
			do3xxResp_c(res);
			break;
		case 4:
			do4xxResp_c(res);
			break;
		case 5:
			do5xxResp_c(res);
			break;
		case 6:
			do6xxResp_c(res);
			break;
		}
	}

	/**
	 * Handles a NOTIFY whose Subscription-State code routes here. All timers and `active` are
	 * cleared first, so the session holds no schedule of its own afterwards. The result is a retry
	 * task for the caller to schedule, or null, in which case the listener gets `onTerminated`.
	 */
	private RetransTask processNotifyState(SipRequest req, SubscriptionState state) {
		/* clear self subscription state */
		clearTimers();
		active = false;
		SubscriptionState.ReasonCode rc = state.getReason();
		long retryAfter = state.getRetryAfter();

		RetransTask task = null;

		switch (this.state) {
		case PendingInitial:
		case PendingRefresh:
		case PendingForceRefresh:
		case Subscribed:
		case WaitRefresh:
		case WaitForceRefresh:
		case QueueRefresh:
		case QueueForceRefresh:
			// Reason codes 1 and 4 retry at once and codes 2, 3 and 6 give up. Any other code
			// waits for Retry-After when it is positive (e.g. 120 means 120 s), otherwise it
			// retries at once.
			switch (rc.getCode()) {
			case 1:
			case 4:
				task = new RetransTask(1, 0, 0);
				break;
			case 2:
			case 3:
			case 6:
				break;

			default:
				if (retryAfter > 0) {
					task = new RetransTask(2, 0, retryAfter);
					break;
				}

				task = new RetransTask(1, 0, 0);
			}
			break;

		case Idle:
			log.logNotice("doTerminatedNotify: unexpected internal state=[" + StateNames.stateName(this.state) + "]");
			break;

		default:
		}
		if (task == null && listener != null) {
			// The body is passed only when Content-Length is positive; an empty NOTIFY yields
			// null.
			MimePart body = (req.getContentLength() > 0 ? req.getContentBody() : null);
			listener.onTerminated(new TerminationInfo(rc, retryAfter, body));
		}
		return task;

	}

	private void onTransactionTimeout() {
		log.logInfo("doTransactionTimeout");

		// `st` starts as `Idle`, so a timed-out initial request ends in `Idle` after the body and
		// dialog are dropped.
		int st = Idle;
		switch (state) {
		case PendingInitial:
			closeBody();
			closeDialog();
			postEvent(8);
			break;
		case PendingRefresh:
			// A timed-out refresh moves to `WaitRefresh` without an event and keeps the dialog and
			// timers; the expiry timer still runs.
			st = WaitRefresh;
			break;
		case PendingForceRefresh:
		case PendingUnsub:
			postEvent(8);
			st = Subscribed;
			break;
		default:
			// Any other state ignores the timeout and keeps its state.
			return;
		}

		setState(st);
	}

	private void postEvent(int event) {
		fireEvent(new SubscriptionEvent(this, event));
	}

	private void fireEvent(SubscriptionEvent event) {
		log.logDebug("fireEvent. event=[" + event + "]");

		if (listener != null) {
			listener.onSubscriptionEvent(event);
		} else
			log.logNotice("fireEvent. failed to send event. user=[null]");
	}

	private void addSubscribeHeaders(SipRequest r, int mode) {
		try {
			// Expires header
			switch (mode) {
			case 2:
				r.setLongHeader(17301528, 0L);
				break;

			default:
				long exp = (expires > 0 ? expires : stack.getExpires());
				log.logDebug("setExpiresHeader: value=[" + exp + "]");
				r.setLongHeader(17301528, exp);
			}
		} catch (RuntimeException e1) {
			// Each header has its own try block, so a failure on Expires still lets the Event and
			// the later headers be set.
			log.logError("failed to set expires header", e1);
		}

		try {
			// Event header
			r.setHeader(33751063, stack.getEvent());
		} catch (RuntimeException e) {
			log.logError("failed to set event header", e);
		}

		// The Contact header is added only when a contact address was given to the constructor.
		if (content != null) {
			r.putHeaderValue(201719854, new DelegatingHeader(new SipAddress(null, content)));
		}
		r.putHeaderValue(201457671, stack.getMessageFactory());
	}

	private boolean isRefreshPending() {
		return refreshPending;
	}

	private boolean matchesSubscription(SipMessage msg) {
		if (msg == null) {
			log.logTrace("compareSubscripiton : Invalid arg!!");
			return false;
		}

		// A message without an Event header, or with a package other than `stack.getEvent()`, does
		// not match. A package mismatch also records 489 in `respCode`.
		StringHeaderValue evp = (StringHeaderValue) msg.getFirstHeader(33751063);
		if (evp == null) {
			log.logTrace("compareSubscription : no Event header");
			return false;
		}

		String pkgname = evp.getValue();
		evp.getParameter("id");

		if (!stack.getEvent().equals(pkgname)) {
			log.logInfo("isValidEventPackage: event was not matched.");
			setRespCode(489);
			return false;
		}

		return true;
	}

	private void saveAccept(SipRequest req) {
		// Cleared first so types from an earlier request do not linger; a request without Accept
		// leaves the set empty.
		acceptTypes.clear();
		HeaderValue[] acc = req.getHeaders(201523201);
		if (acc == null) {
			log.logNotice("saveAccept: request has no Accept header");
			return;
		}

		for (int index = 0; index < acc.length; ++index) {
			String mimeType = ((StringHeaderValue) acc[index]).getValue();
			acceptTypes.add(mimeType);
			log.logInfo("saveAccept: accept=[" + mimeType + "]");
		}
	}

	private void sendInitialSubscribe() throws IOException {

		// Closing any previous dialog first lets a retry restart cleanly instead of keeping the
		// old transaction.
		closeDialog();
		SipRequest r = stack.createSubscribeRequest(target, from, to);
		dialog = r.getTransaction();
		// Stores this session on the transaction under the attribute "subscription".
		dialog.setAttribute("subscription", this);

		addSubscribeHeaders(r, 0);
		if (body != null)
			r.setContentBody(body);

		// The listener sees the fully built request before `saveAccept` runs, so any Accept
		// headers it adds are recorded as well.
		if (listener != null)
			listener.onSendingRequest(r);
		saveAccept(r);
		r.send();

	}

	private void sendResponse(SipRequest request, int code) throws IOException {
		SipResponse response = request.createResponse(code);
		// Responses are always sent without a body.
		response.setContentBody(null);

		if (listener != null)
			listener.onSendingResponse(response);
		response.send();
	}

	private void sendRefresh() throws IOException {
		// 8: SUBSCRIBE
		SipRequest r = dialog.createRequest(8);
		// Mode 1 sends the current `expires`, so a Min-Expires learned from a 423 is carried into
		// refreshes.
		addSubscribeHeaders(r, 1);
		if (body != null)
			r.setContentBody(body);

		if (listener != null)
			listener.onSendingRequest(r);
		saveAccept(r);
		r.send();
	}

	private void sendUnsubscribe() throws IOException {
		SipRequest r = dialog.createRequest(8);
		addSubscribeHeaders(r, 2);
		// An unsubscribe carries no body and drops the stored one, and it does not update
		// `acceptTypes`.
		body = null;

		if (listener != null)
			listener.onSendingRequest(r);
		r.send();
	}

	private void setRefreshPending(boolean pending) {
		refreshPending = pending;
	}

	private void setRespCode(int code) {
		log.logInfo("setRespCode: code=[" + ErrorNames.errorName(code) + "]");
		respCode = code;
	}

	private void setState(int s) {
		int oldst = state;
		// Setting the same state only logs and keeps `stopPending`. For example, the 423 path
		// calls `setState(PendingRefresh)` while already in `PendingRefresh`, so a stop requested
		// earlier survives the resend.
		if (oldst == s) {
			log.logInfo("setState: no state update. old=new=[" + StateNames.stateName(s) + "]");
		} else {
			log.logDebug(
					"setState: old=[" + StateNames.stateName(oldst) + "] -> new=[" + StateNames.stateName(s) + "]");
			state = s;
			stopPending = false;
		}
	}

	private void scheduleRetry(RetransTask t) {
		// Any earlier retry is cancelled, so at most one retransmission is scheduled; passing null
		// just cancels.
		cancelTimer(RetransmissionInterval);

		timers[RetransmissionInterval] = t;
		if (t != null) {
			// As in startTimer, the RetransTask delay is given in seconds and is scaled to
			// milliseconds for the timer service.
			stack.getParentStatus().scheduleTimerTask(t, t.getExpires() * 1000);
		}
	}

	/**
	 * Schedules the timer of the given type, creating its task if needed.
	 *
	 * @param type    timer index
	 * @param expires delay in seconds
	 */
	private void startTimer(int type, long expires) {
		// The retransmission slot is not built here; it is filled through `scheduleRetry`, so that
		// type hits the default branch and returns without scheduling.
		if (timers[type] == null) {
			switch (type) {
			case RefreshInterval:
				timers[RefreshInterval] = new RefreshTask();
				break;

			case UnsubNotifyInterval:
				timers[UnsubNotifyInterval] = new UnsubNotifyTask();
				break;

			case ExpiresValueInterval:
				timers[ExpiresValueInterval] = new ExpiresTask();
				break;

			default:
				log.logTrace("unknown timer task. type=[" + type + "]");
				return;
			}
		}
		stack.getParentStatus().scheduleTimerTask(timers[type], expires * 1000);
	}

	private void handleSubscriptionState(SipMessage req, SubscriptionState state) {
		// Only a NOTIFY that arrives while a SUBSCRIBE is pending updates expiry and timers; in
		// other states it changes nothing here.
		switch (this.state) {
		case PendingInitial:
		case PendingRefresh:
		case PendingForceRefresh:
			break;

		default:
			return;
		}

		if (state.getExpires() > 0) {
			log.logDebug("stateAuthProc: Subscription-State has expires");
			expires = state.getExpires();
		} else {
			log.logDebug("StateAuthProc: Subscription-State has no expires");
		}
		active = true;

		// With `expires` = 3600 the refresh fires after 3000 s and the expiry after 3600 s. The
		// timers are restarted only when an expiry is known.
		if (expires > 0) {
			clearTimers();
			startTimer(RefreshInterval, calcRefreshInterval(expires));
			startTimer(ExpiresValueInterval, expires);
		}
	}

	/**
	 * The static accessors below let the inner timer tasks reach private state and private methods
	 * through the outer instance.
	 */
	static boolean isActive(SubscribeSession s) {
		return s.active;
	}

	static int stateOf(SubscribeSession s) {
		return s.state;
	}

	/**
	 * If the send throws, the state stays unchanged and the 60-second timer is not armed.
	 */
	private void retryUnsubscribe() throws IOException {
		body = null;
		sendUnsubscribe();
		setState(PendingUnsub);
		startTimer(UnsubNotifyInterval, 60);
	}

	static TimerTask[] getTimers(SubscribeSession s) {
		return s.timers;
	}

	static void setActive(SubscribeSession s, boolean active) {
		s.active = active;
	}

	static void runSelfRefresh(SubscribeSession s) throws IOException {
		s.selfRefresh();
	}

	static void postEventOf(SubscribeSession s, int event) {
		s.postEvent(event);
	}

	static void sendInitialOf(SubscribeSession s) throws IOException {
		s.sendInitialSubscribe();
	}

	static void sendRefreshOf(SubscribeSession s) throws IOException {
		s.sendRefresh();
	}

	static void setStateOf(SubscribeSession s, int state) {
		s.setState(state);
	}

	static LogSink getLog() {
		return log;
	}

	private long calcRefreshInterval(long expires) {
		// Refreshes at half the lifetime for short subscriptions and 600 s before expiry for long
		// ones, with the crossover at 1200 s: 3600 gives max(1800, 3000) = 3000, 600 gives
		// max(300, 0) = 300.
		return Math.max(expires / 2, expires - 600);
	}

	private void clearTimers() {
		for (int index = 0; index < timers.length; ++index)
			cancelTimer(index);
	}

	private void cancelTimer(int type) {
		if (timers[type] != null) {
			stack.getParentStatus().cancelTimerTask(timers[type]);
			timers[type] = null;
		}
	}

	private void closeBody() {
		if (body != null) {
			body = null;
		}
	}

	private void closeDialog() {
		if (dialog != null) {
			// The transaction is terminated before the reference is dropped, so later requests
			// cannot reuse it.
			dialog.terminate();
			dialog = null;
		}
	}

	private void do1xxResp_c(SipResponse res) {
		log.logInfo("do1xxResp: res=[" + res + "]");
	}

	private void do2xxResp_c(SipResponse res) throws IOException {
		if (res == null) {
			log.logTrace("do2xxResp: Invalid arg!!");
			return;
		}

		log.logInfo("do2xxResp: res=[" + res + "]");
		// Any state other than an unsubscribe in progress or done treats the 2xx as the
		// subscription being accepted. If Expires cannot be parsed, the previous `expires` is
		// kept.
		if (state != PendingUnsub && state != UnSubscribed) {
			try {
				expires = res.getLongHeader(17301528);
			} catch (ConnectorException2 e) {
				log.logWarning("do2xxResp: failed to parse Expires header", e);
			}

			active = true;

			clearTimers();
			startTimer(RefreshInterval, calcRefreshInterval(expires));
			startTimer(ExpiresValueInterval, expires);

			// After `onSubscribed`, a stop requested during the request is carried out at once as
			// an unsubscribe.
			if (state == PendingInitial || state == PendingForceRefresh) {
				if (listener != null)
					listener.onSubscribed();
				if (stopPending) {
					retryUnsubscribe();
					return;
				}
			} else {
				// A queued refresh is sent on top of this 2xx and the state stays
				// `PendingRefresh`; if a stop is also pending, an unsubscribe is sent instead.
				if (state == PendingRefresh && isRefreshPending()) {
					setRefreshPending(false);
					if (!stopPending) {
						sendRefresh();
						return;
					}
					closeBody();
					retryUnsubscribe();
					return;
				}
				if (stopPending) {
					retryUnsubscribe();
					return;
				}
			}
			setState(Subscribed);
		} else if (state == PendingUnsub) {
			// The unsubscribe timer stays armed; when it fires it posts event 6 and returns the
			// session to `Idle`.
			setState(UnSubscribed);
			if (listener != null)
				listener.onUnsubscribed();
		} else
			log.logTrace("do2xxResp : unexpected internal state=[" + StateNames.stateName(state) + "]");
	}

	private void do3xxResp_c(SipResponse res) {
		log.logInfo("do3xxResp: res=[" + res + "]");
		active = false;
		SubscriptionEvent event = new SubscriptionEvent(this, 9, res);
		fireEvent(event);
		// `terminate` clears timers and the dialog but leaves `state` unchanged.
		terminate();
	}

	private void do4xxResp_c(SipResponse res) throws IOException {
		log.logInfo("do4xxResp: res=[" + res + "]");
		int code = res.getStatusCode();
		SubscriptionEvent event;

		switch (code) {
		case 421:
			// For 421 the dialog is closed unless the session is `Idle`, and the listener gets
			// event 9.
			if (state != Idle)
				closeDialog();
			event = new SubscriptionEvent(this, 9, res);
			fireEvent(event);
			break;

		case 489:
			event = new SubscriptionEvent(this, 9, res);
			fireEvent(event);
			break;

		case 481:
			// 481 resets everything locally to `Idle` before reporting.
			clearTimers();
			closeDialog();

			active = false;
			setState(Idle);

			event = new SubscriptionEvent(this, 9, res);
			fireEvent(event);
			break;

		case 404:
		case 413:
		case 480:
		case 486:
			RetransTask dueTask = null;
			// 65605: Retry-After
			RetryAfterHeader backoff = (RetryAfterHeader) res.getFirstHeader(65605);
			// With Retry-After in a Pending initial or refresh state a retry is scheduled for that
			// many seconds and no event is sent. In other states event 9 is fired; without the
			// header event 9 is fired as well.
			if (backoff != null) {
				long duration = backoff.getDeltaSeconds();

				switch (state) {
				case PendingInitial:
					dueTask = new RetransTask(2, 0, duration);
					break;
				case PendingRefresh:
				case PendingForceRefresh:
					dueTask = new RetransTask(2, 1, duration);
					break;
				default:
					log.logNotice("do4xxResp: unexpected internal state=[" + StateNames.stateName(state) + "]");
					event = new SubscriptionEvent(this, 9, res);
					fireEvent(event);
					break;
				}
			}

			if (dueTask != null) {
				scheduleRetry(dueTask);
			} else if (backoff == null) {
				event = new SubscriptionEvent(this, 9, res);
				fireEvent(event);
			}
			break;

		// 423 takes the Min-Expires value as the new `expires` and re-sends the same request; in
		// `PendingUnsub` it only closes the dialog.
		case 423:
			try {
				// 17301538: Min-Expires
				expires = res.getLongHeader(17301538);
				/* Retry SUBSCRIBE again */
				switch (state) {
				case PendingInitial:
					setState(PendingInitial);
					sendInitialSubscribe();
					break;
				case PendingRefresh:
					setState(PendingRefresh);
					sendRefresh();
					break;
				case PendingForceRefresh:
					setState(PendingForceRefresh);
					sendRefresh();
					break;
				case PendingUnsub:
					closeDialog();
					break;
				default:
					log.logNotice("do4xxResp: unexpected internal state=[" + StateNames.stateName(state) + "]");
					event = new SubscriptionEvent(this, 9, res);
					fireEvent(event);
					break;

				}
			} catch (ConnectorException2 e) {
				log.logError("do4xxResp: failed to parse Min-Expires header", e);
				// If Min-Expires cannot be parsed, `expires` is halved (3600 becomes 1800) and
				// nothing is re-sent. With `expires` still -1 it becomes 0 under Java integer
				// division.
				expires /= 2;
			} catch (IOException e) {
				// A failed resend rolls the state back before a new IOException, without the
				// original as cause, reaches `onResponse`, which logs it.
				if (getState() == PendingInitial) {
					setState(Idle);
				} else if (getState() == PendingForceRefresh || getState() == PendingRefresh) {
					setState(Subscribed);
				}
				throw new IOException();
			}
			break;
		default:
			log.logNotice("do4xxResp: unsupported error. state=[" + StateNames.stateName(state) + "]");
			event = new SubscriptionEvent(this, 9, res);
			fireEvent(event);
			break;
		}
	}

	private void do5xxResp_c(SipResponse res) {
		log.logInfo("do5xxResp: res=[" + res + "]");
		int code = res.getStatusCode();
		RetransTask dueTask = null;
		String stname = "";

		// Only 500 and 503 are handled. Other 5xx codes are just logged and no event reaches the
		// listener.
		switch (code) {
		case 500:
		case 503:
			RetryAfterHeader backoff = (RetryAfterHeader) res.getFirstHeader(65605);
			if (backoff == null) {
				SubscriptionEvent event = new SubscriptionEvent(this, 9, res);
				fireEvent(event);
			} else {
				long during = backoff.getDeltaSeconds();
				switch (state) {

				case PendingInitial:
					dueTask = new RetransTask(2, 0, during);
					break;

				case PendingRefresh:
				case PendingForceRefresh:
					dueTask = new RetransTask(2, 1, during);
					break;

				default:
					stname = StateNames.stateName(state);
					log.logNotice("do5xxResp: unexpected internal state=[" + stname + "]");
					break;
				}
			}
			break;
		default:
			stname = StateNames.stateName(state);
			log.logNotice("do5xxResp: unsupported error. state=[" + stname + "]");
			break;
		}
		if (dueTask != null) {
			scheduleRetry(dueTask);
		}
	}

	private void do6xxResp_c(SipResponse res) {
		log.logInfo("do6xxResp: res=[" + res + "]");
		int code = res.getStatusCode();
		RetransTask dueTask = null;
		String stname = "";

		// Same handling as `do5xxResp_c`, but for 600 and 603.
		switch (code) {
		case 600:
		case 603:
			RetryAfterHeader backoff = (RetryAfterHeader) res.getFirstHeader(65605);
			if (backoff == null) {
				SubscriptionEvent event = new SubscriptionEvent(this, 9, res);
				fireEvent(event);
			} else {
				long during = backoff.getDeltaSeconds();
				switch (state) {
				case PendingInitial:
					dueTask = new RetransTask(2, 0, during);
					break;

				case PendingRefresh:
				case PendingForceRefresh:
					dueTask = new RetransTask(2, 1, during);
					break;
				default:
					stname = StateNames.stateName(state);
					log.logNotice("do6xxResp: unexpected internal state=[" + stname + "]");
					break;
				}
			}
			break;
		default:
			stname = StateNames.stateName(state);
			log.logNotice("do6xxResp: unsupported error. state=[" + stname + "]");
		}

		if (dueTask != null) {
			scheduleRetry(dueTask);
		}
	}

	private void doActiveNotify(SipRequest msg, SubscriptionState state) {
		handleSubscriptionState(msg, state);
		// Runs after the state update, so the listener sees the body once the timers have been
		// rescheduled.
		listener.onNotify(new MessageBody(msg.getContentBody()));
	}

	private void doNotifyRequest(SipRequest msg) throws IOException {
		// A NOTIFY for a different event package, or one without an Event header, is answered with
		// 500.
		if (!matchesSubscription(msg)) {
			log.logNotice("doNotifyRequest: isValidEventPackage failed!");
			sendResponse(msg, 500);
			return;
		}

		// 196689: Subscription-State
		StringHeaderValue ssh = (StringHeaderValue) msg.getFirstHeader(196689);
		SubscriptionState ss = SubscriptionState.parse(ssh);

		switch (ss.getState().getCode()) {
		case 1:
			try {
				doActiveNotify(msg, ss);
				sendResponse(msg, 200);
			} catch (Exception e) {
				log.logError("doNotifyRequest: doActiveNotify failed", e);
				sendResponse(msg, 500);
			}
			break;
		case 2:
			try {
				doPendingNotify(msg, ss);
				sendResponse(msg, 200);
			} catch (Exception e) {
				log.logError("doNotifyRequest: doPendingNotify failed", e);
				sendResponse(msg, 500);
			}
			break;
		case 3:
			try {
				RetransTask task = processNotifyState(msg, ss);
				// The 200 goes out before the retry is scheduled, so an immediate retry is sent
				// only after the NOTIFY has been answered.
				sendResponse(msg, 200);
				if (task != null) {
					scheduleRetry(task);
				}
			} catch (Exception e) {
				log.logError("doNotifyRequest: doPendingNotify failed", e);
				sendResponse(msg, 500);
			}
			break;

		default:
			// Unknown Subscription-State codes are logged and the NOTIFY receives no response.
			log.logTrace("DoNotifyRequest Unknown Subscription-State");
			break;
		}

	}

	private void doPendingNotify(SipRequest req, SubscriptionState state) {
		handleSubscriptionState(req, state);
		listener.onNotify(new MessageBody(req.getContentBody()));
	}

	private void selfRefresh() throws IOException {
		// After expiry or termination `active` is false, so a late refresh timer sends nothing.
		if (!active) {
			log.logTrace("doSelfRefresh: No active subscription");
			return;
		}
		setState(PendingRefresh);
		sendRefresh();
	}

	// =========================================================
	// Public methods
	//
	public void onSendError(int error, SipMessage msg) {
		log.logDebug("doSendError: ecode=[" + TransactionUser.StatusNames.nameOf(error) + "], msg=[" + msg + "]");
		// -2: transaction timed out
		if (error == -2) {
			// Any other error code is only logged.
			onTransactionTimeout();
		}
	}

	public void onSubsequentRequest(SipRequest req) {
		log.logInfo("doSubseqRequest: req=[" + req + "]");
		// 9: NOTIFY
		if (req.getMessageType() != 9) {
			log.logTrace("doSubseqRequest: unexpected SIP request");
			return;
		}
		try {
			doNotifyRequest(req);
		} catch (IOException e) {
			log.logException("doSubseqRequest: failed to send message", e);
		}
	}

	protected int getState() {
		return state;
	}

	public void stopNormally() throws IOException {
		log.logInfo("normalStop: state=[" + StateNames.stateName(state) + "]");
		// `Subscribed` unsubscribes immediately; Pending states defer the stop through
		// `stopPending` until the 2xx. Queue and Wait states tear down locally without sending
		// anything and keep their state; other states do nothing.
		switch (state) {
		case Subscribed:
			retryUnsubscribe();
			break;
		case PendingInitial:
		case PendingRefresh:
		case PendingForceRefresh:
			stopPending = true;
			break;
		case QueueInitial:
		case QueueRefresh:
		case QueueForceRefresh:
		case WaitRefresh:
		case WaitForceRefresh:
			clearTimers();
			closeDialog();
			closeBody();
			break;

		default:
		}
	}

	public void quickStop() {
		log.logInfo("quicklStop: state=[" + StateNames.stateName(state) + "]");
		// Timers are cleared before the switch. The 60-second timer armed by `retryUnsubscribe`
		// therefore stays scheduled, but since the state is `Idle` by the time it fires, it only
		// logs and clears `active`.
		clearTimers();
		switch (state) {
		case Idle:
			return;
		case Subscribed:
		case PendingRefresh:
		case PendingForceRefresh:
		case QueueRefresh:
		case WaitRefresh:
		case WaitForceRefresh:
			try {
				retryUnsubscribe();
			} catch (IOException e) {
				// A failed unsubscribe is only logged; the local teardown still runs.
				log.logWarning("quicklStop: failed to send Un-SUBSCRIBE", e);
			}
			break;

		case UnSubscribed:
		case PendingInitial:
		case PendingUnsub:
			break;

		default:
			log.logInfo("quicklStop: illegal internal state=[" + StateNames.stateName(state) + "]");
			// An unknown state returns before `closeDialog`, so the dialog stays open.
			return;
		}

		closeDialog();
		setState(Idle);
	}

	public void setListener(SubscribeListener cb) {
		listener = cb;
	}

	public void start(MimePart body) throws IOException {
		log.logInfo("start");
		// Only an `Idle` session can start; other calls are logged and ignored.
		if (state != Idle) {
			log.logTrace("start: unexpected internal state [" + StateNames.stateName(state) + "]");
			return;
		}
		this.body = body;
		setState(PendingInitial);
		try {
			sendInitialSubscribe();
		} catch (IOException e) {
			// A failed send returns the session to `Idle` before a new IOException, without the
			// original as cause, is thrown, so `start` can be called again.
			setState(Idle);
			throw new IOException();
		}

	}

	public void terminate() {
		log.logInfo("terminate: state=[" + StateNames.stateName(state) + "]");
		// Leaves `state` and `active` as they were; only timers and the dialog are released.
		if (state != Idle) {
			clearTimers();
			closeDialog();
		}
	}

	public void onResponse(SipResponse res) {
		log.logInfo("doResponse: res=[" + res + "]");
		// 8: SUBSCRIBE
		if (res.getMessageType() != 8) {
			log.logTrace("doResponse: unexpected SIP response");
			return;
		}
		try {
			doSubscribeResp_c(res);
		} catch (IOException e) {
			log.logException("doResponse: failed to send message", e);
		}
	}

	// =========================================================
	// Internal types
	//

	public static final class StateNames {
		/**
		 * Maps each state constant to its log label; unknown values give "<UNKNOWN>".
		 */
		public static final String stateName(int st) {
			switch (st) {
			case Idle:
				return "IDLE";
			case Subscribed:
				return "SUBSCRIBED";
			case UnSubscribed:
				return "UNSUBSCRIBED";
			case PendingInitial:
				return "PEND_INITIAL";
			case PendingRefresh:
				return "PEND_REFRESH";
			case PendingForceRefresh:
				return "PEND_FORCE_REFRESH";
			case PendingUnsub:
				return "PEND_UNSUB";
			case QueueInitial:
				return "QUEUE_INITIAL";
			case QueueRefresh:
				return "QUEUE_REFRESH";
			case QueueForceRefresh:
				return "QUEUE_FORCE_REFRESH";
			case QueueUnsub:
				return "QUEUE_UNSUB";
			case WaitRefresh:
				return "WAIT_REFRESH";
			case WaitForceRefresh:
				return "WAIT_FORCE_REFRESH";
			case WaitUnsub:
				return "WAIT_UNSUB";

			default:
				return "<UNKNOWN>";
			}
		}
	}

	public static final class ErrorNames {
		/**
		 * Names only the response codes listed here, for logging; any other code gives
		 * "<UNKNOWN>".
		 */
		public static final String errorName(int code) {
			switch (code) {
			case 200:
				return "OK";
			case 489:
				return "BAD_EVENT";
			case 415:
				return "UNSUPPORTED_MEDIATYPE";
			case 500:
				return "INTERNAL_ERROR";

			default:
				return "<UNKNOWN>";
			}
		}
	}
}
