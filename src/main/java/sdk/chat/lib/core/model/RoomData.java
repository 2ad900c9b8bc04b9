package sdk.chat.lib.core.model;

/**
 * Extra data of a room.
 */
public class RoomData {
}
