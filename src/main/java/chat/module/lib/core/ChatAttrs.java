package chat.module.lib.core;

import com.garrebex.voip.android.com050plus.R;

/**
 * Theme attributes that name the skinnable chat layouts (see LayoutInflaterHelper#resolveLayout). They are this app's own resources (R).
 */
public final class ChatAttrs {
    public static final int activity_chat_create_room = R.attr.activity_chat_create_room;
    public static final int title_with_edit_button = R.attr.title_with_edit_button;
    public static final int title_with_invite_button = R.attr.title_with_invite_button;

    private ChatAttrs() {
    }
}
