package sip.session;

import body.MessageBody;
import body.PbxInfoBody;
import body.SdpBody;

import dial.DialString;

import sip.session2.InviteEvent;
import dialog.InviteSession;

import errors.HeaderException;
import errors.SessionException;

import header.ContactHeader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimerTask;

import logging.Logger;

import message.NameAddress;
import message.SipMessage;
import message.SipMethods;
import message.SipRequest;
import message.SipResponse;

import net.NetworkException;

import platform.Config;
import platform.CoreEvent;
import platform.SpecMode;

import sdp.SdpOrigin;

import util.LoggerFactory;

public class CallSession implements InviteSession.Listener {
	private static final Logger LOG = LoggerFactory.getLogger(CallSession.class);

	private static Random random = new Random();

	private static int lastRtpPort = -1;

	private class AutoDropTask extends TimerTask {
		@Override
		public void run() {
			LOG.info("expired timer. type=[AUTO_DROP]");
			// The slot is emptied first, so a later scheduleTimer for the same type creates a
			// fresh task instead of rescheduling this one.
			timers[0] = null;
			try {
				stop();
			} catch (IOException e) {
			    LOG.error("failed to drop call", e);
			    terminate();
			    CallEvent evt = new CallEvent(201, 487, null);
				notifySessionStartFailed(evt);
			}
		}
	}

	private static class AutoCancelTask extends TimerTask {
		private CallSession session;

		private AutoCancelTask(CallSession session) {
			this.session = session;
		}

		/**
		 * Called by cancelTimer under the task's lock. A run that is already under way then sees a
		 * null session and returns without stopping the call.
		 */
		private synchronized void clear() {
			session = null;
		}

		@Override
		public synchronized void run() {
			    LOG.info("expired timer. type=[AUTO_CANCEL]");

			    // Read once under the task lock, so a concurrent clear() cannot null it between
			    // the check and its use.
			    CallSession current = session;
				if (current == null) {
					return;
				}

				current.timers[1] = null;
				try {
					session.stop();
				} catch (IOException e) {
				    LOG.error("failed to cancel", e);
				    session.terminate();
					CallEvent evt = new CallEvent(201, 487, null);
					session.notifySessionStartFailed(evt);
				}
		}
	}

	private class AutoRejectTask extends TimerTask {
		@Override
		public void run() {
			LOG.info("expired timer. type=[AUTO_REJECT]");
			timers[2] = null;
			try {
				// On success the user sees a rejection with 480 before the session is torn down.
				// On failure the user sees a start failure with 480 instead.
				autoReject();
                CallEvent evt = new CallEvent(201, 480, null);
				notifySessionRejected(evt);
				terminate();
			} catch (IOException e) {
				LOG.error("failed to reject", e);
				terminate();
				CallEvent evt = new CallEvent(201, 480, null);
				notifySessionStartFailed(evt);
			}
		}
	}

	private class ByeCancelTask extends TimerTask {
		@Override
		public void run() {
			LOG.info("expired timer. type=[BYE_CANCEL]");
			timers[3] = null;
		}
	}

	private class AutoNegotiationTask extends TimerTask {
		private int method;
		private String description;

		public AutoNegotiationTask(int method, String description) {
			this.method = method;
			this.description = description;
		}

		@Override
		public void run() {
			LOG.info("expired timer. type=[AUTO-NEGOTIATION]");
			timers[4] = null;

			// A pending offer from the peer means the peer has already started a new negotiation,
			// so no offer of our own is sent.
			if (negotiator.getRemoteOffer() != null) {
				LOG.debug("re-negotiation has been done by peer");
				return;
			}

			pollPendingWork();
			try {
				MediaInfo media = negotiator.getLocalMedia();
				// The offer reflects the current hold intent, e.g. sendonly or inactive while on
				// hold.
				media.setState(getHoldMediaState());

				inviteSession.sendModify(method, new SdpBody(media.toSdp()));
			} catch (IllegalStateException e) {
			    LOG.warn("failed to send re-negotiation: " + e.getMessage());

			    int timeout;
			    if (outgoing) {
			    	// The retry delay is 2100–3990 ms in 10 ms steps on the side that sent the
			    	// INVITE, and 0–1990 ms on the other side, as for a 491 glare in SIP. The two
			    	// ranges never overlap, so both ends do not retry at the same moment.
			    	timeout = random.nextInt(190)*10+2100;
			    } else {
			    	timeout = random.nextInt(200)*10;
			    }
				startTimerForMethod(4, timeout, method);
			}
		}
	}

	private class AutoRecoveryTask extends TimerTask {
		@Override
		public void run() {
			LOG.info("expired timer. type=[AUTO_RECOVERY]");
			timers[5] = null;
			synchronized (CallSession.this) {
				// Cleared before recover() runs, otherwise recover() would take the "already
				// recovering" branch and only set retryRecovery.
				recovering = false;
				try {
					recover();
				} catch (Throwable e) {
					LOG.error("Failed to retry to recover session", e);
				}
			}
		}
	}

	private class AutoRefreshTask extends TimerTask {
		private int method;

		public AutoRefreshTask(int method) {
			this.method = method;
		}

		@Override
		public void run() {
			LOG.info("expired timer. type=[AUTO_REFRESH]");
			timers[6] = null;
			inviteSession.sendRefresh(method);
		}
	}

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

	public interface SessionUser {
		public void onHoldStarted();

		public void onSpecialDialCompleted();

		public void onRemoteHold(boolean held);

		public void onSessionStopped(CallEvent evt);

		public void onSessionStarted();

		public void onDigitsSent();

		public void onMediaStarted();

		public void onHoldFailed();

		public void onUnholdFailed();

		public void onSessionRejected(CallEvent evt);

		public void onSessionStartFailed(CallEvent evt);

		public void onHoldInfoFailed();

		public void onMediaChanged(MediaInfo oldMedia, MediaInfo newMedia);

		public void onSessionStarting(CallEvent evt);

		public void onReorderTone();

		public void onHoldReleased();

		public void onRemoteHoldReleased();

		public void onPrepareMedia();
	}

	private SessionUser user;

	private volatile boolean disconnected = false;

	private int callState = -1;

	private SipRequest initialInvite = null;

	private int earlyMediaState = 0;

	private boolean provisional = false;

	private boolean muted = false;

	private int holdState = 0;

	private boolean remoteHeld = false;

	private boolean digitsSent = false;

	private boolean specialDialToneReached = false;

	private boolean recovering = false;

	private boolean retryRecovery = false;

	private boolean accepting = false;

	private boolean terminatePending = false;

	private DialString pendingDialString = null;

	private String networkInfo = null;

	private boolean pendingTransferCancelFailureIgnored = false;

	private boolean transHoldSpbx = false;

	private TimerTask[] timers = new TimerTask[7];

	private boolean outgoing = true;

	// picks the next even port in [min, max], avoiding the port that was set up last
	private static synchronized int nextRtpPort(boolean portEven, int lastPort, int min, int max){
		int port;
		// A range of one or two ports, or an inverted range, always yields min.
		if (min < max && (max - min) != 1) {
			if (lastPort == -1) {
				port = min + random.nextInt(max - min);
				if (port % 2 == 1) {
					++port;
				}
			} else if (lastPort % 2 == 0) {
				port = lastPort +  2;
			} else {
				// Adding 3 to an odd port lands on the next even one, e.g. 10005 becomes 10008.
				port = lastPort + 3;
			}
			// With portEven set, max itself is rejected too. Wrapping goes to the lowest even port
			// in the range, which is min or min + 1.
			if (port > max || (port == max && portEven)) {
				if (min % 2 == 0) {
					port = min;
				} else {
					port = min + 1;
				}
			}
			// lastRtpPort is static and shared by all sessions, so this step skips the port most
			// recently opened by any of them. The second wrap follows the same rule as above.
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

	private static synchronized int firstRtpPort(boolean portEven, int min, int max) {
		return nextRtpPort(portEven, -1, min, max);
	}

	/**
	 * Only failure codes are taken from config. Any configured value below 300, such as 0 or 180,
	 * is replaced by defaultCode.
	 */
	private int getResponseCode(int typeId, int defaultCode) {
		int ret = core.getConfig().getInt(typeId);

		if (ret < 300) {
			ret = defaultCode;
		}
		return ret;
	}

	private boolean hasSdpBody(SipMessage msg) {
		if (msg.getContentLength() <= 0) {
			return false;
		}
		if ("application/sdp".equals(msg.getBody().getContentType())){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Hold states: 0 OFF, 1 ON, 2 PEND_OFF (unhold sent, answer awaited), 3 PEND_ON (hold sent,
	 * answer awaited).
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

	private final SessionCore core;

	private final InviteSession inviteSession;

	private MediaNegotiator negotiator;

	public CallSession(SessionCore core, InviteSession inviteSession) {

		this.core = core;
		this.inviteSession = inviteSession;
		inviteSession.setListener(this);
		// This value is the baseline that isNetworkChanged compares against.
		networkInfo = getNetworkInfo();

		negotiator = new MediaNegotiator(getSpecMode(), core.getConfig(), core.getLocalAddress(), networkInfo, this);

		LOG.debug("creating call session," +
				"isession=[" + inviteSession + "]" +
				",netinfo=[" + networkInfo + "]");
		Config cfg = core.getConfig();
		inviteSession.setSessionTimer(cfg.getInt(65539));

		// In docomo-pbm mode no session refresher is set up; only the session timer applies.
		if (SpecMode.isDocomoPbm(getSpecMode())) {
		    LOG.debug("skip to setup session-refresher for docomo-pbm mode");
		} else {
			inviteSession.setSessionRefresher(cfg.getInt(65540), cfg.getInt(65542), cfg.getInt(65543));
		}
	}

	public CallSession(SessionCore core, InviteSession inviteSession, SipRequest invite) throws SessionException {

		this(core, inviteSession);

		// Marks this session as the receiving side, which selects the shorter retry delays and
		// keeps early recovery from terminating the call.
		outgoing = false;

		initialInvite = invite;

		inviteSession.receiveInvite(invite);

		try {
			// A body that is not SDP fails the cast. The error is logged and rethrown, so the
			// session is not created.
			SdpBody sdp = (SdpBody) invite.getBody();
			if (sdp != null) {
				negotiator.setRemoteSdp(sdp);
			}
		} catch (RuntimeException e) {
			LOG.error("unexpected SDP", e);
			throw e;
		}
	}

	private boolean lazyRenegotiate(SipRequest update) {
	    int localport = negotiator.getLocalPort();
	    try {
	    	LOG.info("start lazy re-negotiation");
	    	MediaInfo media = prepareOffer(localport, core.getNetworkType());

	        // Our fresh offer travels in the 200 to the body-less re-INVITE and is confirmed once
	        // it has been sent.
	        SipResponse res = update.createResponse(200);
	        res.setBody(new SdpBody(media.toSdp()));
	        inviteSession.prepareResponse(res);
			res.send();
			negotiator.confirmMedia();

			if (isDocomoPbxMode()) {
				setRemoteHeld(false);
			}
			return true;
	    } catch (IOException e) {
				LOG.error("failed to send response", e);
				return false;
	    }
	}

	private boolean refreshSession(SipRequest update) {
	    LOG.debug("doSessionRefresh. req=[" + update + "]");
	    SipResponse res = update.createResponse(200);

	    // A refresh that carries SDP is answered with our current local SDP unchanged; one without
	    // SDP gets a bare 200.
	    if (hasSdpBody(update)) {
			negotiator.getCurrentMedia();
			MediaInfo media = negotiator.getLocalMedia();

			res.setBody(new SdpBody(media.toSdp()));
	    }
		try {
			inviteSession.prepareResponse(res);
			res.send();
		} catch (IOException e) {
				LOG.error("failed to send response", e);
				return false;
		}
		return true;
	}

	private boolean updateSession(SipRequest update) {
	    // When the peer has no offer pending, the comparison is made against its last confirmed
	    // media. Any hold of ours that is still in flight is then rolled back, PEND_ON to OFF and
	    // PEND_OFF to ON, because the peer's request supersedes it.
	    MediaInfo currMedia = negotiator.getRemoteOffer();
	    if (currMedia == null) {
	        currMedia = negotiator.getRemoteMedia();

	        if (holdState == 3) {
	            holdState = 0;
	        } else if (holdState == 2) {
	            holdState = 1;
	        }
	    }
	    int state = currMedia.getState();

    	int localport = negotiator.getLocalPort();

	    SdpBody sdp = (SdpBody) update.getBody();

	    MediaInfo newMedia = negotiator.parseRemoteMedia(sdp);

	    int updateEvent = 0;
		int receivedState = newMedia.getState();

	    // A change to or from a wildcard connection address pauses RTP, or marks it to be resumed
	    // after the answer is sent.
	    if (currMedia.isWildcard() == false && newMedia.isWildcard() == true) {
	        LOG.info("stop RTP on receiving wildcard address");
	        getRtpStack().pauseRtp();

	        updateEvent = 1;
	    } else if (currMedia.isWildcard() == true && newMedia.isWildcard() == false) {
	        LOG.info("resume RTP on receiving non-wildcard address");
	        updateEvent = 2;
	    }

    	LOG.debug("doSessionUpdate,pstate=[" + MediaInfo.stateName(state) + "]," +
    			"nstate=[" + MediaInfo.stateName(receivedState) + "]," +
				"holdingState=[" + HoldState.name(holdState) + "]");
	    if (state != receivedState) {
	    	int type = getSpecMode();
			boolean isUnhold;
			// FMC mode from revision 5 onward signals hold with inactive; other modes use
			// sendonly.
			if (SpecMode.isFmcMode(type) && SpecMode.getRevision(type) > 4) {
				isUnhold = !handleInactiveHoldUpdate(currMedia, newMedia);
	        } else {
				isUnhold = !handleHoldUpdate(currMedia, newMedia);
            }

			if (isUnhold) {
				LOG.warn("unsupported update");
			}
	    } else {
        	LOG.info("no state update. c=[" + newMedia.toSdp().getConnection() + "]");
	    }

	    negotiator.setRemoteSdp(sdp);
    	try {
    	    MediaInfo media = prepareAnswer(localport, core.getNetworkType());
    	    media.setWildcard(newMedia.isWildcard());
    	    media.setState(media.getState());

    	    SipResponse res = update.createResponse(200);
    	    res.setBody(new SdpBody(media.toSdp()));
    	    inviteSession.prepareResponse(res);
			// The answer is stored as the local SDP before sending, so it is already recorded if
			// send fails.
			inviteSession.setLocalSdp(res.getBody());
    	    res.send();

    	    MediaInfo current = negotiator.getCurrentMedia();

    	    current.setState(media.getState());
    	    // RTCP parameters are refreshed only for sendrecv or sendonly answers.
    	    if (negotiator.isRtcpEnabled() && (media.getState() == 0 || 1 == media.getState())) {
    	        getRtpStack().update(buildStreamParams(current));
		    }

	        // RTP is resumed only after the 200 carrying our answer has gone out.
	        if (updateEvent == 2) {
	            getRtpStack().resume(buildStreamParams(current));
			}
			return true;
    	} catch (IOException e) {
			LOG.error("failed to send response", e);
			return false;
    	}
	}

	private boolean isSessionUpdated(SipRequest update) {
		if (hasSdpBody(update)) {
			MediaInfo media = negotiator.getRemoteOffer();
			if( media == null ){
				media = negotiator.getRemoteMedia();
			}
			SdpOrigin origin = media.getOrigin();

			// A missing origin on either side is treated as a change, never as a refresh.
			if (origin == null) {
				return true;
			}

			SdpBody sdp = (SdpBody) update.getBody();
			SdpOrigin updatedOrigin = sdp.getSessionDescription().getOrigin();

			if (updatedOrigin == null) {
				return true;
			}
			boolean updated = origin.isUpdated(updatedOrigin);
			LOG.debug("sdp origin: [" + origin + "]->[" + updatedOrigin + "], updated=[" + updated + "]");
			return updated;
		} else {
			// a re-INVITE without SDP counts as an update
			if (update.getContentLength() == 0  &&
					update.getMethod() == 2) {
				LOG.debug("Re-INV w/o SDP found. updated=[true]");
				return true;
			} else {
				return false;
			}
		}
	}

	private int getSpecMode() {
		 try {
				return core.getSpecMode();
		 } catch (Exception e) {
				LOG.warn("failed to get spec mode");
		 }

		 // Falls back to the default mode when the core cannot report a mode, so callers never see
		 // an exception.
		 return SpecMode.DEFAULT_MODE;
	}

	private String getNetworkInfo() {
		try {
		    if (core == null) {
		        return null;
			}
			String network = core.getNetworkInfo();
			return network;
		} catch (Exception e) {
			LOG.warn("failed to get network information");
		}

		return null;
	}

	private boolean isDocomoPbxMode() {
	    try {
	       	return core.isDocomoPbx();
	    } catch (Exception e) {
			LOG.warn("failed to get docomo-pbx mode");
	    }

	    return false;
	}

	boolean isVoipRegistered() throws NetworkException {
	    return core.isVoipRegistered();
	}

	private synchronized PendingWork pollPendingWork() {
		return null;
	}

	private void prepareRequest(SipRequest request){
	}

	private void prepareInitialInvite(SipRequest invite) {
	    invite.setHeader(201719854, new ContactHeader(getLocalNameAddress()));

		addFeatureTags(invite);
	}

	private void prepareReInvite(SipRequest invite) {
	    invite.setHeader(201719854, new ContactHeader(getLocalNameAddress()));
	}

	private void prepareUpdate(SipRequest invite) {
	    invite.setHeader(201719854, new ContactHeader(getLocalNameAddress()));
	}

	private void notifySessionRejected(CallEvent evt) {

	    LOG.info("onSessionRejected: ev=[" + evt + "]");

		SessionUser user = this.user;
		if (user == null) {
			LOG.warn("session user is null");
		} else {
			user.onSessionRejected(evt);
		}
	}

	private void notifySessionStartFailed(CallEvent evt) {
	    LOG.info("onSessionStartFailed: ev=[" + evt + "]");

		SessionUser user = this.user;
		if (user == null) {
			LOG.warn("session user is null");
		} else {
			user.onSessionStartFailed(evt);
		}
	}

	private void notifySessionStarted() {
		SessionUser user = this.user;
		if (user == null) {
			LOG.warn("session user is null");
		} else {
			user.onSessionStarted();
		}
		updateCallState(3);
	}

	private void notifySessionStarting(CallEvent evt) {
	    LOG.info("onSessionStarting: ev=[" + evt + "]");

		SessionUser user = this.user;
		if (user == null) {
			LOG.warn("session user is null");
		} else {
			user.onSessionStarting(evt);
		}
	}

	private void notifySessionStopped(CallEvent evt) {
		SessionUser user = this.user;
		if (user == null) {
			LOG.warn("session user is null");
		} else {
			user.onSessionStopped(evt);
		}
	}

	private void addFeatureTags(SipRequest invite) {
	    if (!SpecMode.isFeatureTagMode(getSpecMode())) {
	        return;
	    }

	    String contacts = core.getProfile().getFeatureTags();

		// Feature tags are separated by ';'. A token containing '=' after its first character
		// becomes a name=value parameter; any other token is added with an empty value.
		if( contacts != null ){
			ContactHeader header = (ContactHeader) invite.getHeader(235274253);
			if (header == null ) {
				LOG.info("no contact header found. set feature tags only.");

				header = new ContactHeader(null, null);
				invite.setHeader(235274253, header);
			}

			NameAddress featureSet = header.getAddress();

		    StringTokenizer st = new StringTokenizer(contacts, ";");

			while (st.hasMoreTokens() == true) {
			    String featurestr = st.nextToken();

			    int index = featurestr.indexOf("=");

				if (index > 0) {
					String feature = featurestr.substring(0, index);
					String value   = featurestr.substring(index + 1);

					LOG.debug("onSendingInitialInvite: fname=[" + feature + "], fvalue=[" + value + "]");
					featureSet.setParameter(feature, value, false);
				} else {
					LOG.debug("onSendingInitialInvite: token=[" + featurestr + "]");
					featureSet.addParameter(featurestr, "");
				}
			}
		}

	    if( contacts != null ){
			try {
				// The same tags follow "*;" in the Accept-Contact header.
				invite.addHeader(235077634, "*;" + contacts);
			} catch (HeaderException e) {
			    LOG.error("failed to add Accept-Contact header", e);
			}
	    }

	    String spsHeader = core.getProfile().getPreferredService();
	    if( spsHeader != null ){
			try {
				invite.addHeader(201457756, spsHeader);
			} catch (HeaderException e) {
			    LOG.error("failed to add P-Preferred-Service header", e);
			}
	    }
	}

	private void addResponseFeatureTags(SipResponse invite) {
	    if (!SpecMode.isFeatureTagMode(getSpecMode())) {
	        return;
	    }

	    String contacts = core.getProfile().getFeatureTags();

		if( contacts != null ){
			ContactHeader header = (ContactHeader) invite.getHeader(235274253);
			if (header == null ) {
				LOG.info("no contact header found. set feature tags only.");

				header = new ContactHeader(null, null);
				invite.setHeader(235274253, header);
			}

			NameAddress featureSet = header.getAddress();

		    StringTokenizer st = new StringTokenizer(contacts, ";");

			while (st.hasMoreTokens() == true) {
			    String featurestr = st.nextToken();

			    int index = featurestr.indexOf("=");

				if (index > 0) {
					String feature = featurestr.substring(0, index);
					String value   = featurestr.substring(index + 1);

					LOG.debug("onSendingInitialInvite: fname=[" + feature + "], fvalue=[" + value + "]");
					featureSet.setParameter(feature, value, false);
				} else {
					LOG.debug("onSendingInitialInvite: token=[" + featurestr + "]");
					featureSet.addParameter(featurestr, "");
				}
			}
		}
	}

	/**
	 * Without SDP in the response, the remote body already held by the invite session is used.
	 */
	private void startRemoteMedia(SipResponse res) throws SocketException {
	    int score = res.getStatusCode();

	    SdpBody sdp = (SdpBody) res.getBody();

	    if (sdp == null) {
	        sdp = (SdpBody) inviteSession.getRemoteBody();
	    }
	    LOG.info("start remote media for session receiver. scode=[" + score + "], sdp=[" + sdp.getContentType() + "]");

	    getRtpStack().stopTones();

	    boolean rtpSetupCompleted = negotiator.applyRemoteSdp(sdp);

	    MediaInfo media = negotiator.getCurrentMedia();

		// A provisional response starts early media. A final response resumes early media when it
		// was already playing and setup completed, and otherwise starts RTP.
		if (score < 200) { // provisional
			provisional = true;
			getRtpStack().setAudioMode(getAudioMode());
			getRtpStack().start(buildStreamParams(media));
		} else {
			provisional = false;

			if (earlyMediaState == 3) {
				getRtpStack().setAudioMode(getAudioMode());
				if (rtpSetupCompleted) {
					getRtpStack().resume(buildStreamParams(media));
				}
			} else {
				getRtpStack().setAudioMode(getAudioMode());
				getRtpStack().start(buildStreamParams(media));
			}
			// Early media ends with any final response.
			earlyMediaState = 0;
		}
	    if (getRtpStack().isRunning()) {
	        SessionUser user = this.user;
	        if (null != user) {
	            user.onMediaStarted();
	        }
	    }
	}

	private void handlePbxInfo(PbxInfoBody evt) {
		int info = evt.getEvent();
		switch(info) {
		case 130:
		    LOG.info("stop all local tones");
		    getRtpStack().stopTones();
		    break;
		case 131:
		    LOG.info("play local ring-back-tone");
		    getRtpStack().playRingBackTone();
		    break;
   		case 132: {
    		LOG.info("play local re-order-tone");
			getRtpStack().playErrorTone();

    		SessionUser user = this.user;
    		// The reorder tone is reported only if no digits have been sent.
    		if ((null != user) && !digitsSent) {
    		    user.onReorderTone();
			}
		    break;
   		}
		case 133:
		    LOG.info("play local busy-tone");
		    getRtpStack().playErrorTone();
		    break;
		case 134:
			LOG.info("play local special-dial-tone");

			if (holdState != 1) {
				holdState = 1;
				user.onHoldStarted();
			}

			// A pending dial string is sent as digits in an INFO carrying event 32771 when the
			// tone arrives. Otherwise the arrival is recorded for later.
			getRtpStack().playSpecialDialTone();
			if (pendingDialString != null) {
				PbxInfoBody digits = new PbxInfoBody(32771, pendingDialString.getDigits());
				inviteSession.sendInfo(digits);
				pendingDialString = null;
				digitsSent = true;

				user.onDigitsSent();
			} else {
			    specialDialToneReached = true;
			}
		    break;
		case 135:
    		LOG.info("play local hold-tone");
			getRtpStack().playHoldTone();

			if (isDocomoPbxMode() && (holdState != 1)) {
			    holdState = 1;
				user.onHoldStarted();
			}
    		break;
		case 136:
		    LOG.info("TODO: play local service-set-tone");
            getRtpStack().playServiceSetTone();
			break;
		case 137:
		    LOG.info("TODO: play local call-wating-tone");
		    break;
		case 138:
		    LOG.info("TODO: play local call-waiting-ring-back-tone");
		    break;
		case 32770:
		    LOG.info("TODO: receive service activation event");
		    break;
		case 32771:
		    LOG.info("TODO: receive digit event. digit=[" + evt.getDigits() + "]");
		    break;
		default:
			LOG.warn("unknown pbx info. info=[" + evt.getInfo() + "]");
			break;
		}
	}

	private synchronized void restartMedia() {
        try {
        	pollPendingWork();

            MediaInfo media = negotiator.getCurrentMedia();

           	getRtpStack().setAudioMode(getAudioMode());
			getRtpStack().start(buildStreamParams(media));

            // The routing, hold and mute settings are reapplied to the restarted stream.
            setRouting(getRouting());
            setHold(isOnHold());
            setMute(isMuted());
        } catch (SocketException e) {
            LOG.error("Failed to start media", e);
        }
	}

	private synchronized void scheduleRecoveryRetry() {
	    LOG.debug("retrying recover session,session=[" + inviteSession + "]");

	    retryRecovery = false;

	    // Waits 2100–3990 ms, in 10 ms steps, before AutoRecoveryTask calls recover() again.
	    startTimer(5, (random.nextInt(190)*10)+2100l);
	}

	protected SessionCore getCore() {
	    return core;
	}

	private synchronized void setRemoteHeld(boolean f) {
	    remoteHeld = f;
	}

	RtpStack.StreamParams buildStreamParams(MediaInfo media) {
		Config cfg = core.getConfig();

		MediaInfo.RtpParams rtpParams = media.getRtpParams();
		RtpStack.StreamParams rtpParam = new RtpStack.StreamParams();

	    rtpParam.setRemoteAddress(negotiator.getRemoteAddress());
		rtpParam.setRemotePort(negotiator.getRemotePort());

		rtpParam.setPayloadType(rtpParams.getPayloadType());
		rtpParam.setCodecType(rtpParams.getCodecType());

		rtpParam.setBandwidth(media.getBandwidth());
		rtpParam.setPacketTime(media.getPacketTime());
		rtpParam.setRtcpEnabled(negotiator.isRtcpEnabled());

		/*
		 *  check RTCP
		 */
		if (negotiator.isRtcpEnabled()) {
			rtpParam.setLocalRtcp(new RtpStack.Endpoint(negotiator.getLocalRtcp()));

			rtpParam.setRemoteRtcp(new RtpStack.Endpoint(negotiator.getRemoteRtcp()));
		}

		/*
		 *  store some RTP parameters
		 */

		rtpParam.setDtmfPayloadNarrowband(cfg.getInt(65558));
		rtpParam.setDtmfPayloadWideband(cfg.getInt(65559));
		rtpParam.setCngPayloadWideband(cfg.getInt(65560));

		// Codec type 0 carries simple codec parameters; types 6 to 9 carry extended ones, from
		// which a redundancy configuration is built.
		if (rtpParams.getCodecType() == 0) {
			rtpParam.setCodecOption(((MediaInfo.SimpleCodecParams) rtpParams).getCodecOption());
		}

		if (rtpParams.getCodecType() == 6
				|| rtpParams.getCodecType() == 7
				|| rtpParams.getCodecType() == 8
				|| rtpParams.getCodecType() == 9) {
			MediaInfo.ExtendedCodecParams params = (MediaInfo.ExtendedCodecParams) rtpParams;

			int version = params.getVersion();
			boolean useUlp = params.isUseUlp();
			boolean useInband = params.isUseInband();
			int redPayload = params.getRedPayload();
			int ptime = params.getPtime();

			rtpParam.setRedundancy(new RtpStack.RedundancyConfig(version, useUlp, useInband, redPayload, ptime));
		}

		return rtpParam;
	}

	private synchronized boolean setNormalHold(boolean hold) {
	    // Hold can change only from a settled state. While a request is pending, the call is
	    // refused and false is returned.
	    if (holdState != 0 && holdState != 1) {
	        LOG.warn("setHold: no update. holdState=[" + HoldState.name(holdState) + "]");
	        return false;
	    }

	    if (holdState == 0 && hold == false) {
	        LOG.info("setHold: no update. holdState=[" + HoldState.name(holdState) + "]");
	        return false;
	    }

	    if (holdState == 1 && hold == true) {
	        LOG.info("setHold: no update. holdState=[" + HoldState.name(holdState) + "]");
	        return false;
	    }

	    if (inviteSession == null) {
	        LOG.info("setHold: no invite session. ignore request");
	        return false;
	    }

	    if (!inviteSession.isActive()) {
	        String state = InviteSession.States.name(inviteSession.getState());

	      	LOG.warn("setHold: invite session is not in ACTIVE state. ignore request. state=[" + state + "]");
	      	return false;
	    }

	    int spbxMode = core.getConfig().getInt(65586);

	    // The pending state is set before the request is sent. updateNormalHold later settles it
	    // from the response code.
	    if (hold) {
	        holdState = 3;
	    } else {
	        holdState = 2;
		}
	    LOG.debug("setHold: hold=[" + hold + "], state=[" + HoldState.name(holdState) + "], mode=[" + SpbxMode.name(spbxMode) + "]");
	    LOG.debug("setHold: isTransHoldSpbx=[" + transHoldSpbx + "], isPendingTransferCancelFailureIgnored=[" + pendingTransferCancelFailureIgnored + "]");

		// In spbx mode 256 no UPDATE is sent here, and holdState is left pending.
		if (spbxMode != 256) {
			MediaInfo media;
			// If the peer's offer is still open, the hold is expressed in our answer media rather
			// than in a new offer.
			if (negotiator.getRemoteOffer() == null) {
				media = negotiator.getLocalMedia();
			} else {
				media = negotiator.getAnswerMedia();
			}
			media.setState(getHoldMediaState());

			if (transHoldSpbx == true) {
				media.setWildcard(hold);
			}

			// The SDP origin version is raised so the peer sees a changed session rather than a
			// refresh, which is the same test isSessionUpdated applies.
			media.incrementVersion();

			try {
				inviteSession.sendModify(10, new SdpBody(media.toSdp()));
			} catch (IllegalStateException e) {
				LOG.warn("failed to send normal hold: " + e.getMessage());
			}
		}

	    return true;
	}

	private boolean handleInactiveHoldUpdate(MediaInfo currMedia, MediaInfo receivedMedia) {
	    int cstate = currMedia.getState();
	    int nstate = receivedMedia.getState();

	    if (((cstate == 0) ||
	         (cstate == 1) ||
	         (cstate == 2)) &&
	    		         (nstate == 3)) {
	        // Any transition from sendrecv, sendonly or recvonly to inactive counts as a remote
	        // hold, and audio mode 3 is used while it lasts.
	        LOG.info("on-hold(ncom_fmc_b) set (" + MediaInfo.stateName(cstate) + " -> inactive). c=[" + receivedMedia.toSdp().getConnection() + "]");

	        setRemoteHeld(true);

	        SessionUser user = this.user;
	        if (user == null) {
				LOG.warn("session user is null");
			} else {
				user.onRemoteHold(true);
			}

	        getRtpStack().setAudioMode(3);

	        return true;
	    } else if (((nstate == 0) ||
		         (nstate == 1) ||
		         (nstate == 2)) && (cstate == 3)) {
	        LOG.info("on-hold(ncom_fmc_b) released (inactive -> " + MediaInfo.stateName(nstate) + "). c=[" + receivedMedia.toSdp().getConnection() + "]");

			setRemoteHeld(false);

			SessionUser user = this.user;
    	    if (user == null) {
				LOG.warn("session user is null");
			} else {
				user.onRemoteHoldReleased();
			}

	        getRtpStack().setAudioMode(getAudioMode());

	        return true;
	    }

	    return false;
	}

	private boolean handleHoldUpdate(MediaInfo currMedia, MediaInfo receivedMedia) {
	    int cstate = currMedia.getState();
	    int nstate = receivedMedia.getState();

	    // Only sendrecv to sendonly and back is recognised; any other change is reported as
	    // unsupported by the caller.
	    if (cstate == 0 &&
	        nstate == 1) {
			setRemoteHeld(true);

	        LOG.info("on-hold set (sendrecv -> sendonly). c=[" + receivedMedia.toSdp().getConnection() + "]");

			SessionUser user = this.user;
	        if (user == null) {
				LOG.warn("session user is null");
			} else {
				user.onRemoteHold(true);
			}

	        return true;
		} else if (cstate == 1 &&
				nstate == 0) {
	        setRemoteHeld(false);

	        LOG.info("on-hold released (sendonly -> sendrecv). c=[" + receivedMedia.toSdp().getConnection() + "]");

			SessionUser user = this.user;
	        if (user == null) {
				LOG.warn("session user is null");
			} else {
				user.onRemoteHoldReleased();
			}

	        return true;
	    }

	    return false;
	}

	private synchronized int openRtpPort(SessionCore core, boolean even) throws IOException {
		Config cfg = core.getConfig();
		boolean useRtcp = cfg.getBoolean(131075);
		LOG.debug("useRtcp=[" + useRtcp + "]");
		InetAddress localAddr = core.getLocalAddress();

		int minRtpPort = cfg.getInt(65549);
		int maxRtpPort = cfg.getInt(65550);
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
			LOG.debug("RTP params,port=[" + firstPort + "],min=[" + minRtpPort +
					"],max=[" + maxRtpPort + "]," +
					"earEcho=[" + useEarEcho + "]," +
					"spkEcho=[" + useSpkEcho + "]," +
					"sndGain=[" + sndGain + "]," +
					"rcvGain=[" + rcvGain + "]," +
					"useBluetooth=[" + receviedUseBT + "]," +
					"useAgc=[" + RtpStack.AgcModes.name(useAgc) + "]," +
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

		// Makes at most 10 attempts, starting from a random even port. Each IOException from open
		// moves to the next candidate from nextRtpPort.
		int localport = firstPort;
		int maxRetryCount = 10;
		for (int i = 0; i < maxRetryCount; ++i) {
			try {
				RtpStack.Setup msg = new RtpStack.Setup();

				msg.setLocalAddress(localAddr);

				msg.setLocalPort(localport);

				msg.setUseRtcp(useRtcp);

				msg.setSndGain(sndGain);

				msg.setRcvGain(rcvGain);

				msg.setEarEcho(useEarEcho);

				msg.setSpkEcho(useSpkEcho);

				msg.setUseBluetooth(receviedUseBT);

				msg.setUseAgc(useAgc);

				msg.setAgcTargetLevel(targetLevel);

				msg.setForceCompression(forceCompression);

				msg.setForceDelayRecoveryControl(forceDelayRecoveryControl);

				msg.setDefaultForceCompression(true);

				msg.setSampleRate(sampleRate);

				msg.setPrecedence(precedence);

				msg.setSpkChannel(spkChannel);

				msg.setMicChannel(micChannel);

				msg.setNoiseReduct(noiseReduct);

				msg.setDtmfDuration(dtmfDuration);

				msg.setModeDevice(modeDevice);

				msg.setModeBluetooth(modeBluetooth);

				msg.setModeRingtone(modeRingtone);

				msg.setBluetoothConnect(bluetoothConnect);

				msg.setLocalPlayback(localPlayback);

				msg.setModuleEchoCanceller(moduleEchoCanceller);
				msg.setModuleNoiseReduct(moduleNoiseReduct);
				msg.setModuleAgc(moduleAgc);

			    RtpStack rtp = core.getRtpStack();
			    rtp.open(msg, even);

				LOG.info("setup RTP port. port=[" + localport + "]");

		        // Recorded so that the next search, in this session or another, steps past this
		        // port.
		        lastRtpPort = localport;

				return localport;
			} catch (IOException e) {
				localport = nextRtpPort(useRtcp,
						localport,
						minRtpPort,
						maxRtpPort);
				// Gives up early once the candidates wrap back to the starting port, so the same
				// port is never tried twice in one search.
				if (localport == firstPort || localport == firstPort + 1) {
					LOG.warn("failed to open RTP/RTCP port. port=[" + localport + "]");
					throw new IOException("failed to open RTP/RTCP port.");
				}
				LOG.info("retry to setup RTP port. port=[" + localport + "]");
	        }
		}

	    throw new IOException("failed to open RTP/RTCP port: already activated ?");
	}

	private void cancelTimer(int type) {

		if (timers[type] != null) {
		    LOG.info("cancel timer. type=[" + TimerType.name(type) + "]");

		    // The AUTO_CANCEL task is also detached from this session, in case it is already
		    // running.
		    core.cancelTimer(timers[type]);
		    if (1 == type) {
		        ((AutoCancelTask) timers[type]).clear();
		    }
		    timers[type] = null;
		}
	}

	private void cancelAllTimers() {
		// Covers every slot 0..6 in timers.
		for (int i = 0; i < 7; i++) {
			cancelTimer(i);
		}
	}

	/**
	 * A slot is non-null from scheduling until its task runs or is cancelled.
	 */
	private boolean isTimerRunning(int type) {
		return timers[type] != null;
	}

	private synchronized void autoReject() throws IOException {
		LOG.info("auto reject session");
		getRtpStack().stopTones();
		if (SpecMode.isStrictMode(getSpecMode())) {
			sendReject(408);
		} else {
			sendReject(getResponseCode(65554, 480));
		}
	}

	public void stopMedia() {
		pollPendingWork();
		getRtpStack().stopTones();
		earlyMediaState = 0;
		getRtpStack().stop();
	}

	private MediaInfo prepareAnswer(int port, int netType) {
		SessionUser user = this.user;
		if (user != null) {
			user.onPrepareMedia();
		}

		return negotiator.createAnswer(port, netType);
	}

	private MediaInfo prepareOffer(int port, int netType) {
		SessionUser user = this.user;
		if (user != null) {
			user.onPrepareMedia();
		}

		return negotiator.createOffer(port, netType);
	}

	public boolean isMuted() {
	    return muted;
	}

	private boolean hasValidNetwork() {
		boolean isVolteEnabled = false;
	    try {
			if (core.getNetworkType() != -1) {
			    isVolteEnabled = true;
			}
		} catch(NetworkException e) {
		    // ignored
		}

		return isVolteEnabled;
	}

	// a switch between VPN and non-VPN networks counts as a change
	private boolean isNetworkChanged() {
		int type = getSpecMode();
		// The check applies only in FMC mode at the latest revision; every other mode reports no
		// change.
		if (SpecMode.isFmcMode(type) && SpecMode.LATEST - SpecMode.BASE <= SpecMode.getRevision(type)) {
			String current = getNetworkInfo();
			LOG.debug("networkinfo,prev=[" + networkInfo + "],curr=[" + current + "]");
			// A disconnected network is not treated as a change, so recovery can still proceed in
			// place.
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

	private boolean isRecoverable() {
		boolean registered = false;
		try {
			registered = isVoipRegistered();
		} catch (IOException e) {
		    // ignored
		}
		// True only when the core reports not being registered and VoIP as not enabled. A failed
		// registration check counts as not registered.
		return !registered && !core.isVoipEnabled();
	}

	private void updateNormalHold(int code) {
	    // Only the response class counts, e.g. 491 gives 4 and 200 gives 2. Provisional responses
	    // leave the pending state as it is.
	    int mtype = code / 100;

		LOG.info("updateNormalHold : isPendingTransferCancelFailureIgnored = [" + pendingTransferCancelFailureIgnored + "]");

		// Has no effect unless a hold or unhold is pending. handleUpdateFailed passes 500 to force
		// the roll-back path.
		if (HoldState.isPending(holdState) && mtype != 1) {
	        if (mtype == 2) {
		        if (holdState == 3) {
		            LOG.info("turn on hold mode");

					holdState = 1;

		            SessionUser hlManager = getUser();
		            if (hlManager != null) {
		            	hlManager.onHoldStarted();
		            }

		            MediaInfo media = negotiator.getCurrentMedia();
		            // RTCP parameters are refreshed only when the new media is sendonly or
		            // recvonly.
		            if (negotiator.isRtcpEnabled() && (2 == media.getState() || 1 == media.getState())) {
		                getRtpStack().update(buildStreamParams(media));
		            }
		        } else {
		            LOG.info("turn off hold mode");

					holdState = 0;

		            if (negotiator.isRtcpEnabled()) {
		                MediaInfo media = negotiator.getCurrentMedia();
						getRtpStack().update(buildStreamParams(media));
		            }

		            SessionUser hlManager = getUser();
		            if (hlManager != null) {
		            	hlManager.onHoldReleased();
		            }
		        }

		        getRtpStack().setAudioMode(getAudioMode());
	        } else {
	            LOG.warn("failed to update on-hold state. roll-back");

	            // A failed hold goes back to OFF. A failed unhold goes back to ON, unless the
	            // failure is to be ignored, in which case it is treated as a successful unhold.
	            if (holdState == 3) {
					holdState = 0;

		            SessionUser hlManager = getUser();
		            if (hlManager != null) {
		            	hlManager.onHoldFailed();
		            }
				} else {
					if (pendingTransferCancelFailureIgnored){
						LOG.info("turn off hold mode (smart-pbx unhold error ignored)");
						holdState = 0;
						if (negotiator.isRtcpEnabled()) {
							MediaInfo media = negotiator.getCurrentMedia();
							getRtpStack().update(buildStreamParams(media));
						}

						SessionUser hlManager = getUser();
						if (hlManager != null) {
							hlManager.onHoldReleased();
						}
						getRtpStack().setAudioMode(getAudioMode());
					} else {
						holdState = 1;
						SessionUser hlManager = getUser();
						if (hlManager != null) {
							hlManager.onUnholdFailed();
						}
					}
				}
		    }
			// Reset after every final response that settled a pending state, so the exception
			// applies to one unhold at most.
			pendingTransferCancelFailureIgnored = false;
		}
	}

	@Override
	public synchronized void onSendingRequest(SipRequest req) {
		pollPendingWork();
		switch( req.getMethod() ){
			case 2:
				req.setHeader(201457671, core.getInviteHeader());
				if (req.isInitial()) {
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
				LOG.warn("unexpected sending request. method=[" + SipMethods.name(req.getMethod()) + "]");
				break;
		}
	}

	@Override
	public synchronized void onSendingResponse(SipResponse res) {
		// Tags are added only to a 200 for INVITE.
		if (res.getMethod() == 2 && res.getStatusCode() == 200) {
			addResponseFeatureTags(res);
		}
	}

	private void recoverSession(boolean initialInvite) {

		LOG.debug("recovering session,early=[" + initialInvite + "],session=[" + inviteSession + "]");

		// Both addresses are logged so a change of local IP is visible when a session is
		// recovered.
		InetAddress prevIp = negotiator.getLocalAddress();
		InetAddress currIp = core.getLocalAddress();
		LOG.debug("refreshing IP address,old=[" + prevIp + "],new=[" + currIp + "]");

		disconnected = false;

		pollPendingWork();

		// An early outgoing call, or a switch of network, cannot be recovered in place. The
		// session is only marked here, and finishPendingTermination ends it.
		if ((initialInvite && outgoing) || isNetworkChanged()) {
			terminatePending = true;
		} else if(hasValidNetwork()){
			negotiator.setLocalAddress(core.getLocalAddress());
			try {
				// An early incoming call whose offer from us is not pending has its media
				// suspended. If the invite session is in state 2, an UPDATE without SDP is sent;
				// otherwise recovery ends here and any deferred accept is run.
				if ((initialInvite == true) && (negotiator.getPendingOffer() == null)) {
					getRtpStack().suspend();

                    if (2 == inviteSession.getState()) {
                        try {
                            inviteSession.sendUpdate(10, null);
                        } catch (IllegalStateException e) {
                            LOG.warn("failed to send UPDATE request");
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
                                CallEvent evt = new CallEvent(201, -2, null);
                                notifySessionStopped(evt);
                            }
                        }
                    }
				} else {
					// On cellular, recovery is attempted only when isRecoverable holds; otherwise
					// it is retried later.
					if (core.isCellular()) {
						if (isRecoverable()) {
							getRtpStack().suspend();
				    		// A new local port is opened and offered, keeping the current hold
				    		// direction, or the pending hold direction if one is in flight.
				    		int localport = setupRtpPort(true);
				    		negotiator.confirmMedia();
							MediaInfo media = prepareOffer(localport, core.getNetworkType());
							if(HoldState.isPending(holdState)){
								media.setState(getHoldMediaState());
							}else {
								MediaInfo oldMedia = negotiator.getCurrentMedia();
								LOG.debug("oldMedia, state=[" +  MediaInfo.stateName(oldMedia.getState()) + "]");
								media.setState(oldMedia.getState());
								negotiator.confirmMedia();
							}

							inviteSession.sendUpdate(10, new SdpBody(media.toSdp()));

						} else {
							scheduleRecoveryRetry();
						}
					} else {
						getRtpStack().suspend();
						int localport = setupRtpPort(true);
		        		negotiator.confirmMedia();
						MediaInfo media = prepareOffer(localport, core.getNetworkType());
						if(HoldState.isPending(holdState)){
							media.setState(getHoldMediaState());
						}else {
							MediaInfo oldMedia = negotiator.getCurrentMedia();
							LOG.debug("oldMedia, state=[" +  MediaInfo.stateName(oldMedia.getState()) + "]");
							media.setState(oldMedia.getState());
							negotiator.confirmMedia();
						}

						inviteSession.sendUpdate(10, new SdpBody(media.toSdp()));
					}
				}
			} catch (IOException e) {
				// Any I/O failure during recovery leads to another attempt after the recovery
				// delay.
				LOG.warnException("Failed to recover session,session=[" + inviteSession + "]", e);

				scheduleRecoveryRetry();
			}
		} else{
			scheduleRecoveryRetry();
		}
	}

    private synchronized void endRecovery() {
		pollPendingWork();
	}

	public synchronized void accept() throws IOException {

		LOG.info("accept session");

		// State 4 means the call is already active, so a repeated accept has no effect.
		if (inviteSession.getState() == 4) {
			LOG.info("already activated");
			return;
		}

		int netType = core.getNetworkType();
	    // An invalid network type is only logged; the call is still accepted with that type.
	    if (netType == -1) {
	    	LOG.warn("wait accepting the session. invalid network type");
	    }

	    // While recovery is running or the session is disconnected, the accept is only remembered.
	    // recoverSession or onEarlyUpdateResponse runs it again later.
	    if (recovering) {
	    	accepting = true;
	    	LOG.info("wait accepting the session. the recovery is on-going");
	    	return;
	    }

	    if (disconnected == true) {
	    	accepting = true;
	    	LOG.info("wait accepting the session. disconnected");
	    	return;
	    }

	    cancelTimer(2);

	    int localport = setupRtpPort(false);
        negotiator.setLocalAddress(core.getLocalAddress());

        boolean earlymedia = false;

        MediaInfo media;
        // If the peer has made an offer, we answer it and can start media at once. Otherwise our
        // offer goes in the 200 and media waits for the ACK's answer in onLazyNegotiate.
        if (negotiator.getRemoteOffer() != null) {
            media = prepareAnswer(localport, netType);
            earlymedia = true;
        } else {
            media = prepareOffer(localport, netType);
        }
        SessionDescription body = media.toSdp();

        inviteSession.accept(new SdpBody(body));

		if (earlymedia) {
            media = negotiator.getCurrentMedia();

       		getRtpStack().start(buildStreamParams(media));

            if (getRtpStack().isRunning()) {
                SessionUser user = this.user;
                if (null != user) {
		            user.onMediaStarted();
		        }
            }
		}
	}

	public synchronized void acceptWithoutMicrophone() throws IOException {

		LOG.info("acceptWithoutMicrophone session");

		if (inviteSession.getState() == 4) {
			LOG.info("already activated");
			return;
		}

		int netType = core.getNetworkType();
	    if (netType == -1) {
	    	LOG.warn("wait accepting the session. invalid network type");
	    }

	    if (recovering) {
	    	accepting = true;
	    	LOG.info("wait accepting the session. the recovery is on-going");
	    	return;
	    }

	    if (disconnected == true) {
	    	accepting = true;
	    	LOG.info("wait accepting the session. disconnected");
	    	return;
	    }

	    // Same flow as accept(), except that media is never started here.
	    cancelTimer(2);

	    int localport = setupRtpPort(false);
        negotiator.setLocalAddress(core.getLocalAddress());

        MediaInfo media;
        if (negotiator.getRemoteOffer() != null) {
            media = prepareAnswer(localport, netType);
        } else {
         	media = prepareOffer(localport, netType);
        }

        SessionDescription body = media.toSdp();

        inviteSession.accept(new SdpBody(body));
	}

	public synchronized void handleUpdateFailed(InviteEvent ev) {
		LOG.debug("onUpdateFailed. ev=[" + ev + "]");
		// Kind 1 carries a failure response. Kind 4 is handled below without one.
		if (1 == ev.getKind()) {
			SipResponse res = ev.getResponse();
			if (res != null) {
				// Retry-After is in seconds, e.g. 5 becomes a delay of 5000 ms.
				long retryAfter = ev.getRetryAfter();
				if (retryAfter >= 0L) {
					retryRecovery = false;
					// In state 6 or sub-state 1 the renegotiation is retried. In state 5 the
					// refresh is retried. In other states nothing is scheduled.
					if (inviteSession.getState() != 6 && inviteSession.getSubState() != 1) {
						if (inviteSession.getState() == 5) {
							startTimerForMethod(6, retryAfter * 1000L, res.getMethod());
						}
					} else {
						startTimerForMethod(4, retryAfter * 1000L, res.getMethod());
					}
				} else if (res.getStatusCode() == 491) {
					retryRecovery = false;
					if (inviteSession.getState() != 6 && inviteSession.getSubState() != 1) {
						if (inviteSession.getState() == 5) {
							long delay;
							if (outgoing) {
								// Same split of retry delays as in AutoNegotiationTask: 2100–3990
								// ms when outgoing, 0–1990 ms otherwise.
								delay = random.nextInt(190) * 10 + 2100;
							} else {
								delay = random.nextInt(200) * 10;
							}
							startTimerForMethod(6, delay, res.getMethod());
						} else {
							updateNormalHold(500);
						}
					} else {
						String description = res.getReasonInfo().getDescription();
						long delay;
						if (outgoing) {
							delay = random.nextInt(190) * 10 + 2100;
						} else {
							delay = random.nextInt(200) * 10;
						}
						scheduleTimer(4, delay, res.getMethod(), description);
					}
				} else if (retryRecovery) {
					scheduleRecoveryRetry();
				} else {
					// For any other failure, recovery ends and a pending hold is rolled back.
					boolean wasRecovering = recovering;
					recovering = false;
					updateNormalHold(500);
					if (wasRecovering) {
						endRecovery();
					}
				}
			}
		} else if (4 == ev.getKind()) {
			if (recovering) {
				scheduleRecoveryRetry();
				return;
			}
			// With recovery disabled, the failure ends the call with a BYE. With recovery enabled,
			// nothing further happens here unless recovery is already running.
			if (!core.getConfig().getBoolean(131092)) {
				try {
					stop();
				} catch (IOException e) {
					LOG.error("Failed to stop session", e);
				}
				notifySessionStopped(new CallEvent(202, 0, "BYE"));
			}
		}
	}

	public void playSpecialDialTone() {
		getRtpStack().playSpecialDialTone();
	}

	public boolean sendDigits(String digits) {
		// Audio mode 1 is forced before digits are sent.
		getRtpStack().setAudioMode(1);
		return getRtpStack().sendDigits(digits);
	}

	public synchronized void alert() throws IOException {
		LOG.debug("alert");
		inviteSession.sendRinging();
	}

	void updateCallState(int state) {
		notifyCallState(state, false);
	}

	public void notifyCallState(int state, boolean forceNotify) {
	    boolean notify = false;

	    synchronized (this) {
	    	// Notification is decided and callState updated under the lock. The event is posted
	    	// outside the lock.
	    	if (callState != state || forceNotify) {
	        	notify = true;
	    	}

	    	if (notify) {
	    	    callState = state;
	        }
	    }

		if (notify) {
			CoreEvent ev = new CoreEvent("spitz.call", null, inviteSession.getId(), state);

    		core.postEvent(ev);
    	}
	}

	int setupRtpPort(boolean initialInvite) throws IOException {
		int lastPort = openRtpPort(core, initialInvite);
		return lastPort;
	}

	public synchronized void quickStop() {
		LOG.info("quick stop session");

		// Timers are cancelled before shutdown so none of them fires afterwards.
		cancelAllTimers();

		try {
			inviteSession.shutdown();
		} catch (IOException e) {
		    LOG.error("failed to shutdown session", e);
		}
	}

	public synchronized void recover() {
	    Config config = core.getConfig();
	    boolean recover = config.getBoolean(131092);

		// Invite-session states 0, 2 and 3 count as an early call, and 4, 5 and 6 as an
		// established call. Any other state is ignored.
		boolean initial = (0 == inviteSession.getState() ||
							2 == inviteSession.getState() ||
                            3 == inviteSession.getState());

		boolean active = (4 == inviteSession.getState() ||
							5 == inviteSession.getState() ||
							6 == inviteSession.getState());

		if (initial || active) {
		    if (recover) {
		        // A second trigger while recovery is running sets retryRecovery, so the pending
		        // outcome schedules one more attempt instead of starting a parallel recovery.
		        if (recovering) {
		            LOG.debug("recovering is on-going");
		            retryRecovery = true;
		            if (isNetworkChanged()) {
		            	terminatePending = true;
		            }
		        } else {
		    		recovering = true;

		    		recoverSession(initial);
		        }
		    } else {
		        // With recovery disabled in config, an early call is terminated locally with cause
		        // -2, and an established call is stopped with a BYE.
		        CallEvent evt;

				if (initial) {
					terminate();
					evt = new CallEvent(201, -2, null);
				} else {
                    try {
                        stop();
                    } catch (IOException e) {
                        LOG.error("Failed to stop session", e);
                    }
                    evt = new CallEvent(202, 0, "BYE");
                }
		        notifySessionStopped(evt);
		    }
		}
	}

	public synchronized void reject() throws IOException {
		rejectWithCode(getResponseCode(65554, 480));
	}

	public synchronized void rejectWithCode(int code) throws IOException {
		LOG.info("reject session");

		sendReject(code);
	}

	private void sendReject(int scode) throws IOException {
		try {
		    inviteSession.reject(scode);
		} catch (IllegalStateException e) {
		    LOG.warnException("Failed to reject the session. It may have been canceled.", e);
		}
	}

	int getAudioMode() {
		// While media is provisional (early media), the mode is 2 rather than 1, except in strict
		// spec mode.
		boolean codec = this.provisional;
		int type = getSpecMode();
		if (SpecMode.isStrictMode(type)) {
			codec = false;
		}

		int mode = core.getConfig().getInt(65586);

		// Transfer-hold spbx modes never return 3; hold there is handled like mute.
		if (SpbxMode.isTransferHold(mode)) {
			return (!codec && !muted && !isOnHold()) ? 1 : 2;
		}
		if (isOnHold()) {
			// With transHoldSpbx the audio path stays in mode 1 during hold.
			if (transHoldSpbx) {
				return 1;
			}
			return 3;
		}
		return (!codec && !muted) ? 1 : 2;
	}

	int getHoldMediaState() {
		int state = 0;

	    // The media state is 0 unless the call is on hold or a hold is pending. It is then 1, or 3
	    // in inactive-hold spbx modes; transHoldSpbx always keeps it at 1.
	    if (holdState == 1 || holdState == 3) {
	        state = 1;
	        int mode = core.getConfig().getInt(65586);
	        if (transHoldSpbx == true) {
	        	state = 1;
	        } else if (SpbxMode.isInactiveHold(mode)) {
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

	public NameAddress getLocalNameAddress() {
	    return new NameAddress(inviteSession.getLocalParty().getName(), inviteSession.getLocalParty().getUri());
	}

	public void setUser(SessionUser user) {
		this.user = user;
	}

	@Override
	public void onEarlyUpdateRequest(SipRequest update) {
		// Only the answer is built here; prepareResponse is not applied before sending.
		LOG.debug("onEarlyUpdate. req=[" + update + "]");

	    SipResponse res = update.createResponse(200);
	    if (hasSdpBody(update)) {
			negotiator.getCurrentMedia();
			MediaInfo media = negotiator.getLocalMedia();
			res.setBody(new SdpBody(media.toSdp()));
	    }

		try {
	    	res.send();
		} catch (IOException e) {
		    LOG.error("failed to send response", e);
		}
	}

	@Override
	public synchronized boolean onUpdateRequest(SipRequest update) {
		LOG.debug("onUpdateRequest. req=[" + update + "]");

		pollPendingWork();

	    if (isSessionUpdated(update)) {
	    	LOG.info("session updated. req=[" + update + "]");

	    	// A re-INVITE without a body asks us to make an offer, which goes in the 200.
	    	if (update.getContentLength() == 0  &&
	    			update.getMethod() == 2) {
	    		return lazyRenegotiate(update);
	    	} else {
	    		return updateSession(update);
	    	}
	    } else {
			LOG.info("session refreshed. req=[" + update + "]");
	    	return refreshSession(update);
	    }
	}

	public synchronized boolean setHold(boolean hold) {
		if (isDocomoPbxMode()) {
			// In docomo-pbx mode, hold is toggled by an INFO carrying event 32770 instead of an
			// SDP change. Asking for the state already in effect returns true without sending
			// anything.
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
			// The outcome arrives later: onInfoResponse rolls back on a non-200, handlePbxInfo
			// marks the hold as started, and onLazyNegotiate releases it.
			inviteSession.sendInfo(new PbxInfoBody(32770));
			return true;
		}
		return setNormalHold(hold);
	}

	@Override
	public synchronized void onInfoResponse(SipResponse response) {
	    LOG.debug("onInfoResponse,res=[" + response + "]");
	    // Any status other than 200 undoes a pending change. If the call is already ON, only
	    // onHoldInfoFailed is reported.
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

	public void setMute(boolean isMute) {
	    // Setting the same mute state again does nothing; any change recomputes the audio mode.
	    if (isMute == muted) {
	        LOG.info("setMute: no update. isMute=[" + muted + "]");
	        return;
	    }

	    LOG.debug("setMute: mute=[" + isMute + "]");

	    muted = isMute;

	    getRtpStack().setAudioMode(getAudioMode());
	}

	@Override
	public synchronized void onReferFailed(int reqState, SipRequest req) {
		LOG.debug("onReferFailed. req=[" + req + "]");
		pollPendingWork();
	}

	@Override
	public synchronized void onCancelFailed(SipResponse res) {
		LOG.debug("onCancelFailed. res=[" + res + "]");
		pollPendingWork();
	}

	public NameAddress getRemoteNameAddress() {
	    return new NameAddress(inviteSession.getRemoteParty().getName(), inviteSession.getRemoteParty().getUri());
	}

	public void setRouting(int route) {
		LOG.debug("setRouting: route=[" + RtpStack.Routes.name(route) + "]");

	    getRtpStack().setRouting(route);
	}

	@Override
	public synchronized void onInfoRequest(SipRequest info) {
	    LOG.debug("onInfoRequest,req=[" + info + "]");
	    // The body is read as PBX info only in docomo-pbx mode. Every INFO is answered with 200.
	    if (isDocomoPbxMode()) {
	        PbxInfoBody pbxInfo = (PbxInfoBody) info.getBody();

	        LOG.info("PbxInfoBody: info=[" + pbxInfo.getInfo() + "]");
	        handlePbxInfo(pbxInfo);
	    }

	    try {
	        info.createResponse(200).send();
		} catch (IOException e) {
			LOG.error("failed to send INFO response", e);
		}
	}

	public int getRouting() {
		LOG.debug("getRouting: route=[" + RtpStack.Routes.name(getRtpStack().getRouting()) + "]");

	    return getRtpStack().getRouting();
	}

	public void start() throws IOException {
		LOG.info("start session");

		int localport = setupRtpPort(false);

		MediaInfo media = prepareOffer(localport, core.getNetworkType());
	    SessionDescription body = media.toSdp();

	    LOG.debug("send invite. body=[" + body + "]");

	    inviteSession.sendInvite(new SdpBody(body));

	    long expireTimer = core.getConfig().getInt(65544);

	    // The auto-drop timer is started only for a positive configured value; zero or less means
	    // no limit.
	    if (expireTimer > 0) {
	        startTimer(0, expireTimer);
	    }
	}

	@Override
	public synchronized void onUpdateResponse(SipResponse response) {
		LOG.debug("onUpdateResponse. res=[" + response + "]");

		try {
		    SdpBody sdp = (SdpBody) response.getBody();
		    if (sdp != null) {
		    	negotiator.applyRemoteSdp(sdp);
		    }

			pollPendingWork();
			updateNormalHold(response.getStatusCode());

			// A retry request takes priority. Otherwise a successful recovery round restarts media
			// on the renegotiated parameters.
			if (retryRecovery) {
				scheduleRecoveryRetry();
			} else if (recovering) {
				restartMedia();
				recovering = false;
			}
		} catch (RuntimeException e) {
			LOG.error("unexpected SDP", e);
			throw e;
		}
	}

	public void startAutoRejectTimer() {
	    // A running auto-reject timer is left as it is, not restarted.
	    if (isTimerRunning(2)) {
	        return;
	    }

	    long expireTimer = core.getConfig().getInt(65546);

	    if (expireTimer > 0) {
	        LOG.debug("starting auto_reject timer,msecs=[" + expireTimer + "]");

	        cancelTimer(2);

	        startTimer(2, expireTimer);
	    }
	}

	@Override
	public synchronized void onStarting(SipResponse res) {
	    LOG.debug("onStarting. res=[" + res + "]");

	    int rescode = res.getStatusCode();

	    String reason = res.getReasonPhrase();

	    notifySessionStarting(new CallEvent(1, rescode,
	    									reason));

	    // The auto-cancel timer is armed by the first provisional response, including 100, and is
	    // not restarted by later ones.
	    if (!isTimerRunning(1)) {
	        long timer = core.getConfig().getInt(65545);

	        if (timer > 0) {
	            startTimer(1, timer);
	        }
	    }

	    // 100 carries no media and does not stop the auto-drop timer.
	    if (rescode == 100) {
	        return;
	    }

		cancelTimer(0);

	    // Early-media states: 0 none, 1 waiting tone, 2 local ringback, 3 remote early media.
	    // Ringback may switch to early media, but early media is never switched back.
	    if (earlyMediaState == 0) {
	        if (!hasSdpBody(res)) {
	            LOG.debug("onStarting: play local RBT");

	            earlyMediaState = 2;
	            setRouting(getRouting());
				getRtpStack().playRingBackTone();
	        } else { // early media
	            LOG.debug("onStarting: play early media");

	        	earlyMediaState = 3;
	        	try {
					startRemoteMedia(res);
					setRouting(getRouting());
	        	} catch (SocketException e) {
	        	    LOG.error("onStarting: failed to start early media", e);
				}
	        }
	    } else if (earlyMediaState == 3){
	        LOG.debug("onStarting: early media is already playing. ignore response");
	    } else if (earlyMediaState == 2) {
	        if (hasSdpBody(res)) {
	            LOG.debug("onStarting: switch local RBT to early media");

	            earlyMediaState = 3;

	        	try {
					startRemoteMedia(res);
					setRouting(getRouting());
	        	} catch (SocketException e) {
	        	    LOG.error("onStarting: failed to start early media", e);
				}
	        } else {
	            LOG.debug("onStarting: local RBT is already playing. ignore response");
	        }
	    } else if (earlyMediaState == 1) {
	        LOG.severe("onStarting: switch local waiting tone [NOT SUPPORTED]");
	    }
	}

	RtpStack getRtpStack() {
		return core.getRtpStack();
	}

	public void startMedia() {
	    if (getRtpStack().isRunning()) {
	        LOG.info("startMedia skip: Already running.");
	        return;
	    }
	    LOG.info("startMedia");
	    MediaInfo media = negotiator.getCurrentMedia();

		try {
	        getRtpStack().start(buildStreamParams(media));
		} catch (SocketException e) {
			LOG.error("startMedia", e);
		}

	    if (getRtpStack().isRunning()) {
	        SessionUser user = this.user;
	        if (null != user) {
	            user.onMediaStarted();
	        }
	    }
	}

	private void startTimer(int type, long expiredTime) {
		// The third argument becomes the method used by AutoNegotiationTask and AutoRefreshTask;
		// plain timers pass 2.
		startTimerForMethod(type, expiredTime, 2);
	}

	private void startTimerForMethod(int type, long expiredTime, int scode) {
		scheduleTimer(type, expiredTime, scode, null);
	}

	private void scheduleTimer(int type, long expiredTime, int scode, String description) {
		// Each slot holds at most one task. An existing task is rescheduled as it is, so a new
		// scode or description does not reach a task that is already present.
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
				LOG.severe("unknown timer task. type=[" + TimerType.name(type)  + "]");
				return;
		    }

		    LOG.info("start timer. type=[" + TimerType.name(type) + "], msecs=[" + expiredTime + "]");

		    core.schedule(timers[type], expiredTime);
		} else {
		    LOG.info("restart timer. type=[" + TimerType.name(type) + "], msecs=[" + expiredTime + "]");

		    core.schedule(timers[type], expiredTime);
		}
	}

	@Override
	public synchronized void onRefer(SipResponse res) {
		LOG.debug("onRefer. res=[" + res + "]");
		pollPendingWork();
	}

	@Override
	public synchronized void onStopped(InviteEvent stoppedEvt) {
		int cause = stoppedEvt.getCause();

	    LOG.debug("onStopped. ev=[" + stoppedEvt + "], cause=[" + cause + "]");

		pollPendingWork();
		// When another session is active, the interface is switched and no stop is reported for
		// this one.
		if (!core.isActiveSession(this) && core.getSessionCount() > 0) {
			core.switchInterface();
			return;
		}

		CallEvent evt = null;
		int evtKind = stoppedEvt.getKind();
		switch (evtKind) {
		case 1:
			{
				SipResponse byeRes = stoppedEvt.getResponse();
				evt = new CallEvent(202, byeRes.getStatusCode(), byeRes.getReasonPhrase());
			}
			break;
		case 2:
			// Cause -2 is reported as -6, and cause -4 adds an extra flag; every other cause is
			// reported as 0 with "BYE".
			if (stoppedEvt.getCause() == -2) {
				evt = new CallEvent(202, -6, "BYE");
			} else if (stoppedEvt.getCause() == -4) {
				evt = new CallEvent(202, 0, "BYE", 1);
			} else {
				evt = new CallEvent(202, 0, "BYE");
			}
			break;
		default:
			evt = new CallEvent(202, 0, "BYE");
			break;
		}

		LOG.info("onSessionStopped: ev=[" + evt + "]");

		notifySessionStopped(evt);
	}

	@Override
	public void onDisconnected() {
		// A disconnection reported during recovery is ignored, so an accept made then is not
		// deferred by it.
		if (!recovering) {
		    disconnected = true;
		}
	}

	@Override
	public int getBusyCode() {
		return getResponseCode(65555, 480);
	}

	public synchronized void stop() throws IOException {
		LOG.info("cancel/stop session");

		// The drop, cancel and reject timers are cancelled first, so none of them fires during the
		// stop.
		cancelTimer(0);
		cancelTimer(1);
		cancelTimer(2);

		try {
		    inviteSession.stop();
		} catch (IOException e) {
		    getRtpStack().stopTones();

			earlyMediaState = 0;
		    throw e;
		}

		core.removeSession(this);

		stopMedia();
		pollPendingWork();
		updateCallState(0);
	}

	@Override
	public synchronized void onStarted(SipMessage ev) {
		LOG.debug("onStarted. msg=[" + ev + "]");

		cancelTimer(0);
		cancelTimer(1);

		notifySessionStarted();

		if (!ev.isRequest()) {
			try {
			    startRemoteMedia((SipResponse) ev);
			} catch (SocketException e) {
				LOG.error("failed to start audio media", e);
			}
		}
	}

	@Override
	public void onIdle() {
	}

	public void playTone() {
		getRtpStack().playTone();
	}

	public void stopTones() {
		getRtpStack().stopTones();
	}

	@Override
	public boolean isNetworkReady() {
	    if (core.isCellular()) {
	    	// Only cellular readiness depends on a network type; every other network always counts
	    	// as ready.
	    	return hasValidNetwork();
		} else {
			return true;
		}
	}

	public synchronized boolean isRemoteHeld() {
		return remoteHeld;
	}

	@Override
	public synchronized void onUpdateFailed(InviteEvent off) {
		pollPendingWork();
		handleUpdateFailed(off);
	}

	public boolean isOnHold() {
		return (holdState == 1);
	}

	public synchronized void terminate(){
		// Order matters: timers go first, so none can act on a session that is being torn down,
		// and media negotiation state is released last.
		cancelAllTimers();
		terminateSession();
		core.removeSession(this);

		negotiator.release();
	}

	@Override
	public synchronized void onStartFailed(InviteEvent evt) {
	    LOG.debug("onStartFailed. ev=[" + evt + "]");

		cancelTimer(0);
		cancelTimer(1);

	    // Failures are reported only for the active session, or when no session remains. Otherwise
	    // the interface is switched.
	    if (core.isActiveSession(this) || core.getSessionCount() <= 0) {
			CallEvent event = null;
	        boolean finished = false;

	        int evtKind = evt.getKind();
	        switch (evtKind) {
	        case 1:
	        	SipResponse res = evt.getResponse();
				// A response below 300 is not a failure and produces no notification.
				if (res.getStatusCode() >= 300) {
					event = new CallEvent(201, res.getStatusCode(), res.getReasonPhrase());
					finished = true;
				}
				break;
			case 3:
				event = new CallEvent(201, 487, "normalCancelDone");
				finished = true;
				break;
			default:
				event = new CallEvent(201, -1, null);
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

	public void finishPendingTermination() {
		pollPendingWork();

		if (terminatePending) {
			// The state is read before stop(), so it reflects where the call stood when
			// termination was requested.
			boolean initial = (0 == inviteSession.getState() || 2 == inviteSession.getState() || 3 == inviteSession.getState());

			try {
				stop();
			} catch (IOException e) {
			    LOG.error("Failed to stop session", e);
			}

			if (initial && outgoing) {
				notifySessionStartFailed(new CallEvent(201, 487, null));
			} else {
				notifySessionStopped(new CallEvent(202, 0, "BYE"));
			}
		}
	}

	@Override
	public synchronized void onEarlyUpdateResponse(SipResponse res) {
		boolean retry = retryRecovery;
		boolean wasRecovering = recovering;
		boolean wasAccepting = accepting;
		LOG.debug("onEarlyUpdate. res=[" + res + "],retryRecovery=[" + retry + "],recovering=[" + wasRecovering + "],accepting=[" + wasAccepting + "]");
		// SDP is applied only for a non-empty application/sdp body.
		if (res.getContentLength() > 0 && "application/sdp".equals(res.getContentType())) {
			SdpBody sdp = (SdpBody) res.getBody();
			if (sdp != null) {
				negotiator.applyRemoteSdp(sdp);
			}
		}
		updateNormalHold(res.getStatusCode());
		// On 2xx with no retry requested, recovery finishes and a deferred accept runs. A non-2xx
		// without retry simply ends recovery. In every other case another recovery attempt is
		// scheduled.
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
						notifySessionStopped(new CallEvent(201, -2, null));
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
	public synchronized void onNotify(SipRequest req) {
		LOG.debug("onNotify. req=[" + req + "]");
		pollPendingWork();
	}

	@Override
	public MessageBody onLazyNegotiate(MessageBody body) {
		LOG.info("onLazyNegotiate");
		// Applies only when our offer is pending and the peer has not made one, i.e. the answer
		// arrived late, for example in an ACK.
		if (negotiator.getRemoteOffer() == null && negotiator.getPendingOffer() != null) {
			negotiator.applyRemoteSdp((SdpBody) body);
			MediaInfo media = negotiator.getCurrentMedia();
			try {
				int state = inviteSession.getState();
				LOG.debug("onLazyNegotiate. isession=[" + InviteSession.States.name(state) + "]");
				// In state 6 the existing stream is resumed; otherwise RTP is started fresh.
				if (state == 6) {
					getRtpStack().resume(buildStreamParams(media));
				} else {
					getRtpStack().start(buildStreamParams(media));
				}
			} catch (SocketException e) {
				LOG.error("failed to start audio media", e);
			}
			if (getRtpStack().isRunning()) {
				SessionUser user = this.user;
				if (null != user) {
					user.onMediaStarted();
				}
			}
			// In docomo-pbx mode, completion of this negotiation ends the hold. If digits were
			// sent during it, the user is told the special dial finished.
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

	protected void terminateSession() {
		LOG.info("terminate session");
		inviteSession.terminate();
		pollPendingWork();
		updateCallState(0);
	}

}
