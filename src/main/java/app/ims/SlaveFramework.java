/*
 * IMS framework that runs under a MasterFramework. Each attribute read is forwarded to the master
 * bus, and each attribute write throws UnsupportedOperationException. One SlaveSessionManager
 * serves as the transaction registry and receives all SIP traffic. The inner SipHandler turns
 * master-side events into actions. Connection changes set outbound proxies and notify the Fuser.
 * SIP messages go into the manager. Control, result and status notices run lifecycle passes over
 * the enablers map or route SIP events to sessions. Any other notice goes to dispatchNotice.
 */
package app.ims;

import net.oblafen.AudioRoute;
import net.oblafen.SipUri;

import app.bus.BusException;

import sip.core.CompositeKey;
import sip.core.SipEvent;
import sip.core.SipMessage;
import sip.core.SipParseException;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core.TransactionLayer;

import sip.core2.CodeTable;
import sip.core2.FrameworkNotice;
import sip.core2.FrameworkException2;
import sip.core2.Fuser;
import sip.core2.ImsFramework;
import sip.core2.ModeMessage;
import sip.core2.ResultEvent;
import sip.core2.SessionConfig;
import sip.core2.StatusEvent;

import app.log2.LogSink;
import logging.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;

public class SlaveFramework extends ImsFramework {
  private static final LogSink log5 = LoggerFactory.getLogger(SlaveFramework.class);

  /**
   * Created once in the constructor and exposed through getSipHandler to whatever delivers
   * master-side events.
   */
  private SipEventHandler sipHandler;
  /**
   * Single manager created in the constructor. It is both the registry returned by getRegistry and
   * the target of every incoming SIP message and routed event.
   */
  private SlaveSessionManager slaveEnabler;

  public SlaveFramework(Fuser fcx, MasterFramework bus) {
    super(fcx, bus);
    log5.logDebug("<new>");
    slaveEnabler = new SlaveSessionManager(this);
    sipHandler = new SipHandler();
  }

  /**
   * Casts the base class's bus to MasterFramework; any other Bus type makes this throw
   * ClassCastException.
   */
  protected MasterFramework getMasterFramework() {
    return (MasterFramework) getBus();
  }

  public SipEventHandler getSipHandler() {
    return sipHandler;
  }

  public SlaveSessionManager getSlaveEnabler() {
    return slaveEnabler;
  }

  /**
   * Each lifecycle pass below holds the enablers map's lock while it walks the values, so other
   * code synchronizing on the map waits for the whole pass. In start and stop, an exception from
   * one enabler ends the pass and leaves later enablers untouched.
   */
  private void haltEnablers() {
    log5.logDebug("haltEnablers");
    synchronized (this.enablers) {
      for (CodeTable enabler : this.enablers.values()) {
        enabler.halt();
      }
    }
  }

  private void quickStopEnablers() {
    log5.logDebug("quickStopEnablers");
    synchronized (this.enablers) {
      for (CodeTable enabler : this.enablers.values()) {
        enabler.quickStop();
      }
    }
  }

  private void startEnablers() throws FrameworkException2 {
    log5.logDebug("startEnablers");
    synchronized (this.enablers) {
      for (CodeTable enabler : this.enablers.values()) {
        enabler.start();
      }
    }
  }

  /**
   * The same timeout is handed to each enabler in turn, not divided among them.
   */
  private void stopEnablers(long timeout) throws IOException {
    log5.logDebug("stopEnablers");
    synchronized (this.enablers) {
      for (CodeTable enabler : this.enablers.values()) {
        enabler.stopWithTimeout(timeout);
      }
    }
  }


  /**
   * Only logs. Enablers are stopped only through the control notices handled in SipHandler.
   */
  @Override
  public void onDestroy() {
    log5.logDebug("destroyImpl");
  }

  /**
   * The getters below pass the attribute id straight to the matching master call. getPayload maps
   * to getHeaderValue, and getInt is the only one that cannot throw BusException.
   */
  @Override
  public InetAddress getAddress(int attribute) throws BusException {
    return getMasterFramework().getInetAddress(attribute);
  }

  @Override
  public boolean isEnabled(int attribute) throws BusException {
    return getMasterFramework().getBooleanProperty(attribute);
  }

  @Override
  public int getInt(int attribute) {
    return getMasterFramework().getIntProperty(attribute);
  }

  @Override
  public Object getObject(int attribute) throws BusException {
    return getMasterFramework().getObjectProperty(attribute);
  }

  /**
   * Returns the session manager, so the base framework's transaction work goes through the object
   * that forwards messages to the master.
   */
  @Override
  public TransactionLayer getRegistry() {
    return slaveEnabler;
  }

  @Override
  public String getString(int attribute) throws BusException {
    return getMasterFramework().getStringProperty(attribute);
  }

  @Override
  public AudioRoute getPayload(int attribute) throws BusException {
    return getMasterFramework().getHeaderValue(attribute);
  }

  /**
   * Reports inactive whatever state the enablers are in.
   */
  @Override
  public boolean isActive() {
    return false;
  }

  /**
   * Used for notices raised on this side, such as session removals from SlaveSessionManager. It
   * dispatches with the flag true, while SipHandler's default case passes false.
   */
  @Override
  public void onNotice(sip.core2.SipMessage sipMessage) {
    log5.logDebug("postNotice: notice=[" + sipMessage + "]");
    dispatchNotice(sipMessage, true);
  }

  /**
   * Attributes are only read from the master here; each setter below throws
   * UnsupportedOperationException.
   */
  @Override
  public void setAddress(int attribute, InetAddress value) {
    throw new UnsupportedOperationException ("setXxxInfo is not supported by slave framework");
  }

  @Override
  public void setFlag(int attribute, boolean value) {
    throw new UnsupportedOperationException ("setXxxInfo is not supported by slave framework");
  }

  @Override
  public void setInt(int attribute, int value) {
    throw new UnsupportedOperationException ("setXxxInfo is not supported by slave framework");
  }

  @Override
  public void setString(int attribute, String value) {
    throw new UnsupportedOperationException ("setXxxInfo is not supported by slave framework");
  }

  @Override
  public void setPayload(int attribute, AudioRoute value) {
    throw new UnsupportedOperationException ("setXxxInfo is not supported by slave framework");
  }

  /**
   * Receives master-side events and acts on the outer framework through SlaveFramework.this and
   * the static helpers at the end of the class.
   */
  private class SipHandler implements SipEventHandler {

    @Override
    public void onConnectionChanged(boolean connected) {
      getLog().logDebug("onConnected: connected=[" + connected + "]");
      FrameworkNotice event;
      // On connect both proxies are set before the Fuser gets the notice, so code reacting to it
      // finds them in place. A BusException while building either proxy leaves that proxy
      // unchanged, and the notice still goes out.
      if (connected) {
        event = new FrameworkNotice(21);
        SipUri uri = this.buildPcscfAddress();
        if (uri != null) {
          getEnablersOf(SlaveFramework.this).setOutboundProxy(uri);
        }

        SipUri secureUri = this.buildPcscfAddressPlusOne();
        if (secureUri != null) {
          getEnablersOf(SlaveFramework.this).setSecureOutboundProxy(secureUri);
        }
      }
      else {
        event = new FrameworkNotice(22);
      }
      // The Fuser is notified on both connect and disconnect, each time with a new notice object.
      getFuser().onFrameworkNotice(event);
    }

    // P-CSCF host and port are read from the master framework's attributes
    private SipUri buildPcscfAddress() {
      try {
        // Only getString can throw BusException here; getInt does not declare it.
        return new SipUri(1, getString(196614), getInt(65543));
      }
      catch (BusException x) {
        getLog().logError("Failed to get PCSCF", x);
        return null;
      }
    }

    private SipUri buildPcscfAddressPlusOne() {
      try {
        // Uses the same host as the plain proxy with the port one higher; for example, port 5060
        // gives 5061.
        return new SipUri(1, getString(196614), getInt(65543) + 1);
      }
      catch (BusException x) {
        getLog().logError("Failed to get PCSCF", x);
        return null;
      }
    }

    @Override
    public int getSessionCount(String sessionName) {
      // Returns the state value of the enabler registered under sessionName, not a count of
      // sessions.
      return getEnabler(sessionName).getState();
    }

    @Override
    public SessionConfig getSessionState(String sessionName) {
      // Builds a SessionConfig from the named enabler through createInfo.
      return getEnabler(sessionName).createInfo();
    }

    @Override
    public void onSipMessage(SipMessage message) {
      getLog().logDebug("onSipMessage: msg=[" + message + "]");
      // The manager is set as the message's processor before the message is sent into it.
      message.setProcessor(getEnablersOf(SlaveFramework.this));
      if (message.isRequest()) {
        try {
          // Requests and responses both enter the manager with the send flag true. Parse or I/O
          // failures are only logged, and the message is dropped.
          getEnablersOf(SlaveFramework.this).send(true, (SipRequest )message, null);
        }
        catch (SipParseException | IOException x) {
          getLog().logError("Failed to process request", x);
        }
      }
      else {
        try {
          // Any message that is not a request is cast to SipResponse.
          getEnablersOf(SlaveFramework.this).send(true, null, (SipResponse )message);
        }
        catch (SipParseException | IOException x) {
          getLog().logError("Failed to process response", x);
        }
      }
    }

    @Override
    public void onNotice(sip.core2.SipMessage message) {
      getLog().logDebug("onNotice: notice=[" + message + "]");
      // notice types: 4 control mode, 6 result, 7 status
      switch (message.getMessageType()) {
      case 4: {
        ModeMessage mode = (ModeMessage )message;
        // modes: 0 start, 1 stop, 2 quick stop, 3 halt, 4 and 5 ignored
        switch (mode.getMode()) {
        // Start and stop failures, including runtime exceptions, are only logged, so a failed pass
        // does not escape this handler. Quick stop and halt declare no checked exceptions and are
        // not wrapped.
        case 0:
          try {
            callStartEnablers(SlaveFramework.this);
          }
          catch (Exception x) {
            getLog().logError("failed to start enabler", x);
          }
          break ;
        case 1:
          try {
            // The notice's maximum wait becomes the timeout for each enabler.
            callStopEnablers(SlaveFramework.this, mode.getMaxWait());
          }
          catch (Exception x) {
            getLog().logError("failed to start enabler", x);
          }
          break ;
        case 2:
          callQuickStopEnablers(SlaveFramework.this);
          break ;
        case 3:
          callHaltEnablers(SlaveFramework.this);
          break ;
        case 4:
        case 5:
          break ;
        default:
          getLog().logNotice("onNotice: unknown control mode. mode=[" + mode.getMode() + "]");
        }
        break ;
      }
      case 6: {
        // A result notice carries a SIP event and the id of its session. The event reaches the
        // manager only when the id is set, the session still exists, and the event holds a request
        // or response. A null id, a missing session or an empty event is dropped, with logging
        // only for the missing session.
        ResultEvent result = (ResultEvent )message;
        SipEvent event = result.getReason();
        CompositeKey sessionId = result.getAttachment();
        getLog().logInfo("sessionId=[" + sessionId + "]");
        if (sessionId != null) {
          SipSession session = getSlaveEnabler().getSession(sessionId);
          if (session == null) {
            getLog().logInfo("No session found, sessionId=[" + sessionId + "]");
            break ;
          }
          SipMessage msg;
          // A request is preferred; the response is used only when the event has no request.
          if (event.getRequest() != null) {
            msg = event.getRequest();
          }
          else if (event.getResponse() != null) {
            msg = event.getResponse();
          }
          else {
            break ;
          }
          // Binds the message to the found session as its transaction before the manager handles
          // the event.
          msg.setTransaction(session);
          getSlaveEnabler().handleEvent(event);
        }
        break ;
      }
      case 7: {
        StatusEvent status = (StatusEvent )message;
        // Status events go to the manager with no session lookup.
        getSlaveEnabler().handleEvent(status.getStatus());
        break ;
      }
      default: {
        // Unknown notice types fall back to the base dispatch with the flag false.
        dispatchNotice(message, false);
      }
      }

    }

  }

  static LogSink getLog() {
    return log5;
  }

  /**
   * Static helpers through which SipHandler reaches the outer instance's logger, lifecycle passes
   * and session manager.
   */
  static void callStartEnablers(SlaveFramework framework) throws FrameworkException2 {
    framework.startEnablers();
  }

  static void callStopEnablers(SlaveFramework framework, long timeout) throws IOException {
    framework.stopEnablers(timeout);
  }

  static void callQuickStopEnablers(SlaveFramework framework) {
    framework.quickStopEnablers();
  }

  static void callHaltEnablers(SlaveFramework framework) {
    framework.haltEnablers();
  }

  static SlaveSessionManager getEnablersOf(SlaveFramework framework) {
    return framework.slaveEnabler;
  }
}
