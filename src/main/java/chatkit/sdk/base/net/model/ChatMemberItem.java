package chatkit.sdk.base.net.model;

/**
 * A member listed in a sync result.
 */
public class ChatMemberItem {
}
