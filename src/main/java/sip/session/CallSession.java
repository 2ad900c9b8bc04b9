/*
 * Drives one SIP voice call on top of an InviteDialogSession. It builds and answers SDP offers
 * through a MediaNegotiator, binds the RTP port and pushes the negotiated parameters into the
 * core's MediaSession, and reports progress to a SessionUser. An outgoing call begins with
 * start(). An incoming call begins with the three-argument constructor, followed by accept(),
 * reject() or the auto-reject timer. After that the dialog session calls back through the
 * SessionListener methods. Hold, remote hold, early media and network recovery are tracked in
 * mutable fields such as holdState, earlyMediaState, recovering and accepting, which most entry
 * points change while holding this object's lock. Timeouts run as TimerTask subclasses kept in a
 * seven-slot array and scheduled through the core.
 */
package sip.session;

import app.bus.BusException;
import app.log2.LogSink;
import app.net.ConnectorException;

import sip.DelegatingHeader;
import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.SipMethod;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core2.DialogMessage;
import sip.core2.ProfileRegistry;
import sip.session2.InviteDialogSession;
import sip.session2.InviteEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimerTask;

import logging.LoggerFactory;

import mime.MimePart;
import mime.PbxContent;
import mime.SdpContent;

import net.elnerel.Origin;
import net.elnerel.SessionDescription;

public class CallSession implements InviteDialogSession.SessionListener {
	private static final LogSink LOG = LoggerFactory.getLogger(CallSession.class);

	/**
	 * Shared by every instance, both for RTP port picks and for the random retry delays.
	 */
	private static Random random = new Random();

	/**
	 * Port most recently bound by openRtpPort in any session, or -1 before the first successful
	 * bind; when nextRtpPort's pick lands on it, the pick moves up by 2.
	 */
	private static int lastRtpPort = -1;

	/**
	 * Slot 0, armed by start() with the configured delay. It is cancelled by the first response
	 * beyond 100, by acceptance, by setup failure or by stop(). On expiry it stops the call; if
	 * the stop throws, it tears the session down locally and reports a start failure with 487.
	 */
	private class AutoDropTask extends TimerTask {
		@Override
		public void run() {
			LOG.logInfo("expired timer. type=[AUTO_DROP]");
			// The slot is freed first so isTimerRunning reports false and a later cancelTimer does
			// not try to cancel a task that has already fired.
			timers[0] = null;
			try {
				stop();
			} catch (IOException e) {
			    LOG.logError("failed to drop call", e);
			    terminate();
			    CallStatus evt = new CallStatus(201, 487, null);
				notifySessionStartFailed(evt);
			}
		}
	}

	/**
	 * Unlike the other tasks this one holds the session in a field, not through an outer instance,
	 * so cancelTimer can null it with clear(). A run that starts after the cancel then finds null
	 * and returns. It is armed from onEarlyDialogResponse and cancelled on acceptance, setup
	 * failure or stop.
	 */
	private static class AutoCancelTask extends TimerTask {
		private CallSession session;

		private AutoCancelTask(CallSession session) {
			this.session = session;
		}

		/**
		 * Synchronized together with the read in run(), so a clear() made by cancelTimer on
		 * another thread is seen before the task acts.
		 */
		private synchronized void clear() {
			session = null;
		}

		@Override
		public void run() {
			    LOG.logInfo("expired timer. type=[AUTO_CANCEL]");

			    CallSession current;
			    synchronized (this) {
			        current = session;
			    }
				if (current == null) {
					return;
				}

				// Reached only when the task was not cleared; the slot is freed before stop() so a
				// later schedule creates a new task.
				current.timers[1] = null;
				try {
					current.stop();
				} catch (IOException e) {
				    LOG.logError("failed to cancel", e);
				    current.terminate();
					CallStatus evt = new CallStatus(201, 487, null);
					current.notifySessionStartFailed(evt);
				}
		}
	}

	/**
	 * Slot 2, armed by startAutoRejectTimer and cancelled by accept(). On expiry it sends the
	 * rejection through autoReject, reports onSessionRejected with 480 and then terminates. If
	 * sending throws, it terminates first and reports a start failure with 480 instead.
	 */
	private class AutoRejectTask extends TimerTask {
		@Override
		public void run() {
			LOG.logInfo("expired timer. type=[AUTO_REJECT]");
			timers[2] = null;
			try {
				autoReject();
                CallStatus evt = new CallStatus(201, 480, null);
				notifySessionRejected(evt);
				terminate();
			} catch (IOException e) {
				LOG.logError("failed to reject", e);
				terminate();
				CallStatus evt = new CallStatus(201, 480, null);
				notifySessionStartFailed(evt);
			}
		}
	}

	/**
	 * On expiry it only frees slot 3.
	 */
	private class ByeCancelTask extends TimerTask {
		@Override
		public void run() {
			LOG.logInfo("expired timer. type=[BYE_CANCEL]");
			timers[3] = null;
		}
	}

	/**
	 * Slot 4: retries a re-negotiation that the peer refused or that could not be sent; method is
	 * the request kind handed to renegotiate.
	 */
	private class AutoNegotiationTask extends TimerTask {
		private int method;
		private String description;

		public AutoNegotiationTask(int method, String description) {
			this.method = method;
			this.description = description;
		}

		@Override
		public void run() {
			LOG.logInfo("expired timer. type=[AUTO-NEGOTIATION]");
			timers[4] = null;

			// If the peer has sent its own offer in the meantime, that exchange takes over and no
			// retry is sent.
			if (negotiator.getRemoteOffer() != null) {
				LOG.logDebug("re-negotiation has been done by peer");
				return;
			}

			pollPendingWork();
			try {
				MediaStream media = negotiator.getLocalMedia();
				// The re-sent offer carries the direction for the current hold state, so a retried
				// hold or unhold keeps what it asked for.
				media.setDirection(getHoldMediaState());

				inviteSession.renegotiate(method, new SdpContent(media.toSessionDescription()));
			} catch (IllegalStateException e) {
			    LOG.logNotice("failed to send re-negotiation: " + e.getMessage());

			    // Retry delay in ms: nextInt(190)*10+2100 gives 2100–3990 for an outgoing call,
			    // and nextInt(200)*10 gives 0–1990 for an incoming one, both in steps of 10; a
			    // draw of 50 yields 2600 or 500.
			    int timeout;
			    if (outgoing) {
			    	timeout = random.nextInt(190)*10+2100;
			    } else {
			    	timeout = random.nextInt(200)*10;
			    }
				startTimerForMethod(4, timeout, method);
			}
		}
	}

	/**
	 * Slot 5, armed by scheduleRecoveryRetry. It clears recovering first because recover() starts
	 * a new attempt only when that flag is false; with the flag set, recover() would just mark
	 * another retry.
	 */
	private class AutoRecoveryTask extends TimerTask {
		@Override
		public void run() {
			LOG.logInfo("expired timer. type=[AUTO_RECOVERY]");
			timers[5] = null;
			// Takes the session's own monitor, the one recover() and the synchronized listener
			// callbacks use, so the flag change and the new attempt happen as one step for them.
			synchronized (CallSession.this) {
				recovering = false;
				try {
					recover();
				} catch (Throwable e) {
					LOG.logError("Failed to retry to recover session", e);
				}
			}
		}
	}

	/**
	 * Slot 6: resends the session refresh of the given request kind after the delay chosen in
	 * handleUpdateFailed.
	 */
	private class AutoRefreshTask extends TimerTask {
		private int method;

		public AutoRefreshTask(int method) {
			this.method = method;
		}

		@Override
		public void run() {
			LOG.logInfo("expired timer. type=[AUTO_REFRESH]");
			timers[6] = null;
			inviteSession.sendRefresh(method);
		}
	}

	/**
	 * Log names for the timer slots. Each index is also the timers array position and the switch
	 * case in scheduleTimer, so a new timer must be added in all three places.
	 */
	private static final class TimerType {
		static final String name(int type) {
			String ret = "<UNKNOWN_TIMER>";
			switch (type) {
			case 0:
				ret = "AUTO_DROP";
				break;
			case 1:
				ret = "AUTO_CANCEL";
				break;
			case 2:
				ret = "AUTO_REJECT";
				break;
			case 3:
				ret = "BYE_CANCEL";
				break;
			case 4:
				ret = "AUTO_NEGOTIATION";
				break;
			case 5:
				ret = "AUTO_RECOVERY";
				break;
			case 6:
			    ret = "AUTO_REFRESH";
			    break;
			}

			return ret;
		}
	}

	/**
	 * Callbacks from this session to the layer above. Most call sites copy the user field into a
	 * local and skip the call when it is null.
	 */
	public interface SessionUser {
		public void onHoldStarted();

		public void onSpecialDialCompleted();

		public void onRemoteHold(boolean held);

		public void onSessionStopped(CallStatus evt);

		public void onSessionStarted();

		public void onDigitsSent();

		public void onMediaStarted();

		public void onHoldFailed();

		public void onUnholdFailed();

		public void onSessionRejected(CallStatus evt);

		public void onSessionStartFailed(CallStatus evt);

		public void onHoldInfoFailed();

		public void onMediaChanged(MediaStream oldMedia, MediaStream newMedia);

		public void onSessionStarting(CallStatus evt);

		public void onReorderTone();

		public void onHoldReleased();

		public void onRemoteHoldReleased();

		public void onPrepareMedia();
	}

	/**
	 * Set after construction through setUser; while it is null most notifications are only logged.
	 */
	private SessionUser user;

	/**
	 * Set by onFlowClosed when the transport flow drops outside recovery; accept() defers while it
	 * is true and recoverSession clears it. Volatile because onFlowClosed writes it without taking
	 * the lock.
	 */
	private volatile boolean disconnected = false;

	/**
	 * Last state passed on by notifyCallState; starting at -1 makes the first update always emit
	 * an event.
	 */
	private int callState = -1;

	/**
	 * The INVITE that created an incoming session; null for outgoing calls.
	 */
	private SipRequest initialInvite = null;

	/**
	 * As onEarlyDialogResponse sets and logs it: 0 nothing, 2 local ring-back, 3 remote early
	 * media; 1 is only logged as unsupported. The final answer in startRemoteMedia and stop()
	 * reset it to 0.
	 */
	private int earlyMediaState = 0;

	/**
	 * True while media runs from a provisional answer; getAudioMode then gives mode 2, except in
	 * the NcomFmcC profile.
	 */
	private boolean provisional = false;

	/**
	 * Read by getAudioMode; changed only through setMute.
	 */
	private boolean muted = false;

	/**
	 * Local hold: 0 OFF, 1 ON, 2 PEND_OFF, 3 PEND_ON, as HoldState names them. A pending value
	 * lasts until the re-negotiation or INFO outcome arrives.
	 */
	private int holdState = 0;

	/**
	 * Peer has put this call on hold; written through the synchronized setRemoteHeld and read by
	 * isRemoteHeld.
	 */
	private boolean remoteHeld = false;

	/**
	 * PBX mode: the pending dial digits were sent after the special dial tone; negotiateBody
	 * resets it when the special dial completes.
	 */
	private boolean digitsSent = false;

	/**
	 * PBX mode: the special dial tone arrived while no dial string was pending.
	 */
	private boolean specialDialToneReached = false;

	/**
	 * A recovery exchange is in flight. recover() sets it; a success, a failure or the retry timer
	 * clears it.
	 */
	private boolean recovering = false;

	/**
	 * Another recovery was asked for while one was in flight; the running attempt's outcome then
	 * schedules a fresh attempt instead of ending recovery.
	 */
	private boolean retryRecovery = false;

	/**
	 * accept() was called while recovering or disconnected; recoverSession or onSuccess calls
	 * accept() again later.
	 */
	private boolean accepting = false;

	/**
	 * Recovery decided the call cannot continue; finishPendingTermination acts on it later.
	 */
	private boolean terminatePending = false;

	/**
	 * PBX mode digits waiting for the special dial tone; handlePbxInfo sends them in an INFO.
	 */
	private String pendingDialString = null;

	/**
	 * Network description from core.getDisplayName(), taken at construction; isNetworkChanged
	 * compares the current value against it.
	 */
	private String networkInfo = null;

	/**
	 * When true, updateNormalHold treats a failed unhold as released; it is reset after every
	 * non-provisional hold outcome.
	 */
	private boolean pendingTransferCancelFailureIgnored = false;

	/**
	 * Changes hold handling: setNormalHold also switches to the wildcard address,
	 * getHoldMediaState keeps direction 1, and getAudioMode gives 1 while held.
	 */
	private boolean transHoldSpbx = false;

	/**
	 * Indexed by the TimerType values 0–6; a non-null slot holds a task that has been scheduled
	 * and has not yet run or been cancelled.
	 */
	private TimerTask[] timers = new TimerTask[7];

	/**
	 * False only for sessions built from a received INVITE. It picks the retry-delay band and what
	 * recovery does with a call that is still being set up.
	 */
	private boolean outgoing = true;

	// picks the next even port in [min, max], avoiding the port that was set up last
	private static synchronized int nextRtpPort(boolean portEven, int lastPort, int min, int max){
		int port;
		// A range of fewer than three ports (min >= max, or max - min == 1) always yields min.
		if (min < max && (max - min) != 1) {
			// First pick: a random offset in [min, max-1], rounded up to even; with min 10000, max
			// 20000 and a draw of 5001, 15001 becomes 15002.
			if (lastPort == -1) {
				port = min + random.nextInt(max - min);
				if (port % 2 == 1) {
					++port;
				}
			} else if (lastPort % 2 == 0) {
				port = lastPort +  2;
			} else {
				port = lastPort + 3;
			}
			// Past max, or at max when the flag is set, the pick wraps to the first even port at
			// or above min; with last 19998, max 20000 and the flag set, 20000 wraps to min.
			if (port > max || (port == max && portEven)) {
				if (min % 2 == 0) {
					port = min;
				} else {
					port = min + 1;
				}
			}
			// If the pick equals the port bound last by any session, it moves up one even step and
			// wraps the same way.
			if(lastRtpPort == port){
			    port = port + 2;
			    if(port > max || (port == max && portEven)){
				     if(min % 2 != 0)
					return min + 1;
				     else
					return min;
			    }
			    else
				    return port;
			}
			else
			    return port;
		} else {
			port = min;
		}

		return port;
	}

	/**
	 * Used for the first attempt of a bind; -1 selects the random start.
	 */
	private static synchronized int firstRtpPort(boolean portEven, int min, int max) {
		return nextRtpPort(portEven, -1, min, max);
	}

	/**
	 * Configured SIP status for this setting, used only when it is 300 or more: 0 or 200 falls
	 * back to defaultCode, while 486 is kept.
	 */
	private int getResponseCode(int typeId, int defaultCode) {
		int ret = core.getSettings().getInt(typeId);

		if (ret < 300) {
			ret = defaultCode;
		}
		return ret;
	}

	/**
	 * True only for a non-empty body of type application/sdp; callers cast the body to SdpContent
	 * after this check.
	 */
	private boolean hasSdpBody(SipMessage msg) {
		if (msg.getContentLength() <= 0) {
			return false;
		}
		if ("application/sdp".equals(msg.getContentBody().getContentType())){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Log names for holdState; isPending covers the two states that wait for an answer.
	 */
	private static class HoldState {
		static final String name(int state) {
			String ret = "<UNKNOWN>";

			switch (state) {
			case 0:
				ret = "OFF";
				break;
			case 1:
				ret = "ON";
				break;
			case 2:
				ret = "PEND_OFF";
				break;
			case 3:
				ret = "PEND_ON";
				break;
			}

			return ret;
		}

		public static boolean isPending(int state) {
			return (state == 3 || state == 2);
		}
	}

	/**
	 * Source of settings, local address, media session, timer scheduling and the session registry
	 * used throughout.
	 */
	private final InviteSessionManager core;

	/**
	 * Dialog this call drives; the constructor registers this object as its listener.
	 */
	private final InviteDialogSession inviteSession;

	/**
	 * Keeps the local and remote offers and answers; built in the constructor from the profile,
	 * settings, local address and network info.
	 */
	private MediaNegotiator negotiator;

	/**
	 * Setup shared by both directions. It registers as the dialog's listener, sets the 100rel
	 * option from a setting, and starts the session timer from three settings, except in the PBX
	 * profile where no session refresher is set up.
	 */
	public CallSession(InviteSessionManager core, InviteDialogSession inviteSession) {

		this.core = core;
		this.inviteSession = inviteSession;
		inviteSession.setListener(this);
		// Must run before the negotiator is built, because the value is passed to it.
		networkInfo = getNetworkInfo();

		negotiator = new MediaNegotiator(getSpecMode(), core.getSettings(), core.getLocalAddress(), networkInfo, this);

		LOG.logDebug("creating call session," +
				"isession=[" + inviteSession + "]" +
				",netinfo=[" + networkInfo + "]");
		CallSettingNames cfg = core.getSettings();
		inviteSession.setRel100Option(cfg.getInt(65539));

		if (ProfileRegistry.isDocomoPbx(getSpecMode())) {
		    LOG.logDebug("skip to setup session-refresher for docomo-pbm mode");
		} else {
			inviteSession.startSessionTimer(cfg.getInt(65540), cfg.getInt(65542), cfg.getInt(65543));
		}
	}

	/**
	 * Incoming call: marks the session as not outgoing and validates the INVITE; a
	 * ConnectorException from that check goes to the caller. Any SDP offer is stored, so accept()
	 * will answer instead of offering.
	 */
	public CallSession(InviteSessionManager core, InviteDialogSession inviteSession, SipRequest invite) throws ConnectorException {

		this(core, inviteSession);

		outgoing = false;

		initialInvite = invite;

		inviteSession.validateInvite(invite);

		try {
			// A body that is not SdpContent throws ClassCastException here; it is logged and
			// rethrown to the caller.
			SdpContent sdp = (SdpContent) invite.getContentBody();
			if (sdp != null) {
				negotiator.setRemoteOfferSdp(sdp);
			}
		} catch (RuntimeException e) {
			LOG.logError("unexpected SDP", e);
			throw e;
		}
	}

	/**
	 * Answers a re-INVITE without SDP: the 200 carries a fresh local offer on the current port.
	 * The answer is then expected later through negotiateBody. Returns false only if the response
	 * cannot be sent.
	 */
	private boolean lazyRenegotiate(SipRequest update) {
	    int localport = negotiator.getLocalPort();
	    try {
	    	LOG.logInfo("start lazy re-negotiation");
	    	MediaStream media = prepareOffer(localport, core.getSessionTimeout());

	        SipResponse res = update.createResponse(200);
	        res.setContentBody(new SdpContent(media.toSessionDescription()));
	        inviteSession.addSessionInfo(res);
			res.send();
			negotiator.clearNegotiation();

			// In PBX mode a re-INVITE without SDP also ends the remote hold.
			if (isDocomoPbxMode()) {
				setRemoteHeld(false);
			}
			return true;
	    } catch (IOException e) {
				LOG.logError("failed to send response", e);
				return false;
	    }
	}

	/**
	 * Refresh with an unchanged origin: answers 200 and echoes the current local media only when
	 * the request carried SDP, so the peer sees no change.
	 */
	private boolean refreshSession(SipRequest update) {
	    LOG.logDebug("doSessionRefresh. req=[" + update + "]");
	    SipResponse res = update.createResponse(200);

	    if (hasSdpBody(update)) {
			negotiator.negotiateMedia();
			MediaStream media = negotiator.getLocalMedia();

			res.setContentBody(new SdpContent(media.toSessionDescription()));
	    }
		try {
			inviteSession.addSessionInfo(res);
			res.send();
		} catch (IOException e) {
				LOG.logError("failed to send response", e);
				return false;
		}
		return true;
	}

	/**
	 * Handles a changed offer in a re-INVITE or UPDATE. It compares the offer with the current
	 * remote media, reacts to hold and wildcard-address changes, then answers 200 with a local
	 * answer and applies the new negotiation to RTP. Returns false only when the response cannot
	 * be sent.
	 */
	private boolean updateSession(SipRequest update) {
	    MediaStream currMedia = negotiator.getRemoteOffer();
	    // With no outstanding remote offer, any pending hold change of ours is settled here:
	    // PEND_ON goes back to OFF and PEND_OFF back to ON.
	    if (currMedia == null) {
	        currMedia = negotiator.getRemoteMedia();

	        if (holdState == 3) {
	            holdState = 0;
	        } else if (holdState == 2) {
	            holdState = 1;
	        }
	    }
	    int state = currMedia.getDirection();

    	int localport = negotiator.getLocalPort();

	    SdpContent sdp = (SdpContent) update.getContentBody();

	    MediaStream newMedia = negotiator.createRemoteOffer(sdp);

	    int updateEvent = 0;
		int receivedState = newMedia.getDirection();

	    // When the peer moves to a wildcard connection address, recording stops; a move back from
	    // wildcard sets updateEvent 2, so the full RTP config is applied again after the answer.
	    if (currMedia.isAnyLocalAddress() == false && newMedia.isAnyLocalAddress() == true) {
	        LOG.logInfo("stop RTP on receiving wildcard address");
	        getRtpStack().stopRecording();

	        updateEvent = 1;
	    } else if (currMedia.isAnyLocalAddress() == true && newMedia.isAnyLocalAddress() == false) {
	        LOG.logInfo("resume RTP on receiving non-wildcard address");
	        updateEvent = 2;
	    }

    	LOG.logDebug("doSessionUpdate,pstate=[" + MediaStream.directionName(state) + "]," +
    			"nstate=[" + MediaStream.directionName(receivedState) + "]," +
				"holdingState=[" + HoldState.name(holdState) + "]");
	    if (state != receivedState) {
	    	int type = getSpecMode();
			boolean isUnhold;
			// NcomFmc profiles past index 4 treat inactive as hold; the others use the
			// sendrecv/sendonly pair.
			if (ProfileRegistry.isNcomFmc(type) && ProfileRegistry.getIndex(type) > 4) {
				isUnhold = !handleInactiveHoldUpdate(currMedia, newMedia);
	        } else {
				isUnhold = !handleHoldUpdate(currMedia, newMedia);
            }

			// isUnhold is true when neither helper recognised the direction change; the update is
			// still answered.
			if (isUnhold) {
				LOG.logNotice("unsupported update");
			}
	    } else {
        	LOG.logInfo("no state update. c=[" + newMedia.toSessionDescription().getConnection() + "]");
	    }

	    // The new offer is stored only now, after the comparison above has used the previous
	    // remote media.
	    negotiator.setRemoteOfferSdp(sdp);
    	try {
    	    MediaStream media = prepareAnswer(localport, core.getSessionTimeout());
    	    media.setAnyLocalAddress(newMedia.isAnyLocalAddress());
    	    media.setDirection(media.getDirection());

    	    SipResponse res = update.createResponse(200);
    	    res.setContentBody(new SdpContent(media.toSessionDescription()));
    	    inviteSession.addSessionInfo(res);
			inviteSession.updateOffer(res.getContentBody());
    	    res.send();

    	    // The negotiation is evaluated after the 200 is sent. With SRTP keys and direction 0
    	    // or 1, the running stream gets the new keys.
    	    MediaStream current = negotiator.negotiateMedia();

    	    current.setDirection(media.getDirection());
    	    if (negotiator.hasCrypto() && (media.getDirection() == 0 || 1 == media.getDirection())) {
    	        getRtpStack().updateConfig(buildStreamParams(current));
		    }

	        // Coming back from a wildcard address applies the full config again.
	        if (updateEvent == 2) {
	            getRtpStack().setConfig(buildStreamParams(current));
			}
			return true;
    	} catch (IOException e) {
			LOG.logError("failed to send response", e);
			return false;
    	}
	}

	/**
	 * Decides between refresh and update. With SDP, it compares the stored origin with the new one
	 * through isModifiedFrom, and a missing origin on either side counts as updated. Without SDP,
	 * only an empty re-INVITE counts as updated.
	 */
	private boolean isSessionUpdated(SipRequest update) {
		if (hasSdpBody(update)) {
			// The baseline is an outstanding remote offer if there is one, otherwise the last
			// negotiated remote media.
			MediaStream media = negotiator.getRemoteOffer();
			if( media == null ){
				media = negotiator.getRemoteMedia();
			}
			Origin origin = media.getOrigin();

			if (origin == null) {
				return true;
			}

			SdpContent sdp = (SdpContent) update.getContentBody();
			Origin updatedOrigin = sdp.getSession().getOrigin();

			if (updatedOrigin == null) {
				return true;
			}
			boolean updated = origin.isModifiedFrom(updatedOrigin);
			LOG.logDebug("sdp origin: [" + origin + "]->[" + updatedOrigin + "], updated=[" + updated + "]");
			return updated;
		} else {
			// a re-INVITE without SDP counts as an update
			if (update.getContentLength() == 0  &&
					update.getMethod() == 2) {
				LOG.logDebug("Re-INV w/o SDP found. updated=[true]");
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Profile value taken from core.getMaxSessions(); any exception yields ProfileRegistry.NONE.
	 */
	private int getSpecMode() {
		 try {
				return core.getMaxSessions();
		 } catch (Exception e) {
				LOG.logNotice("failed to get spec mode");
		 }

		 return ProfileRegistry.NONE;
	}

	/**
	 * Null when core is null or the lookup throws; isNetworkChanged treats null as a state of its
	 * own.
	 */
	private String getNetworkInfo() {
		try {
		    if (core == null) {
		        return null;
			}
			String network = core.getDisplayName();
			return network;
		} catch (Exception e) {
			LOG.logNotice("failed to get network information");
		}

		return null;
	}

	/**
	 * Any exception reads as false, so the branches for PBX mode are skipped.
	 */
	private boolean isDocomoPbxMode() {
	    try {
	       	return core.isSmartPbxMode();
	    } catch (Exception e) {
			LOG.logNotice("failed to get docomo-pbx mode");
	    }

	    return false;
	}

	boolean isVoipRegistered() throws BusException {
	    return core.isVoipRegistered();
	}

	private synchronized void pollPendingWork() {
	}

	private void prepareRequest(SipRequest request){
	}

	/**
	 * Outgoing initial INVITE: sets header 201719854 to the local name address, then adds the IMS
	 * feature tags.
	 */
	private void prepareInitialInvite(SipRequest invite) {
	    invite.setHeader(201719854, new DelegatingHeader(getLocalNameAddress()));

		addFeatureTags(invite);
	}

	private void prepareReInvite(SipRequest invite) {
	    invite.setHeader(201719854, new DelegatingHeader(getLocalNameAddress()));
	}

	private void prepareUpdate(SipRequest invite) {
	    invite.setHeader(201719854, new DelegatingHeader(getLocalNameAddress()));
	}

	/**
	 * Each notify helper copies user into a local once, so the null check and the call see the
	 * same object even if setUser runs in between.
	 */
	private void notifySessionRejected(CallStatus evt) {

	    LOG.logInfo("onSessionRejected: ev=[" + evt + "]");

		SessionUser user = this.user;
		if (user == null) {
			LOG.logNotice("session user is null");
		} else {
			user.onSessionRejected(evt);
		}
	}

	private void notifySessionStartFailed(CallStatus evt) {
	    LOG.logInfo("onSessionStartFailed: ev=[" + evt + "]");

		SessionUser user = this.user;
		if (user == null) {
			LOG.logNotice("session user is null");
		} else {
			user.onSessionStartFailed(evt);
		}
	}

	/**
	 * Besides the callback, moves the call state to 3 and emits it through notifyCallState.
	 */
	private void notifySessionStarted() {
		SessionUser user = this.user;
		if (user == null) {
			LOG.logNotice("session user is null");
		} else {
			user.onSessionStarted();
		}
		updateCallState(3);
	}

	private void notifySessionStarting(CallStatus evt) {
	    LOG.logInfo("onSessionStarting: ev=[" + evt + "]");

		SessionUser user = this.user;
		if (user == null) {
			LOG.logNotice("session user is null");
		} else {
			user.onSessionStarting(evt);
		}
	}

	private void notifySessionStopped(CallStatus evt) {
		SessionUser user = this.user;
		if (user == null) {
			LOG.logNotice("session user is null");
		} else {
			user.onSessionStopped(evt);
		}
	}

	/**
	 * IMS profiles only. The realm setting is a list split on ';': each 'name=value' token becomes
	 * a parameter of the contact address through putParameter, and other tokens are added with an
	 * empty value. For "a=1;b" that puts a=1 and adds b. The same string with "*;" in front
	 * becomes the Accept-Contact header, and the tag setting becomes P-Preferred-Service.
	 */
	private void addFeatureTags(SipRequest invite) {
	    if (!ProfileRegistry.isIms(getSpecMode())) {
	        return;
	    }

	    String contacts = core.getAudioConfig().getRealm();

		if( contacts != null ){
			// With no contact header present, an empty DelegatingHeader is installed so the
			// parameters have an address to go on.
			DelegatingHeader header = (DelegatingHeader) invite.getFirstHeader(235274253);
			if (header == null ) {
				LOG.logInfo("no contact header found. set feature tags only.");

				header = new DelegatingHeader(null, null);
				invite.setHeader(235274253, header);
			}

			SipAddress featureSet = header.getDelegate();

		    StringTokenizer st = new StringTokenizer(contacts, ";");

			while (st.hasMoreTokens() == true) {
			    String featurestr = st.nextToken();

			    int index = featurestr.indexOf("=");

				// index > 0 also sends a token that starts with '=' to the bare-parameter branch,
				// whole.
				if (index > 0) {
					String feature = featurestr.substring(0, index);
					String value   = featurestr.substring(index + 1);

					LOG.logDebug("onSendingInitialInvite: fname=[" + feature + "], fvalue=[" + value + "]");
					featureSet.putParameter(feature, value, false);
				} else {
					LOG.logDebug("onSendingInitialInvite: token=[" + featurestr + "]");
					featureSet.addParameter(featurestr, "");
				}
			}
		}

	    if( contacts != null ){
			try {
				// A header that cannot be added is logged and left out; the other steps still run.
				invite.addTextHeader(235077634, "*;" + contacts);
			} catch (RuntimeException e) {
			    LOG.logError("failed to add Accept-Contact header", e);
			}
	    }

	    String spsHeader = core.getAudioConfig().getTag();
	    if( spsHeader != null ){
			try {
				invite.addTextHeader(201457756, spsHeader);
			} catch (RuntimeException e) {
			    LOG.logError("failed to add P-Preferred-Service header", e);
			}
	    }
	}

	/**
	 * The same contact feature-tag step as addFeatureTags, for an outgoing 200; Accept-Contact and
	 * the preferred-service header are not added.
	 */
	private void addResponseFeatureTags(SipResponse invite) {
	    if (!ProfileRegistry.isIms(getSpecMode())) {
	        return;
	    }

	    String contacts = core.getAudioConfig().getRealm();

		if( contacts != null ){
			DelegatingHeader header = (DelegatingHeader) invite.getFirstHeader(235274253);
			if (header == null ) {
				LOG.logInfo("no contact header found. set feature tags only.");

				header = new DelegatingHeader(null, null);
				invite.setHeader(235274253, header);
			}

			SipAddress featureSet = header.getDelegate();

		    StringTokenizer st = new StringTokenizer(contacts, ";");

			while (st.hasMoreTokens() == true) {
			    String featurestr = st.nextToken();

			    int index = featurestr.indexOf("=");

				if (index > 0) {
					String feature = featurestr.substring(0, index);
					String value   = featurestr.substring(index + 1);

					LOG.logDebug("onSendingInitialInvite: fname=[" + feature + "], fvalue=[" + value + "]");
					featureSet.putParameter(feature, value, false);
				} else {
					LOG.logDebug("onSendingInitialInvite: token=[" + featurestr + "]");
					featureSet.addParameter(featurestr, "");
				}
			}
		}
	}

	/**
	 * Starts media from a provisional or final answer. The SDP comes from the response or, when
	 * the response has none, from the dialog's pending body.
	 */
	private void startRemoteMedia(SipResponse res) throws SocketException {
	    int score = res.getStatusCode();

	    SdpContent sdp = (SdpContent) res.getContentBody();

	    if (sdp == null) {
	        sdp = (SdpContent) inviteSession.getPendingBody();
	    }
	    LOG.logInfo("start remote media for session receiver. scode=[" + score + "], sdp=[" + sdp.getContentType() + "]");

	    // RTP is put on hold before the answer is applied, then configured again below.
	    getRtpStack().hold();

	    boolean rtpSetupCompleted = negotiator.setRemoteAnswerSdp(sdp);

	    MediaStream media = negotiator.negotiateMedia();

		// A final answer after early media (state 3) only updates the running stream, and only
		// when setRemoteAnswerSdp reported that setup completed; otherwise the stream is started
		// with applyConfig. In every final case earlyMediaState goes back to 0.
		if (score < 200) { // provisional
			provisional = true;
			getRtpStack().setGainLevel(getAudioMode());
			getRtpStack().applyConfig(buildStreamParams(media));
		} else {
			provisional = false;

			if (earlyMediaState == 3) {
				getRtpStack().setGainLevel(getAudioMode());
				if (rtpSetupCompleted) {
					getRtpStack().setConfig(buildStreamParams(media));
				}
			} else {
				getRtpStack().setGainLevel(getAudioMode());
				getRtpStack().applyConfig(buildStreamParams(media));
			}
			earlyMediaState = 0;
		}
	    if (getRtpStack().isStarted()) {
	        SessionUser user = this.user;
	        if (null != user) {
	            user.onMediaStarted();
	        }
	    }
	}

	/**
	 * INFO events in PBX mode, named by their log lines. 130–133, 135 and 136 toggle RTP features,
	 * and 134 (special dial tone) completes the hold and sends any pending dial digits. 137, 138,
	 * 32770 and 32771 are only logged, and unknown codes get a notice.
	 */
	private void handlePbxInfo(PbxContent evt) {
		int info = evt.getEventCode();
		switch(info) {
		case 130:
		    LOG.logInfo("stop all local tones");
		    getRtpStack().hold();
		    break;
		case 131:
		    LOG.logInfo("play local ring-back-tone");
		    getRtpStack().release();
		    break;
   		case 132: {
    		LOG.logInfo("play local re-order-tone");
			getRtpStack().enableAec();

    		SessionUser user = this.user;
    		// The re-order tone is reported only when no dial digits were sent.
    		if ((null != user) && !digitsSent) {
    		    user.onReorderTone();
			}
		    break;
   		}
		case 133:
		    LOG.logInfo("play local busy-tone");
		    getRtpStack().enableAec();
		    break;
		case 134:
			LOG.logInfo("play local special-dial-tone");

			// The special dial tone means the hold is in effect, so ON is set and reported if it
			// was not already.
			if (holdState != 1) {
				holdState = 1;
				user.onHoldStarted();
			}

			getRtpStack().enableAgc();
			// Pending digits go out now as code 32771, and digitsSent marks the dial as in
			// progress. With nothing pending, specialDialToneReached records that the tone came.
			if (pendingDialString != null) {
				PbxContent digits = new PbxContent(32771, pendingDialString);
				inviteSession.sendInfo(digits);
				pendingDialString = null;
				digitsSent = true;

				user.onDigitsSent();
			} else {
			    specialDialToneReached = true;
			}
		    break;
		case 135:
    		LOG.logInfo("play local hold-tone");
			getRtpStack().disableAec();

			// In PBX mode the hold tone confirms the hold if it is not already ON.
			if (isDocomoPbxMode() && (holdState != 1)) {
			    holdState = 1;
				user.onHoldStarted();
			}
    		break;
		case 136:
		    LOG.logInfo("TODO: play local service-set-tone");
            getRtpStack().disableAgc();
			break;
		case 137:
		    LOG.logInfo("TODO: play local call-wating-tone");
		    break;
		case 138:
		    LOG.logInfo("TODO: play local call-waiting-ring-back-tone");
		    break;
		case 32770:
		    LOG.logInfo("TODO: receive service activation event");
		    break;
		case 32771:
		    LOG.logInfo("TODO: receive digit event. digit=[" + evt.getArgument() + "]");
		    break;
		default:
			LOG.logNotice("unknown pbx info. info=[" + evt.getInfoLine() + "]");
			break;
		}
	}

	/**
	 * After a successful recovery answer, applies the negotiated media again and re-applies
	 * routing, hold and mute through their setters. Exceptions are only logged; the caller still
	 * clears recovering.
	 */
	private synchronized void restartMedia() {
        try {
        	pollPendingWork();

            MediaStream media = negotiator.negotiateMedia();

           	getRtpStack().setGainLevel(getAudioMode());
			getRtpStack().applyConfig(buildStreamParams(media));

            setRouting(getRouting());
            setHold(isOnHold());
            setMute(isMuted());
        } catch (Exception e) {
            LOG.logError("Failed to start media", e);
        }
	}

	/**
	 * Clears retryRecovery, since this call is the retry it asked for, and arms slot 5 for
	 * 2100–3990 ms; AutoRecoveryTask then calls recover().
	 */
	private synchronized void scheduleRecoveryRetry() {
	    LOG.logDebug("retrying recover session,session=[" + inviteSession + "]");

	    retryRecovery = false;

	    startTimer(5, (random.nextInt(190)*10)+2100l);
	}

	protected InviteSessionManager getCore() {
	    return core;
	}

	private synchronized void setRemoteHeld(boolean f) {
	    remoteHeld = f;
	}

	/**
	 * Maps negotiated media to a MediaConfig: remote address and port from the negotiator, payload
	 * fields from the first codec, ptime values, the SRTP keys when crypto was negotiated, and
	 * three delay settings.
	 */
	MediaSession.MediaConfig buildStreamParams(MediaStream media) {
		CallSettingNames cfg = core.getSettings();

		MediaStream.Codec rtpParams = media.firstCodec();
		MediaSession.MediaConfig rtpParam = new MediaSession.MediaConfig();

	    rtpParam.setLocalAddress(negotiator.getRemoteAddress());
		rtpParam.setMinFrames(negotiator.getRemotePort());

		rtpParam.setRxPort(rtpParams.getPtype());
		rtpParam.setMode(rtpParams.getPayloadType());

		rtpParam.setKeepAliveSec(media.getMaxPtime());
		rtpParam.setPtimeMs(media.getPtime());
		rtpParam.setSecure(negotiator.hasCrypto());

		/*
		 *  check RTCP
		 */
		if (negotiator.hasCrypto()) {
			rtpParam.setLocalKey(new MediaSession.Payload(negotiator.getLocalCryptoKey()));

			rtpParam.setRemoteKey(new MediaSession.Payload(negotiator.getRemoteCryptoKey()));
		}

		/*
		 *  store some RTP parameters
		 */

		rtpParam.setPollIntervalMs(cfg.getInt(65558));
		rtpParam.setMaxDelay(cfg.getInt(65559));
		rtpParam.setMinDelay(cfg.getInt(65560));

		// Payload type 0 is cast to AmrCodec, and 6–9 to SilkCodec. firstCodec must return those
		// classes for those types, or the cast throws.
		if (rtpParams.getPayloadType() == 0) {
			rtpParam.setTxPort(((MediaStream.AmrCodec) rtpParams).largestMode());
		}

		if (rtpParams.getPayloadType() == 6
				|| rtpParams.getPayloadType() == 7
				|| rtpParams.getPayloadType() == 8
				|| rtpParams.getPayloadType() == 9) {
			MediaStream.SilkCodec params = (MediaStream.SilkCodec) rtpParams;

			int version = params.getFrameSize();
			boolean useUlp = params.isInbandFec();
			boolean useInband = params.isDtx();
			int redPayload = params.getComplexity();
			int ptime = params.getMaxBitrate();

			rtpParam.setJitterConfig(new MediaSession.JitterConfig(version, useUlp, useInband, redPayload, ptime));
		}

		return rtpParam;
	}

	/**
	 * Hold through SDP re-negotiation. It is allowed only from OFF or ON, only for a real change,
	 * and only on an established dialog; each refusal returns false and leaves the state as it
	 * was. Otherwise holdState becomes PEND_ON or PEND_OFF, and unless the SDP mode setting is 256
	 * an offer with the hold direction is sent. The outcome arrives later in updateNormalHold.
	 * Returns true even when renegotiate throws.
	 */
	private synchronized boolean setNormalHold(boolean hold) {
	    if (holdState != 0 && holdState != 1) {
	        LOG.logNotice("setHold: no update. holdState=[" + HoldState.name(holdState) + "]");
	        return false;
	    }

	    if (holdState == 0 && hold == false) {
	        LOG.logInfo("setHold: no update. holdState=[" + HoldState.name(holdState) + "]");
	        return false;
	    }

	    if (holdState == 1 && hold == true) {
	        LOG.logInfo("setHold: no update. holdState=[" + HoldState.name(holdState) + "]");
	        return false;
	    }

	    if (inviteSession == null) {
	        LOG.logInfo("setHold: no invite session. ignore request");
	        return false;
	    }

	    if (!inviteSession.isEstablished()) {
	        String state = InviteDialogSession.SessionStateNames.describe(inviteSession.getState());

	      	LOG.logNotice("setHold: invite session is not in ACTIVE state. ignore request. state=[" + state + "]");
	      	return false;
	    }

	    int spbxMode = core.getSettings().getInt(65586);

	    if (hold) {
	        holdState = 3;
	    } else {
	        holdState = 2;
		}
	    LOG.logDebug("setHold: hold=[" + hold + "], state=[" + HoldState.name(holdState) + "], mode=[" + SdpMode.formatSdpMode(spbxMode) + "]");
	    LOG.logDebug("setHold: isTransHoldSpbx=[" + transHoldSpbx + "], isPendingTransferCancelFailureIgnored=[" + pendingTransferCancelFailureIgnored + "]");

		if (spbxMode != 256) {
			MediaStream media;
			// With no outstanding remote offer, the local media is offered again; otherwise the
			// answer media is changed.
			if (negotiator.getRemoteOffer() == null) {
				media = negotiator.getLocalMedia();
			} else {
				media = negotiator.getAnswerMedia();
			}
			media.setDirection(getHoldMediaState());

			// With transHoldSpbx, hold also switches to the wildcard connection address, and
			// unhold switches back.
			if (transHoldSpbx == true) {
				media.setAnyLocalAddress(hold);
			}

			media.touch();

			try {
				inviteSession.renegotiate(10, new SdpContent(media.toSessionDescription()));
			} catch (IllegalStateException e) {
				LOG.logNotice("failed to send normal hold: " + e.getMessage());
			}
		}

	    return true;
	}

	/**
	 * Remote hold through inactive: any of directions 0–2 moving to 3 (inactive) is a hold, and 3
	 * moving to 0–2 is a release. A hold sets audio to mode 3; a release restores getAudioMode().
	 * Any other transition returns false.
	 */
	private boolean handleInactiveHoldUpdate(MediaStream currMedia, MediaStream receivedMedia) {
	    int cstate = currMedia.getDirection();
	    int nstate = receivedMedia.getDirection();

	    if (((cstate == 0) ||
	         (cstate == 1) ||
	         (cstate == 2)) &&
	    		         (nstate == 3)) {
	        LOG.logInfo("on-hold(ncom_fmc_b) set (" + MediaStream.directionName(cstate) + " -> inactive). c=[" + receivedMedia.toSessionDescription().getConnection() + "]");

	        setRemoteHeld(true);

	        SessionUser user = this.user;
	        if (user == null) {
				LOG.logNotice("session user is null");
			} else {
				user.onRemoteHold(true);
			}

	        getRtpStack().setGainLevel(3);

	        return true;
	    } else if (((nstate == 0) ||
		         (nstate == 1) ||
		         (nstate == 2)) && (cstate == 3)) {
	        LOG.logInfo("on-hold(ncom_fmc_b) released (inactive -> " + MediaStream.directionName(nstate) + "). c=[" + receivedMedia.toSessionDescription().getConnection() + "]");

			setRemoteHeld(false);

			SessionUser user = this.user;
    	    if (user == null) {
				LOG.logNotice("session user is null");
			} else {
				user.onRemoteHoldReleased();
			}

	        getRtpStack().setGainLevel(getAudioMode());

	        return true;
	    }

	    return false;
	}

	/**
	 * Only the exact moves sendrecv→sendonly and sendonly→sendrecv count. Any other change, such
	 * as sendrecv→inactive, returns false and is logged by updateSession as unsupported.
	 */
	private boolean handleHoldUpdate(MediaStream currMedia, MediaStream receivedMedia) {
	    int cstate = currMedia.getDirection();
	    int nstate = receivedMedia.getDirection();

	    if (cstate == 0 &&
	        nstate == 1) {
			setRemoteHeld(true);

	        LOG.logInfo("on-hold set (sendrecv -> sendonly). c=[" + receivedMedia.toSessionDescription().getConnection() + "]");

			SessionUser user = this.user;
	        if (user == null) {
				LOG.logNotice("session user is null");
			} else {
				user.onRemoteHold(true);
			}

	        return true;
		} else if (cstate == 1 &&
				nstate == 0) {
	        setRemoteHeld(false);

	        LOG.logInfo("on-hold released (sendonly -> sendrecv). c=[" + receivedMedia.toSessionDescription().getConnection() + "]");

			SessionUser user = this.user;
	        if (user == null) {
				LOG.logNotice("session user is null");
			} else {
				user.onRemoteHoldReleased();
			}

	        return true;
	    }

	    return false;
	}

	/**
	 * Binds the RTP port through the core's MediaSession. It reads the audio settings once, then
	 * tries up to 10 ports starting at firstRtpPort and stepping with nextRtpPort after each
	 * IOException. It stops early when a step comes back to the first port or the one above it;
	 * otherwise it throws after 10 failures. The port that works is stored in lastRtpPort.
	 */
	private synchronized int openRtpPort(InviteSessionManager core, boolean even) throws IOException {
		CallSettingNames cfg = core.getSettings();
		boolean useRtcp = cfg.getBoolean(131075);
		LOG.logDebug("useRtcp=[" + useRtcp + "]");
		InetAddress localAddr = core.getLocalAddress();

		int minRtpPort = cfg.getInt(65549);
		int maxRtpPort = cfg.getInt(65550);
		// The RTCP flag (setting 131075) also serves as nextRtpPort's portEven flag, so with it
		// set the max port is skipped.
		int firstPort = firstRtpPort(useRtcp,
						minRtpPort,
						maxRtpPort);

		/*
		 *  RTP stack configuration values.
		 */
		int sndGain = cfg.getInt(65583);
		int rcvGain = cfg.getInt(65584);

		boolean useEarEcho = cfg.getBoolean(131097);
		boolean useSpkEcho = cfg.getBoolean(131098);

		boolean receviedUseBT = cfg.getBoolean(131094);

		int useAgc = cfg.getInt(1114129);
		int targetLevel = cfg.getInt(1114130);
		boolean forceCompression = cfg.getBoolean(131095);
		boolean forceDelayRecoveryControl = cfg.getBoolean(131096);
		int sampleRate = cfg.getInt(1114171);
        int precedence = cfg.getInt(1114170);
		int spkChannel = cfg.getInt(1114172);
		int micChannel = cfg.getInt(1114173);
		int noiseReduct = cfg.getInt(1114175);
		int dtmfDuration = cfg.getInt(1114174);
		int modeDevice = cfg.getInt(1114176);
		int modeBluetooth = cfg.getInt(1114177);
		int modeRingtone = cfg.getInt(1114178);
		int bluetoothConnect = cfg.getInt(1114179);
		int localPlayback = cfg.getInt(1114180);
		int moduleEchoCanceller = cfg.getInt(1114181);
		int moduleNoiseReduct = cfg.getInt(1114182);
		int moduleAgc = cfg.getInt(1114183);

		if (LOG.isDebugEnabled()) {
			LOG.logDebug("RTP params,port=[" + firstPort + "],min=[" + minRtpPort +
					"],max=[" + maxRtpPort + "]," +
					"earEcho=[" + useEarEcho + "]," +
					"spkEcho=[" + useSpkEcho + "]," +
					"sndGain=[" + sndGain + "]," +
					"rcvGain=[" + rcvGain + "]," +
					"useBluetooth=[" + receviedUseBT + "]," +
					"useAgc=[" + MediaSession.AgcModeNames.nameOf(useAgc) + "]," +
					"agcTargetLevel=[" + targetLevel + "]," +
					"forceCompression=[" + forceCompression + "]," +
					"forceDelayRecoveryControl=[" + forceDelayRecoveryControl + "]," +
					"defaultForceCompression=[true]," +
					"sampleRate=[" + sampleRate + "]," +
					"precedence=[" + precedence + "]," +
					"spkChannel=[" + spkChannel + "]," +
					"micChannel=[" + micChannel + "]," +
					"noiseReduct=[" + noiseReduct + "]," +
					"dtmfDuration=[" + dtmfDuration + "]," +
					"modeDevice=[" + modeDevice + "]," +
					"modeBluetooth=[" + modeBluetooth + "]," +
					"modeRingtone=[" + modeRingtone + "]," +
					"bluetoothConnect=[" + bluetoothConnect + "]," +
					"localPlayback=[" + localPlayback + "]," +
					"moduleEchoCanceller=[" + moduleEchoCanceller + "]," +
					"moduleNoiseReduct=[" + moduleNoiseReduct + "]," +
					"moduleAgc=[" + moduleAgc + "]");
		}

		// Example: if 10002 fails the next try is 10004; a walk that wraps back to 10002 or 10003
		// stops with an IOException.
		int localport = firstPort;
		int maxRetryCount = 10;
		for (int i = 0; i < maxRetryCount; ++i) {
			try {
				MediaSession.RtpConfig msg = new MediaSession.RtpConfig();

				msg.setAddress(localAddr);

				msg.setPort(localport);

				msg.setActive(useRtcp);

				msg.setFrameSize(sndGain);

				msg.setBitrate(rcvGain);

				msg.setDtmf(useEarEcho);

				msg.setVad(useSpkEcho);

				msg.setRtcp(receviedUseBT);

				msg.setTxLevel(useAgc);

				msg.setPayloadType(targetLevel);

				msg.setCng(forceCompression);

				msg.setEcho(forceDelayRecoveryControl);

				msg.setEnabled(true);

				msg.setSampleRate(sampleRate);

				msg.setTxInterval(precedence);

				msg.setChannels(spkChannel);

				msg.setRxLevel(micChannel);

				msg.setOutputLevel(noiseReduct);

				msg.setTimeout(dtmfDuration);

				msg.setGain(modeDevice);

				msg.setMinBuffer(modeBluetooth);

				msg.setMaxBuffer(modeRingtone);

				msg.setQuality(bluetoothConnect);

				msg.setTimestamp(localPlayback);

				msg.setInputLevel(moduleEchoCanceller);
				msg.setLimit(moduleNoiseReduct);
				msg.setSeqNumber(moduleAgc);

			    MediaSession rtp = core.getMediaSession();
			    // An IOException anywhere in this attempt moves on to the next port.
			    rtp.configure(msg, even);

				LOG.logInfo("setup RTP port. port=[" + localport + "]");

		        // Recorded only after configure succeeds, so a failed port never becomes the one
		        // to step past.
		        lastRtpPort = localport;

				return localport;
			} catch (IOException e) {
				localport = nextRtpPort(useRtcp,
						localport,
						minRtpPort,
						maxRtpPort);
				if (localport == firstPort || localport == firstPort + 1) {
					LOG.logNotice("failed to open RTP/RTCP port. port=[" + localport + "]");
					throw new IOException("failed to open RTP/RTCP port.");
				}
				LOG.logInfo("retry to setup RTP port. port=[" + localport + "]");
	        }
		}

	    throw new IOException("failed to open RTP/RTCP port: already activated ?");
	}

	/**
	 * Cancels through the core and frees the slot. The AutoCancelTask in slot 1 is also cleared,
	 * so a run already under way ignores the session. An empty slot is a no-op.
	 */
	private void cancelTimer(int type) {

		if (timers[type] != null) {
		    LOG.logInfo("cancel timer. type=[" + TimerType.name(type) + "]");

		    core.cancelTask(timers[type]);
		    if (1 == type) {
		        ((AutoCancelTask) timers[type]).clear();
		    }
		    timers[type] = null;
		}
	}

	/**
	 * Walks all seven slots.
	 */
	private void cancelAllTimers() {
		for (int i = 0; i < 7; i++) {
			cancelTimer(i);
		}
	}

	private boolean isTimerRunning(int type) {
		return timers[type] != null;
	}

	/**
	 * Holds RTP, then rejects with 408 in the NcomFmcC profile, or with the configured code (480
	 * by default) otherwise.
	 */
	private synchronized void autoReject() throws IOException {
		LOG.logInfo("auto reject session");
		getRtpStack().hold();
		if (ProfileRegistry.isNcomFmcC(getSpecMode())) {
			sendReject(408);
		} else {
			sendReject(getResponseCode(65554, 480));
		}
	}

	public void stopMedia() {
		pollPendingWork();
		getRtpStack().hold();
		earlyMediaState = 0;
		getRtpStack().resume();
	}

	/**
	 * Calls onPrepareMedia on the user, when one is set, before the negotiator builds the local
	 * answer on the given port; prepareOffer does the same for an offer.
	 */
	private MediaStream prepareAnswer(int port, int netType) {
		SessionUser user = this.user;
		if (user != null) {
			user.onPrepareMedia();
		}

		return negotiator.createLocalAnswer(port, netType);
	}

	private MediaStream prepareOffer(int port, int netType) {
		SessionUser user = this.user;
		if (user != null) {
			user.onPrepareMedia();
		}

		return negotiator.createLocalOffer(port, netType);
	}

	public boolean isMuted() {
	    return muted;
	}

	/**
	 * A session timeout of -1 means no usable network; a RuntimeException from the lookup counts
	 * as none too.
	 */
	private boolean hasValidNetwork() {
		boolean isVolteEnabled = false;
	    try {
			if (core.getSessionTimeout() != -1) {
			    isVolteEnabled = true;
			}
		} catch(RuntimeException e) {
		    // ignored
		}

		return isVolteEnabled;
	}

	// a switch between VPN and non-VPN networks counts as a change
	private boolean isNetworkChanged() {
		int type = getSpecMode();
		// Only NcomFmc profiles from index NCOM_FMC_B_PLUS_7 - NCOM_FMC_B upward are checked;
		// other profiles never report a change.
		if (ProfileRegistry.isNcomFmc(type) && ProfileRegistry.NCOM_FMC_B_PLUS_7 - ProfileRegistry.NCOM_FMC_B <= ProfileRegistry.getIndex(type)) {
			String current = getNetworkInfo();
			LOG.logDebug("networkinfo,prev=[" + networkInfo + "],curr=[" + current + "]");
			// A current value starting with "disconnected;" is never reported as a change.
			if (current != null && current.startsWith("disconnected;")) {
				return false;
			}
			if (current == null) {
				if (networkInfo != null) {
					return true;
				}
			} else {
				if (networkInfo == null) {
					return true;
				}
				// Example: previous "vpn;a" and current "net;b" is a change; "x" to "y", with
				// neither on VPN, is not.
				if (current.startsWith("vpn;")) {
					if (!networkInfo.startsWith("vpn;")) {
						return true;
					}
				} else if (networkInfo.startsWith("vpn;")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when VoIP is neither registered nor enabled; a registration check that throws
	 * IOException counts as not registered.
	 */
	private boolean isRecoverable() {
		boolean registered = false;
		try {
			registered = isVoipRegistered();
		} catch (IOException e) {
		    // ignored
		}
		return !registered && !core.isVoipEnabled();
	}

	/**
	 * Resolves a pending hold from the response class, code/100; 1xx and non-pending states are
	 * ignored. A 2xx commits: PEND_ON→ON with onHoldStarted, or PEND_OFF→OFF with onHoldReleased,
	 * with SRTP keys refreshed. Any other class rolls back: PEND_ON→OFF with onHoldFailed, or
	 * PEND_OFF→ON with onUnholdFailed, unless pendingTransferCancelFailureIgnored makes it a
	 * release. So 200 commits, while 491 or the 500 passed in by handleUpdateFailed roll back.
	 */
	private void updateNormalHold(int code) {
	    int mtype = code / 100;

		LOG.logInfo("updateNormalHold : isPendingTransferCancelFailureIgnored = [" + pendingTransferCancelFailureIgnored + "]");

		if (HoldState.isPending(holdState) && mtype != 1) {
	        if (mtype == 2) {
		        if (holdState == 3) {
		            LOG.logInfo("turn on hold mode");

					holdState = 1;

		            SessionUser hlManager = getUser();
		            if (hlManager != null) {
		            	hlManager.onHoldStarted();
		            }

		            MediaStream media = negotiator.negotiateMedia();
		            // On hold, keys are applied again only when the committed direction is 1 or 2.
		            if (negotiator.hasCrypto() && (2 == media.getDirection() || 1 == media.getDirection())) {
		                getRtpStack().updateConfig(buildStreamParams(media));
		            }
		        } else {
		            LOG.logInfo("turn off hold mode");

					holdState = 0;

		            if (negotiator.hasCrypto()) {
		                MediaStream media = negotiator.negotiateMedia();
						getRtpStack().updateConfig(buildStreamParams(media));
		            }

		            SessionUser hlManager = getUser();
		            if (hlManager != null) {
		            	hlManager.onHoldReleased();
		            }
		        }

		        // The audio mode follows the new hold state.
		        getRtpStack().setGainLevel(getAudioMode());
	        } else {
	            LOG.logNotice("failed to update on-hold state. roll-back");

	            if (holdState == 3) {
					holdState = 0;

		            SessionUser hlManager = getUser();
		            if (hlManager != null) {
		            	hlManager.onHoldFailed();
		            }
				} else {
					if (pendingTransferCancelFailureIgnored){
						LOG.logInfo("turn off hold mode (smart-pbx unhold error ignored)");
						holdState = 0;
						if (negotiator.hasCrypto()) {
							MediaStream media = negotiator.negotiateMedia();
							getRtpStack().updateConfig(buildStreamParams(media));
						}

						SessionUser hlManager = getUser();
						if (hlManager != null) {
							hlManager.onHoldReleased();
						}
						getRtpStack().setGainLevel(getAudioMode());
					} else {
						holdState = 1;
						SessionUser hlManager = getUser();
						if (hlManager != null) {
							hlManager.onUnholdFailed();
						}
					}
				}
		    }
			pendingTransferCancelFailureIgnored = false;
		}
	}

	/**
	 * Adds headers to outgoing requests. INVITEs (method 2) get the transport header, then the
	 * initial-INVITE or re-INVITE headers depending on the To tag. Method 10 gets the local-name
	 * header. Methods 4 and 5 pass through unchanged.
	 */
	@Override
	public synchronized void send(SipRequest req) {
		pollPendingWork();
		switch( req.getMethod() ){
			case 2:
				req.setHeader(201457671, core.getTransport());
				// A To tag that is not set yet marks the initial INVITE.
				if (req.getTo().getTag() == null) {
					prepareInitialInvite(req);
				} else {
					prepareReInvite(req);
				}
				break;
			case 3:
				prepareRequest(req);
				break;
			case 4:
			case 5:
				break;
			case 10:
				prepareUpdate(req);
				break;
			default:
				LOG.logNotice("unexpected sending request. method=[" + SipMethod.methodName(req.getMethod()) + "]");
				break;
		}
	}

	/**
	 * Feature tags go only on 200 responses of message type 2.
	 */
	@Override
	public synchronized void sendResponse(SipResponse res) {
		if (res.getMessageType() == 2 && res.getStatusCode() == 200) {
			addResponseFeatureTags(res);
		}
	}

	/**
	 * Carries the call over to the current local address after a network loss. Depending on the
	 * case it marks the call for termination, sends a new UPDATE, replays a deferred accept, or
	 * schedules a retry. recovering stays true until an answer, a failure or the retry timer
	 * clears it.
	 */
	private void recoverSession(boolean initialInvite) {

		LOG.logDebug("recovering session,early=[" + initialInvite + "],session=[" + inviteSession + "]");

		InetAddress prevIp = negotiator.getLocalAddress();
		InetAddress currIp = core.getLocalAddress();
		LOG.logDebug("refreshing IP address,old=[" + prevIp + "],new=[" + currIp + "]");

		disconnected = false;

		pollPendingWork();

		// An outgoing call still being set up, or a switch between VPN and non-VPN, is not carried
		// over; it is marked for finishPendingTermination instead.
		if ((initialInvite && outgoing) || isNetworkChanged()) {
			terminatePending = true;
		} else if(hasValidNetwork()){
			negotiator.setLocalAddress(core.getLocalAddress());
			try {
				// Early dialog with no offer of ours outstanding: in dialog state 2 an UPDATE
				// without a body is sent. In other states recovery ends here and any deferred
				// accept() is run.
				if ((initialInvite == true) && (negotiator.getPendingOffer() == null)) {
					getRtpStack().mute();

                    if (2 == inviteSession.getState()) {
                        try {
                            inviteSession.sendUpdateRequest(10, null);
                        } catch (IllegalStateException e) {
                            LOG.logNotice("failed to send UPDATE request");
                            terminatePending = true;
                        }
                    } else {
                        recovering = false;
                        if (accepting) {
                            accepting = false;
                            try {
                                accept();
                            } catch (IOException e) {
                                terminate();
                                CallStatus evt = new CallStatus(201, -2, null);
                                notifySessionStopped(evt);
                            }
                        }
                    }
				} else {
					// On cellular, a new offer is made only when isRecoverable holds; otherwise it
					// waits for the retry timer.
					if (core.isCellular()) {
						if (isRecoverable()) {
							getRtpStack().mute();
				    		// A fresh port and offer. The direction is the pending hold direction
				    		// when a hold change is in flight, otherwise the direction of the last
				    		// negotiation, so the peer sees no hold change.
				    		int localport = setupRtpPort(true);
				    		negotiator.clearNegotiation();
							MediaStream media = prepareOffer(localport, core.getSessionTimeout());
							if(HoldState.isPending(holdState)){
								media.setDirection(getHoldMediaState());
							}else {
								MediaStream oldMedia = negotiator.negotiateMedia();
								LOG.logDebug("oldMedia, state=[" +  MediaStream.directionName(oldMedia.getDirection()) + "]");
								media.setDirection(oldMedia.getDirection());
								negotiator.clearNegotiation();
							}

							inviteSession.sendUpdateRequest(10, new SdpContent(media.toSessionDescription()));

						} else {
							scheduleRecoveryRetry();
						}
					} else {
						getRtpStack().mute();
						int localport = setupRtpPort(true);
		        		negotiator.clearNegotiation();
						MediaStream media = prepareOffer(localport, core.getSessionTimeout());
						if(HoldState.isPending(holdState)){
							media.setDirection(getHoldMediaState());
						}else {
							MediaStream oldMedia = negotiator.negotiateMedia();
							LOG.logDebug("oldMedia, state=[" +  MediaStream.directionName(oldMedia.getDirection()) + "]");
							media.setDirection(oldMedia.getDirection());
							negotiator.clearNegotiation();
						}

						inviteSession.sendUpdateRequest(10, new SdpContent(media.toSessionDescription()));
					}
				}
			} catch (IOException e) {
				// Port or send failures fall back to the retry timer.
				LOG.logWarning("Failed to recover session,session=[" + inviteSession + "]", e);

				scheduleRecoveryRetry();
			}
		} else{
			scheduleRecoveryRetry();
		}
	}

    private synchronized void endRecovery() {
		pollPendingWork();
	}

	/**
	 * Answers an incoming call; returns at once if the dialog is already in state 4. While
	 * recovering or disconnected it only sets accepting, and recoverSession or onSuccess calls it
	 * again. A network type of -1 is logged but does not stop the accept. With a remote offer the
	 * 200 carries an answer and media starts here; without one it carries an offer.
	 */
	public synchronized void accept() throws IOException {

		LOG.logInfo("accept session");

		if (inviteSession.getState() == 4) {
			LOG.logInfo("already activated");
			return;
		}

		int netType = core.getSessionTimeout();
	    if (netType == -1) {
	    	LOG.logNotice("wait accepting the session. invalid network type");
	    }

	    if (recovering) {
	    	accepting = true;
	    	LOG.logInfo("wait accepting the session. the recovery is on-going");
	    	return;
	    }

	    if (disconnected == true) {
	    	accepting = true;
	    	LOG.logInfo("wait accepting the session. disconnected");
	    	return;
	    }

	    // The auto-reject timer is stopped before answering so it cannot reject an accepted call.
	    cancelTimer(2);

	    int localport = setupRtpPort(false);
        negotiator.setLocalAddress(core.getLocalAddress());

        boolean earlymedia = false;

        MediaStream media;
        if (negotiator.getRemoteOffer() != null) {
            media = prepareAnswer(localport, netType);
            earlymedia = true;
        } else {
            media = prepareOffer(localport, netType);
        }
        SessionDescription body = media.toSessionDescription();

        inviteSession.accept(new SdpContent(body));

		if (earlymedia) {
            media = negotiator.negotiateMedia();

       		getRtpStack().applyConfig(buildStreamParams(media));

            if (getRtpStack().isStarted()) {
                SessionUser user = this.user;
                if (null != user) {
		            user.onMediaStarted();
		        }
            }
		}
	}

	/**
	 * Same steps as accept(), except that media is not started here even when answering an offer.
	 */
	public synchronized void acceptWithoutMicrophone() throws IOException {

		LOG.logInfo("acceptWithoutMicrophone session");

		if (inviteSession.getState() == 4) {
			LOG.logInfo("already activated");
			return;
		}

		int netType = core.getSessionTimeout();
	    if (netType == -1) {
	    	LOG.logNotice("wait accepting the session. invalid network type");
	    }

	    if (recovering) {
	    	accepting = true;
	    	LOG.logInfo("wait accepting the session. the recovery is on-going");
	    	return;
	    }

	    if (disconnected == true) {
	    	accepting = true;
	    	LOG.logInfo("wait accepting the session. disconnected");
	    	return;
	    }

	    cancelTimer(2);

	    int localport = setupRtpPort(false);
        negotiator.setLocalAddress(core.getLocalAddress());

        MediaStream media;
        if (negotiator.getRemoteOffer() != null) {
            media = prepareAnswer(localport, netType);
        } else {
         	media = prepareOffer(localport, netType);
        }

        SessionDescription body = media.toSessionDescription();

        inviteSession.accept(new SdpContent(body));
	}

	/**
	 * Failure of a re-negotiation or recovery UPDATE. For type 1 with a response: a non-negative
	 * timestamp, in seconds, schedules slot 6 or 4; a 491 schedules after a random back-off; a
	 * queued recovery retry is rescheduled; anything else rolls back the hold and ends recovery.
	 * For type 4, a running recovery is retried, or, with recovery disabled, the call is stopped.
	 */
	public synchronized void handleUpdateFailed(InviteEvent ev) {
		LOG.logDebug("onUpdateFailed. ev=[" + ev + "]");
		if (1 == ev.getType()) {
			SipResponse res = ev.getResponse();
			if (res != null) {
				long retryAfter = ev.getTimestamp();
				// A timestamp of 3 gives a 3000 ms timer. Slot 6 (refresh) is used in dialog state
				// 5; slot 4 (negotiation) in state 6 or while the early update state is 1.
				if (retryAfter >= 0L) {
					retryRecovery = false;
					if (inviteSession.getState() != 6 && inviteSession.getEarlyUpdateState() != 1) {
						if (inviteSession.getState() == 5) {
							startTimerForMethod(6, retryAfter * 1000L, res.getMessageType());
						}
					} else {
						startTimerForMethod(4, retryAfter * 1000L, res.getMessageType());
					}
				} else if (res.getStatusCode() == 491) {
					retryRecovery = false;
					if (inviteSession.getState() != 6 && inviteSession.getEarlyUpdateState() != 1) {
						if (inviteSession.getState() == 5) {
							long delay;
							if (outgoing) {
								delay = random.nextInt(190) * 10 + 2100;
							} else {
								delay = random.nextInt(200) * 10;
							}
							startTimerForMethod(6, delay, res.getMessageType());
						} else {
							updateNormalHold(500);
						}
					} else {
						String description = res.getReasonPhrase();
						long delay;
						if (outgoing) {
							delay = random.nextInt(190) * 10 + 2100;
						} else {
							delay = random.nextInt(200) * 10;
						}
						scheduleTimer(4, delay, res.getMessageType(), description);
					}
				} else if (retryRecovery) {
					scheduleRecoveryRetry();
				} else {
					// wasRecovering is read before the flag is cleared, so endRecovery runs only
					// after a recovery attempt.
					boolean wasRecovering = recovering;
					recovering = false;
					updateNormalHold(500);
					if (wasRecovering) {
						endRecovery();
					}
				}
			}
		} else if (4 == ev.getType()) {
			if (recovering) {
				scheduleRecoveryRetry();
				return;
			}
			// Setting 131092 enables recovery (see recover()); when it is off, the call is stopped
			// and reported as ended by BYE.
			if (!core.getSettings().getBoolean(131092)) {
				try {
					stop();
				} catch (IOException e) {
					LOG.logError("Failed to stop session", e);
				}
				notifySessionStopped(new CallStatus(202, 0, "BYE"));
			}
		}
	}

	public void playSpecialDialTone() {
		getRtpStack().enableAgc();
	}

	public boolean sendDigits(String digits) {
		// Audio mode 1 is forced before digits are sent; the call's own mode (mute, hold) is set back after them.
		getRtpStack().setGainLevel(1);
		boolean sent = true;
		for (int i = 0; i < digits.length(); i++) {
			// &= keeps sending the later digits after a failure, but the result turns false; for
			// "12#" with the second digit failing, all three are tried and false is returned.
			sent &= getRtpStack().sendDtmf(digits.charAt(i), core.getSettings().getInt(1114174));
		}
		getRtpStack().setGainLevel(getAudioMode());
		return sent;
	}

	public synchronized void alert() throws IOException {
		LOG.logDebug("alert");
		inviteSession.sendRinging();
	}

	void updateCallState(int state) {
		notifyCallState(state, false);
	}

	/**
	 * Updates callState under the lock and emits the DialogMessage outside it. Repeating the
	 * current state emits nothing unless forceNotify is true, so two updateCallState(0) calls send
	 * one event.
	 */
	public void notifyCallState(int state, boolean forceNotify) {
	    boolean notify = false;

	    synchronized (this) {
	    	if (callState != state || forceNotify) {
	        	notify = true;
	    	}

	    	if (notify) {
	    	    callState = state;
	        }
	    }

		if (notify) {
			DialogMessage ev = new DialogMessage("spitz.call", null, inviteSession.getId(), state);

    		core.applyConfig(ev);
    	}
	}

	/**
	 * Returns the port that was actually bound; the flag is passed to MediaSession.configure as
	 * its even argument.
	 */
	int setupRtpPort(boolean initialInvite) throws IOException {
		int lastPort = openRtpPort(core, initialInvite);
		return lastPort;
	}

	/**
	 * Cancels every timer and stops the dialog. Unlike stop(), it neither unregisters the session
	 * nor stops media.
	 */
	public synchronized void quickStop() {
		LOG.logInfo("quick stop session");

		cancelAllTimers();

		try {
			inviteSession.stop();
		} catch (IOException e) {
		    LOG.logError("failed to shutdown session", e);
		}
	}

	/**
	 * Entry point after a network loss; it acts only in dialog states 0, 2 and 3 (initial) or 4, 5
	 * and 6 (active). With recovery enabled (setting 131092) it starts recoverSession, or, if one
	 * is running, marks a retry and flags a VPN switch for termination. With recovery disabled, an
	 * initial call is terminated and reported with -2, and an active one is stopped and reported
	 * as BYE.
	 */
	public synchronized void recover() {
	    CallSettingNames config = core.getSettings();
	    boolean recover = config.getBoolean(131092);

		boolean initial = (0 == inviteSession.getState() ||
							2 == inviteSession.getState() ||
                            3 == inviteSession.getState());

		boolean active = (4 == inviteSession.getState() ||
							5 == inviteSession.getState() ||
							6 == inviteSession.getState());

		if (initial || active) {
		    if (recover) {
		        if (recovering) {
		            LOG.logDebug("recovering is on-going");
		            retryRecovery = true;
		            if (isNetworkChanged()) {
		            	terminatePending = true;
		            }
		        } else {
		    		recovering = true;

		    		recoverSession(initial);
		        }
		    } else {
		        CallStatus evt;

				if (initial) {
					terminate();
					evt = new CallStatus(201, -2, null);
				} else {
                    try {
                        stop();
                    } catch (IOException e) {
                        LOG.logError("Failed to stop session", e);
                    }
                    evt = new CallStatus(202, 0, "BYE");
                }
		        notifySessionStopped(evt);
		    }
		}
	}

	/**
	 * The code comes from setting 65554, or 480 when that is below 300.
	 */
	public synchronized void reject() throws IOException {
		rejectWithCode(getResponseCode(65554, 480));
	}

	public synchronized void rejectWithCode(int code) throws IOException {
		LOG.logInfo("reject session");

		sendReject(code);
	}

	/**
	 * An IllegalStateException, such as after the caller cancelled, is logged and swallowed; an
	 * IOException goes to the caller.
	 */
	private void sendReject(int scode) throws IOException {
		try {
		    inviteSession.reject(scode);
		} catch (IllegalStateException e) {
		    LOG.logWarning("Failed to reject the session. It may have been canceled.", e);
		}
	}

	/**
	 * Audio mode from the call state. Silent SDP modes give 1 when audio flows, else 2. Otherwise,
	 * on hold gives 3, or 1 with transHoldSpbx; not on hold gives 1, or 2 while provisional or
	 * muted. The NcomFmcC profile ignores the provisional flag.
	 */
	int getAudioMode() {
		boolean codec = this.provisional;
		int type = getSpecMode();
		if (ProfileRegistry.isNcomFmcC(type)) {
			codec = false;
		}

		int mode = core.getSettings().getInt(65586);

		if (SdpMode.isSilent(mode)) {
			return (!codec && !muted && !isOnHold()) ? 1 : 2;
		}
		if (isOnHold()) {
			if (transHoldSpbx) {
				return 1;
			}
			return 3;
		}
		return (!codec && !muted) ? 1 : 2;
	}

	/**
	 * SDP direction for the local hold: 0 unless ON or PEND_ON. In those states it is 1, or 3
	 * (inactive) when the SDP mode setting is inactive and transHoldSpbx is off.
	 */
	int getHoldMediaState() {
		int state = 0;

	    if (holdState == 1 || holdState == 3) {
	        state = 1;
	        int mode = core.getSettings().getInt(65586);
	        if (transHoldSpbx == true) {
	        	state = 1;
	        } else if (SdpMode.isInactive(mode)) {
	        	state = 3;
	        }
	    }

	    return state;
	}

	public SessionUser getUser() {
		return user;
	}

	public SipRequest getInitialInvite() {
		return initialInvite;
	}

	/**
	 * Builds a new SipAddress from the dialog's local URI on each call.
	 */
	public SipAddress getLocalNameAddress() {
	    return new SipAddress(inviteSession.getLocalUri().getDisplayName(), inviteSession.getLocalUri().getUri());
	}

	public void setUser(SessionUser user) {
		this.user = user;
	}

	/**
	 * Early-dialog UPDATE: always answered 200, with local media only when SDP was offered; a send
	 * failure is only logged.
	 */
	@Override
	public void onUpdateRequest(SipRequest update) {
		LOG.logDebug("onEarlyUpdate. req=[" + update + "]");

	    SipResponse res = update.createResponse(200);
	    if (hasSdpBody(update)) {
			negotiator.negotiateMedia();
			MediaStream media = negotiator.getLocalMedia();
			res.setContentBody(new SdpContent(media.toSessionDescription()));
	    }

		try {
	    	res.send();
		} catch (IOException e) {
		    LOG.logError("failed to send response", e);
		}
	}

	/**
	 * Routes an in-dialog re-INVITE or UPDATE: a changed session with an empty re-INVITE goes to
	 * lazyRenegotiate, a changed one with a body to updateSession, and an unchanged one to
	 * refreshSession. The result tells whether the 200 was sent.
	 */
	@Override
	public synchronized boolean canRefresh(SipRequest update) {
		LOG.logDebug("onUpdateRequest. req=[" + update + "]");

		pollPendingWork();

	    if (isSessionUpdated(update)) {
	    	LOG.logInfo("session updated. req=[" + update + "]");

	    	if (update.getContentLength() == 0  &&
	    			update.getMethod() == 2) {
	    		return lazyRenegotiate(update);
	    	} else {
	    		return updateSession(update);
	    	}
	    } else {
			LOG.logInfo("session refreshed. req=[" + update + "]");
	    	return refreshSession(update);
	    }
	}

	/**
	 * In PBX mode hold goes through an INFO (PbxContent 32770) instead of SDP. From ON or PEND_ON,
	 * hold is a no-op and unhold sets PEND_OFF; from OFF or PEND_OFF, unhold is a no-op and hold
	 * sets PEND_ON. Success comes through handlePbxInfo and negotiateBody, failure through
	 * onInfoResponse. Other modes use setNormalHold.
	 */
	public synchronized boolean setHold(boolean hold) {
		if (isDocomoPbxMode()) {
			if (holdState != 0 && holdState != 2) {
				if (hold) {
					return true;
				}
				holdState = 2;
			} else {
				if (!hold) {
					return true;
				}
				holdState = 3;
			}
			inviteSession.sendInfo(new PbxContent(32770));
			return true;
		}
		return setNormalHold(hold);
	}

	/**
	 * Any non-200 answer to our INFO undoes a pending PBX hold change: PEND_OFF goes back to ON
	 * and PEND_ON back to OFF. When already ON, the failure is only reported.
	 */
	@Override
	public synchronized void onInfoResponse(SipResponse response) {
	    LOG.logDebug("onInfoResponse,res=[" + response + "]");
	    if (response.getStatusCode() != 200) {
	        if (holdState == 2) {
	            holdState = 1;
				SessionUser user = this.user;
	            if (user != null) {
	            	user.onUnholdFailed();
	        	}
			} else if (holdState == 3) {
	            holdState = 0;
	            SessionUser user = this.user;
	            if (user != null) {
	                user.onHoldFailed();
	            }
			} else if (holdState == 1) {
	            SessionUser user = this.user;
	            if (user != null) {
	            	user.onHoldInfoFailed();
	            }
			}
        }
	}

	/**
	 * Not synchronized. Changes muted and derives the audio mode again; does nothing if the value
	 * is unchanged.
	 */
	public void setMute(boolean isMute) {
	    if (isMute == muted) {
	        LOG.logInfo("setMute: no update. isMute=[" + muted + "]");
	        return;
	    }

	    LOG.logDebug("setMute: mute=[" + isMute + "]");

	    muted = isMute;

	    getRtpStack().setGainLevel(getAudioMode());
	}

	@Override
	public synchronized void onRequestError(int reqState, SipRequest req) {
		LOG.logDebug("onReferFailed. req=[" + req + "]");
		pollPendingWork();
	}

	@Override
	public synchronized void onResponseMetadata(SipResponse res) {
		LOG.logDebug("onCancelFailed. res=[" + res + "]");
		pollPendingWork();
	}

	public SipAddress getRemoteNameAddress() {
	    return new SipAddress(inviteSession.getRemoteUri().getDisplayName(), inviteSession.getRemoteUri().getUri());
	}

	public void setRouting(int route) {
		LOG.logDebug("setRouting: route=[" + MediaSession.AudioRouteNames.nameOf(route) + "]");

	    getRtpStack().setMode(route);
	}

	/**
	 * INFO from the peer: PBX content is handled only in PBX mode, and every INFO is answered 200.
	 */
	@Override
	public synchronized void onInfoRequest(SipRequest info) {
	    LOG.logDebug("onInfoRequest,req=[" + info + "]");
	    if (isDocomoPbxMode() && info.getContentBody() instanceof PbxContent) {
	        PbxContent pbxInfo = (PbxContent) info.getContentBody();

	        LOG.logInfo("PbxContent: info=[" + pbxInfo.getInfoLine() + "]");
	        handlePbxInfo(pbxInfo);
	    }

	    try {
	        info.createResponse(200).send();
		} catch (IOException e) {
			LOG.logError("failed to send INFO response", e);
		}
	}

	public int getRouting() {
		LOG.logDebug("getRouting: route=[" + MediaSession.AudioRouteNames.nameOf(getRtpStack().getCodec()) + "]");

	    return getRtpStack().getCodec();
	}

	/**
	 * Outgoing call: binds RTP, sends the INVITE with a local offer, and arms the auto-drop timer
	 * when setting 65544 is positive (milliseconds, as the timer logs it).
	 */
	public void start() throws IOException {
		LOG.logInfo("start session");

		int localport = setupRtpPort(false);

		MediaStream media = prepareOffer(localport, core.getSessionTimeout());
	    SessionDescription body = media.toSessionDescription();

	    LOG.logDebug("send invite. body=[" + body + "]");

	    inviteSession.start(new SdpContent(body));

	    long expireTimer = core.getSettings().getInt(65544);

	    if (expireTimer > 0) {
	        startTimer(0, expireTimer);
	    }
	}

	/**
	 * Final answer to our re-negotiation. Applies any SDP answer and settles the pending hold,
	 * then either schedules the recovery retry requested in the meantime, or restarts media and
	 * ends recovery.
	 */
	@Override
	public synchronized void onFinalResponse(SipResponse response) {
		LOG.logDebug("onUpdateResponse. res=[" + response + "]");

		try {
		    SdpContent sdp = (SdpContent) response.getContentBody();
		    if (sdp != null) {
		    	negotiator.setRemoteAnswerSdp(sdp);
		    }

			pollPendingWork();
			updateNormalHold(response.getStatusCode());

			if (retryRecovery) {
				scheduleRecoveryRetry();
			} else if (recovering) {
				restartMedia();
				recovering = false;
			}
		} catch (RuntimeException e) {
			LOG.logError("unexpected SDP", e);
			throw e;
		}
	}

	/**
	 * Arms slot 2 only once; a running timer is left alone, and a setting that is not positive
	 * disables it.
	 */
	public void startAutoRejectTimer() {
	    if (isTimerRunning(2)) {
	        return;
	    }

	    long expireTimer = core.getSettings().getInt(65546);

	    if (expireTimer > 0) {
	        LOG.logDebug("starting auto_reject timer,msecs=[" + expireTimer + "]");

	        cancelTimer(2);

	        startTimer(2, expireTimer);
	    }
	}

	/**
	 * Provisional answer to our INVITE: reports onSessionStarting and arms the auto-cancel timer
	 * once. For any code beyond 100 it also cancels the auto-drop timer and picks ring-back or
	 * early media.
	 */
	@Override
	public synchronized void onEarlyDialogResponse(SipResponse res) {
	    LOG.logDebug("onStarting. res=[" + res + "]");

	    int rescode = res.getStatusCode();

	    String reason = res.getReasonPhrase();

	    notifySessionStarting(new CallStatus(1, rescode,
	    									reason));

	    if (!isTimerRunning(1)) {
	        long timer = core.getSettings().getInt(65545);

	        if (timer > 0) {
	            startTimer(1, timer);
	        }
	    }

	    // A 100 response stops here, so the auto-drop timer keeps running until a later response.
	    if (rescode == 100) {
	        return;
	    }

		cancelTimer(0);

	    // From nothing, a response without SDP starts local ring-back (2) and one with SDP starts
	    // early media (3). During ring-back, SDP switches to early media. While early media plays,
	    // later responses are ignored.
	    if (earlyMediaState == 0) {
	        if (!hasSdpBody(res)) {
	            LOG.logDebug("onStarting: play local RBT");

	            earlyMediaState = 2;
	            setRouting(getRouting());
				getRtpStack().release();
	        } else { // early media
	            LOG.logDebug("onStarting: play early media");

	        	earlyMediaState = 3;
	        	try {
					startRemoteMedia(res);
					setRouting(getRouting());
	        	} catch (SocketException e) {
	        	    LOG.logError("onStarting: failed to start early media", e);
				}
	        }
	    } else if (earlyMediaState == 3){
	        LOG.logDebug("onStarting: early media is already playing. ignore response");
	    } else if (earlyMediaState == 2) {
	        if (hasSdpBody(res)) {
	            LOG.logDebug("onStarting: switch local RBT to early media");

	            earlyMediaState = 3;

	        	try {
					startRemoteMedia(res);
					setRouting(getRouting());
	        	} catch (SocketException e) {
	        	    LOG.logError("onStarting: failed to start early media", e);
				}
	        } else {
	            LOG.logDebug("onStarting: local RBT is already playing. ignore response");
	        }
	    } else if (earlyMediaState == 1) {
	        LOG.logFatal("onStarting: switch local waiting tone [NOT SUPPORTED]");
	    }
	}

	MediaSession getRtpStack() {
		return core.getMediaSession();
	}

	/**
	 * Starts RTP from the current negotiation unless it is already running. Config errors are
	 * logged, and onMediaStarted fires only if the stack actually started.
	 */
	public void startMedia() {
	    if (getRtpStack().isStarted()) {
	        LOG.logInfo("startMedia skip: Already running.");
	        return;
	    }
	    LOG.logInfo("startMedia");
	    MediaStream media = negotiator.negotiateMedia();

		try {
	        getRtpStack().applyConfig(buildStreamParams(media));
		} catch (Exception e) {
			LOG.logError("startMedia", e);
		}

	    if (getRtpStack().isStarted()) {
	        SessionUser user = this.user;
	        if (null != user) {
	            user.onMediaStarted();
	        }
	    }
	}

	/**
	 * Passes a method value of 2 for timers that do not use one.
	 */
	private void startTimer(int type, long expiredTime) {
		startTimerForMethod(type, expiredTime, 2);
	}

	private void startTimerForMethod(int type, long expiredTime, int scode) {
		scheduleTimer(type, expiredTime, scode, null);
	}

	/**
	 * For an empty slot, creates the task of that type and schedules it. For an occupied slot, the
	 * existing task is handed to scheduleTask again with the new delay, and its stored method and
	 * description are not replaced.
	 */
	private void scheduleTimer(int type, long expiredTime, int scode, String description) {
		if (timers[type] == null) {
		    switch (type) {
		    case 0:
		        timers[type] = new AutoDropTask();
		        break;
		    case 1:
		        timers[type] = new AutoCancelTask(this);
		        break;
		    case 2:
		        timers[type] = new AutoRejectTask();
		        break;
		    case 3:
		        timers[type] = new ByeCancelTask();
		        break;
		    case 4:
				timers[type] = new AutoNegotiationTask(scode,
							description);
		        break;
		    case 5:
		        timers[type] = new AutoRecoveryTask();
		        break;
		    case 6:
		        timers[type] = new AutoRefreshTask(scode);
		        break;
		    default:
				LOG.logFatal("unknown timer task. type=[" + TimerType.name(type)  + "]");
				return;
		    }

		    LOG.logInfo("start timer. type=[" + TimerType.name(type) + "], msecs=[" + expiredTime + "]");

		    core.scheduleTask(timers[type], expiredTime);
		} else {
		    LOG.logInfo("restart timer. type=[" + TimerType.name(type) + "], msecs=[" + expiredTime + "]");

		    core.scheduleTask(timers[type], expiredTime);
		}
	}

	@Override
	public synchronized void onReferResponse(SipResponse res) {
		LOG.logDebug("onRefer. res=[" + res + "]");
		pollPendingWork();
	}

	/**
	 * Dialog ended. If this session is no longer registered while others are active, the core's
	 * switchInterface is called and nothing is reported. Otherwise the event maps to a CallStatus:
	 * type 1 uses the BYE response's status and reason, type 2 gives distinct statuses for retries
	 * -2 and -4, and anything else is a plain BYE.
	 */
	@Override
	public synchronized void terminate(InviteEvent stoppedEvt) {
		int cause = stoppedEvt.getRetries();

	    LOG.logDebug("onStopped. ev=[" + stoppedEvt + "], cause=[" + cause + "]");

		pollPendingWork();
		if (!core.containsSession(this) && core.countActiveSessions() > 0) {
			core.switchInterface();
			return;
		}

		CallStatus evt = null;
		int evtKind = stoppedEvt.getType();
		switch (evtKind) {
		case 1:
			{
				SipResponse byeRes = stoppedEvt.getResponse();
				evt = new CallStatus(202, byeRes.getStatusCode(), byeRes.getReasonPhrase());
			}
			break;
		case 2:
			if (stoppedEvt.getRetries() == -2) {
				evt = new CallStatus(202, -6, "BYE");
			} else if (stoppedEvt.getRetries() == -4) {
				evt = new CallStatus(202, 0, "BYE", 1);
			} else {
				evt = new CallStatus(202, 0, "BYE");
			}
			break;
		default:
			evt = new CallStatus(202, 0, "BYE");
			break;
		}

		LOG.logInfo("onSessionStopped: ev=[" + evt + "]");

		notifySessionStopped(evt);
	}

	/**
	 * Ignored while recovering, since recoverSession resets disconnected itself.
	 */
	@Override
	public void onFlowClosed() {
		if (!recovering) {
		    disconnected = true;
		}
	}

	@Override
	public int getRejectionCode() {
		return getResponseCode(65555, 480);
	}

	/**
	 * Cancels the setup timers and stops the dialog; on success it unregisters, stops media and
	 * reports call state 0. If the dialog stop throws, RTP is held and early media reset, and the
	 * error goes to the caller with the session still registered.
	 */
	public synchronized void stop() throws IOException {
		LOG.logInfo("cancel/stop session");

		cancelTimer(0);
		cancelTimer(1);
		cancelTimer(2);

		try {
		    inviteSession.stop();
		} catch (IOException e) {
		    getRtpStack().hold();

			earlyMediaState = 0;
		    throw e;
		}

		core.removeSession(this);

		stopMedia();
		pollPendingWork();
		updateCallState(0);
	}

	/**
	 * Call established: clears the setup timers and reports the start before media. When the
	 * message is a response, media starts from its SDP; a request starts no media here.
	 */
	@Override
	public synchronized void onAcceptedInvite(SipMessage ev) {
		LOG.logDebug("onStarted. msg=[" + ev + "]");

		cancelTimer(0);
		cancelTimer(1);

		notifySessionStarted();

		if (!ev.isRequest()) {
			try {
			    startRemoteMedia((SipResponse) ev);
			} catch (SocketException e) {
				LOG.logError("failed to start audio media", e);
			}
		}
	}

	@Override
	public void onFlowCreated() {
	}

	public void playTone() {
		getRtpStack().startSending();
	}

	public void stopTones() {
		getRtpStack().hold();
	}

	@Override
	public boolean isFlowActive() {
	    if (core.isCellular()) {
	    	return hasValidNetwork();
		} else {
			return true;
		}
	}

	public synchronized boolean isRemoteHeld() {
		return remoteHeld;
	}

	@Override
	public synchronized void onFailure(InviteEvent off) {
		pollPendingWork();
		handleUpdateFailed(off);
	}

	public boolean isOnHold() {
		return (holdState == 1);
	}

	/**
	 * Local teardown: cancels every timer, terminates the dialog and reports state 0, unregisters,
	 * and detaches the negotiator.
	 */
	public synchronized void terminate(){
		cancelAllTimers();
		terminateSession();
		core.removeSession(this);

		negotiator.detechSession();
	}

	/**
	 * Setup failed. It reports only if this session is still registered or no session is active: a
	 * final response of 300 or more carries its status, type 3 becomes 487, and other types become
	 * -1; type 1 below 300 reports nothing. Otherwise the core may switch interfaces.
	 */
	@Override
	public synchronized void onTermination(InviteEvent evt) {
	    LOG.logDebug("onStartFailed. ev=[" + evt + "]");

		cancelTimer(0);
		cancelTimer(1);

	    if (core.containsSession(this) || core.countActiveSessions() <= 0) {
			CallStatus event = null;
	        boolean finished = false;

	        int evtKind = evt.getType();
	        switch (evtKind) {
	        case 1:
	        	SipResponse res = evt.getResponse();
				if (res.getStatusCode() >= 300) {
					event = new CallStatus(201, res.getStatusCode(), res.getReasonPhrase());
					finished = true;
				}
				break;
			case 3:
				event = new CallStatus(201, 487, "normalCancelDone");
				finished = true;
				break;
			default:
				event = new CallStatus(201, -1, null);
				finished = true;
				break;
	        }
	        if (finished) {
	            notifySessionStartFailed(event);
	        }
		} else if (core.switchInterface()) {
			pollPendingWork();
			return;
		}
	}

	/**
	 * Public and not synchronized; it acts only when recovery set terminatePending. The dialog
	 * state is read before stop(), so an outgoing call still being set up reports a start failure
	 * with 487, and any other call a BYE stop.
	 */
	public void finishPendingTermination() {
		pollPendingWork();

		if (terminatePending) {
			boolean initial = (0 == inviteSession.getState() || 2 == inviteSession.getState() || 3 == inviteSession.getState());

			try {
				stop();
			} catch (IOException e) {
			    LOG.logError("Failed to stop session", e);
			}

			if (initial && outgoing) {
				notifySessionStartFailed(new CallStatus(201, 487, null));
			} else {
				notifySessionStopped(new CallStatus(202, 0, "BYE"));
			}
		}
	}

	/**
	 * Answer to a recovery UPDATE. Applies any SDP answer and settles the hold. A 2xx with no
	 * queued retry ends recovery and runs a deferred accept(); if that accept throws, the session
	 * is terminated and -2 is reported. A non-2xx with no queued retry only ends recovery. A
	 * queued retry, in either case, schedules another attempt.
	 */
	@Override
	public synchronized void onSuccess(SipResponse res) {
		boolean retry = retryRecovery;
		boolean wasRecovering = recovering;
		boolean wasAccepting = accepting;
		LOG.logDebug("onEarlyUpdate. res=[" + res + "],retryRecovery=[" + retry + "],recovering=[" + wasRecovering + "],accepting=[" + wasAccepting + "]");
		if (res.getContentLength() > 0 && "application/sdp".equals(res.getContentType())) {
			SdpContent sdp = (SdpContent) res.getContentBody();
			if (sdp != null) {
				negotiator.setRemoteAnswerSdp(sdp);
			}
		}
		updateNormalHold(res.getStatusCode());
		if (200 <= res.getStatusCode() && res.getStatusCode() < 300) {
			if (!retryRecovery) {
				recovering = false;
				if (accepting) {
					accepting = false;
					try {
						accept();
						return;
					} catch (IOException e) {
						terminate();
						notifySessionStopped(new CallStatus(201, -2, null));
						return;
					}
				}
				return;
			}
		} else if (!retryRecovery) {
			recovering = false;
			return;
		}
		scheduleRecoveryRetry();
	}

	@Override
	public synchronized void onReferRequest(SipRequest req) {
		LOG.logDebug("onNotify. req=[" + req + "]");
		pollPendingWork();
	}

	/**
	 * Takes the body as the answer to a pending local offer, when there is one and no remote
	 * offer. In dialog state 6 the running stream is updated; otherwise it is started. In PBX mode
	 * this also ends the hold or special dial, with digitsSent choosing onSpecialDialCompleted or
	 * onHoldReleased. Always returns null.
	 */
	@Override
	public MimePart negotiateBody(MimePart body) {
		LOG.logInfo("onLazyNegotiate");
		if (negotiator.getRemoteOffer() == null && negotiator.getPendingOffer() != null) {
			negotiator.setRemoteAnswerSdp((SdpContent) body);
			MediaStream media = negotiator.negotiateMedia();
			try {
				int state = inviteSession.getState();
				LOG.logDebug("onLazyNegotiate. isession=[" + InviteDialogSession.SessionStateNames.describe(state) + "]");
				if (state == 6) {
					getRtpStack().setConfig(buildStreamParams(media));
				} else {
					getRtpStack().applyConfig(buildStreamParams(media));
				}
			} catch (Exception e) {
				LOG.logError("failed to start audio media", e);
			}
			if (getRtpStack().isStarted()) {
				SessionUser user = this.user;
				if (null != user) {
					user.onMediaStarted();
				}
			}
			if (isDocomoPbxMode()) {
				holdState = 0;
				pendingDialString = null;
				if (digitsSent) {
					user.onSpecialDialCompleted();
					digitsSent = false;
					specialDialToneReached = false;
				} else {
					user.onHoldReleased();
				}
			}
		}
		return null;
	}

	public boolean isDigitsSent() {
		return digitsSent;
	}

	/**
	 * Terminates the dialog and reports call state 0; terminate() also unregisters the session
	 * afterwards.
	 */
	protected void terminateSession() {
		LOG.logInfo("terminate session");
		inviteSession.terminate();
		pollPendingWork();
		updateCallState(0);
	}

}
