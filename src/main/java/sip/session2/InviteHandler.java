package sip.session2;

import app.log2.LogSink;
import app.net.Connector;
import app.net.ConnectorException;
import app.net.ConnectorException2;
import app.bus.BusException;
import logging.LoggerFactory;
import net.oblafen.AudioRoute;
import sip.MethodList;
import sip.core.SessionListener;
import sip.core.SipAddress;
import sip.core.SipEvent;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core2.CodeTable;
import sip.core2.ProfileRegistry;
import sip.core2.TransactionUser;
import sip.core2.TransactionUser.StatusNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A transaction-user to handle the invite transactions.
 */
public class InviteHandler extends TransactionUser {
    
    /** The logger for this class.*/
    private static final LogSink log = LoggerFactory.getLogger(InviteHandler.class);

    /** methods supported by this transaction user. */
    private static final MethodList supportedExtensions = new MethodList();
    static {
        // These method codes are held in a static list shared by all instances.
        // getMessageFactory() may add code 7 to it at run time.
        supportedExtensions.addCode(2);
        supportedExtensions.addCode(4);
        supportedExtensions.addCode(5);
        supportedExtensions.addCode(3);
        supportedExtensions.addCode(10);
    }

    /**
     * The listener for the incoming INVITES.
     */
    private InviteListener listener5;

    /** The InviteDialogSession that have been started. */
    private ArrayList<InviteDialogSession> sessions;

    /**
     * Creates a new instance of <code>InviteHandler</code>
     *<br>
     * By specifying <code>InviteListener</code>
     * this instance listens incoming 'INVITE' requests.
     *
     * @param name the name passed to the parent transaction user.
     * @param profiles provides the packages extending methods.
     * @param pooling passed to the parent transaction user.
     * @param listener listens incoming INVITE requests.
     */
    public InviteHandler(
      String      name,
      CodeTable   profiles,
      int         pooling,
      InviteListener listener) {
        // Java requires super() first, so the parent is constructed even when the listener check
        // below then throws.
        super(name, profiles, pooling);
        log.logDebug("InviteHandler");

        // null?
        if (listener == null) {
            throw new IllegalArgumentException(
              "argument listener can't be null"
            );
        }

        // Lookups, additions in createSession, removals and the event forwarder synchronize on
        // this list, because the forwarder iterates it from its callbacks.
        this.listener5 = listener;
        this.sessions = new ArrayList<InviteDialogSession>();

        // install listener
        setListener(new SessionEventForwarder());
    }
    
    /**
     * Finds the InviteDialogSession that owns the specified session.
     *
     * @param session the session
     * @return the corresponding InviteDialogSession, null if not found
     */
    private InviteDialogSession findSession(SipSession session) {
        // Linear search under the list lock. Matching uses equals() on each wrapped SipSession, so
        // if two sessions wrap equal objects the first one wins.
        synchronized (sessions) {
            log.logFatal("findSession: target=[" + session.getSessionId() + "]," +
                         " listSize=[" + sessions.size() + "]");
            if (sessions.size() > 0) {
                Iterator<InviteDialogSession> it = sessions.iterator();
                while (it.hasNext()) {
                    InviteDialogSession target = it.next();
                    log.logFatal("findSession: check=[" + target + "]");
                    if (target.getSessionObject().equals(session)){
                        return target;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * notifies the error occurrence to the session of the message.
     * 
     * @param reason the reason of the error
     * @param cause the message that causes the error, could be a response or a request
     */
    @Override
    public void onFailure(int reason, SipMessage cause) {
        // The transaction of the failing message is the key used to find its session.
        InviteDialogSession session = findSession(cause.getTransaction());

        log.logDebug(
          "doSendError: ecode=[" + StatusNames.nameOf(reason) + "], " +
          "msg=[" + cause + "]"
        );

        // A failure for a message with no registered session is logged and dropped. Nothing is
        // thrown back to the caller.
        if (session == null) {
            log.logNotice(
              "InviteSession not found. " +
              "ecode=[" + StatusNames.nameOf(reason) + "], " +
              "msg=[" + cause + "]"
            );
            return;
        }
        
        session.onSendError(reason, cause);
    }

    /**
     * Creates a new instance of <code>InviteDialogSession</code>.
     * <br>
     * The InviteDialogSession instance can communicate
     * to only the specified remote-address.
     * <br>
     * Application needs be listening the event from InviteDialogSession.
     * @param from
     * @param to the PUID of the called party
     * @param localAddr
     * @param advertise
     * @return a new InviteDialogSession instance
     * @throws IllegalArgumentException if <code>to</code> is null
     */
    public InviteDialogSession createSession(
        SipAddress from,
        AudioRoute to,
        AudioRoute localAddr,
        boolean advertise) {
        // Only to is checked. from and localAddr are passed on without a check.
        if (to == null) throw new IllegalArgumentException(
            "invalid arg (remotePuid==null)"
        );
       
        InviteDialogSession isession = null;
        // Version level 6 or above selects InviteSession. An invalid version or a lower level
        // falls back to InviteDialogSession. onInitialRequest applies the same rule.
        int spec = getSupportedVersion();
        if ((ProfileRegistry.isNcomFmc(spec) == true) &&
            (ProfileRegistry.getIndex(spec) >= 6)) {
            // newer versions use InviteSession
            isession = new InviteSession(from, new SipAddress(null, to), localAddr, advertise, this);
        } else {
            isession = new InviteDialogSession(from, new SipAddress(null, to), localAddr, advertise, this);
        }
        
        log.logFatal("createSession: isession=[" + isession + "]");

        // record this new session
        synchronized (this.sessions) {
            // From here on the session is visible to findSession and receives flow events from the
            // forwarder.
            this.sessions.add(isession);
        }
        
        return isession;
    }

    /**
     * Returns the invite version of the parent status,
     * or the default version if it can't be read.
     *
     * @return the supported version
     */
    /*package*/ int getSupportedVersion() {
        try {
            // The status key 65537 is used as given.
            return getParentStatus().getInt(65537);
        } catch (RuntimeException e) {
            // Any failure falls back to ProfileRegistry.NONE, so the version
            // checks never throw.
            return ProfileRegistry.NONE;
        }
    }

    /**
     * Removes the specified InviteDialogSession from this InviteHandler.
     * <br>
     * This method is invoked by InviteDialogSession itself.
     * <br>
     * @param session the session to be removed
     */
    protected void removeSession(InviteDialogSession session) {
        log.logFatal("removeSession: isession=[" + session + "]");
        // The session is told its timer expired before it leaves the list, so it can still be
        // found while that call runs.
        session.onTimerExpired();
        synchronized (this.sessions) {
            this.sessions.remove(session);
        }
        
        return;
    }

    /**
     * Creates a request with the specified method.
     * <br>
     * This delegates to the parent's <code>createRequest()</code>.
     * <br>
     * @param methodCode
     * @param uri
     * @param from
     * @param to
     * @return the created request
     */
    @Override
    protected SipRequest createRequest(
      int methodCode,
      AudioRoute uri,
      SipAddress from,
      SipAddress to) {
        // Declaring the override in this package lets other classes in sip.session2 call it
        // through this handler.
        return super.createRequest(methodCode, uri, from, to);
    }

    /**
     * Invoked by parents.
     * <br>
     * Handles the initial request that is out of the sessions
     * under this TransactionUser, and starts a new session for it.
     * <br>
     * @param request the received initial request
     */
    @Override
    public void onValidRequest(SipRequest request) {
        log.logDebug("doInitialRequest. req=[" + request + "]");

        // handle here.
        InviteDialogSession ins = null;
        try {
            int spec = getSupportedVersion();
            if ((ProfileRegistry.isNcomFmc(spec) == true) && 
                    (ProfileRegistry.getIndex(spec) >= 6)) {
                ins = new InviteSession(request, this);
            } else {
                ins = new InviteDialogSession(request, this);
            }
            // The session is added before startSession runs, so findSession already sees it while
            // the listener runs. A ConnectorException removes it again.
            synchronized (this.sessions) {
                this.sessions.add(ins);
            }
            log.logFatal("doInitialRequest: add isession=[" + ins + "]");
            this.listener5.startSession(ins, request);
        } catch (ConnectorException e) {
            log.logError("doInitialRequest. unsupported extenstions are found." ,e);
            // ins is null only when the session constructor threw, and in that case nothing was
            // added.
            if (ins != null) {
                synchronized (this.sessions) {
                    this.sessions.remove(ins);
                }
            }
        }
    }

    /**
     * Invoked by parents.
     * <br>
     * This delegates the response to the
     * <code>InviteDialogSession</code> instance it belongs to.
     * @param res
     * @exception ConnectorException2
     * when no session is found for the response.
     */
    @Override
    public void onResponse(SipResponse res) throws ConnectorException2 {
        log.logDebug("doResponse. res=[" + res + "]");

        InviteDialogSession ins = findSession(res.getTransaction());

        // An unknown transaction is reported to the parent as ConnectorException2. onFailure, by
        // contrast, only logs.
        if (ins == null) {
            throw new ConnectorException2("failed to find InviteSession");
        }

        // An IOException raised while the session handles the response is printed and not
        // rethrown, so the caller returns normally.
        try {
            ins.receiveResponse(res);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * Invoked by parents.
     * <br>
     * This delegates a request within an established dialog to the
     * <code>InviteDialogSession</code> instance it belongs to.
     * <br>
     *
     * @param req is the request within a dialog.
     * @exception ConnectorException2
     * when no session is found for the request.
     */
    @Override
    public void onInvalidRequest(SipRequest req) throws ConnectorException2 {
        log.logDebug("doSubseqRequest. req=[" + req + "]");

        InviteDialogSession ins = findSession(req.getTransaction());

        // As in onResponse, a request from an unknown transaction is reported as
        // ConnectorException2.
        if (ins == null) {
            throw new ConnectorException2("failed to find InviteSession");
        }

        // An IOException raised while the session handles the request is printed and not rethrown.
        try {
            ins.receiveRequest(req);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * Returns the supported methods by this.
     * <br>
     * Method code 7 is added for versions that support it.
     * @return the supported methods by this TransactionUser.
     */
    @Override
    public MethodList getMessageFactory() {
        
        // The version is re-read on every call. Code 7 goes into the static list that all
        // instances share.
        if (ProfileRegistry.isNcomFmc(getSupportedVersion()) == true) {
            supportedExtensions.addCode(7);
        }

        return supportedExtensions;
    }
    
    /**
     * determines whether the specified request is acceptable or not.<br>
     * Only messages of type 2 are passed to the listener.
     *
     * @param req the request to be checked
     * @return true if the request is acceptable, else false.
     */
    @Override
    public boolean isAcceptable(SipRequest req) {
        boolean accept = false;

        // Requests of any other message type are refused without asking the listener.
        if (req.getMessageType() == 2) {
            accept = this.listener5.accepts(req);
        }

        return accept;
    }
    
    /**
     * Invoked from TransactionUser.
     * <br>
     * notifies that the specified <code>event</code>
     * was generated from the timer
     * in Transaction.
     *
     * @param event is the event object
     */
    @Override
    public void onAckNotReceived(SipEvent event) {
        log.logInfo("noAckReceived,event=[" + event + "]");

        // get the response
        SipMessage msg = event.getResponse();

        // Without a response there is no transaction to map to a session, so the timeout is only
        // logged.
        if (msg == null) {
            // no 200/INVITE response -> no session exists
            log.logNotice("no 200/INVITE response found");
            return;
        }
        
        SipSession tx = msg.getTransaction();
        InviteDialogSession idsession = findSession(tx);
        if (idsession == null) {
            log.logNotice(
                ((tx == null) ?
                    ("InviteSession not found.") :
                    ("InviteSession not found. session=[" + tx.getSessionId() + "]"))
            );
            return;
        }
        
        // Only a registered session is told about the missing ACK. Otherwise the event is logged
        // and dropped.
        idsession.onNoAckReceived();
        
        return;
    }
    
    /**
     * Invoked from TransactionUser.
     * <br>
     * notifies that the specified <code>event</code>
     * was generated from the timer
     * in Transaction.
     *
     * @param event is the event object
     */
    @Override
    public void onPrackNotReceived(SipEvent event) {
        log.logInfo("noPrackReceived,event=[" + event + "]");

        // forward
        super.onPrackNotReceived(event);
    }

    /**
     * accepts() is consulted only for message type 2. startSession() runs after the session is
     * registered, and its ConnectorException unregisters the session.
     */
    public static  interface InviteListener {
        /**
         * Invoked by <code>isAcceptable()</code>.
         * <br>
         * The callee returns whether this request
         * is permitted to be handled or not.
         *
         * @param req is the initial request.
         * @return true if permitted(allowed to be handled) or false.
         */
        boolean accepts(SipRequest req);

        /**
         * Invoked by <code>onInitialRequest()</code>.
         * <br>
         * Starts the session created for the specified initial request.
         *
         * @param isession is a DialogSession instance started
         * by this call. Application can send request through it.
         * @param req is the initial request by which 'Dialog' instance
         * is started.
         * @throws ConnectorException if starting session fails
         */
        void startSession(InviteDialogSession isession, SipRequest req) throws ConnectorException;
    }

    /**
     * forwards the flow events to all sessions of this instance.
     */
    private class SessionEventForwarder implements SessionListener {
        /**
         * Only onRequestSent and onResponseReceived are forwarded. Every other notification is
         * ignored.
         */
        @Override
        public void onStarted() {
            ;
        }

        @Override
        public void onStopped() {
            ;
        }

        @Override
        public void onCreated() {
            ;
        }

        @Override
        public void onClosed() {
            ;
        }

        @Override
        public void onIoError() {
            ;
        }

        @Override
        public void onRequestSent(String cId, String branchId, Connector connector) {
            // Every registered session gets the event, whatever cId and branchId are. Holding the
            // lock stops the synchronized add and remove paths from changing the list mid-loop,
            // which would throw ConcurrentModificationException.
            synchronized (sessions) {
                for (InviteDialogSession isession : sessions) {
                    isession.onFlowCreated(cId, branchId, connector);
                }
            }
        }

        @Override
        public void onFatalResponse() {
            ;
        }

        @Override
        public void onTransactionTimeout() {
            ;
        }

        @Override
        public void onTransactionTerminated() {
            ;
        }

        @Override
        public void onResponseReceived(String cId, String branchId, Connector connector) {
            // A received response is forwarded as the flow closing, the counterpart of
            // onRequestSent.
            synchronized (sessions) {
                for (InviteDialogSession isession : sessions) {
                    isession.onFlowClosed(cId, branchId, connector);
                }
            }
        }

        @Override
        public void onAckNotReceived() {
            ;
        }

        @Override
        public void onPrackNotReceived() {
            ;
        }

        @Override
        public void onInviteTrying() {
            ;
        }

        @Override
        public void onNetworkError() {
            ;
        }
    }
}
