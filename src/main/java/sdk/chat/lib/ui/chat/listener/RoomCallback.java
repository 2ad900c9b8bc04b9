package sdk.chat.lib.ui.chat.listener;

import jp.co.obbetec.mb050chatmodule.chat.data.ChatRoom;
import java.util.List;

/**
 * Receives loaded rooms.
 */
public interface RoomCallback {
    void onRoomsLoaded(List<ChatRoom> rooms);

    void onRoomLoaded(ChatRoom room);
}
