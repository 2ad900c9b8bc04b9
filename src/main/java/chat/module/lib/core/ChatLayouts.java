package chat.module.lib.core;

import com.garrebex.voip.android.com050plus.R;

/**
 * Layouts of the chat screens. They are this app's own resources (R).
 */
public final class ChatLayouts {
    public static final int activity_confirm_video_view = R.layout.activity_confirm_video_view;
    public static final int activity_edit_video = R.layout.activity_edit_video;
    public static final int activity_member_list = R.layout.activity_member_list;
    public static final int activity_video_view = R.layout.activity_video_view;
    public static final int anl_activity_chat = R.layout.anl_activity_chat;
    public static final int anl_activity_chat_room_2_2 = R.layout.anl_activity_chat_room_2_2;
    public static final int anl_activity_group_setting = R.layout.anl_activity_group_setting;
    public static final int anl_activity_participant_list = R.layout.anl_activity_participant_list;
    public static final int anl_chat_row = R.layout.anl_chat_row;
    public static final int anl_chat_view = R.layout.anl_chat_view;
    public static final int anl_popup_notification = R.layout.anl_popup_notification;
    public static final int anl_popup_notification_full = R.layout.anl_popup_notification_full;
    public static final int chat_setting = R.layout.chat_setting;
    public static final int edit_fixed_phrases = R.layout.edit_fixed_phrases;
    public static final int image_fullscreen_activity = R.layout.image_fullscreen_activity;
    public static final int mbl_video_picker_layout = R.layout.mbl_video_picker_layout;
    public static final int photolist_item = R.layout.photolist_item;
    public static final int photolist_layout = R.layout.photolist_layout;
    public static final int photoselect_layout = R.layout.photoselect_layout;
    public static final int server_url_setting = R.layout.server_url_setting;
    public static final int videoselect_slider_layout = R.layout.videoselect_slider_layout;

    private ChatLayouts() {
    }
}
