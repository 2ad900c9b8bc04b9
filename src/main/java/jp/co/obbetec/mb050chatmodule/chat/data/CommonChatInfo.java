package jp.co.obbetec.mb050chatmodule.chat.data;

/**
 * What the call log knows of a chat room's call: its type, title and times in seconds.
 */
public class CommonChatInfo {
    public final int type;
    public final String title;
    public final long startSeconds;
    public final long endSeconds;
    public final long extra;
    public final long recordId;

    public CommonChatInfo(int type, String title, long startSeconds, long endSeconds, long extra, long recordId) {
        this.type = type;
        this.title = title;
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
        this.extra = extra;
        this.recordId = recordId;
    }
}
