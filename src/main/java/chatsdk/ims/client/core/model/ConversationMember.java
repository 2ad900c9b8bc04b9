package chatsdk.ims.client.core.model;

/**
 * A member of a conversation with its state.
 */
public class ConversationMember {
}
