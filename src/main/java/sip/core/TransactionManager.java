/*
 * Keeps the stack's server and client transactions in two maps keyed by TransactionId and routes
 * every message given to send through them. Incoming requests find or create a server transaction,
 * incoming responses are matched to a client transaction, outgoing requests create client
 * transactions, and outgoing responses go to the server transaction stored on the response.
 * Messages move on through dispatchMessage to the next handler chosen by the HandlerContext, and
 * events travel the same way through fireEvent. One daemon java.util.Timer runs all transaction
 * timers, and each map is guarded by synchronizing on the map itself.
 */
package sip.core;

import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.ConnectorKey;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import sip.CSeq;
import sip.HeaderField;

/**
 * All SIP transactions are managed here, both client and server transactions.
 *
 * Utilizes a Java Timer to implement the various SIP protocol timers needed for retransmission and other requirements.
 */
public class TransactionManager implements TransactionHandler {

    private static LogSink log = LoggerFactory.getLogger(TransactionManager.class);

    private HandlerContext context;
    /**
     * Optional observer notified before and after each insert and removal. It is copied into a
     * local before every call because setListener can replace it at any time.
     */
    private TransactionListener listener;
    /**
     * scheduleTimer replaces this when scheduling fails; stop cancels it.
     */
    private Timer timer;
    /**
     * Guarded by synchronizing on the map; every lookup, insert, removal and clear takes that
     * monitor.
     */
    private Map<TransactionId, ServerTransaction> serverTxns;
    private Map<TransactionId, ClientTransaction> clientTxns;
    private StackConfig stack;

    public TransactionManager(StackConfig stack) {
        // A daemon thread, so pending timers do not keep the JVM running.
        timer = new Timer("transaction", true);
        serverTxns = new HashMap<TransactionId, ServerTransaction>();
        clientTxns = new HashMap<TransactionId, ClientTransaction>();
        this.stack = stack;
    }

    private void handleRetransmission(SipRequest request, ServerTransaction tx) {
        if (log.isErrorEnabled()) {
            log.logFatal("found a retransmission of a request,method=[" +
                    SipMethod.methodName(request.getMessageType()) +
                    "],callid=[" + request.tryHeaderValue(50462731) +
                    "],transactionId=[" + tx.getId() + "]");
        }
        // A repeated request is answered by resending the last response above 100 and is not
        // passed on.
        tx.retransmitResponse();
    }

    private boolean handleCancelRequest(ServerTransaction cancelTx) {
        // The CANCEL's id is rewritten with method 2 to find the server transaction it targets.
        ServerTransaction t = findServerForCancel(cancelTx.getId());
        if (t == null) {
            //Just fail the CANCEL
            try {
                SipResponse response = cancelTx.getRequest().createResponse(481);
                cancelTx.processResponse(response);
            } catch (Exception ex) {
                log.logError("Failed to send CANCEL response", ex);
            }
            return false;
        }
        if (t.cancelInvite()) {
            try {
                SipResponse response = cancelTx.getRequest().createResponse(200);
                // The 200 for the CANCEL copies the To tag of the canceled request when one is
                // set. Returning true here lets the CANCEL be forwarded.
                String tag = t.getRequest().getTo().getTag();
                if (null != tag) {
                    response.getTo().setTag(tag);
                }
                cancelTx.processResponse(response);
            } catch (Exception ex) {
                log.logError("Failed to send CANCEL response", ex);
            }
            return true;
        } else {
            // cancelInvite fails once the target has left state 3, so the CANCEL gets 481 and is
            // not forwarded.
            try {
                SipResponse response = cancelTx.getRequest().createResponse(481);
                cancelTx.processResponse(response);
            } catch (Exception ex) {
                log.logError("Failed to send CANCEL response", ex);
            }
            return false;
        }
    }

    private ClientTransaction createClientTransaction(TransactionId txId, SipRequest request) {
        if (log.isErrorEnabled()) {
            log.logFatal("creating client transaction,transactionId=[" + txId + "]");
        }
        synchronized (clientTxns) {
            // Listener callbacks run inside the clientTxns lock, one before and one after the
            // insert.
            TransactionListener l = listener;
            if (l != null) {
                l.onTerminated(txId);
            }
            // Built through the overridable newClientTransaction. put replaces any transaction
            // already stored under this id.
            ClientTransaction tx = newClientTransaction(txId, request, TransactionManager.this);
            clientTxns.put(txId, tx);
            l = listener;
            if (l != null) {
                l.onFinal(txId);
            }
            return tx;
        }
    }

    private ServerTransaction createServerTransaction(TransactionId txId, SipRequest request,
                                                      TransactionHandler next) {
        if (log.isErrorEnabled()) {
            log.logFatal("creating server transaction,transactionId=[" + txId + "]");
        }
        synchronized (serverTxns) {
            TransactionListener l = listener;
            if (l != null) {
                l.onTimeout(txId);
            }
            // Built directly, with no factory hook. processIncomingRequest always passes null for
            // next.
            ServerTransaction tx = new ServerTransaction(txId, request, this, next);
            serverTxns.put(txId, tx);
            l = listener;
            if (l != null) {
                l.onCancel2(txId);
            }
            return tx;
        }
    }

    private ClientTransaction findClientForCancel(TransactionId transactionId) {
        TransactionId id = transactionId.withMethod(2);
        // withMethod returns null when no id can be derived; the CANCEL is then treated as having
        // no target.
        if (id == null) {
            log.logDebug("CANCEL request has no transaction");
            return null;
        }
        return findClientTransaction(id);
    }

    private ServerTransaction findServerForCancel(TransactionId transactionId) {
        TransactionId id = transactionId.withMethod(2);
        if (id == null) {
            log.logDebug("CANCEL request has no transaction");
            return null;
        }
        return findServerTransaction(id);
    }

    private TransactionHandler findMessageProcessor(boolean incoming, SipMessage message) {
        HandlerContext ctx = getContext();
        // Without a context there is no next handler, and dispatchMessage drops the message.
        if (ctx == null) {
            return null;
        }
        return ctx.getRouteHandler(incoming, message, this);
    }

    /**
     * Each protocol timer getter returns one StackConfig value. ServerTransaction decides which
     * getter feeds which timer; for example, timer H is armed with getTimerD().
     */
    public long getTimerA() {
        return stack.getMaxRetransmitTimeout();
    }

    public long getTimerB() {
        return stack.getMaxSessionTimer();
    }

    public long getTimerC() {
        return stack.getTransportTimeout();
    }

    public long getTimerD() {
        return stack.getTimerKInterval();
    }

    public long getTimerE() {
        return stack.getTimerL();
    }

    public long getTimerF() {
        return stack.getMaxTimerWait();
    }

    public long getTimerG() {
        return stack.getTimerJ();
    }

    public long getTimerH() {
        return stack.getT1Interval();
    }

    public long getTimerI() {
        return stack.getResponseTimeout();
    }

    public long getTimerJ() {
        return stack.getMinInterval();
    }

    protected void onServerTimerExpired(ServerTransaction tx, TimerTask task) {
        synchronized(serverTxns) {
            log.logInfo("onServerTransactionTimerExpired: " +
                    "TransactionId=[" + tx.getId() +
                    "], serverTxns.containsValue()=[" + serverTxns.containsValue(tx) + "]");
            // Timer handling runs inside the serverTxns lock, so it cannot overlap lookup,
            // creation or removal. Removal from terminateTransaction still works because Java
            // monitors are reentrant.
            tx.onTimer(task);
        }
    }

    protected void processIncomingRequest(SipRequest request)
            throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("incoming request received");
        }
        // The host-qualified id is used, as in matchServerTransaction, so both find the same
        // entries.
        TransactionId txId = TransactionId.fromRequestWithHost(request);
        if (txId == null) {
            log.logDebug("Received request has a no transaction, Call-ID = \"" + 
                    request.tryHeaderValue(50462731) + "\"");
            return;
        }
        ServerTransaction tx = null;
        // Lookup and creation share one lock, so two copies of the same request cannot both create
        // a transaction.
        synchronized (serverTxns) {
            tx = findServerTransaction(txId);
            if (tx != null) {
                // An ACK matching a transaction goes to processAck, and any other match is treated
                // as a retransmission; neither is forwarded.
                if (request.isAck()) {
                    tx.processAck(request);
                } else {
                    handleRetransmission(request, tx);
                }
                return;
            } else if (!request.isAck()) {
                tx = createServerTransaction(txId, request, null);
            }
        }
        if (tx != null) {
            // setStack ties the request to its transaction, and start arms timer X for an INVITE,
            // outside the map lock.
            request.setStack(tx);
            tx.start(request);
        }
        if (request.isCancel()) {
            // A CANCEL is forwarded only if it canceled a pending INVITE; handleCancelRequest has
            // already sent its 200 or 481.
            if (!handleCancelRequest(tx)) {
                return;
            }
        }
        dispatchMessage(true, request, null);
    }

    protected void processIncomingResponse(SipResponse response)
            throws SipParseException, IOException {
        TransactionId txId = TransactionId.fromRequest(response);
        if (txId == null) {
            log.logDebug("Response has no transaction, Call-ID = \"" + 
                    response.tryHeaderValue(50462731) + "\"");
            return;
        }
        if (log.isErrorEnabled()) {
            log.logFatal("incoming response received,transactionId=[" + txId + "]");
        }
        ClientTransaction tx = findClientTransaction(txId);
        if (tx == null) {
            int sc = response.getStatusCode();
            //A 2xx to an INVITE without a matching transaction goes straight to the next handler
            if (response.isInvite() && (200 <= sc && sc < 300)) {
                dispatchMessage(true, null, response);
            } else {
                log.logDebug("Unknown client transaction, transaction = \"" + txId + "\"");
                // Other unmatched responses go to handleStrayResponse, an empty hook for
                // subclasses.
                handleStrayResponse(response);
            }
        } else {
            // A matched response gets the original request and transaction attached before the
            // client transaction handles it.
            response.setRequest(tx.getRequest());
            response.setStack(tx);
            tx.processResponse(response);
        }
    }

    protected void processOutgoingRequest(SipRequest request)
            throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("outgoing request received");
        }
        TransactionId txId = TransactionId.fromRequest(request);
        if (txId == null) {
            log.logDebug("Request has no transaction, Call-ID = \"" +
                    request.tryHeaderValue(50462731) + "\"");
            return;
        }
        if (request.isAck()) {
            // An ACK is sent with no client transaction created.
            dispatchMessage(false, request, null);
        } else {
            if (request.isCancel()) {
                ClientTransaction canceledTx = findClientForCancel(txId);
                // With no matching client transaction, the CANCEL is sent below as an ordinary
                // request.
                if (canceledTx == null) {
                    if (log.isDebugEnabled()) {
                        log.logInfo("No INVITE request being canceled," +
                                "branch=[" + txId.getBranch() + "]");
                    }
                } else {
                    SipRequest canceledRequest = canceledTx.getRequest();
                    HeaderField refer = canceledRequest.getHeader(201785414);
                    if (refer != null) {
                        // The CANCEL copies one header from the canceled request and takes a CSeq
                        // built from that request's number and the CANCEL's own method. Its new
                        // client transaction is then handed to canceledTx.cancel and nothing is
                        // dispatched here.
                        request.putHeader((HeaderField) refer.clone());
                    }
                    request.putHeaderValue(16842771, new CSeq(canceledRequest.getCseq(), request.getMethod()));
                    canceledTx.cancel(createClientTransaction(txId, request));
                    return;
                }
            }
            ClientTransaction tx = createClientTransaction(txId, request);
            request.setStack(tx);
            try {
                // Dispatch comes before start. If either throws, the transaction is removed and
                // the exception rethrown, so a failed send leaves no map entry.
                dispatchMessage(false, request, null);
                tx.start(request.getLeadingHeader().getTransportType());
            } catch(IOException e) {
                removeClientTransaction(tx);
                throw e;
            } catch(SipParseException e) {
                removeClientTransaction(tx);
                throw e;
            }
        }
    }

    protected void processOutgoingResponse(SipResponse response)
            throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("outgoing response received");
        }
        // The server transaction is read from the response's stack, set earlier, for example by
        // matchServerTransaction.
        ServerTransaction tx = (ServerTransaction) response.getStack();
        if (tx == null) {
            log.logDebug("Response has no transaction, Call-ID = \"" + 
                    response.tryHeaderValue(50462731) + "\"");
            return;
        }
        tx.processResponse(response);
    }

    /**
     * Called when processing an incoming response that does not match any active client transaction.
     * 
     * @param response response
     */
    protected void handleStrayResponse(SipResponse response) {
    }

    protected void removeClientTransaction(ClientTransaction tx) {
        if (log.isErrorEnabled()) {
            log.logFatal("removing client transaction,transactionId=[" + tx.getId() + "]");
        }
        synchronized (clientTxns) {
            TransactionListener l = listener;
            if (l != null) {
                l.onCompleted(tx.getId());
            }
            // The first callback fires on every call, but the second only when an entry was
            // actually removed.
            Object oldValue = clientTxns.remove(tx.getId());
            if (oldValue != null && (l = listener) != null) {
                l.onProvisional(tx.getId());
            }
            if (log.isDebugEnabled()) {
                log.logInfo(oldValue == null ?
                        "no client transaction,transactionId=[" + tx.getId() + "]" :
                        "client transaction removed,transactionId=[" + tx.getId() + "]");
            }
        }
    }

    protected void removeServerTransaction(ServerTransaction tx) {
        if (log.isErrorEnabled()) {
            log.logFatal("removing server transaction,transactionId=[" + tx.getId() + "]");
        }
        synchronized (serverTxns) {
            TransactionListener l = listener;
            if (l != null) {
                l.onError(tx.getId());
            }
            // As for client transactions, the second callback fires only when an entry was
            // actually removed.
            Object oldValue = serverTxns.remove(tx.getId());
            if ((l = listener) != null && oldValue != null) {
                l.onRequest(tx.getId());
            }
            if (log.isDebugEnabled()) {
                log.logInfo(oldValue == null ?
                        "no server transaction,transactionId=[" + tx.getId() + "]" :
                        "server transaction removed,transactionId=[" + tx.getId() + "]");
            }
        }
    }

    /**
     * Matches a response with a corresponding server transaction.
     *
     * @param response response
     * @return true if a match is found, false if no match is found
     */
    public boolean matchServerTransaction(SipResponse response) {
        TransactionId txId = TransactionId.fromRequestWithHost(response);
        Transaction tx = findServerTransaction(txId);
        if (tx == null) {
            return false;
        }
        // On a match, the transaction, its request and that request's connection are attached to
        // the response.
        response.setStack(tx);
        response.setRequest(tx.getRequest());
        response.setConnection(tx.getRequest().getConnection());
        return true;
    }

    public void setListener(TransactionListener l) {
        listener = l;
    }

    public void stop() {
        // Transactions are aborted before the timer is cancelled. After cancel, Timer.schedule
        // throws IllegalStateException, which scheduleTimer handles by creating a new Timer.
        clear();
        timer.cancel();
    }

    public void clear() {
        synchronized (serverTxns) {
            // Ids are copied first because abort removes entries from serverTxns during the loop;
            // the nested lock taken by findServerTransaction is reentrant.
            Set<TransactionId> keys1 = new HashSet<TransactionId>();
            keys1.addAll(serverTxns.keySet());
            for (TransactionId txId : keys1) {
                ServerTransaction tx = findServerTransaction(txId);
                if (tx != null) {
                    tx.abort();
                }
            }
        }
        synchronized (clientTxns) {
            Set<TransactionId> keys2 = new HashSet<TransactionId>();
            // The client ids are copied the same way before each transaction is aborted.
            keys2.addAll(clientTxns.keySet());
            for (TransactionId txId : keys2) {
                ClientTransaction tx = findClientTransaction(txId);
                if (tx != null) {
                    tx.abort();
                }
            }
        }
    }

    /**
     * Passes a request or response to the incoming or outgoing processing.
     *
     * @param incoming true for a received message, false for a message to be sent
     * @param request request
     * @param response response
     * @throws SipParseException SipParseException
     * @throws IOException IOException
     */
    @Override
    public void send(boolean incoming, SipRequest request, SipResponse response)
            throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("message processor invoked" +
                    ",incoming=[" + incoming + "],req=[" + request + "],res=[" + response + "]");
        }
        // When both are given, the request wins over the response; when both are null, nothing
        // happens.
        if (incoming) {
            if (request != null) {
                processIncomingRequest(request);
            } else if (response != null) {
                processIncomingResponse(response);
            }
        } else {
            if (request != null) {
                processOutgoingRequest(request);
            } else if (response != null) {
                processOutgoingResponse(response);
            }
        }
    }

    @Override
    public void setContext(HandlerContext context) {
        this.context = context;
    }

    public StackConfig getStack() {
        return stack;
    }

    @Override
    public HandlerContext getContext() {
        return context;
    }

    @Override
    public void handleEvent(SipEvent event) {
        if (log.isErrorEnabled()) {
            log.logFatal("event notified,event=[" + event + "]");
        }
        if (SipEvent.EventType.SipOutbound == event.getEventType() &&
                (OutboundEvent.OutboundState.IOERROR == event.getSubType()
                        || OutboundEvent.OutboundState.CLOSED == event.getSubType())) {
            // On an outbound IO error or close, client transactions whose request connection is
            // that exact key object are collected under the lock. They are then aborted outside
            // it, with one TXN_TERMINATED error event fired for each.
            List<ClientTransaction> clientTxns = new ArrayList<>();
            ConnectorKey key = ((OutboundEvent)event).getSubscription().getId();
            synchronized (this.clientTxns) {
                for (Iterator<ClientTransaction> it = this.clientTxns.values().iterator(); it.hasNext();) {
                    ClientTransaction tx = it.next();
                    if (tx.getRequest().getConnection() == key) {
                        clientTxns.add(tx);
                    }
                }
            }
            for (ClientTransaction tx : clientTxns) {
                tx.abort();
                SipEvent errorEvent = new SipEvent(SipEvent.EventType.Error, SipEvent.ErrorSubType.TXN_TERMINATED,
                        tx.getRequest(), null);
                fireEvent(errorEvent);
            }
        }
        // The original event is always passed on, whatever its type.
        fireEvent(event);
    }

    /**
     * Create a client transaction.
     *
     * @param transactionId transactionId
     * @param r request
     * @param manager manager
     * @return client transaction instance
     */
    protected ClientTransaction newClientTransaction(TransactionId transactionId, SipRequest r, TransactionManager manager) {
        // Subclasses can override this to supply their own ClientTransaction; the default wires it
        // to this manager.
        return new ClientTransaction(transactionId, r, TransactionManager.this);
    }

    void scheduleTimer(TimerTask task, long interval) {
        try {
            timer.schedule(task, interval);
        } catch(Throwable e) {
            log.logError("Failed to schedule TimerTask", e);
            timer.cancel();
            timer = new Timer("transaction", true);
            scheduleTimer(task, interval);
        }
    }

    void fireEvent(SipEvent event) {
        HandlerContext ctx = getContext();
        if (ctx != null) {
            // The context picks the next handler; with no context or no handler the event is
            // dropped.
            TransactionHandler nextHandler = ctx.getNextHandler(event, this);
            if (nextHandler != null) {
                nextHandler.handleEvent(event);
            }
        }
    }

    protected void dispatchMessage(boolean incoming, SipRequest request, SipResponse response)
            throws SipParseException, IOException {
        if (request != null) {
            TransactionHandler nextHandler = findMessageProcessor(incoming, request);
            if (nextHandler != null) {
                // The chosen handler is recorded on the message before the message is handed to
                // it.
                request.setProcessor(nextHandler);
                nextHandler.send(incoming, request, null);
            }
        } else if (response != null) {
            TransactionHandler nextHandler = findMessageProcessor(incoming, response);
            if (nextHandler != null) {
                response.setProcessor(nextHandler);
                nextHandler.send(incoming, null, response);
            }
        }
    }

    public ClientTransaction findClientTransaction(TransactionId txId) {
        synchronized (clientTxns) {
            // Lookups take the map's monitor because HashMap is not thread-safe.
            return clientTxns.get(txId);
        }
    }

    protected ServerTransaction findServerTransaction(TransactionId txId) {
        synchronized(serverTxns) {
            return serverTxns.get(txId);
        }
    }

}
