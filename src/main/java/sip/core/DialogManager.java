/*
 * Tracks SIP dialogs and routes every message through them, keeping sessions, 100rel
 * provisional-response retransmitters, 2xx/INVITE retransmitters, NOTIFY-pending sessions and
 * registered message handlers in maps that are each locked on their own monitor. send() is the
 * single entry point: it splits traffic by direction and by request or response into the four
 * handleIncoming/handleOutgoing methods. Incoming messages are matched to a session (or a new
 * server session is made), run through session state and then dispatched to that session's
 * listener or a handler found by findHandler. Outgoing INVITE responses may be held: a 2xx waits
 * until every reliable provisional before it has been PRACKed or timed out, and provisional
 * responses are sent one at a time in sequence order, with handlePrack and onPrackTimeout
 * releasing the next one.
 */
package sip.core;

import app.log2.LogSink;
import app.net.Connector;
import app.net.ConnectorException2;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import logging.LoggerFactory;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.ContentLength;
import sip.HeaderValue;
import sip.RSeq;
import util.HostUtils;

/**
 * Where locks nest, the sessions monitor is taken before notifySessions or okRetransmissions, and
 * reliableResponses is released before okRetransmissions is locked; new code that nests these
 * locks should keep that order.
 */
public class DialogManager
        implements TransactionLayer {
    private static LogSink LOG = LoggerFactory.getLogger(DialogManager.class);
    /**
     * Live dialogs keyed by each session's getSessionId(); every read and write locks this map,
     * and a session whose tag changes is removed, retagged and put back so its key stays current.
     */
    private Map<CompositeKey, SipSession> sessions =
            new HashMap<CompositeKey, SipSession>();
    /**
     * Provisional-response retransmitters keyed by a RequestKey of session id, method, CSeq and a
     * per-response sequence number; createPrackHandler refuses a second entry under the same key.
     */
    private Map<RequestKey, ProvisionalResponseRetransmitter> reliableResponses =
            new HashMap<RequestKey, ProvisionalResponseRetransmitter>();
    /**
     * 2xx/INVITE retransmitters keyed by the request-side session key; one per key, so a second
     * addOkHandler for the same key replaces the first.
     */
    private Map<CompositeKey, FinalResponseRetransmitter> okRetransmissions =
            new HashMap<CompositeKey, FinalResponseRetransmitter>();
    private List<SipAddress> routes;
    /**
     * Copied into each session this class creates through setLocalTarget; changing it later does
     * not touch sessions that already exist.
     */
    private SipUri outboundProxy;
    /**
     * Copied into each session this class creates through setDialogTarget, with the same
     * copy-at-creation rule as outboundProxy.
     */
    private SipUri secureOutboundProxy;
    private HandlerContext context;
    /**
     * Registered message handlers kept sorted by HandlerComparator, so findHandler offers a
     * request to lower-timeout handlers first.
     */
    private TreeSet<SipSession2> handlers =
            new TreeSet<SipSession2>(new HandlerComparator());
    /**
     * Sessions whose SUBSCRIBE or REFER went out with no remote tag, kept so an incoming request
     * of message type 9 that matches no dialog can still find them by key.
     */
    private Map<CompositeKey, SipSession> notifySessions =
            new HashMap<CompositeKey, SipSession>();
    /**
     * Source of every timer value returned by the getters below; never reassigned after
     * construction.
     */
    private StackConfig config;

    public DialogManager(StackConfig paramStackConfig) {
        this.config = paramStackConfig;
    }

    /**
     * Registers the response for reliable retransmission when createPrackHandler accepts it;
     * otherwise it is sent straight away. An accepted one starts only if no earlier-sequence
     * provisional is still incomplete, else it waits and handlePrack starts it once the earlier
     * one is acknowledged.
     */
    private void handleProvisionalResponse(SipResponse paramSipResponse)
            throws SipParseException, IOException {
        ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                createPrackHandler(paramSipResponse);
        // A null retransmitter covers three cases: no 100rel option tag, no 17301575 header, or a
        // duplicate key; each sends the response unreliably.
        if (localProvisionalResponseRetransmitter == null) {
            dispatchMessage(false, null, paramSipResponse);
        } else if (findPendingReliableResponse(localProvisionalResponseRetransmitter) == null) {
            localProvisionalResponseRetransmitter.startRetransmission();
        } else {
            LOG.logDebug("wait sending 1xx/INVITE response");
        }
    }

    /**
     * Decides whether a 2xx/INVITE may go out now. It scans the incomplete reliable provisionals
     * of the same session, method and CSeq: if any still holds a response (so is waiting for
     * PRACK) the 2xx is held; otherwise those entries with no response are stopped, or removed
     * when inactive. Example: a 183 with CSeq 1 still unacknowledged holds a 200 with CSeq 1 until
     * handlePrack or onPrackTimeout starts the 2xx retransmitter.
     */
    private void handleSuccessResponse(SipResponse paramSipResponse)
            throws SipParseException, IOException {
        boolean bool = false;
        synchronized (this.reliableResponses) {
            // An empty map skips the scan, leaving bool false so the 2xx is sent at once.
            if (!this.reliableResponses.isEmpty()) {
                CompositeKey localCompositeKey = paramSipResponse.getTransaction().getSessionId();
                int i = paramSipResponse.getMessageType();
                long l = paramSipResponse.getCseq();
                ArrayList localArrayList = new ArrayList();
                Iterator localIterator = this.reliableResponses.values().iterator();
                while (localIterator.hasNext()) {
                    ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                            (ProvisionalResponseRetransmitter) localIterator.next();
                    if ((!localProvisionalResponseRetransmitter.isCompleted()) &&
                            (localCompositeKey.equals(localProvisionalResponseRetransmitter.getRequestSession())) && (i == localProvisionalResponseRetransmitter.getMethod()) && (l == localProvisionalResponseRetransmitter.getCseq())) {
                        if (localProvisionalResponseRetransmitter.hasResponse()) {
                            bool = true;
                        } else {
                            localArrayList.add(localProvisionalResponseRetransmitter);
                        }
                    }
                }
                // Cleanup is deferred to a second pass over the collected list so the map is not
                // modified while its values() iterator is open; removeReliableResponse re-enters
                // the same monitor, which Java allows.
                if (!bool) {
                    localIterator = localArrayList.iterator();
                    while (localIterator.hasNext()) {
                        ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                                (ProvisionalResponseRetransmitter) localIterator.next();
                        if (localProvisionalResponseRetransmitter.isInactive()) {
                            removeReliableResponse(localProvisionalResponseRetransmitter);
                        } else {
                            localProvisionalResponseRetransmitter.stopRetransmission();
                        }
                    }
                }
            }
        }
        // The 2xx retransmitter is registered whether or not the response is held, because a held
        // 2xx is later released by looking this handler up with findOkHandler.
        FinalResponseRetransmitter localFinalResponseRetransmitter =
                addOkHandler(paramSipResponse);
        if (bool) {
            if (LOG.isDebugEnabled()) {
                LOG.logInfo("wait sending 200/INVITE until PRACK has been received");
            }
        } else {
            dispatchMessage(false, null, paramSipResponse);
            localFinalResponseRetransmitter.startRetransmission();
        }
    }

    /**
     * Linear scan for the session with the same Call-ID whose remote tag equals the request's From
     * tag; used for CANCEL, whose To tag may not be usable as a key. Scans a snapshot from
     * getSessions, returning the first match or null.
     */
    private SipSession findSessionByTag(SipRequest paramSipRequest) {
        String str1 = paramSipRequest.getCallId();
        String str2 = paramSipRequest.getFrom().getParameter("tag");
        Iterator<SipSession> localIterator = getSessions().iterator();
        while (localIterator.hasNext()) {
            SipSession localSipSession = (SipSession) localIterator.next();
            if ((localSipSession.getCallId().equals(str1)) &&
                    (localSipSession.getRemoteTag().equals(str2))) {
                return localSipSession;
            }
        }
        return null;
    }

    /**
     * Asks the HandlerContext for the handler that will carry this message; with no context set it
     * returns null and dispatchMessage silently drops the message.
     */
    private TransactionHandler createMessageHandler(boolean paramBoolean,
                                                    SipMessage paramSipMessage) {
        HandlerContext localHandlerContext = getContext();
        if (localHandlerContext == null) {
            return null;
        }
        return localHandlerContext.getRouteHandler(paramBoolean, paramSipMessage, this);
    }

    /**
     * Finds the dialog for an incoming request. CANCEL goes through findSessionByTag; everything
     * else is looked up by buildSessionKey. A miss on message type 9 falls back to notifySessions
     * and, if found, re-keys the session under the request's From tag so later requests hit the
     * main map directly.
     */
    private SipSession lookupSessionForRequest(SipRequest paramSipRequest) {
        if (paramSipRequest.isCancel()) {
            return findSessionByTag(paramSipRequest);
        }
        CompositeKey localCompositeKey = buildSessionKey(paramSipRequest);
        if (localCompositeKey == null) {
            return null;
        }
        SipSession localSipSession = null;
        // Callers such as handleIncomingRequest already hold this monitor; taking it again here is
        // reentrant, and the notifySessions lock is nested inside it.
        synchronized (this.sessions) {
            localSipSession = (SipSession) this.sessions.get(localCompositeKey);
            if ((localSipSession == null) &&
                    (9 == paramSipRequest.getMessageType())) {
                localSipSession = removeNotifySessionByRequest(paramSipRequest);
                if (localSipSession != null) {
                    String str = paramSipRequest.getFrom().getParameter("tag");
                    LOG.logInfo("replace remote tag in the " + getLabel() + " SIP session," +
                            "sessionId=[" + localSipSession.getSessionId() + "]," +
                            "remoteTag=[" + str + "]");
                    // The session is taken out of both maps before setTag, because removal looks
                    // the entry up through getSessionId(); addSession then stores it under its new
                    // id. removeSession also stops the first 2xx retransmitter tied to the old id.
                    removeNotifySession(localSipSession);
                    removeSession(localSipSession);
                    localSipSession.setTag(str);
                    addSession(localSipSession);
                }
            }
        }
        return localSipSession;
    }

    /**
     * Finds or adapts the dialog for an incoming response. An exact key hit wins; otherwise it
     * scans for a session with the same Call-ID whose local tag equals the From tag. A session
     * already holding a remote tag is cloned for any non-CANCEL response and the clone is
     * registered under the To tag; a session without one is retagged in place for a success or
     * provisional INVITE, SUBSCRIBE or REFER response, and returned unchanged for any other
     * response. Returns null when nothing matches.
     */
    private SipSession findSessionForResponse(SipResponse paramSipResponse) {
        CompositeKey localCompositeKey = buildSessionKey(paramSipResponse);
        if (localCompositeKey == null) {
            return null;
        }
        synchronized (this.sessions) {
            SipSession localSipSession = (SipSession) this.sessions.get(localCompositeKey);
            if (localSipSession != null) {
                return localSipSession;
            }
            String str1 = paramSipResponse.getCallId();
            String str2 = paramSipResponse.getFrom().getParameter("tag");
            String str3 = paramSipResponse.getTo().getParameter("tag");
            // getSessions returns a copy, so addSession and removeSession inside this loop do not
            // disturb iteration.
            Iterator<SipSession> localIterator = getSessions().iterator();
            while (localIterator.hasNext()) {
                localSipSession = (SipSession) localIterator.next();
                if ((!localSipSession.getCallId().equals(str1)) ||
                        (!localSipSession.getLocalTag().equals(str2))) {
                    continue;
                }
                if (localSipSession.getRemoteTag() != null) {
                    // A CANCEL response belongs to the session the CANCEL was sent in, never to a
                    // clone; if only clones match, the scan goes on and can end with null.
                    if (paramSipResponse.isCancel()) {
                        if (localSipSession.isCloned()) {
                            continue;
                        }
                        return localSipSession;
                    }
                    // a further response for an already established session gets its own copy
                    if (LOG.isDebugEnabled()) {
                        LOG.logInfo("cloning " + getLabel() +
                                " SIP session,sessionId=[" + localSipSession.getSessionId() + "]");
                    }
                    localSipSession = (SipSession) localSipSession.clone();
                } else {
                    // Any response to SUBSCRIBE or REFER, success or failure, ends the NOTIFY
                    // fallback for this session, since it is now retagged or, at 300 and above,
                    // left without a dialog.
                    if ((paramSipResponse.isSubscribe()) ||
                            (paramSipResponse.isRefer())) {
                        removeNotifySession(localSipSession);
                    }
                    // Example: a 486 to INVITE (status 486 >= 300) or a 200 to OPTIONS (not
                    // INVITE, SUBSCRIBE or REFER) returns the session untagged; only a success or
                    // provisional INVITE, SUBSCRIBE or REFER response goes on to set the remote
                    // tag.
                    if ((paramSipResponse.getStatusCode() >= 300) ||
                            ((!paramSipResponse.isInvite()) &&
                                    (!paramSipResponse.isSubscribe()) &&
                                    (!paramSipResponse.isRefer()))) {
                        return localSipSession;
                    }
                    // Removed under its old id before setTag, so the addSession below stores it
                    // under the new one.
                    removeSession(localSipSession);
                }
                LOG.logInfo("replace remote tag in the " + getLabel() + " SIP session," +
                        "sessionId=[" + localSipSession.getSessionId() + "]," +
                        "remoteTag=[" + str3 + "]");
                localSipSession.setTag(str3);
                addSession(localSipSession);
                return localSipSession;
            }
            return null;
        }
    }

    /**
     * Builds the request key, clears its third component and removes whatever notifySessions holds
     * under that reduced key, returning it or null. With no key header, buildSessionKey yields
     * null and the remove call is made with a null key.
     */
    private SipSession removeNotifySessionByRequest(SipRequest paramSipRequest) {
        synchronized (this.notifySessions) {
            CompositeKey localCompositeKey = buildSessionKey(paramSipRequest);
            if (localCompositeKey != null) {
                localCompositeKey.setTertiary(null);
            }
            return (SipSession) this.notifySessions.remove(localCompositeKey);
        }
    }

    /**
     * Returns true when the request has been fully handled here and must not be processed further.
     * A repeated INVITE with a pending 2xx retransmitter gets that 2xx resent; an ACK stops and
     * removes the matching 2xx retransmitter and is then processed normally. An ACK with no
     * matching retransmitter is swallowed, and that includes any ACK arriving after the handler
     * was removed.
     */
    private boolean handleRetransmission(SipRequest paramSipRequest) {
        if (paramSipRequest.isInvite()) {
            FinalResponseRetransmitter localFinalResponseRetransmitter =
                    findOkHandlerForRequest(paramSipRequest);
            if (localFinalResponseRetransmitter != null) {
                if (LOG.isErrorEnabled()) {
                    LOG.logFatal("retransmitted INVITE is discarded");
                }
                retransmitOkResponse(paramSipRequest, localFinalResponseRetransmitter);
                return true;
            }
        } else if (paramSipRequest.isAck()) {
            FinalResponseRetransmitter localFinalResponseRetransmitter =
                    removeOkHandlerForRequest(paramSipRequest);
            if (localFinalResponseRetransmitter == null) {
                if (LOG.isErrorEnabled()) {
                    LOG.logFatal("retransmitted ACK is discarded");
                }
                return true;
            }
            localFinalResponseRetransmitter.stopRetransmission();
        }
        return false;
    }

    /**
     * Sends an event to the listener of the session attached to its request, or, if the event has
     * no request, of the session attached to its response; otherwise it only logs. The request
     * side is checked first, so an event carrying both goes to the request's session.
     */
    private void dispatchEvent(SipEvent paramSipEvent) {
        if (paramSipEvent.getRequest() != null) {
            SipSession localSipSession = paramSipEvent.getRequest().getTransaction();
            if ((localSipSession != null) &&
                    (localSipSession.getListener() != null)) {
                localSipSession.getListener().notifyEvent(paramSipEvent);
            } else if (LOG.isErrorEnabled()) {
                LOG.logFatal("Failed to notify event to sip message handler");
            }
        } else if (paramSipEvent.getResponse() != null) {
            SipSession localSipSession = paramSipEvent.getResponse().getTransaction();
            if ((localSipSession != null) &&
                    (localSipSession.getListener() != null)) {
                localSipSession.getListener().notifyEvent(paramSipEvent);
            } else if (LOG.isErrorEnabled()) {
                LOG.logFatal("Failed to notify event to sip message handler");
            }
        } else {
            LOG.logNotice("No SIP message in SIP event");
        }
    }

    /**
     * Returns false to drop a reliable provisional INVITE response that is malformed or already
     * seen. Checking applies only when the original request carries 100rel under either option-tag
     * header and the response does too; otherwise true. The session's startTime field holds the
     * last accepted RSeq: with 5 stored, an RSeq of 5 is dropped and 6 is accepted and stored.
     * Zero and -1 are rejected outright.
     */
    private boolean validateRseq(SipResponse paramSipResponse) {
        SipMessage localSipMessage = paramSipResponse.getRequest();
        if (localSipMessage == null) {
            return true;
        }
        if ((!localSipMessage.hasOptionTag(235012178, "100rel")) &&
                (!localSipMessage.hasOptionTag(201457730, "100rel"))) {
            return true;
        }
        if (!paramSipResponse.hasOptionTag(201457730, "100rel")) {
            return true;
        }
        long l = paramSipResponse.getRseqNumber();
        if ((l == -1L) || (l == 0L)) {
            LOG.logDebug("Illegal RSeq header found");
            return false;
        }
        SipSession localSipSession = paramSipResponse.getTransaction();
        if (l <= localSipSession.getStartTime()) {
            if (LOG.isDebugEnabled()) {
                LOG.logInfo("drop 1xx resending,rseq=[" + l + "]");
            }
            return false;
        }
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("updating rseq number for 100rel,sessionId=[" + localSipSession.getSessionId() + "]," + "rseq=[" + l + "]");
        }
        localSipSession.setStartTime(l);
        return true;
    }

    /**
     * Handles a PRACK by stopping the matching reliable provisional's retransmission, then
     * releasing the next queued provisional of the same request or, if none is pending, the held
     * 2xx. Returns false when no retransmitter matches the RAck header, which the caller answers
     * with 481.
     */
    private boolean handlePrack(SipRequest paramSipRequest) {
        ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                findPrackHandler(paramSipRequest);
        if (localProvisionalResponseRetransmitter == null) {
            LOG.logDebug("Unknown PRACK is received," + "RAck=[" + paramSipRequest.tryHeaderValue(16842808) + "]");
            return false;
        }
        localProvisionalResponseRetransmitter.stopRetransmission();
        ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter2 =
                findOtherReliableResponse(localProvisionalResponseRetransmitter);
        if (localProvisionalResponseRetransmitter2 == null) {
            FinalResponseRetransmitter localFinalResponseRetransmitter =
                    findOkHandler(localProvisionalResponseRetransmitter.getSessionIdValue());
            if (localFinalResponseRetransmitter != null) {
                localFinalResponseRetransmitter.startRetransmission();
            }
        } else {
            localProvisionalResponseRetransmitter2.startRetransmission();
        }
        return true;
    }

    /**
     * Drops the session from the NOTIFY fallback map by its current session id; if the id has
     * changed since addNotifySession, the lookup misses.
     */
    private void removeNotifySession(SipSession paramSipSession) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("removing " + getLabel() +
                    " sip session for NOTIFY," + "sessionId=[" + paramSipSession.getSessionId() + "]");
        }
        synchronized (this.notifySessions) {
            this.notifySessions.remove(paramSipSession.getSessionId());
        }
    }

    /**
     * Resends the 2xx held by the retransmitter in answer to a repeated INVITE; the response is
     * built from the incoming request and sent through dispatchMessage. Failures are logged and
     * not rethrown, so the caller still treats the INVITE as handled.
     */
    private void retransmitOkResponse(SipRequest paramSipRequest,
                                      FinalResponseRetransmitter paramFinalResponseRetransmitter) {
        if (LOG.isErrorEnabled()) {
            CompositeKey localCompositeKey1 = paramFinalResponseRetransmitter.getRequestSessionId();
            CompositeKey localCompositeKey2 = paramFinalResponseRetransmitter.getResponseSessionId();
            LOG.logFatal("retransmitting 2XX/INVITE,req.sessionId=[" + localCompositeKey1 + "],res.sessionId=[" + localCompositeKey2 + "]");
        }
        try {
            dispatchMessage(
                    false, null, paramSipRequest.createResponse(paramFinalResponseRetransmitter.getMaxRetries()));
        } catch (SipParseException localSipParseException) {
            LOG.logError("Failed to retransmit ACK", localSipParseException);
        } catch (IOException localIOException) {
            LOG.logError("Failed to retransmit ACK", localIOException);
        }
    }

    /**
     * Builds a response with the given status code from the request, adds an X-Reason header when
     * a reason is given and sends it directly, without going through dispatchMessage.
     */
    private void sendErrorResponse(SipRequest paramSipRequest,
                                   int paramInt, String paramString)
            throws IOException {
        SipMessage localSipMessage = paramSipRequest.createResponse(paramInt);
        if (paramString != null) {
            localSipMessage.setHeaderByName("X-Reason", paramString);
        }
        localSipMessage.send();
    }

    /**
     * Registers the session in the NOTIFY fallback map under its id at the moment of the call, so
     * a later NOTIFY-type request can find it through removeNotifySessionByRequest before its
     * remote tag is known.
     */
    private void addNotifySession(SipSession paramSipSession) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("adding " + getLabel() +
                    " sip session for NOTIFY," + "sessionId=[" + paramSipSession.getSessionId() + "]");
        }
        synchronized (this.notifySessions) {
            this.notifySessions.put(paramSipSession.getSessionId(), paramSipSession);
        }
    }

    private SipSession createServerSession(SipRequest paramSipRequest) {
        return createSessionFromMessage(true, paramSipRequest);
    }

    /**
     * Creates and registers a session from a request. With paramBoolean true (server side) the To
     * address becomes the first address and From the second; false swaps them. Both addresses and
     * the request URI are cloned, so later edits to the session do not change the message. The
     * header value 50462731 and the request CSeq go into the session; the constant 1L is passed as
     * is.
     */
    private SipSession createSessionFromMessage(boolean paramBoolean,
                                                SipRequest paramSipRequest) {
        SipAddress localSipAddress1;
        SipAddress localSipAddress2;
        if (paramBoolean) {
            localSipAddress1 = (SipAddress) paramSipRequest.getTo().clone();
            localSipAddress2 = paramSipRequest.getFrom();
        } else {
            localSipAddress1 = (SipAddress) paramSipRequest.getFrom().clone();
            localSipAddress2 = paramSipRequest.getTo();
        }
        SipAddress localSipAddress3 = (SipAddress) localSipAddress2.clone();
        SipSession localSipSession =
                buildSession(paramSipRequest, (AudioRoute) paramSipRequest.getRequestUri()
                        .clone(), paramSipRequest.tryHeaderValue(50462731), localSipAddress1, 1L,
                        localSipAddress3, paramSipRequest.getCseq());
        // Every session created here takes the current outbound proxies and is added to the
        // session map before it is returned.
        localSipSession.setLocalTarget(getOutboundProxy());
        localSipSession.setDialogTarget(getSecureOutboundProxy());
        addSession(localSipSession);
        return localSipSession;
    }

    /**
     * Returns the first registered handler whose isAcceptable accepts the request, walking the
     * handlers in HandlerComparator order, or null with a notice log when none does.
     */
    protected SipSession2 findHandler(SipRequest paramSipRequest) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("finding handler for req=[" + paramSipRequest + "]");
        }
        synchronized (this.handlers) {
            Iterator<SipSession2> localIterator = this.handlers.iterator();
            while (localIterator.hasNext()) {
                SipSession2 localSipSession2 = (SipSession2) localIterator.next();
                if (localSipSession2.isAcceptable(paramSipRequest)) {
                    return localSipSession2;
                }
            }
        }
        LOG.logNotice("no handlers are found for req=[" + paramSipRequest + "]");
        return null;
    }

    /**
     * Sends a message through a per-message handler from the HandlerContext, which also becomes
     * the message's processor; the request is sent if non-null, otherwise the response. Nothing is
     * sent when the context yields no handler.
     */
    protected void dispatchMessage(boolean paramBoolean,
                                   SipRequest paramSipRequest,
                                   SipResponse paramSipResponse)
            throws SipParseException, IOException {
        TransactionHandler localTransactionHandler;
        if (paramSipRequest != null) {
            localTransactionHandler = createMessageHandler(paramBoolean, paramSipRequest);
            if (localTransactionHandler != null) {
                paramSipRequest.setProcessor(localTransactionHandler);
                localTransactionHandler.send(paramBoolean, paramSipRequest, null);
            }
        } else if (paramSipResponse != null) {
            localTransactionHandler = createMessageHandler(paramBoolean, paramSipResponse);
            if (localTransactionHandler != null) {
                paramSipResponse.setProcessor(localTransactionHandler);
                localTransactionHandler.send(paramBoolean, null, paramSipResponse);
            }
        }
    }

    /**
     * Rebuilds the RequestKey a reliable provisional was stored under, using the session id of the
     * request's transaction and the response number, CSeq and method from the first 16842808
     * header. Returns null when that header is absent. The request must have a transaction, since
     * its session id is read unconditionally.
     */
    protected ProvisionalResponseRetransmitter findPrackHandler(SipRequest paramSipRequest) {
        HeaderValue[] arrayOfHeaderValue = paramSipRequest.getHeaders(16842808);
        RequestKey localRequestKey;
        ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter;
        if ((arrayOfHeaderValue != null) && (arrayOfHeaderValue.length != 0)) {
            long l1 = ((RSeq) arrayOfHeaderValue[0]).getResponseNumber();
            long l2 = ((RSeq) arrayOfHeaderValue[0]).getCseqNumber();
            int i = ((RSeq) arrayOfHeaderValue[0]).getMethod();
            SipSession localSipSession = paramSipRequest.getTransaction();
            localRequestKey =
                    new RequestKey(localSipSession.getSessionId(), i, l2, l1);
            synchronized (this.reliableResponses) {
                localProvisionalResponseRetransmitter =
                        (ProvisionalResponseRetransmitter) this.reliableResponses.get(localRequestKey);
            }
            return localProvisionalResponseRetransmitter;
        }
        return null;
    }

    protected FinalResponseRetransmitter findOkHandlerForRequest(SipRequest paramSipRequest) {
        return findOkHandler(buildSessionKey(paramSipRequest));
    }

    /**
     * Looks up the 2xx retransmitter stored under a request-side session key; a null key is passed
     * straight to HashMap, which allows it.
     */
    protected FinalResponseRetransmitter findOkHandler(CompositeKey paramCompositeKey) {
        synchronized (this.okRetransmissions) {
            return (FinalResponseRetransmitter) this.okRetransmissions.get(paramCompositeKey);
        }
    }

    /**
     * Empty here; it only appears in log text, and a subclass can override it to label its
     * messages.
     */
    public String getLabel() {
        return "";
    }

    /**
     * Returns the retransmitter stored under the key that follows this one in sequence, but only
     * while it has not completed; handlePrack uses it to release the next queued provisional.
     */
    protected ProvisionalResponseRetransmitter findOtherReliableResponse(
            ProvisionalResponseRetransmitter paramProvisionalResponseRetransmitter) {
        synchronized (this.reliableResponses) {
            ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                    (ProvisionalResponseRetransmitter) this.reliableResponses.get(
                            paramProvisionalResponseRetransmitter.getRequestInfo()
                                    .nextSequence());
            if ((localProvisionalResponseRetransmitter != null) &&
                    (!localProvisionalResponseRetransmitter.isCompleted())) {
                return localProvisionalResponseRetransmitter;
            }
            return null;
        }
    }

    public SipUri getOutboundProxy() {
        return this.outboundProxy;
    }

    /**
     * Like getSession, but the key is built with buildOutgoingKey, whose From and To tag order is
     * the reverse of buildSessionKey's.
     */
    protected SipSession findSession(SipMessage paramSipMessage) {
        CompositeKey localCompositeKey = buildOutgoingKey(paramSipMessage);
        if (localCompositeKey == null) {
            return null;
        }
        synchronized (this.sessions) {
            SipSession localSipSession = (SipSession) this.sessions.get(localCompositeKey);
            return localSipSession;
        }
    }

    /**
     * Returns the incomplete retransmitter stored under the key before this one in sequence, or
     * null; a non-null result makes handleProvisionalResponse hold the new provisional until that
     * one is PRACKed.
     */
    protected ProvisionalResponseRetransmitter findPendingReliableResponse(
            ProvisionalResponseRetransmitter paramProvisionalResponseRetransmitter) {
        synchronized (this.reliableResponses) {
            ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                    (ProvisionalResponseRetransmitter) this.reliableResponses.get(paramProvisionalResponseRetransmitter.getRequestInfo().previousSequence());
            if ((localProvisionalResponseRetransmitter != null) &&
                    (!localProvisionalResponseRetransmitter.isCompleted())) {
                return localProvisionalResponseRetransmitter;
            }
            return null;
        }
    }

    public SipUri getSecureOutboundProxy() {
        return this.secureOutboundProxy;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while sessions are added or
     * removed.
     */
    protected Set<SipSession> getSessions() {
        synchronized (this.sessions) {
            return new HashSet<SipSession>(this.sessions.values());
        }
    }

    /**
     * Taken from the StackConfig on each call, so changes made in the config show up here.
     */
    public long getResponseTimeout() {
        return this.config.getResponseTimeout();
    }

    // 64 * T1
    public long getTransactionTimeout() {
        // Example: with T1 at 500 this gives 64 × 500 = 32000.
        return 64L * this.config.getT1Interval();
    }

    public long getT1Interval() {
        return this.config.getT1Interval();
    }

    public long getCacheTime() {
        return this.config.getCacheTime();
    }

    public long getRetransmitInterval() {
        return this.config.getRetransmitInterval();
    }

    /**
     * Returns a copy of the sorted set made under the lock, so callers can iterate it while
     * handlers are added or cleared.
     */
    @Override
    public Set<SipSession2> getHandlers() {
        synchronized (this.handlers) {
            return (Set<SipSession2>) this.handlers.clone();
        }
    }

    /**
     * Factory hook used by createSessionFromMessage; the request is not passed to the SipSession
     * constructor here, but a subclass overriding this method receives it.
     */
    protected SipSession buildSession(SipRequest paramSipRequest,
                                      AudioRoute paramAudioRoute,
                                      String paramString,
                                      SipAddress paramSipAddress1,
                                      long paramLong1,
                                      SipAddress paramSipAddress2,
                                      long paramLong2) {
        return new SipSession(paramAudioRoute, paramString, paramSipAddress1,
                paramLong1, paramSipAddress2, paramLong2, this);
    }

    /**
     * Removes the session from the session map, then stops the first 2xx retransmitter whose
     * response-side id equals the session id. That retransmitter stays in okRetransmissions; only
     * removeOkHandler takes it out.
     */
    @Override
    public void removeSession(SipSession paramSipSession) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("removing " + getLabel() +
                    " sip session," + "sessionId=[" + paramSipSession.getSessionId() + "]");
        }
        synchronized (this.sessions) {
            this.sessions.remove(paramSipSession.getSessionId());
        }
        synchronized (this.okRetransmissions) {
            Iterator<FinalResponseRetransmitter> localIterator = this.okRetransmissions.values().iterator();
            while (localIterator.hasNext()) {
                FinalResponseRetransmitter localFinalResponseRetransmitter =
                        (FinalResponseRetransmitter) localIterator.next();
                if (paramSipSession.getSessionId().equals(localFinalResponseRetransmitter.getResponseSessionId())) {
                    localFinalResponseRetransmitter.stopRetransmission();
                    break;
                }
            }
        }
    }

    /**
     * Builds a client session using an id from HostUtils.createCallId over the local host address;
     * if that address cannot be resolved the error is logged and null is passed instead. The
     * session is not registered here, createClientSession does that.
     */
    protected SipSession createSessionWithLocalIp(AudioRoute paramAudioRoute,
                                                  SipAddress paramSipAddress1,
                                                  SipAddress paramSipAddress2) {
        String str = null;
        try {
            str = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException localUnknownHostException) {
            LOG.logError("failed to get local ip address", localUnknownHostException);
        }
        return createSessionWithHost(paramAudioRoute,
                HostUtils.createCallId(str), paramSipAddress1, paramSipAddress2);
    }

    /**
     * Runs clear() first, then clears each handler's subscriptions and forgets every handler;
     * after this, incoming requests find no handler and get 404.
     */
    @Override
    public void shutdown() {
        clear();
        synchronized (this.handlers) {
            Iterator<SipSession2> localIterator = this.handlers.iterator();
            while (localIterator.hasNext()) {
                SipSession2 localSipSession2 = (SipSession2) localIterator.next();
                localSipSession2.clearSubscriptions();
            }
            this.handlers.clear();
        }
    }

    /**
     * Creates the session only; callers set its proxies and register it.
     */
    protected SipSession createSessionWithHost(AudioRoute paramAudioRoute,
                                               String paramString,
                                               SipAddress paramSipAddress1,
                                               SipAddress paramSipAddress2) {
        return new SipSession(paramAudioRoute, paramString,
                paramSipAddress1, paramSipAddress2, this);
    }

    /**
     * Drops all dialog state: session attributes are cleared, every provisional and 2xx
     * retransmitter is stopped before its map is emptied, the NOTIFY fallback map is emptied and
     * routes are reset to null. Registered handlers are kept.
     */
    @Override
    public void clear() {
        Iterator<SipSession> localIterator;
        synchronized (this.sessions) {
            localIterator = this.sessions.values().iterator();
            while (localIterator.hasNext()) {
                SipSession localSipSession = (SipSession) localIterator.next();
                localSipSession.clearAttributes();
            }
            this.sessions.clear();
        }
        Iterator<ProvisionalResponseRetransmitter> localIterator1;
        synchronized (this.reliableResponses) {
            localIterator1 = this.reliableResponses.values().iterator();
            while (localIterator1.hasNext()) {
                ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                        (ProvisionalResponseRetransmitter) localIterator1.next();
                localProvisionalResponseRetransmitter.stopRetransmission();
            }
            this.reliableResponses.clear();
        }
        Iterator<FinalResponseRetransmitter> localIterator2;
        synchronized (this.okRetransmissions) {
            localIterator2 = this.okRetransmissions.values().iterator();
            while (localIterator2.hasNext()) {
                FinalResponseRetransmitter localFinalResponseRetransmitter =
                        (FinalResponseRetransmitter) localIterator2.next();
                localFinalResponseRetransmitter.stopRetransmission();
            }
            this.okRetransmissions.clear();
        }
        synchronized (this.notifySessions) {
            this.notifySessions.clear();
        }
        setRoutes(null);
    }

    @Override
    public void setRoutes(List<SipAddress> paramList) {
        this.routes = paramList;
    }

    /**
     * Fans a SIP outbound event out to the listener of every registered handler, iterating a copy
     * from getHandlers. The subtype selects which listener callback runs; reason, subscription id
     * and connector are passed to the first two. An unknown subtype is logged once per handler,
     * and handlers without a listener are skipped.
     */
    protected void handleOutboundEvent(OutboundEvent paramOutboundEvent) {
        String str1 = paramOutboundEvent.getReason();
        Connector localConnector = paramOutboundEvent.getSubscription();
        String str2 = paramOutboundEvent.getSubscriptionId();
        if (LOG.isErrorEnabled()) {
            String str3 = localConnector == null ? null : localConnector.getId().toString();
            LOG.logFatal("sip outbound event received," +
                    "subtype=[" + paramOutboundEvent.getSubType() + "]," + "regId=[" + str1 + "]," + "flowToken=[" + str2 + "]," + "connectorId=[" + str3 + "]");
        }
        Iterator<SipSession2> localIterator = getHandlers().iterator();
        while (localIterator.hasNext()) {
            SipSession2 localSipSession2 = (SipSession2) localIterator.next();
            SessionListener localSessionListener = localSipSession2.getListener();
            if (localSessionListener != null) {
                SipEvent.EventSubType localEventSubType = paramOutboundEvent.getSubType();
                if (OutboundEvent.OutboundState.CREATED == localEventSubType) {
                    localSessionListener.onRequestSent(str1, str2,
                            localConnector);
                } else if (OutboundEvent.OutboundState.CLOSED == localEventSubType) {
                    localSessionListener.onResponseReceived(str1, str2,
                            localConnector);
                } else if (OutboundEvent.OutboundState.STARTED == localEventSubType) {
                    localSessionListener.onAckNotReceived();
                } else if (OutboundEvent.OutboundState.STOPPED == localEventSubType) {
                    localSessionListener.onStopped();
                } else if (OutboundEvent.OutboundState.IOERROR == localEventSubType) {
                    localSessionListener.onFatalResponse();
                } else {
                    LOG.logNotice("Unexpected SIP outbound event," + "subtype=[" + localEventSubType + "]");
                }
            }
        }
    }

    /**
     * Single entry point for all traffic: paramBoolean true means incoming. When both a request
     * and a response are given, only the request is handled; with neither, nothing happens.
     */
    @Override
    public void send(boolean paramBoolean, SipRequest paramSipRequest,
                     SipResponse paramSipResponse)
            throws SipParseException, IOException {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("message processor invoked," +
                    "incoming=[" + paramBoolean + "]," + "req=[" + paramSipRequest + "]," + "res=[" + paramSipResponse + "]");
        }
        if (paramBoolean) {
            if (paramSipRequest != null) {
                handleIncomingRequest(paramSipRequest);
            } else if (paramSipResponse != null) {
                handleIncomingResponse(paramSipResponse);
            }
        } else if (paramSipRequest != null) {
            handleOutgoingRequest(paramSipRequest);
        } else if (paramSipResponse != null) {
            handleOutgoingResponse(paramSipResponse);
        }
    }

    @Override
    public void setContext(HandlerContext paramHandlerContext) {
        this.context = paramHandlerContext;
    }

    /**
     * Returns true to let an INVITE 2xx be processed normally: when the session is terminated or
     * the response still has its request, meaning it is matched to a live transaction. Otherwise
     * it is a repeat of a 2xx already handled, so the last ACK recorded by handleOutgoingRequest
     * is resent and false stops further processing.
     */
    protected boolean handleRetransmitted2xx(SipResponse paramSipResponse) {
        SipSession localSipSession = paramSipResponse.getTransaction();
        if ((localSipSession.isTerminated()) ||
                (paramSipResponse.getRequest() != null)) {
            return true;
        }
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("retransmitted 2XX/INVITE response received");
        }
        SipRequest localSipRequest = localSipSession.getLastRequest();
        if (localSipRequest != null) {
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("retransmitting ACK," + "sessionId=[" + localSipSession.getSessionId() + "]");
            }
            try {
                dispatchMessage(false, localSipRequest, null);
            } catch (SipParseException localSipParseException) {
                LOG.logError("Failed to retransmit ACK", localSipParseException);
            } catch (IOException localIOException) {
                LOG.logError("Failed to retransmit ACK", localIOException);
            }
        }
        return false;
    }

    @Override
    public StackConfig getConfig() {
        return this.config;
    }

    @Override
    public HandlerContext getContext() {
        return this.context;
    }

    @Override
    public List<SipAddress> getRoutes() {
        return this.routes;
    }

    /**
     * Handles an incoming request: repeats are absorbed by handleRetransmission, then, under the
     * sessions lock, it is matched to a dialog or a new server session is created, and the session
     * processes it. A PRACK must match a reliable provisional, or 481 is sent. The request is then
     * handed to dispatchRequest.
     */
    protected void handleIncomingRequest(SipRequest paramSipRequest)
            throws IOException {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("incoming request received," + "req=[" + paramSipRequest + "]");
        }
        if (handleRetransmission(paramSipRequest)) {
            return;
        }
        synchronized (this.sessions) {
            SipSession localSipSession = lookupSessionForRequest(paramSipRequest);
            // A request is marked valid only when no existing session matched it, that is, when it
            // starts a new dialog.
            paramSipRequest.setValid(localSipSession == null);
            if (localSipSession == null) {
                // In-dialog methods with no dialog are rejected: an ACK gets a session built just
                // to send createRequest(5) and is then dropped, and the rest get 481. None of them
                // reaches dispatchRequest.
                if ((paramSipRequest.isNotify()) ||
                        (paramSipRequest.isUpdate()) ||
                        (paramSipRequest.isBye()) ||
                        (paramSipRequest.isCancel()) ||
                        (paramSipRequest.isPrack()) ||
                        (paramSipRequest.isAck())) {
                    CompositeKey localCompositeKey = buildSessionKey(paramSipRequest);
                    LOG.logDebug("No session, request = \"" + paramSipRequest + "\", session = \"" + localCompositeKey + "\"");
                    if (paramSipRequest.isAck()) {
                        SipSession localSipSession2 = createServerSession(paramSipRequest);
                        try {
                            SipRequest localSipRequest = localSipSession2.createRequest(5);
                            localSipRequest.send();
                        } catch (IOException localIOException) {
                            LOG.logError("Failed to send BYE request", localIOException);
                        }
                        removeSession(localSipSession2);
                    } else {
                        sendErrorResponse(paramSipRequest, 481, "No session");
                    }
                    return;
                }
                // A request with a To tag claims an existing dialog; since none was found it is
                // answered with 481 rather than opening a new one.
                if (paramSipRequest.getTo().getParameter("tag") != null) {
                    sendErrorResponse(paramSipRequest, 481, "unexpected tag parameter of To header");
                    return;
                }
                localSipSession = createServerSession(paramSipRequest);
                if (LOG.isDebugEnabled()) {
                    LOG.logInfo("session created," + "sessionId=[" + localSipSession.getSessionId() + "]");
                }
                // -1 means no transaction type yet, so the first request of a new server session
                // fixes it.
                if (localSipSession.getTransactionType() == -1) {
                    localSipSession.setTransactionType(paramSipRequest.getMessageType());
                }
            } else if (LOG.isErrorEnabled()) {
                CompositeKey localCompositeKey = buildSessionKey(paramSipRequest);
                LOG.logFatal("found session," + "sessionId=[" + localCompositeKey + "]");
            }
            paramSipRequest.setTransaction(localSipSession);
            localSipSession.processRequest(paramSipRequest);
        }
        // Done after processRequest so the session has seen the PRACK; if no retransmitter
        // matches, the 481 is sent and the PRACK is not dispatched.
        if (paramSipRequest.isPrack()) {
            boolean bool = handlePrack(paramSipRequest);
            if (!bool) {
                sendErrorResponse(paramSipRequest, 481, "Unexpected RAck header");
                return;
            }
        }
        dispatchRequest(paramSipRequest);
    }

    @Override
    public SipSession getSession(CompositeKey paramCompositeKey) {
        synchronized (this.sessions) {
            SipSession localSipSession = (SipSession) this.sessions.get(paramCompositeKey);
            return localSipSession;
        }
    }

    /**
     * Handles an incoming response: 100 is ignored. An INVITE 2xx with no matching dialog but with
     * its request still attached is answered by an ACK and createRequest(5) on a throwaway
     * session, which is then removed. Reliable provisionals are checked by validateRseq, repeated
     * 2xx by handleRetransmitted2xx; anything they reject stops here. Otherwise the session
     * processes the response and it is dispatched.
     */
    protected void handleIncomingResponse(SipResponse paramSipResponse) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("incoming response received," + "res=[" + paramSipResponse + "]");
        }
        if (paramSipResponse.getStatusCode() == 100) {
            return;
        }
        SipSession localSipSession = findSessionForResponse(paramSipResponse);
        if (localSipSession == null) {
            LOG.logDebug("No SIP session related to the receiving response," + " response = \"" + paramSipResponse + "\", Call-ID = \"" + paramSipResponse.getCallId() + "\" ");
            if ((paramSipResponse.isInvite()) &&
                    (200 <= paramSipResponse.getStatusCode()) &&
                    (paramSipResponse.getStatusCode() < 300) &&
                    (paramSipResponse.getRequest() != null)) {
                LOG.logDebug("creating ACK and BYE requests for INVITE response without session");
                SipSession localSipSession2 = createSessionFromMessage(false, paramSipResponse.getRequest());
                localSipSession2.processResponse(paramSipResponse);
                paramSipResponse.setTransaction(localSipSession2);
                try {
                    SipRequest localSipRequest = paramSipResponse.createAck();
                    localSipRequest.send();

                    SipRequest localSipRequest2 = localSipSession2.createRequest(5);

                    localSipRequest2.send();
                } catch (IOException localIOException) {
                    LOG.logError("Failed to send ACK or BYE request", localIOException);
                }
                removeSession(localSipSession2);
            }
            return;
        }
        // The transaction is attached before validateRseq and handleRetransmitted2xx, both of
        // which read it from the response.
        paramSipResponse.setTransaction(localSipSession);
        if (paramSipResponse.isInvite()) {
            if ((100 < paramSipResponse.getStatusCode()) &&
                    (paramSipResponse.getStatusCode() < 200)) {
                boolean bool = validateRseq(paramSipResponse);
                if (!bool) {
                    return;
                }
            } else if ((200 <= paramSipResponse.getStatusCode()) &&
                    (paramSipResponse.getStatusCode() < 300)) {
                boolean bool = handleRetransmitted2xx(paramSipResponse);
                if (!bool) {
                    return;
                }
            }
        }
        localSipSession.processResponse(paramSipResponse);
        dispatchResponse(paramSipResponse);
    }

    /**
     * Notice events of subtype INVITE_100_TRING whose session is not valid get a 486 sent for
     * their request. Both Notice and Error events then go on to dispatchEvent; SipOutbound events
     * go to handleOutboundEvent instead, and any other type is only logged.
     */
    @Override
    public void handleEvent(SipEvent paramSipEvent) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("event notified,event=[" + paramSipEvent + "]");
        }
        SipEvent.EventType localEventType = paramSipEvent.getEventType();
        if (SipEvent.EventType.Notice == localEventType) {
            SipEvent.InviteSubType localInviteSubType =
                    (SipEvent.InviteSubType) paramSipEvent.getSubType();
            if ((localInviteSubType == SipEvent.InviteSubType.INVITE_100_TRING) &&
                    (paramSipEvent.getRequest() != null)) {
                SipSession localSipSession = paramSipEvent.getRequest().getTransaction();
                if ((localSipSession != null) && (!localSipSession.isValid())) {
                    SipRequest localSipRequest = paramSipEvent.getRequest();
                    try {
                        SipResponse localSipResponse = localSipRequest.createResponse(486);
                        localSipResponse.send();
                    } catch (IOException localIOException) {
                        LOG.logError("Failed to send 486/INVITE response", localIOException);
                    }
                }
            }
        } else if (SipEvent.EventType.Error != localEventType) {
            if (SipEvent.EventType.SipOutbound == localEventType) {
                handleOutboundEvent(
                        (OutboundEvent) paramSipEvent);
                return;
            }
            LOG.logNotice("Unknown event,type=[" + localEventType + "]");
            return;
        }
        dispatchEvent(paramSipEvent);
    }

    /**
     * Prepares an outgoing request before sending. The session's transaction type is set on first
     * use under the session's own lock, which needs a non-null transaction. SUBSCRIBE or REFER
     * sent before a remote tag exists is registered for the NOTIFY fallback. On a live session an
     * INVITE clears the remembered request and an ACK stores it, which is the ACK
     * handleRetransmitted2xx resends when a 2xx repeats.
     */
    protected void handleOutgoingRequest(SipRequest paramSipRequest)
            throws SipParseException, IOException {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("outgoing request received," + "req=[" + paramSipRequest + "]");
        }
        SipSession localSipSession = paramSipRequest.getTransaction();
        synchronized (localSipSession) {
            if (localSipSession.getTransactionType() == -1) {
                localSipSession.setTransactionType(paramSipRequest.getMessageType());
            }
        }
        if (((paramSipRequest.isSubscribe()) ||
                (paramSipRequest.isRefer())) &&
                (localSipSession.getRemoteTag() == null)) {
            addNotifySession(localSipSession);
        }
        if (!localSipSession.isTerminated()) {
            if (paramSipRequest.isInvite()) {
                localSipSession.setLastRequest(null);
            } else if (paramSipRequest.isAck()) {
                localSipSession.setLastRequest(paramSipRequest);
            }
        }
        paramSipRequest.setOwnTarget(localSipSession.getOwnTarget());
        dispatchMessage(false, paramSipRequest, null);
    }

    /**
     * Registers a reliable provisional INVITE response, returning its new retransmitter, or null
     * when the response lacks the 100rel option tag or the 17301575 header. The key is built from
     * the session id, method, CSeq and the number read from the first 17301575 header. An existing
     * entry under that key means the sequence number is repeated; the response is then refused
     * with null.
     */
    protected ProvisionalResponseRetransmitter createPrackHandler(SipResponse paramSipResponse) {
        synchronized (this.reliableResponses) {
            if (!paramSipResponse.hasOptionTag(201457730, "100rel")) {
                return null;
            }
            HeaderValue[] arrayOfHeaderValue = paramSipResponse.getHeaders(17301575);
            if ((arrayOfHeaderValue == null) || (arrayOfHeaderValue.length == 0)) {
                return null;
            }
            long l1 = ((ContentLength) arrayOfHeaderValue[0]).getLength();
            long l2 = paramSipResponse.getCseq();
            int i = paramSipResponse.getMessageType();
            SipSession localSipSession = paramSipResponse.getTransaction();
            RequestKey localRequestKey =
                    new RequestKey(localSipSession.getSessionId(), i, l2, l1);
            CompositeKey localCompositeKey = buildSessionKey(paramSipResponse.getRequest());
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("adding 1XX/INVITE retransmission handler," + "handlerId=[" + localRequestKey + "]");
            }
            if (this.reliableResponses.get(localRequestKey) != null) {
                LOG.logNotice("Unexpected 1xx/INVITE with illegal RSeq number : " + l1);
                return null;
            }
            ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                    new ProvisionalResponseRetransmitter(
                            localRequestKey, paramSipResponse, localCompositeKey, this);
            this.reliableResponses.put(localProvisionalResponseRetransmitter.getRequestInfo(), localProvisionalResponseRetransmitter);
            return localProvisionalResponseRetransmitter;
        }
    }

    /**
     * Lets the session see the outgoing response, then routes INVITE 101–199 through
     * handleProvisionalResponse and INVITE 2xx through handleSuccessResponse; everything else,
     * including 100 and final errors, is sent directly.
     */
    protected void handleOutgoingResponse(SipResponse paramSipResponse)
            throws SipParseException, IOException {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("outgoing response received," + "res=[" + paramSipResponse + "]");
        }
        SipSession localSipSession = paramSipResponse.getTransaction();
        if (localSipSession != null) {
            localSipSession.processOutgoingResponse(paramSipResponse);
        }
        if (paramSipResponse.isInvite()) {
            if ((101 <= paramSipResponse.getStatusCode()) &&
                    (paramSipResponse.getStatusCode() < 200)) {
                handleProvisionalResponse(paramSipResponse);
                return;
            }
            if ((200 <= paramSipResponse.getStatusCode()) &&
                    (paramSipResponse.getStatusCode() < 300)) {
                handleSuccessResponse(paramSipResponse);
                return;
            }
        }
        dispatchMessage(false, null, paramSipResponse);
    }

    /**
     * Creates a client session with a locally generated id, applies the current outbound proxies
     * and registers it before returning.
     */
    @Override
    public SipSession createClientSession(AudioRoute paramAudioRoute,
                                          SipAddress paramSipAddress1,
                                          SipAddress paramSipAddress2) {
        SipSession localSipSession =
                createSessionWithLocalIp(paramAudioRoute, paramSipAddress1, paramSipAddress2);
        localSipSession.setLocalTarget(getOutboundProxy());
        localSipSession.setDialogTarget(getSecureOutboundProxy());
        addSession(localSipSession);
        return localSipSession;
    }

    /**
     * Removes the entry stored under the retransmitter's key; a missing entry is only logged. The
     * entry is removed by key, not checked to be the same instance.
     */
    void removeReliableResponse(
            ProvisionalResponseRetransmitter paramProvisionalResponseRetransmitter) {
        synchronized (this.reliableResponses) {
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("removing 1XX/INVITE response retransmission handler," + "handlerId=[" + paramProvisionalResponseRetransmitter.getRequestInfo() + "]");
            }
            ProvisionalResponseRetransmitter localProvisionalResponseRetransmitter =
                    (ProvisionalResponseRetransmitter) this.reliableResponses.get(paramProvisionalResponseRetransmitter.getRequestInfo());
            if (localProvisionalResponseRetransmitter == null) {
                if (LOG.isErrorEnabled()) {
                    LOG.logFatal("no 1XX/INVITE response retransmission handler," + "handlerId=[" + paramProvisionalResponseRetransmitter.getRequestInfo() + "]");
                }
            } else {
                this.reliableResponses.remove(paramProvisionalResponseRetransmitter.getRequestInfo());
            }
        }
    }

    /**
     * Binds the handler to this provider before adding it. Because the set is a TreeSet, a handler
     * that compares equal to one already present under HandlerComparator is not added.
     */
    @Override
    public void addHandler(SipSession2 paramSipSession2) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("adding " + getLabel() +
                    " SIP message handler. " + "id=[" + paramSipSession2.getId() + "]");
        }
        paramSipSession2.setProvider(this);
        synchronized (this.handlers) {
            this.handlers.add(paramSipSession2);
        }
    }

    /**
     * Finds the 2xx retransmitter whose response-side id equals the ACK's session key and whose
     * CSeq equals the ACK's, removes it through removeOkHandler and returns it, or null if none
     * matches. The loop variable is reset to null after each miss, so it is non-null only on a
     * match.
     */
    protected FinalResponseRetransmitter removeOkHandlerForRequest(SipRequest paramSipRequest) {
        synchronized (this.okRetransmissions) {
            CompositeKey localCompositeKey = buildSessionKey(paramSipRequest);
            FinalResponseRetransmitter localFinalResponseRetransmitter1 = null;
            Iterator<FinalResponseRetransmitter> localIterator =
                    this.okRetransmissions.values().iterator();
            while (localIterator.hasNext()) {
                localFinalResponseRetransmitter1 = (FinalResponseRetransmitter) localIterator.next();
                if ((localFinalResponseRetransmitter1.getResponseSessionId().equals(
                        localCompositeKey)) && (paramSipRequest
                        .getCseq() == localFinalResponseRetransmitter1.getCseq())) {
                    break;
                }
                localFinalResponseRetransmitter1 = null;
            }
            if (localFinalResponseRetransmitter1 == null) {
                if (LOG.isErrorEnabled()) {
                    LOG.logFatal("no 2XX/INVITE response retransmission handler," + "res.sessionId=[" + localCompositeKey + "]," + "cseq=[" + paramSipRequest.getCseq() + "]");
                }
                return null;
            }
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("removing 2XX/INVITE response retransmission handler," + "res.sessionId=[" + localCompositeKey + "]," + "cseq=[" + paramSipRequest.getCseq() + "]");
            }
            removeOkHandler(localFinalResponseRetransmitter1);
            return localFinalResponseRetransmitter1;
        }
    }

    @Override
    public void setOutboundProxy(SipUri paramSipUri) {
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("setting outbound proxy (P-CSCF)," + "uri=[" + paramSipUri + "]");
        }
        this.outboundProxy = paramSipUri;
    }

    /**
     * Removes the retransmitter only if the map still holds this very instance under its
     * request-side key; a newer handler stored under the same key by addOkHandler is left in
     * place.
     */
    void removeOkHandler(FinalResponseRetransmitter paramFinalResponseRetransmitter) {
        synchronized (this.okRetransmissions) {
            FinalResponseRetransmitter localFinalResponseRetransmitter =
                    (FinalResponseRetransmitter) this.okRetransmissions.get(paramFinalResponseRetransmitter.getRequestSessionId());
            if ((localFinalResponseRetransmitter == null) ||
                    (localFinalResponseRetransmitter != paramFinalResponseRetransmitter)) {
                if (LOG.isDebugEnabled()) {
                    LOG.logInfo("2XX/INVITE retransmission handler not removed," + "req.sessionId=[" + paramFinalResponseRetransmitter.getRequestSessionId() + "]," + "res.sessionId=[" + paramFinalResponseRetransmitter.getResponseSessionId() + "]");
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.logInfo("2XX/INVITE retransmission handler removed," + "req.sessionId=[" + paramFinalResponseRetransmitter.getRequestSessionId() + "]," + "res.sessionId=[" + paramFinalResponseRetransmitter.getResponseSessionId() + "]");
                }
                this.okRetransmissions.remove(paramFinalResponseRetransmitter.getRequestSessionId());
            }
        }
    }

    /**
     * Like createClientSession but with a caller-supplied session identifier: proxies are applied
     * and the session is registered before return.
     */
    @Override
    public SipSession createSessionWithId(AudioRoute paramAudioRoute,
                                          String paramString,
                                          SipAddress paramSipAddress1,
                                          SipAddress paramSipAddress2) {
        SipSession localSipSession = createSessionWithHost(paramAudioRoute, paramString,
                paramSipAddress1, paramSipAddress2);
        localSipSession.setLocalTarget(getOutboundProxy());
        localSipSession.setDialogTarget(getSecureOutboundProxy());
        addSession(localSipSession);
        return localSipSession;
    }

    @Override
    public void setSecureOutboundProxy(SipUri paramSipUri) {
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("setting secure outbound proxy (P-CSCF)," + "uri=[" + paramSipUri + "]");
        }
        this.secureOutboundProxy = paramSipUri;
    }

    /**
     * Creates and stores a 2xx retransmitter keyed by the key of the response's original request,
     * also recording the session id of the response's transaction. An older handler under the same
     * key is replaced without being stopped.
     */
    protected FinalResponseRetransmitter addOkHandler(SipResponse paramSipResponse) {
        synchronized (this.okRetransmissions) {
            CompositeKey localCompositeKey1 =
                    buildSessionKey(paramSipResponse.getRequest());
            CompositeKey localCompositeKey2 =
                    paramSipResponse.getTransaction().getSessionId();
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("adding 2XX/INVITE retransmission handler," + "req.sessionId=[" + localCompositeKey1 + "]," + "res.sessionId=[" + localCompositeKey2 + "]," + "cseq=[" + paramSipResponse.getCseq() + "]");
            }
            FinalResponseRetransmitter localFinalResponseRetransmitter =
                    new FinalResponseRetransmitter(
                            paramSipResponse, localCompositeKey1, localCompositeKey2, this);
            this.okRetransmissions.put(localFinalResponseRetransmitter.getRequestSessionId(), localFinalResponseRetransmitter);
            return localFinalResponseRetransmitter;
        }
    }

    /**
     * Sends 404 for the request and terminates its session; the request must have a transaction.
     */
    protected void send404(SipRequest paramSipRequest)
            throws IOException {
        SipResponse localSipResponse = paramSipRequest.createResponse(404);
        localSipResponse.send();
        SipSession localSipSession = paramSipRequest.getTransaction();
        localSipSession.terminate();
    }

    /**
     * Stores the session under its current id, replacing any session already held under that id.
     */
    public void addSession(SipSession paramSipSession) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("adding " + getLabel() +
                    " sip session," + "sessionId=[" + paramSipSession.getSessionId() + "]");
        }
        synchronized (this.sessions) {
            this.sessions.put(paramSipSession.getSessionId(), paramSipSession);
        }
    }

    /**
     * Key for messages seen from the sending side: a request puts the From tag second and the To
     * tag third, a response the reverse. Returns null when header 50462731 is missing.
     */
    protected CompositeKey buildOutgoingKey(SipMessage paramSipMessage) {
        String str1 = paramSipMessage.tryHeaderValue(50462731);
        if (str1 == null) {
            LOG.logDebug("Request has not a CSeq header");
            return null;
        }
        String str2 = paramSipMessage.getFrom().getParameter("tag");
        String str3 = paramSipMessage.getTo().getParameter("tag");
        if (paramSipMessage.isRequest()) {
            return new CompositeKey(str1, str2, str3);
        }
        return new CompositeKey(str1, str3, str2);
    }

    /**
     * Key for messages seen from the receiving side: an incoming request puts its To tag second
     * and From tag third, a response its From tag second and To tag third, so both name the same
     * dialog the same way. Example: a request with From tag a and To tag b, and a response with
     * From tag b and To tag a, both give (value, b, a).
     */
    public CompositeKey buildSessionKey(SipMessage paramSipMessage) {
        String str1 = paramSipMessage.tryHeaderValue(50462731);
        if (str1 == null) {
            LOG.logDebug("Request has not a CSeq header");
            return null;
        }
        String str2 = paramSipMessage.getFrom().getParameter("tag");
        String str3 = paramSipMessage.getTo().getParameter("tag");
        if (paramSipMessage.isRequest()) {
            return new CompositeKey(str1, str3, str2);
        }
        return new CompositeKey(str1, str2, str3);
    }

    /**
     * Hands a request to its session's listener, or to the first handler that accepts it, which
     * then becomes the listener. With no valid session it answers 481; with no handler, 404. On a
     * terminated session the request is passed to the listener only if the session is reliable,
     * and is then proxied to its request URI. A handler exception turns into 500 unless a response
     * was already committed.
     */
    protected void dispatchRequest(SipRequest paramSipRequest)
            throws IOException {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("dispatching request," + "req=[" + paramSipRequest + "]");
        }
        SipSession localSipSession = paramSipRequest.getTransaction();
        int i = 481;
        if ((localSipSession != null) && (localSipSession.isValid())) {
            SipSession2 localSipSession2 = localSipSession.getListener();
            if (localSipSession2 == null) {
                localSipSession2 = findHandler(paramSipRequest);
            }
            if (localSipSession2 == null) {
                send404(paramSipRequest);
                return;
            }
            localSipSession.setListener(localSipSession2);
            // This branch always returns after proxying, so the 481/500 reply below is never sent
            // for a terminated session.
            if (localSipSession.isTerminated()) {
                if (localSipSession.isReliable()) {
                    try {
                        localSipSession2.dispatchRequest(paramSipRequest);
                    } catch (Throwable localThrowable1) {
                        LOG.logError("Failed to process request", localThrowable1);
                    }
                }
                paramSipRequest.getRequestProxy().proxyTo(paramSipRequest
                        .getRequestUri());
                return;
            }
            try {
                localSipSession2.dispatchRequest(paramSipRequest);
                return;
            } catch (Throwable localThrowable2) {
                LOG.logError("Failed to process request", localThrowable2);
                if (paramSipRequest.isCommitted()) {
                    return;
                }
                i = 500;
            }
        }
        SipResponse localSipResponse = paramSipRequest.createResponse(i);
        localSipResponse.send();
    }

    /**
     * Passes a response to the request proxy if it has one, otherwise to the session listener;
     * with no valid session or no listener the response is dropped with a log. Listener exceptions
     * are logged and not rethrown.
     */
    protected void dispatchResponse(SipResponse paramSipResponse) {
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("dispatching response," + "res=[" + paramSipResponse + "]");
        }
        SipSession localSipSession = paramSipResponse.getTransaction();
        if ((localSipSession == null) || (!localSipSession.isValid())) {
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("No SIP session");
            }
            return;
        }
        if (localSipSession.getListener() == null) {
            if (LOG.isErrorEnabled()) {
                LOG.logFatal("No SIP message handler");
            }
            return;
        }
        RequestProxy localRequestProxy = paramSipResponse.getRequestProxy();
        if (localRequestProxy == null) {
            try {
                localSipSession.getListener().onResponse(paramSipResponse);
            } catch (ConnectorException2 localConnectorException) {
                LOG.logCritical("Failed to process response", localConnectorException);
            } catch (Throwable localThrowable) {
                LOG.logCritical("Failed to process response", localThrowable);
            }
        } else {
            localRequestProxy.onResponse(paramSipResponse);
        }
    }

    /**
     * Called when a reliable provisional was never PRACKed: every retransmitter for the same peer,
     * method and CSeq is stopped and removed, an Error event of subtype PRACK_NOT_RECEIVED is
     * raised for the response, and the held 2xx retransmitter, if any, is started. The Iterator's
     * remove() is used so the map can be modified during the scan.
     */
    void onPrackTimeout(
            ProvisionalResponseRetransmitter paramProvisionalResponseRetransmitter,
            SipResponse paramSipResponse) {
        synchronized (this.reliableResponses) {
            CompositeKey localCompositeKey = paramProvisionalResponseRetransmitter.getRequestSession();
            int i = paramProvisionalResponseRetransmitter.getMethod();
            long l = paramProvisionalResponseRetransmitter.getCseq();
            Iterator<Map.Entry<RequestKey, ProvisionalResponseRetransmitter>> localIterator =
                    this.reliableResponses.entrySet().iterator();

            while (localIterator.hasNext()) {
                Map.Entry<RequestKey, ProvisionalResponseRetransmitter> localEntry =
                        (Map.Entry) localIterator.next();
                if ((!localCompositeKey.equals(((RequestKey) localEntry.getKey()).getPeer())) ||
                        (i != ((RequestKey) localEntry.getKey()).getMethod()) ||
                        (l != ((RequestKey) localEntry.getKey()).getCseq())) {
                    continue;
                }
                ((ProvisionalResponseRetransmitter) localEntry.getValue()).stopRetransmission();
                if (LOG.isDebugEnabled()) {
                    LOG.logInfo("removing 1XX/INVITE response retransmission handler," + "handlerId=[" + ((ProvisionalResponseRetransmitter) localEntry.getValue()).getRequestInfo() + "]");
                }
                localIterator.remove();
            }
        }
        // Raised outside the reliableResponses lock; through handleEvent and dispatchEvent it
        // reaches the listener of the response's session, since the event carries no request.
        handleEvent(new SipEvent(SipEvent.EventType.Error, SipEvent.ErrorSubType.PRACK_NOT_RECEIVED, null,
                paramSipResponse));
        FinalResponseRetransmitter localFinalResponseRetransmitter =
                findOkHandler(paramProvisionalResponseRetransmitter.getSessionIdValue());
        if (localFinalResponseRetransmitter != null) {
            localFinalResponseRetransmitter.startRetransmission();
        }
    }

    // orders handlers by timeout, ties broken by identity hash
    private static final class HandlerComparator
            implements Comparator<SipSession2>, Serializable {
        @Override
        public int compare(SipSession2 paramSipSession21,
                           SipSession2 paramSipSession22) {
            // Sorts by ascending timeout: timeouts 10 and 30 give -20, so the handler with 10
            // comes first. Equal timeouts fall back to identity hash codes so distinct handlers
            // are usually kept apart in the TreeSet.
            int i = paramSipSession21.getTimeout() - paramSipSession22.getTimeout();
            if (i == 0) {
                return System.identityHashCode(paramSipSession21) - System.identityHashCode(paramSipSession22);
            }
            return paramSipSession21.getTimeout() - paramSipSession22.getTimeout();
        }
    }
}
