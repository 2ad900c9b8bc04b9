package app.bridge;

/**
 * Told when the peer cancels a pending incoming request.
 */
public interface CancelListener {

    void onCancel();
}
