/*
 * Declares setting an end-call callback and signalling that the call ended.
 */
package dialer;

public interface CallControl {

    void setOnEndCallListener(ActionCallback callback);

    void onCallEnded();
}
