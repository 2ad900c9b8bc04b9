/*
 * Routes SIP traffic between the framework's SIP stack and the enabler applications. An incoming
 * initial request is matched to an enabler id by the owner's resolver. An unmatched request gets
 * an error response. A matched request can be rejected by the enabler's listener, held in
 * pendingRequests, or passed to the dispatcher with a handler that starts the enabler and routes
 * it. routeMessage delivers each message to the enabler id stored on its transaction under
 * "sattr.enabler-id", and cleans up the transaction when that enabler is not connected.
 * StateListener turns master-connection events into status notices on the SIP stack.
 */
package app.bridge;

import app.bus.BusException;
import app.bus.InvalidBusException;
import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.Connector;
import app.net.ConnectorException2;

import ims.info.EnablerControl;
import ims.info.ImsFramework;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sip.HeaderField;
import sip.MethodList;
import sip.ReasonHeader;

import sip.core.OutboundEvent;
import sip.core.OutboundEvent.OutboundState;
import sip.core.SessionListener;
import sip.core.SipEvent;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core.TransactionId;
import sip.core.TransactionListener;

import sip.core2.ResultEvent;
import sip.core2.SessionConfig.Destination;
import sip.core2.SessionConfig.Listener;
import sip.core2.StatusEvent;
import sip.core2.TransactionUser;

public class BridgeManager extends TransactionUser {

private static final LogSink logger = LoggerFactory.getLogger(BridgeManager.class);
/**
 * Requests held back by an enabler listener, keyed by the string form of their stack id. Every
 * access locks the map itself, because FrameworkBridge runs startPendingRequest on its own thread.
 * A request leaves the map through startPendingRequest, a matching CANCEL, a DialogListener
 * request event or clearSubscriptions.
 */
private Map<String, SipRequest> pendingRequests = new HashMap<String, SipRequest>();
/**
 * Registered with the framework in the constructor; its onRequest drops any held request whose key
 * equals the transaction id.
 */
private TransactionListener listener4 = new DialogListener();

/**
 * constructor.
 * @param parent Framework Bridge
 */
public BridgeManager(FrameworkBridge parent) {
    super("framework.bridge.brgmgr", parent, 999);
    // StateListener receives the master-connection lifecycle callbacks.
    setListener(new StateListener());
    ((ImsFramework) parent.getFramework())
            .addListener(listener4);
}

private void stopEnabler(String enablerId) {
    getDispatcher().abortEnabler(enablerId);
}

/**
 * broadcast status to all registered listener.
 * @param status status of enabler
 */
void broadcastStatus(int status) {
    // Any exception ends the whole loop, so enablers after the failing one are not notified;
    // nothing is reported to the caller.
    try {
        FrameworkBridge owner = getOwner();
        // send event to all listeners
        for (String enablerId : owner.getEnablerManager().getKeys()) {
            // Enablers with no info or no listener yield null here and are skipped.
            Listener el = getEnablerListener(enablerId);
            if (el != null) {
                el.onStateChanged(status);
            }
        }
    } catch (Exception ex) {
        // ignored
    }
}

void logSipMessage(SipMessage msg) {
    // The debug check only avoids building the string; the text is then written at info level.
    if (logger.isDebugEnabled()) {
        logger.logInfo("doSipMessage: msg=[" + msg + "]");
    }
}

/**
 * send INVITE or cancel to pending request.
 * @param branch branch of pending request
 */
void startPendingRequest(String branch) {
    // The request is removed when it is started, so it is dispatched only once and a later CANCEL
    // reaches the enabler.
    SipRequest pendingRequest;
    // Removing under the lock lets only one caller take a given branch; a second caller for the
    // same branch sees null and returns.
    synchronized (pendingRequests) {
        pendingRequest = pendingRequests.remove(branch);
    }
    if (pendingRequest == null) {
        return;
    }

    if (logger.isDebugEnabled()) {
        logger.logInfo("starting pending request: req=[" + pendingRequest + "]");
    }

    // The enabler's listener sees the request first through onMessage. handlePendingRequest then
    // resolves the enabler id again and starts it.
    Listener el = getEnablerListener(
            getResolver().findEnablerId(pendingRequest));
    if (el != null) {
        el.onMessage(pendingRequest);
    }

    handlePendingRequest(pendingRequest);
}

@Override
public void onValidRequest(final SipRequest req) {
    // A null id means no enabler claims this request.
    String enablerId = getResolver().findEnablerId(req);
    if (logger.isDebugEnabled()) {
        logger.logInfo("doInitialRequest: req=[" + req + "], enablerId=[" + enablerId + "]");
    }
    if (enablerId == null) {
        logger.logDebug("doInitialRequest: target enabler not found. req=[" + req + "]");
        int statusCode;
        String msg;

        // Message type 0 is answered with 481 and every other type with 404.
        if (req.getMessageType() == 0) {
            statusCode = 481;
            msg = "target session not found";
        } else {
            statusCode = 404;
            msg = "target enabler not found";
        }

        // rejectRequest sends the response and then terminates the transaction.
        rejectRequest(req, statusCode, "kennel", msg);
        return;
    }

    final Listener el = getEnablerListener(enablerId);
    if (el != null) {
        logger.logInfo("doInitialRequest: bridge filter is enabled.");
        // A non-null Destination means the listener filters the request out, and its weight is
        // used as the response status. For example, weight 486 sends 486 with the destination's
        // address as the reason text and its extra headers. A weight below 100, such as 0, drops
        // the request with no response at all.
        Destination target = el.selectTargets(req);
        if (target != null) {
            int sc = target.getWeight();
            logger.logDebug("doInitialRequest: rejected by bridge filter. "
                    + "req=[" + req + "],statusCode=[" + sc + "]");
            if (target.getWeight() >= 100) {
                sendErrorResponse(req, target.getWeight(),
                        enablerId, target.getAddress(),
                        target.targetIterator());
            }
            return;
        }
        // A held request gets no further handling until startPendingRequest is called with its
        // stack id.
        if (el.acceptsResponse(req)) {
            logger.logDebug("doInitialRequest: pending request. req=[" + req + "]");
            addPendingRequest(req);
            return;
        }
    } else {
        logger.logInfo("doInitialRequest: bridge filter is disabled.");
    }

    final String enid = enablerId;
    // The handler is registered before trackRequest passes the request to the dispatcher.
    // acceptStatus returns true only when the request was actually routed to the enabler.
    registerHandler(new PendingRequestHandler() {

        @Override
        public boolean acceptStatus(int status) {
            // Any status above 200 rejects the request with that status (for example 503 becomes a
            // 503 response); 200 and below continue.
            if (status > 200) {
                rejectRequest(req, status, enid, "failed to start pcall application");
                return false;
            }
            // start Enabler
            if (!isEnablerRunning(enid)) {
                // startEnabler returned false, so the client gets 500, the enabler is aborted and
                // its listener is told the request is complete.
                logger.logNotice("doInitialRequest: failed to start enabler. enablerId=["
                        + enid + "]");
                rejectRequest(req, 500, enid, "failed to start enabler application");
                stopEnabler(enid);
                if (el != null) {
                    el.onComplete(req);
                }
                return false;
            }

            // The enabler id stored on the transaction is what routeMessage later uses to find the
            // target of this request and of the responses on the same transaction.
            SipSession tr = req.getTransaction();
            tr.setAttribute("sattr.enabler-id", enid);
            // setup enabler LocalTag
            req.getTo().setParameter("imsframeworklocaltagname",
                    tr.getLocalTag());

            // dispatch the request
            try {
                routeMessage(req);
                return true;
            } catch (IOException e) {
                logger.logError("failed to dispatch request", e);
                return false;
            } catch (NullPointerException e) {
                // Without a committed response, this sends 486 directly; unlike rejectRequest, it
                // does not terminate the transaction.
                logger.logNotice("failed to dispatch request. returns 486");
                if (!req.isCommitted()) {
                    try {
                        req.createResponse(486)
                            .send();
                    } catch (IOException e1) {
                        logger.logError("Failed to send 486/INVITE response", e1);
                    }
                }
            } catch (RuntimeException e) {
                logger.logError("failed to dispatch request", e);
                if (!req.isCommitted()) {
                    try {
                        req.createResponse(500).send();
                    } catch (IOException e1) {
                        logger.logError("Failed to send 500/INVITE response", e1);
                    }
                }
            }
            // Reached only after a NullPointerException or another RuntimeException during
            // dispatch.
            return false;
        }

        @Override
        public void onRequestRejected(SipRequest req) {
        }
    });

    trackRequest(req);
}


@Override
public boolean isAcceptable(SipRequest request) {

    return true;
}

@Override
public void dispatchRequest(SipRequest req) throws ConnectorException2 {
    // Message type 6, marked as OPTIONS below, is answered here with 200 and never reaches an
    // enabler.
    if (req.getMessageType() == 6) {
        // handle OPTIONS
        try {
            // start timer before sending response.
            getSipStack().startOptionsTimer();
            req.createResponse(200).send();
            // The transaction is terminated only if the request is still valid after the 200 is
            // sent.
            if (req.isValid()) {
                req.getTransaction().terminate();
            }
        } catch (IOException e) {
            logger.logError("doRequest: failed to send 200/OPTIONS", e);
        }
    } else {
        super.dispatchRequest(req);
    }
}

@Override
public void onResponse(SipResponse resp) {
    logger.logDebug("doResponse: receive response [" + resp + "]");

    try {
        // An IOException is logged and the response is dropped; a RuntimeException is logged and
        // rethrown to the stack.
        routeMessage(resp);
    } catch (IOException e) {
        logger.logError("failed to dispatch response", e);
    } catch (RuntimeException e) {
        logger.logError("failed to dispatch response", e);
        throw e;
    }
}

@Override
public void onInvalidRequest(SipRequest req) {
    logger.logDebug("doSubseqRequest: receive request [" + req + "]");
    // Message type 4 also triggers the dispatcher's onCancel before the request is routed like any
    // other.
    if (req.getMessageType() == 4) {
        cancelRequests();
    }
    try {
        routeMessage(req);
    } catch (IOException e) {
        logger.logError("failed to dispatch response", e);
    } catch (RuntimeException e) {
        logger.logError("failed to dispatch response", e);
        throw e;
    }
}

@Override
public void dispatchEvent(SipEvent event) {
    super.dispatchEvent(event);
    // Error events are handled by the superclass first, then also posted to the SIP stack as a
    // ResultEvent notice.
    if (event.getEventType() == SipEvent.EventType.Error) {
        ResultEvent error = new ResultEvent(
                "framework.bridge", null, event);
        getSipStack().onNotice(error);
    }
}

// NOTE. listener for master connection.
private class StateListener implements SessionListener {

    @Override
    public void onCreated() {
    }

    /**
     * dispatch status to enabler.
     * @param status master state
     * @param subscriptionId subscription ID
     * @param connector connector
     */
    private void broadcast(OutboundState status,
            String subscriptionId, Connector connector) {
        // Each state change becomes a StatusEvent notice on the SIP stack; STOPPED and STARTED
        // carry no subscription or connector.
        OutboundEvent event = new OutboundEvent(status, connector,
                subscriptionId);
        StatusEvent msg = new StatusEvent(
                "framework.bridge", null, event);
        getSipStack().onNotice(msg);
    }

    @Override
    public void onStopped() {
        broadcast(OutboundState.STOPPED, null, null);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onIoError() {
    }

    @Override
    public void onFatalResponse() {
    }

    @Override
    public void onTransactionTimeout() {
    }

    @Override
    public void onTransactionTerminated() {
    }

    @Override
    public void onAckNotReceived() {
        broadcast(OutboundState.STARTED, null, null);

    }

    @Override
    public void onPrackNotReceived() {
    }

    @Override
    public void onRequestSent(String subscriptionId, String address, Connector connector) {
        // start timer before broadcasting the created state.
        getSipStack().startOptionsTimer();
        // The options timer is started before CREATED is broadcast.
        broadcast(OutboundState.CREATED, subscriptionId, connector);
    }

    @Override
    public void onInviteTrying() {
    }

    @Override
    public void onNetworkError() {
    }

    @Override
    public void onResponseReceived(String subscriptionId, String address, Connector connectror) {
        // A response cancels the options timer and reports CLOSED with the given subscription and
        // connector.
        getSipStack().cancelOptionsTimer();
        broadcast(OutboundState.CLOSED, subscriptionId, connectror);
    }
}

/**
 * process pending INVITE request.
 * @param pendingRequest pending request
 */
private void handlePendingRequest(SipRequest pendingRequest) {
    // This follows onValidRequest's start path but skips the listener filter. It registers a
    // handler that accepts any status, then starts the enabler itself instead of inside the
    // handler.
    String enablerId = getResolver().findEnablerId(pendingRequest);
    if (logger.isDebugEnabled()) {
        logger.logInfo("doInitialPendingRequest: req=[" + pendingRequest + "]"
                + ", enablerId=[" + enablerId + "]");
    }
    if (enablerId == null) {
        logger.logDebug("doInitialRequest: target enabler not found. req=["
                + pendingRequest + "]");
        int statusCode;
        String msg;
        if (pendingRequest.getMessageType() == 0) {
            statusCode = 481;
            msg = "target session not found";
        } else {
            statusCode = 404;
            msg = "target enabler not found";
        }
        rejectRequest(pendingRequest, statusCode, "kennel", msg);
        return;
    }

    registerHandler(new PendingRequestHandler() {
        @Override
        public boolean acceptStatus(int status) {
            return true;
        }

        @Override
        public void onRequestRejected(SipRequest req) {
        }
    });

    // The dispatcher is given the request before the enabler is started.
    trackRequest(pendingRequest);

    // start Enabler
    if (!isEnablerRunning(enablerId)) {
        // When the start fails, the client gets 500, the enabler is aborted and its listener's
        // onComplete is called.
        logger.logNotice("doInitialRequest: failed to start enabler. enablerId=["
                + enablerId + "]");
        rejectRequest(pendingRequest, 500, enablerId, "failed to start enabler application");
        stopEnabler(enablerId);
        Listener el = getEnablerListener(enablerId);
        if (el != null) {
            el.onComplete(pendingRequest);
        }
        return;
    }

    // setup enabler LocalTag
    SipSession tr = pendingRequest.getTransaction();
    // Needed so that routeMessage and later responses find this enabler.
    tr.setAttribute("sattr.enabler-id", enablerId);
    pendingRequest.getTo().setParameter("imsframeworklocaltagname",
            tr.getLocalTag());

    // dispatch the request
    try {
        routeMessage(pendingRequest);
    } catch (IOException e) {
        logger.logError("failed to dispatch request", e);
    } catch (NullPointerException e) {
        logger.logNotice("failed to dispatch request. returns 486");
        // Here a NullPointerException is answered through rejectRequest, so the transaction is
        // terminated as well.
        rejectRequest(pendingRequest, 486, "kennel", "failed to dispatch request");
    } catch (RuntimeException e) {
        logger.logError("failed to dispatch request", e);
        rejectRequest(pendingRequest, 500, "kennel", "server internal error");
    }
}

private FrameworkBridge getOwner() {
    return (FrameworkBridge) getParent();
}

/**
 * Any exception from the lookup, including a null info making getListener throw, becomes null, so
 * callers only need a null check.
 */
private Listener getEnablerListener(String enablerId) {
    try {
        return getOwner().findEnablerInfo(enablerId).getListener();
    } catch (Exception ex) {
        return null;
    }
}

private EnablerControl getDispatcher() {
    // The dispatcher is the SIP stack's bus, cast to EnablerControl.
    return (EnablerControl) getSipStack().getBus();
}

private ImsFramework getSipStack() {
    return (ImsFramework) getParent().getFramework();
}

private EnablerResolver getResolver() {
    return getOwner().getResolver();
}

@Override
protected void clearSubscriptions() {
synchronized (pendingRequests) {
    // Held requests are dropped without telling their enabler listeners.
    pendingRequests.clear();
}
}

private void cancelRequests() {
    getDispatcher().onCancel();
}

private void addPendingRequest(SipRequest request) {
synchronized (pendingRequests) {
    // The key must match TransactionId.toString as used by DialogListener and by the CANCEL lookup
    // in routeMessage.
    pendingRequests.put(request.getStackId().toString(), request);
}
}

private void removePendingRequest(String branch, int newInterval) {
SipRequest request;
synchronized (pendingRequests) {
    // Reading and removing under one lock keeps a parallel startPendingRequest from dispatching
    // the same request. Each caller shown passes -1 as newInterval to the listener's onRetry.
    request = pendingRequests.get(branch);
    pendingRequests.remove(branch);
}
if (request != null) {
    if (logger.isDebugEnabled()) {
        logger.logInfo("removing pending request: req=[" + request + "]");
    }
    Listener el = getEnablerListener(getResolver().findEnablerId(request));
    if (el != null) {
        el.onRetry(request, newInterval);
    }
}
}

@Override
public void onFailure(int statusCode, SipMessage req) {
}


private class DialogListener implements TransactionListener{

@Override
public void onRequest(TransactionId tid) {
    removePendingRequest(tid.toString(), -1);
}

@Override
public void onTerminated(TransactionId tid) {
}

@Override
public void onProvisional(TransactionId arg) {
}

@Override
public void onCompleted(TransactionId arg) {
}

@Override
public void onFinal(TransactionId arg) {
}

@Override
public void onTimeout(TransactionId arg) {
}

@Override
public void onError(TransactionId arg) {
}

@Override
public void onCancel2(TransactionId arg) {
}
}


private void rejectRequest(SipRequest resp, int statusCode, String reasonCode,
        String reasonDesc) {
    // This is sendErrorResponse with no extra headers.
    sendErrorResponse(resp, statusCode, reasonCode, reasonDesc, null);
}

private void sendErrorResponse(SipRequest request, int statusCode,
        String reasonCode, String reasonDesc,
        Iterator<HeaderField> addHeaders) {

    // The response carries a Reason header with cause 399 and the given code and text, plus any
    // extra headers. The transaction is terminated even when sending fails.
    SipMessage resp = request.createResponse(statusCode);
    resp.putHeaderValue(67174489, new ReasonHeader(
            399, reasonCode, reasonDesc));
    if (addHeaders != null) {
        while (addHeaders.hasNext()) {
            HeaderField header = addHeaders.next();
            resp.putHeader(header);
        }
    }
    try {
        resp.send();
    } catch (IOException e) {
        logger.logError("sendErrorResponse: failed to send internal error response", e);
    }
    ((SipSession) request.getTransaction()).terminate();
}

private boolean isEnablerRunning(String enablerId) {
    // This does not just check the enabler: it asks the dispatcher to start it, and true means the
    // start succeeded.
    return getDispatcher().startEnabler(enablerId);
}

private void registerHandler(PendingRequestHandler handler) {
    getDispatcher().setEndPreIncomingListener(handler);
}

private void trackRequest(SipRequest req) {
    // Callers register the handler first, so the dispatcher has it before this request arrives.
    getDispatcher().onStartPreIncoming(req);
}

@Override
public MethodList getMessageFactory() {
    MethodList list = getOwner().getEnablerManager().getDefaultRoute();
    // Code 6 is added to the default route list returned by the enabler manager before it is
    // handed out.
    list.addCode(6);
    return list;
}

private void routeMessage(SipMessage msg) throws BusException {
    String enablerId = null;
    try {
        enablerId = (String)msg.getTransaction().getAttribute(
                "sattr.enabler-id");

        // With no enabler id on the transaction, only a CANCEL request can still be handled, and
        // only by matching a held request.
        if (enablerId == null) {
            if (msg.isCancel() && msg.isRequest()) {
                TransactionId tid = msg.getStackId();
                if (tid != null) {
                    // The CANCEL's stack id with method 2 forms the key of the request it cancels.
                    // A matched request is removed and reported to its listener, and nothing is
                    // routed. Java monitors are reentrant, so the nested lock in
                    // removePendingRequest does not block.
                    tid = tid.withMethod(2);
                    String branch;
                    synchronized (pendingRequests) {
                        branch = tid.toString();
                        if (pendingRequests.containsKey(branch)) {
                            logger.logInfo("pending request has been canceled");
                            removePendingRequest(branch, -1);
                            return;
                        }
                    }
                }
            }
            // Every other message without an enabler id raises InvalidBusException, which is
            // logged at debug below and rethrown.
            throw new InvalidBusException("invalid enablerId. enablerId=[" + enablerId + "]");
        }
        // A connected enabler receives the message over the dispatcher.
        if (((EnablerControl)getDispatcher())
                .isConnected(enablerId)) {
            ((EnablerControl)getDispatcher())
                    .sendSipMessage(enablerId, msg);
        } else {
            // The target enabler is not running. Cleanup transaction.
            logger.logNotice("slave is not connected. invalidate session." + " enablerId=[" + enablerId + "]");

            // If the response message to be dropped is 2xx on INVITE, send ACK and BYE before terminating the transaction.
            if ((msg.isResponse()) && (msg.isInvite())
                && ((200 <= ((SipResponse)msg).getStatusCode()) && (((SipResponse)msg).getStatusCode() < 300))
                && (((SipResponse)msg).getRequest() != null)) {

                // Send ACK.
                try {
                    ((SipResponse)msg).createAck().send();

                    // Send BYE.
                    SipMessage bye = msg.getTransaction().createRequest(5);
                    // The BYE is created on the same transaction, after the ACK for the 2xx.
                    bye.send();

                } catch (IOException e) {
                    logger.logError("Failed to send ACK or BYE request", e);
                }
            }
            // Reached in every not-connected case, whether or not ACK and BYE were sent.
            msg.getTransaction().terminate();
        }
    } catch (InvalidBusException e) {
        logger.logDebug("invalid bus. enablerId=[" + enablerId + "]");
        throw e;
    }

}

}
