package sip.event;

import mime.MimePart;

/**
 * Why a subscription ended, as told by a NOTIFY with Subscription-State "terminated": the reason,
 * the retry-after seconds (-1 when absent) and the NOTIFY body, if any.
 */
public class TerminationInfo {

    private SubscriptionState.ReasonCode reason;

    private long retryAfter;

    private MimePart body;

    public TerminationInfo(SubscriptionState.ReasonCode reason, long retryAfter, MimePart body) {
        this.reason = reason;
        this.retryAfter = retryAfter;
        this.body = body;
    }

    public SubscriptionState.ReasonCode getReason() {
        return reason;
    }

    public long getRetryAfter() {
        return retryAfter;
    }

    public MimePart getBody() {
        return body;
    }
}
