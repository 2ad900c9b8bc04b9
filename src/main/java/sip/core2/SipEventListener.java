/*
 * Callback pair that receives either a SipMessage notification or an ErrorInfo failure report.
 */
package sip.core2;

import java.util.EventListener;

public interface SipEventListener extends EventListener {

    void onEvent(SipMessage event);

    void onError(ErrorInfo info);

}
