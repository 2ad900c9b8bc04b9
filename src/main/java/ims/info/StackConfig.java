/*
 * Answers the SIP stack's configuration queries from ImsFramework settings, mostly by reading keys
 * in the "framework" scope on every call. Several timers fall back to 64 times T1 when the stored
 * value is zero or negative, and T1 itself comes from key 65539. A few answers come from fields:
 * two can be changed through setDialogSupported and setPortCount, the others keep their initial
 * values, and some methods return fixed constants.
 */
package ims.info;

import sip.MethodList;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sip.core2.SessionInfo;
import sip.core2.ProfileRegistry;
import sip.core2.NetworkTypeNames;

import app.log2.LogSink;
import logging.LoggerFactory;
import net.oblafen.SipUri;

/**
 * Session info backed by the framework settings.
 */
public class StackConfig implements SessionInfo
{
  protected static final LogSink log = LoggerFactory.getLogger(StackConfig.class);

  //

  private MethodList sessionState;
  /**
   * Returned by getMaxRetries; nothing shown changes it.
   */
  private int retryCount = 1;
  /**
   * Returned by getMaxThreads.
   */
  private int poolSize = 1;
  /**
   * Returned unchanged by getMaxConnectionCount.
   */
  private int networkType = -1;
  /**
   * Returned by getDialogTimeout.
   */
  private long idleTimeout = 120;
  /**
   * Returned by isAutoDialogSupported and replaced by setDialogSupported.
   */
  private boolean reuseEnabled = true;
  /**
   * Negative makes getMaxRequestsPerConnection read key 65563; zero or above, set through
   * setPortCount, is returned directly.
   */
  private int socketConnectTimeout = -1;
  /**
   * Returned by isPipelining.
   */
  private boolean secure = true;

  //

  private ImsFramework settings;

  //

  public StackConfig(ImsFramework settings)
  {
    this.settings = settings;
  }

  //---

  @Override
  public long getTimerL()
  {
    // getTimerL and getTimerJ both return the transaction timer from key 65541.
    return getTransactionTimer();
  }

  /**
   * Hard-coded.
   */
  @Override
  public long getDialogTimeout()
  {
    return idleTimeout;
  }

  @Override
  public long getRetransmitInterval()
  {
    return getT1Interval();
  }

  @Override
  public long getT1Interval()
  {
    // T1 is the base for the 64 × T1 fallbacks; with T1 = 500, each fallback is 32000.
    return settings.getIntFor("framework", 65539);
  }

  @Override
  public long getResponseTimeout()
  {
    return settings.getIntFor("framework", 65540);
  }

  /**
   * This is true by default.
   */
  @Override
  public boolean isPipelining()
  {
    return secure;
  }

  /**
   * Returns the transport to use, depending on the network type and the
   * strict routing flag.
   */
  @Override
  public int getOutboundTransport()
  {
    // Key 65542 picks the TLS flag: 0 reads 131089, 1 or 6 reads 131090, and any other value reads
    // 131100. The result is 2 whenever TLS is on; without TLS it is 0 under strict routing and 1
    // otherwise. Type 1 with 131090 off and strict routing on gives 0.
    int type = settings.getInt(65542);
    boolean tls;

    if (type == 0) // mobile
    {
      tls = settings.isEnabledFor("framework", 131089);
      if (log.isErrorEnabled())
        log.logFatal("networkType=[mobile],useTls=[" + tls + "]");
    }
    else if (type != 1 && type != 6)
    {
      tls = settings.isEnabledFor("framework", 131100);
      if (log.isErrorEnabled())
        log.logFatal("networkType=[" + NetworkTypeNames.nameOf(type) + "],useTls=[" + tls + "]");
    }
    else // wifi
    {
      tls = settings.isEnabledFor("framework", 131090);
      if (log.isErrorEnabled())
        log.logFatal("networkType=[wifi],useTls=[" + tls + "]");
    }

    if (isStrictRouting())
      return (!tls ? 0 : 2);
    else
      return (tls ? 2 : 1);
  }

  @Override
  public int getTcpBufferSize()
  {
    return settings.getIntFor("framework", 65549);
  }

  @Override
  public boolean isRecordRouteEnabled()
  {
    // Inverted flag: setting 131095 turns record-route off.
    return !settings.isEnabledFor("framework", 131095);
  }

  /**
   * Used to configure sip transaction timeout.
   */
  @Override
  public long getTimerJ()
  {
    return getTransactionTimer();
  }

  /**
   * @return Host of outbound proxy
   */
  @Override
  public String getLabel()
  {
    // The payload must be a SipUri: another type throws ClassCastException, and a null payload
    // throws NullPointerException on getHost.
    SipUri uri = (SipUri) settings.getPayloadFor("framework", 327681);
    return uri.getHost();
  }

  @Override
  public String getTitle()
  {
    String val = settings.getStringFor("framework", 196615);
    return val;
  }

  /**
   * Ack timeout, defaults to 64 * T1.
   */
  @Override
  public long getTimerKInterval()
  {
    long v = settings.getIntFor("framework", 65542);

    // A configured 0 or less falls back to 64 × T1, so T1 = 500 gives 32000.
    if (v <= 0)
      v = (64 * getT1Interval());

    return v;
  }

  @Override
  public int getMaxConnectionCount()
  {
    return networkType;
  }

  /**
   * Transaction timer.
   */
  public long getTransactionTimer()
  {
    return settings.getIntFor("framework", 65541);
  }

  /**
   * Web-socket ping interval.
   *
   * @return Interval on milliseconds
   */
  @Override
  public long getMinInterval()
  {
    long val = settings.getIntFor("framework", 65547);

    // Zero or negative gives 500 ms.
    if (val <= 0)
      val = 500;

    return val;
  }

  /**
   * Non-INVITE timeout, defaults to 64 * T1.
   */
  @Override
  public long getTransportTimeout()
  {
    long v = settings.getIntFor("framework", 65544);
    if (v <= 0)
      v = (64 * getT1Interval());
    return v;
  }

  @Override
  public String getId()
  {
    InetAddress a = settings.getAddressFor("framework", 262145);
    // The address's textual IP form, not a host name.
    return a.getHostAddress();
  }

  @Override
  public int getMaxMessageBytes()
  {
    return settings.getIntFor("framework", 65559);
  }

  @Override
  public boolean isStrictRouting()
  {
    return settings.isEnabledFor("framework", 131084);
  }

  @Override
  public boolean isRetransmitOnly()
  {
    return settings.isEnabledFor("framework", 131085);
  }

  @Override
  public String getLocalAddress()
  {
    return settings.getString(196612);
  }

  /**
   * @return Size of sip connection pool
   */
  @Override
  public int getMaxThreads()
  {
    return poolSize;
  }

  @Override
  public int getMaxRequestsPerConnection()
  {
    // An override of 0 or more, set with setPortCount, bypasses the setting; otherwise the
    // configured value is clamped at 0, so -5 returns 0.
    if (socketConnectTimeout >= 0)
      return socketConnectTimeout;

    int to = settings.getIntFor("framework", 65563);

    if (log.isDebugEnabled())
      log.logInfo("getMaxRequestsPerConnection: timeout=[" + to + "]");

    return (to > 0 ? to : 0);
  }

  /**
   * This method is used to configure stack parameters.
   */
  @Override
  public boolean isEnabled(int key)
  {
    return settings.isEnabledFor("framework", key);
  }

  /**
   * SIP retransmission timeout
   */
  @Override
  public long getMaxRetransmitTimeout()
  {
    long val = settings.getIntFor("framework", 65543);

    // Zero or negative gives 32000.
    return (val > 0 ? val : 32 * 1000);
  }

  @Override
  public long getMaxTimerWait()
  {
    long val = settings.getIntFor("framework", 65545);

    if (val <= 0)
      val = (64 * getT1Interval());
    return val;
  }

  @Override
  public long getCacheTime()
  {
    long val = settings.getIntFor("framework", 65548);

    if (val <= 0)
      val = (64 * getT1Interval());
    return val;
  }

  @Override
  public synchronized String getInstanceId()
  {
    String val = settings.getStringFor("framework", 196613);

    // When unset, a random UUID is used; either way the result is prefixed with urn:uuid:.
    if (val == null)
    {
      log.logNotice("UUID is not defined ...");
      val = UUID.randomUUID().toString();
    }

    return "urn:uuid:" + val;
  }

  @Override
  public int getForkCount()
  {
    return settings.getIntFor("framework", 65558);
  }

  @Override
  public boolean isTraceEnabled()
  {
    return settings.isEnabledFor("framework", 131086);
  }

  /**
   * Number of retries.
   */
  @Override
  public int getMaxRetries()
  {
    return retryCount;
  }

  /**
   * @return List of known hosts from the configured comma separated list,
   *         or null if the list is not set
   */
  @Override
  public synchronized String[] getSupportedExtensions()
  {
    String tmp = settings.getStringFor("framework", 196620);

    // Null or empty returns null. Otherwise whitespace is removed, the text is split on commas,
    // and each entry is upper-cased and kept only if the default SSL socket factory supports it: "
    // tls_ecdhe_rsa_with_aes_128_gcm_sha256 , bogus" keeps only the upper-cased suite, if
    // supported. Empty and unknown entries are dropped, so a list with no supported names gives an
    // empty array, not null.
    if ((tmp == null) || (tmp.length() == 0))
      return null;

    String[] arr = tmp.replaceAll("\\s", "").split(",");
    List<String> nl = new ArrayList<String>();
    for (String x : arr)
    {
      String zz = canonicalize(x);
      if (isKnown(zz))
        nl.add(zz);
    }

    return nl.toArray(new String[0]);
  }

  /**
   * Cipher suite names are upper case, e.g. TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
   */
  private static String canonicalize(String suite)
  {
    return suite.toUpperCase(java.util.Locale.ROOT);
  }

  /**
   * A suite the platform's default TLS socket factory supports.
   */
  private static boolean isKnown(String suite)
  {
    // The supported list is fetched again for each entry checked.
    String[] supported = ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).getSupportedCipherSuites();
    return java.util.Arrays.asList(supported).contains(suite);
  }

  @Override
  public MethodList getTransportInfo()
  {
    return sessionState;
  }

  @Override
  public boolean isAsynchronousMode()
  {
    int v = settings.getIntFor("framework", 65567);

    if (log.isDebugEnabled())
      log.logInfo("isTrafficClassEnabled,tos=[" + v + "]");

    // True only for 0 to 255 inclusive: 255 gives true, while 256 and -1 give false.
    return ((v >= 0) && (v <= 255));
  }

  @Override
  public boolean isSipOutboundEnabled()
  {
    int remote = settings.getInt(65537);
    // True only for isNcomFmcC profiles of key 65537.
    return ProfileRegistry.isNcomFmcC(remote);
  }

  @Override
  public int getRetransmitCount()
  {
    int v = settings.getIntFor("framework", 65567);
    // Same key 65567 as isAsynchronousMode, returned without the range check, negatives included.
    return v;
  }

  //

  /**
   * T4, defaults to 64 * T1.
   */
  @Override
  public long getMaxSessionTimer()
  {
    long v = settings.getIntFor("framework", 65546);

    // no negatives
    if (v <= 0)
      v = (64 * getT1Interval());

    return v;
  }

  /**
   * @return Mode 1 == extended, 0 == rfc5626
   */
  @Override
  public int getKeepAliveRefreshMode()
  {
    String mode = settings.getStringFor("framework", 196619);

    // Matching is exact and case-sensitive; null, "RFC5626" or any other text gives 0.
    if ("rfc5626".equals(mode))
      return 0;
    if ("extended".equals(mode))
      return 1;

    return 0;
  }

  /**
   * @return true to reuse sockets, false otherwise
   */
  @Override
  public boolean isAutoDialogSupported()
  {
    return reuseEnabled;
  }

  /**
   * UDP requests larger than this go over TCP first (RFC 3261 section 18.1.1).
   */
  @Override
  public int getBufferSize()
  {
    return 1300;
  }

  @Override
  public int getOpenConnectionCount()
  {
    return 0;
  }

  @Override
  public boolean isServerMode()
  {
    return false;
  }

  @Override
  public boolean isReliable()
  {
    return false;
  }

  //---

  /**
   * Changes socket reuse mode.
   *
   * @param x
   */
  @Override
  public void setDialogSupported(boolean x)
  {
    reuseEnabled = x;
  }

  /**
   * Changes connection timeout setting.
   *
   * @param timeout The timeout, negative to use the configured value
   */
  @Override
  public void setPortCount(int timeout)
  {
    // A negative value sends getMaxRequestsPerConnection back to the configured key.
    socketConnectTimeout = timeout;
  }
}
