/*
 * Acts as a transaction user that only originates subscriptions: it creates SubscribeSession
 * objects, keeps them in a list, and builds their requests through createSubscribeRequest. Each
 * response, failed send or subsequent request is handed to the session found in the "subscription"
 * attribute of its transaction, and is logged and dropped when there is none. Incoming requests
 * are refused: isAcceptable returns false and onValidRequest throws. The event name is fixed per
 * handler, while the expiry value can be replaced through setExpires. Sessions are added and
 * removed under a lock on the list.
 */
package sip.event;

import logging.LoggerFactory;
import app.log2.LogSink;
import app.net.ConnectorException2;
import net.oblafen.AudioRoute;
import sip.MethodList;
import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core2.CodeTable;
import sip.core2.TransactionUser;

import java.util.LinkedList;
import java.util.List;

/**
 * Transaction user that creates and tracks the outgoing subscriptions for
 * one event package. Responses and in-dialog requests are routed to the
 * subscription stored on their transaction.
 */
public class SubscribeHandler extends TransactionUser {

    private static final LogSink log2 = LoggerFactory
            .getLogger(SubscribeHandler.class);

    /**
     * Shared by every instance; getMessageFactory returns this same object.
     */
    private static final MethodList config;

    static {
        // Built once when the class loads, so a change made to it through getMessageFactory is
        // seen by every handler.
        config = new MethodList();
        config.addCode(9);
    }

    /**
     * Event package name; the constructor rejects null and there is no setter, so getEvent never
     * returns null.
     */
    private String event;

    /**
     * Taken from the caller without any range check, and replaced by setExpires without locking.
     */
    private long expires;

    /**
     * Sessions made by createSubscription; LinkedList is not thread-safe, so each access in this
     * class synchronizes on the list itself.
     */
    private List<SubscribeSession> subscriptions2;

    public SubscribeHandler(String name, CodeTable codeTable, int port,
            String eventType, long expires) {
        super(name, codeTable, port);
        // Only the event is checked; a null event fails with IllegalArgumentException before
        // anything is logged or stored.
        if (eventType == null) {
            throw new IllegalArgumentException("argument event can't be null");
        }
        log2.logInfo("event=[" + eventType + "], " + "expires=[" + expires
                + "]");
        this.event = eventType;
        this.expires = expires;
        this.subscriptions2 = new LinkedList<SubscribeSession>();
    }

    /**
     * The cast throws ClassCastException if the attribute holds an object of another type.
     */
    private SubscribeSession findSubscription(SipSession tx) {
        return (SubscribeSession) tx.getAttribute("subscription");
    }

    @Override
    public void onFailure(int ecode, SipMessage currentMessage) {
        // One buffer serves both log lines; it is emptied with delete before the second message is
        // built.
        StringBuffer msg = new StringBuffer();
        msg.append("doSendError: ecode=[").append(StatusNames.nameOf(ecode))
                .append("], msg=[").append(currentMessage).append("]");
        log2.logDebug(msg.toString());
        SubscribeSession s = findSubscription(currentMessage.getTransaction());
        // With no matching session the failure is only logged, and onSendError is not called.
        if (s == null) {
            msg.delete(0, msg.length());
            msg.append("doSendError: no subscription found. ecode=[").append(
                    StatusNames.nameOf(ecode)).append("], msg=[").append(
                    currentMessage).append("]");
            log2.logDebug(msg.toString());
            return;
        }
        s.onSendError(ecode, currentMessage);
    }

    protected SipRequest createSubscribeRequest(AudioRoute from, AudioRoute to,
            AudioRoute contact) {
        // The from route is passed on as is, while to and contact are each wrapped in a SipAddress
        // with a null first argument.
        return createRequest(8, from, new SipAddress(null, to),
                new SipAddress(null, contact));
    }

    public SubscribeSession createSubscription(AudioRoute localPUI,
            AudioRoute remotePUI, AudioRoute remoteContact,
            AudioRoute localPreferredURI) {

        // A missing local or remote identity makes the method return null after a notice instead
        // of throwing, so callers must check the result; remoteContact is not checked.
        if (localPUI == null) {
            log2.logNotice("createSubscription: invaled arg!! (localPUI==null)");
            return null;
        }
        if (remotePUI == null) {
            log2.logNotice("createSubscription: invaled arg!! (remotePUI==null)");
            return null;
        }
        // A missing preferred URI is only logged, and null is passed on to the session.
        if (localPreferredURI == null) {
            log2.logInfo("createSubscription: localPreferredURI is not specified!");
        }
        SubscribeSession s = new SubscribeSession(this, localPUI, remotePUI,
                remoteContact, localPreferredURI);
        synchronized (subscriptions2) {
            subscriptions2.add(s);
        }
        return s;
    }

    public void removeSubscription(SubscribeSession session) {
        // The session is terminated before it leaves the list; a null session throws
        // NullPointerException here, and a session that is not in the list is still terminated.
        session.terminate();
        synchronized (subscriptions2) {
            subscriptions2.remove(session);
        }
    }

    public String getEvent() {
        return event;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    @Override
    public void onValidRequest(SipRequest req) throws ConnectorException2 {
        // Any request that reaches this path is rejected with ConnectorException2.
        throw new ConnectorException2(
                "SubscribeHandler never receives requests");
    }

    @Override
    public void onResponse(final SipResponse res) {
        log2.logDebug("doResponse, res=[" + res + "]");
        // Responses are matched to their session through the transaction, the same lookup that
        // onFailure uses.
        SubscribeSession s = findSubscription(res.getTransaction());
        if (s == null) {
            log2.logNotice("doSubseqRequest, no subscription. " + "res=["
                    + res + "]");

        } else {
            s.onResponse(res);
        }
    }

    @Override
    public void onInvalidRequest(SipRequest req) {
        log2.logDebug("doSubseqRequest, req=[" + req + "]");
        // The session is found the same way as for responses and gets the request through
        // onSubsequentRequest.
        SubscribeSession s = findSubscription(req.getTransaction());
        if (s == null) {
            log2.logNotice("doSubseqRequest, no subscription. " + "req=[" + req
                    + "]");
        } else {
            s.onSubsequentRequest(req);
        }

    }

    @Override
    public MethodList getMessageFactory() {
        // Returns the shared static list itself, not a copy.
        return config;
    }

    @Override
    public boolean isAcceptable(SipRequest request) {
        // Returns false for every request, whatever it holds.
        return false;
    }

}
