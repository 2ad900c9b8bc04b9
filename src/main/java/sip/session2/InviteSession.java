/*
 * Runs one SIP INVITE dialog from either side. As initiator it sends the INVITE and then handles
 * provisional, success, redirect and failure responses, sending PRACK and ACK as needed. As
 * receiver it answers a received INVITE with 180, 200 or a rejection. Incoming messages are
 * dispatched by message type in receiveRequest and receiveResponse to handlers that move two state
 * machines under one read-write lock: the dialog state (StateNames) and the offer/answer state
 * (NegotiationNames). Session-timer refreshes go through SessionTimer and sendRefresh, and
 * renegotiation goes through sendNegotiation. Outcomes are reported to the SessionListener, which
 * start requires to be set, and terminate tears down the timer, the stack registration and the SIP
 * session once only.
 */
package sip.session2;

import app.bus.BusException;
import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.Connector;
import app.net.ConnectorException;
import mime.MimePart;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.HeaderField;
import sip.RetryAfterHeader;
import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.StringHeader;
import sip.core.SipMethod;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core2.PrefValueParser;
import sip.core2.ProfileRegistry;
import sip.core2.TransactionUser;
import sip.errors.InvalidSyntaxException;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InviteSession extends InviteDialogSession {
    private static final LogSink LOG = LoggerFactory.getLogger(InviteSession.class);
    /**
     * Shared across all sessions; it supplies the Retry-After value in sendErrorResponse and the
     * starting RSeq in addRelHeaders.
     */
    private static Random random2 = new Random();
    /**
     * From address that createInvite uses instead of the local party when the session is server
     * side.
     */
    private static final SipAddress anonymousParty =
            new SipAddress("\"Anonymous\"", new SipUri(1, "anonymous", "anonymous.invalid", -1));

    /**
     * Read and incremented only inside the synchronized generateSessionId, so two sessions created
     * at the same time cannot get the same id.
     */
    private static int sessionCounter2 = 1;
    
    private String sessionId = null;

    /**
     * True only when the outgoing-call constructor is used; start and reject use it to pick which
     * side may call them.
     */
    private volatile boolean initiator = false;
    // session state, see StateNames
    private volatile int state2 = 0;
    // UA mode, see UaModeNames
    private volatile int uaMode2 = 0;
    /**
     * Method of the transaction that put the dialog into its current pending state, set through
     * setState(newState, mode, method); -1 when none is pending.
     */
    private volatile int lastMethod = -1;
    // offer/answer state, see NegotiationNames
    private int negotiationState2 = 0;
    /**
     * Last body offered or answered; sendRefresh(int) resends it on a re-INVITE, and terminate
     * clears it.
     */
    private MimePart pendingBody2 = null;
    /**
     * For a received call it comes from the INVITE; for an outgoing call it stays null until
     * createInvite runs; terminate sets it back to null.
     */
    private SipSession sipSession = null;

    private SessionListener listener6;

    /**
     * Request target; the receiving constructor fills it from the SIP session's local URI, and
     * isRestrictedNumber reads its number.
     */
    private AudioRoute remoteUri2 = null;
    private SipAddress localParty = null;
    private SipAddress remoteParty = null;
    /**
     * Picks the anonymous From address in createInvite and, together with spbxMode, the Privacy
     * header value in addSessionHeaders.
     */
    private boolean serverSide = false;
    private boolean spbxMode = false;
    /**
     * Set to true by parseAllowHeader; no shown path sets it back to false, so one message that
     * allows the method is enough for the rest of the dialog.
     */
    private boolean updateAllowed2 = false;

    /**
     * -1 until setRel100Option stores a mode; modes 1 and 2 both add Supported: 100rel to INVITEs
     * and allow reliable provisional responses.
     */
    private int reliableSupport = -1;
    /**
     * Null unless startSessionTimer ran; every use below checks for null first, so a session
     * without a timer simply skips refresh handling.
     */
    private SessionTimer refresher;

    /**
     * 0 means no reliable provisional response has been sent yet; addRelHeaders replaces it with a
     * random starting value on first use.
     */
    private long rSeq = 0L;
    /**
     * Guards state2, uaMode2, lastMethod and negotiationState2. Because the lock is reentrant, the
     * setters can be called while a caller already holds the write lock, and a holder of the write
     * lock may also take the read lock in the getters.
     */
    private ReentrantReadWriteLock stateLock2 = new ReentrantReadWriteLock();
    /**
     * Set by stop when a receiver has sent 200 but has not yet seen the ACK; handleAckRequest then
     * ends the dialog instead of activating it.
     */
    private boolean ackPending = false;
    /**
     * Read and written only inside synchronized (this) in terminate, which makes the teardown run
     * at most once.
     */
    private boolean terminated = false;
    
    private TimeShift resolver2; 

    private InviteHandler stack;
    /**
     * For a receiver this is the incoming INVITE; for an initiator it holds the outgoing INVITE
     * (set in createInvite and handle422Response), which sendCancel needs to build a CANCEL.
     */
    private SipRequest receivedInvite2;

    protected InviteSession(SipAddress from, SipAddress to, AudioRoute target, boolean serverSide, InviteHandler stack) {
        super(from, to, target, serverSide, stack);
        this.resolver2 = createResolver();
        this.sessionId = generateSessionId();
        this.localParty = from;
        this.remoteParty = to;
        this.remoteUri2 = target;
        this.stack = stack;
        // The SIP session is not created here; start must run createInvite before any in-dialog
        // request can be built.
        this.initiator = true;
        this.serverSide = serverSide;
        if ( LOG.isDebugEnabled()) {
            LOG.logInfo("constructing inviting session for B STEP 2.5");
        }
    }
    
    protected InviteSession(SipRequest request, InviteHandler stack) {
        super(request, stack);
        // The request must already carry a session, because its From, To and local URI are read on
        // the next lines.
        this.sipSession = request.getSession();
        this.receivedInvite2 = request;
        this.resolver2 = createResolver();
        this.sessionId = generateSessionId();
        this.localParty = sipSession.getFrom();
        this.remoteParty = sipSession.getTo();
        this.remoteUri2  = sipSession.getLocalUri();
        this.stack = stack;
        this.initiator = false;
        if ( LOG.isDebugEnabled()) {
            LOG.logInfo("constructing inviting session for B STEP 2.5");
        }
        // Lets a received INVITE enable UPDATE for this dialog before the application answers.
        parseAllowHeader(request);
        MimePart body = request.getContentBody();
        // A body in the initial INVITE is the caller's offer, so negotiation starts at
        // EARLY_OFFER_RECEIVED and accept will later move it to EARLY_SENDING_ANSWER.
        if( body != null && body.getLength() > 0 ) {
            this.negotiationState2 = 2;
        }
    }
    
    @Override
    public void start(MimePart offer) throws IOException {
        // check
        if( !isInitiator() ) {
            throw new IllegalStateException("unexpected UA. initiator=[" + isInitiator() + "]");
        }
        if( getState() != 0 ) {
            throw new IllegalStateException("unexpected state. state=[" + StateNames.nameOf(getState())+"]");
        }
        if( getListener() == null ) {
            throw new IllegalStateException("listener is not set");
        }

        LogSink log = LOG;
        log.logInfo("start");

        // An existing SIP session is only logged; createInvite below replaces it with the one from
        // the new request.
        if( getSessionObject() != null ) {
            log.logNotice("session already exists");
        }
        if( log.isDebugEnabled() ) {
            StringBuffer dbuff = new StringBuffer();
            AudioRoute uri = remoteUri2;
            SipAddress from = localParty;
            SipAddress to = remoteParty;

            dbuff.append("start")
                 .append(": uri=[").append(uri).append("]")
                 .append(",from=[").append(from).append("]")
                 .append(",to=[").append(to).append("]");
            log.logInfo(dbuff.toString());
        } 

        // Builds the request, stores its session and keeps it as the INVITE to cancel later.
        SipRequest req1 = createInvite(offer);

        // The listener sees the INVITE before it goes out, and the state reaches PEND_HANDSHAKE1
        // before send so that any response arriving right away finds state 2.
        notifySend(req1);
        setState(1);
        // Without an offer the negotiation stays EARLY, and handleInviteSuccess treats the body of
        // the 2xx as the offer and answers in the ACK.
        if ( offer == null ) {
            log.logDebug("body is null. lazy negotiation will be applied");
        }
        else {
            setNegotiationState2(1);
        }
        setState(2);
        req1.send();
    }

    @Override
    public void setListener(SessionListener listener) {
        LOG.logInfo("setListener; listener=["+listener+"]");
        listener6 = listener;
    }
 
    @Override
    public void setSpbxMode(boolean spbxMode) {
        this.spbxMode = spbxMode;
    }

    @Override
    public void stop()
    throws IOException
    {
        // Decides by dialog state: INACTIVE or PEND_HANDSHAKE1 on the receiving side rejects,
        // early states on the calling side send CANCEL, established states send BYE, and any other
        // state only ends the session locally.
        int state = getState();
        LOG.logInfo("stop. state=[" + StateNames.nameOf(state) + "]");
      
        switch (state) {
        // A caller in INACTIVE has sent nothing, so there is nothing to withdraw.
        case 0:
            if (isInitiator() == true) {
                break;
            }
            // The reject code comes from the listener, or is 480 when no listener is set.
            rejectSession(getReceivedInvite(), getRejectCode());
            break;
        case 2:
            if (isInitiator() == true) {
                sendCancel();
            } else {
                rejectSession(getReceivedInvite(), getRejectCode());
            }
            break;
        case 3:
            if (isInitiator() == true) {
                sendCancel();
            } else {
                // The receiver has already sent 200 and cannot cancel it; the BYE is sent from
                // handleAckRequest once the ACK arrives.
                setAckPending(true);
            }
            break;
        case 5:
        case 6:
        case 7:
            // The uaMode value read here is discarded, so PEND_REFRESH, PEND_RENEGOTIATE and
            // PEND_REESTABLISH all fall through to the BYE.
            if (getLastMethod() == 2) {
                getUaModeLocked();
            }
            // fall through
        case 4:
            sendBye();
            break;
        default:
            // States without a case (PEND_NETWORK and the terminating states) skip signalling and
            // go straight to terminate.
            terminate();
        }
    }

    public boolean isServerSide() {
        return serverSide;
    }
    
    @Override
    public void receiveRequest(SipRequest request) throws IOException {
        LogSink log = LOG;
        log.logDebug("receiving req=[" + request + "],state=[" + StateNames.nameOf(getState()) + "],negoState=[" + NegotiationNames.nameOf(getNegotiationState2()) + "]");

        // Message types are the method codes used throughout: for example 2 goes to the INVITE
        // handler, 5 to the BYE handler and 10 to the UPDATE handler.
        int messageType = request.getMessageType();
        switch (messageType) {
        case 0:
            handleInfoRequest(request);
            break;
        case 2:
            handleReInvite2(request);
            break;
        case 10:
            handleUpdateRequest(request);
            break;
        case 4:
            handleCancelRequest(request);
            break;
        case 3:
            handleAckRequest(request);
            break;
        case 5:
            handleByeRequest(request);
            break;
        case 7:
            handlePrackRequest(request);
            break;
        case 9:
            handleReferRequest(request);
            break;
        default:
            log.logNotice("receiving unsupported request. req=[" + request + "]");
            // Any type without a handler is answered with 405 and leaves the dialog state
            // unchanged.
            request.createResponse(405).send();
        }

    }

    @Override
    public void terminate() {
        LOG.logInfo("terminate");
        // Only the first caller gets past this block; later calls return at once, so terminate can
        // be called from several handlers without a double teardown.
        synchronized (this) {
            if (this.terminated == true) {
              return;
            }
            this.terminated = true;
        }
        
        // The timer is stopped before the SIP session goes away so that it cannot fire a refresh
        // on a dead session.
        SessionTimer timer = getRefresher();
        if (timer != null) {
            timer.terminate();
            setRefresher(null);
        }

        // Removes this session from the stack before its SIP session is ended.
        getStack().removeSession(this);

        SipSession session = getSessionObject();
        if (session != null) {
            session.terminate();
            setSipSession(null);
        }
        // The move to TERMINATED also resets uaMode, lastMethod and the negotiation state inside
        // setState.
        setState(10);
        setPendingBody(null);
    }

    @Override
    public void receiveResponse(SipResponse response) throws IOException {
        LogSink log = LOG;
        log.logDebug("receiving res=[" + response + "],state=[" + StateNames.nameOf(getState())+ "],negoState=[" + NegotiationNames.nameOf(getNegotiationState2()) + "]");
        
        int messageType = response.getMessageType();
        // Response types follow the same method codes as requests; type 9 is dropped silently, and
        // types without a case are only logged.
        switch (messageType) {
        case 0:
            handleSuccess(response);
            break;
        case 2:
            handleInviteResponse(response);
            break;
        case 10:
            handleUpdateResponse(response);
            break;
        case 12:
            handleInfoResponse(response);
            break;
        case 4:
            handleCancelResponse(response);
            break;
        case 5:
            handleByeResponse(response);
            break;
        case 7:
            handlePrackResponse(response);
            break;
        case 9:
            // do nothing
            break;
        default:
            log.logNotice("receiving unsupported response. res=[" + response + "]");
            break;
        }
    }

    public void sendUpdateWithBody(int method, MimePart body) throws IOException {
        // Passing false makes sendNegotiation insist on a confirmed negotiation and on ACTIVE
        // state before it builds the request.
        sendNegotiation(false, method, body);
    }

    @Override
    public void validateInvite(SipRequest req) throws ConnectorException {
        // check session timer limit
        SessionTimer timer = getRefresher();
        // Only a session with a timer checks this; when the timer refuses the request's timer
        // values, a 422 is sent and the ConnectorException tells the caller to stop processing the
        // request.
        if ((timer != null) && (!timer.onRefreshRequest(req))) {
            try {
                req.createResponse(422).send();
            } catch (IOException e) {
                LOG.logError("validateIniReq: failed to send error response", e);
            }
            throw new ConnectorException("Sent 422 response");
        }
    }

    @Override
    public void onSendError(int ecode, SipMessage req) {
      LOG.logNotice("doSendError: ecode=[" + TransactionUser.StatusNames.nameOf(ecode) + "], msg=[" + req + "],state=[" + StateNames.nameOf(getState()) + "]");

      // A failed REFER goes straight to the listener; for other messages the error code chooses a
      // handler, and codes other than -2, -4 and -3 are ignored.
      if ((req != null) && (req.isRequest() == true) && (req.isRefer() == true)) {
        notifyError(ecode, (SipRequest) req);

      } else {
          if (-2 == ecode) {
              handleRequestTimeout(req);
          } else if (-4 == ecode) {
              handleByeError(req);
          } else if (-3 == ecode) {
              handleRefreshTimeout(req);
          }
      }
    } 

    @Override
    public void addSessionInfo(SipResponse res) {
        SessionTimer timer = getRefresher();
        // Lets the timer add its headers to a response this session sends, then copies the stack's
        // message factory value into header 201457671.
        if (timer != null) {
            timer.onResponse(res);
        }
        res.putHeaderValue(201457671, stack.getMessageFactory());
    }

    @Override
    public String getId() {
        return sessionId;
    }

    @Override
    public SipAddress getLocalUri() {
        return this.localParty;
    }

    @Override
    public long adjustExpiry(long microseconds) {
        // The shift comes from whichever resolver createResolver managed to build.
        long expiry = getResolver().shiftTime(microseconds);
        return expiry;
    }

    @Override
    public MimePart getPendingBody() {
        return pendingBody2;
    }
    
    @Override
    public void onExpire() {
        LOG.logDebug("session expired. send auto-BYE");
        // Passing true moves the dialog to PEND_TEMRINATE2 before the BYE, so handleByeResponse
        // does not notify a second time; reason -3 reaches the listener.
        terminateSession(true, -3);
    }

    @Override
    public SipAddress getRemoteUri() {
        return this.remoteParty;
    }

    @Override
    public long computeSendInterval(long millis) {
        int profile = getDialogProfile();
        // For a profile that ProfileRegistry.isNcomFmc accepts, the interval is cut by 10 ms, for
        // example 1800 becomes 1790; other profiles keep it unchanged.
        long retval = ProfileRegistry.isNcomFmc(profile) ? (millis - 10) : millis;

        return retval;
    }

    @Override
    public void cancelTask(TimerTask task) {
        // Timer tasks live on the parent status object of the stack, so scheduleTask and
        // cancelTask must go through the same stack.
        getStack().getParentStatus().cancelTimerTask(task);
    }

    @Override
    public SipSession getSessionObject() {
        return sipSession;
    }
    
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Equality rests only on the id, so any InviteDialogSession with the same id is equal;
      // hashCode uses the same id, which keeps the two consistent.
      if ((o == null) || (!(o instanceof InviteDialogSession))) {
          return false;
      }

      boolean isEqual = getId().equals(((InviteDialogSession)o).getId());
      return isEqual;
    }

    @Override
    public void scheduleTask(TimerTask task, long millis) {
        LOG.logDebug("scheduling task,task=["+task+"],msec=["+millis+"]");
        getStack().getParentStatus().scheduleTimerTask(task, millis);
    }

    @Override
    public void sendRefresh(int method) {
        try {
            // update session expiry
            if( isUpdateAllowed() &&
                2 != method ) {
                if( 10 == method ) {
                    sendRefresh(10, null);
                } else {
                    LOG.logNotice("Failed to send refresh."
                            + " method=[" + SipMethod.methodName(method) + "]");
                }
            }
            // send re-INVITE
            else {
                // A requested INVITE, or any refresh while UPDATE is not allowed, becomes a
                // re-INVITE that carries the last stored body.
                sendRefresh(2, getPendingBody());
            }
        } catch ( IllegalStateException e ) {
            LOG.logError("failed to send session refresh request"
                    + "state=[" + StateNames.nameOf(getState()) + "]"
                    + ",netotiation=[" + NegotiationNames.nameOf(getNegotiationState2()) + "]",e);
        } catch (Throwable e) {
            // Any other failure, such as the send throwing after the state became PEND_REFRESH,
            // puts the dialog back to ACTIVE.
            LOG.logError("failed to send session refresh request", e);

            setState(4);
            onRefreshFailed(method);
        }
    }

    @Override
    public int getState() {
        try {
            // Reads take the shared lock so that a reader never sees the state while another
            // thread is part way through a setState.
            stateLock2.readLock().lock();
            return state2;
        } finally {
            stateLock2.readLock().unlock();
        }
    }
    
    @Override
    public void accept(MimePart accept) throws IOException {
        // checkCanAccept returns false only for TERMINATED; it throws for other states besides
        // INACTIVE and PEND_HANDSHAKE1, and when no INVITE is stored.
        if ( !checkCanAccept() ) {
            return;
        }

        LogSink log = LOG;
        log.logInfo("accept");

        SipRequest invite = getReceivedInvite();
        SipResponse response = invite.createResponse(200);
        // The timer adds its headers before the body is attached.
        decorateResponse(response);
        response.setContentBody(accept);
        response.putHeaderValue(201457671, getStack().getMessageFactory());

        notifyResponseSent(response);
        // The accepted body is kept as the pending body so that later refreshes can send it again.
        setPendingBody(accept);
        try {
            stateLock2.writeLock().lock();
            int negotiationState = getNegotiationState2();
            // With no offer in the INVITE the 200 body is our offer, which gives
            // EARLY_SENDING_OFFER; when the INVITE held an offer it is our answer, which gives
            // EARLY_SENDING_ANSWER. Other states are only logged.
            if (negotiationState == 0) {
                setNegotiationState2(1);
            } else if (negotiationState == 2) {
                setNegotiationState2(3);
            } else {
                String errorMessage;
                if (negotiationState == 5) {
                    errorMessage = "session recovered?  negoState=[" + NegotiationNames.nameOf(negotiationState) + "]";
                } else {
                    errorMessage = "unexpected negotiation state. negoState=[" + NegotiationNames.nameOf(negotiationState) + "]";
                }
                log.logNotice(errorMessage);
            }
        } finally {
            stateLock2.writeLock().unlock();
        }
        // PEND_HANDSHAKE2 is set before the 200 is sent, so an ACK that comes back quickly is
        // accepted by handleAckRequest.
        setState(3);
        response.send();
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public void updateOffer(MimePart offer) {
        try {
            stateLock2.writeLock().lock();
            // Once the application has answered a received offer, the negotiation goes back to
            // CONFIRMED; in every other state only the body is stored.
            if (7 == getNegotiationState2()) {
                setNegotiationState2(5);
            }
            setPendingBody(offer);
        } finally {
            stateLock2.writeLock().unlock();
        }
    }

    @Override
    public boolean isEstablished() {
        return true;
    }

    @Override
    public void onNoAckReceived() {
        LOG.logInfo("noAckReceived: state=[" + StateNames.nameOf(getState()) + "]");
        // Only a session waiting for the ACK to its 200 reacts. It becomes ACTIVE first so that
        // terminateSession reports through listener.terminate with reason -2 rather than as a
        // handshake failure.
        if (3 == getState()) {
            setState(4);
            terminateSession(true, -2);
        }
    }

    @Override
    public void onReset() {
        // do nothing
    }
    
    @Override
    public void sendUpdateRequest(int method, MimePart body) throws IOException {
        sendNegotiation(true, method, body);
    }

    @Override
    public void onTimerExpired() {
        // do nothing
    }
  
    @Override
    public void reject(int ecode) throws IOException {
        // Only the receiving side may reject, and only before it has accepted, that is in INACTIVE
        // or PEND_HANDSHAKE1.
        if( isInitiator() ) {
            throw new IllegalStateException("UA is initiator");
        }

        // check state
        int state = getState();
        if( 0 != state &&
            2 != state ) {
            throw new IllegalStateException("unexpected state. state=["
                    + StateNames.nameOf(state) +"]");
        }

        SipRequest invite = getReceivedInvite();
        if( null == invite  ) {
            throw new IllegalStateException("no receiving invite");
        }
                
        // rejectSession turns any code up to 299 into 480 and ends the session after the send.
        rejectSession(invite, ecode);
    }
    
    @Override
    public void sendRinging() throws IOException {
        // check state
        int state = getState();

        // Ringing is allowed before the final answer only; sending it again while already in
        // PEND_HANDSHAKE1 is accepted.
        if (0 != state && 2 != state) {
            throw new IllegalStateException("unexpected state. state=[" + StateNames.nameOf(state) +"]");
        }
    
      SipRequest inviteReq = getReceivedInvite();
      if (null == inviteReq) {
          throw new IllegalStateException("no receiving invite");
      }

      LOG.logInfo("ringing");

      SipResponse response = inviteReq.createResponse(180);

      // Adds Require and RSeq only when both this side and the INVITE support reliable provisional
      // responses.
      addRelHeaders(response);

      notifyResponseSent(response);
      setState(2);
      response.send();
    }
    
    @Override
    public void sendInfo(MimePart body) {
        SipSession session = getSessionObject();
        // Needs an existing SIP session; the request is created with message type 0.
        SipRequest request = session.createRequest(0);
        if (body != null) {
            request.setContentBody(body);
        }
        notifySend(request);
        try {
            request.send();
        } catch (IOException e) {
            LOG.logError("Failed to send session control information", e);
        }
    }

    @Override
    @Deprecated
    public void renegotiate(int method, MimePart body) {
        try {
            // Unlike sendUpdateWithBody, a send failure does not reach the caller; it becomes a
            // failure event delivered on a separate thread.
            sendUpdateWithBody(method, body);
        } catch (IOException e) {
            LOG.logCritical("Failed to send renegotiation", e);
            postEventAsync(true, new InviteEvent(4));
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Each value is read through its locked getter, so each one is consistent on its own but
        // the set may span a concurrent change.
        buffer.append("id=[").append(getId()).append("],")
              .append("state=[").append(StateNames.nameOf(getState())).append("],")
              .append("uamode=[").append(UaModeNames.nameOf(getUaModeLocked())).append("],")
              .append("local=[").append(getLocalUri()).append("],")
              .append("remote=[").append(getRemoteUri()).append("],")
              .append("session=[").append(getSessionObject()).append("]");
        return buffer.toString();
    }

    private SessionListener getListener() {
        return listener6;
    }

    private AudioRoute getTargetUri() {
        return remoteUri2;
    }

    private SipRequest createInvite(MimePart offer) {
        // server-side sessions send the INVITE from the anonymous party
        SipAddress from = isServerSide() ? anonymousParty : getLocalUri();
        // The From address is the anonymous party for server-side sessions, and the To address is
        // the remote party.
        SipRequest request = getStack().createRequest(2, getTargetUri(), from, getRemoteUri());
        // The INVITE's session becomes the dialog session, and the INVITE itself is stored for a
        // later CANCEL.
        setSipSession(request.getSession());
        setReceivedInvite(request);
        addSessionHeaders(request);
        if (offer != null) {
            request.setContentBody(offer);
        }
        return request;
    }

    private int getRejectCode() {
        SessionListener listener = getListener();
        if (listener == null) {
            // Without a listener, stop rejects with 480.
            return 480;
        }
        return listener.getRejectionCode();
    }
    
    private void handleSuccess(SipResponse response) {
        // Type-0 responses reach the listener through the same callback as handleInfoResponse.
        notifyResponse(response);
    }

    private void recoverState(int illegalState, int nextState) {
        try {
            stateLock2.writeLock().lock();
            LOG.logInfo("recover state,current=[" + StateNames.nameOf(state2) + "],expected=[" + StateNames.nameOf(illegalState) + "],previous=[" + StateNames.nameOf(nextState) + "]");
            // Compare-and-set: the state moves only when it is still illegalState. A rollback
            // after a failed send therefore cannot overwrite a state that another thread has
            // changed meanwhile.
            if (state2 == illegalState) {
                setState(nextState);
            }
        } finally {
            stateLock2.writeLock().unlock();
        }
    }

    private void handlePrackRequest(SipRequest request) throws IOException {
        // Every PRACK is acknowledged with 200, whatever the dialog state.
        request.createResponse(200).send();
    }

    private void handlePrackResponse(SipResponse response) {
        int respCode = response.getStatusCode();
        if (200 <= respCode && respCode < 300) {
            MimePart body = response.getContentBody();
            // Only a bodiless 2xx confirms; a PRACK answer that carries a body leaves the
            // negotiation state unchanged.
            if (body == null || body.getLength() <= 0) {
                LOG.logDebug("2xx/PRACK does not have content body");
                try {
                    stateLock2.writeLock().lock();
                    int negotiationState = getNegotiationState2();
                    switch (negotiationState) {
                    // EARLY_ANSWER_RECEIVED and SENDING_ANSWER both become CONFIRMED; other
                    // negotiation states are left as they are.
                    case 4:
                        LOG.logDebug("first negotiation confirmed");
                        setNegotiationState2(5);
                        break;
                    case 8:
                        LOG.logDebug("subsequent negotiation confirmed");
                        setNegotiationState2(5);
                        break;
                    }
                } finally {
                    stateLock2.writeLock().unlock();
                }
            }
        }
    }

    private void postEvent(InviteEvent event) {
        postEventAsync(false, event);
    }

    /**
     * Every event posted here ends in listener.onFailure. With async set, it runs on a new
     * thread named "update_failed".
     */
    private void postEventAsync(boolean async, final InviteEvent event) {
        final SessionListener listener = getListener();
        if (listener != null) {
            if (async) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(event);
                    }
                }, "update_failed").start();
            } else {
                listener.onFailure(event);
            }
        }
    }

    private void handleInviteFailure(SipResponse response) {
        // Failure responses to the initial INVITE end the dialog; a session already TERMINATED
        // ignores them.
        int state = getState();
        
        // check
        if( 10 == state ) {
            // already terminated;
            return;
        }

        // Worked out before terminate, because terminate sets the state to TERMINATED: a 487 while
        // in PEND_TEMRINATE means our own CANCEL took effect.
        boolean cancelIsInProgress = 
            (8 == state)
            && (487 == response.getStatusCode() );

        // end session
        terminate();

        if (cancelIsInProgress) {
          // A cancelled call is reported as event type 3; any other failure is reported with the
          // response itself.
          notifyEvent(new InviteEvent(3));
        } else {
            notifyEvent(new InviteEvent(response));
        }
    }

    private void setPendingBody(MimePart offer) {
        pendingBody2 = offer;
    }

    private void onRefreshFailed(int method) {}

    private void setNegotiationState2(int newState) {
        try {
            stateLock2.writeLock().lock();
            // Setting the same value again only logs, so callers may set a state without checking
            // it first.
            if (negotiationState2 != newState) {
              LOG.logInfo("negotiationState=[" + NegotiationNames.nameOf(negotiationState2) + "]->[" + NegotiationNames.nameOf(newState) + "]");
              negotiationState2 = newState;
            } else {
              LOG.logInfo("negotiation state not updated; [" + NegotiationNames.nameOf(newState) + "]");
            }
        } finally {
            stateLock2.writeLock().unlock();
        }
    }

    private void handleInfoResponse(SipResponse res) {
        // INFO responses go to the listener with no change to dialog or negotiation state.
        forwardResponse(res);
    }

    private void handleInfoRequest(SipRequest req) {
        notifyMessage(req);
    }

    private void notifyError(int ecode, SipRequest req) {
        SessionListener listener = getListener();
        if (listener != null) {
            listener.onRequestError(ecode, req);
        }
    }

    private void handleCancelResponse(SipResponse response) {
        int state = getState();
        // After TERMINATED, for example once a 487 to the INVITE has been processed, the CANCEL
        // response no longer matters.
        if (10 == state) {
            LOG.logInfo("Dialog is already terminated. Maybe, 487/INV is processed.");
            return;
        }
        if (8 == state) {
            int statusCode = response.getStatusCode();
            // A 2xx only shows the CANCEL was received, and the real outcome comes with the
            // INVITE's final response; a response of 300 or above means the CANCEL failed and is
            // passed to the listener. 1xx responses are dropped.
            if ((200 <= statusCode) && (statusCode < 300)) {
                LOG.logDebug("cancel is in-progress. res=[" + response + "]");
            } else if (300 <= statusCode) {
                LOG.logDebug("cancel is failed. res=[" + response + "]");
                notifyCancelFailed(response);
            }
            return;
        }
        LOG.logInfo("unexpected state. state=[" + StateNames.nameOf(state) + "]");
    }

    private void handleReInvite2(SipRequest request) {
        int state = getState();

        LogSink log = LOG;
        log.logDebug("receives Re-INVITE,state=[" + StateNames.nameOf(state) + "]");

        // A re-INVITE may enable UPDATE for the rest of the dialog.
        parseAllowHeader(request);

        MimePart body = request.getContentBody();
        if( body != null &&
            body.getLength() > 0 ) {
            int negotiationState;
            // The state is read and changed under one write lock, so two offers racing in cannot
            // both see CONFIRMED.
            try {
                stateLock2.writeLock().lock();
                negotiationState = getNegotiationState2();
                if (5 == negotiationState) {
                    setNegotiationState2(7);
                }
            } finally {
                stateLock2.writeLock().unlock();
            }

            switch (negotiationState) {
            case 5:
                // received offer
                break;
            // An offer while an earlier one is still unanswered gets 491; any state other than
            // CONFIRMED gets 500 with a random Retry-After.
            case 7:
            case 8:
                log.logDebug("got re-INVITE request with offer before sending answer,state=["+NegotiationNames.nameOf(negotiationState)+"]");
                sendErrorResponse(request, 491);
                return;
            default:
                log.logDebug("got re-INVITE request with offer,state=["+NegotiationNames.nameOf(negotiationState)+"]");
                sendErrorResponse(request, 500);
                return;
            }
        } 
        else {
            log.logInfo("INVITE request does not have content body");
        }
        
        // A re-INVITE is taken only in ACTIVE, which moves the dialog to PEND_RENEGOTIATE with
        // uaMode UAS and method 2; terminating or terminated dialogs answer 481 and all other
        // states answer 500.
        switch (state) {
        case 4:
            setState(6, 1, 2);

            boolean canRefresh = acceptsRefresh(request);
            SessionTimer timer = this.getRefresher();
            // The timer is restarted only when the listener agrees to a refresh and the timer
            // accepts the request's values.
            if ((!canRefresh) || (timer == null) || (!timer.onRefreshRequest(request))) {
                log.logDebug("doInviteRequest: skip to refresh session timer");
                return;
            }
            log.logInfo("doInviteRequest: refresh session timer");
            timer.start();
            break;
        case 8:
        case 9:
        case 10:
            sendErrorResponse(request, 481);
            break;
        default:
            sendErrorResponse(request, 500);
        }
    }

    private void handleAckRequest(SipRequest request) {
        int state = getState();
        // A repeated ACK in ACTIVE is ignored.
        if (4 == state) {
            LOG.logDebug("doAckRequest: invite session is already active. ignore incoming ACK.");
            return;
        }
        
        switch (state) {
        case 3:
        case 5:
        case 6:
        case 7:
            // stop was called while the 200 was unanswered. With sendBye false the state is not
            // moved to PEND_TEMRINATE2 and reason 0 raises no listener event; only the BYE goes
            // out.
            if (isAckPending()) {
              // stop() was requested while waiting for the ACK; close the session
              terminateSession(false, 0);
              return;
            }
        
            MimePart answer = request.getContentBody();
            // A body in the ACK is the answer to the offer sent in our 200, so the listener
            // negotiates it; the return value is not used here.
            if (answer != null && answer.getLength() > 0) {
                negotiateBody(answer);
            }
            // start invite session
            setState(4);
            if (getRefresher() != null) {
                getRefresher().start();
            }
            // notify 200/INV is succeeded and ACK is received
            if (3 == state) {
                notifyAck(request);
            }
      
            break;
        default:
            throw new IllegalStateException("doAckRequest: unexpected state. state=[" + StateNames.nameOf(state) + "]");
        }
    }

    private void handleByeRequest(SipRequest request) {
        int state = getState();
        // A BYE is accepted with 200 from PEND_HANDSHAKE1 through PEND_REESTABLISH; otherwise 481,
        // for example when our own BYE already put the dialog into PEND_TEMRINATE.
        int code = (state >= 2 && state <= 7) ? 200 : 481;
        try {
            SipResponse response = request.createResponse(code);
            notifyResponseSent(response);
            // The state changes before the send so that a failing send still leaves the dialog
            // terminating.
            setState(8);
            response.send();
        } catch (IOException e) {
            LOG.logError("failed to send " + code + " response to BYE", e);
        } finally {
            InviteEvent event = new InviteEvent(2, -4);
            terminate();
            notifyTermination(event);
        }
    }

    private void handleCancelRequest(SipRequest request) {
        LogSink log;
        int state = getState();
        InviteEvent event = null;
        // CANCEL ends the call only before it is established: in INACTIVE, PEND_HANDSHAKE1, or
        // PEND_HANDSHAKE2 when it races with our 200; in later states it is ignored.
        if ((2 == state) || (0 == state)) {
          log = LOG;
          log.logDebug("canceled. state=[" + StateNames.nameOf(state) + "]");
          terminate();
          event = new InviteEvent(3);
        } else if (3 == state) {
          log = LOG;
          log.logDebug("canceled(race condition). state=[" + StateNames.nameOf(state) + "]");
          terminate();
          event = new InviteEvent(3);
        } else {
          log = LOG;
          log.logDebug("ignore cancel. state=[" + StateNames.nameOf(state) + "]");
        }
        
        if (event != null) {
          notifyEvent(event);
        }
    }

    private boolean isValidResponseForState(int state, SipResponse res) {
      boolean isValid = true;
      int statusCode = res.getStatusCode();
      int messageType = res.getMessageType();
      // Only responses of message type 2 are checked. Classes 1, 2 and 3 are valid only while an
      // INVITE can be pending (states 2, 3, 5, 6, 7); for example a 200 arriving in ACTIVE is
      // invalid, while a 4xx is accepted in any state.
      if ((2 == messageType)
              && ((statusCode / 100) == 2)
              && (
                  (2 != state) && (3 != state) && (5 != state) && (6 != state) && (7 != state))) {
                isValid = false;
      }
    
      if ((2 == messageType)
              && (((statusCode / 100) == 1) || ((statusCode / 100) == 3))
              && (
                  (2 != state) && (3 != state) && (5 != state) && (6 != state) && (7 != state))) {
            isValid = false;
      }
    
      return isValid;
    }

    private void rejectSession(SipRequest inviteRequest, int ecode) throws IOException {
        LOG.logInfo("reject session");

        int finalCode = ecode;
        // A success code cannot end a rejected call, so for example reject(200) actually sends
        // 480.
        if (finalCode <= 299) {
            finalCode = 480;
        }

        // create response
        SipResponse response = inviteRequest.createResponse(finalCode);
        notifyResponseSent(response);

        // send response
        response.send();

        // Runs only after a successful send; if the send throws, the session is left open.
        this.terminate();
    }

    private void handleUpdateResponse(SipResponse response) throws IOException {
        int state = getState();
        // Before the dialog is ACTIVE (INACTIVE, PEND_HANDSHAKE1, PEND_HANDSHAKE2) the
        // early-dialog rules apply; any later state uses the established-dialog rules.
        if( 0 == state ||
            2 == state ||
            3 == state ) {
            handleUpdateFailure(response);
        } else {
            handleUpdateSuccess(response);
        }
    }

    private void notifyEvent(InviteEvent event) {
        SessionListener listener = getListener();
        if( listener != null ) {
            // The listener's onTermination callback carries both cancellations and final failures.
            listener.onTermination(event);
        }
    }

    private boolean checkCanAccept() {
        // check state
        int state = getState();

        if (10 == state) {
            LOG.logDebug("session is already in terminated state. ignore accept");
            return false;
        }
      
        if (0 != state
                && 2 != state) {
            throw new IllegalStateException("unexpected state. state="
                    + "[" + StateNames.nameOf(state) +"]");
        }

        SipRequest inviteRequest = getReceivedInvite();
        if (null == inviteRequest) {
            throw new IllegalStateException("no receiving invite");
        }
      
        return true;
    }

    private static synchronized String generateSessionId() {
        // Ids are zero padded to four digits, for example counter 7 gives "isession-0007"; beyond
        // 9999 the field just grows, as in "isession-12345".
        String sessionId = String.format("isession-%04d", sessionCounter2++);
        return sessionId;
    }

    private void sendBye() throws IOException {
      // Stops the refresher first so that it cannot send a refresh while the BYE is outstanding.
      stopRefresher();
      
      SipSession session = getSessionObject();
      if( session == null ) {
          throw new IllegalStateException("session already invalidated");
      }
      
      SipRequest byeRequest = session.createRequest(5);
    
      notifySend(byeRequest);
      
      // Keeps PEND_TEMRINATE2 when terminateSession set it; handleByeResponse uses this to notify
      // the listener only for BYEs not already reported.
      if (9 != getState()) {
          setState(8);
      }
      byeRequest.send();
    }

    private void terminateSession(boolean sendBye, int reason) {
        // The state is captured before the BYE changes it, so the choice of event below reflects
        // where the dialog was.
        int state = getState();
        try {
            if (sendBye) {
                setState(9);
            }
            sendBye();
            // When the BYE goes out, the dialog is not torn down here; teardown waits for the BYE
            // response or its failure. Only a negative reason with sendBye true notifies, through
            // listener.terminate, or through onTermination when the call was still in a handshake
            // state.
            if (sendBye && reason < 0) {
                if (state != 2 && state != 3) {
                    notifyTermination(new InviteEvent(2, reason));
                    return;
                }
                notifyEvent(new InviteEvent(3, reason));
            }
            return;
        } catch (Exception e) {
            // BYE could not be sent; end the session locally
        }
        terminate();
        // On this path any negative reason is reported whatever sendBye was, for example reason -2
        // from a PEND_HANDSHAKE2 state yields event type 3.
        if (reason < 0) {
            if (state != 2 && state != 3) {
                notifyTermination(new InviteEvent(2, reason));
            } else {
                notifyEvent(new InviteEvent(3, reason));
            }
        }
    }

    private void notifyAck(SipMessage message) {
        SessionListener listener = getListener();
        if( listener != null ) {
            listener.onAcceptedInvite(message);
        }
    }

    private void handleErrorUpdateResponse(SipResponse response) {
        LogSink log = LOG;
        log.logInfo("doErrorSessionUpdateResponse: res=[" + response + "]");

        int state = getState();
        
        // A failed refresh in PEND_REFRESH stops the timer so that it does not keep retrying.
        if (5 == state) {
            SessionTimer timer = getRefresher();
            if (timer != null) {
                log.logDebug("stop refresher. res=[" + response + "]");
                timer.stop();
            }
        }
        
        InviteEvent event = null;
        int error = response.getStatusCode();
        // A 408 keeps the dialog only for a profile that isNcomFmc accepts, with index above 2,
        // while refreshing; the listener then gets a retry event with delay 0. Otherwise 408 and
        // 481 end the session with reason -3.
        if( 408 == error ) {
            int profile = getDialogProfile();
            if( ProfileRegistry.isNcomFmc(profile) &&
                ProfileRegistry.getIndex(profile) > 2 &&
                5 == state ) {
                postEvent(new InviteEvent(response, 0L));
            } else {
                terminate();
                event = new InviteEvent(2, -3);
                notifyTermination(event);
                return;
            }
        } else if( 481 == error ) {
            terminate();
            event = new InviteEvent(2, -3);
            notifyTermination(event);
            return;
        } else {
            // Other errors keep the dialog; the event carries a Retry-After delay only for the
            // codes getRetryAfterDelay allows.
            postResponseEvent(response);
        }
        // Going back to ACTIVE also resets the negotiation to CONFIRMED.
        setState(4);
    }

    private void handleRequestTimeout(SipMessage message) {
        if (!message.isRequest()) {
            return;
        }
    
        int profile = getDialogProfile();
        int timeoutRequest = message.getMessageType();
        int state = getState();
    
        // While the early update state is 1, timeouts are left alone here.
        if( 1 == getEarlyUpdateState() ) {
            return;
        }
    
        InviteEvent event;
        
        if( 2 == state ||
            3 == state ) {
            // In the handshake states an UPDATE timeout is only a failure event, and an INVITE
            // timeout stops the timer and reports termination with reason -2; other methods are
            // ignored.
            if( 10 == timeoutRequest ) {
                postEvent(new InviteEvent(4));
                return;
            }
            if (2 != timeoutRequest) {
                return;
            }
            LOG.logNotice("INVITE request transaction timeout");
            stopRefresher();
            event = new InviteEvent(2, -2);
        } else if( 6 == getState() ) {
            if( 2 != timeoutRequest && 10 != timeoutRequest ) {
                return;
            }
            // For a profile that isNcomFmc accepts, with index 6 or more, a renegotiation timeout
            // returns to ACTIVE and reports the timed-out method and host without ending the
            // dialog; otherwise a BYE ends it.
            if( ProfileRegistry.isNcomFmc(profile) &&
                    ProfileRegistry.getIndex(profile) >= 6 ) {
                setState(4);
                notifyTermination(new InviteEvent(
                        2,
                        -2,
                        message.getMessageType(),
                        message.getLeadingHeader().getHost()));
                return;
            }
            terminateSession(true, -2);
            return;
        } else if( 5 == getState() ) {
            if( 2 != timeoutRequest && 10 != timeoutRequest ) {
                return;
            }
            // For a profile that isNcomFmc accepts, with index above 2 and a timer, a refresh
            // timeout returns to ACTIVE and retries at once; sendRefresh(10) becomes a re-INVITE
            // when UPDATE is not allowed.
            if( ProfileRegistry.isNcomFmc(profile) &&
                ProfileRegistry.getIndex(profile) > 2 &&
                getRefresher() != null ) {
                setState(4);
                sendRefresh(10);
                return;
            }
            LOG.logNotice(SipMethod.methodName(message.getMessageType()) +" request transaction timeout. stop the dialog");
            terminateSession(true, -2);
            return;
        } else if( 8 == state ) {
            // cancel session
            if( 4 == timeoutRequest ) {
              LOG.logNotice("CANCEL request transaction timeout");
              notifyEvent(new InviteEvent(3));
              return;
            } else if (5 == timeoutRequest) {
              LOG.logNotice("BYE request transaction timeout");
              terminate();
              event = new InviteEvent(2);
            } else if (2 == timeoutRequest) {
              LOG.logNotice("INVITE request transaction timeout");
              terminate();
              event = new InviteEvent(2, -2);
            } else {
              return;
            }
        } else {
            return;
        }

        notifyTermination(event);
    }

    private void handleByeResponse(SipResponse response) {
        int state = getState();
        LOG.logDebug("bye done");
        // Any response to the BYE, success or not, ends the session.
        terminate();

        // Only a BYE sent from PEND_TEMRINATE is reported here; a BYE from terminateSession, in
        // PEND_TEMRINATE2, was reported when it was sent.
        if( 8 == state ) {
            notifyTermination(new InviteEvent(2));
        }
    }

    private boolean acceptsRefresh(SipRequest request) {
        SessionListener listener = getListener();
        if( listener != null ) {
            return listener.canRefresh(request);
        }
        // Without a listener, no refresh is accepted.
        return false;
    }

    private void parseAllowHeader(SipMessage message) {
        try {
            HeaderField allowHdr = message.getHeader(201457671);
            // UPDATE becomes allowed when the message's header 201457671 lists method code 10. A
            // header that cannot be parsed is only logged and leaves the flag as it was.
            if ((allowHdr != null) && (allowHdr.getMethodSet().containsCode(10))) {
                setUpdateAllowed(true);
            }
        } catch (InvalidSyntaxException e) {
            LOG.logError("failed to parse Allow header", e);
        }
        LOG.logDebug("UPDATE allowed=[" + isUpdateAllowed() + "]");
    }

    private void notifyRequest(SipRequest req) {
        SessionListener listener = getListener();
        if (listener != null) {
            // UPDATEs received during the handshake reach the application through this callback.
            listener.onUpdateRequest(req);
        }
    }

    private void handleInviteSuccess(SipResponse response) {
        int state = getState();

        // reject response in invalid state
        if (!isValidResponseForState(state, response)) {
            LOG.logDebug("unexpected incoming 200/INVITE response. sending CANCEL may be rejected?");
            sendAckFor(response);
            terminateSession(true, Integer.MIN_VALUE);
            return;
        }

        // parse response
        parseAllowHeader(response);

        // prepare
        MimePart answer = null;
        MimePart body = response.getContentBody();
        if ((body != null) &&
            (body.getLength() > 0) ) {
            try {
                stateLock2.writeLock().lock();

                int negotiationState = getNegotiationState2();
                // The body's meaning depends on what we sent. With no offer yet (EARLY) or a
                // bodiless re-INVITE (CONFIRMED) it is an offer, and the listener's answer goes
                // into the ACK. After our offer (EARLY_SENDING_OFFER or SENDING_OFFER) it is the
                // answer. Note that negotiateBody calls the listener while this write lock is
                // held.
                switch (negotiationState) {
                case 0:
                  LOG.logDebug("lazy negotiation is required");
                  answer = negotiateBody(body);
                  setNegotiationState2(2);
                  break;

                case 1:
                  LOG.logInfo("got negotiation answer");
                  setNegotiationState2(4);
                  setPendingBody(body);
                  break;

                // The answer already came in a reliable provisional response, so the one repeated
                // in the 2xx is not stored again.
                case 4:
                  LOG.logDebug("got negotiation answer (ignoring). this answer must be the same with SDP for early dialog");
                  break;

                case 5:
                    // in re-INVITE
                    LOG.logDebug("lazy negotiation is required");
                    answer = negotiateBody(body);
                    setNegotiationState2(7);
                    break;

                case 6:
                    LOG.logInfo("got negotiation answer");
                    setNegotiationState2(5);
                    setPendingBody(body);
                    break;

                default:
                  LOG.logNotice("unexpected negotiation state. state=[" + NegotiationNames.nameOf(negotiationState) + "]");
                }

            } finally {
                stateLock2.writeLock().unlock();
            }
        }
        else {
            LOG.logNotice("2xx/INVITE does not have content body");
        }

        // send ACK
        try {
            // Trace for start(null): negotiation 0, then a 2xx with a body gives state 2 and an
            // answer, the ACK carries it and moves negotiation to 3, and setState(4) below
            // finishes at CONFIRMED.
            SipRequest ackRequest = response.createAck();

            if ( answer != null ) { // if new negotiation must be done
                LOG.logDebug("adding body to ACK");
                ackRequest.setContentBody(answer);
                try {
                    stateLock2.writeLock().lock();

                    if( 2 == getNegotiationState2() ) {
                      setNegotiationState2(3);
                    }
                    else {
                      setNegotiationState2(8);
                    }
                } finally {
                    stateLock2.writeLock().unlock();
                }
                setPendingBody(answer);
            }

            notifySend(ackRequest);
            ackRequest.send();
        } catch (IOException e) {
            // A failed ACK is only logged; the dialog still becomes ACTIVE.
            LOG.logError("Failed to send ACK", e);
        }

        setState(4);
        // The first handshake is reported as an accepted INVITE, and a re-INVITE success as a
        // final response.
        if ((state == 2)
                || (state == 3)) {
            notifyAck(response);

        } else {
            notifyResponseBody(response);
        }
    }

    private void notifyResponse(SipResponse res) {
        SessionListener listener = getListener();
        if ( listener != null ) {
            listener.onInfoResponse(res);
        }
    }

    /**
     * Shares the onInfoResponse callback with notifyResponse.
     */
    private void forwardResponse(SipResponse res) {
        SessionListener listener = getListener();
        if ( listener != null ) {
            listener.onInfoResponse(res);
        }
    }

    private void handleUpdateSuccess(SipResponse response) 
    throws IOException {
        int error = response.getStatusCode();
        int eclass = error / 100;
        SessionTimer timer = getRefresher();
        // The timer updates itself from a 2xx and restarts; a 422 ends up in handle422Response
        // only when a timer exists, and otherwise falls through to the error handling below.
        if (timer != null) {
            if (2 == eclass) {
                timer.onSuccessResponse(response);
                timer.start();
            } else if (422 == error) {
                handle422Response(response);
                return;
            }
        }

        // Provisional responses to UPDATE are ignored.
        if( 1 == eclass ) {
            return;
        }

        if( 2 == eclass ) {
            MimePart body = response.getContentBody();
            if (body == null || body.getLength() <= 0) {
                LOG.logDebug("2xx/UPDATE does not have content body");
            }
            else {
                // UpdateAndAnswer
                if( 6 != getNegotiationState2() )
                    LOG.logNotice("unexpected negotiation state. state="+
                                  "["+NegotiationNames.nameOf(negotiationState2)+"]");
                setNegotiationState2(5);
                setPendingBody(body);
            }
            setState(4);
            // The listener hears of the 2xx only when it carries content.
            if (response.getContentLength() > 0 ) {
                notifyResponseBody(response);
            }
        } else {
            handleErrorUpdateResponse(response);
        }
    }

    private void handleInviteResponse(SipResponse response) 
    throws IOException {
        int error = response.getStatusCode();
        int eclass = error / 100;

        SessionTimer timer = getRefresher();
        // Timer bookkeeping runs before state routing, so a 422 is handled the same way for the
        // first INVITE and for a re-INVITE.
        if (timer != null) {
            if (2 == eclass) {
                timer.onSuccessResponse(response);
                timer.start();
            } else if (422 == error) {
                handle422Response(response);
                return;
            }
        }

        int state = getState();
        // While a re-INVITE is pending (PEND_REFRESH or PEND_RENEGOTIATE), every non-1xx, non-2xx
        // response goes to handleErrorUpdateResponse, so a 3xx or 4xx there keeps the dialog
        // unless it is 408 or 481.
        if (5 == state
                || 6 == state) {
            
            if(  2 == eclass ) {
                handleInviteSuccess(response);
            } else if( 1 == eclass ) {
                handleProvisionalResponse(response);
            } else {
                handleErrorUpdateResponse(response);
            }
        }
        else if( 2 == eclass ) {
            handleInviteSuccess(response);
        } else if( 1 == eclass ) {
            handleProvisionalResponse(response);
        } else if( 3 == eclass ) {
            // For the initial INVITE, 3xx leads to handleRedirect and anything from 4xx up ends
            // the call.
            handleRedirect(response);
        } else {
            handleInviteFailure(response);
        }

    }

    private void sendErrorResponse(SipRequest req, int error) {
        LogSink log = LOG;
        try {
            SipMessage response = req.createResponse(error);
            if( 500 == error ) {
                // Retry-After is between 0 and 9: for example nextLong giving -23 leaves -3, and
                // the absolute value is 3.
                long millis = Math.abs(random2.nextLong() % 10);
                response.setHeaderByName("Retry-After", ""+millis);
            }
            response.send();
        } catch ( IOException e ) {
            String logstr = "failed to send "+error
                    +" response to UPDATE request";
            log.logError(logstr, e);
        }
    }

    private void setAckPending(boolean tf) {
        ackPending = tf;
    }

    private SipRequest getReceivedInvite() {
        return receivedInvite2;
    }

    private void setReceivedInvite(SipRequest request) {
        receivedInvite2 = request;
    }

    private SessionTimer getRefresher() {
        return refresher;
    }

    private boolean isInitiator() {
        return initiator;
    }

    private InviteHandler getStack() {
        return stack;
    }

    private boolean isActive() {
        // Counts every state from ACTIVE up as active, including the terminating states 8 and 9
        // and TERMINATED.
        return getState() >= 4;
    }

    private void handleByeError(SipMessage failedRequest) {
        // invite session still alive
        if( 1 == getEarlyUpdateState() ) return;

        // During the handshake only a failed UPDATE is reported; in PEND_RENEGOTIATE a failed
        // INVITE or UPDATE is reported but the state stays; in PEND_REFRESH the dialog goes back
        // to ACTIVE; while terminating a failed CANCEL is only logged.
        if( 2 == getState() ||
            3 == getState() ) {
            if (failedRequest == null || !failedRequest.isRequest()
                    || failedRequest.getMessageType() != 10) {
                return;
            }
            postEvent(new InviteEvent(4));
        } else if( 6 == getState() ) {
            if (failedRequest == null || !failedRequest.isRequest()) {
                return;
            }
            if ((failedRequest.getMessageType() == 2) 
                    || (failedRequest.getMessageType() == 10)) {
                postEvent(new InviteEvent(4));
            }
        } else if( 5 == getState() ) {
            if (failedRequest != null && failedRequest.isRequest()
                    && (failedRequest.getMessageType() == 2 || failedRequest.getMessageType() == 10)) {
                setState(4);
            }
        } else if( 8 == getState() ) {
            if (failedRequest != null && 4 == failedRequest.getMessageType()) {
              LOG.logNotice("sending CANCEL request is canceled");
            }
        }
    }

    private void handleRefreshTimeout(SipMessage failedRequest) {
        // invite session still alive
        if( 1 == getEarlyUpdateState() ) return;

        if( 2 == getState() ||
            3 == getState() ) {
            if (failedRequest == null || !failedRequest.isRequest()) {
                return;
            }
            if (failedRequest.getMessageType() == 10) {
                postEvent(new InviteEvent(4));
                return;
            }
            // A failed initial INVITE ends the call with event type 4, except for a profile that
            // isNcomFmc accepts with index above 2, where this path reports nothing.
            if (failedRequest.getMessageType() != 2) {
                return;
            }
            int profile = getDialogProfile();
            if( ProfileRegistry.isNcomFmc(profile) &&
                ProfileRegistry.getIndex(profile) > 2 ) {
                return;
            }
            notifyEvent(new InviteEvent(4));
        } else if( 6 == getState() ) {
            if (failedRequest == null || !failedRequest.isRequest()) {
                return;
            }
            if ((failedRequest.getMessageType() == 2)
                    || (failedRequest.getMessageType() == 10)) {
                postEvent(new InviteEvent(4));
            }
        } else if( 5 == getState() ) {
            if (failedRequest != null && failedRequest.isRequest()
                    && (failedRequest.getMessageType() == 2 || failedRequest.getMessageType() == 10)) {
                setState(4);
            }
        } else if( 8 == getState() ) {
            // While terminating only a failed CANCEL (type 4) is reported, as event type 3.
            if (failedRequest == null || failedRequest.getMessageType() != 4) {
                return;
            }
            LOG.logNotice("failed to send CANCEL request");
            notifyEvent(new InviteEvent(3));
        }
    }
    
    private void notifyResponseBody(SipResponse response) {
        SessionListener listener = getListener();
        if( listener != null ) {
            // Final responses that carry content reach the application through this callback.
            listener.onFinalResponse(response);
        }
    }

    private void addRelHeaders(SipResponse response) {
        if (isReliableRequired(response.getRequest())) {
            response.addParsedHeader("Require", "100rel");
            // Example: if the first random draw is 1000 the first RSeq is 1001, and each later
            // reliable response then sends 1002, 1003 and so on.
            long seq = rSeq;
            // the first RSeq starts from a random 31-bit value
            rSeq = (seq == 0L ? random2.nextLong() >>> 33 : seq) + 1L;
            response.setHeaderByName("RSeq", "" + rSeq);
        }
    }

    private boolean isReliableRequired(SipMessage message) {
      boolean require = false;
      int relsv = reliableSupport;

      // Reliability is required only when this side supports it (mode 1 or 2) and the message
      // lists "100rel" under either of the two option-tag header codes.
      require = (2 == relsv) || (1 == relsv);

      require = (require) && ( message.hasOptionTag(235012178, "100rel")
              || (message.hasOptionTag(201457730, "100rel")));

      return require;
    }

    private void sendPrack(SipResponse response) {
        try {
            // Errors while building or sending the PRACK are only logged, so the early dialog
            // carries on.
            response.createPrack().send();
        } catch (StringHeader e) {
            LOG.logError("Failed to create PRACK request", e);
        } catch (IOException e) {
            LOG.logError("Failed to send PRACK request", e);
        }
    }

    private void stopRefresher() {
      // Safe to call without a timer; it only stops the refresher and keeps it for a later start.
      if (getRefresher() != null)
        getRefresher().stop();
    }

    private boolean isAckPending() {
        return ackPending;
    }

    /**
     * When the timer accepts the 422, the same method is sent again with fresh timer headers. An
     * INVITE keeps the rejected body and becomes the stored INVITE for a later CANCEL. Otherwise
     * the session ends with the 422 as event.
     */
    private void handle422Response(SipResponse response) 
    throws IOException {
        // 422
        SessionTimer refresher = getRefresher();
        if ( refresher != null && refresher.onUnprocessable(response) ) {
            SipSession session = this.getSessionObject();
            // With no SIP session nothing is sent and the dialog state is left as it was.
            if (session == null) {
                LOG.logNotice("failed to send 422: no sip session");
                return;
            }
            int method = response.getMessageType();
            SipRequest request = session.createRequest(method);

            if (method == 2) {
                // The body is taken from the request that drew the 422, so the retry carries the
                // same offer.
                MimePart body = response.getRequest().getContentBody();
                addSessionHeaders(request);
                if (body != null) {
                    request.setContentBody(body);
                }
            }
            else if (method == 10) {
                addTimerHeaders(request);
            }
            else {
                LOG.logNotice("unexpected 422 response. res=[" + response + "]");
            }

            notifySend(request);
            if (method == 2) {
                setReceivedInvite(request);
            }

            request.send();
            return;
        }
        // A 422 that no timer accepts ends the call and is reported with the response itself.
        terminate();
        notifyEvent(new InviteEvent(response));
    }

    private void sendAckFor(SipResponse res) {
        try {
            // Creating or sending the ACK may fail; in either case the session is torn down
            // locally.
            SipRequest ack3 = res.createAck();
          notifySend(ack3);
          ack3.send();
        } catch (Exception e) {
            LOG.logError("Failed to create ACK", e);
            terminate();
        }
    }

    private void addHeadersForMethod(SipRequest request) {
        // INVITEs get the full session headers, UPDATEs only the timer headers, and other methods
        // none.
        if (2 == request.getMessageType()) {
            addSessionHeaders(request);
        } else if (10 == request.getMessageType()) {
            addTimerHeaders(request);
        }
    }

    private TimeShift getResolver() {
        return resolver2;
    }

    private void addTimerHeaders(SipRequest request) {
        if (getRefresher() != null) {
          // Without a timer, no timer headers are added.
          getRefresher().applyRequest(request);
        }
    }

    private void decorateResponse(SipResponse response) {
        if (getRefresher() != null) {
          // Without a timer the response is left untouched.
          getRefresher().onResponse(response);
        }
    }

    private void addSessionHeaders(SipRequest request) {
        int relMode = getReliableSupport();
        // Modes 1 and 2 add Supported: 100rel; the fall-through into default has no effect.
        switch (relMode) {
        case 2:
        case 1:
          request.addParsedHeader("Supported", "100rel");
        default:
          break;
        }

        // Server-side requests ask for identity privacy, and in spbx mode only when the number is
        // not restricted. For example a server-side spbx session toward "1861234" sends "none".
        if (spbxMode ? serverSide
                && !isRestrictedNumber() : serverSide) {
          request.setHeaderByName("Privacy", "id");
        } else {
          request.setHeaderByName("Privacy", "none");
        }

        // Timer headers come last so that they go with every INVITE this session builds.
        if ( getRefresher() != null ) {
            getRefresher().applyRequest(request);
        }
    }

    private int getReliableSupport() {
        return reliableSupport;
    }

    private void notifyMessage(SipRequest request) {
        SessionListener listener = getListener();
        if (listener != null) {
            listener.onInfoRequest(request);
        }
    }

    private MimePart negotiateBody(MimePart offer) {
        SessionListener listener = getListener();
        if (listener != null) {
            // Without a listener there is no answer, and the ACK then goes out without a body.
            return listener.negotiateBody(offer);
        }
        return null;
    }

    private void postResponseEvent(SipResponse response) {
        // create event
        long retryAfter = getRetryAfterDelay(response);
        // Zero counts as a valid delay, so a Retry-After of 0 still uses the delay event.
        if(  (retryAfter >= 0L) ) {
            postEvent(new InviteEvent(response, retryAfter));
            return;
        }
        postEvent(new InviteEvent(response));
    }

    private long getRetryAfterDelay(SipResponse response) {
        RetryAfterHeader retryAfterHdr = (RetryAfterHeader) response
                .getFirstHeader(65605);
        if (retryAfterHdr == null) {
            return -1L;
        }

        long delay = retryAfterHdr.getDeltaSeconds();
        if( delay < 0L ) {
            return -1L;
        }

        int error = response.getStatusCode();
        int profile = getDialogProfile();

        // UPDATE refresh failure while refreshing
        if( ProfileRegistry.isNcomFmc(profile) &&
            ProfileRegistry.getIndex(profile) > 2 &&
            10 == response.getMessageType() &&
            getState() == 5 ) {
            if( 481 == error ) {
                return -1L;
            }
            return delay;
        }

        // otherwise Retry-After is only honoured for these error codes
        if(  404 == error ||
             413 == error ||
             480 == error ||
             486 == error ||
             500 == error ||
             503 == error ||
             600 == error ||
             603 == error ) {
            return delay;
        }
        return -1L;
    }

    private void notifyCancelFailed(SipResponse response) {
        SessionListener listener = getListener();
        if (listener != null) {
            // The listener receives a failed CANCEL response through this callback.
            listener.onResponseMetadata(response);
        }
    }

    private void setSipSession(SipSession session) {
        this.sipSession = session;
    }

    private void notifyTermination(InviteEvent event) {
        SessionListener listener = getListener();
        if( listener != null ) {
            // Unlike notifyEvent, this calls the listener's terminate callback.
            listener.terminate(event);
        }
    } 

    private void handleUpdateFailure(SipResponse response) {
        int error = response.getStatusCode();
        int eclass = error / 100;

        // Handles UPDATE responses before the dialog is ACTIVE: 1xx is ignored, 2xx confirms any
        // answer and goes to the listener, 408 and 481 go to handleRefreshFailure, and every other
        // code rolls back and posts a failure event.
        switch (eclass) {
        case 1:
            return;

        case 2: {
            MimePart body = response.getContentBody();
            if (body != null && body.getLength() > 0) {
                // UpdateAndAnswer
                if( 6 != getNegotiationState2() )
                    LOG.logNotice("unexpected negotiation state. state="+
                                      "["+NegotiationNames.nameOf(negotiationState2)+"]");
                
                setNegotiationState2(5);
                setPendingBody(body);
            }
            else {
                LOG.logDebug("early 2xx/UPDATE does not have content body");
            }
            forwardSuccess(response);
            return;
        }

        case 4:
          if( (408 == error) || (481 == error) ) {
            handleRefreshFailure(response);
            return;
          }
          break;
        default:
          break;
        }

        // other failures: roll back an unfinished negotiation
        try {
          stateLock2.writeLock().lock();

          // Only the later states SENDING_OFFER, OFFER_RECEIVED and SENDING_ANSWER are undone; the
          // early states 0 to 4 are below 5 and stay as they were.
          if (5 < getNegotiationState2()) {
            setNegotiationState2(5);
          }
        } finally {
          stateLock2.writeLock().unlock();
        }

        postResponseEvent(response);
      }

    private void handleRefreshFailure(SipResponse response) {
        // A 408 keeps the dialog, with a retry event of delay 0, only for a profile that isNcomFmc
        // accepts with index above 2; otherwise the session ends with event type 3.
        if (408 == response.getStatusCode()) {
            int profile = getDialogProfile();
            if( ProfileRegistry.isNcomFmc(profile) &&
                ProfileRegistry.getIndex(profile) > 2 ) {
                postEvent(new InviteEvent(response, 0L));
                return;
            }
        }
        boolean wasInitiator = isInitiator();
        terminate();
        notifyEvent(wasInitiator ? new InviteEvent(3) : new InviteEvent(3));
    }

    private void forwardSuccess(SipResponse response) {
        SessionListener listener = getListener();
        if (listener != null) {
            // Early 2xx answers to UPDATE reach the listener through this callback.
            listener.onSuccess(response);
        }
      }

    private void notifyResponseSent(SipResponse response) {
        SessionListener listener = getListener();
        if( listener != null )
            listener.sendResponse(response);
    }

    private int getNegotiationState2() {
        try {
            stateLock2.readLock().lock();
            return negotiationState2;
        } finally {
            stateLock2.readLock().unlock();
        }
    }

    private void notifySend(SipRequest request) {
        SessionListener listener = getListener();
        if (listener != null) {
            // Every outgoing request goes through here before its send call, so the listener sees
            // it first.
            listener.send(request);
        }
    }

    private void sendCancel() throws IOException {
        SipRequest cancel;
        
        // Works only when an INVITE is stored, which for an initiator is the last INVITE sent.
        SipRequest invite = getReceivedInvite();
        if (invite == null) {
            LOG.logNotice("failed to create CANCEL because of no INVITE request");
            throw new IllegalStateException("failed to create CANCEL because of no INVITE request");
        }
        cancel = invite.createCancel();
        
        notifySend(cancel);
        // PEND_TEMRINATE is set before the CANCEL goes out, so a 487 arriving soon after is read
        // as the cancel taking effect.
        setState(8);
        
        cancel.send();
    }

    private void notifyEarly2(SipResponse response) {
        SessionListener listener = getListener();
        if (listener != null) {
            // Provisional responses during the handshake reach the listener through this callback.
            listener.onEarlyDialogResponse(response);
        }
    }

    private void handleProvisionalResponse(SipResponse response) {
        int state = getState();
        
        // A 1xx in a state where no INVITE is pending throws instead of being ignored.
        if (!isValidResponseForState(state, response)) {
              throw new IllegalStateException("unexpected state. state=[" + StateNames.nameOf(state) +"]");
        }

        parseAllowHeader(response);

        // The PRACK goes out before any state change, whatever state the dialog is in.
        boolean relMode = isReliableRequired(response);
        if (relMode) {
          sendPrack(response);
        }

        // Only the first provisional response moves PEND_HANDSHAKE1 into the early dialog; later
        // ones and those for re-INVITEs skip this block.
        if (state == 2) {
            LOG.logDebug("entering early dialog");

            MimePart body = response.getContentBody();
            if (body != null && body.getLength() > 0) {
                try {
                    stateLock2.writeLock().lock();

                    int currentState = getNegotiationState2();
                    switch (currentState) {

                    case 0:
                        // An offer in a reliable 1xx is taken as the offer to answer later; in an
                        // unreliable one it is dropped.
                        if( relMode ) {
                            LOG.logDebug("receiving offer for lazy negotiation");
                            setNegotiationState2(2);
                        }
                        else {
                            // ignore offer in unreliable provisional response
                            LOG.logDebug("ignore receiving offer in un-reliable provisional response");
                        }
                        break;
                    case 1:
                        // After our offer in the INVITE, the body is the answer;
                        // handleInviteSuccess then ignores the copy in the 2xx.
                        LOG.logDebug("receiving answer for first negotiation");
                        setNegotiationState2(4);
                        setPendingBody(body);
                        break;
                    default:
                        LOG.logNotice("unexpected negotiation state. state=[" + NegotiationNames.nameOf(currentState) + "]");
                    }
                } finally {
                    stateLock2.writeLock().unlock();
                }
            }

            setState(3);
        }
  
        
        // Uses the state captured on entry, so the first 1xx, which moved 2 to 3, is reported too.
        if ((state == 2) || (state == 3)) {
            notifyEarly2(response);
        }
    }

    private void setUpdateAllowed(boolean tf) {
        updateAllowed2 = tf;
    }

    private void notifyInfo(SipRequest request) {
        SessionListener listener = getListener();
        if (listener != null) {
            // REFER requests reach the listener through this callback.
            listener.onReferRequest(request);
        }
    }

    /**
     * Falls back to ProfileRegistry.NONE when the property cannot be read.
     */
    private int getDialogProfile() {
        try {
            return getStack().getParentStatus().getInt(65537);
        }
        catch (RuntimeException e) {
            return ProfileRegistry.NONE;
        }
    }

    private void handleRedirect(SipResponse response) {
        int state = getState();
        switch (state) {
        case 2:
        case 3:
        case 5:
        case 6:
        case 7: {
            // A redirect ends the call and hands the response to the listener; in any state where
            // no INVITE is pending it throws.
            terminate();
            notifyEvent(new InviteEvent(response));
            break;
        }
        default:
            throw new IllegalStateException("unexpected state. state="+"[" + StateNames.nameOf(state)+"]");
        } // switch
    }
    
    private void handleUpdateRequest(SipRequest request) {
        MimePart body = request.getContentBody();
        if (body != null && body.getLength() > 0) {
            int currentState;
            try {
                currentState = getNegotiationState2();
                stateLock2.writeLock().lock();
                // An offer is taken only in CONFIRMED and moves the negotiation to OFFER_RECEIVED.
                if (5 == currentState) {
                    setNegotiationState2(7);
                }
            } finally {
                stateLock2.writeLock().unlock();
            }

            switch (currentState) {
            case 5:
              LOG.logDebug("got UPDATE request with offer");
              break;

            // An offer that arrives before we have answered the previous one gets 500 with a
            // random Retry-After.
            case 7:
            case 8:
                LOG.logDebug("got UPDATE request with offer before sending answer");
                sendErrorResponse(request, 500);
                return;

            // An offer that crosses our own pending offer gets 491.
            case 6:
                LOG.logDebug("got UPDATE request with offer before receiving answer");
                int profile = getDialogProfile();
                if( ProfileRegistry.isNcomFmc(profile) &&
                    ProfileRegistry.getIndex(profile) >= 6 ) {
                    String callTransfer = request.getHeaderValueByName("P-N-SrvInfo");
                    // UPDATE marked as call transfer is refused with 403
                    if( "transfer".equals(callTransfer) ) {
                        sendErrorResponse(request, 403);
                        return;
                    }
                }
                sendErrorResponse(request, 491);
                return;

            default:
                LOG.logNotice("Unexpected negotiation state. state=[" + NegotiationNames.nameOf(currentState) + "]");
                sendErrorResponse(request, 491);
                return;
            }
        } 
        else {
            LOG.logInfo("UPDATE request does not have content body");
        }
        
        // During the handshake the UPDATE goes to the application; in the established states it
        // may refresh the timer; in any other state it gets 481.
        switch (getState()) {
        case 2:
        case 3:
            notifyRequest(request);
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            {
              boolean refresh = acceptsRefresh(request);
              SessionTimer timer = getRefresher();
              if ((!refresh) || (timer == null) || (!timer.onRefreshRequest(request))) {
                  LOG.logDebug("doUpdateRequest: skip to refresh session timer");
                  return;
              }
              LOG.logInfo("doUpdateRequest: refresh session timer");
              timer.start();
              break;
            }
        default:
              sendErrorResponse(request, 481);
        }
    }

    private void sendNegotiation(boolean illegal, int method, MimePart body) throws IOException {
        // With illegal set to false, the body needs a confirmed negotiation and an active dialog
        // must be exactly ACTIVE; with true, those checks are skipped.
        LOG.logDebug("send renegotiation"
                + ",method=[" + SipMethod.methodName(method) + "]"
                + ",allowUpd=[" + isUpdateAllowed() + "]"
                + ",body=[" + ((body == null) ? null : body.describe()) + "]");

        SipRequest request = null;

        try {
            // hold state lock
            stateLock2.writeLock().lock();

            // UPDATE falls back to INVITE when the peer has not allowed it; for example UPDATE
            // asked for in PEND_HANDSHAKE2 becomes INVITE and is then refused below.
            if( (10 == method) && (!isUpdateAllowed()) ) {
                method = 2;
            }
            // No new INVITE is sent before the dialog is ACTIVE, because the first INVITE is still
            // pending.
            if( !isActive() ) {
                if( 2 == method ) {
                  throw new IllegalStateException("another INVITE request is handling");
                }
            }
            if (!illegal) {
                if (body != null) {
                    checkNegotiationConfirmed();
                }
                if ( isActive() ) {
                    checkActiveState();
                }
            }

            SipSession session = getSessionObject();
            request = session.createRequest(method);

            if( body != null ) {
                request.setContentBody(body);
                // Sending a body makes this side the offerer, so the negotiation becomes
                // SENDING_OFFER.
                setNegotiationState2(6);
            }

            // add some headers
            addHeadersForMethod(request);

            // update invite session state
            if ( isActive() ) {
                setState(6);
            }
        } finally {
            stateLock2.writeLock().unlock();
        }

        try {
            // The send happens outside the lock so that response handlers on other threads are not
            // blocked.
            notifySend(request);
            request.send();
        } catch (IOException e) {
            LOG.logError("failed to send session negotiation request", e);
            // A failed send moves PEND_RENEGOTIATE back to ACTIVE before the exception is
            // rethrown; the negotiation state is not rolled back.
            recoverState(6, 4);
            throw e; // Application handle the exception
        }
    }

    private void checkNegotiationConfirmed() {
        int setupPhase = getNegotiationState2();
        // Only CONFIRMED passes: states 0 to 4 report an unfinished first negotiation, and 6 to 8
        // an offer still in flight.
        if( 5 > setupPhase ) {
            throw new IllegalStateException("first negotiation not completed"
                    + ",negotiation=[" + NegotiationNames.nameOf(setupPhase) + "]");
        }
        if (5 != setupPhase) {
            throw new IllegalStateException("unexpected negotiation state"
                    + ",netotiation=[" + NegotiationNames.nameOf(setupPhase)+ "]");
        }
    }

    private void checkActiveState() {
        // Only ACTIVE passes; a refresh or renegotiation that is already pending throws.
        if( 4 != getState() ) {
            throw new IllegalStateException("unexpected state,state="+
                    "[" + StateNames.nameOf(state2) + "]");
        }
    }

    private void handleReferRequest(SipRequest request) {
        // Referral requests are passed through to the listener only.
        notifyInfo(request);
    }

    private boolean isUpdateAllowed() {
        return updateAllowed2;
    }

    /**
     * Uses UnsetTimeShift when MinusTenShift cannot be built, so resolver2 is never null.
     */
    private static TimeShift createResolver() {
        TimeShift resolver = null;
        try {
          // Builds the resolver by reflection through its no-argument constructor; any exception
          // leaves resolver null for the fallback below.
          Class<?> cls = MinusTenShift.class;

          resolver = (TimeShift) cls.getDeclaredConstructor().newInstance();

          LOG.logInfo("load resolver class");
        } catch (Exception e) {
          LOG.logCritical("failed to load resolver class. use default resolver.", e);
        }
        if (resolver == null) {
          resolver = new UnsetTimeShift();
        }
        return resolver;
    }

    private boolean isRestrictedNumber() {
        // True only for a number of at least four characters that starts with "186" or "184"; for
        // example "1841234" is restricted, while "186" is too short.
        AudioRoute uri4 = this.remoteUri2;
        if (uri4 == null) {
          return false;
        }

        String phoneNum = uri4.getNumber();
        if ((phoneNum == null) || (phoneNum.length() < 4)) {
          return false;
        }
        boolean restricted = (phoneNum.startsWith("186"))
                || (phoneNum.startsWith("184"));

        return restricted;
    }

    private void setState(int newState) {
        // A plain state change sets uaMode and lastMethod to -1, so the pending-transaction
        // details are cleared unless ACTIVE or TERMINATED resets them to their own defaults.
        setState(newState, -1, -1);
    }

    private void setReliableSupport(int mode) {
        reliableSupport = mode;
    }

    private int getLastMethod() {
        try {
            stateLock2.readLock().lock();
            return lastMethod;
        } finally {
            stateLock2.readLock().unlock();
        }
    }

    private int getUaModeLocked() {
        try {
            stateLock2.readLock().lock();
            return uaMode2;
        } finally {
            stateLock2.readLock().unlock();
        }
    }

    private void setState(int newState, int mode, int method) {
        try {
            stateLock2.writeLock().lock();
            
            // Setting the current state again changes nothing, not even uaMode or lastMethod.
            // Example: setState(5, 2, 10) from ACTIVE records uaMode UAC and lastMethod 10.
            if (state2 != newState) {
                LOG.logInfo("state=[" + StateNames.nameOf(state2) + "]->[" + StateNames.nameOf(newState) + "]");
                this.state2 = newState;
                this.uaMode2 = mode;
                this.lastMethod = method;

                // ACTIVE or TERMINATED resets the pending transaction information
                if( (4 == newState) || 
                    (10 == newState) ) {
                    this.uaMode2 = 0;
                    this.lastMethod = -1;
                    setNegotiationState2(5);
                }
            } else {
                LOG.logInfo("state not updated; [" + StateNames.nameOf(newState) + "]");
            }
            
            // Reads the negotiation state through its getter, which takes the read lock while this
            // thread holds the write lock; the reentrant lock allows that.
            LOG.logInfo("uamode=[" + UaModeNames.nameOf(this.uaMode2) + "],nego=[" + NegotiationNames.nameOf(getNegotiationState2()) + "]");
        } finally {
            stateLock2.writeLock().unlock();
        }
    }

    /**
     * Maps dialog state numbers to names for logs and messages only; values outside -1 to 10 give
     * "<UNKNOWN>".
     */
    public static final class StateNames {
        static String nameOf(int state)
        {
            return lookupStateName(state);
        }
        
        private static final String lookupStateName(int state)
        {
          String name = "<UNKNOWN>";
          switch(state) {
          case -1:
            name = "INVALID";
            break;
          case 0:
            name = "INACTIVE";
            break;
          case 1:
              name = "PEND_NETWORK";
              break;
          case 2:
            name = "PEND_HANDSHAKE1";
            break;
          case 3:
            name = "PEND_HANDSHAKE2";
            break;
          case 4:
            name = "ACTIVE";
            break;
          case 5:
            name = "PEND_REFRESH";
            break;
          case 6:
              name = "PEND_RENEGOTIATE";
              break;
          case 7:
            name = "PEND_REESTABLISH";
            break;
          case 8:
            name = "PEND_TEMRINATE";
            break;
          case 9:
            name = "PEND_TEMRINATE2";
            break;
          case 10:
            name = "TERMINATED";
            break;
          }
          return name;
        }
    }

    /**
     * Maps the uaMode values stored by setState to names for logging; unlisted values give
     * "<UNKNOWN>".
     */
    private static final class UaModeNames {
        static String nameOf(int uaMode)
        {
            return lookupUaMode(uaMode);
        }
        
        private static final String lookupUaMode(int uaMode)
        {
          String modeName = "<UNKNOWN>";
          switch (uaMode) {
          case 2:
            modeName = "UAC";
            break;
          case 1:
            modeName = "UAS";
            break;
          case -1:
            modeName = "UNKNOWN";
            break;
          case 0:
            modeName = "NONE";
            break;
          }
          return modeName;
        }
    }

    /**
     * Maps negotiation states 0 to 8 to names for logging; the early states are 0 to 4, CONFIRMED
     * is 5, and 6 to 8 are renegotiation steps.
     */
    private static final class NegotiationNames {
        static String nameOf(int negotiationState)
        {
            return lookupNegotiationName(negotiationState);
        }
        
        private static final String lookupNegotiationName(int negotiationState)
        {
          String name = "<UNKNOWN>";
          switch (negotiationState) {
          case 7:
            name = "OFFER_RECEIVED";
            break;
          case 5:
            name = "CONFIRMED";
            break;
          case 6:
            name = "SENDING_OFFER";
            break;
          case 8:
            name = "SENDING_ANSWER";
            break;
          case 0:
            name = "EARLY";
            break;
          case 1:
            name = "EARLY_SENDING_OFFER";
            break;
          case 2:
            name = "EARLY_OFFER_RECEIVED";
            break;
          case 3:
            name = "EARLY_SENDING_ANSWER";
            break;
          case 4: {
            name = "EARLY_ANSWER_RECEIVED";
          }
          }

          return name;
        }
    }

  @Override
  public void setRel100Option(int ecode) {
      LOG.logInfo("100rel extension param: option-tag=[" + PrefValueParser.formatValue(ecode) + "]");
      // Modes 1 and 2 enable reliable provisional responses in both addSessionHeaders and
      // isReliableRequired; any other value leaves them off.
      setReliableSupport(ecode);
  }

  @Override
  public void startSessionTimer(int refresherRole, long timerExpir,long timerMinSE) {
      // The new timer replaces any earlier one; this session is passed in as its owner, and the
      // timer calls back into sendRefresh and onExpire.
      setRefresher(new SessionTimer(this, refresherRole, timerExpir, timerMinSE));
  }

  private void setRefresher(SessionTimer refresher) {
      this.refresher = refresher;
  }

  private void sendRefresh(int method, MimePart body) throws IOException {
        LOG.logDebug("send refresh"
                + ",method=[" + SipMethod.methodName(method) + "]"
                + ",allowUpd=[" + isUpdateAllowed() + "]"
                + ",body=[" + ((body == null) ? null : body.describe()) + "]");

        // When the listener reports the flow as inactive, the refresh is skipped quietly and the
        // dialog stays ACTIVE.
        if( !listener6.isFlowActive() ) {
            LOG.logNotice("send refresh skip");
            return;
        }

        SipRequest request = null;
        try {
            // hold state lock
            stateLock2.writeLock().lock();

            // Both checks run under the write lock and throw IllegalStateException, which
            // sendRefresh(int) catches and logs.
            checkActiveState();

            checkNegotiationConfirmed();

            SipSession session = getSessionObject();
            request = session.createRequest(method);

            if( body != null ) {
                // The body attached is the stored pending body; the parameter only decides whether
                // one is attached.
                request.setContentBody(pendingBody2);
                setNegotiationState2(6);
            }

            // add some headers
            addHeadersForMethod(request);

            // update invite session state
            setState(5, 2, method);

        } finally {
            stateLock2.writeLock().unlock();
        }
        notifySend(request);
        // Sent outside the lock; if the send throws, sendRefresh(int) puts the dialog back to
        // ACTIVE.
        request.send();
    }

    @Override
  public void onFlowClosed(String instanceId, String registrationId, Connector connector) {
      // Flow changes are only logged; the dialog state does not change.
      LOG.logInfo("sipOutboundFlowClosed: regId=[" + instanceId + "],flowToken=[" + registrationId + "]");
  }

  @Override
  public void onFlowCreated(String instanceId, String registrationId, Connector connector) {
      LOG.logInfo("sipOutboundFlowCreated: regId=[" + instanceId + "],flowToken=[" + registrationId + "]");
  }
}
