package chatsdk.ims.client.ui.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.util.List;

import jp.co.obbetec.mb050chatmodule.chat.activity.ChatRoomListFragment;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatRoom;
import jp.co.obbetec.mb050chatmodule.chat.ui.AvatarView;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Rows of the room list: picture, name, last message with its time and the unread count. In edit
 * mode (clicks off) each row has a delete button.
 */
public class ChatRoomAdapter extends BaseAdapter {
    /** False in edit mode. */
    public boolean clickEnabled;

    private final Activity activity;
    private final ChatRoomListFragment fragment;
    private final List<ChatRoom> rooms;

    public ChatRoomAdapter(Activity activity, ChatRoomListFragment fragment, List<ChatRoom> rooms, boolean clickEnabled) {
        this.activity = activity;
        this.fragment = fragment;
        this.rooms = rooms;
        this.clickEnabled = clickEnabled;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public ChatRoom getItem(int position) {
        return position >= 0 && position < rooms.size() ? rooms.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.chat_room_row, parent, false);
        final ChatRoom room = rooms.get(position);
        AvatarView avatar = (AvatarView) row.findViewById(R.id.chat_room_avatar);
        avatar.setAvatar(room.getDisplayImage());
        String name = room.getDisplayName();
        ((TextView) row.findViewById(R.id.chat_room_name)).setText(
                name == null || name.length() == 0 ? room.getRoomId() : name);
        ChatMessage last = room.getLastMessage();
        ((TextView) row.findViewById(R.id.chat_room_message)).setText(last == null ? "" : last.getBody());
        ((TextView) row.findViewById(R.id.chat_room_time)).setText(
                last == null || last.getTime() == 0 ? "" : Utilities.formatDateOrTime(last.getTime()));
        TextView unread = (TextView) row.findViewById(R.id.chat_room_unread);
        unread.setText(String.valueOf(room.unreadCount));
        unread.setVisibility(room.unreadCount > 0 ? View.VISIBLE : View.GONE);
        Button delete = (Button) row.findViewById(R.id.chat_room_delete);
        delete.setVisibility(clickEnabled ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.removeRoom(room.getRoomId());
            }
        });
        return row;
    }
}
