package jp.co.obbetec.mb050chatmodule.chat.data;

/**
 * A message kept on the device only, e.g. one written while the partner is blocked.
 */
public class MessageRecord {
    public final String time;
    public final String roomId;
    public final String senderId;
    public final String body;
    public final String type;
    public final String attachment;

    public MessageRecord(String time, String roomId, String senderId, String body, String type, String attachment) {
        this.time = time;
        this.roomId = roomId;
        this.senderId = senderId;
        this.body = body;
        this.type = type;
        this.attachment = attachment;
    }
}
