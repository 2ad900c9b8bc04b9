package media;

/**
 * Told by AudioFocusHelper when audio focus is gained or lost.
 */
public interface AudioFocusListener {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
