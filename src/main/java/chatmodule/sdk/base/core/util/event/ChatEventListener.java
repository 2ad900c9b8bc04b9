package chatmodule.sdk.base.core.util.event;

/**
 * Receives named events from chat input screens.
 */
public interface ChatEventListener {
    void onEvent(Object sender, String event, Object... args);
}
