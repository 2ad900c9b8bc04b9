/*
 * Resends one final response until it is stopped or an overall deadline passes, using two tasks on
 * a timer shared by all instances. Timer Y bounds the whole effort and timer Z drives each resend,
 * doubling its delay up to a cap; Z is rescheduled only while Y is still pending. When Y fires,
 * the handler removes itself through DialogManager.removeOkHandler and raises an ACK_NOT_RECEIVED
 * error event. startRetransmission must come first; stopRetransmission cancels both timers and
 * blocks any later start.
 */
package sip.core;

import app.log2.LogSink;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import logging.LoggerFactory;

public class FinalResponseRetransmitter {
   private static LogSink log = LoggerFactory.getLogger(FinalResponseRetransmitter.class);
   /**
    * Static and daemon, so its thread does not keep the JVM alive; scheduleTask may replace it,
    * and the replacement then serves every instance.
    */
   private static Timer timer = new Timer("session", true);
   private FinalResponseRetransmitter.SessionTimerTask timerZ;
   private FinalResponseRetransmitter.SessionTimerTask timerY;
   private boolean stopped = false;
   private SipResponse request;
   private CompositeKey sessionId;
   private CompositeKey responseSessionId;
   private DialogManager transactionLayer;

   protected FinalResponseRetransmitter(SipResponse request, CompositeKey sessionId, CompositeKey responseSessionId, DialogManager transactionLayer) {
      this.request = request;
      this.sessionId = sessionId;
      this.responseSessionId = responseSessionId;
      this.transactionLayer = transactionLayer;
   }

   static void dispatchTimer(FinalResponseRetransmitter handler, FinalResponseRetransmitter.SessionTimerTask task) {
      handler.handleTimer(task);
   }

   private void sendEvent(SipEvent event) {
      this.transactionLayer.handleEvent(event);
   }

   private StackConfig getStackConfig() {
      return this.transactionLayer.getConfig();
   }

   private long getTimerT() {
      return this.transactionLayer.getResponseTimeout();
   }

   private long getTimerW() {
      return this.transactionLayer.getCacheTime();
   }

   private long getTimerV() {
      return this.transactionLayer.getRetransmitInterval();
   }

   private void resendResponse() {
      try {
         this.transactionLayer.dispatchMessage(false, null, this.request);
      } catch (SipParseException | IOException e) {
         log.logError("Failed to retransmit response", e);
      }

   }

   private synchronized void startTimerY(long sleepTime, long delay) {
      if (log.isDebugEnabled()) {
         if (this.timerY == null) {
            log.logInfo("starting timer Y,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
         } else {
            log.logInfo("timer Y has already been started,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
         }
      }

      if (this.timerY == null) {
         this.scheduleTask(this.timerY = new FinalResponseRetransmitter.SessionTimerTask('Y', sleepTime), delay);
      }

   }

   private synchronized void startTimerZ(long sleepTime, long delay) {
      // Schedules Z only while Y is pending and no Z is pending. A Z task that has just run counts
      // as cancelled because run sets that flag, which is what lets onTimerZExpired chain the next
      // Z.
      if (this.timerY != null && !this.timerY.isCancelled() && (this.timerZ == null || this.timerZ != null && this.timerZ.isCancelled())) {
         if (log.isDebugEnabled()) {
            log.logInfo("starting timer Z,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
         }

         this.scheduleTask(this.timerZ = new FinalResponseRetransmitter.SessionTimerTask('Z', sleepTime), delay);
      }

   }

   private synchronized void stopTimerY() {
      if (this.timerY != null && !this.timerY.isCancelled()) {
         if (log.isDebugEnabled()) {
            log.logInfo("stop timer Y,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
         }

         // Z is cancelled whenever Y is, since a Z firing without a pending Y would be ignored.
         this.stopTimerZ();
         this.timerY.cancel();
      }

   }

   private synchronized void stopTimerZ() {
      if (this.timerZ != null && !this.timerZ.isCancelled()) {
         if (log.isDebugEnabled()) {
            log.logInfo("stop Timer Z,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
         }

         this.timerZ.cancel();
      }

   }

   /**
    * Catches Throwable so a failure in one expiry does not escape run and end the shared timer
    * thread, which would halt every instance's tasks.
    */
   private void handleTimer(FinalResponseRetransmitter.SessionTimerTask task) {
      try {
         switch(task.getType()) {
            case 'Y':
               this.onTimerYExpired();
               break;
            case 'Z':
               this.onTimerZExpired();
         }
      } catch (Throwable e) {
         log.logError("Failed to process 2XX/INVITE,ACK", e);
      }

   }

   private synchronized void onTimerYExpired() {
      if (log.isDebugEnabled()) {
         log.logInfo("timer Y expired,removing 2XX/INVITE response retransmission handler,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
      }

      // Z is stopped before the handler is removed and the error raised, so no resend follows the
      // ACK_NOT_RECEIVED event.
      this.stopTimerZ();
      this.transactionLayer.removeOkHandler(this);
      this.sendEvent(new SipEvent(SipEvent.EventType.Error, SipEvent.ErrorSubType.ACK_NOT_RECEIVED, null, this.request));
   }

   private synchronized void onTimerZExpired() {
      if (log.isDebugEnabled()) {
         log.logInfo("timer Z expired,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
      }

      // Y's run marks it cancelled, so once Y has fired or been stopped the Z chain ends here.
      if (this.timerY != null && !this.timerY.isCancelled()) {
         this.resendResponse();
         // Doubles the last delay and caps it at getTimerT. With a first delay of 500 and a cap of
         // 4000, resends follow 500, 1000, 2000, 4000, 4000 and so on after each previous one.
         // Later Z tasks get no extra wait; only the first includes the startup sleep.
         long z = this.timerZ.getDelay() * 2L;
         this.startTimerZ(z > this.getTimerT() ? this.getTimerT() : z, 0L);
      }

   }

   long getCseq() {
      return this.request.getCseq();
   }

   CompositeKey getRequestSessionId() {
      return this.sessionId;
   }

   CompositeKey getResponseSessionId() {
      return this.responseSessionId;
   }

   int getMaxRetries() {
      return this.request.getStatusCode();
   }

   protected void scheduleTask(FinalResponseRetransmitter.SessionTimerTask task, long delay) {
      try {
         // The wait is the task's own delay plus the extra startup delay; the task keeps only its
         // own delay, which onTimerZExpired doubles.
         timer.schedule(task, task.getDelay() + delay);
      } catch (Throwable e) {
         log.logError("Failed to schedule TimerTask", e);
         // If scheduling throws, for example because the timer was cancelled, the shared timer is
         // cancelled and replaced, and the same task is tried again.
         timer.cancel();
         timer = new Timer("session", true);
         this.scheduleTask(task, delay);
      }

   }

   protected synchronized void startRetransmission() {
      if (log.isDebugEnabled()) {
         log.logInfo("start 2XX/INVITE retransmission handler,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
      }

      // A handler stopped before it was started never schedules anything.
      if (this.stopped) {
         if (log.isDebugEnabled()) {
            log.logInfo("already stopped");
         }

      } else {
         long sleep;
         // Without pipelining, both timers start only after the stack's response timeout; with
         // pipelining they start at once. DefaultStackConfig enables pipelining, so with it the
         // wait is 0.
         if (!this.getStackConfig().isPipelining()) {
            sleep = this.getStackConfig().getResponseTimeout();
         } else {
            sleep = 0L;
         }

         if (log.isDebugEnabled()) {
            log.logInfo("waiting to resend 200/INVITE response,sleep=[" + sleep + "]");
         }

         this.startTimerY(this.getTimerW(), sleep);
         this.startTimerZ(this.getTimerV(), sleep);
      }
   }

   protected synchronized void stopRetransmission() {
      if (log.isDebugEnabled()) {
         log.logInfo("stop 2XX/INVITE retransmission handler,req.sessionId=[" + this.sessionId + "],res.sessionId=[" + this.responseSessionId + "]");
      }

      this.stopTimerY();
      this.stopTimerZ();
      // Set after cancelling so that a later startRetransmission returns without scheduling.
      this.stopped = true;
   }

   /**
    * Records its kind and delay and keeps its own cancelled flag. That flag is set both on cancel
    * and when the task runs, so isCancelled means the task is no longer pending.
    */
   private class SessionTimerTask extends TimerTask {
      private boolean cancelled = false;
      private char type;
      private long delay;

      public SessionTimerTask(char type, long delay) {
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
         FinalResponseRetransmitter.dispatchTimer(FinalResponseRetransmitter.this, this);
      }
   }
}
