package sip.core;

import sip.MethodList;

/**
 * Settings the stack reads, plus two setters. The retransmitters pass some of these values to
 * java.util.Timer as delays, which are in milliseconds.
 */
public interface StackConfig {
   long getTimerL();

   long getDialogTimeout();

   long getRetransmitInterval();

   long getT1Interval();

   long getResponseTimeout();

   boolean isAutoDialogSupported();

   int getForkCount();

   int getBufferSize();

   boolean isPipelining();

   long getTimerJ();

   long getMaxRetransmitTimeout();

   int getMaxConnectionCount();

   long getMinInterval();

   long getTransportTimeout();

   int getTcpBufferSize();

   boolean isStrictRouting();

   boolean isRecordRouteEnabled();

   String getLocalAddress();

   int getMaxThreads();

   int getMaxRequestsPerConnection();

   long getMaxSessionTimer();

   long getTimerKInterval();

   long getCacheTime();

   String getInstanceId();

   int getMaxMessageBytes();

   boolean isTraceEnabled();

   int getMaxRetries();

   String[] getSupportedExtensions();

   MethodList getTransportInfo();

   boolean isAsynchronousMode();

   boolean isServerMode();

   int getRetransmitCount();

   long getMaxTimerWait();

   int getOpenConnectionCount();

   boolean isRetransmitOnly();

   void setDialogSupported(boolean supported);

   /**
    * True to send a CANCEL at once, without waiting for a provisional response.
    */
   boolean isReliable();

   /**
    * 1 to restart the keep-alive of a SIP outbound flow on every message it carries.
    */
   int getKeepAliveRefreshMode();

   /**
    * TransportType code of new SIP outbound flows.
    */
   int getOutboundTransport();

   boolean isSipOutboundEnabled();

   /**
    * In DefaultStackConfig this sets the value returned by getForkCount.
    */
   void setPortCount(int count);
}
