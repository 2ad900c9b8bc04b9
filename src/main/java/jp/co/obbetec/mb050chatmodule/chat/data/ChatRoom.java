package jp.co.obbetec.mb050chatmodule.chat.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chat room: its members (other than the account itself), its cached messages oldest first,
 * and what the room list shows of it.
 */
public class ChatRoom {
    /** A one-to-one (private) room rather than a group. */
    public boolean oneToOne;
    public int unreadCount;

    private String roomId;
    private String name;
    private String title;
    private String displayName;
    private Bitmap displayImage;
    /** Locked by callers while they change it. */
    private final List<String> userIds = Collections.synchronizedList(new ArrayList<String>());
    /** Per member: blocked for a one-to-one partner, mandatory membership in a group. */
    private final List<Boolean> userFlags = new ArrayList<Boolean>();
    private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private ChatMessage lastMessage;
    private boolean loadingOld;

    public ChatRoom() {
    }

    public ChatRoom(String roomId) {
        this.roomId = roomId;
    }

    public ChatRoom(String roomId, List<String> members, List<Boolean> flags) {
        this.roomId = roomId;
        for (int i = 0; i < members.size(); i++) {
            addUser(members.get(i), flags != null && i < flags.size() && Boolean.TRUE.equals(flags.get(i)));
        }
    }

    public String getRoomId() {
        return roomId;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    /**
     * Adds the member once; a member already in the room only gets the new flag.
     */
    public void addUser(String userId, boolean flag) {
        synchronized (userIds) {
            int index = userIds.indexOf(userId);
            if (index < 0) {
                userIds.add(userId);
                userFlags.add(flag);
            } else {
                userFlags.set(index, flag);
            }
        }
    }

    public void removeUser(String userId) {
        synchronized (userIds) {
            int index = userIds.indexOf(userId);
            if (index >= 0) {
                userIds.remove(index);
                userFlags.remove(index);
            }
        }
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
    }

    /**
     * Older messages go before the cached ones.
     */
    public void addMessages(List<ChatMessage> older) {
        messages.addAll(0, older);
        loadingOld = false;
    }

    public void startLoadingOld() {
        loadingOld = true;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * The name given to a group, or null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The member ids joined with "," and the member count, e.g. "int5011,int5022 (2)".
     */
    public String getGeneratedName() {
        StringBuilder builder = new StringBuilder();
        synchronized (userIds) {
            for (String userId : userIds) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(userId);
            }
            builder.append(" (").append(userIds.size()).append(')');
        }
        return builder.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Bitmap getDisplayImage() {
        return displayImage;
    }

    public void setDisplayImage(Bitmap displayImage) {
        this.displayImage = displayImage;
    }
}
