/*
 * Call-context contract adding a display name and ringing flag, answer permission, and incoming
 * and outgoing start callbacks.
 */
package call.service;

import app.call.state.CallContext;

public interface CallController extends CallContext {

    String getDisplayName();

    boolean canAnswer();

    void onIncomingStarted(CallController callContext);

    boolean isRinging();

    void onOutgoingStarted(CallController callContext);

    void setCallInfo(boolean ringing, String displayName);
}
