/*
 * Wraps an OutboundEvent as a SipMessage created with kind 7, returns it through getStatus and
 * uses its text as its own string form.
 */
package sip.core2;

import sip.core.OutboundEvent;

/**
 * アウトバウンド状態の通知を表す SipMessage 実装です。
 *
 */
public class StatusEvent extends SipMessage {

    private OutboundEvent status;

    public StatusEvent(String source, String name, OutboundEvent state) {
        super(7, source, name);
        this.status = state;
    }

    public OutboundEvent getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return this.status.toString();
    }
}
