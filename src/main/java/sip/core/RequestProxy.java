/*
 * Forks one SIP request to one or more next hops and relays the answers back upstream. The
 * constructor ties the proxy to the request and runs the check hooks. proxyTo and proxyToAll build
 * one branch per hop in createBranches, keyed by the branch id of a freshly inserted via entry,
 * and forwardBranches sends each branch not yet sent and starts its Timer C on a shared
 * single-thread scheduler. Responses enter through onResponse and processResponse, which match
 * them to a branch and forward those below 300. Once every branch is final, terminateProxy answers
 * with the best failure, cancels the rest and ends sessions. The final check runs under the
 * proxy's monitor on both the response path and the timer thread.
 */
package sip.core;

import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.ConnectorException2;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import lombok.SneakyThrows;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.DelegatingHeader;
import sip.HeaderField;
import sip.RawMessage;
import sip.BranchGenerator;
import sip.errors.InvalidSyntaxException;

public class RequestProxy {

    private static LogSink log = LoggerFactory.getLogger(RequestProxy.class);

    /**
     * Template for the entry createBranchRequest adds under header 201785402; if parsing fails in
     * the static block it stays null and no entry is added.
     */
    private static SipAddress dummyRoute;

    static {
        try {
            dummyRoute = new SipAddress("<sip:127.0.0.1;lr>;_dummy_");
        } catch (InvalidSyntaxException e) {
            log.logException("Failed to create dummy Address", e);
        }
    }

    private SipSession session;

    /**
     * Keyed by the branch parameter of each branch request's top via entry, the same value
     * processResponse reads from a reply. Every access synchronizes on the map itself.
     */
    private Map<String, ProxyBranch> branches = new HashMap<String, ProxyBranch>();

    /**
     * Set.add returning false is what keeps forwardBranches from sending a branch a second time,
     * even when callers overlap.
     */
    private Set<ProxyBranch> forwardedBranches = new HashSet<ProxyBranch>();

    private SipRequest request;

    private String outboundAddress;

    /**
     * When set, forwardBranches writes it as the user part of each branch's first 201785402 entry.
     */
    private String routeParam;

    /**
     * When set, getNextHop returns it for every request, ahead of header 201785414 and the request
     * URI.
     */
    private SipUri route;

    /**
     * Shared by all proxies, so every Timer C expiry runs handleBranchTimeout on this one thread
     * rather than the caller's.
     */
    private static ScheduledExecutorService timerService = Executors.newSingleThreadScheduledExecutor();

    /**
     * The proxy is linked to the request before verification; checkMaxForwards can throw out of
     * the constructor when Max-Forwards is zero.
     */
    public RequestProxy(SipRequest request) {
        this.session = request.getTransaction();
        this.request = request;
        request.setRequestProxy(this);
        verifyRequest(request);
    }

    /**
     * Two independent steps on a copy: if the request URI is one of the session's service routes,
     * it is replaced by the last 201785414 entry, which getLastRoute also removes. Then, if the
     * top route with its user part cleared is a service route, that entry is dropped.
     */
    private void normalizeRoutes(SipRequest request) {
        AudioRoute reqUri = request.getRequestUri();

        if (getRoutes().contains(reqUri)) {
            SipUri lastRoute = getLastRoute(request);

            if (lastRoute != null) {
                if (log.isDebugEnabled()) {
                    log.logInfo("replacing request URI with end of route,reqUri=[" + reqUri + ",lastRoute=[" + lastRoute
                            + "]");
                }

                request.setRequestUri(lastRoute);
            }
        }

        SipUri topRoute = request.getTopRoute();

        if (topRoute != null) {
            if (topRoute.getUser() != null) {
                // Clearing the user on a clone keeps the header's own URI intact; the user-less
                // copy is only used for the set lookup.
                topRoute = (SipUri) topRoute.clone();
                topRoute.setUser(null);
            }

            if (getRoutes().contains(topRoute)) {
                if (log.isDebugEnabled()) {
                    log.logInfo("removing top Route header,topRoute=[" + topRoute + "]");
                }

                removeTopRoute(request);
            }
        }
    }

    private void processResponse(SipResponse response) {
        // The lookup key is the branch parameter this proxy generated in createBranchRequest;
        // replies for unknown branches are dropped.
        ProxyBranch branch = getBranch(response.getLeadingHeader().getBranchParameter());

        if (branch == null) {
            if (log.isDebugEnabled()) {
                log.logInfo("No proxy branch found,branch=[" + response.getLeadingHeader().getBranchParameter() + "]");
            }

            return;
        }

        if (response.getStatusCode() < 200) {
            updateTimerC(branch);
        }

        // Strips the top entry of header 100728920, the one createBranchRequest inserted, before
        // the reply is stored or sent upstream.
        response.getHeader(100728920).remove2(0);
        branch.setResponse(response);

        // Only codes below 300 go upstream immediately; for example, 180 and 200 are forwarded,
        // but 486 is held until terminateProxy picks the best final response.
        if (response.getStatusCode() < 300) {
            SipResponse forwarded = forwardResponse(response);
            branch.setChildSession(forwarded.getTransaction());
        }

        // The same monitor that handleBranchTimeout takes, so this check and terminateProxy never
        // overlap with the timer path.
        synchronized (this) {
            if (allBranchesFinal()) {
                terminateProxy();
            }
        }
    }

    /**
     * Clones the reply, retargets it at the original request's stack and connection, gives it a
     * session from getOrCreateSession, and notifies the listener when serving. It then sends the
     * clone. A send failure is only logged, and the clone is still returned so processResponse can
     * record its transaction.
     */
    private SipResponse forwardResponse(SipResponse response) {
        SipResponse forwarded = (SipResponse) response.clone();
        forwarded.setRequest(request);
        forwarded.setStack(request.getStack());
        forwarded.setConnection(request.getConnection());

        SipSession forwardingSession = getOrCreateSession(response);
        forwarded.setTransaction(forwardingSession);

        // Every listener exception, including Throwable, is caught so the send below still
        // happens.
        if (isServing()) {
            try {
                forwardingSession.getListener().onResponse(forwarded);
            } catch (ConnectorException2 e) {
                log.logCritical("Failed to process response", e);
            } catch (Throwable e) {
                log.logCritical("Failed to process response", e);
            }
        }

        try {
            forwarded.send();
        } catch (IOException e) {
            log.logException("Failed to proxy response, response=[" + response + "]", e);
        }

        return forwarded;

    }

    /**
     * Removes and returns the last 201785414 entry: for [A, B, C] it returns C and leaves [A, B],
     * and for [A] it returns A and removes the whole header. It returns null when the header is
     * absent or empty.
     */
    private SipUri getLastRoute(SipRequest request) {
        HeaderField header = request.getHeader(201785414);

        if (header == null || header.size2() == 0) {
            return null;
        }

        SipAddress addr = null;

        if (header.size2() == 1) {
            DelegatingHeader header2 = (DelegatingHeader) header.getParsed(0);
            request.removeHeader(201785414);
            addr = header2.getDelegate();
        } else {
            DelegatingHeader delHeader = (DelegatingHeader) header.remove2(header.size2() - 1);
            addr = delHeader.getDelegate();
        }

        return (SipUri) addr.getUri();
    }

    /**
     * The original transaction ends if it is still valid. A branch keeps its sessions only when
     * its stored response is a 2xx to INVITE or SUBSCRIBE. A 486, a 200 to any other method, or no
     * response at all terminates both the branch session and any child session.
     */
    private void cleanupBranches() {
        if (request.isValid()) {
            request.getTransaction().terminate();
        }

        for (ProxyBranch branch : getBranches()) {
            boolean ok = false;
            SipResponse response = branch.getResponse();

            if (response != null) {
                if (response.isInvite() || response.isSubscribe()) {
                    if (200 <= response.getStatusCode() && response.getStatusCode() < 300) {
                        ok = true;
                    }
                }
            }

            if (ok == false) {
                branch.getSession().terminate();
                SipSession childSession = branch.getChildSession();

                if (childSession != null) {
                    childSession.terminate();
                }
            }
        }
    }

    /**
     * Drops the first entry, or the whole header when only one is left; an empty header is left as
     * it is.
     */
    private void removeTopRoute(SipRequest request) {
        HeaderField routeHeader = request.getHeader(201785414);

        if (routeHeader != null) {
            if (routeHeader.size2() == 1) {
                request.removeHeader(201785414);
            } else if (routeHeader.size2() > 1) {
                routeHeader.remove2(0);
            }
        }
    }

    private void startTimerC(ProxyBranch branch) {
        if (log.isDebugEnabled()) {
            String branchId = branch.getRequest().getLeadingHeader().getBranchParameter();
            log.logInfo("starting Timer C,branch=[" + branchId + "],timeout=[" + branch.getTimeout() + "]");
        }

        TimerCTask timerTask = new TimerCTask(branch);
        int timeout = branch.getTimeout();
        // The future is stored on the branch so that branch.cancel can stop it later.
        branch.setTimer(timerService.schedule(timerTask, timeout, TimeUnit.SECONDS));
    }

    private void terminateProxy() {
        if (log.isDebugEnabled()) {
            log.logInfo("terminate proxy");
        }

        SipResponse bestResponse = getBestResponse();
        // getBestResponse never returns a 1xx or 3xx, so statusCode is a 2xx, a code of 400 or
        // above, or 408 when nothing final arrived.
        int statusCode = (bestResponse != null) ? bestResponse.getStatusCode() : 408;

        // A 2xx best response was already forwarded in processResponse, so only failures are
        // answered here.
        if (400 <= statusCode) {
            SipResponse response = request.createResponse(statusCode);
            // The To tag and the value of header 65626 are copied from the chosen branch reply
            // into the new response.
            String toTag = (bestResponse != null) ? bestResponse.getTo().getParameter("tag") : null;

            if (toTag != null) {
                response.getTo().setParameter("tag", toTag);
            }

            String authHeader = (bestResponse != null) ? bestResponse.tryHeaderValue(65626) : null;

            if (authHeader != null) {
                response.setHeaderByName("WWW-Authenticate", authHeader);
            }

            if (isServing()) {
                try {
                    request.getTransaction().getListener().onResponse(response);
                } catch (ConnectorException2 e) {
                    log.logCritical("Failed to process response", e);
                }
            }

            try {
                response.send();
            } catch (IOException e) {
                log.logException("Failed to send final response", e);
            }
        }

        // Cancel before cleanup so unfinished INVITE branches receive CANCEL while their sessions
        // still exist.
        cancelAll();
        cleanupBranches();
    }

    private void handleBranchTimeout(ProxyBranch branch) {
        synchronized (this) {
            // cancelBranch marks the branch finished, so a timeout alone can make allBranchesFinal
            // true.
            cancelBranch(branch);

            if (allBranchesFinal()) {
                terminateProxy();
            }
        }
    }

    private void updateTimerC(ProxyBranch branch) {
        if (log.isDebugEnabled()) {
            String branchId = branch.getRequest().getLeadingHeader().getBranchParameter();
            log.logInfo("updating Timer C,branch=[" + branchId + "],timeout=[" + branch.getTimeout() + "]");
        }
    }

    private void verifyRequest(SipRequest request) {
        if (log.isDebugEnabled()) {
            log.logInfo("verify request's validity");
        }

        checkVia(request);
        checkMaxForwards(request);
        checkPath(request);
        checkContact(request);
    }

    private void pushRoute(SipRequest request, AudioRoute next) {
        HeaderField header = request.getHeader(201785414);

        DelegatingHeader newHeader = new DelegatingHeader(new SipAddress(next));

        if (header == null) {
            request.putHeader(new HeaderField(201785414, newHeader));
        } else {
            header.add2(newHeader);
        }
    }

    /**
     * A CANCEL goes out only when the original request is an INVITE and the branch has no final
     * response. branch.cancel then stops the timer and marks the branch finished in every case.
     */
    private void cancelBranch(ProxyBranch branch) {
        if (log.isDebugEnabled()) {
            String branchId = branch.getRequest().getLeadingHeader().getBranchParameter();
            log.logInfo("canceling branch,branch=[" + branchId + "]");
        }

        if (request.isInvite()) {
            if (branch.isFinished() == false) {
                try {
                    SipRequest cancel = branch.getRequest().createCancel();
                    cancel.send();
                } catch (IOException e) {
                    log.logException("Failed to cancel request", e);
                }
            }
        }

        branch.cancel();
    }

    private void cancelAll() {
        for (ProxyBranch branch : getBranches()) {
            cancelBranch(branch);
        }
    }

    /**
     * Returns true for an empty branch map.
     */
    private boolean allBranchesFinal() {
        for (ProxyBranch branch : getBranches()) {
            if (branch.isFinished() == false) {
                return false;
            }
        }
        return true;
    }

    private SipRequest createBranchRequest(AudioRoute next, SipRequest prototype) {
        SipRequest newRequest = (SipRequest) prototype.clone();
        newRequest.setRequestUri(next);

        int maxFwd = newRequest.getMaxForwards();
        // Max-Forwards is decremented: 70 becomes 69, and 1 becomes 0. A value of 0 or below is
        // reset to 70.
        newRequest.setMaxForwards((maxFwd) > 0 ? maxFwd - 1 : 70);

        // Insert Record-Route header
        if (isRecordRouting() && dummyRoute != null) {
            newRequest.addHeaderValue(201785402, new DelegatingHeader((SipAddress) dummyRoute.clone()));
        }

        // Runs before the via entry is added, so route rewriting sees only the copied headers.
        fixLooseRoute(newRequest);

        // Insert Via header
        HeaderField viaHeader = newRequest.getHeader(100728920);
        // Assumes the copy already carries header 100728920; the new entry goes at index 0, and
        // its generated branch becomes the key in branches.
        RawMessage via = new RawMessage("SIP/2.0", 1, "127.0.0.1", -1);
        via.setBranch(BranchGenerator.generate(newRequest, false));
        viaHeader.insert(0, via);

        return newRequest;
    }

    private SipRequest cloneRequest(SipRequest from) {
        // The copy is always made from the proxy's own request; the argument only supplies the
        // session for createSession.
        SipRequest newRequest = (SipRequest) request.clone();
        SipSession branchSession = createSession(from);
        newRequest.setTransaction(branchSession);
        normalizeRoutes(newRequest);

        return newRequest;
    }

    /**
     * Creates a session in the same context keyed on request URI, Call-ID, From and To, and reuses
     * the original session's listener so branch events reach the same handler.
     */
    private SipSession createSession(SipRequest forRequest) {
        SipSession session = forRequest.getTransaction();
        SipSession branchSession = session.getContext2().createSessionWithId(forRequest.getRequestUri(),
                forRequest.getCallId(), forRequest.getFrom(), forRequest.getTo());

        branchSession.setMode(3);
        branchSession.setListener(session.getListener());

        return branchSession;
    }

    /**
     * Swaps secondary and tertiary on a clone, so (p, s, t) becomes (p, t, s); the source key is
     * not changed.
     */
    private CompositeKey copySessionId(CompositeKey src) {
        CompositeKey sessId = (CompositeKey) src.clone();
        sessId.setSecondary(src.getTertiary());
        sessId.setTertiary(src.getSecondary());

        return sessId;
    }

    private ProxyBranch getBranch(String id) {
        synchronized (branches) {
            return branches.get(id);
        }
    }

    /**
     * Returns a snapshot, so callers iterate without holding the map lock and branches added
     * meanwhile don't disturb the loop.
     */
    private List<ProxyBranch> getBranches() {
        synchronized (branches) {
            return new ArrayList<ProxyBranch>(branches.values());
        }
    }

    /**
     * Skips 1xx and 3xx replies, returns the first 2xx at once, and otherwise keeps the last reply
     * of 400 or above that it visits. For [180, 302, 486] it returns 486, for [486, 200] it
     * returns 200, and with no final replies it returns null.
     */
    private SipResponse getBestResponse() {
        SipResponse response = null;

        for (ProxyBranch branch : getBranches()) {
            SipResponse r = branch.getResponse();

            if (r != null) {
                int status = r.getStatusCode();

                if (status < 200) {
                    continue;
                }

                if (status < 300) {
                    response = r;
                    break;
                }

                if (status < 400) {
                    continue;
                }

                response = r;
            }
        }

        return response;
    }

    private Set<SipUri> getRoutes() {
        return session.getServiceRoutes();
    }

    /**
     * Synchronized so that two replies resolving to the same swapped key cannot both create a
     * session. A new session gets To and From in the reverse of the order createSession uses.
     */
    private synchronized SipSession getOrCreateSession(SipResponse response) {
        SipSession oldSession = response.getTransaction();
        TransactionLayer context = oldSession.getContext2();
        CompositeKey sessionId = copySessionId(oldSession.getSessionId());

        if (log.isDebugEnabled()) {
            log.logInfo("looking for session to proxy response,sessionId=[" + sessionId + "]");
        }

        SipSession session = context.getSession(sessionId);

        if (session == null) {
            if (log.isDebugEnabled()) {
                log.logInfo("creating session to proxy response,sessionId=[" + sessionId + "]");
            }

            session = context.createSessionWithId(request.getRequestUri(), response.getCallId(), response.getTo(),
                    response.getFrom());

            session.setMode(3);
            session.setListener(oldSession.getListener());
        }

        return session;
    }

    /**
     * Reads the URI of the first 201785402 entry; a non-SIP URI or a missing header gives null.
     */
    private SipUri getPathRoute(SipRequest request) {
        DelegatingHeader header = (DelegatingHeader) request.getFirstHeader(201785402);

        if (header == null) {
            return null;
        }

        AudioRoute uri = header.getDelegate().getUri();

        if (uri.isSipUri()) {
            return (SipUri) uri;
        }

        return null;
    }

    /**
     * With a request URI X and routes [R1, R2], where R1 has no loose-routing flag, the result is
     * URI R1 with routes [R2, X]. Nothing changes when X is not a SIP URI.
     */
    private void fixLooseRoute(SipRequest request) {
        SipUri topRoute = request.getTopRoute();

        if (topRoute != null && topRoute.isLooseRouting() == false) {
            AudioRoute route = request.getRequestUri();

            if (route.isSipUri()) {
                pushRoute(request, (SipUri) route);
                removeTopRoute(request);
                request.setRequestUri(topRoute);
            }
        }
    }

    public void proxyTo(AudioRoute next) {
        List<AudioRoute> nextHops = new ArrayList<AudioRoute>(1);
        nextHops.add(next);
        proxyToAll(nextHops);
    }

    /**
     * forwardBranches sends every branch in the map that has not been sent before.
     */
    public void proxyToAll(List<? extends AudioRoute> nextHops) {
        if (log.isDebugEnabled()) {
            log.logInfo("proxying request");
        }

        // createBranches stores the new branches in the map; calling again adds more hops, and
        // forwardBranches sends only the ones not yet sent.
        createBranches(nextHops).iterator();

        forwardBranches();
    }

    public void forwardBranches() {
        for (ProxyBranch branch : getBranches()) {
            synchronized (forwardedBranches) {
                // The branch is claimed before sending, so overlapping calls cannot both send it.
                if (forwardedBranches.add(branch) == false) {
                    continue;
                }
            }
            try {
                SipRequest request = branch.getRequest();
                request.setDestination(getNextHop(request));
                request.setSourceAddress(outboundAddress);

                if (routeParam != null) {
                    getPathRoute(request).setUser(routeParam);
                }

                request.send();
                startTimerC(branch);
            } catch (IOException e) {
                log.logException("Failed to proxy request", e);
            }
        }
    }

    /**
     * Empty overridable check, called from verifyRequest alongside the other checks.
     */
    protected void checkPath(SipRequest request) {
    }

    @SneakyThrows
    protected void checkMaxForwards(SipRequest request) {
        if (request.getMaxForwards() == 0) {
            throw new SipUnsupportedException("Max-Forwards header field has zero value");
        }
    }

    protected void checkContact(SipRequest request) {
    }

    protected void checkVia(SipRequest request) {
    }

    public List<ProxyBranch> createBranches(List<? extends AudioRoute> nextHops) {
        SipRequest prototype = cloneRequest(request);
        List<AudioRoute> nextHops2 = new ArrayList<AudioRoute>();
        AudioRoute reqUri = prototype.getRequestUri();

        // A maddr parameter on the request URI overrides the given hops, leaving a single branch
        // to a copy of that URI.
        if (reqUri.isSipUri() && ((SipUri) reqUri).getParameter("maddr") != null) {
            nextHops2.add((SipUri) reqUri.clone());
        } else {
            nextHops2.addAll(nextHops);
        }

        synchronized (branches) {
            for (AudioRoute next : nextHops2) {
                SipRequest newRequest = createBranchRequest(next, prototype);
                String branchId = newRequest.getLeadingHeader().getBranchParameter();
                ProxyBranch branch = new ProxyBranch(this, newRequest);

                if (log.isDebugEnabled()) {
                    String requestBranch = request.getLeadingHeader().getBranchParameter();
                    log.logInfo("creating proxy branch,orig.branch=[" + requestBranch + "],forwarding.branch=["
                            + branchId + "]");
                }

                branches.put(branchId, branch);
            }

            // Returns every branch in the map, including those from earlier calls, not only the
            // new ones.
            return new ArrayList<ProxyBranch>(branches.values());
        }
    }

    void onResponse(SipResponse response) {
        if (log.isDebugEnabled()) {
            log.logInfo("response received");
        }

        // Replies to a CANCEL are dropped here, before branch lookup.
        if (response.isCancel()) {
            return;
        }

        HeaderField viaHeader = response.getHeader(100728920);
        // A reply must carry this proxy's via entry plus at least one upstream entry; with fewer
        // than two it is not relayed.
        if ((viaHeader == null) || viaHeader.size2() < 2) {
            log.logDebug("Unexpected Via header field found, ignore...");
            return;
        }
        processResponse(response);
    }

    /**
     * Order of precedence: the fixed route field, then the first 201785414 entry, then the request
     * URI if it is a SIP URI; anything else gives null.
     */
    public SipUri getNextHop(SipRequest request) {
        if (route != null) {
            return route;
        }

        HeaderField routeHeader = request.getHeader(201785414);

        if ((routeHeader != null) && routeHeader.size2() != 0) {
            DelegatingHeader header = (DelegatingHeader) routeHeader.getParsed(0);

            return (SipUri) header.getDelegate().getUri();
        }

        AudioRoute reqUri = request.getRequestUri();

        if (reqUri.isSipUri() == false) {
            return null;
        }

        return (SipUri) reqUri;
    }

    public boolean isRecordRouting() {
        return session.isInitialized();
    }

    public boolean isServing() {
        return session.isReliable();
    }

    /**
     * One task is scheduled per sent branch; it only logs and hands the branch to
     * handleBranchTimeout under the proxy's monitor.
     */
    private class TimerCTask implements Runnable {

        private ProxyBranch branch;

        private TimerCTask(ProxyBranch branch) {
            this.branch = branch;
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                String branchId = branch.getRequest().getLeadingHeader().getBranchParameter();
                log.logInfo("TimerC expired,branch=[" + branchId + "]");
            }

            handleBranchTimeout(branch);
        }
    }
}
