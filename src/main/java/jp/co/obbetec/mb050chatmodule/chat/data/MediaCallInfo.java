package jp.co.obbetec.mb050chatmodule.chat.data;

/**
 * A media upload or download in progress: the media type and how often it was tried.
 */
public class MediaCallInfo {
    private final String type;
    private int attemptCount;

    public MediaCallInfo(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void addAttempt() {
        attemptCount++;
    }
}
