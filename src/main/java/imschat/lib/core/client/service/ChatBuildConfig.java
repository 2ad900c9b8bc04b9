package imschat.lib.core.client.service;

/**
 * Build switches of the chat module.
 */
public final class ChatBuildConfig {
    /** Shows the debug controls of the chat settings. */
    public static final boolean debugEnabled = false;

    private ChatBuildConfig() {
    }
}
