package sip.core;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.TransportType;

/**
 * Client side of a SIP transaction. INVITE starts in state 1 (calling), other requests in state 2
 * (trying), and ACK sets no state. States 3, 4 and 6 are proceeding, completed and terminated.
 * processLock serializes responses, cancelLock guards the CANCEL send, and the timer methods
 * synchronize on the instance.
 */
public class ClientTransaction extends Transaction
{

  private static final LogSink LOG = LoggerFactory.getLogger(ClientTransaction.class);

  /**
   * The transaction carrying the CANCEL request for this transaction.
   */
  private ClientTransaction cancelTransaction = null; 

  /**
   * The re-send timer.
   */
  private TransactionTimer timerA;

  /**
   * The giveup timer.
   */
  private TransactionTimer timerB;

  /**
   * The timer that ends the completed state of an INVITE transaction.
   */
  private TransactionTimer timerD;

  private final Lock processLock = new ReentrantLock();
  private final Lock cancelLock = new ReentrantLock();

  
  /**
   * Timer E resends a non-INVITE request; timer F gives up on a
   * non-INVITE transaction.
   */
  private TransactionTimer timerE;
  private TransactionTimer timerF;
  private TransactionTimer timerK;
  private boolean cancelSent = false;

  public ClientTransaction(TransactionId id, 
                           SipRequest request,
                           TransactionManager mgr)
  {
    super(id, request, mgr, null);

    if (request.isInvite())
    {
      setState(1);
    }
    else if (request.isAck())
    {
      // ACK requests leave the state unset
    }
    else
    {
      setState(2);
    }
  }

  /**
   * Handles a response to an INVITE transaction in the proceeding state:
   * terminates on 2xx, acknowledges 300-699 and starts timer D, then
   * forwards the response to the TU.
   * 
   * @param response
   * 
   * @see #onCallingInviteResponse(SipResponse)
   */
  private void onProceedingInviteResponse(SipResponse response)
      throws SipParseException, java.io.IOException
  {
    if (LOG.isErrorEnabled())
    {
      LOG.logFatal("INVITE response received in Proceeding state");
    }

    int code = response.getStatusCode();

    // A 2xx ends the transaction without an ACK from here. A 300-699 response is acknowledged and
    // moves to completed.
    if ((200 <= code) && (code < 300))
    {
      terminate();
    }
    else if (300 <= code && code < 700)
    {
      setState(4);
      sendAck(response);
      // The timer D delay is taken from getTimerB().
      startTimerD(getTimerB());
    }

    // Forward response to the TU
    getManager().dispatchMessage(true, null, response);
  }

  /**
   * A non-INVITE response received in the proceeding state:
   * on a final response stops timer F, moves to the completed state and
   * starts timer K; the response is then forwarded to the TU.
   */
  private void onProceedingNonInviteResponse(SipResponse response)
      throws SipParseException, java.io.IOException
  {
    if (LOG.isErrorEnabled())
    {
      LOG.logFatal("non-INVITE response received in Proceeding state");
    }

    // Any code of 200 or above is final. A provisional response leaves state 3 and timer F
    // running.
    if (200 <= response.getStatusCode())
    {
      // completed
      stopTimerF();
      setState(4);
      // The timer K delay comes from getTimerG(); a delay of 0 terminates at once.
      startTimerK(getTimerG());
    }

    // Forward response to the TU
    getManager().dispatchMessage(true, null, response);
  }

  /**
   * A non-INVITE response received in the trying state.
   * <ul>
   * <li>a provisional response moves the transaction to proceeding,</li>
   * <li>a final response stops timer F, moves the transaction to
   * completed and starts timer K.</li>
   * </ul>
   * The response is then forwarded to the TU.
   */
  private void onTryingNonInviteResponse(SipResponse response)
      throws SipParseException, java.io.IOException
  {
    if (LOG.isErrorEnabled())
    {
      LOG.logFatal("non-INVITE response received in Trying state");
    }

    if (response.getStatusCode() < 200)
    {
      setState(3);
    }
    else
    {
      // Completing
      stopTimerF();
      setState(4);
      startTimerK(getTimerG());
    }

    // Forward response to the TU.
    getManager().dispatchMessage(true, null, response);
  }


  /**
   * Retransmit request on timer A or E expiry.
   */
  private void retransmitRequest()
  {
    try
    {
      // Failures are logged, not thrown, so the timer handler that calls this carries on and
      // reschedules.
      getManager().dispatchMessage(false, getRequest(), null);
    }
    catch (Throwable e)
    {
      LOG.logError("Failed to retransmit request", e);
    }
  }

  /**
   * Send a CANCEL to cancel the request that started an invite
   * transaction.
   */
  private void sendCancel()
  {
    cancelLock.lock();

    try
    {
      // cancelSent makes the CANCEL go out at most once, even when several provisional responses
      // arrive. Before cancel() stores a transaction there is nothing to send.
      if (cancelTransaction != null && !cancelSent)
      {
        try
        {
          SipRequest cancelRequest = cancelTransaction.getRequest();
          // The CANCEL is bound to its own transaction but reuses this request's connection.
          cancelRequest.setStack(cancelTransaction);
          cancelRequest.setConnection(getRequest().getConnection());
          getManager().dispatchMessage(false, cancelRequest, null);
          cancelTransaction.start(
              cancelRequest.getLeadingHeader().getTransportType());

          // Set only after dispatch and start succeed, so after a failure a later call tries
          // again.
          cancelSent = true;
        }
        catch (Exception e)
        {
          LOG.logCritical(
              "Failed to send CANCEL,transaction = \"" + 
              cancelTransaction.getId() + "\"", e);

          // On failure the CANCEL transaction is stopped and removed, and its request is reported
          // as an Error event of type NETWORK_IO.
          cancelTransaction.stopTimerF();
          cancelTransaction.stopTimerE();
          getManager().removeClientTransaction(cancelTransaction);
          fireEvent(new SipEvent(SipEvent.EventType.Error,
                                 SipEvent.ErrorSubType.NETWORK_IO,
                                 cancelTransaction
                                 .getRequest(), null));
        }
      }

    }
    finally
    {
      cancelLock.unlock();
    }
  }

  private synchronized void startTimerA(long delay)
  {
    // Timer A only runs while timer B is active. Once B is stopped, the restart from
    // onTimerAExpired is dropped.
    if ((timerB == null || timerB.isCancelled()))
    {
      return;
    }
    // A new timer is created only when none exists or the previous one was cancelled.
    if (timerA == null || (timerA != null && timerA.isCancelled()))
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("starting timer A,transactionId=[" 
                     + getId() + "]");
      }

      timerA = new TransactionTimer('A', delay);
      scheduleTimer(timerA);
    }
  }

  private synchronized void startTimerB(long delay)
  {
    if (LOG.isErrorEnabled())
    {
      String msg = timerB == null ?
          ("starting timer B,transactionId=[" + getId()
              + "]") : "timer B has already been started,transactionId=["
              + getId() + "]";
      LOG.logFatal(msg);
    }

    // Timer B is created at most once; repeated calls only log.
    if (timerB == null)
    {
      timerB = new TransactionTimer('B', delay);
      scheduleTimer(timerB);
    }
  }

  private synchronized void startTimerD(long delay)
  {

    if (LOG.isErrorEnabled())
    {
      String msg = timerD == null ?
          ("starting timer D,transactionId=[" + getId()
              + "]") : "timer D has already been started,transactionId=["
              + getId() + "]";
      LOG.logFatal(msg);
    }

    if (timerD == null)
    {
      timerD = new TransactionTimer('D', delay);
      scheduleTimer(timerD);
    }
  }

  private synchronized void startTimerE(long delay)
  {
    if ((timerF == null || timerF.isCancelled()))
    {
      return;
    }

    if (timerE == null || (timerE != null && timerE.isCancelled()))
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("starting timer E,transactionId=["
            + getId() + "]");
      }

      timerE = new TransactionTimer('E', delay);
      scheduleTimer(timerE);
    }
  }

  private synchronized void startTimerF(long delay)
  {

    if (LOG.isErrorEnabled())
    {
      String msg = timerF == null ?
          ("starting timer F,transactionId=[" + getId()
              + "]") : "timer F has been started already,transactionId=["
              + getId() + "]";
      LOG.logFatal(msg);
    }

    if (timerF == null)
    {
      timerF = new TransactionTimer('F', delay);
      scheduleTimer(timerF);
    }
  }

  private synchronized void startTimerK(long delay)
  {
    if (LOG.isErrorEnabled())
    {
      String msg = timerK == null ? ("starting timer K,transactionId=[" +
          getId() + "]") : ("timer K has been started already,transactionId=["
              + getId() + "]");

      LOG.logFatal(msg);
    }

    if (timerK == null)
    {
      // A zero delay runs the expiry handler directly instead of scheduling, and timerK stays
      // null.
      if (delay == 0)
      {
        onTimerKExpired();
      }
      else
      {
        timerK = new TransactionTimer('K', delay);
        scheduleTimer(timerK);
      }
    }

  }

  private synchronized void stopTimerA()
  {

    if (timerA != null && !timerA.isCancelled())
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("stop Timer A, transaction=[" + getId() + "]");
      }

      timerA.cancel();
    }

  }

  private synchronized void stopTimerD()
  {

    if (timerD != null && !timerD.isCancelled())
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("stop Timer D, transaction=[" + getId() + "]");
      }

      timerD.cancel();
    }

  }

  private synchronized void stopTimerE()
  {
    if (timerE != null && !timerE.isCancelled())
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("stop Timer E, transaction=[" + getId() + "]");
      }

      timerE.cancel();
    }
  }

  private synchronized void stopTimerF()
  {

    if (timerF != null && !timerF.isCancelled())
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("stop Timer F, transaction=[" + getId() + "]");
      }

      // timer E is stopped together with timer F.
      stopTimerE();

      timerF.cancel();
    }

  }

  private synchronized void stopTimerK()
  {

    if (timerK != null && !timerK.isCancelled())
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("stop Timer K, transaction=[" + getId() + "]");
      }

      timerK.cancel();
    }

  }

  /**
   * Resends the request and restarts timer A with twice the delay if the
   * current state is calling.
   */
  private synchronized void onTimerAExpired()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("timer A expired,transactionId=[" + getId()
          + "]");
    }

    int state = getState();

    // outside the calling state this timeout is ignored.
    if (state == 1)
    {
      retransmitRequest();
      // The delay doubles on each expiry, e.g. 500, 1000, 2000, with no cap. Only stopping timer B
      // ends it.
      startTimerA(timerA.getDelay() * 2L);
    }
  }

  private synchronized void onTimerBExpired()
  {

    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("timer B expired,transactionId=[" + getId()
          + "]");
    }

    // Timer A is stopped before the state check, so retransmission ends in every state.
    stopTimerA();

    int state = getState();

    // if we are not in calling state,
    // we should ignore this onTimeoutB event.
    if (state == 1)
    {
      // Terminates first, then reports TXN_TIMEOUT with the original request.
      terminate();
      notifyTimeout();
    }
  }

  /**
   * Terminates the transaction if it is still in the completed state when
   * timer D expires.
   */
  private synchronized void onTimerDExpired()
  {

    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("timer D expired,transactionId=[" 
                  + getId() + "]");
    }

    int state = getState();

    if (state == 4)
    {
      terminate();
    }
  }

  /**
   * Restart Timer E if current state is trying or proceeding.
   * <p>
   * for Timer E is a retransmission timer, each expiration of which indicates a
   * need to resend the request.
   */
  private synchronized void onTimerEExpired()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("timer E expired,transactionId=[" 
          + getId() + "]");
    }

    int state = getState();

    if (state == 2
        || state == 3)
    {
      retransmitRequest();

      long delay;
      if (state == 2)
      {
        // In trying, the delay doubles up to getTimerI(): from 500 with a cap of 4000 it runs
        // 1000, 2000, 4000, 4000. In proceeding it goes straight to the cap.
        delay = timerE.getDelay() * 2L;

        // the doubled delay is capped at getTimerI().
        if (delay > getTimerI())
        {
          delay = getTimerI();
        }
      }
      else
      {
        // this transaction is in Proceeding state
        // so set "delay" to max-intervalTime
        delay = getTimerI();
      }

      startTimerE(delay);
    }
  }

  private synchronized void onTimerFExpired()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("timer F expired,transactionId=["
          + getId() + "]");
    }

    // stop retransmissions.
    stopTimerE();

    int state = getState();
    if (state == 2
        || state == 3)
    {
      terminate();
      notifyTimeout();
    }
  }

  private synchronized void onTimerKExpired()
  {
    if (LOG.isErrorEnabled())
    {
      LOG.logFatal("timer K expired,transactionId=[" 
          + getId() + "]");
    }

    int state = getState();
    if (state == 4)
    {
      terminate();
    }
  }

  /**
   * Send timeout message to TU.
   */
  private void notifyTimeout()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("client transaction expired,transactionId=["
          + getId() + "]");
    }

    fireEvent(new SipEvent(SipEvent.EventType.Error,
                           SipEvent.ErrorSubType.TXN_TIMEOUT,
                           getRequest(), null));
  }

  private void fireEvent(SipEvent event)
  {
    getManager().fireEvent(event);
  }

  private boolean isReliable()
  {
    return getManager().getStack().isReliable();
  }

  /**
   * Handles a response to an INVITE transaction in the calling state.
   * Stops timer B, then:
   * <ul>
   * <li>a provisional response moves the transaction to proceeding,</li>
   * <li>a 2xx response terminates the transaction,</li>
   * <li>any other final response moves it to completed, acknowledges
   * the response and starts timer D.</li>
   * </ul>
   * The response is then forwarded to the TU.
   */
  private void onCallingInviteResponse(SipResponse response)
      throws SipParseException, java.io.IOException
  {
    if (LOG.isErrorEnabled())
    {
      LOG.logFatal("INVITE response received in Calling state");
    }

    // stopTimerB also stops timer A, so any response in calling ends both retransmission and the
    // give-up timer.
    stopTimerB();

    int code = response.getStatusCode();

    // sent a provisional response to the TU.
    if (code < 200)
    {
      setState(3);
      // The first provisional response triggers a pending CANCEL through handleProvisional.
      handleProvisional(response);
    }
    else if ((200 <= code) && (code < 300))
    {
      terminate();
    }
    else
    {
      setState(4);
      sendAck(response);
      startTimerD(getTimerB());
    }

    // Every response in calling is forwarded to the TU, whatever its code.
    getManager().dispatchMessage(true, null, response);
  }

  /**
   * Handles a response to an INVITE transaction in the completed state:
   * a failure response (300 or above) is acknowledged again.
   * 
   * @param response
   */
  private void onCompletedInviteResponse(SipResponse response)
  {
    if (LOG.isErrorEnabled())
    {
      LOG.logFatal("INVITE response received in Completed state");
    }

    int code = response.getStatusCode();

    // Responses in completed are not forwarded. Codes of 300 or above only get the ACK again;
    // lower codes are ignored.
    if (300 <= code)
    {
      // resend the ACK.
      sendAck(response);
    }
  }

  /**
   * Process an incoming response for this transaction, dispatching it by
   * the transaction's current state.
   * 
   * @exception SipParseException
   *              if the response could not be forwarded.
   */
  void processResponse(SipResponse response)
      throws SipParseException, java.io.IOException
  {
    // This lock is not the instance monitor that the timer handlers use, so a response and a timer
    // expiry may run at the same time.
    processLock.lock();
    try
    {
      if (response.isInvite())
      {
        switch (getState())
        {
          case 1:
            onCallingInviteResponse(response);
            break;
  
          case 3:
            onProceedingInviteResponse(response);
            break;
  
          case 4:
            onCompletedInviteResponse(response);
            break;
  
          default:
            LOG.logNotice("Unexpected transaction state : "
                + stateName(getState()));
            break;
        }
      }
      else // non-INVITE transaction
      {
        // Non-INVITE responses in completed or any other state are dropped without a log entry.
        switch (getState())
        {
          case 3:
            onProceedingNonInviteResponse(response);
            break;
  
          case 2:
            onTryingNonInviteResponse(response);
            break;
          default:
            break;
        }
      }
    }
    finally
    {
      processLock.unlock();
    }
  }

  /**
   * Creates an ACK for the response and sends it.
   */
  public void sendAck(SipResponse response)
  {
    try
    {
      // ACK failures are logged and not thrown, so the caller's state change still completes.
      SipRequest ackRequest = response.createAck();

      getManager().dispatchMessage(false, ackRequest, null);
    }
    catch (Exception e)
    {
      LOG.logCritical("Failed to send ACK, transaction = \"" + 
          getId() + "\"", e);
    }
  }

  /**
   * Handle various actions to be done on receiving a provisional response (1xx)
   * to an INVITE request. The default behavior is to send a pending CANCEL.
   */
  protected void handleProvisional(SipResponse response)
  {
    sendCancel();
  }

  /**
   * This method should be invoked by client applications once the transaction
   * has been created and setup to send the request. It starts timer B
   * (INVITE) or timer F (non-INVITE) and, where enabled, the matching
   * retransmission timer.
   */
  public void start(int transport)
  {
    // A transaction already terminated, e.g. aborted before start, schedules no timers.
    if (getState() == 6)
    {
      if (LOG.isErrorEnabled())
      {
        TransactionId id = getId();
        SipRequest request = getRequest();
        String transportName = TransportType.toName(transport);
        LOG.logFatal("stop starting client transaction which has already been terminated,transactionId=["
            + id
            + "],msg=["
            + request
            + "],transport=[" + transportName + "]");
      }

      return;
    }

    if (LOG.isErrorEnabled())
    {
      TransactionId id = getId();
      SipRequest request = getRequest();
      String transportName = TransportType.toName(transport);

      LOG
          .logFatal("starting client transaction,transactionId=["
              + id + "],msg=[" + request
              + "],transport=[" + transportName + "]");
    }

    // retransmission timers A and E are only started for transport 1
    setCancelled(1 != transport);

    if (getRequest().isInvite())
    {
      // Give-up timers B (INVITE) and F (non-INVITE) always start, with delays from getTimerA()
      // and getTimerC(). Retransmission timers A and E start from getTimerH().
      startTimerB(this.getTimerA());

      if (!isCancelled())
      {
        startTimerA(getTimerH());
      }
    }
    else
    {
      startTimerF(this.getTimerC());
      if (!isCancelled())
      {
        startTimerE(getTimerH());
      }
    }
  }

  /**
   * Stop timer B (and with it timer A) for INVITE transactions.
   */
  protected synchronized void stopTimerB()
  {

    if (timerB != null && !timerB.isCancelled())
    {
      if (LOG.isErrorEnabled())
      {
        LOG.logFatal("stop Timer B, transaction=[" + getId()
            + "]");
      }

      // timerB will stop timerA
      stopTimerA();

      timerB.cancel();
    }
  }

  /**
   * Terminates the transaction.
   */
  public void terminate()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("transaction terminated,transaction=["
          + getId() + "]");
    }

    // Own timers are not stopped here. Every expiry handler checks the state first, so timers
    // firing after this do nothing.
    setState(6);

    // remove current Clienttransaction from stack.
    getManager().removeClientTransaction(this);

    // a pending CANCEL transaction is ended as well
    if (cancelTransaction != null &&
        cancelTransaction.getState() != 6)
    {
      // A CANCEL still pending is stopped and removed, and its request is reported with
      // TXN_TERMINATED.
      cancelTransaction.stopTimerF();
      cancelTransaction.stopTimerE();
      this.getManager().removeClientTransaction(
          cancelTransaction);

      fireEvent(new SipEvent(SipEvent.EventType.Error,
                             SipEvent.ErrorSubType.TXN_TERMINATED,
                             cancelTransaction
                             .getRequest(), null));
    }
  }

  @Override
  protected void onTimeout(TransactionTimer timer)
  {
    try
    {
      // Unknown timer names are ignored. Errors are logged so they do not propagate into the
      // timer's caller.
      switch (timer.getName())
      {
        case 'A':
          onTimerAExpired();
          break;
        case 'B':
          onTimerBExpired();
          break;
        case 'D':
          onTimerDExpired();
          break;
        case 'E':
          onTimerEExpired();
          break;
        case 'F':
          onTimerFExpired();
          break;
        case 'K':
          onTimerKExpired();
          break;
      }
    }
    catch (Throwable e)
    {
      LOG.logError("Failed to process transaction", e);
    }
  }


  /**
   * Stop all running timer this Transaction object started and set its state to
   * <b>Terminated</b>
   */
  public void abort()
  {

    if (LOG.isDebugEnabled())
    {
      LOG.logInfo("abort client transaction,transaction=["
          + getId() + "]");
    }

    // Unlike terminate, this stops every timer and fires no event. A pending CANCEL transaction is
    // left untouched.
    stopTimerB();
    stopTimerA();
    stopTimerF();
    stopTimerE();
    stopTimerD();
    stopTimerK();

    setState(6);
    // remove current Clienttransaction from stack.
    getManager().removeClientTransaction(this);
  }

  
  /**
   * Cancels the request of this transaction.
   * 
   * @param cancelTxn
   *          the client transaction carrying the CANCEL request.
   */

  public void cancel(ClientTransaction cancelTxn)
  {
    // The CANCEL transaction is stored even when not sent now, so sendCancel can use it later. On
    // a reliable stack the CANCEL is sent right away, whatever the state.
    this.cancelTransaction = cancelTxn;

    // on a reliable stack the CANCEL is sent right away.
    if (isReliable())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.logInfo("forcedly sending CANCEL,no provisional response received");
      }

      sendCancel();
      return;
    }

	// In states 1 and 2 the CANCEL is held until handleProvisional sends it.
	int state = getState();

	// calling or trying: wait for a provisional response.
	if (state == 1|| state == 2)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.logInfo("wait sending CANCEL,no provisional response received,transactionId=["+ getId() + "]");
		}
	}// completed or terminated: nothing left to cancel.
	else if (state == 4 || state == 6)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.logInfo("Failed to cancel request,transaction already completed,transactionId=["+getId()+"]");
		}

		// The CANCEL transaction is removed without being sent or started.
		this.getManager().removeClientTransaction(cancelTransaction);
	}
	else
	{
		// Any other state, including proceeding, where a provisional response has already arrived.
		sendCancel();
	}
  }
} // end class ClientTransaction
