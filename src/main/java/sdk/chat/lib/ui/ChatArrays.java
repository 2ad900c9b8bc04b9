package sdk.chat.lib.ui;

import com.garrebex.voip.android.com050plus.R;

/**
 * String arrays of the chat menus. They are this app's own resources (R).
 */
public final class ChatArrays {
    public static final int string_menu_chat = R.array.string_menu_chat;
    public static final int string_popupmenu_image_video_msg = R.array.string_popupmenu_image_video_msg;
    public static final int string_popupmenu_text_msg = R.array.string_popupmenu_text_msg;

    private ChatArrays() {
    }
}
