package sdk.chat.lib.core.model;

/**
 * A room listed at login.
 */
public class RoomItem {
}
