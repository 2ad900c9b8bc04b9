/*
 * Sits between the SIP stack and its sessions: it resolves and rotates the P-CSCF server
 * addresses, creates ChallengeRequest sessions, completes outgoing requests with routes, an
 * optional session header and authorization, and retries requests answered with 401 or 407 when
 * the auth manager accepts the realm. Outgoing requests pass through handleOutgoingRequest, which
 * may first rebind the stack to a newly resolved P-CSCF address and then adjusts targets for the
 * network mode before handing the request to the base class; responses pass through
 * dispatchResponse. The address list and its index are shared state, guarded by locking the list
 * itself. setAuthHandler must be called before responses are dispatched, because the auth paths
 * use authHandler without a null check.
 */
package ims.info;

import app.bridge.BridgeManager;
import logging.LoggerFactory;
import app.log2.LogSink;
import app.net.Connector;
import auth.AuthException;
import auth.AuthManager;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.BranchGenerator;
import sip.CSeq;
import sip.DigestChallenge;
import sip.RawMessage;
import sip.TextHeaderValue;
import sip.core.OutboundEvent;
import sip.core.SessionListener;
import sip.core.SipAddress;
import sip.core.SipEvent;
import sip.core.SipMessage;
import sip.core.SipParseException;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core.SipSession2;
import sip.core.SipStack;
import sip.core.TransactionId;
import sip.core2.FrameworkException;
import sip.core2.FrameworkNotice;
import sip.core2.ParticipantGroup;
import sip.core2.ProfileRegistry;
import sip.core2.SessionInfo;

public class PcscfProxy extends ParticipantGroup {

    private static final LogSink LOG3 = LoggerFactory.getLogger(PcscfProxy.class);
    private ImsFramework config2;
    /**
     * Seeded from the clock and used only to pick a random starting index when the address list is
     * replaced.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Holds only IPv4 addresses, with no duplicates, and also serves as the lock for itself and
     * pcscfIndex.
     */
    private List<InetAddress> pcscfAddresses = new ArrayList<InetAddress>();
    /**
     * Can fall out of range after the list changes (and stays -1 after an empty refresh); the
     * readers reset it to 0 when it is past the end.
     */
    private int pcscfIndex = 0;
    private AuthManager authHandler;
    /**
     * Maps each challenged request to its retry and each retry back to the request it replaces;
     * always accessed while holding its own lock.
     */
    private WeakHashMap<SipRequest, SipRequest> recoveredTxns = new WeakHashMap<SipRequest, SipRequest>();

    public PcscfProxy(ImsFramework config2, SessionInfo info) {
        super(0, info);
        this.config2 = config2;
    }

    /**
     * Returns true only for a 401 or 407 that carries a challenge header with a realm the auth
     * manager accepts; a 407 is checked as a proxy challenge. When the manager's default-realm
     * mode is on, a non-null realm from the challenge is stored as the default before the check.
     */
    private boolean handleAuthChallenge(SipResponse res) {
        DigestChallenge challenge;
        boolean proxy;
        if (res.getStatusCode() == 401) {
            challenge = (DigestChallenge) res.getFirstHeader(65626);
            proxy = false;
        } else if (res.getStatusCode() == 407) {
            challenge = (DigestChallenge) res.getFirstHeader(65589);
            proxy = true;
        } else {
            return false;
        }

        if (challenge == null) {
            return false;
        }

        String realm = challenge.getRealm();

        if (realm != null && this.authHandler.isDefaultRealmEnabled()) {
            this.authHandler.setDefaultRealm(realm);
        }

        return this.authHandler.isAcceptableRealm(realm, proxy);
    }

    /**
     * Decides whether dispatchMessage adds authorization. Outside the IMS profile the answer is
     * always yes. Under IMS it is yes only for requests marked with the credential attribute,
     * which dispatchResponse sets on retries; for any other request the manager's authenticators
     * are cleared and no header is added.
     */
    private boolean checkCredentials(SipRequest req) {

        if (ProfileRegistry.isIms(config2.getInt(65537))) {
            if (req.getAttribute("credential") != null) {
                return true;
            } else {
                authHandler.clearAuthenticators();
                return false;
            }
        } else {
            return true;
        }
    }
    
    // Refreshes the P-CSCF list and points the stack and the request at the current address.
    private boolean applyPcscfAddress(SipRequest request) {
        boolean ret = false;

        synchronized (pcscfAddresses) {
            // Records whether no address was known before this refresh; it decides the return
            // value on both the success path and the DNS-failure path.
            boolean initial = pcscfAddresses.isEmpty();

            try {
                // A false refresh means the lookup was skipped, there was no resolvable name, or
                // the list is unchanged, so nothing is rebound and the caller sends the request
                // normally.
                if (!refreshPcscfAddresses()) {
                    return false;
                }

                InetAddress currAddr = getCurrentPcscfAddress();
                try {
                    // The chosen address is stored before the server info objects for the stack
                    // and the transaction are built on the following lines.
                    config2.setAddressFor("framework", 262147, currAddr);

                    SipStack s = config2.getSipStack();
                    s.sendViaTcp(config2.buildServerInfo());
                    s.sendViaTls(config2.buildServerInfoWithPort());

                    request.getTransaction().setLocalTarget(config2.buildServerInfo());
                    request.getTransaction().setDialogTarget(config2.buildServerInfoWithPort());

                } catch (FrameworkException e) {
                    LOG3.logError("Failed to config PCSCF address", e);
                    return false;
                }

                // Reports true only when an existing list was replaced. A first population returns
                // false, so the initial request still goes out.
                ret = (!initial);
            } catch (UnknownHostException uhe) {
                LOG3.logError("Failed to get SIP server IP address list from DNS", uhe);

                // On a DNS failure a notice is forwarded and the result is inverted: true when no
                // list existed yet, which makes the caller skip sending and schedule a recovery.
                config2.forwardEvent(new FrameworkNotice(1));
                ret = initial;
            }
        }
        return ret;
    }

    /**
     * Re-resolves the host name behind the current framework address and replaces the list when
     * the resolved IPv4 set differs from it. Returns true only on replacement. It returns false
     * when the enabler is connected for spitz.call, when no address is set, when the address has
     * no host name, or when the set is unchanged. An UnknownHostException from the lookup
     * propagates to applyPcscfAddress.
     */
    private boolean refreshPcscfAddresses() throws UnknownHostException {
        EnablerControl enablerCtrl = (EnablerControl) config2.getBus();
        if (enablerCtrl.isConnected("spitz.call")) {
            return false;
        }

        boolean ret = false;
        InetAddress _current = config2.getAddressFor("framework", 262147);
        if (_current == null) {
            return false;
        }

        // InetAddress.toString() has the form <host name>/<literal IP>
        String _fqdn = _current.toString();
        String fqdn = _fqdn.substring(0, _fqdn.indexOf("/"));

        if (fqdn.length() == 0) {
            return false;
        }

        if (LOG3.isDebugEnabled()) {
            LOG3.logInfo("getting pcscf ip address,fqdn=[" + fqdn + "]");
        }

        // Blocking DNS lookup; every returned address is examined below.
        InetAddress[] addrs = InetAddress.getAllByName(fqdn);

        // Create empty list of pcscp addresses to check their uniqueness
        Set<InetAddress> set = new HashSet<InetAddress>();

        // Only IPv4 results are kept. A name that resolves only to IPv6 yields an empty set, and
        // that still counts as a change when the list was non-empty.
        for (InetAddress addr : addrs) {
            if (addr instanceof Inet6Address) {
                LOG3.logDebug("skip adding inet6Address=[" + addr + "]");
            } else if (addr instanceof Inet4Address) {
                LOG3.logDebug("adding inet4Address=[" + addr + "]");
                set.add(addr);
            }
        }

        if (LOG3.isDebugEnabled()) {
            LOG3.logInfo("pcscf ip address list=[" + set + "]");
        }

        synchronized (pcscfAddresses) {
            // Size plus containsAll is enough to detect any difference, because both sides hold
            // distinct elements: the set by nature, and the list because it was filled from an
            // earlier set.
            if (pcscfAddresses.size() != set.size() || !pcscfAddresses.containsAll(set)) {
                if (LOG3.isDebugEnabled()) {
                    LOG3.logInfo("pcscf ip address list is changed,initial=[" + pcscfAddresses.isEmpty() + "]");
                }

                boolean initial = pcscfAddresses.isEmpty();

                pcscfAddresses.clear();
                pcscfAddresses.addAll(set);

                // The current address keeps its position only on the first population. On a later
                // change, or when the current address is no longer listed, a random index from 0
                // to size-1 is chosen. Example: on a first population with the current address at
                // index 1, the index stays 1.
                pcscfIndex = pcscfAddresses.indexOf(_current);
                if (!pcscfAddresses.isEmpty() && (pcscfIndex == -1 || !initial)) {
                    pcscfIndex = random.nextInt(pcscfAddresses.size());
                }

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Acts only on INVITE and CANCEL under an NcomFmc profile whose index is at least the
     * NCOM_FMC_B_PLUS_5 offset. Vpn mode applies when the network info string starts with "vpn"
     * (case-insensitive); otherwise, including when the string is unset, internet mode applies. If
     * the destination matches the policy for that mode, the transaction's targets are rebuilt from
     * the framework server info, and in vpn mode the remote target in the route is updated as
     * well.
     */
    private void switchNetworkMode(SipRequest req) {

        if (!req.isInvite() && !req.isCancel()) {
            return;
        }

        int profile = this.config2.getInt(65537);
        ChallengeRequest txn = (ChallengeRequest) req.getTransaction();

        if (ProfileRegistry.isNcomFmc(profile)
                && (ProfileRegistry.NCOM_FMC_B_PLUS_5 - ProfileRegistry.NCOM_FMC_B <= ProfileRegistry
                        .getIndex(profile))) {
            SipUri uri = txn.getDestination(req);
            String host = uri.getHost();
            String transport = uri.getParameter("transport");
            int port = uri.getPort();

            String networkInfo = this.config2.getString(196617);

            if (networkInfo == null || !networkInfo.toLowerCase().startsWith("vpn")) {
                if (this.config2.matchesNetworkPolicy("internet",
                        host, port, transport)) {
                    LOG3.logInfo("[ncom b] network mode change found (internet mode),request["
                            + req
                            + "] is sent using TLS");
                    txn.setRemoteTarget(this.config2.buildServerInfo());
                    txn.setLocalTarget(this.config2.buildServerInfo());
                    txn.setDialogTarget(this.config2.buildServerInfoWithPort());
                }
            } else {
                if (this.config2.matchesNetworkPolicy("vpn",
                        host, port, transport)) {
                    LOG3.logInfo("[ncom b] network mode change found (vpn mode),request["
                            + req
                            + "] is sent using "
                            + transport
                            + "]");
                    txn.setRemoteTarget(this.config2.buildServerInfo());
                    txn.setLocalTarget(this.config2.buildServerInfo());
                    txn.setDialogTarget(this.config2.buildServerInfoWithPort());
                    txn.updateRemoteTargetInRoute(this.config2.buildServerInfo());
                }
            }
        }
    }
    /**
     * Marks the request as coming from a slave, so handleOutgoingRequest takes the slave CANCEL
     * path. A CANCEL is matched by Call-ID and From tag against this group's sessions, skipping
     * sessions whose mode is 3; the first match wins, and null means no match. Any other request
     * uses the base lookup.
     */
    public ChallengeRequest findSlaveTransaction(SipRequest req) {
        req.setAttribute("imsframeworkslavemessage", "true");

        if (req.isCancel()) {
            String callId = req.getCallId();
            String tag = req.getFrom().getParameter("tag");

            for (SipSession session : getSessions()) {
                if (session.getCallId().equals(callId)
                        && session.getLocalTag().equals(tag) && session.getMode() != 3) {
                    return (ChallengeRequest) session;
                }
            }
            return null;
        } else {
            return (ChallengeRequest) super.findSession(req);
        }
    }

    /**
     * Resets the index to 0 when the list is empty (and returns null) or when the index is past
     * the end. Example: after the list shrinks from 3 entries to 2 with the index at 2, entry 0 is
     * returned.
     */
    public InetAddress getCurrentPcscfAddress() {
        synchronized (pcscfAddresses) {
            if (pcscfAddresses.isEmpty()) {
                pcscfIndex = 0;
                return null;
            }
            if (pcscfAddresses.size() <= pcscfIndex) {
                pcscfIndex = 0;
            }
            return pcscfAddresses.get(pcscfIndex);
        }
    }

    /**
     * Supplies the value for the header that dispatchMessage adds, read from the configuration on
     * each call.
     */
    TextHeaderValue createSessionHeader() {
        return new TextHeaderValue(config2.getString(196610));
    }

    /**
     * When isRequest is false and a request is given, the request is completed before the base
     * class handles it. The session header is added if it is absent and framework core is off;
     * authorization is then added when checkCredentials allows it.
     */
    @Override
    protected void dispatchMessage(boolean isRequest, SipRequest req, SipResponse res)
            throws SipParseException, IOException {

        if (!isRequest && req != null) {

            // add the session header if it is missing
            if (!isFrameworkCoreEnabled() && req.getFirstHeader(131159) == null) {
                req.setHeader(131159, createSessionHeader());
            }

            if (checkCredentials(req)) {
                this.authHandler.addAuthorizationHeader(req);
            }
        }

        super.dispatchMessage(isRequest, req, res);
    }

    public boolean isFrameworkCoreEnabled() {
        return this.config2.isEnabledFor("framework.core", 131077);
    }

    public void setAuthHandler(AuthManager authHandler) {
        this.authHandler = authHandler;
    }

    /**
     * All three factory overrides create ChallengeRequest sessions, which the ChallengeRequest
     * casts elsewhere in this class rely on.
     */
    @Override
    protected SipSession buildSession(SipRequest initialReq, AudioRoute r, String callId,
            SipAddress from, long localSeq, SipAddress to, long remoteSeq) {
        return new ChallengeRequest(r, callId, from, localSeq, to, remoteSeq, this);
    }

    @Override
    protected SipSession createSessionWithLocalIp(AudioRoute r, SipAddress from, SipAddress to) {
        // The local address from the session info is passed as the Call-ID argument.
        String callId = ((SessionInfo) this.getConfig()).getLocalAddress();
        return new ChallengeRequest(callId, r, from, to, this);
    }

    @Override
    protected SipSession createSessionWithHost(AudioRoute r, String remoteHost, SipAddress from, SipAddress to) {
        return new ChallengeRequest(r, remoteHost, from, to, this);
    }

    @Override
    public void clear() {
        super.clear();

        // Also drops every challenge/retry pairing, under the map's lock.
        synchronized (this.recoveredTxns) {
            this.recoveredTxns.clear();
        }
    }

    /**
     * Fans an outbound event out to session listeners, mapping CREATED, CLOSED, STARTED, STOPPED
     * and IOERROR to one listener callback each. The first BridgeManager handler is served first.
     * If that handler has no listener, it is still remembered and skipped in the second loop, so
     * it gets no callback at all. Every other handler that has a listener is then notified in
     * order.
     */
    @Override
    protected void handleOutboundEvent(OutboundEvent event) {
        String regId = event.getReason();
        Connector connector = event.getSubscription();
        String flowToken = event.getSubscriptionId();

        // Logged at fatal level whenever error logging is enabled; connectorId is null when the
        // event carries no connector.
        if (LOG3.isErrorEnabled()) {
            String connectorId = connector == null ? null : connector
                    .getId().toString();
            LOG3.logFatal("sip outbound event received,subtype=["
                    + event.getSubType() + "],regId=[" + regId
                    + "],flowToken=[" + flowToken + "],connectorId=["
                    + connectorId + "]");
        }

        SipSession2 publicUserSession = null;

        // the bridge session is notified first
        for (SipSession2 session : getHandlers()) {
            if (!(session instanceof BridgeManager)) {
                continue;
            }

            SessionListener listener = session.getListener();
            publicUserSession = session;
            if (listener == null) {
                break;
            }

            SipEvent.EventSubType subType = event.getSubType();

            if (OutboundEvent.OutboundState.CREATED == subType) {
                listener.onRequestSent(regId, flowToken, connector);
            } else if (OutboundEvent.OutboundState.CLOSED == subType) {
                listener.onResponseReceived(regId, flowToken, connector);
            } else if (OutboundEvent.OutboundState.STARTED == subType) {
                listener.onAckNotReceived();
            } else if (OutboundEvent.OutboundState.STOPPED == subType) {
                listener.onStopped();
            } else if (OutboundEvent.OutboundState.IOERROR == subType) {
                listener.onFatalResponse();
            } else {
                LOG3.logNotice("Unexpected SIP outbound event,subtype=[" + subType + "]");
            }
            // Only the first bridge handler is considered, whether or not the subtype was
            // recognised.
            break;
        }

        for (SipSession2 session : getHandlers()) {
            // If no bridge handler was found, every handler is visited here.
            if (publicUserSession != null && session == publicUserSession) {
                continue;
            }

            SessionListener listener = session.getListener();
            if (listener == null) {
                continue;
            }

            SipEvent.EventSubType subType = event.getSubType();

            if (OutboundEvent.OutboundState.CREATED == subType) {
                listener.onRequestSent(regId, flowToken, connector);
            } else if (OutboundEvent.OutboundState.CLOSED == subType) {
                listener.onResponseReceived(regId, flowToken, connector);
            } else if (OutboundEvent.OutboundState.STARTED == subType) {
                listener.onAckNotReceived();
            } else if (OutboundEvent.OutboundState.STOPPED == subType) {
                listener.onStopped();
            } else if (OutboundEvent.OutboundState.IOERROR == subType) {
                listener.onFatalResponse();
            } else {
                LOG3.logNotice("Unexpected SIP outbound event,subtype=[" + subType + "]");
            }
        }
    }

    /**
     * Prepares and sends a request. Under an NcomFmc profile with an index above 2, an initial
     * request first triggers a P-CSCF refresh. When applyPcscfAddress reports true, the request is
     * not sent here; a quick recovery is scheduled one second later instead. Otherwise the targets
     * are adjusted for the network mode, the destination and route headers are set, slave CANCELs
     * are rewritten, the internal local-tag parameter is removed, and the base class sends the
     * request.
     */
    @Override
    protected void handleOutgoingRequest(SipRequest req) throws SipParseException, IOException {
        int profile = this.config2.getInt(65537);

        if (ProfileRegistry.isNcomFmc(profile)
                && (ProfileRegistry.getIndex(profile) > 2)) {
            if (req.isInitial()) {
                // applyPcscfAddress takes the same lock again; Java monitors are reentrant, so
                // this nesting does not block.
                synchronized (pcscfAddresses) {
                    if (applyPcscfAddress(req)) {
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                LOG3.logDebug("pcscf addresses changed, starting quick recovery");
                                config2.requestQuickRecovery(2);
                            }
                        };

                        this.config2.scheduleTimerTask(task, 1000L);

                        return;
                    }
                }
            }
        }

        ChallengeRequest txn = (ChallengeRequest) req.getTransaction();

        switchNetworkMode(req);

        // The destination is read from the transaction after switchNetworkMode has had its chance
        // to change the targets.
        req.setDestination(txn.getDestination(req));

        txn.addRouteHeaders(req);

        if (req.isCancel()) {
            // Only CANCELs marked by findSlaveTransaction take this path.
            if (req.getAttribute("imsframeworkslavemessage") != null) {
                req.getFrom().removeParameter("imsframeworklocaltagname");

                // Builds a key by replacing the method in this CANCEL's transaction id
                // (withMethod(2)); a request stored on the transaction under that key is cancelled
                // directly.
                TransactionId id = TransactionId.fromRequest(req)
                        .withMethod(2);
                SipRequest inviteReq = (SipRequest) txn.getAttribute(id
                        .toString());

                if (inviteReq != null) {
                    if (LOG3.isDebugEnabled()) {
                        LOG3.logInfo("transaction is terminated for received cancel from slave,transactionId=["
                                + id + "]");
                    }
                    // The stored request's own CANCEL is sent in place of the slave's, and the
                    // slave's request itself is not sent.
                    super.handleOutgoingRequest(inviteReq.createCancel());
                    return;
                }

                // Otherwise the CANCEL must follow the last INVITE sent in this session; if there
                // is none, an IOException is raised.
                SipRequest pendingReq = txn.getCancelRequest();
                if (pendingReq == null) {
                    throw new IOException("no invite request to cancel");
                }

                RawMessage dest = pendingReq.getLeadingHeader();
                RawMessage src = req.getLeadingHeader();

                // Copied so that the CANCEL's leading header names the same host, port and
                // transport as that of the pending INVITE.
                src.setHost(dest.getHost());
                src.setPort(dest.getPort());
                src.setTransportType(dest.getTransportType());

                // Sets the same empty "_dummy_" parameter that createRetryRequest puts on the
                // header it builds.
                src.setParameter("_dummy_", "");

                // Registers the pending INVITE with the recovery manager under the CANCEL-derived
                // id, unless a live client transaction already has that id, so a later response
                // for the id can still find its request.
                if (ProfileRegistry.isNcomFmc(profile)
                        && (ProfileRegistry.getIndex(profile) > 2)) {
                    RecoveryTxnManager txnMgr = config2.getRequestManager();
                    if (txnMgr.findClientTransaction(id) == null) {
                        txnMgr.recoverClientTxn(id, pendingReq);
                    }
                }
            }
        }

        // Stripped from every request before the base class sends it.
        req.getFrom().removeParameter("imsframeworklocaltagname");
        super.handleOutgoingRequest(req);

        // Recorded after sending, so getCancelRequest returns the most recent INVITE of this
        // session.
        if (req.isInvite()) {
            txn.setCancelRequest(req);
        }
    }

    public void clearPcscfAddresses() {
        synchronized (this.pcscfAddresses) {
            pcscfAddresses.clear();
        }
    }

    public boolean hasPcscfAddress(InetAddress address) {
        synchronized (this.pcscfAddresses) {
            return pcscfAddresses.contains(address);
        }
    }

    /**
     * Creates and registers a session for a forked INVITE. The session uses the INVITE's Call-ID,
     * From and To, a local CSeq one past the INVITE's (CSeq 10 gives 11), a remote CSeq of -1, and
     * targets taken from the outbound proxies. If the From carries the internal local-tag
     * parameter, its value becomes the new session's From tag, and the parameter is removed from
     * the INVITE.
     */
    public ChallengeRequest createForkedTransaction(SipRequest forkedInvite) {
        AudioRoute route = forkedInvite.getRequestUri();

        ChallengeRequest forkedTxn = new ChallengeRequest(
                route, forkedInvite.getCallId(), forkedInvite.getFrom(),
                forkedInvite.getCseq() + 1, forkedInvite.getTo(), -1, this);

        String forkedToTag = forkedInvite.getFrom().getParameter("imsframeworklocaltagname");
        if (forkedToTag != null) {
            if (LOG3.isDebugEnabled()) {
                LOG3.logInfo("replace local tag,name=[" + forkedToTag + "]");
            }

            forkedTxn.getFrom().setTag(forkedToTag);
            forkedInvite.getFrom().removeParameter("imsframeworklocaltagname");
        }

        forkedTxn.setLocalTarget(getOutboundProxy());
        forkedTxn.setDialogTarget(getSecureOutboundProxy());

        addSession(forkedTxn);

        return forkedTxn;
    }

    /**
     * A 401 or 407 with an acceptable realm is handled here when the session info enables flag
     * 131073. The auth manager processes the challenge, a retry is built and paired with the
     * request it replaces, the retry is sent, and the response is not passed on. An AuthException
     * falls through to the base dispatch. Other status codes reset the auth error counts and are
     * passed on; an unhandled 401 or 407 is passed on without a reset.
     */
    @Override
    protected void dispatchResponse(SipResponse res) {
        if (LOG3.isDebugEnabled()) {
            LOG3.logInfo("dispatching response,res=[" + res + "]");
        }

        if (handleAuthChallenge(res)
                && ((SessionInfo) getConfig()).isEnabled(131073)) {
            if (LOG3.isDebugEnabled()) {
                LOG3.logInfo("hooked " + res.getStatusCode() + " for default realm");
            }

            try {
                this.authHandler.handleChallenge(res);

                SipRequest reqForChallenge = createRetryRequest(res);

                synchronized (this.recoveredTxns) {
                    // When the challenged request is itself a retry, the lookup returns the
                    // original request, so every retry maps back to the same origin. Example: A is
                    // challenged and retried as B; B is challenged and retried as C; now C maps to
                    // A and A maps to C. Only a first challenge stores the original on the
                    // transaction, keyed by its connection's string form.
                    SipMessage orgReq = (SipRequest) this.recoveredTxns.get(res.getRequest());
                    if (orgReq == null) {
                        orgReq = res.getRequest();

                        String key = orgReq.getConnection().toString();
                        res.getTransaction().setAttribute(key, orgReq);
                    }
                    ((WeakHashMap) this.recoveredTxns).put(orgReq, reqForChallenge);

                    // To find source of challenge request
                    ((WeakHashMap) this.recoveredTxns).put(reqForChallenge, orgReq);
                }

                long time = 0;

                // Only a 401 to a REGISTER gets a timestamp of 500; every other retry uses 0.
                if (res.isRegister() && res.getStatusCode() == 401) {
                    time = 500;
                }

                if (LOG3.isErrorEnabled()) {
                    LOG3.logFatal("send challenge request,req=["
                            + reqForChallenge + "], delay=["
                            + time + "]");
                }

                try {
                    reqForChallenge.setTimestamp(time);
                    // Marks the retry so that checkCredentials adds authorization to it under IMS.
                    reqForChallenge.setAttribute("credential", Boolean.TRUE);
                    reqForChallenge.send();
                } catch (IOException e) {
                    LOG3.logError("failed to send retry request", e);

                    // A send failure becomes a network I/O error event for the retry, and the
                    // response still does not reach the base dispatch.
                    SipEvent event = new SipEvent(SipEvent.EventType.Error,
                            SipEvent.ErrorSubType.NETWORK_IO,
                            reqForChallenge, null);
                    handleEvent(event);
                }

                return;
            } catch (AuthException e) {
                LOG3.logCritical("Authentication failed", e);
            }
        } else if (res.getStatusCode() != 401 && res.getStatusCode() != 407) {
            this.authHandler.resetErrorCounts(res
                    .getStatusCode());
        }

        super.dispatchResponse(res);
    }

    /**
     * The challenged request again, in its session with the next CSeq and a new Via branch, so it
     * goes out through this layer as a new transaction (RFC 3261 section 22.2).
     */
    private SipRequest createRetryRequest(SipResponse res) {
        ChallengeRequest txn = (ChallengeRequest) res.getTransaction();
        SipRequest retry = (SipRequest) res.getRequest().clone();
        long seq = txn.getCseq();
        txn.setCseq(seq + 1);
        retry.setHeader(16842771, new CSeq(seq, retry.getMethod()));
        RawMessage via = new RawMessage("SIP/2.0", 1, "127.0.0.1", -1);
        via.setBranch(BranchGenerator.generate(retry, false));
        via.setParameter("_dummy_", "");
        retry.setHeader(100728920, via);
        retry.setProcessor(this);
        return retry;
    }

    /**
     * Returns the partner of the given request: the retry for an original, or the original for a
     * retry; returns null when the request is not paired.
     */
    SipRequest getRecoveredTransaction(SipRequest key) {
        synchronized (this.recoveredTxns) {
            return (SipRequest) this.recoveredTxns.get(key);
        }
    }

    /**
     * Advances the index with wrap-around: with 3 addresses, index 2 goes to 0. An index already
     * out of range restarts at 0, and an empty list returns null with the index reset.
     */
    public InetAddress nextPcscfAddress() {
        synchronized (this.pcscfAddresses) {

            if (pcscfAddresses.isEmpty()) {
                pcscfIndex = 0;
                return null;
            }

            if (pcscfAddresses.size() > pcscfIndex) {
                ++pcscfIndex;
                if (pcscfIndex == pcscfAddresses.size()) {
                    pcscfIndex = 0;
                }
            } else {
                pcscfIndex = 0;
            }

            return pcscfAddresses.get(pcscfIndex);
        }
    }
}
