package chatlib.core.api.callback.request;

/**
 * Outcome of a chat request: a result code (0 for success) and its message.
 */
public class ChatRoomRequest {
    private final int resultCode;
    private final String message;

    public ChatRoomRequest(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "[" + resultCode + "] " + message;
    }
}
