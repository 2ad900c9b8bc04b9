package chatkit.sdk.base.net.model;

import java.util.List;

/**
 * A room as the chat server lists it.
 */
public class ChatRoomItem {
    private final String roomId;
    private final List<String> members;
    private final boolean group;

    /**
     * @param members for a group, the first entry is the room name
     */
    public ChatRoomItem(String roomId, List<String> members, boolean group) {
        this.roomId = roomId;
        this.members = members;
        this.group = group;
    }

    public String getRoomId() {
        return roomId;
    }

    public List<String> getMembers() {
        return members;
    }

    public boolean isGroup() {
        return group;
    }
}
