/*
 * Resends one provisional response while waiting for the peer to answer it, using a timer shared
 * by all instances. A state field moves from 0 (not started) to 1 (running) to 2 (finished) and
 * never back. Starting sends the response once right away; timer W then sets the overall limit and
 * timer X drives resends with a delay that doubles each time. When W fires it removes the handler
 * through DialogManager.removeReliableResponse and, only if the state is still running, calls
 * onPrackTimeout.
 */
package sip.core;

import app.log2.LogSink;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import logging.LoggerFactory;

public class ProvisionalResponseRetransmitter {
   private static LogSink log = LoggerFactory.getLogger(ProvisionalResponseRetransmitter.class);
   private static Timer timer = new Timer("100rel", true);
   private TimerTaskWrapper timerW;
   private TimerTaskWrapper timerX;
   private int state = 0;
   private RequestKey requestInfo;
   private SipResponse request;
   private CompositeKey sessionId;
   private DialogManager transactionLayer;

   protected ProvisionalResponseRetransmitter(RequestKey requestInfo, SipResponse request, CompositeKey sessionId, DialogManager transactionLayer) {
      this.requestInfo = requestInfo;
      this.request = request;
      this.sessionId = sessionId;
      this.transactionLayer = transactionLayer;
   }

   static void dispatchTimer(ProvisionalResponseRetransmitter handler, ProvisionalResponseRetransmitter.TimerTaskWrapper task) {
      handler.handleTimer(task);
   }

   /**
    * W's length comes from the dialog manager's transaction timeout, and X's first delay comes
    * from its T1 interval.
    */
   private long getT1Value() {
      return this.transactionLayer.getTransactionTimeout();
   }

   private long getT2Value() {
      return this.transactionLayer.getT1Interval();
   }

   private void resendResponse() {
      try {
         this.transactionLayer.dispatchMessage(false, null, this.request);
      } catch (SipParseException | IOException e) {
         log.logError("Failed to send response", e);
      }

   }

   private synchronized void startTimerW(long sleepTime) {
      if (log.isDebugEnabled()) {
         if (this.timerW == null) {
            log.logInfo("starting timer W(100rel),id=[" + this.requestInfo + "]");
         } else {
            log.logInfo("timer W(100rel) has already been started,id=[" + this.requestInfo + "]");
         }
      }

      if (this.timerW == null) {
         this.scheduleTask(this.timerW = new ProvisionalResponseRetransmitter.TimerTaskWrapper('W', sleepTime));
      }

   }

   private synchronized void startTimerX(long sleepTime) {
      // X restarts only while W is pending and no X is pending; run sets the flag that lets an X
      // which has just fired be replaced.
      if (this.timerW != null && !this.timerW.isCancelled() && (this.timerX == null || this.timerX != null && this.timerX.isCancelled())) {
         if (log.isDebugEnabled()) {
            log.logInfo("starting timer X(100rel),id=[" + this.requestInfo + "]");
         }

         this.scheduleTask(this.timerX = new ProvisionalResponseRetransmitter.TimerTaskWrapper('X', sleepTime));
      }

   }

   private synchronized void stopTimerX() {
      if (this.timerX != null && !this.timerX.isCancelled()) {
         if (log.isDebugEnabled()) {
            log.logInfo("stop Timer X(100rel),id=[" + this.requestInfo + "]");
         }

         this.timerX.cancel();
      }

   }

   private void handleTimer(ProvisionalResponseRetransmitter.TimerTaskWrapper task) {
      try {
         switch(task.getType()) {
            case 'W':
               this.onTimerWExpired();
               break;
            case 'X':
               this.onTimerXExpired();
         }
      } catch (Throwable e) {
         log.logError("Failed to process 1XX/INVITE,PRACK", e);
      }

   }

   private synchronized void onTimerWExpired() {
      if (log.isDebugEnabled()) {
         log.logInfo("timer W(100rel) expired,handlerId=[" + this.requestInfo + "]");
      }

      this.stopTimerX();
      this.transactionLayer.removeReliableResponse(this);
      // Only a running handler reports a timeout. After stopRetransmission the state is already 2,
      // so W still removes the handler but raises nothing.
      if (this.state == 1) {
         this.state = 2;
         this.transactionLayer.onPrackTimeout(this, this.request);
      }

   }

   private synchronized void onTimerXExpired() {
      if (log.isDebugEnabled()) {
         log.logInfo("timer X(100rel) expired,id=[" + this.requestInfo + "]");
      }

      if (this.timerW != null && !this.timerW.isCancelled()) {
         this.resendResponse();
         // No cap is applied: with a first delay of 500, resends follow 500, 1000, 2000, 4000 and
         // onward after each previous one, until W has fired or been cancelled.
         this.startTimerX(this.timerX.getDelay() * 2L);
      }

   }

   long getCseq() {
      return this.requestInfo.getCseq();
   }

   RequestKey getRequestInfo() {
      return this.requestInfo;
   }

   int getMethod() {
      return this.requestInfo.getMethod();
   }

   CompositeKey getSessionIdValue() {
      return this.sessionId;
   }

   CompositeKey getRequestSession() {
      return this.requestInfo.getPeer();
   }

   boolean hasResponse() {
      return this.request.getRequest() != null;
   }

   synchronized boolean isInactive() {
      return this.state == 0;
   }

   synchronized boolean isCompleted() {
      return this.state == 2;
   }

   protected void scheduleTask(ProvisionalResponseRetransmitter.TimerTaskWrapper task) {
      try {
         // On failure the shared timer is cancelled and replaced for all instances, and the task
         // is scheduled again.
         timer.schedule(task, task.getDelay());
      } catch (Throwable e) {
         log.logError("Failed to schedule TimerTask", e);
         timer.cancel();
         timer = new Timer("100rel", true);
         this.scheduleTask(task);
      }

   }

   protected void startRetransmission() {
      synchronized(this) {
         // Only the call that moves the state from 0 to 1 goes on; the send and the timer starts
         // run after the lock is released.
         if (this.state != 0) {
            if (log.isDebugEnabled()) {
               log.logInfo("1XX/INVITE retransmission handler has already been started,id=[" + this.requestInfo + "]");
            }

            return;
         }

         if (log.isDebugEnabled()) {
            log.logInfo("start 1XX/INVITE retransmission handler,id=[" + this.requestInfo + "]");
         }

         this.state = 1;
      }

      // The response goes out once right away, and X's first resend comes one T1 interval later.
      this.resendResponse();
      this.startTimerW(this.getT1Value());
      this.startTimerX(this.getT2Value());
   }

   protected void stopRetransmission() {
      synchronized(this) {
         switch(this.state) {
            case 1:
               if (log.isDebugEnabled()) {
                  log.logInfo("stop 1XX/INVITE retransmission handler,id=[" + this.requestInfo + "]");
               }

               // Stopping a running handler cancels only X; W stays scheduled and, when it fires,
               // removes the handler from the dialog manager.
               this.state = 2;
               break;
            case 2:
               if (log.isDebugEnabled()) {
                  log.logInfo("1XX/INVITE retransmission handler has already been stopped,id=[" + this.requestInfo + "]");
               }

               return;
            default:
               // Stopping before start marks the handler finished with no timers, so a later
               // startRetransmission returns at once.
               this.state = 2;
               return;
         }
      }

      this.stopTimerX();
   }

   /**
    * The cancelled flag is set on cancel and on run, so isCancelled means the task is no longer
    * pending.
    */
   private class TimerTaskWrapper extends TimerTask {
      private boolean cancelled = false;
      private char type;
      private long delay;

      public TimerTaskWrapper(char type, long delay) {
         this.type = type;
         this.delay = delay;
      }

      public char getType() {
         return this.type;
      }

      public long getDelay() {
         return this.delay;
      }

      public boolean isCancelled() {
         return this.cancelled;
      }

      @Override
      public boolean cancel() {
         this.cancelled = true;
         return super.cancel();
      }

      @Override
      public void run() {
         this.cancelled = true;
         ProvisionalResponseRetransmitter.dispatchTimer(ProvisionalResponseRetransmitter.this, this);
      }
   }
}
