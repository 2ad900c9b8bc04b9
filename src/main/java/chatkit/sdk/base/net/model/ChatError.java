package chatkit.sdk.base.net.model;

/**
 * An error of a chat operation, with the text to show.
 */
public class ChatError {
    private final int code;
    private final String text;

    public ChatError(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
