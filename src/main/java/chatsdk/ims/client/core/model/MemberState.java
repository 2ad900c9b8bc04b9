package chatsdk.ims.client.core.model;

/**
 * The state of a conversation member.
 */
public class MemberState {
}
