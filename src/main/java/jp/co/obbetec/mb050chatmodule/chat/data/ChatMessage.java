package jp.co.obbetec.mb050chatmodule.chat.data;

import chatsdk.ims.client.core.model.ImsMessage;
import sdk.chat.lib.core.model.ChatEvent;

/**
 * A chat message. Time is set in whole seconds and read in milliseconds.
 * <p>
 * status: 12 while sending, 10 once the server has it, 11 when it could not be sent.
 * messageType: 11 and 12 are notices shown after the ordinary messages.
 */
public class ChatMessage implements Comparable<ChatMessage> {
    public int status;
    public int messageType;
    public boolean special;
    public boolean isCall;

    private String messageId;
    private String localId;
    private long sequence;
    private String roomId;
    private String senderId;
    private String body;
    private String type;
    private String fileName = "";
    private String localPath;
    private String mediaUrl;
    private long time;
    private long talkTime;
    private boolean resending;

    public ChatMessage() {
    }

    /**
     * A media message of the given type ("image" or "video") for the file at path; body is the
     * text shown where the media cannot be received.
     */
    public ChatMessage(String roomId, String senderId, String body, String type, String path) {
        this.roomId = roomId;
        this.senderId = senderId;
        this.body = body;
        this.type = type;
        this.localPath = path;
        this.fileName = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        this.status = 12;
        this.time = System.currentTimeMillis() / 1000L * 1000L;
    }

    public ChatMessage(ChatMessage other) {
        status = other.status;
        messageType = other.messageType;
        special = other.special;
        isCall = other.isCall;
        messageId = other.messageId;
        localId = other.localId;
        sequence = other.sequence;
        roomId = other.roomId;
        senderId = other.senderId;
        body = other.body;
        type = other.type;
        fileName = other.fileName;
        localPath = other.localPath;
        mediaUrl = other.mediaUrl;
        time = other.time;
        talkTime = other.talkTime;
    }

    public ChatMessage(ChatEvent event) {
        this(event.getMessage());
    }

    public ChatMessage(ImsMessage message) {
        this(message.getMessage());
    }

    /**
     * The server's id, or the local id while the server has not assigned one.
     */
    public String getMessageId() {
        return messageId != null ? messageId : localId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * Where the server keeps the media of this message.
     */
    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * The media file: the local file while there is one, else the server's copy.
     */
    public String getAttachment() {
        return localPath != null ? localPath : mediaUrl;
    }

    /**
     * @param seconds the message time in whole seconds
     */
    public void setTime(long seconds) {
        this.time = seconds * 1000L;
    }

    /**
     * @return the message time in milliseconds
     */
    public long getTime() {
        return time;
    }

    public long getTimestamp() {
        return time;
    }

    /**
     * Ordinary messages are ordered by time, then by the server's sequence.
     */
    public Long getSortKey() {
        return time * 1000L + (sequence % 1000L);
    }

    public long getTalkTime() {
        return talkTime;
    }

    public void setTalkTime(long talkTime) {
        this.talkTime = talkTime;
    }

    public void setResending(boolean resending) {
        this.resending = resending;
    }

    /**
     * Newer messages first.
     */
    @Override
    public int compareTo(ChatMessage other) {
        return Long.compare(other.time, time);
    }
}
