/*
 * Runs one SIP INVITE dialog for either the calling side or the called side. Public calls such as
 * start, accept, reject, renegotiate and stop build and send messages. receiveRequest,
 * receiveResponse and onSendError route incoming events by message type and status class to
 * private handlers. All paths share the session state, uaMode (which side owns the open
 * transaction), the offer/answer negotiation state, an early-UPDATE state and the byePending and
 * byeSent flags. Results go back to the SessionListener, and an optional SessionTimer calls in
 * through the SessionTimerHost methods. setState(ST_ACTIVE) and setState(ST_TERMINATED) reset
 * uaMode, negotiation and pending flags, so several handlers read what they need before calling
 * it.
 */
package sip.session2;

import sip.core.SipSession;
import sip.core.StringHeader;
import sip.core.SipMessage;
import sip.core.SipMethod;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipAddress;

import sip.HeaderField;
import sip.RetryAfterHeader;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import sip.core2.TransactionUser;
import sip.core2.ProfileRegistry;
import sip.core2.UaMode;
import sip.core2.PrefValueParser;

import app.net.ConnectorException;
import app.net.ConnectorException2;
import app.net.Connector;

import mime.MimePart;
import net.oblafen.SipUri;
import net.oblafen.AudioRoute;
import app.log2.LogSink;
import logging.LoggerFactory;
import sip.errors.InvalidSyntaxException;

public class InviteDialogSession implements SessionTimer.SessionTimerHost
{
    /**
     * Turns a negotiationState value into a log label; any value other than the four negotiation
     * constants gives "<UNDEFINED>".
     */
    public static final class NegotiationStateNames
    {
        static final String describe(int stat)
        {
            String ret = "<UNDEFINED>";

            switch (stat) {
                case InviteDialogSession.NEG_IDLE:
                    ret = "NONE";
                    break;

                case InviteDialogSession.NEG_OFFER:
                    ret = "OFFER";
                    break;

                case InviteDialogSession.NEG_ANSWER:
                    ret = "ANSWER";
                    break;

                case InviteDialogSession.NEG_FAIL:
                    ret = "FAIL";
                    break;
            }

            return ret;
        }
    }

    /**
     * Turns an earlyUpdateState value into a log label; values outside the three constants give
     * "<UNDEFINED>".
     */
    public static final class EarlyUpdateStateNames
    {
        static final String describe(int stat)
        {
            String ret = "<UNDEFINED>";

            switch (stat) {
                case InviteDialogSession.EARLY_UPD_NONE:
                    ret = "INACTIVE";
                    break;

                case InviteDialogSession.EARLY_UPD_PEND_RENEGOTIATE:
                    ret = "PEND_RENEGOTIATE_UAC";
                    break;

                case InviteDialogSession.EARLY_UPD_FAIL:
                    ret = "INVALID";
                    break;

                default:
            }

            return ret;
        }
    }

    private static final LogSink logger = LoggerFactory.getLogger(InviteDialogSession.class);

    /**
     * Turns a session state into the label used in logs and exception messages; any value outside
     * ST_INVALID..ST_TERMINATED gives "<UNKNOWN>".
     */
    public static final class SessionStateNames
    {
        static final public String describe(int s)
        {
            String ret = "<UNKNOWN>";

            switch (s) {
                case InviteDialogSession.ST_INVALID:
                    ret = "INVALID";
                    break;

                case InviteDialogSession.ST_INACTIVE:
                    ret = "INACTIVE";
                    break;

                case InviteDialogSession.ST_PEND_NETWORK:
                    ret = "PEND_NETWORK";
                    break;

                case InviteDialogSession.ST_PEND_HANDSHAKE1:
                    ret = "PEND_HANDSHAKE1";
                    break;

                case InviteDialogSession.ST_PEND_HANDSHAKE2:
                    ret = "PEND_HANDSHAKE2";
                    break;

                case InviteDialogSession.ST_ACTIVE:
                    ret = "ACTIVE";
                    break;

                case InviteDialogSession.ST_PEND_REFRESH:
                    ret = "PEND_REFRESH";
                    break;

                case InviteDialogSession.ST_PEND_RENEGOTIATE:
                    ret = "PEND_RENEGOTIATE";
                    break;

                case InviteDialogSession.ST_PEND_REESTABLISH:
                    ret = "PEND_REESTABLISH";
                    break;

                case InviteDialogSession.ST_PEND_TERMINATE:
                    ret = "PEND_TEMRINATE";
                    break;

                case InviteDialogSession.ST_PEND_TERMINATE2:
                    ret = "PEND_TEMRINATE2";
                    break;

                case InviteDialogSession.ST_TERMINATED:
                    ret = "TERMINATED";
                    break;
            }

            return ret;
        }
    }

    /**
     * Upper-layer callbacks. Most outgoing dialog messages are passed to send or sendResponse just
     * before they go out, and results come back through the other methods. start() refuses to run
     * without a listener, but most handlers call it without a null check.
     */
    public interface SessionListener
    {
        /**
         * Given a received body, returns a body to reply with. handleInviteSuccess puts a non-null
         * result into the ACK, while handleAckRequest ignores the returned value.
         */
        public MimePart negotiateBody(MimePart body);

        /**
         * Read by stop() for a callee that has not answered yet; reject() turns any value below
         * 300 into 480.
         */
        public int getRejectionCode();

        /**
         * When this returns false, sendRefresh returns at once without building a request or
         * changing state.
         */
        public boolean isFlowActive();

        public void send(SipRequest req);

        public void sendResponse(SipResponse res);

        public void onFailure(InviteEvent ev);

        /**
         * The handlers here call onTermination after INVITE failures, redirects, cancels and
         * refused 422 retries, and call terminate after BYE exchanges, auto-BYEs and most
         * transaction timeouts.
         */
        public void terminate(InviteEvent ev);

        public void onUpdateRequest(SipRequest req);

        public void onInfoResponse(SipResponse res);

        public void onFinalResponse(SipResponse res);

        public void onInfoRequest(SipRequest req);

        public void onSuccess(SipResponse res);

        public void onReferResponse(SipResponse res);

        public void onAcceptedInvite(SipMessage res);

        /**
         * Gates session-timer refresh on a received re-INVITE or in-dialog UPDATE; when false the
         * timer is not touched.
         */
        public boolean canRefresh(SipRequest req);

        public void onReferRequest(SipRequest req);

        public void onEarlyDialogResponse(SipResponse res);

        public void onRequestError(int ecode, SipRequest req);

        public void onFlowClosed();

        public void onFlowCreated();

        public void onTermination(InviteEvent ev);

        public void onResponseMetadata(SipResponse res);
    }

    /**
     *  session state names
     *  state : inactive -> handshake1 -> handshake2 -> active <-> renegotiate/refresh -> terminated
     */
    public static final int ST_INVALID         = -1;
    public static final int ST_INACTIVE        = 0;
    /**
     * Only start() passes through this state, on its way to ST_PEND_HANDSHAKE1 before the INVITE
     * is sent.
     */
    public static final int ST_PEND_NETWORK    = 1;
    public static final int ST_PEND_HANDSHAKE1 = 2;
    public static final int ST_PEND_HANDSHAKE2 = 3;
    public static final int ST_ACTIVE          = 4;
    /**
     * Set by sendRefresh; ST_PEND_RENEGOTIATE below is set by renegotiate and by
     * sendUpdateWithBody on a confirmed dialog.
     */
    public static final int ST_PEND_REFRESH    = 5;
    public static final int ST_PEND_RENEGOTIATE = 6;
    public static final int ST_PEND_REESTABLISH = 7;
    public static final int ST_PEND_TERMINATE   = 8;
    public static final int ST_PEND_TERMINATE2  = 9;
    public static final int ST_TERMINATED       = 10;

    // shared random generator
    private static Random random = new Random();

    // anonymous From address
    private static final SipAddress anonymousAddress =
        new SipAddress("\"Anonymous\"", new SipUri(1, "anonymous", "anonymous.invalid", -1));

    /**
     * Next number for generateSessionId. It is read and incremented only inside that static
     * synchronized method, so ids from one class loader do not repeat until the int wraps.
     */
    private static int sessionCounter = 1;

    // ua modes
    private static final int DLG_INIT      = 0;
    /**
     * DLG_UAC marks this side as sender of the open request and DLG_UAS as its receiver. DLG_INIT
     * means no transaction is open, and setState restores it on ST_ACTIVE or ST_TERMINATED.
     */
    private static final int DLG_UAC       = 1;
    private static final int DLG_UAS       = 2;

    // negotiation states
    private static final int NEG_IDLE          = 0;
    /**
     * NEG_OFFER means an offer is waiting for its answer, and NEG_ANSWER means the last offer was
     * answered. checkOfferState treats NEG_FAIL and unknown values as a failed session.
     */
    private static final int NEG_OFFER         = 1;
    private static final int NEG_ANSWER        = 2;
    private static final int NEG_FAIL          = -1;

    // early-update states
    public static final int EARLY_UPD_NONE              = 0;
    /**
     * Set by renegotiate() when called in ST_PEND_HANDSHAKE2. While set, UPDATE responses and send
     * errors take the early-dialog paths, which put it back to EARLY_UPD_NONE.
     */
    public static final int EARLY_UPD_PEND_RENEGOTIATE  = 1;
    public static final int EARLY_UPD_FAIL              = -1;

    // dialog context variables
    private int state                        = ST_INACTIVE;
    private int uaMode                       = DLG_INIT;
    private int negotiationState             = NEG_IDLE;
    /**
     * Set by stop() when a callee must end the dialog while a transaction is still open. The ACK
     * and UPDATE-response handlers then send the BYE, handleInviteSuccess leaves the answer out of
     * the ACK, and setState(ST_ACTIVE) clears the flag.
     */
    private boolean byePending               = false;
    private boolean prackPending             = false;
    /**
     * Read by start() to choose the From address and by addSessionHeaders for the Privacy value.
     */
    private boolean anonymous                = false;
    /**
     * Filled by parseAllowHeader from the received INVITE, re-INVITEs and responses. When false,
     * refresh and renegotiation fall back to message type 2, and sendUpdate throws.
     */
    private boolean updateAllowed            = false;
    /**
     * -1 until setRel100Option. Only values 1 and 2 add the Supported tag and enable PRACK and
     * reliable provisional handling.
     */
    private int rel100Mode                   = -1;
    /**
     * 0 means no reliable provisional response has been sent yet, so addRelHeaders picks a random
     * start value.
     */
    private long rseq                        = 0;
    private int earlyUpdateState             = EARLY_UPD_NONE;
    /**
     * Set by paths that call listener.terminate themselves. handleByeResponse checks it so the
     * listener is not told twice.
     */
    private boolean byeSent                  = false;
    /**
     * Last local offer or answer body, set by start, accept, renegotiate, handleInviteSuccess and
     * updateOffer. It is resent by sendRefresh, sendUpdate and 422 retries, and cleared by
     * terminate.
     */
    private MimePart pendingBody;

    private String id;
    private SessionListener listener;
    private SipAddress localUri;
    private SipAddress remoteUri;
    private AudioRoute requestUri;
    /**
     * Null for a caller until start(); for a callee it is the received INVITE's transaction.
     * terminate() ends it and sets it back to null.
     */
    private SipSession dialogContext;
    /**
     * Present only after startSessionTimer. Uses are null-checked, and terminate() discards it.
     */
    private SessionTimer sessionTimer;
    /**
     * For a callee, the INVITE answered by accept, reject and sendRinging. For a caller, the
     * INVITE sent by start or by a 422 retry, which sendCancel cancels.
     */
    private SipRequest receivedInvite;
    /**
     * Guards the read-and-change of negotiation state in handleUpdateRequestOnDialog, renegotiate
     * and updateOffer. The negotiation getter and setter synchronize on this instance instead.
     */
    private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    /**
     * Supplies the dialog profile, INVITE creation, the message-factory header value and timer
     * scheduling, and receives removeSession on terminate.
     */
    private InviteHandler sessionFactory;

    /**
     * Chosen once by createResolver; adjustExpiry delegates to it.
     */
    private TimeShift resolver;

    /**
     * UAC dialog constructor
     */
    protected InviteDialogSession(SipAddress from, SipAddress to, AudioRoute uri, boolean isAnonymous,
            InviteHandler sctx) {
        // Caller side: no dialog context exists until start() creates the INVITE, and
        // updateAllowed stays false until a response's header is parsed.
        this.resolver = createResolver();
        this.id = generateSessionId();
        localUri = from;
        remoteUri = to;
        requestUri = uri;
        dialogContext = null;
        sessionFactory = sctx;
        byePending = false;
        prackPending = false;
        anonymous = isAnonymous;

        logger.logInfo("constructing inviting session");
        setUaMode(DLG_UAC);
        setNegotiationState(NEG_IDLE);
        setState(ST_INACTIVE);
    }

    /**
     * UAS dialog constructor
     */
    protected InviteDialogSession(SipRequest invite, InviteHandler sctx) {
        // Callee side: the dialog context, both addresses and the request URI come from the
        // received INVITE's transaction. The peer's header is parsed at once, so updateAllowed is
        // known before any answer.
        this.resolver = createResolver();
        this.id = generateSessionId();
        receivedInvite = invite;
        dialogContext = invite.getTransaction();
        localUri = dialogContext.getFrom();
        remoteUri = dialogContext.getTo();
        requestUri = dialogContext.getLocalUri();
        sessionFactory = sctx;
        byePending = false;
        prackPending = false;

        parseAllowHeader(invite);

        logger.logInfo("constructing invited session");
        setUaMode(DLG_UAS);
        setNegotiationState(NEG_IDLE);
        setState(ST_INACTIVE);

        // An INVITE with a non-empty body carries an offer, so negotiation starts at NEG_OFFER and
        // accept() answers it. An empty or missing body leaves NEG_IDLE, and accept() then sends
        // the offer.
        MimePart body = invite.getContentBody();

        if (body != null && 0 < body.getLength()) {
            setNegotiationState(NEG_OFFER);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // voip event handlers
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * CANCEL/xxx response handler
     */
    private void handleCancelResponse(SipResponse res) {
        // After terminate(), setState has reset uaMode to DLG_INIT, so this pair means the dialog
        // was already closed, for example by a 487 to the INVITE handled before the CANCEL's own
        // response.
        if (DLG_INIT == uaMode &&
                (state == ST_TERMINATED)
        ) {
            logger.logInfo("Dialog is already terminated. Maybe, 487/INV is processed.");
        } else {
            // Otherwise the response must follow sendCancel, which leaves uaMode at DLG_UAC and
            // sets ST_PEND_TERMINATE.
            if (DLG_UAC != uaMode) {
                throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
            }

            if (ST_PEND_TERMINATE != state) {
                throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
            }
        }

        // The CANCEL response only reaches this log. The INVITE's outcome is handled when the
        // INVITE's own final response arrives.
        if (200 <= res.getStatusCode()) {
            logger.logDebug("cancel is in-progress. res=[" + res.getStatusCode() + "/CANCEL]");
            // ignore
        }
    }

    /**
     * maps the response of an early UPDATE to the INVITE outcome
     */
    private void handleInviteResponse(SipResponse res, boolean onUpdFailed) {
        int dialogVer = getDialogProfile();
        // A usable Retry-After wins over the status code, and the listener gets an InviteEvent
        // carrying the delay. For example, a 503 with Retry-After 20 under a profile outside the
        // ncom-fmc index-above-2 rule reports 20 seconds.
        long delta = getRetryAfterDelay(res);

        if (0 <= delta) {
            notifyListener(new InviteEvent(res, delta));
        } else {
            int code = res.getStatusCode();

            // 2xx goes to onSuccess and 3xx to onFailure. 1xx responses match no branch and are
            // not reported.
            if (200 <= code && code < 300) {
                forwardSuccess(res);
            } else if (300 <= code && code < 400) {
                notifyListener(new InviteEvent(res));
            } else if (400 <= code) {
                // 408 is reported as retryable with delay 0 only for an ncom-fmc profile with
                // index above 2 when not called for a failed early UPDATE. Otherwise, as for 481,
                // the dialog ends through terminateWithBye.
                if (408 == code) {
                    if (ProfileRegistry.isNcomFmc(dialogVer) &&
                            2 < ProfileRegistry.getIndex(dialogVer) &&
                            !onUpdFailed
                    ) {
                        notifyListener(new InviteEvent(res, 0));
                    } else {
                        terminateWithBye();
                    }
                } else if (481 == code) {
                    terminateWithBye();
                } else {
                    notifyListener(new InviteEvent(res));
                }
            }
        }
    }

    /**
     * final non-2xx response to INVITE
     */
    private void handleInviteFailure(SipResponse res) {
        boolean hasCanceled = false;

        if (DLG_UAC != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        if (ST_TERMINATED == state) {
            return;
        }

        // A 487 arriving while ST_PEND_TERMINATE is reported as InviteEvent(3) rather than as the
        // response itself.
        if (ST_PEND_TERMINATE == state && 487 == res.getStatusCode()) {
            hasCanceled = true;
        }

        // terminate() runs before the listener call, so the listener already sees ST_TERMINATED
        // and the session removed from the factory.
        terminate();

        if (hasCanceled) {
            listener.onTermination(new InviteEvent(3));
        } else {
            listener.onTermination(new InviteEvent(res));
        }
    }

    /**
     * Handles final non-2xx responses to requests other than INVITE, CANCEL, BYE and UPDATE.
     * Message type 0, which receiveRequest hands to the INFO handler, goes to onInfoResponse; the
     * rest go to onFinalResponse.
     */
    private void handleOtherFinalResponse(SipResponse res) {
        if (res.getMessageType() == 0) {
            listener.onInfoResponse(res);
        } else {
            listener.onFinalResponse(res);
        }
    }

    private void handleInfoRequest(SipRequest req) {
        listener.onInfoRequest(req);
    }

    private void handleReInvite(SipRequest req)
    {
        logger.logDebug("receives Re-INVITE. state=[" + SessionStateNames.describe(state) + "], uamode=[" + UaMode.describe(uaMode) + "]");

        // Each re-INVITE refreshes updateAllowed from its header, so the peer can grant or
        // withdraw UPDATE during the dialog.
        parseAllowHeader(req);

        SipMessage res = null;

        switch (state) {
        // A re-INVITE during the initial handshake gets 500 with a random Retry-After of 0 to 9
        // seconds (nextInt(10)).
        case ST_PEND_HANDSHAKE1:
        case ST_PEND_HANDSHAKE2:
            try {
                res = req.createResponse(500);
                res.setHeaderByName("Retry-After", "" + random.nextInt(10));
                res.send();
            } catch (Exception e) {
                logger.logError("failed to send 500 response to Re-INVITE", e);
            }

            break;

        // In a confirmed dialog the peer becomes the requester: uaMode goes to DLG_UAS and
        // negotiation to NEG_OFFER even without a body. The state stays ST_ACTIVE, and no response
        // is sent from here.
        case ST_ACTIVE:
            setUaMode(DLG_UAS);
            setNegotiationState(NEG_OFFER);

            // The timer is refreshed only if the listener allows it and the timer accepts the
            // request's values; only then is start() called on it.
            if (listener.canRefresh(req))
            {
                if (null != sessionTimer &&
                    true == sessionTimer.onRefreshRequest(req)
                ) {
                    logger.logInfo("doInviteRequest: refresh session timer");
                    sessionTimer.start();
                }
            }
            else
            {
                logger.logDebug("doInviteRequest: skip to refresh session timer");
            }

            break;

        // While our own refresh, renegotiation or re-establishment is open, a crossing re-INVITE
        // is answered with 491.
        case ST_PEND_REFRESH:
        case ST_PEND_RENEGOTIATE:
        case ST_PEND_REESTABLISH:
            try {
                res = req.createResponse(491);
                res.send();
            } catch (Exception e) {
                logger.logError("failed to send 491 response to Re-INVITE", e);
            }

            break;

        // Once termination has begun, a re-INVITE gets 481.
        case ST_PEND_TERMINATE:
        case ST_TERMINATED:
            try {
                res = req.createResponse(481);
                res.send();
            } catch (Exception e) {
                logger.logError("failed to send 481 response to Re-INVITE", e);
            }

            break;

        // ST_INVALID, ST_INACTIVE and ST_PEND_NETWORK are treated as a caller error and throw.
        default:
            throw new IllegalStateException("unexpected Re-INVITE. state=[" + SessionStateNames.describe(state) + "]");
        }
    }

    private void handleReferRequest(SipRequest req) {
        listener.onReferRequest(req);
    }

    /**
     * session auto-terminate
     */
    private void sendAutoBye(int ev) {
        // sendBye() throws unless the state is ST_ACTIVE, so the state is forced there first,
        // which also resets uaMode, negotiation and flags if the state changes. byeSent is set
        // before sending so the later BYE response does not notify the listener again.
        try {
            setState(ST_ACTIVE);
            byeSent = true;
            sendBye();
            listener.terminate(new InviteEvent(2, ev));
        } catch (IOException e) {
            logger.logError("failed to send auto-BYE", e);
            terminate();
            listener.terminate(new InviteEvent(2, ev));
        }
    }

    /**
     * PRACK request handler
     */
    private void handlePrackRequest(SipRequest prackRequest) {
        // PRACKs are valid only while this side answers the INVITE. The 200 is sent at once, and a
        // send failure is only logged with the state unchanged.
        if (DLG_UAS != uaMode) {
            throw new IllegalStateException("doPrackRequest: unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        SipMessage res;

        try {
            res = prackRequest.createResponse(200);
            res.send();
        } catch (IOException e) {
            logger.logError("Failed to send 200/PRACK response", e);
        }
    }

    /**
     * ends the dialog; a UAS sends BYE first
     */
    private void terminateWithBye() {
        try {
            // isUas is read before setState(ST_ACTIVE), because that call can reset uaMode to
            // DLG_INIT and the check would then never see the callee.
            boolean isUas = (DLG_UAS == uaMode);

            // sendBye() requires ST_ACTIVE, so the state is forced there even when the dialog is
            // still early.
            setState(ST_ACTIVE);

            if (isUas) {
                byeSent = true;
                sendBye();
            }

            // A caller only notifies the listener here; no BYE is sent and the session is not
            // terminated by this method.
            listener.terminate(new InviteEvent(2));
        } catch (IOException e) {
            logger.logError("failed to send auto-BYE", e);
            terminate();
            listener.terminate(new InviteEvent(2));
        }
    }

    private void handleByeRequest(SipRequest req)
    {
        SipResponse res = null;
        int ecode = 481;

        // A BYE gets 200 when the dialog context reports state 1 or the session is ACTIVE or has a
        // refresh, renegotiation or re-establishment open. Otherwise it gets 481; for example,
        // ST_PEND_HANDSHAKE1 with any other context state gets 481.
        if (1 == dialogContext.getState() ||
                ST_ACTIVE == state ||
                ST_PEND_REFRESH == state ||
                ST_PEND_RENEGOTIATE == state ||
                ST_PEND_REESTABLISH == state
        ) {
            ecode = 200;
        }

        /* stop session timer */
        if ( null != sessionTimer )
        {
            sessionTimer.stop();
        }

        InviteEvent ev;

        try
        {
            // The listener sees the response before it is sent. uaMode and ST_PEND_TERMINATE are
            // set first, and the finally block ends the session whether or not sending worked.
            res = req.createResponse(ecode);
            listener.sendResponse(res);
            setUaMode(DLG_UAS);
            setState(ST_PEND_TERMINATE);
            res.send();
        }
        catch (IOException e)
        {
            logger.logError("failed to send " + ecode + " response to BYE", e);
        }
        finally
        {
            // When stop() had already asked to end the dialog (byePending), the event is
            // InviteEvent(3); otherwise it is InviteEvent(2). setState(ST_PEND_TERMINATE) does not
            // clear that flag.
            if (true == byePending)
            {
                ev = new InviteEvent(3);
            }
            else
            {
                ev = new InviteEvent(2);
            }

            terminate();
            listener.terminate(ev);
        }
    }

    /**
     * BYE response handler
     */
    private void handleByeResponse(SipResponse res) {
        // Only a BYE sent through sendBye() is expected here, which leaves uaMode at DLG_UAC and
        // the state at ST_PEND_TERMINATE.
        if (DLG_UAC != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        if (ST_PEND_TERMINATE != state) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        logger.logDebug("bye done");
        terminate();
        // Paths that set byeSent (auto-BYE, no ACK, early end as callee) already called
        // listener.terminate. The listener is told here only for other BYEs, such as those from
        // stop().
        if (!byeSent) {
            listener.terminate(new InviteEvent(2));
        }
    }

    private void handleUpdateRequest(SipRequest req)
    {
        switch (state)
        {
        // In a confirmed dialog, including while our own request is open, the UPDATE goes through
        // handleUpdateRequestOnDialog.
        case ST_ACTIVE:
        case ST_PEND_REFRESH:
        case ST_PEND_RENEGOTIATE:
        case ST_PEND_REESTABLISH:
            handleUpdateRequestOnDialog(req);
            break;

        // In an early dialog, an UPDATE with a body moves negotiation. From NEG_IDLE it becomes
        // the outstanding offer, and with NEG_ANSWER it is logged as a target refresh.
        case ST_PEND_HANDSHAKE1:
        case ST_PEND_HANDSHAKE2:
            {
                MimePart body = req.getContentBody();

                if (null != body &&
                    0 < body.getLength()
                ) {
                    switch (getNegotiationState())
                    {
                    case NEG_IDLE:
                        logger.logNotice("TODO - lazy negotiation is required");
                        setNegotiationState(NEG_OFFER);
                        break;

                    // An offer is already open, so the new one collides. As callee it gets 500
                    // with a 0-9 second Retry-After, as caller it gets 491, and the listener never
                    // sees it. With uaMode DLG_INIT no case matches and the request is passed on.
                    case NEG_OFFER:
                        switch (uaMode)
                        {
                        case DLG_UAS:
                            logger.logInfo("got unexpected UPDATE request with offer");
                            try {
                                SipMessage res = req.createResponse(500);
                                res.setHeaderByName("Retry-After", "" + random.nextInt(10));
                                res.send();
                            } catch (Exception e) {
                                logger.logError("failed to send 500 response to UPDATE", e);
                            }
                            return;

                        case DLG_UAC:
                            logger.logInfo("got unexpected UPDATE request with offer");
                            try {
                                SipMessage res = req.createResponse(491);
                                res.send();
                            } catch (Exception e) {
                                logger.logError("failed to send 491 response to UPDATE", e);
                            }
                            return;
                        }
                        break;

                    case NEG_ANSWER:
                        logger.logDebug("got target refresh request");
                        break;

                    default:
                        logger.logNotice("unexpected negotiation state. state=[" + NegotiationStateNames.describe(getNegotiationState()) +
                                "]");
                        break;
                    }
                }

                // Every early UPDATE that was not refused, with or without a body, reaches the
                // listener.
                listener.onUpdateRequest(req);
            }

            break;

        // An UPDATE in any other state, for example ST_INACTIVE or ST_PEND_TERMINATE, gets 481.
        default:
            try {
                SipMessage res = req.createResponse(481);
                res.send();
            } catch (Exception e) {
                logger.logError("failed to send 481 response to UPDATE", e);
            }

            break;
        }
    }

    private void handleUpdateRequestOnDialog(SipRequest req)
    {
        MimePart body = req.getContentBody();

        if (null != body &&
            0 < body.getLength()
        ) {
            String logPrefix = "doUpdateRequestOnDialog: ";
            // negoState starts at NEG_FAIL, so it equals NEG_OFFER only when the locked read found
            // an offer already open.
            int negoState = NEG_FAIL;

            try {
                // The read and change happen under the write lock, so they cannot interleave with
                // renegotiate() or updateOffer(). negoState keeps the value read before any
                // change: NEG_IDLE or NEG_ANSWER become NEG_OFFER, while a stored NEG_OFFER means
                // two offers crossed.
                stateLock.writeLock().lock();
                negoState = getNegotiationState();

                if ((NEG_ANSWER == negoState) ||
                    (NEG_IDLE == negoState)
                ) {
                    setNegotiationState(NEG_OFFER);
                } else {
                    logger.logInfo(
                        logPrefix + "another negotiation is on-going"
                    );
                }
            } finally {
                stateLock.writeLock().unlock();
            }

            // Crossing offers: as caller the request gets 491, as callee 500 with Retry-After, and
            // with DLG_INIT nothing is sent. In every case the method returns without touching the
            // session timer.
            if (NEG_OFFER == negoState) {
                switch (uaMode) {
                case DLG_UAC:
                    sendUpdate491(req);
                    break;
                case DLG_UAS:
                    sendServerErrorResponse(req);
                    break;
                default:
                    break;
                }

                return;
            }
        }

        // Bodiless UPDATEs and accepted offers reach this point. The timer is refreshed only with
        // listener consent and when it accepts the request.
        if (listener.canRefresh(req)) {
            if (null != sessionTimer && true == sessionTimer.onRefreshRequest(req)) {
                logger.logInfo("doUpdateRequest: refresh session timer");
                sessionTimer.start();
            }
        } else {
            logger.logDebug("doUpdateRequest: skip to refresh session timer");
        }
    }

    private void handleUpdateResponse(SipResponse res) throws IOException {
            // A BYE requested by stop() while the UPDATE was open is sent now, whatever the status
            // code, even for a 1xx. The state is forced to ST_ACTIVE first because sendBye()
            // requires it.
            if ( true == byePending )
            {
                setState(ST_ACTIVE);

                try
                {
                    sendBye();
                }
                catch ( Exception e )
                {
                    logger.logError("failed to send BYE on receiving UPDATE response", e);
                    terminate();
                    listener.terminate(new InviteEvent(2));
                }
            }
            else if ( EARLY_UPD_PEND_RENEGOTIATE == getEarlyUpdateState() )
            {
                handleInviteResponse( res, true );

                if ( 200 <= res.getStatusCode() ) {
                    setEarlyUpdateState( EARLY_UPD_NONE );
                }
            }
            else if ((ST_INACTIVE == getState()) ||
                     (ST_PEND_HANDSHAKE2 == getState()) ||
                     (ST_PEND_HANDSHAKE1 == getState())
            ) {
                handleInviteResponse( res, false );
            }
            else
            {
                    // In a confirmed dialog only final responses matter. The renegotiate or
                    // refresh handler may consume the response; otherwise the dialog returns to
                    // ST_ACTIVE, and a response with content goes to onFinalResponse.
                    if ( 200 <= res.getStatusCode() )
                    {
                        boolean isSkipped = false;

                        if (ST_PEND_RENEGOTIATE == getState()) {
                            if (handleRenegotiateResponse(res)) {
                                isSkipped = true;
                            }
                        } else {
                            if (handleRefreshResponse(res)) {
                                isSkipped = true;
                            }
                        }

                        if (isSkipped) {
                            logger.logInfo("skip response process. res=[" + res + "]");
                            return;
                        }

                        setState(ST_ACTIVE);

                        if ( 0 < res.getContentLength() ) {
                            listener.onFinalResponse( res );
                        }
                    }
                    else
                    {
                        logger.logInfo("skip provisional response. res=[" + res + "]");
                    }
            }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // session upper event handlers
    //////////////////////////////////////////////////////////////////////////////////////////

    private void forwardSuccess(SipResponse res) {
        // Both helpers do nothing without a listener. notifyListener reports through onFailure
        // even for retryable events that carry a delay.
        if (null != listener) {
            listener.onSuccess(res);
        }
    }

    private void notifyListener(InviteEvent ev) {
        if (null != listener) {
            listener.onFailure(ev);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // utilities
    //////////////////////////////////////////////////////////////////////////////////////////

    private void addSessionHeaders(SipRequest req)
    {
        // Used for requests of message type 2. It adds the Supported tag when rel100Mode is 1 or
        // 2, always sets Privacy ("id" when anonymous, else "none"), then lets the session timer
        // add its headers.
        if ( 2 == rel100Mode ||
            1 == rel100Mode
        ) {
            req.addParsedHeader( "Supported", "100rel" );
        }

        req.setHeaderByName("Privacy", anonymous ? "id" : "none");

        if (null != sessionTimer)
        {
            sessionTimer.applyRequest(req);
        }
    }

    /**
     * Applied to the 200 built by accept(), so session-timer headers go into the answer.
     */
    private void decorateResponse( SipResponse res ) {
        if ( null != sessionTimer )
        {
            sessionTimer.onResponse(res);
        }
    }

    private void addRelHeaders(SipResponse res) {
        if ( 2 == rel100Mode ||
            1 == rel100Mode
        ) {
            res.addParsedHeader( "Supported", "100rel" );
        }

        // When the response must be reliable, Require is added and RSeq advances by one. The first
        // value is random: nextLong() >>> 33 keeps 31 bits, so a session starts between 1 and
        // 2^31. For example, a draw of 999 gives RSeq 1000, and the next reliable response gets
        // 1001.
        if ( requiresPrack( res ) )
        {
            res.addParsedHeader( "Require", "100rel" );
            rseq = ((0 == rseq) ? (random.nextLong() >>> 33) : rseq) + 1;
            res.setHeaderByName("RSeq", "" + rseq);
        }
    }

    /**
     * Used for requests of message type 10: only session-timer headers, with no Supported or
     * Privacy.
     */
    private void addTimerHeaders(SipRequest req)
    {
        if ( null != sessionTimer )
        {
            sessionTimer.applyRequest(req);
        }
    }

    /**
     * Synchronized on this instance, like setNegotiationState and checkOfferState, so every thread
     * reads the latest value.
     */
    private synchronized int getNegotiationState() {
        return negotiationState;
    }

    /**
     * Retry-After delay in seconds if the response allows a retry, else -1
     */
    private long getRetryAfterDelay(SipResponse res) {
        RetryAfterHeader retryAfterHeader;
        long delta;
        int code;
        int dialogVer;

        // Header code 65605 is read as a RetryAfterHeader. No header, or a negative delta, means
        // the response offers no retry.
        retryAfterHeader = (RetryAfterHeader) res.getFirstHeader(65605);

        if (null == retryAfterHeader) {
            return -1;
        }

        delta = retryAfterHeader.getDeltaSeconds();

        if (0 > delta) {
            return -1;
        }

        code = res.getStatusCode();
        dialogVer = getDialogProfile();

        // ncom-fmc profiles with index above 2 accept any status except 481, and all other
        // profiles accept only the listed codes. For example, a 408 with Retry-After 5 returns 5
        // for an ncom-fmc index-3 profile and -1 otherwise, while a 486 with Retry-After 10
        // returns 10 on either branch.
        if (ProfileRegistry.isNcomFmc(dialogVer) &&
                2 < ProfileRegistry.getIndex(dialogVer)
        ) {
            /*
             * server-retryability
             */
            if (481 == code) {
                return -1;
            }
        } else {
            /*
             * only the following responses indicates retryability
             */

            if (404 != code &&
                    413 != code &&
                    480 != code &&
                    486 != code &&
                    500 != code &&
                    503 != code &&
                    600 != code &&
                    603 != code) {
                return -1;
            }
        }

        return delta;
    }

    /**
     * Not cached here: each decision asks the factory again.
     */
    private int getDialogProfile() {
        return sessionFactory.getSupportedVersion();
    }

    /**
     * Nothing is needed unless rel100Mode is 1 or 2. ncom-fmc profiles look at one header, other
     * profiles at either of two.
     */
    private boolean requiresPrack( SipResponse res )
    {
        if ( 2 != rel100Mode &&
            1 != rel100Mode
        ) {
            return false;
        }

        // Only addRelHeaders calls this, and only sendRinging calls addRelHeaders, so this decides
        // whether a callee's 180 is sent reliably.
        if ( ProfileRegistry.isNcomFmc( getDialogProfile() ) ) {
            return res.hasOptionTag( 201457730, "100rel" );
        } else {
            return
                res.hasOptionTag( 235012178, "100rel" ) ||
                res.hasOptionTag( 201457730, "100rel" );
        }
    }

    private boolean isRefreshRetryable( SipMessage ev ) {
        // True only for a message of type 10 while ST_PEND_REFRESH. It gates the server-retryable
        // 408 and the timeout retry in onSendError.
        if (10 == ev.getMessageType()) {
            if (ST_PEND_REFRESH == state) {
                return true;
            }
        }

        return false;
    }

    private synchronized void checkOfferState( int stat )
    {
        // Refuses a second offer while one is open, and refuses any request once negotiation is
        // NEG_FAIL or unknown. renegotiate() calls it under the lock before building the request,
        // so an exception leaves no request behind.
        switch ( getNegotiationState() )
        {
        case NEG_IDLE:
            break;

        case NEG_OFFER:
            if ( NEG_OFFER == stat )
            {
                throw new IllegalStateException( "failed to change offer state : no answer" );
            }
            break;

        case NEG_ANSWER:
            break;

        default:
            throw new IllegalStateException( "session failed" );
        }
    }

    /**
     * checks whether the peer allows UPDATE
     */
    private void parseAllowHeader( SipMessage ev ) {
        // Reset to false first, so a message with no header or a malformed one withdraws UPDATE
        // permission. Only a method set containing code 10 grants it.
        updateAllowed = false;

        try {
            HeaderField field = ev.getHeader(201457671);
            if (field != null) {
                if (field.getMethodSet().containsCode(10)) {
                    updateAllowed = true;
                }
            }
        } catch (InvalidSyntaxException e) {
            logger.logError("failed to parse ALLOW header", e);
        }

        logger.logDebug("UPDATE allowed=[" + updateAllowed + "]");
    }

    private static synchronized String generateSessionId() {
        // Zero-padded to at least four digits: counter 7 gives "isession-0007" and 12345 gives
        // "isession-12345". The id backs equals and hashCode.
        String ret = String.format("isession-%04d", sessionCounter);
        sessionCounter++;

        return ret;
    }

    private static TimeShift createResolver() {
        TimeShift shifter = null;

        try {
            // Instantiated by reflection. Any failure is logged and UnsetTimeShift is used
            // instead, so the result is never null.
            shifter = (TimeShift)MinusTenShift.class.getDeclaredConstructor().newInstance();
            logger.logInfo("load resolver class");
        } catch (Exception e) {
            logger.logCritical("failed to load resolver class. use default resolver.", e);
        }

        if (shifter == null) {
            shifter = new UnsetTimeShift();
        }

        return shifter;
    }

    private void sendBye() throws IOException {
        // Callers must put the session in ST_ACTIVE first, and several do so with
        // setState(ST_ACTIVE) just before the call.
        if (state != ST_ACTIVE) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        // The session timer is stopped before the BYE, so no refresh is sent on a closing dialog.
        if (null != sessionTimer) {
            sessionTimer.stop();
        }

        SipRequest bye;

        // The listener sees the BYE first. DLG_UAC and ST_PEND_TERMINATE are set before sending,
        // which is what handleByeResponse checks for.
        bye = dialogContext.createRequest(5);
        listener.send(bye);
        setUaMode(DLG_UAC);
        setState(ST_PEND_TERMINATE);
        bye.send();
    }

    /**
     * 1xx response to INVITE
     */
    private void handleProvisionalResponse(SipResponse res) {
        boolean requiresPrack = false;
        boolean requires100Rel = false;
        SipRequest prackReq;


        if (DLG_UAC != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        // A 1xx is accepted during the initial handshake and while a refresh, renegotiation or
        // re-establishment is open; other states throw.
        if (ST_PEND_HANDSHAKE1 != state &&
                ST_PEND_HANDSHAKE2 != state &&
                ST_PEND_REFRESH != state &&
                ST_PEND_RENEGOTIATE != state &&
                ST_PEND_REESTABLISH != state
        ) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        // Each 1xx refreshes updateAllowed from the peer's header.
        parseAllowHeader(res);

        // A PRACK is sent only if rel100Mode is 1 or 2 and the response carries the 100rel tag
        // under either header code. Unlike requiresPrack, both codes are checked here under every
        // profile. Failures to build or send it are logged and processing continues.
        if (2 == rel100Mode ||
                1 == rel100Mode) {
            requires100Rel = true;
        }

        if (res.hasOptionTag(235012178, "100rel") || res.hasOptionTag(201457730, "100rel")) {
            requiresPrack = true;
        }

        if (requires100Rel && requiresPrack) {
            try {
                prackReq = res.createPrack();
                prackReq.send();
            } catch (StringHeader e) {
                logger.logError("Failed to create PRACK request", e);
            } catch (IOException e) {
                logger.logError("Failed to send PRACK request", e);
            }
        }

        // Only the first 1xx of the handshake (ST_PEND_HANDSHAKE1) can change negotiation: a body
        // with NEG_IDLE becomes an offer, and with NEG_OFFER it answers ours. Later 1xx in
        // ST_PEND_HANDSHAKE2 just reach the listener, and in refresh states nothing more happens.
        if ((ST_PEND_HANDSHAKE1 == state) || (ST_PEND_HANDSHAKE2 == state)
        ) {
            if (ST_PEND_HANDSHAKE1 == state) {
                logger.logDebug("entering early dialog");

                MimePart body = res.getContentBody();

                if (null != body &&
                        0 < body.getLength()
                ) {
                    switch (getNegotiationState()) {
                        case NEG_IDLE:
                            logger.logDebug("receiving offer for lazy negotiation");
                            setNegotiationState(NEG_OFFER);
                            break;

                        case NEG_OFFER:
                            logger.logDebug("receiving answer for early dialog");
                            setNegotiationState(NEG_ANSWER);
                            break;

                        default:
                            logger.logNotice(
                                    "unexpected negotiation state. state=[" + NegotiationStateNames.describe(getNegotiationState()) +
                                            "]"
                            );
                            break;
                    }
                }
            }

            setState(ST_PEND_HANDSHAKE2);
            listener.onEarlyDialogResponse(res);
        }
    }

    private void sendCancel() throws IOException
    {
        SipRequest cancel;

        // A caller's receivedInvite is the INVITE from start() or the latest 422 retry. Without it
        // nothing is sent and the state is unchanged.
        if (null == receivedInvite)
        {
            logger.logNotice("failed to create CANCEL because of no INVITE request.");
            return;
        }

        // uaMode stays DLG_UAC, which together with ST_PEND_TERMINATE is what handleCancelResponse
        // expects. The INVITE's own final response then reaches handleInviteFailure or, for a 2xx,
        // the race branch of handleInviteSuccess.
        cancel = receivedInvite.createCancel();
        listener.send(cancel);
        setState(ST_PEND_TERMINATE);
        cancel.send();
    }

    /**
     * Provisional responses to requests other than INVITE, CANCEL, BYE and UPDATE are dropped.
     */
    private void ignoreProvisional(SipResponse res) {
    }

    /**
     * 2xx response to INVITE
     */
    private void handleInviteSuccess(SipResponse res) throws IOException {
        // A 2xx is still acknowledged before throwing, both for a non-caller side and, below, for
        // an unexpected state. If that ACK fails, the session is terminated before the exception.
        if (DLG_UAC != uaMode) {
            try {
                res.createAck().send();
            } catch (Exception e) {
                logger.logError("failed to send ACK", e);
                terminate();
            }

            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        int prevState;

        parseAllowHeader(res);

        // ST_PEND_TERMINATE is accepted because a 2xx can arrive after CANCEL was sent; it is
        // answered below with ACK and then BYE.
        switch (state) {
            case ST_PEND_HANDSHAKE1:
            case ST_PEND_HANDSHAKE2:
            case ST_PEND_REFRESH:
            case ST_PEND_RENEGOTIATE:
            case ST_PEND_REESTABLISH:
            case ST_PEND_TERMINATE:
                // permissive acceptable state
                break;

            default:
                try {
                    res.createAck().send();
                } catch (Exception e) {
                    logger.logError("failed to send ACK", e);
                    terminate();
                }

                throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        // 2xx processing
        MimePart body = res.getContentBody();
        MimePart ansBody = null;
        SipRequest ack;

        if (null != body &&
                0 < body.getLength()
        ) {
            // NEG_IDLE means our INVITE had no offer, so the listener builds an answer for the
            // ACK. NEG_OFFER means this body is the answer. NEG_ANSWER means the answer already
            // came in a 1xx, and this copy is ignored.
            switch (getNegotiationState()) {
                case NEG_IDLE:
                    logger.logDebug("lazy negotiation is required");
                    ansBody = listener.negotiateBody(body);
                    setNegotiationState(NEG_OFFER);
                    break;

                case NEG_OFFER:
                    logger.logInfo("got negotiation answer");
                    setNegotiationState(NEG_ANSWER);
                    break;

                case NEG_ANSWER:
                    logger.logDebug(
                            "got negotiation answer (ignoring). this answer must be the same with SDP for early dialog"
                    );
                    break;

                default:
                    logger.logNotice(
                            "unexpected negotiation state. state=[" + NegotiationStateNames.describe(getNegotiationState()) + "]"
                    );
                    break;
            }
        } else {
            logger.logNotice("2xx/INVITE does not have content body");
        }

        ack = res.createAck();

        // When byePending is set, the answer is left out and the listener is not shown the ACK,
        // but the ACK is still sent to complete the INVITE.
        if (false == byePending) {
            if (null != ansBody) {
                logger.logDebug("adding body to ACK");
                ack.setContentBody(ansBody);
                setNegotiationState(NEG_ANSWER);

                // save for session-expire-timer
                pendingBody = ansBody;
            }

            listener.send(ack);
        }

        ack.send();

        //
        // send BYE or propagate
        //
        prevState = state;
        // prevState is kept because setState(ST_ACTIVE) can also reset uaMode, negotiation and
        // flags. The earlier state decides between the CANCEL race, onAcceptedInvite for the first
        // handshake and onFinalResponse for a refresh or renegotiation.
        setState(ST_ACTIVE);

        // The 2xx crossed our CANCEL, so the just-confirmed dialog is closed with BYE and the
        // listener is not told here. With byeSent unset, the BYE's response can notify it later.
        if (ST_PEND_TERMINATE == prevState) {
            logger.logDebug("found race condition between sending CANCEL and 2xx/INVITE");
            try {
                logger.logInfo("send BYE for race condition");
                sendBye();
            } catch (Exception e) {
                logger.logError("failed to send BYE for race condition", e);
                terminate();
            }

            return;
        }

        if (byePending) {
            try {
                sendBye();
            } catch (Exception e) {
                logger.logError("failed to send BYE on receiving INVITE response", e);
                terminate();

                if ((ST_PEND_HANDSHAKE1 == prevState) || (ST_PEND_HANDSHAKE2 == prevState)) {
                    listener.onTermination(new InviteEvent(3));
                } else {
                    listener.terminate(new InviteEvent(2));
                }
            }
        } else {
            // onAcceptedInvite for a 2xx that ended the initial handshake, onFinalResponse for a
            // 2xx to a refresh or renegotiation.
            if ((ST_PEND_HANDSHAKE1 == prevState) || (ST_PEND_HANDSHAKE2 == prevState)) {
                listener.onAcceptedInvite(res);
            } else {
                listener.onFinalResponse(res);
            }
        }
    }

    /**
     * Sends 500 with a random 0-9 second Retry-After; used for crossing offers when this side is
     * the callee. Send failures are only logged.
     */
    private void sendServerErrorResponse( SipRequest req )
    {
        try {
            SipMessage res = req.createResponse(500);
            res.setHeaderByName("Retry-After", "" + random.nextInt(10));
            res.send();
        } catch ( Exception e ) {
            logger.logError( "failed to send 500 response,request=[" + req + "]", e );
        }
    }

    /**
     * 2xx response to a request other than INVITE, CANCEL, BYE and UPDATE
     */
    private void handleServerErrorResponse(SipResponse res) {
        // Message type 0 goes to onInfoResponse, REFER responses to onReferResponse, and the rest
        // to onFinalResponse.
        if (res.getMessageType() == 0) {
            listener.onInfoResponse(res);
        } else {
            if (res.isRefer()) {
                listener.onReferResponse(res);
            } else {
                listener.onFinalResponse(res);
            }
        }
    }

    /**
     * 3xx response to INVITE
     */
    private void handleRedirect(SipResponse res) {
        if (DLG_UAC != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        if (ST_PEND_HANDSHAKE1 != state &&
                ST_PEND_HANDSHAKE2 != state &&
                ST_PEND_REFRESH != state &&
                ST_PEND_RENEGOTIATE != state &&
                ST_PEND_REESTABLISH != state
        ) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        // A 3xx ends the session: terminate runs first, then onTermination receives the response.
        terminate();
        listener.onTermination(new InviteEvent(res));
    }

    /**
     * Used for crossing offers when this side is the caller; send failures are only logged.
     */
    private void sendUpdate491(SipRequest req)
    {
        try {
            SipMessage res = req.createResponse(491);
            res.send();
        } catch ( Exception e )
        {
            logger.logError( "failed to send 491 response,request=[" + req + "]", e );
        }
    }

    /**
     * 3xx responses to requests other than INVITE, CANCEL, BYE and UPDATE are dropped.
     */
    private void ignoreRedirect(SipResponse res) {
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // state setter
    //////////////////////////////////////////////////////////////////////////////////////////

    private void setEarlyUpdateState( int val )
    {
        // Only logs and stores the value; unlike setState it changes no other field.
        if ( earlyUpdateState != val )
        {
            logger.logInfo("earlyUpdateState=[" + EarlyUpdateStateNames.describe(earlyUpdateState) + "]->[" + EarlyUpdateStateNames.describe(val) + "]");
            earlyUpdateState = val;
        }
        else
        {
            logger.logInfo("earlyUpdateState not updated; [" + EarlyUpdateStateNames.describe(earlyUpdateState) + "]");
        }

        logger.logInfo("uamode=[" + UaMode.describe(uaMode) + "],nego=[" + NegotiationStateNames.describe(getNegotiationState()) + "]");
    }

    /**
     * 422 response: retry with adjusted session timer or terminate
     */
    private void handle422Response( SipResponse res )
        throws IOException
    {
        // The timer decides whether the 422 can be retried. If so, a new request of the same
        // message type is built from the dialog context and sent after the listener sees it.
        if (null != sessionTimer &&
            true == sessionTimer.onUnprocessable(res)
        ) {
            int  errtype = res.getMessageType();
            SipRequest req = dialogContext.createRequest(errtype);

            if ( 2 == errtype )
            {
                // The retry reuses the last offer kept in pendingBody. receivedInvite is replaced
                // below, so a later CANCEL or a further 422 uses the latest INVITE.
                MimePart body = pendingBody;

                addSessionHeaders(req);

                if ( null != body )
                {
                    req.setContentBody(body);
                }
            }
            else if ( 10 == errtype )
            {
                // A type-10 retry carries only timer headers and no body.
                addTimerHeaders(req);
            }
            else
            {
                // Any other request type is still sent again, just without extra headers or body.
                logger.logNotice("unexpected 422 response. res=[" + res + "]");
            }

            listener.send(req);

            if ( 2 == errtype )
            {
                receivedInvite = req;
            }

            req.send();
        }
        else
        {
            // When the timer refuses the 422 or is absent, the 422 ends the session.
            terminate();
            listener.onTermination(new InviteEvent(res));
        }
    }

    private void handleAckRequest( SipRequest req )
    {
        int prevState = state;

        // A repeated ACK after the dialog is confirmed is ignored before any other check.
        if ( ST_ACTIVE == prevState)
        {
            logger.logDebug("doAckRequest: invite session is already active. ignore incoming ACK.");
            return;
        }

        if (DLG_UAS != uaMode)
        {
            throw new IllegalStateException("doAckRequest: unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        // An ACK is accepted after our 200 (ST_PEND_HANDSHAKE2) and while a refresh, renegotiation
        // or re-establishment is open.
        if ((ST_PEND_HANDSHAKE2 != prevState) &&
            (ST_PEND_REFRESH != prevState) &&
            (ST_PEND_RENEGOTIATE != prevState) &&
            (ST_PEND_REESTABLISH != prevState)
        ) {
            throw new IllegalStateException("doAckRequest: unexpected state. state=[" + SessionStateNames.describe(state) + "]");
        }

        // A stop() during the handshake deferred the BYE until this ACK, so it is sent now. If
        // sending fails, an ACK to the initial 200 reports onTermination(3), and any other ACK
        // reports terminate(2).
        if ( true == byePending )
        {
            setState(ST_ACTIVE);

            try
            {
                sendBye();
            }
            catch ( Exception e )
            {
                logger.logError("failed to send BYE on receiving ACK", e);
                terminate();

                if (ST_PEND_HANDSHAKE2 == prevState) {
                    listener.onTermination(new InviteEvent(3));
                } else {
                    listener.terminate(new InviteEvent(2));
                }
            }
        }
        else
        {
            // A body in the ACK answers the offer in our 200; the listener's return value is not
            // used.
            MimePart body = req.getContentBody();

            if ( null != body &&
                0 < body.getLength()
            ) {
                listener.negotiateBody(body);
            }

            // notifyFlag is computed from the state before setState changes it. Only the ACK that
            // completes the initial handshake with prackPending false leads to onAcceptedInvite.
            setUaMode(DLG_INIT);

            //
            // state update
            //
            boolean notifyFlag = (ST_PEND_HANDSHAKE2 == state && prackPending == false);

            setState(ST_ACTIVE);

            // The session timer starts once the dialog is confirmed.
            if (null != sessionTimer) {
                sessionTimer.start();
            }

            if (notifyFlag) {
                listener.onAcceptedInvite(req);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // state setter
    //////////////////////////////////////////////////////////////////////////////////////////

    private synchronized void setNegotiationState( int val )
    {
        // The transition is logged at info level, but only when debug logging is enabled.
        if ( logger.isDebugEnabled() ) {
            logger.logInfo("negotiation state=[" + NegotiationStateNames.describe(negotiationState) + "]->[" + NegotiationStateNames.describe(val) + "]");
        }

        negotiationState = val;
    }

    private void setState(int newState)
    {
        // Side effects happen only on a real change. Entering ST_ACTIVE or ST_TERMINATED resets
        // uaMode to DLG_INIT and negotiation to NEG_IDLE, and clears byePending and prackPending.
        // For example, setState(ST_ACTIVE) on a dialog already ACTIVE leaves a true byePending in
        // place.
        if (state != newState) {
            logger.logInfo("state=[" + SessionStateNames.describe(state) + "]->[" + SessionStateNames.describe(newState) + "]");
            state = newState;

            if ((ST_ACTIVE == newState) || (ST_TERMINATED == newState)) {
                setUaMode(DLG_INIT);
                setNegotiationState(NEG_IDLE);
                byePending = false;
                prackPending = false;
            }
        } else {
            logger.logInfo("state not updated; [" + SessionStateNames.describe(state) + "]");
        }

        logger.logInfo("uamode=[" + UaMode.describe(uaMode) + "],nego=[" + NegotiationStateNames.describe(getNegotiationState()) + "]");
    }

    private void handleCancelRequest(SipRequest cancel) {
        if (DLG_UAS != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        // Up to and including ST_PEND_HANDSHAKE2, a CANCEL ends the session with InviteEvent(3);
        // in later states it is only logged. No response to the CANCEL is sent from here.
        switch (state) {
            case ST_INACTIVE:
            case ST_PEND_HANDSHAKE1:
                logger.logDebug("canceled. state=[" + SessionStateNames.describe(state) + "]");
                terminate();
                listener.onTermination(new InviteEvent(3));
                break;

            case ST_PEND_HANDSHAKE2:
                terminate();
                listener.onTermination(new InviteEvent(3));
                break;

            default:
                // ignore
                logger.logDebug("ignore cancel. state=[" + SessionStateNames.describe(state) + "]");
                return;
        }
    }

    private void setUaMode( int val )
    {
        // Only logs and stores the value; setState calls it to reset the mode.
        if ( uaMode != val )
        {
            logger.logInfo("uamode=[" + UaMode.describe(uaMode) + "]->[" + UaMode.describe(val) + "]");
            uaMode = val;
        }
        else
        {
            logger.logInfo("uamode not updated; [" + UaMode.describe(uaMode) + "]");
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // initilization entries
    //////////////////////////////////////////////////////////////////////////////////////////

    public void setListener(SessionListener listner) {
        // Must be called before start(), which throws without a listener.
        logger.logInfo("setListener; listener=[" + listner + "]");
        this.listener = listner;
    }

    public void setRel100Option( int opt )
    {
        // Only 1 and 2 enable reliable provisional handling; the value is formatted only for the
        // log.
        logger.logInfo("100rel extension param: option-tag=[" + PrefValueParser.formatValue(opt) + "]");
        rel100Mode = opt;
    }

    public void startSessionTimer( int refresher, long duration, long minSE )
    {
        // The timer is created with this session as its host, so its callbacks (sendRefresh,
        // onExpire, scheduleTask and the others) come back here.
        sessionTimer = new SessionTimer( this, refresher, duration, minSE );
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // interface
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * sends the initial INVITE (UAC)
     */
    public void start(MimePart body) throws IOException {
        // Only a fresh caller session may start: it needs DLG_UAC, ST_INACTIVE and a listener.
        if (DLG_UAC != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        if (ST_INACTIVE != state) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        if (null == listener) {
            throw new IllegalStateException("listener is not set");
        }

        logger.logInfo("start");

        if (null != dialogContext) {
            logger.logNotice("session already exists");
        }

        logger.logInfo("createRequest: uri=[" + requestUri + "], from=[" + localUri + "], to=[" + remoteUri + "]");

        SipRequest invite;

        // ncom-fmc profiles keep the real URI and only change the display name, on a clone so
        // localUri is untouched. Other profiles send the fixed anonymous address instead.
        if (anonymous) {
            if (ProfileRegistry.isNcomFmc(getDialogProfile())) {
                SipAddress from = (SipAddress) localUri.clone();
                from.setDisplayName("Anonymous");
                invite = sessionFactory.createRequest(2, requestUri, from, remoteUri);
            } else {
                invite = sessionFactory.createRequest(2, requestUri, anonymousAddress, remoteUri);
            }
        } else {
            invite = sessionFactory.createRequest(2, requestUri, localUri, remoteUri);
        }

        // The INVITE's transaction becomes the dialog context, and the INVITE is kept as
        // receivedInvite for sendCancel.
        dialogContext = invite.getTransaction();
        receivedInvite = invite;
        addSessionHeaders(invite);

        if (null != body) {
            invite.setContentBody(body);
        }

        listener.send(invite);
        // The state passes through ST_PEND_NETWORK and reaches ST_PEND_HANDSHAKE1 before
        // invite.send(), which is the state the first response is checked against. Without a body
        // no offer is recorded, and the callee is left to offer.
        setState(ST_PEND_NETWORK);

        if (null != body) {
            setNegotiationState(NEG_OFFER);
            pendingBody = body;
        } else {
            logger.logDebug("body is null. lazy negotiation will be applied");
        }

        setState(ST_PEND_HANDSHAKE1);
        invite.send();
    }

    public void accept(MimePart body) throws IOException {
        // Does nothing once uaMode is DLG_INIT, which is the case after the dialog was confirmed
        // or terminated; a caller session throws.
        if (DLG_UAS != uaMode) {
            if (DLG_INIT == uaMode) {
                logger.logDebug("session is already in stable state. ignore accept");
                return;
            } else {
                throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
            }
        }

        if (ST_INACTIVE != state &&
                ST_PEND_HANDSHAKE1 != state
        ) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        if (null == receivedInvite) {
            throw new IllegalStateException("no receiving invite");
        }

        logger.logInfo("accept");

        // The 200 gets timer headers, the body, and header 201457671 from the message factory (the
        // header code parseAllowHeader reads). The listener sees the 200 before it is sent.
        SipResponse resp = receivedInvite.createResponse(200);
        decorateResponse(resp);
        resp.setContentBody(body);
        resp.putHeaderValue(201457671, sessionFactory.getMessageFactory());
        listener.sendResponse(resp);

        pendingBody = body;

        // If the INVITE had no offer, this 200 carries the offer (NEG_OFFER) and the ACK must
        // answer it. If it had one, this 200 is the answer (NEG_ANSWER).
        switch (getNegotiationState()) {
            case NEG_IDLE:
                setNegotiationState(NEG_OFFER);
                break;

            case NEG_OFFER:
                setNegotiationState(NEG_ANSWER);
                break;

            default:
                logger.logNotice(
                        "unexpected negotiation state. state=[" + NegotiationStateNames.describe(getNegotiationState()) + "]"
                );
                break;
        }

        // ST_PEND_HANDSHAKE2 is set before sending; handleAckRequest, handleCancelRequest and
        // onNoAckReceived all key on it.
        setState(ST_PEND_HANDSHAKE2);
        resp.send();
    }

    public void reject( int code ) throws IOException
    {
        if (DLG_UAS != uaMode)
        {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        if ( ST_INACTIVE != state &&
            ST_PEND_HANDSHAKE1 != state
        ) {
            throw new IllegalStateException("unexpected state. sate=[" + SessionStateNames.describe(state) + "]");
        }

        if ( null == receivedInvite )
        {
            throw new IllegalStateException("no receiving invite");
        }

        // Codes below 300 cannot reject, so they become 480: reject(0) and reject(183) send 480,
        // while reject(486) sends 486.
        if ( 300 > code )
        {
            code = 480;
        }

        logger.logInfo("reject");

        SipResponse res = receivedInvite.createResponse(code);
        listener.sendResponse(res);
        res.send();

        // The session ends right after sending. A send failure throws before this line and leaves
        // the session open.
        terminate();
    }

    public void setSpbxMode(boolean useSpbxMode) {
        // Accepted from callers but has no effect.
        logger.logDebug("setSpbxMode do nothing");
    }

    public void sendRinging() throws IOException
    {
        if (DLG_UAS != uaMode) {
            throw new IllegalStateException("unexpected UA. uamode=[" + UaMode.describe(uaMode) + "]");
        }

        if (ST_INACTIVE != state &&
                ST_PEND_HANDSHAKE1 != state
        ) {
            throw new IllegalStateException("unexpected state. state=[" + SessionStateNames.describe(state) + "]");
        }

        if (null == receivedInvite) {
            throw new IllegalStateException("no receiving invite");
        }

        logger.logInfo("ringing");

        // addRelHeaders may make the 180 reliable, and each reliable 180 advances rseq. A missing
        // listener only skips the notification.
        SipResponse res = receivedInvite.createResponse(180);
        addRelHeaders(res);

        if (null != listener) {
            listener.sendResponse(res);
        } else {
            logger.logNotice("ringing; no session listener");
        }

        // The state becomes ST_PEND_HANDSHAKE1, in which accept, reject and sendRinging are still
        // allowed.
        setState(ST_PEND_HANDSHAKE1);
        res.send();
    }

    public void sendInfo(MimePart body)
    {
        // Sent as message type 0 inside the dialog with no state check; send failures are only
        // logged.
        SipRequest req = dialogContext.createRequest(0);

        if ( null != body )
        {
            req.setContentBody( body );
        }

        listener.send(req);

        try
        {
            req.send();
        }
        catch ( IOException e )
        {
            logger.logError("Failed to send session control information", e);
        }
    }

    public void receiveRequest(SipRequest req) throws IOException {
        logger.logDebug("receiving req=[" + req + "]");

        // Dispatch follows the handlers called: 2 re-INVITE, 7 PRACK, 3 ACK, 4 CANCEL, 5 BYE, 10
        // UPDATE, 9 REFER, 0 INFO. Any other type is logged and ignored.
        if (2 == req.getMessageType()) {
            handleReInvite(req);
        } else if (7 == req.getMessageType()) {
            handlePrackRequest(req);
        } else if (3 == req.getMessageType()) {
            handleAckRequest(req);
        } else if (4 == req.getMessageType()) {
            handleCancelRequest(req);
        } else if (5 == req.getMessageType()) {
            handleByeRequest(req);
        } else if (10 == req.getMessageType()) {
            handleUpdateRequest(req);
        } else if (9 == req.getMessageType()) {
            handleReferRequest(req);
        } else if (0 == req.getMessageType()) {
            handleInfoRequest(req);
        } else {
            logger.logNotice("receiving unsupported request. req=[" + req + "]");
        }
    }

    public void onSendError(int ecode, SipMessage message) {
        logger.logNotice(
                "doSendError: ecode=[" + TransactionUser.StatusNames.nameOf(ecode) + "], msg=[" + message + "],state=[" + SessionStateNames.describe(getState()) + "]"
        );

        // An early UPDATE from renegotiate() takes precedence over the state. ecode -2 ends the
        // dialog with an auto-BYE, and any other code reports InviteEvent(4). The early-update
        // state is then cleared.
        if (EARLY_UPD_PEND_RENEGOTIATE == getEarlyUpdateState()) {
            if (ecode == -2) {
                sendAutoBye(-2);
            } else {
                notifyListener(new InviteEvent(4));
            }

            setEarlyUpdateState(EARLY_UPD_NONE);
        } else if ((ST_PEND_HANDSHAKE1 == getState()) ||
                (ST_PEND_HANDSHAKE2 == getState())
        ) {
            // During the handshake only failed requests matter. A type-10 request reports
            // InviteEvent(4). A type-2 request with -2 tells the listener to terminate with (2,
            // -2), without a BYE or local terminate.
            if (!message.isRequest()) {
                return;
            }

            if (message.getMessageType() == 10) {
                notifyListener(new InviteEvent(4));
            } else if (message.getMessageType() == 2 && ecode == -2) {
                logger.logNotice("INVITE request transaction timeout");
                listener.terminate(new InviteEvent(2, -2));
            }
        } else if (ST_PEND_RENEGOTIATE == getState()) {
            // A failed re-INVITE or UPDATE during renegotiation puts the dialog back to ST_ACTIVE
            // before reporting, so the sendBye() inside sendAutoBye finds the state it needs.
            if ((message.getMessageType() != 2 && message.getMessageType() != 10) ||
                    !message.isRequest()
            ) {
                return;
            }

            setState(ST_ACTIVE);

            if (ecode == -2) {
                sendAutoBye(-2);
            } else {
                notifyListener(new InviteEvent(4));
            }
        } else if (ST_PEND_REFRESH == getState()) {
            if ((message.getMessageType() != 2 && message.getMessageType() != 10) ||
                    !message.isRequest()
            ) {
                return;
            }

            // A refresh that failed locally leaves UAC mode. Without a timeout, ncom-fmc profiles
            // report the failure and stay PEND_REFRESH, while other profiles just return to
            // ACTIVE.
            setUaMode(DLG_INIT);

            int dialogProf = getDialogProfile();

            // Example: ecode -3 on a profile outside ncom-fmc just returns to ST_ACTIVE. ecode -2
            // for a type-10 refresh on an ncom-fmc index-3 profile resends through sendRefresh(10)
            // when a timer exists; any other -2 case sends an auto-BYE.
            if (-2 != ecode) {
                /*
                 * notify to upper-layer as fatal failure
                 */
                if (ProfileRegistry.isNcomFmc(dialogProf)) {
                    notifyListener(new InviteEvent(4));
                } else {
                    setState(ST_ACTIVE);
                }
            } else {
                // server-retryable
                boolean isRetryable = ProfileRegistry.isNcomFmc(dialogProf) &&
                        2 < ProfileRegistry.getIndex(dialogProf) &&
                        isRefreshRetryable(message);

                if (isRetryable) {
                    if (null != sessionTimer) {
                        sendRefresh(10);
                    }
                } else {
                    logger.logNotice(
                            SipMethod.methodName(message.getMessageType()) + " request transaction timeout. stop the dialog"
                    );

                    sendAutoBye(-2);
                }
            }
        } else if (ST_PEND_TERMINATE == getState()) {
            if (message == null) {
                return;
            }

            // While closing, CANCEL errors -2 and -3 report onTermination(3) without terminating
            // the session, and -4 is only logged. A BYE or INVITE with -2 terminates the session
            // and notifies the listener.
            if (message.getMessageType() == 4) {
                if (-2 == ecode) {
                    logger.logNotice("CANCEL request transaction timeout");
                    listener.onTermination(new InviteEvent(3));
                } else if (-3 == ecode) {
                    logger.logNotice("failed to send CANCEL request");
                    listener.onTermination(new InviteEvent(3));
                } else if (-4 == ecode) {
                    logger.logNotice("sending CANCEL request is canceled");
                }
            } else if (message.getMessageType() == 5 && -2 == ecode) {
                /*
                 * timeout for BYE request; inform to up-layer as forcible termination
                 */
                logger.logNotice("BYE request transaction timeout");
                terminate();
                listener.terminate(new InviteEvent(2));
            } else if (message.getMessageType() == 2 && -2 == ecode) {
                /*
                 * timeout for invite request; change the state as terminated
                 */
                logger.logNotice("INVITE request transaction timeout");
                terminate();
                listener.terminate(new InviteEvent(2, -2));
            }
        }
    }

    public void renegotiate(int method, MimePart body) {
        logger.logDebug("send renegotiate. method=[" + SipMethod.methodName(method) + "], allowUpd=[" + updateAllowed + "], body=[" +
                (null == body ? "null" : body.describe()) + "]");
        SipRequest req = null;

        // Under ncom-fmc profiles the caller's method is replaced: no body gives type 10 and a
        // body gives type 2. Without peer permission from parseAllowHeader(), type 2 is always
        // used.
        if (ProfileRegistry.isNcomFmc(getDialogProfile())) {
            method = null == body ? 10 : 2;
        }

        try {
            // The offer check, method choice, request build and state change all run under the
            // write lock, so they cannot interleave with handleUpdateRequestOnDialog or
            // updateOffer. The send itself happens after the lock is released.
            stateLock.writeLock().lock();

            if (body != null) {
                checkOfferState(NEG_OFFER);
            }

            if (ProfileRegistry.isNcomFmc(getDialogProfile())) {
                method = null == body ? 10 : 2;
            }

            // Without UPDATE permission the method falls back to 2 even when ncom-fmc chose 10.
            // For example, no body with updateAllowed false gives a type-2 request with session
            // headers and no body.
            if (!updateAllowed) {
                method = 2;
            }

            req = dialogContext.createRequest(method);

            // A body becomes the open offer and is kept as pendingBody so a 422 retry can send it
            // again.
            if (body != null) {
                req.setContentBody(body);
                setNegotiationState(NEG_OFFER);

                /*
                 * to handle 422/UPDATE
                 */
                pendingBody = body;
            }

            if (method == 2) {
                addSessionHeaders(req);
            } else if (method == 10) {
                addTimerHeaders(req);
            }

            listener.send(req);

            // In an early dialog only earlyUpdateState changes, so handleUpdateResponse and
            // onSendError map the outcome onto the INVITE. In any other state this side becomes
            // DLG_UAC in ST_PEND_RENEGOTIATE.
            if (ST_PEND_HANDSHAKE2 == getState()) {
                setEarlyUpdateState(EARLY_UPD_PEND_RENEGOTIATE);
            } else {
                setUaMode(DLG_UAC);
                setState(ST_PEND_RENEGOTIATE);
            }
        } finally {
            stateLock.writeLock().unlock();
        }

        try {
            req.send();
        } catch (IOException e) {
            logger.logError("failed to send session refresh request", e);
        }

        /*
         * the process at local error is already notified via on-send-error. so
         * ignore exceptions
         */
    }

    public void sendUpdateRequest(int updateType, MimePart body) throws IOException {
        // The session timer is stopped before either kind of update, and neither helper restarts
        // it. On a confirmed dialog, a 2xx handled by handleRenegotiateResponse starts it again.
        if (null != sessionTimer) {
            sessionTimer.stop();
        }

        if (body == null) {
            sendUpdate(updateType);
        } else {
            sendUpdateWithBody(updateType, body);
        }
    }

    @Override
    public void sendRefresh(int updateType)
    {
        logger.logDebug("send refresh. method=[" + SipMethod.methodName(updateType) + "], allowUpd=[" + updateAllowed + "]");

        SipRequest req = null;

        // Called by the session timer. Without an active flow nothing is sent and the state is
        // unchanged.
        if (false == listener.isFlowActive()) {
            logger.logNotice("send refresh skip");
            return;
        }

        // Without UPDATE permission the refresh becomes type 2. For example, updateType 10 with
        // updateAllowed false sends a type-2 request carrying pendingBody as an offer.
        if ( false == updateAllowed )
        {
            updateType = 2;
        }

        req = dialogContext.createRequest(updateType);

        if ( 2 == updateType )
        {
            if ( null != pendingBody )
            {
                req.setContentBody( pendingBody );
                setNegotiationState(NEG_OFFER);
            }

            addSessionHeaders(req);
        }
        else if ( 10 == updateType )
        {
            addTimerHeaders(req);
        }

        listener.send(req);

        try
        {
            // DLG_UAC and ST_PEND_REFRESH are set before sending so responses and send errors are
            // matched to the refresh. An IOException returns to DLG_INIT and ST_ACTIVE; other
            // failures are only logged, and the state stays ST_PEND_REFRESH.
            setUaMode(DLG_UAC);
            setState(ST_PEND_REFRESH);
            req.send();
        }
        catch (IOException e)
        {
            logger.logError("failed to send session refresh request", e);

            /*
             * state resolution
             */
            setUaMode(DLG_INIT);
            setState(ST_ACTIVE);
        }
        catch (Throwable e3)
        {
            logger.logError( "failed to send session refresh requestt", e3 );
        }

        /*
         * the process at local error is already notified via on-send-error. so
         * ignore exceptions
         */
    }

    private boolean handleRefreshResponse(SipResponse res) throws IOException
    {
        // true means the response was fully handled and the caller skips its normal processing.
        // Without a session timer nothing is handled here, not even Retry-After.
        if (null == sessionTimer)
        {
            return false;
        }

        int dialogProf = getDialogProfile();
        long delta = getRetryAfterDelay(res);

        // A usable Retry-After stops the timer. It is reported as retryable only during a refresh
        // or renegotiation; otherwise status handling continues below.
        if (0 <= delta) {
            sessionTimer.stop();

            if (ST_PEND_REFRESH == state || ST_PEND_RENEGOTIATE == state) {
                notifyListener(new InviteEvent(res, delta));
                return true;
            }
        }

        logger.logInfo("doRefreshResponse: res=[" + res + "]");

        int sc = res.getStatusCode();
        final int statusPrefix = sc / 100;

        switch (statusPrefix) {
            // A 2xx feeds the timer and restarts it, then returns false so the caller still sends
            // the ACK, sets the state and notifies the listener.
            case 2:
                sessionTimer.onSuccessResponse(res);
                sessionTimer.start();
                return false;

            // 3xx stops the timer. During the handshake or termination the caller handles the
            // response; otherwise the listener gets onFailure and the caller skips it.
            case 3:
                logger.logDebug("stop refresher. res=[" + res + "]");
                sessionTimer.stop();

                if (ST_PEND_HANDSHAKE1 == state ||
                        ST_PEND_HANDSHAKE2 == state ||
                        ST_PEND_TERMINATE == state) {
                    return false;
                }

                if (ST_PEND_RENEGOTIATE == state) {
                    listener.onFailure(new InviteEvent(res));
                } else {
                    listener.onFailure(new InviteEvent(res));
                }
                return true;

            case 4:
                switch (sc) {
                    // 408 is retryable only for an ncom-fmc profile with index above 2, a type-10
                    // message and ST_PEND_REFRESH; the listener then gets delay 0. Otherwise it
                    // falls through and is handled as 481.
                    case 408:
                        if (ProfileRegistry.isNcomFmc(dialogProf) &&
                                2 < ProfileRegistry.getIndex(dialogProf) &&
                                isRefreshRetryable(res)
                        ) {
                            sessionTimer.stop();
                            notifyListener(new InviteEvent(res, 0));
                            return true;
                        }
                        /*
                          * if not server-retryable, skip to next case
                          */

                    case 481:
                        // 481, or a 408 that is not retryable, stops the timer, and during the
                        // handshake the caller handles it. Otherwise ncom-fmc profiles send an
                        // auto-BYE with -3, and others only tell the listener to terminate,
                        // setting byeSent.
                        logger.logDebug("stop refresher. res=[" + res + "]");
                        sessionTimer.stop();

                        if (ST_PEND_HANDSHAKE1 == state ||
                                ST_PEND_HANDSHAKE2 == state
                        ) {
                            return false;
                        }

                        logger.logNotice("refresh or renegotiate failed. res=[" + res + "]");

                        if (ProfileRegistry.isNcomFmc(getDialogProfile())) {
                            sendAutoBye(-3);
                        } else {
                            byeSent = true;
                            listener.terminate(new InviteEvent(2, -3));
                        }
                        return true;

                    // 422 may be retried with adjusted timer values or end the session; either way
                    // the caller skips it.
                    case 422:
                        handle422Response(res);
                        return true;

                    // A 491 during renegotiation, or to a type-10 refresh, is reported as a
                    // failure. A 491 to a type-2 refresh falls through to the default handling.
                    case 491:
                        sessionTimer.stop();

                        if (ST_PEND_RENEGOTIATE == state ||
                                (ST_PEND_REFRESH == state && 10 == res.getMessageType())) {
                            listener.onFailure(new InviteEvent(res));
                            return true;
                        }
                        /*
                         * otherwise handled like any other 4xx
                         */

                    default:
                        // Other 4xx responses stop the timer and, outside the handshake and
                        // termination states, are reported with onFailure. 5xx and 6xx reach the
                        // outer default, which returns false with the timer still running.
                        logger.logDebug("stop refresher. res=[" + res + "]");
                        sessionTimer.stop();

                        if (ST_PEND_HANDSHAKE1 == state ||
                                ST_PEND_HANDSHAKE2 == state ||
                                ST_PEND_TERMINATE == state
                        ) {
                            return false;
                        }

                        listener.onFailure(new InviteEvent(res));
                        return true;
                }

            default:
                return false;
        }
    }

    private boolean handleRenegotiateResponse(SipResponse res)
    {
        // A usable Retry-After is reported with its delay, the dialog returns to ST_ACTIVE, and
        // the response is consumed.
        long delta = getRetryAfterDelay(res);

        if (0 <= delta) {
            if ( null != sessionTimer ) {
                sessionTimer.stop();
            }

            notifyListener(new InviteEvent(res, delta));
            setState(ST_ACTIVE);
            return true;
        }

        logger.logInfo("doRenegotiateResponse: res=[" + res + "]");

        switch (res.getStatusCode() / 100) {
            // A 2xx feeds and restarts any session timer, then returns false so the caller
            // completes the response.
            case 2:
                if ( null != sessionTimer ) {
                    sessionTimer.onSuccessResponse(res);
                    sessionTimer.start();
                }

                return false;

            default:
                // Under ncom-fmc, outside the handshake and termination states, a 481 makes the
                // listener terminate with (2, -3) and sets byeSent. Other failures are reported
                // and the dialog returns to ST_ACTIVE. Both consume the response, while the
                // handshake and termination states return false.
                if (ProfileRegistry.isNcomFmc(getDialogProfile())) {
                    switch (state) {
                        case ST_PEND_HANDSHAKE1:
                        case ST_PEND_HANDSHAKE2:
                        case ST_PEND_TERMINATE:
                            break;

                        default:
                            if (481 == res.getStatusCode()) {
                                logger.logNotice("refresh or renegotiate failed. res=[" + res + "]");
                                byeSent = true;
                                listener.terminate(new InviteEvent(2, -3));
                                return true;
                            }

                            listener.onFailure(new InviteEvent(res));
                            setState(ST_ACTIVE);
                            return true;
                    }
                } else {
                    // Under profiles other than ncom-fmc, the failure is reported but false is
                    // returned, so the caller still runs its normal handling.
                    listener.onFailure(new InviteEvent(res));
                }
        }

        return false;
    }

    private void sendUpdate(int updateType) throws IOException {
        logger.logDebug("send update. method=[" + SipMethod.methodName(updateType) + "]");

        // The state and permission checks run before any request is built, so a refusal sends
        // nothing.
        if (ST_INACTIVE != getState() &&
                ST_PEND_HANDSHAKE1 != getState() &&
                ST_PEND_HANDSHAKE2 != getState()
        ) {
            throw new RuntimeException("update without body is not supported on a confirmed dialog");
        }

        SipRequest req = null;

        if ( false == updateAllowed )
        {
            throw new IllegalStateException("UPDATE not allowed");
        }

        // The request carries pendingBody as a new offer when there is one. State and uaMode are
        // unchanged, so the response takes the pre-confirmation branch of handleUpdateResponse.
        req = dialogContext.createRequest(updateType);

        if ( null != pendingBody )
        {
            req.setContentBody( pendingBody );
            setNegotiationState(NEG_OFFER);
        }

        listener.send(req);
        req.send();
    }

    private void sendUpdateWithBody( int updateType, MimePart body ) throws IOException
    {
        logger.logDebug("send update. method=[" + SipMethod.methodName(updateType) + "]");

        if (ST_PEND_HANDSHAKE1 != getState() &&
                ST_PEND_HANDSHAKE2 != getState()
        ) {
            // On a confirmed dialog the method follows the same rules as renegotiate().
            // sendUpdateRequest only calls this with a body, so ncom-fmc profiles always get type
            // 2 here. No state lock is taken.
            if ( ProfileRegistry.isNcomFmc( getDialogProfile() ) )
            {
                updateType = ( null == body ) ? 10 : 2;
            }

            if ( false == updateAllowed )
            {
                updateType = 2;
            }

            SipRequest req = dialogContext.createRequest(updateType);

            if ( null != body )
            {
                req.setContentBody( body );
                setNegotiationState(NEG_OFFER);
            }

            if ( 2 == updateType )
            {
                addSessionHeaders(req);
            }
            else if ( 10 == updateType )
            {
                addTimerHeaders(req);
            }

            listener.send(req);

            // This side becomes DLG_UAC in ST_PEND_RENEGOTIATE before sending, so the response
            // goes to handleRenegotiateResponse.
            setUaMode(DLG_UAC);
            setState(ST_PEND_RENEGOTIATE);
            req.send();
        }
        else
        {
            logger.logInfo("uamode=[" + UaMode.describe(uaMode) + "],nego=[" + NegotiationStateNames.describe(getNegotiationState()) + "]");

            // In an early dialog a new offer is allowed only after the previous one is answered
            // (NEG_ANSWER). The request is sent as requested, with no added headers and no change
            // to state or uaMode.
            if ( NEG_ANSWER != getNegotiationState() )
            {
                throw new RuntimeException("update with body is not supported on a early dialog");
            }

            SipRequest req = dialogContext.createRequest(updateType);

            if ( null != body )
            {
                req.setContentBody( body );
                setNegotiationState(NEG_OFFER);
            }

            listener.send(req);
            req.send();
        }
    }

    public void stop() throws IOException
    {
        logger.logInfo("stop. state=[" + SessionStateNames.describe(state) + "], uamode=[" + UaMode.describe(uaMode) + "]");

        // Caller side: CANCEL before the 2xx, BYE once confirmed, and BYE after forcing ST_ACTIVE
        // while a refresh or renegotiation is open.
        if (DLG_UAC == uaMode) {
            switch (state) {
                case ST_PEND_HANDSHAKE1:
                case ST_PEND_HANDSHAKE2:
                    sendCancel();
                    return;

                case ST_ACTIVE:
                    sendBye();
                    return;

                case ST_PEND_REFRESH:
                case ST_PEND_RENEGOTIATE:
                case ST_PEND_REESTABLISH:
                    setState(ST_ACTIVE);
                    sendBye();
                    return;

                default:
                    logger.logInfo("nothing todo");
                    break;
            }
        } else if (DLG_UAS == uaMode) {
            // Callee side: before the 200 it rejects with the listener's code. After the 200, or
            // while a transaction is open, byePending defers the BYE to the ACK or UPDATE-response
            // handlers. Once confirmed it sends BYE directly. States with no case here fall
            // through to terminate().
            switch (state) {
                case ST_INACTIVE:
                case ST_PEND_NETWORK:
                case ST_PEND_HANDSHAKE1:
                    reject(listener.getRejectionCode());
                    return;

                case ST_PEND_HANDSHAKE2:
                case ST_PEND_REFRESH:
                case ST_PEND_RENEGOTIATE:
                case ST_PEND_REESTABLISH:
                    // BYE is sent once the pending transaction completes
                    byePending = true;
                    return;

                case ST_ACTIVE:
                    sendBye();
                    return;
            }
        } else if (DLG_INIT != uaMode) {
            logger.logNotice("unexpected UA mode. uamode=[" + uaMode + "]");
        } else if (ST_ACTIVE == state) {
            /*
             * it may occur as a protocol error but retry it
             */
            sendBye();
            return;
        }

        /**
         * if above procedures are not executed, the whole dialog may be
         * terminated.
         */
        terminate();
    }

    public void terminate() {
        logger.logInfo("terminate");

        // Tear-down order: timer, removal from the factory, dialog context, then ST_TERMINATED
        // (which resets uaMode, negotiation and flags) and pendingBody. A repeated call skips
        // timer and context because both were nulled, but removeSession runs again.
        if (null != sessionTimer) {
            sessionTimer.terminate();
            sessionTimer = null;
        }

        sessionFactory.removeSession(this);

        if (null != dialogContext) {
            dialogContext.terminate();
            dialogContext = null;
        }

        setState(ST_TERMINATED);
        pendingBody = null;
    }

    public void receiveResponse(SipResponse res) throws IOException
    {
        logger.logDebug("receiving res=[" + res + "]");

        int sc = res.getStatusCode();
        final int statusPrefix = sc / 100;

        // Responses to type-2 requests: final ones first pass through the renegotiate handler (in
        // ST_PEND_RENEGOTIATE) or the refresh handler (in any other state), either of which may
        // consume them. Whatever remains is routed by status class.
        if (2 == res.getMessageType()) {
            if (200 <= sc) {
                boolean isSkipped = false;

                if (ST_PEND_RENEGOTIATE == getState()) {
                    if (handleRenegotiateResponse(res)) {
                        isSkipped = true;
                    }
                } else {
                    if (handleRefreshResponse(res)) {
                        isSkipped = true;
                    }
                }

                if (isSkipped) {
                    logger.logInfo("skip response process. res=[" + res + "]");
                    return;
                }
            }

            switch (statusPrefix) {
                case 1:
                    handleProvisionalResponse(res);
                    break;

                case 2:
                    handleInviteSuccess(res);
                    break;

                case 3:
                    handleRedirect(res);
                    break;

                default:
                    /*
                     * 4xx-6xx response handling
                     */
                    handleInviteFailure(res);
                    break;
            }
        } else if (4 == res.getMessageType()) {
            handleCancelResponse(res);
        } else if (5 == res.getMessageType()) {
            handleByeResponse(res);
        } else if (10 == res.getMessageType()) {
            handleUpdateResponse(res);
        } else {
            /*
             * including INFO response
             */
            switch (statusPrefix) {
                case 1:
                    ignoreProvisional(res);
                    break;

                case 2:
                    handleServerErrorResponse(res);
                    break;

                case 3:
                    ignoreRedirect(res);
                    break;

                default:
                    /*
                     * 4xx-6xx response handling
                     */
                    handleOtherFinalResponse(res);
                    break;
            }
        }
    }

    public void onFlowClosed(String registeredId, String flowToken, Connector dscn) {
        logger.logInfo("sipOutboundFlowClosed: regId=[" + registeredId + "],flowToken=[" + flowToken + "]");

        // Flow events are forwarded only when a listener is set; the ids and connector are only
        // logged.
        if (null != listener) {
            listener.onFlowClosed();
        }
    }

    public void onFlowCreated(String registeredId, String flowToken, Connector dscn) {
        logger.logInfo("sipOutboundFlowCreated: regId=[" + registeredId + "],flowToken=[" + flowToken + "]");

        if (null != listener) {
            listener.onFlowCreated();
        }
    }

    public void validateInvite(SipRequest req) throws ConnectorException {
        // Without a session timer every INVITE passes. When the timer rejects the request, a 422
        // carrying sessionTimer.getMinSe() under header code 17367075 is sent, and
        // ConnectorException is thrown whether or not sending worked.
        if (null != sessionTimer) {
            if (!sessionTimer.onRefreshRequest(req)) {
                SipMessage res = null;

                try {
                    res = req.createResponse(422);
                    res.setLongHeader(17367075, sessionTimer.getMinSe());
                    res.send();
                } catch (RuntimeException ce) {
                    logger.logError("validateIniReq: failed to set Min-SE header to 422/INVITE", ce);
                } catch (IOException e) {
                    logger.logError("validateIniReq: failed to send error response", e);
                }

                throw new ConnectorException("Sent 422 response");
            }
        }
    }

    public void addSessionInfo(SipResponse res) {
        // Adds session-timer headers and the same message-factory header that accept() sets.
        if (null != sessionTimer) {
            sessionTimer.onResponse(res);
        }

        res.putHeaderValue(201457671, sessionFactory.getMessageFactory());
    }

    @Override
    public long adjustExpiry(long expiryVal) {
        // Delegates to the resolver chosen at construction.
        return resolver.shiftTime(expiryVal);
    }

    public int getEarlyUpdateState() {
        return earlyUpdateState;
    }

    public String getId() {
        return id;
    }

    public SipAddress getLocalUri() {
        return localUri;
    }

    public MimePart getPendingBody() {
        return pendingBody;
    }

    public SipAddress getRemoteUri() {
        return remoteUri;
    }

    public SipSession getSessionObject() {
        return dialogContext;
    }

    public int getState() {
        return state;
    }

    public void onReset() {
    }

    @Override
    public boolean isTimerSupported() {
        // True only for ncom-fmc profiles with index 3 or more, the same bound written elsewhere
        // as 2 < index.
        int dialogProf = getDialogProfile();
        return ProfileRegistry.isNcomFmc(dialogProf) && 3 <= ProfileRegistry.getIndex(dialogProf);
    }

    @Override
    public long computeSendInterval(long val) {
        // ncom-fmc profiles subtract 10, so 1800 becomes 1790; other profiles return the value
        // unchanged.
        return ProfileRegistry.isNcomFmc(getDialogProfile()) ? val - 10 : val;
    }

    public void onTimerExpired() {}

    public void onNoAckReceived() {
        logger.logInfo("noAckReceived: state=[" + SessionStateNames.describe(getState()) + "]");

        // Only a callee that sent its 200 (ST_PEND_HANDSHAKE2) reacts. The state is forced to
        // ST_ACTIVE for sendBye(), byeSent stops handleByeResponse from notifying again, and the
        // listener gets (2, -2) whether or not the BYE went out.
        if (ST_PEND_HANDSHAKE2 == getState()) {
            try {
                setState(ST_ACTIVE);
                byeSent = true;
                sendBye();
                listener.terminate(new InviteEvent(2, -2));
            } catch (Exception e) {
                logger.logError("failed to send BYE on receiving INVITE request", e);
                terminate();
                listener.terminate(new InviteEvent(2, -2));
            }
        }
    }

    @Override
    public void onExpire()
    {
        logger.logDebug("session expired. send auto-BYE");
        // Session expiry ends the dialog through sendAutoBye with event code -3.
        sendAutoBye(-3);
    }

    @Override
    public void scheduleTask(TimerTask task, long delay) {
        // Timer tasks run on the scheduler of the factory's parent status.
        sessionFactory.getParentStatus().scheduleTimerTask(task, delay);
    }

    @Override
    public void cancelTask(TimerTask task) {
        sessionFactory.getParentStatus().cancelTimerTask(task);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof InviteDialogSession)) {
            return false;
        }

        // Two sessions are equal when their generated ids match, consistent with hashCode.
        return id.equals(((InviteDialogSession) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public void updateOffer(MimePart body) {
        try {
            // Under the state lock, an open offer is withdrawn (NEG_OFFER back to NEG_IDLE) and
            // the body replaced. The next refresh, bodiless early UPDATE or 422 retry then sends
            // the new body.
            this.stateLock.writeLock().lock();

            if (NEG_OFFER == getNegotiationState()) {
                setNegotiationState(NEG_IDLE);
            }

            pendingBody = body;
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public boolean isEstablished() {
        // A callee counts as established once its 200 is sent (ST_PEND_HANDSHAKE2), a caller only
        // once ACTIVE. After setState(ST_ACTIVE), uaMode is DLG_INIT, so ACTIVE is usually decided
        // by the second branch.
        if (DLG_UAS == uaMode) {
            if (ST_PEND_HANDSHAKE2 == this.state) {
                return true;
            } else if (ST_ACTIVE == this.state) {
                return true;
            }
        } else {
            if (ST_ACTIVE == this.state) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString()
    {
        return "id=[" + id + "], state=[" + SessionStateNames.describe(state) + "], uamode=[" + UaMode.describe(uaMode) + "], session=[" +
                dialogContext +
                "]";
    }
}
