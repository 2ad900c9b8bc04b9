package app.bridge;

import sip.core.SipRequest;
import sip.core2.SessionManager2;

/**
 * abstract interface supporting of enabler resolver.
 */
public interface EnablerResolver {

    /**
     * set session manager to resolver.
     * @param manager session manager.
     */
    void setSessionManager(SessionManager2 manager);

    /**
     * get enableId for the SIP request.
     * @param request SIP request
     * @return enabler Id
     */
    String findEnablerId(SipRequest request);
}
