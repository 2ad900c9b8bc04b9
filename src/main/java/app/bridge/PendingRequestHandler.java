package app.bridge;

import sip.core.SipRequest;

/**
 * abstract interface supporting handling of pending request and its response.
 */
public interface PendingRequestHandler {

    /**
     * accept response status of pending request.
     * @param status response status
     * @return true if next request is allowed
     */
    boolean acceptStatus(int status);

    /**
     * reject the request.
     * @param request request
     */
    void onRequestRejected(SipRequest request);
}
