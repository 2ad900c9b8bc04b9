/*
 * Holds the state of one forked branch of a RequestProxy: the request sent on it, that request's
 * session, the latest response, the session created when a response is forwarded, and its Timer C
 * future. setResponse marks the branch finished once a final status arrives, and cancel does the
 * same after stopping the timer, so cancel expects setTimer to have run first.
 */
package sip.core;

import java.util.concurrent.ScheduledFuture;

public class ProxyBranch {

    private SipSession session;

    private SipSession childSession;

    private RequestProxy proxy;

    /**
     * Timer C delay in seconds; startTimerC schedules with TimeUnit.SECONDS, so the default waits
     * three minutes.
     */
    private int timeout = 180;

    private ScheduledFuture<?> timerFuture;

    private boolean finished;

    private SipRequest request;

    private SipResponse response;

    public ProxyBranch(RequestProxy proxy, SipRequest request) {
        this.proxy = proxy;
        this.request = request;
        this.session = request.getTransaction();
    }

    public void cancel() {
        timerFuture.cancel(false);
        setFinished(true);
    }

    public boolean isFinished() {
        return finished;
    }

    SipSession getChildSession() {
        return childSession;
    }

    public SipRequest getRequest() {
        return request;
    }

    public SipResponse getResponse() {
        return response;
    }

    public int getTimeout() {
        return timeout;
    }

    SipSession getSession() {
        return session;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    void setChildSession(SipSession childSession) {
        this.childSession = childSession;
    }

    void setResponse(SipResponse response) {
        this.response = response;
        // Provisional codes keep the branch open: 180 leaves it unfinished, while 200 or 486
        // finish it.
        setFinished(200 <= response.getStatusCode());
    }

    void setTimer(ScheduledFuture<?> timerFuture) {
        this.timerFuture = timerFuture;
    }
}
