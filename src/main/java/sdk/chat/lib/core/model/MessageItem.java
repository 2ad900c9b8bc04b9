package sdk.chat.lib.core.model;

/**
 * A message listed at login.
 */
public class MessageItem {
}
