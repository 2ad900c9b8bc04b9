package sip.core2;

import app.register.FrameworkEvent;

/**
 * A framework host in a client process (the call control of the UI process): a Fuser that may
 * also vet reasons, user agents and values the framework meets, and hears framework events.
 */
public interface FrameworkListener extends Fuser {

    boolean handleReason(String reason);

    String modifyUserAgent(String ua);

    boolean isAcceptable(String value);

    boolean isBlocked(String value);

    boolean onParamReceived(String name, int value);

    void onFrameworkEvent(FrameworkEvent event);
}
