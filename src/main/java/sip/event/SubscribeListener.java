package sip.event;

import sip.core.SipRequest;
import sip.core.SipResponse;

/**
 * Receives the progress of one outgoing subscription from its SubscribeSession: the messages it
 * is about to send, the NOTIFY bodies, and the subscription's start, end and failures.
 */
public interface SubscribeListener {

    void onSendingRequest(SipRequest request);

    void onSendingResponse(SipResponse response);

    void onSubscribed();

    void onUnsubscribed();

    void onNotify(MessageBody body);

    void onTerminated(TerminationInfo info);

    void onSubscriptionEvent(SubscriptionEvent event);
}
