package chat.module.lib.core;

import com.garrebex.voip.android.com050plus.R;

/**
 * Drawables of the chat module. They are this app's own resources (R).
 */
public final class ChatDrawables {
    public static final int anl_block_user = R.drawable.anl_block_user;
    public static final int anl_boder_avatar = R.drawable.anl_boder_avatar;
    public static final int anl_button_down = R.drawable.anl_button_down;
    public static final int anl_call = R.drawable.anl_call;
    public static final int anl_delete = R.drawable.anl_delete;
    public static final int anl_exit = R.drawable.anl_exit;
    public static final int anl_group_action_bar = R.drawable.anl_group_action_bar;
    public static final int anl_group_settings = R.drawable.anl_group_settings;
    public static final int anl_invite = R.drawable.anl_invite;
    public static final int anl_no_avatar = R.drawable.anl_no_avatar;
    public static final int anl_top_button = R.drawable.anl_top_button;
    public static final int anl_unblock_user = R.drawable.anl_unblock_user;
    public static final int icon_btn_pause = R.drawable.icon_btn_pause;
    public static final int icon_btn_play = R.drawable.icon_btn_play;

    private ChatDrawables() {
    }
}
