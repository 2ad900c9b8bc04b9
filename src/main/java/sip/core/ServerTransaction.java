/*
 * Drives one SIP server transaction. The manager feeds responses in through processResponse and
 * ACKs through processAck, each under the ReentrantLock. The numeric state, together with whether
 * the response is for an INVITE, picks a handler; that handler may change the state, send the
 * response through the manager and start timers. onTimeout passes each timer task to the manager,
 * which calls onTimer under its server-map lock, and onTimer dispatches on the timer's letter. The
 * last response above 100 is kept for retransmission, and sending any response cancels timer X,
 * which would otherwise send an automatic 100.
 */
package sip.core;

import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.TransportType;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ServerTransaction represents a SIP server transaction.
 */

public class ServerTransaction extends Transaction {

    private static LogSink log = LoggerFactory.getLogger(ServerTransaction.class);

    /**
     * Holds timer G, the INVITE response retransmission timer; startTimerG replaces it only when
     * it is absent or cancelled.
     */
    private TransactionTimer inviteTimer;
    /**
     * Timer H is created at most once; while it is missing or cancelled, startTimerG refuses to
     * start G.
     */
    private TransactionTimer timerH;
    private TransactionTimer timerI;
    private TransactionTimer timerJ;
    private TransactionTimer timerX;
    /**
     * Last sent response with a status above 100. retransmitResponse resends it, cancelInvite
     * compares against it by identity, and a non-null value stops onTimerX from sending a 100.
     */
    private SipResponse finalResponse;
    /**
     * Serializes processResponse, processAck and terminateTransaction. It is reentrant, so
     * terminateTransaction can run while processResponse already holds it. The synchronized timer
     * methods use the object monitor instead.
     */
    private final Lock lock;

    public ServerTransaction(TransactionId txId, SipRequest request,
                             TransactionManager manager, TransactionHandler next) {
        super(txId, request, manager, next);
        finalResponse = null;
        lock = new ReentrantLock();
        // The transaction is marked cancelled whenever the leading header's transport type is not
        // 1; handleInviteProceedingResponse then skips timer G.
        setCancelled(1 != request.getLeadingHeader().getTransportType());
        // An INVITE starts in state 3, which processResponse routes to the Proceeding handler; any
        // other method starts in state 2, the Trying handler.
        setState(request.isInvite() ? 3 : 2);
    }

    /**
     * INVITE responses in state 4 or state 5 are only logged at debug level and otherwise dropped.
     */
    private void handleInviteCompletedResponse(SipResponse response) {
        if (log.isDebugEnabled()) {
            log.logInfo("INVITE response received in Completed state");
            log.logInfo("Unexpected response,res=[" + response + "]");
        }
    }

    private void handleInviteConfirmedResponse(SipResponse response) {
        if (log.isDebugEnabled()) {
            log.logInfo("INVITE response received in Confirmed state");
            log.logInfo("Unexpected response,res=[" + response + "]");
        }
    }

    private void handleInviteProceedingResponse(SipResponse response)
            throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("INVITE response received in Proceeding state");
        }
        int sc = response.getStatusCode();
        // A final non-2xx (300 and above) moves to state 4, is sent, and arms timer H with
        // getTimerD(). Timer G is armed with getTimerH() only when not cancelled. H must start
        // first, because startTimerG returns early without a live H.
        if (300 <= sc) {
            setState(4);
            sendResponse(response);
            startTimerH(getTimerD());
            if (!isCancelled()) {
                startTimerG(getTimerH());
            }
        } else if (200 <= sc) {
            //2XX
            terminateTransaction();
            sendResponse(response);
        } else {
            // Provisionals keep the state; a status of 101 to 199 still becomes finalResponse,
            // while a 100 does not.
            sendResponse(response);
        }
    }

    private void handleInviteTerminatedResponse(SipResponse response) {
        if (log.isDebugEnabled()) {
            log.logInfo("INVITE response received in Terminated state,res=[" + response + "]");
        }
        SipResponse lastResponse = getLastResponse();
        // Null means no response above 100 was ever sent from here, so this response is dropped.
        if (lastResponse == null) {
            return;
        }
        int sc = response.getStatusCode();
        int scLast = lastResponse.getStatusCode();
        // Only a 2xx whose code matches the stored one is forwarded, e.g. a second 200 after a
        // 200. It goes straight to dispatchMessage, so finalResponse is left unchanged.
        if (200 <= sc && sc < 300 && sc == scLast) {
            try {
                getManager().dispatchMessage(false, null, response);
            } catch (SipParseException | IOException e) {
                log.logError("Failed to send 2xx/INVITE response", e);
            }
        }
    }

    private void handleNonInviteCompletedResponse(SipResponse response) {
        if (log.isDebugEnabled()) {
            log.logInfo("non-INVITE response received in Completed state,res=[" + response + "]");
        }
    }

    private void handleNonInviteProceedingResponse(SipResponse response) throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("non-INVITE response received in Proceeding state");
        }
        // Any status of 200 or above moves to state 4 and arms timer J with getTimerF();
        // provisionals are sent with no state change.
        if (200 <= response.getStatusCode()) {
            setState(4);
            sendResponse(response);
            startTimerJ(getTimerF());
        } else {
            sendResponse(response);
        }
    }

    private void handleNonInviteTryingResponse(SipResponse response)
            throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("non-INVITE response received in Trying state");
        }
        if (200 <= response.getStatusCode()) {
            setState(4);
            sendResponse(response);
            startTimerJ(getTimerF());
        } else {
            // A provisional moves the transaction from state 2 to state 3 before it is sent.
            setState(3);
            sendResponse(response);
        }
    }

    private synchronized void startTimerG(long interval) {
        // G runs only while H is live, so retransmission ends once H is cancelled.
        if (timerH == null || timerH.isCancelled()) {
            return;
        }
        // A new G is created only when none exists or the current one is cancelled, so repeated
        // starts do not stack.
        if (inviteTimer == null || inviteTimer != null && inviteTimer.isCancelled()) {
            if (log.isErrorEnabled()) {
                log.logFatal("starting timer G,transactionId=[" + getId() + "]");
            }
            inviteTimer = new TransactionTimer('G', interval);
            scheduleTimer(inviteTimer);
        }
    }

    private synchronized void startTimerH(long interval) {
        if (log.isErrorEnabled()) {
            log.logFatal(timerH == null ?
                            "starting timer H,transactionId=[" + getId() + "]" :
                            "timer H has already been started,transactionId=[" + getId() + "]");
        }
        // stopTimerH cancels H but leaves the field set, so H can never be started a second time
        // on this transaction.
        if (timerH == null) {
            timerH = new TransactionTimer('H', interval);
            scheduleTimer(timerH);
        }
    }

    private synchronized void startTimerI(long interval) {
        if (log.isErrorEnabled()) {
            log.logFatal("starting timer I,transactionId=[" + getId() + "]");
        }
        timerI = new TransactionTimer('I', interval);
        scheduleTimer(timerI);
    }

    private synchronized void startTimerJ(long interval) {
        if (log.isErrorEnabled()) {
            log.logFatal("starting timer J,transactionId=[" + getId() + "]");
        }
        timerJ = new TransactionTimer('J', interval);
        scheduleTimer(timerJ);
    }

    private synchronized void stopTimerG() {
        if (inviteTimer != null && !inviteTimer.isCancelled()) {
            if (log.isErrorEnabled()) {
                log.logFatal("stop Timer G, transaction=[" + getId() + "]");
            }
            inviteTimer.cancel();
        }
    }

    private synchronized void stopTimerH() {
        if (timerH != null && !timerH.isCancelled()) {
            if (log.isErrorEnabled()) {
                log.logFatal("stop Timer H,transaction=[" + getId() + "]");
            }
            // Stopping H also stops G, keeping the rule that G runs only while H does.
            stopTimerG();
            timerH.cancel();
        }
    }

    private void terminateTransaction() {
        lock.lock();
        try {
            if (log.isDebugEnabled()) {
                log.logInfo("transaction terminated,transaction=[" + getId() + "]");
            }
            // State 6 is set before removal, so any response handled through this object
            // afterwards goes to the Terminated handler.
            setState(6);
            getManager().removeServerTransaction(this);
        } finally {
            lock.unlock();
        }
    }

    private synchronized void onTimerG() {
        if (log.isDebugEnabled()) {
            log.logInfo("timer G expired,transactionId=[" + getId() + "]");
        }
        // Retransmits only in state 4; after an ACK (state 5) or termination the expired G is not
        // restarted.
        if (getState() == 4) {
            retransmitResponse();
            //Doubles the interval, capped at getTimerI()
            long interval = inviteTimer.getDelay() * 2;
            // If getDelay() returns 500 and getTimerI() is 4000, the next interval is 1000, then
            // 2000, then 4000, and 4000 from then on.
            startTimerG(interval > getTimerI() ? getTimerI() : interval);
        }
    }

    private void onTimerH() {
        if (log.isDebugEnabled()) {
            log.logInfo("timer H expired,transactionId=[" + getId() + "]");
        }
        // G is stopped before termination so no retransmission fires after the transaction is
        // removed.
        stopTimerG();
        terminateTransaction();
    }

    private synchronized void onTimerI() {
        if (log.isDebugEnabled()) {
            log.logInfo("timer I expired,transactionId=[" + getId() + "]");
        }
        terminateTransaction();
    }

    private synchronized void onTimerJ() {
        if (log.isDebugEnabled()) {
            log.logInfo("timer J expired,transactionId=[" + getId() + "]");
        }
        terminateTransaction();
    }

    private synchronized void onTimerX() {
        if (log.isDebugEnabled()) {
            log.logInfo("timer X (100 trying) expired,transactionId=[" + getId() + "]");
        }
        // The automatic 100 is sent only if no response above 100 has gone out. A Notice event
        // carrying the request is then fired through the manager.
        if (finalResponse == null) {
            try {
                sendResponse(getRequest().createResponse(100));
                SipEvent event = new SipEvent(SipEvent.EventType.Notice,
                        SipEvent.InviteSubType.INVITE_100_TRING,
                        getRequest(), null);
                fireEvent(event);
            } catch (SipParseException | IOException e) {
                log.logError("Failed to send 100 trying", e);
            }
        }
    }

    private void fireEvent(SipEvent event) {
        getManager().fireEvent(event);
    }

    private void sendResponse(SipResponse response) throws SipParseException, IOException {
        synchronized (this) {
            // Only statuses above 100 are remembered, so a 100 is never resent by
            // retransmitResponse.
            if (response.getStatusCode() > 100) {
                finalResponse = response;
            }
            // Every outgoing response, including a 100, cancels timer X.
            stopTimerX();
        }
        // Dispatch happens outside the synchronized block, so the monitor is not held while the
        // manager forwards the response.
        getManager().dispatchMessage(false, null, response);
    }

    private synchronized SipResponse getLastResponse() {
        return finalResponse;
    }

    void processResponse(SipResponse response) throws SipParseException, IOException {
        lock.lock();
        try {
            // Dispatch depends on response.isInvite() and the current state. States without a case
            // are silently ignored: state 2 for INVITE, and states 5 and 6 for non-INVITE.
            if (response.isInvite()) {
                switch (getState()) {
                    case 3:
                        handleInviteProceedingResponse(response);
                        break;
                    case 4:
                        handleInviteCompletedResponse(response);
                        break;
                    case 5:
                        handleInviteConfirmedResponse(response);
                        break;
                    case 6:
                        handleInviteTerminatedResponse(response);
                        break;
                }
            } else {
                switch (getState()) {
                    case 2:
                        handleNonInviteTryingResponse(response);
                        break;
                    case 3:
                        handleNonInviteProceedingResponse(response);
                        break;
                    case 4:
                        handleNonInviteCompletedResponse(response);
                        break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resends the stored response unchanged, without changing state. It is used by the manager for
     * retransmitted requests and by timer G. Nothing is sent when only a 100 or nothing has gone
     * out, and errors are logged rather than thrown.
     */
    void retransmitResponse() {
        try {
            SipResponse response = getLastResponse();
            if (response != null) {
                getManager().dispatchMessage(false, null, response);
            }
        } catch (SipParseException | IOException e) {
            log.logError("Failed to retransmit response", e);
        }
    }

    public void start(SipRequest msg) {
        if (log.isErrorEnabled()) {
            int transport = msg.getLeadingHeader().getTransportType();
            log.logFatal("starting server transaction,transactionId=[" + getId() + "]" +
                    ",msg=[" + msg + "]" +
                    ",transport=[" + TransportType.toName(transport) + "]");
        }
        // Only an INVITE arms timer X, using getTimerJ(); other methods never get an automatic
        // 100.
        if (msg.isInvite()) {
            startTimerX(getTimerJ());
        }
    }

    public synchronized void startTimerX(long interval) {
        // X is created at most once; stopTimerX cancels it but does not clear the field, so it
        // cannot be restarted.
        if (timerX == null) {
            if (log.isErrorEnabled()) {
                log.logFatal("starting timer X (100 trying)" +
                        ",transactionId=[" + getId() + "]" +
                        ",expires=[" + interval + "]");
            }
            timerX = new TransactionTimer('X', interval);
            scheduleTimer(timerX);
        }
    }

    public synchronized void stopTimerX() {
        if (timerX != null && !timerX.isCancelled()) {
            if (log.isErrorEnabled()) {
                log.logFatal("stop timer X (100 trying), transactionId=[" + getId() + "]");
            }
            timerX.cancel();
        }
    }

    @Override
    protected void onTimeout(TransactionTimer task) {
        // Sends expiry through the manager, so onTimer runs inside the manager's serverTxns lock.
        getManager().onServerTimerExpired(ServerTransaction.this, task);
    }

    public void abort() {
        if (log.isDebugEnabled()) {
            log.logInfo("abort server transaction,transaction=[" + getId() + "]");
        }
        // stopTimerH also stops G; the explicit stopTimerG covers a G that is still pending after
        // H has already been cancelled.
        stopTimerH();
        stopTimerG();
        setState(6);
        getManager().removeServerTransaction(this);
    }

    public boolean cancelInvite() {
        boolean canceled = false;
        if (log.isDebugEnabled()) {
            log.logInfo("cancel server transaction,transaction=[" + getId() + "]");
        }
        try {
            // The 487 goes through processResponse like any other response, so it only takes
            // effect in state 3.
            SipResponse response = getRequest().createResponse(487);
            processResponse(response);
            // Success is judged by identity: the 487 becomes finalResponse only if the Proceeding
            // handler sent it. In states 4 to 6 it is ignored and false is returned, and the
            // manager then answers the CANCEL with 481.
            canceled = (response == finalResponse);
        } catch (Exception ex) {
            log.logError("Failed to send 487 response", ex);
        }
        return canceled;
    }

    protected void onTimer(TimerTask task) {
        try {
            // The task is cast to TransactionTimer and dispatched on its letter; unknown letters
            // do nothing. Any Throwable is logged here, so nothing propagates into the
            // java.util.Timer thread, which an uncaught exception would stop.
            switch (((TransactionTimer)task).getName()) {
            case 'G':
                onTimerG();
                break;
            case 'H':
                onTimerH();
                break;
            case 'I':
                onTimerI();
                break;
            case 'J':
                onTimerJ();
                break;
            case 'X':
                onTimerX();
                break;
            }
        } catch (Throwable ex) {
            log.logError("Failed to process transaction", ex);
        }
    }

    void processAck(SipRequest ackRequest) {
        lock.lock();
        try {
            if (log.isErrorEnabled()) {
                log.logFatal("ACK received,transactionId=[" + getId() + "]");
            }
            if (getRequest().isInvite() && 4 == getState()) {
                setState(5);
                stopTimerH();
                startTimerI(getTimerE());
            }
        } finally {
            lock.unlock();
        }
    }

}
