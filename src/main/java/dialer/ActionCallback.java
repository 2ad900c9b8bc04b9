package dialer;

/**
 * What an end-call button runs when it is tapped or its call ends.
 */
public interface ActionCallback {
    void onAction();
}
