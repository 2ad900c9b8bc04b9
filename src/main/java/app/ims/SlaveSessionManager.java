/*
 * Session and transaction layer for the slave framework. It keeps dialogs locally but hands the
 * SIP messages it sends to the MasterFramework. It builds SlaveDialog sessions. A dialog's local
 * tag crosses the master boundary in a From parameter on the way out and comes back in a To
 * parameter. Each removed session is reported to the SlaveFramework as a notice. Routes and
 * reliable-response retransmission are not kept here: route calls do nothing or return null, and
 * the retransmission hooks return shared handlers that do nothing, or return null.
 */
package app.ims;

import net.oblafen.AudioRoute;

import app.bus.BusException;

import sip.core.CompositeKey;
import sip.core.FinalResponseRetransmitter;
import sip.core.ProvisionalResponseRetransmitter;
import sip.core.SipAddress;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;

import sip.core2.ParticipantGroup;
import sip.core2.SessionMessage;
import sip.core2.TransactionUser;

import app.log2.LogSink;
import logging.LoggerFactory;

import java.io.IOException;
import java.util.List;

class SlaveSessionManager extends ParticipantGroup {

  private static final LogSink log = LoggerFactory.getLogger(SlaveSessionManager.class);

  /**
   * Shared by every manager instance; their start and stop hooks are empty, so no retransmission
   * starts from them.
   */
  private static DefaultSession defaultSession = new DefaultSession();
  private static DefaultGroup defaultGroup = new DefaultGroup();

  private SlaveFramework master;

  public SlaveSessionManager(SlaveFramework master) {
    super(1, null);
    this.master = master;
  }

  @Override
  protected void dispatchMessage(boolean send, SipRequest request, SipResponse response) {
    // Only calls with send false are forwarded; with send true nothing happens. A request takes
    // precedence, and a response is forwarded only when request is null.
    if (!send) {
      try {
        if (request != null) {
          if (log.isDebugEnabled()) {
            log.logInfo("forwarding sip request to master framework");
          }
          // pass the tag on to the master framework as a From parameter
          if (request.getTransaction().getRemoteTag() == null) {
            String tag = request.getTransaction().getLocalTag();
            SipAddress from = request.getFrom();
            from.setParameter("imsframeworklocaltagname", tag);
          }
          this.master.getMasterFramework().sendMessage(request);
        }
        else {
          if (response != null) {
            if (log.isDebugEnabled()) {
              log.logInfo("forwarding sip response to master framework");
            }
            this.master.getMasterFramework().sendMessage(response);
          }
        }
      }
      catch (IOException x) {
        // Send failures are logged and not rethrown, so the caller is not told that the message
        // was lost.
        log.logException("Failed to forward SIP message to master framework", x);
      }
    }
  }

  @Override
  protected ProvisionalResponseRetransmitter findPrackHandler(SipRequest request) {
    // PRACK lookups always get the shared handler, while 2xx lookups and alternative reliable
    // responses below find nothing.
    return defaultSession;
  }

  @Override
  protected FinalResponseRetransmitter findOkHandlerForRequest(SipRequest request) {
    return null;
  }

  @Override
  protected FinalResponseRetransmitter findOkHandler(CompositeKey key) {
    return null;
  }

  @Override
  protected ProvisionalResponseRetransmitter findOtherReliableResponse(ProvisionalResponseRetransmitter target) {
    return null;
  }

  @Override
  protected SipSession buildSession(SipRequest request, AudioRoute routes, String callId, SipAddress local, long localSeq, SipAddress remote, long remoteSeq) {
    // Uses the caller's CSeq values and addresses directly through the package-private SlaveDialog
    // constructor.
    SipSession newSession = new SlaveDialog(routes, callId, local, localSeq, remote, remoteSeq, this);

    // take over the local tag passed in a To parameter, then drop the parameter
    String name = request.getTo().getParameter("imsframeworklocaltagname");
    // Example: a To address with imsframeworklocaltagname=abc gives the new session abc as the
    // secondary part of its id, and the parameter is removed from the request.
    if (name != null) {
      if (log.isDebugEnabled()) {
        log.logInfo("replace local tag,name=[" + name + "]");
      }
      newSession.getSessionId().setSecondary(name);
      request.getTo().removeParameter("imsframeworklocaltagname");
    }

    return newSession;
  }

  @Override
  public void removeSession(SipSession session) {
    super.removeSession(session);
    // The master hears about each removed session; the listener must be a TransactionUser or the
    // cast throws.
    SessionMessage notice = new SessionMessage(((TransactionUser )session.getListener()).getParentName(), null, 1, session.getSessionId());
    // Goes through SlaveFramework.onNotice, which dispatches the notice with its flag set to true,
    // after the base class has removed the session.
    this.master.onNotice(notice);
  }

  @Override
  protected SipSession createSessionWithLocalIp(AudioRoute reqUri, SipAddress local, SipAddress remote) {
    log.logDebug("createSession: reqUri=[" + reqUri + "], local=[" + local + "], remote=[" + remote + "]");

    try {
      // A new Call-ID is made from the master's local host attribute. If that attribute cannot be
      // read, null is returned and no session is created.
      String localHost = this.master.getString(196612);
      return new SlaveDialog(localHost, reqUri, local, remote, this);
    }
    catch (BusException x) {
      log.logError("createSession:: failed to get local IP address", x);
      return null;
    }
  }

  @Override
  protected SipSession createSessionWithHost(AudioRoute reqUri, String callId, SipAddress local, SipAddress remote) {
    log.logDebug("createSession: reqUri=[" + reqUri + "], callId=[" + callId + "], local=[" + local + "], remote=[" + remote + "]");
    // The caller supplies the Call-ID; SlaveDialog clones both addresses.
    return new SlaveDialog(reqUri, callId, local, remote, this);
  }

  /**
   * Routes are neither stored nor returned: setRoutes ignores its argument, and getRoutes returns
   * null.
   */
  @Override
  public void setRoutes(List<SipAddress> routes) {
  }

  @Override
  protected boolean handleRetransmitted2xx(SipResponse response) {
    // Returns true for every retransmitted 2xx without inspecting it.
    return true;
  }

  @Override
  public List<SipAddress> getRoutes() {
    return null;
  }

  @Override
  protected ProvisionalResponseRetransmitter createPrackHandler(SipResponse response) {
    return null;
  }

  @Override
  protected FinalResponseRetransmitter removeOkHandlerForRequest(SipRequest request) {
    // Adding or removing a 2xx handler always yields the same shared group object, while
    // createPrackHandler yields null.
    return defaultGroup;
  }

  @Override
  protected FinalResponseRetransmitter addOkHandler(SipResponse response) {
    return defaultGroup;
  }

  /**
   * Retransmitter built with null arguments whose start and stop do nothing; one static instance
   * serves every PRACK lookup.
   */
  private static class DefaultSession extends ProvisionalResponseRetransmitter {

    private DefaultSession() {
      super(null, null, null, null);
    }

    @Override
    protected void startRetransmission() {
    }

    @Override
    protected void stopRetransmission() {
    }

  }

  /**
   * Same pattern for final responses; one static instance is returned by both 2xx add and remove.
   */
  private static class DefaultGroup extends FinalResponseRetransmitter {

    private DefaultGroup() {
      super(null, null, null, null);
    }

    @Override
    protected void startRetransmission() {
    }

    @Override
    protected void stopRetransmission() {
    }

  }

}
