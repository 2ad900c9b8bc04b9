/*
 * Holds the stack settings in fields filled with fixed defaults by the constructor and hands them
 * out through the StackConfig getters. Only two values can change after construction:
 * setDialogSupported writes the flag read by isAutoDialogSupported, and setPortCount writes the
 * count read by getForkCount. The instance id is created on first request and then kept. Some
 * getters return constants rather than fields, so other settings can be varied only by a subclass
 * overriding the getter, which SipStack.createConfig makes possible.
 */
package sip.core;

import java.util.UUID;
import sip.MethodList;

public class DefaultStackConfig implements StackConfig {
   private MethodList transportInfo;
   private String instanceId;
   private int forkCount;
   private int bufferSize;
   private long t1Interval;
   private long responseTimeout;
   private long extraTimerD;
   private long extraTimerE;
   private long maxRetransmitTimeout;
   private long maxSessionTimer;
   private long extraTimerH;
   private long transportTimeout;
   private long extraTimerJ;
   private long timerKInterval;
   private long timerL;
   private long maxTimerWait;
   private long timerJ;
   private long minInterval;
   private long cacheTime;
   private long retransmitInterval;
   private boolean retransmitOnly;
   private boolean strictRouting;
   private boolean recordRouteEnabled;
   private boolean traceEnabled;
   private int openConnectionCount;
   private int maxMessageBytes;
   private int tcpBufferSize;
   private boolean autoDialogSupported;
   private int maxRetries;
   private int maxThreads;
   private int maxConnectionCount;
   private long dialogTimeout;
   private boolean asynchronousMode;
   private int retransmitCount;
   private boolean pipelining;
   private String[] supportedExtensions;
   private boolean serverMode;
   private int maxRequestsPerConnection;

   /**
    * The defaults are plain numbers, and each timer getter returns its field unchanged, with no
    * scaling. transportInfo, instanceId and forkCount are not assigned here, so they start as
    * null, null and 0.
    */
   public DefaultStackConfig() {
      this.bufferSize = 1300;
      this.t1Interval = 500L;
      this.responseTimeout = 4000L;
      this.extraTimerD = 5000L;
      this.extraTimerE = 500L;
      this.maxRetransmitTimeout = 32000L;
      this.maxSessionTimer = 32000L;
      this.extraTimerH = 500L;
      this.transportTimeout = 32000L;
      this.extraTimerJ = 500L;
      this.timerKInterval = 32000L;
      this.timerL = 5000L;
      this.maxTimerWait = 32000L;
      this.timerJ = 5000L;
      this.minInterval = 200L;
      this.cacheTime = 32000L;
      this.retransmitInterval = 500L;
      this.retransmitOnly = false;
      this.strictRouting = false;
      this.recordRouteEnabled = false;
      this.traceEnabled = false;
      this.openConnectionCount = 0;
      this.maxMessageBytes = 112000;
      this.tcpBufferSize = 10000;
      this.autoDialogSupported = true;
      this.maxRetries = 10;
      this.maxThreads = 100;
      this.maxConnectionCount = -1;
      this.dialogTimeout = 120L;
      this.asynchronousMode = false;
      this.retransmitCount = 0;
      this.pipelining = true;
      this.supportedExtensions = null;
      this.serverMode = false;
      this.maxRequestsPerConnection = -1;
   }

   @Override
   public long getTimerL() {
      return this.timerL;
   }

   @Override
   public long getDialogTimeout() {
      return this.dialogTimeout;
   }

   @Override
   public long getRetransmitInterval() {
      return this.retransmitInterval;
   }

   @Override
   public long getT1Interval() {
      return this.t1Interval;
   }

   @Override
   public long getResponseTimeout() {
      return this.responseTimeout;
   }

   @Override
   public boolean isAutoDialogSupported() {
      return this.autoDialogSupported;
   }

   /**
    * Returns the value last passed to setPortCount, or 0 if that was never called.
    */
   @Override
   public int getForkCount() {
      return this.forkCount;
   }

   @Override
   public int getBufferSize() {
      return this.bufferSize;
   }

   @Override
   public boolean isPipelining() {
      return this.pipelining;
   }

   @Override
   public long getTimerJ() {
      return this.timerJ;
   }

   @Override
   public long getMaxRetransmitTimeout() {
      return this.maxRetransmitTimeout;
   }

   @Override
   public int getMaxConnectionCount() {
      return this.maxConnectionCount;
   }

   @Override
   public long getMinInterval() {
      return this.minInterval;
   }

   @Override
   public long getTransportTimeout() {
      return this.transportTimeout;
   }

   @Override
   public int getTcpBufferSize() {
      return this.tcpBufferSize;
   }

   @Override
   public boolean isStrictRouting() {
      return this.strictRouting;
   }

   @Override
   public boolean isRecordRouteEnabled() {
      return this.recordRouteEnabled;
   }

   @Override
   public String getLocalAddress() {
      return null;
   }

   @Override
   public int getMaxThreads() {
      return this.maxThreads;
   }

   @Override
   public int getMaxRequestsPerConnection() {
      return this.maxRequestsPerConnection;
   }

   @Override
   public long getMaxSessionTimer() {
      return this.maxSessionTimer;
   }

   @Override
   public long getTimerKInterval() {
      return this.timerKInterval;
   }

   @Override
   public long getCacheTime() {
      return this.cacheTime;
   }

   /**
    * Synchronized so that threads calling at first use agree on one id. The first call builds
    * "urn:uuid:" plus a random UUID, and every later call on this object returns that same string.
    */
   @Override
   public synchronized String getInstanceId() {
      if (this.instanceId == null) {
         this.instanceId = "urn:uuid:" + UUID.randomUUID().toString();
      }

      return this.instanceId;
   }

   @Override
   public int getMaxMessageBytes() {
      return this.maxMessageBytes;
   }

   @Override
   public boolean isTraceEnabled() {
      return this.traceEnabled;
   }

   @Override
   public int getMaxRetries() {
      return this.maxRetries;
   }

   /**
    * No code in this class assigns supportedExtensions after the constructor sets it to null, so
    * this returns null unless a subclass overrides it.
    */
   @Override
   public String[] getSupportedExtensions() {
      return this.supportedExtensions;
   }

   @Override
   public MethodList getTransportInfo() {
      return this.transportInfo;
   }

   @Override
   public boolean isAsynchronousMode() {
      return this.asynchronousMode;
   }

   @Override
   public boolean isServerMode() {
      return this.serverMode;
   }

   @Override
   public int getRetransmitCount() {
      return this.retransmitCount;
   }

   @Override
   public long getMaxTimerWait() {
      return this.maxTimerWait;
   }

   @Override
   public int getOpenConnectionCount() {
      return this.openConnectionCount;
   }

   @Override
   public boolean isRetransmitOnly() {
      return this.retransmitOnly;
   }

   @Override
   public boolean isReliable() {
      return false;
   }

   /**
    * Returns 0 in every case; isReliable, isSipOutboundEnabled and getLocalAddress are likewise
    * fixed for every instance of this class.
    */
   @Override
   public int getKeepAliveRefreshMode() {
      return 0;
   }

   /**
    * Flows run over TCP.
    */
   @Override
   public int getOutboundTransport() {
      return 0;
   }

   @Override
   public boolean isSipOutboundEnabled() {
      return false;
   }

   /**
    * Changes the value isAutoDialogSupported reports, which starts as true.
    */
   @Override
   public void setDialogSupported(boolean supported) {
      this.autoDialogSupported = supported;
   }

   /**
    * Stores into forkCount, the field getForkCount returns; the two method names differ but share
    * this one field.
    */
   @Override
   public void setPortCount(int count) {
      this.forkCount = count;
   }
}
