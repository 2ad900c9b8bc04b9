/*
 * Keeps an outbound SIP manager's routing, contact and scheduling choices in line with framework
 * settings, and runs periodic keep-alives. Each remote address maps to one scheduled task. The
 * task writes a double CRLF and then reschedules itself while its address is still in the map, so
 * removing entries through stopAllKeepAlives or clear ends those chains. The profile value read
 * from key 65537 picks, in each routing override, between a local-address branch, a port-less
 * branch and the base behaviour. Flag 131096 decides, in createScheduler, scheduleDelayed and
 * shutdownScheduler alike, whether tasks run on the settings' own scheduler instead of the
 * inherited one.
 */
package ims.info;

import sip.core.SipOutboundManager;
import sip.core.SipRequest;
import sip.core.SipResponse;

import sip.HeaderValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import sip.core2.SessionInfo;
import sip.core2.ProfileRegistry;

import app.net.TransportType;

import app.log2.LogSink;
import logging.LoggerFactory;
import net.oblafen.SipUri;
import sip.DelegatingHeader;
import sip.RawMessage;
import app.net.Connector;
import sip.core.SipAddress;

public class KeepAliveTransport extends SipOutboundManager
{
  private static final LogSink log = LoggerFactory.getLogger(KeepAliveTransport.class);

  /**
   * Live keep-alive chains by remote address, guarded by the map's own monitor; a key's presence
   * is what lets a finished task schedule the next one.
   */
  private Map<InetSocketAddress, ScheduledFuture<?>> keepAliveTasks2 = new HashMap<InetSocketAddress, ScheduledFuture<?>>();

  private ImsFramework settings;

  //

  public KeepAliveTransport(ImsFramework settings, SessionInfo info)
  {
    super(info);
    // Assigned before the createScheduler call below, because the override reads settings and does
    // nothing while it is still null.
    this.settings = settings;

    //

    createScheduler();
  }

  //---

  private long getKeepAliveInterval()
  {
    // Used in milliseconds, since scheduleKeepAlive passes it with TimeUnit.MILLISECONDS; a value
    // of 30000 puts each ping 30 seconds after the previous one finished.
    int val = settings.getIntFor("framework", 65562);

    if (log.isDebugEnabled())
      log.logInfo("udp ping interval=["+val+"]");

    return val;
  }

  //---

  private void sendKeepAlive(InetSocketAddress x) throws IOException
  {
    // InetSocketAddress.getHostName may do a reverse lookup when the address was built from an
    // InetAddress, as startKeepAlive does; the connector is opened with transport type 1.
    Connector connector = createConnectorTo(x.getHostName(), x.getPort(), 1);
    OutputStream os = connector.getOutputStream();

    // Writing and flushing under the stream's monitor keeps the two CRLFs together against other
    // writers that lock the same stream.
    synchronized(os)
    {
      os.write(DOUBLE_CRLF);
      os.flush();
    }
  }

  //---


  private void scheduleKeepAlive(InetSocketAddress x)
  {
    // check for enabled feature
    if (!settings.isEnabledFor("framework", 131097))
      return;

    // enabled - continue

    if (log.isDebugEnabled())
      log.logInfo("starting UDP keep alive task,remote=["+x+"]");

    // With flag 131097 off the method has already returned, leaving any existing entry untouched.
    // Under the lock each address has at most one live future: an earlier one that is neither
    // cancelled nor done is cancelled before the new one is stored.
    synchronized (keepAliveTasks2)
    {
      // cancel if still running
      ScheduledFuture<?> tmp = keepAliveTasks2.get(x);
      if ((tmp != null) && (!tmp.isCancelled()) && (!tmp.isDone()))
        tmp.cancel(true);

      // start keep alive task
      ScheduledFuture<?> task = scheduleDelayed(new KeepAliveTask(x), getKeepAliveInterval(), TimeUnit.MILLISECONDS);
      // save
      keepAliveTasks2.put(x, task);
    }

  }

  //---

  public void startKeepAlive(InetAddress host, int port)
  {
    // Repeated calls for the same address replace the pending task rather than starting a second
    // chain.
    scheduleKeepAlive(new InetSocketAddress(host,port));
  }

  //---

  public void stopAllKeepAlives()
  {
    synchronized(keepAliveTasks2)
    {
      if (keepAliveTasks2.size() > 0)
      {
        if (log.isDebugEnabled())
          log.logInfo("stopping all UDP keep alive tasks");

        for(ScheduledFuture<?> task : keepAliveTasks2.values())
        {
          // Null, cancelled or finished futures are skipped; the rest are cancelled with
          // interruption, so a send in progress may be interrupted.
          if ((task != null) && (!task.isCancelled()) && (!task.isDone()))
            task.cancel(true);
        }

        // Removing every key is what stops tasks that are already running from rescheduling in
        // their finally block.
        keepAliveTasks2.clear();
      }
    }
  }

  //

  @Override
  protected void createScheduler()
  {
    // Null when a call arrives before the constructor has assigned settings; the constructor calls
    // again afterwards.
    if (settings != null)
    {
      log.logFatal("initializing task scheduler");

      // With flag 131096 on, no inherited scheduler is created, because scheduleDelayed then sends
      // every task to settings.getFuser() instead.
      if (!settings.isEnabledFor("framework", 131096))
        super.createScheduler();
    }
  }

  //

  @Override
  public void clear()
  {
    // Base state is cleared first, then every keep-alive chain is stopped.
    super.clear();

    // udp keep alives
    stopAllKeepAlives();
  }

  //

  @Override
  protected ScheduledFuture<?> scheduleDelayed(Runnable runnable, long delay, TimeUnit unit)
  {
    log.logFatal("scheduling sip outbound timer");

    // Must test the same flag as createScheduler and shutdownScheduler, so tasks never go to an
    // inherited scheduler that was not created.
    if (settings.isEnabledFor("framework", 131096))
      return settings.getFuser().schedule(runnable, delay, unit);
    else
      return super.scheduleDelayed(runnable,delay,unit);
  }

  //

  @Override
  protected Destination resolveFlowDestination(SipRequest request,Connector orig)
  {
    // Profile value from key 65537 picks the branch. isNcomFmc with index at most 2 uses local
    // host 196612 and local port 65538, isNcomFmcC uses that host with port -1, and anything else
    // defers to the base class.
    int val = settings.getInt(65537);

    Destination d = null;

    // cellular, profile type up to 2
    if ((ProfileRegistry.isNcomFmc(val)) && (ProfileRegistry.getIndex(val) <= 2))
    {
      // - use local address
      String host = settings.getString(196612);
      // - use local port
      int port = settings.getInt(65538);

      // - resolve routing info
      int type = getTransportType(request.getDestination());
      // Unlike flowDestination, outbound mode forces type 0 whatever type was resolved, so a
      // resolved type 2 also becomes 0 here.
      if (isOutboundEnabled())
        type = 0;

      // - build
      d = new Destination(host,port,type);
    }

    // remote
    else if (ProfileRegistry.isNcomFmcC(val))
    {
      // - resolve routing info
      int type = getTransportType(request.getDestination());
      if (isOutboundEnabled())
        type = 0;

      // - build
      d = new Destination(settings.getString(196612),-1,type);
    }

    //

    else
      d = super.resolveFlowDestination(request,orig);

    // return
    return d;
  }

  //

  @Override
  protected Destination flowDestination(SipRequest request,Connector orig)
  {
    // Same branching as resolveFlowDestination; only the outbound rewrite of the type differs.
    int val = settings.getInt(65537);

    Destination d = null;

    // cellular, profile type up to 2
    if ((ProfileRegistry.isNcomFmc(val)) && (ProfileRegistry.getIndex(val) <= 2))
    {
      // - use local address
      String host = settings.getString(196612);
      // - use local port
      int port = settings.getInt(65538);

      // - resolve routing info
      int type = getTransportType(request.getDestination());
      // Only type 1 becomes 0 under outbound mode: with outbound enabled, a resolved 1 gives 0 and
      // a resolved 2 stays 2.
      if ((isOutboundEnabled()) && (type == 1))
        type = 0;

      // - build
      d = new Destination(host,port,type);
    }

    // remote
    else if (ProfileRegistry.isNcomFmcC(val))
    {
      // - resolve routing info
      int type = getTransportType(request.getDestination());
      if ((isOutboundEnabled()) && (type == 1))
        type = 0;

      d = new Destination(settings.getString(196612),-1,type);
    }

    //

    else
      d = super.flowDestination(request,orig);

    // return
    return d;
  }

  //

  /**
   * Sends the response over a new connection to the P-CSCF when a network
   * mode change matching the request source is found.
   */
  @Override
  protected Connector sendResponseToVia(SipResponse response, RawMessage raw)
      throws UnsupportedEncodingException, SocketException, UnknownHostException
  {
    int val = settings.getInt(65537);
    int type = ProfileRegistry.getIndex(val);

    // Only isNcomFmc profiles whose index is at least NCOM_FMC_B_PLUS_7 minus NCOM_FMC_B take the
    // redirect path; other profiles, and any request whose network policy check fails, fall
    // through to the base send.
    if ((ProfileRegistry.isNcomFmc(val)) &&
        (ProfileRegistry.NCOM_FMC_B_PLUS_7 - ProfileRegistry.NCOM_FMC_B <= type))
    {
      String host = raw.getHost();
      int port = raw.getPort();
      int t = raw.getTransportType();
      // The transport name is lower-cased before it is matched against the network policy.
      String transport = app.net.TransportType.toName(t).toLowerCase();

      // A value starting with vpn in any case selects the VPN branch; null or any other text
      // selects the internet branch.
      String val2 = settings.getString(196617);

      // - vpn
      if ((val2 != null) && (val2.toLowerCase().startsWith("vpn")))
      {
        if (settings.matchesNetworkPolicy("vpn",host,port,transport))
        {
          boolean enabled;
          try
          {
            // Any exception while reading flag 131078 counts as disabled, so the response still
            // goes out using the plain server info.
            enabled = settings.isEnabled(131078);
          }
          catch (Exception e)
          {
            enabled = false;
            log.logNotice("failed to get smart-pbx mode");
          }

          // The flag chooses buildServerInfoWithPort over buildServerInfo; the chosen URI's host
          // and port become the new connection's destination.
          SipUri x = (!enabled ? settings.buildServerInfo() : settings.buildServerInfoWithPort());
          String remoteHost = x.getHost();
          int remotePort = x.getPort();

          if (ProfileRegistry.NCOM_FMC_B_PLUS_5 - ProfileRegistry.NCOM_FMC_B <= type)
          {
            // Flag on sends with transport 2, flag off with transport 0.
            int transport2 = (enabled == true ? 2 : 0);

            log.logInfo("[ncom b] network mode change found (vpn mode),"+
                "response is sent using "+TransportType.toName(transport2)+",pcscf=["+x+"]");

            Connector c = createConnectorTo(remoteHost,remotePort,transport2);
            return sendOnConnector(response,c);
          }
          else
          {
            log.logInfo("[ncom b] network mode change found (vpn mode),"+
                "response is sent using UDP,pcscf=["+x+"]");

            Connector c = createConnectorTo(remoteHost,remotePort,1);
            return sendOnConnector(response,c);
          }
        }
      }
      // internet
      else
      {
        if (settings.matchesNetworkPolicy("internet",host,port,transport))
        {
          SipUri x = settings.buildServerInfoWithPort();
          String remoteHost = x.getHost();
          int remotePort = x.getPort();

          log.logInfo("[ncom b] network mode change found (internet mode),"+
              "response is sent using TLS,pcscf=["+x+"]");

          // Internet mode always uses buildServerInfoWithPort and transport 2.
          Connector c = createConnectorTo(remoteHost,remotePort,2);
          return sendOnConnector(response,c);
        }
      }
    }

    // default behavior
    return super.sendResponseToVia(response,raw);
  }

  //---

  @Override
  protected void applyRouting(SipRequest request, Destination primary, Destination fallback, int set)
  {
    // Base routing runs first, and the headers it leaves are then edited in place.
    super.applyRouting(request,primary,fallback,set);

    if ((ProfileRegistry.isSaxaAcs(settings.getInt(65537))) &&
        (request.isRegister() || request.isInvite()))
    {
      // Each header under key 235274253 gets the request URI's user as the user of its SipUri, so
      // all of them end up with the same user; headers with a null URI are left alone. Entries are
      // cast to DelegatingHeader and SipUri, so any other type throws ClassCastException.
      HeaderValue[] rrHeaders = request.getHeaders(235274253);
      if (rrHeaders != null)
        for (int i=0; i < rrHeaders.length; i++)
        {
          SipUri su = (SipUri)((DelegatingHeader)rrHeaders[i]).getDelegate().getUri();
          if (su != null)
          {
            // copy user part of the top header's uri
            su.setUser(((SipUri)request.getRequestUri()).getUser());
          }
        }
    }
  }

  //

  @Override
  protected String defaultHost(String remoteHost)
  {
    int val = settings.getInt(65537);

    // For isNcomFmc profiles with index up to 2, the configured local address 196612 replaces the
    // base choice whatever remoteHost is.
    if ((ProfileRegistry.isNcomFmc(val)) &&
        (ProfileRegistry.getIndex(val) <= 2))
    {
      String localAddress = settings.getString(196612);
      log.logFatal("getDefaultLocalAddress,localAddress=["+localAddress+"]");
      return localAddress;
    }

    return super.defaultHost(remoteHost);
  }

  //

  @Override
  protected int resolvePort(int remotePort, int transport)
  {
    String vpnMode = settings.getString(196617);
    int val = settings.getInt(65537);
    // && binds tighter than ||, so this reads (isNcomFmc, index 5 or 6, vpnMode starting with vpn)
    // or (isNcomFmc, index at most 2). Index 6 with mode "VPN1" returns the local port; index 6
    // with mode "internet" goes on to the checks below, where isNcomFmcC profiles get -1 and the
    // rest use the base class.
    if (((ProfileRegistry.isNcomFmc(val)) &&
        ((5 <= ProfileRegistry.getIndex(val)) && (ProfileRegistry.getIndex(val) <= 6))) &&
        (vpnMode != null) && (vpnMode.toLowerCase().startsWith("vpn")) ||
        ((ProfileRegistry.isNcomFmc(val)) &&
            (ProfileRegistry.getIndex(val) <= 2)))
    {
      int localPort = settings.getInt(65538);
      log.logFatal("getDefaultLocalPort,localPort=["+localPort+"]");
      return localPort;
    }
    else if (ProfileRegistry.isNcomFmcC(val))
      return -1;

    // same as default behavior
    return super.resolvePort(remotePort,transport);
  }

  //

  /**
   * Override replaces the Contact: header of outgoing responses.
   */
  @Override
  protected void prepareOutgoingResponse(SipResponse response)
  {
    SipAddress add = null;
    DelegatingHeader h = null;

    int val = settings.getInt(65537);

    // Each matching branch sets header 235274253 to a new contact and returns, so the base
    // implementation runs only when none match. The isNcomFmc and isNcomFmcC checks come before
    // isSaxaAcs, so they win for a value that satisfies both.
    if ((ProfileRegistry.isNcomFmc(val)) &&
        (ProfileRegistry.getIndex(val) <= 2))
    {
      boolean ts = false;

      // - add address
      String host = settings.getString(196612);
      // - add port
      int port = settings.getInt(65538);
      // - transport
      int transport = response.getLeadingHeader().getTransportType();

      // - build
      add = createContact(ts,host,port,transport);

      h = new DelegatingHeader(add);
      response.setHeader(235274253,h);
      return;
    }

    else if (ProfileRegistry.isNcomFmcC(val))
    {
      // - build
      String localAddress = settings.getString(196612);
      // The leading header's transport is copied, except 2, which becomes 0; the contact gets port
      // -1.
      int transport = response.getLeadingHeader().getTransportType();
      if (transport == 2)
        transport = 0;
      // - create
      add = createContact(false,localAddress,-1,transport);

      h = new DelegatingHeader(add);
      response.setHeader(235274253,h);
      return;
    }

    if (ProfileRegistry.isSaxaAcs(val))
    {
      // Local address with port -1, and the leading header's transport unchanged.
      boolean ts = false;

      // - add address
      String host = settings.getString(196612);

      // - add port
      int port = -1;
      // - transport
      int transport = response.getLeadingHeader().getTransportType();

      // - build
      add = createContact(ts,host,port,transport);

      h = new DelegatingHeader(add);
      response.setHeader(235274253,h);
      return;
    }

    //
    // else use base implementation
    super.prepareOutgoingResponse(response);
  }

  //

  @Override
  protected void shutdownScheduler()
  {
    log.logFatal("terminating task scheduler");

    // Skipped under flag 131096 to mirror createScheduler, which created no inherited scheduler in
    // that case.
    if (!settings.isEnabledFor("framework", 131096))
      super.shutdownScheduler();
  }

  //

  /**
   * Sends a UDP keep alive and schedules the next one.
   */
  private class KeepAliveTask implements Runnable
  {
    /**
     * Address this chain pings, and also the map key checked before rescheduling.
     */
    private InetSocketAddress x;

    //

    private KeepAliveTask(InetSocketAddress x)
    {
      this.x = x;
    }

    //---

    @Override
    public void run()
    {
      try
      {
        // Any Throwable from the send is logged and swallowed, so the finally block still runs and
        // one failed ping does not end the chain.
        sendKeepAlive(x);
      }
      catch(Throwable t)
      {
        log.logError("Failed to send UDP keep alive",t);
      }

      finally
      {
        // schedule next keep alive ping, unless the chain was stopped while sending
        synchronized (keepAliveTasks2)
        {
          // The check and the reschedule both run under the map lock, so a concurrent
          // stopAllKeepAlives either clears first and ends the chain or later cancels and removes
          // the task scheduled here.
          if (keepAliveTasks2.containsKey(x))
            scheduleKeepAlive(x);
        }
      }
    }
  }

}
