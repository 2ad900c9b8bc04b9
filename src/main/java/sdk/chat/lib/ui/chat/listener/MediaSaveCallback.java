package sdk.chat.lib.ui.chat.listener;

/**
 * Result of saving media to the gallery.
 */
public interface MediaSaveCallback {
    void onSaved();

    void onError(Object error);
}
