/*
 * SIP dialog session owned by a SlaveSessionManager, always built with role 1. The public
 * constructors pass clones of the given local and remote addresses to the base class. The
 * host-based constructor makes a fresh Call-ID from the local host. On each response the local
 * CSeq is raised past the response's CSeq before the base class handles the response.
 */
package app.ims;

import net.oblafen.AudioRoute;

import sip.core.SipAddress;
import sip.core.SipResponse;

import sip.core2.RoleSession;

import util.HostUtils;

import app.log2.LogSink;
import logging.LoggerFactory;

class SlaveDialog extends RoleSession {

  private static LogSink log = LoggerFactory.getLogger(SlaveDialog.class);

  /**
   * Package-private form used by SlaveSessionManager.buildSession; it takes both CSeq values
   * explicitly and passes the addresses as given, without cloning.
   */
  SlaveDialog(AudioRoute target, String callId, SipAddress local,
      long localCseq, SipAddress remote, long remoteCseq,
      SlaveSessionManager manager) {
    super(1, target, callId, local, localCseq, remote,
        remoteCseq, manager);
  }

  public SlaveDialog(AudioRoute target, String callId, SipAddress local, SipAddress remote, SlaveSessionManager manager) {
    super(1, target, callId, (SipAddress )local.clone(), (SipAddress )remote.clone(), manager);
  }

  public SlaveDialog(String localHost, AudioRoute target, SipAddress local, SipAddress remote, SlaveSessionManager manager) {
    super(1, target, HostUtils.createCallId(localHost), (SipAddress )local.clone(), (SipAddress )remote.clone(), manager);
  }

  @Override
  protected synchronized void processResponse(SipResponse response) {
    long localCseq = getCseq();
    // keep the local CSeq above the CSeq of the response
    long responseCseq = response.getCseq();
    // Example: local CSeq 5 and response CSeq 7 sets the local CSeq to 8; equal values also bump
    // it, so 7 and 7 gives 8; local 9 against response 7 is left alone.
    if (localCseq <= responseCseq) {
      if (log.isDebugEnabled()) {
        log.logInfo("updating local cseq number to [" + (((responseCseq + 1))) + "],localCseq=[" + localCseq + "],responseCseq=[" + responseCseq + "]");
      }
      setCseq(responseCseq + 1);
    }
    // Runs after the update, so the base class already sees the corrected CSeq.
    super.processResponse(response);
  }

}
