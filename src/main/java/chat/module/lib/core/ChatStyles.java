package chat.module.lib.core;

import com.garrebex.voip.android.com050plus.R;

/**
 * Styles of the chat module. They are this app's own resources (R).
 */
public final class ChatStyles {
    public static final int chat_alert_dialog = R.style.chat_alert_dialog;

    private ChatStyles() {
    }
}
