package imschat.lib.core.api.model;

/**
 * A notice from the chat server.
 */
public class ChatNotice {
}
