/*
 * A RoleSession used for challenge requests. Each constructor fixes the first superclass argument
 * at 0. When a request is copied, it substitutes a transaction recovered by the PcscfProxy where
 * one exists. It also holds a cancel request that callers store and read back through the setter
 * and getter. The route and target overrides only delegate to RoleSession.
 */
package ims.info;

import app.log2.LogSink;
import logging.LoggerFactory;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import util.HostUtils;
import sip.core.SipAddress;
import sip.core.SipRequest;
import sip.core2.RoleSession;

public class ChallengeRequest extends RoleSession {
	   
	private static final LogSink LOG2 = LoggerFactory.getLogger(ChallengeRequest.class); 

    private SipRequest cancelRequest;
    
	ChallengeRequest(AudioRoute target, String pei, SipAddress sipAddress, long cseqOut, SipAddress dummySipAddress, long cseqIn, PcscfProxy switchboard) {
		super(0, target, pei, sipAddress, cseqOut, dummySipAddress, cseqIn, switchboard);
	}

	ChallengeRequest(AudioRoute target, String pei, SipAddress fromHeader, SipAddress toHeader, PcscfProxy switchboard) {
		// Passes clones of the from and to headers to the superclass rather than the caller's
		// objects.
		super(0, target, pei, (SipAddress) fromHeader.clone(), (SipAddress) toHeader.clone(), switchboard);
	}
	
	ChallengeRequest(String registrar, AudioRoute target, SipAddress fromHeader, SipAddress toHeader, PcscfProxy switchboard) {
		// Takes its call id from HostUtils.createCallId(registrar) instead of receiving one from
		// the caller.
		super(0, target, HostUtils.createCallId(registrar), (SipAddress) fromHeader.clone(), (SipAddress) toHeader.clone(), switchboard);
	}
	
	@Override
	public void setLocalTarget(SipUri target) {
		super.setLocalTarget(target);
	}
	
	@Override
	public void setCseq(long requestCSEQLong) {
		super.setCseq(requestCSEQLong);
	}
	
	@Override
	public void setRemoteTarget(SipUri remoteTarget) {
		super.setRemoteTarget(remoteTarget);
	}
	
	@Override
	protected void updateRemoteTargetInRoute(SipUri uri) {
		super.updateRemoteTargetInRoute(uri);
	}

	@Override
	public void addRouteHeaders(SipRequest challengeRequest) {
		super.addRouteHeaders(challengeRequest);
	}
	    
    /**
     * Assumes the session's context is a PcscfProxy; any other type fails the cast. If the proxy
     * has a recovered transaction for the request, that transaction is copied instead; otherwise
     * the given request is copied.
     */
    @Override
    protected SipRequest copyRequest(SipRequest requestToCopy) {
		SipRequest recoverdRequest = ((PcscfProxy) getContext2()).getRecoveredTransaction(requestToCopy);
		
		if(recoverdRequest == null)
			return super.copyRequest(requestToCopy);
		
		// The message is logged at info level, but only when debug logging is enabled.
		if(LOG2.isDebugEnabled()){
			LOG2.logInfo("creating cancel request for the challenge request,transactionId=[" + recoverdRequest.getStack().getId() + "]");
		}
		
    	return super.copyRequest(recoverdRequest);
    }

	public SipRequest getCancelRequest() {
		return cancelRequest;
	}

	public void setCancelRequest(SipRequest cancelRequest) {
		this.cancelRequest = cancelRequest;
	}
	
}
