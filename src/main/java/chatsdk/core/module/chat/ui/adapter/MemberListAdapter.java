package chatsdk.core.module.chat.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.util.ArrayList;

import jp.co.obbetec.mb050chatmodule.chat.activity.MemberListActivity;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;
import jp.co.obbetec.mb050chatmodule.chat.ui.AvatarView;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Rows of the contacts to pick from, each with a check box; checkedIds holds the chat ids of the
 * checked contacts.
 */
public class MemberListAdapter extends BaseAdapter {
    public static class ViewHolder {
        public CheckBox checkBox;
        TextView name;
        TextView number;
        AvatarView avatar;
        int position;
    }

    public ArrayList<String> checkedIds = new ArrayList<String>();

    private final MemberListActivity activity;
    private final ArrayList<MbUser> users;

    public MemberListAdapter(MemberListActivity activity, ArrayList<MbUser> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public MbUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.chat_member_row, parent, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) row.findViewById(R.id.chat_member_check);
            holder.name = (TextView) row.findViewById(R.id.chat_member_name);
            holder.number = (TextView) row.findViewById(R.id.chat_member_number);
            holder.avatar = (AvatarView) row.findViewById(R.id.chat_member_avatar);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        MbUser user = users.get(position);
        holder.position = position;
        holder.checkBox.setTag(holder);
        holder.name.setText(user.getName());
        holder.number.setText(user.phone);
        String id = user.getContactId();
        holder.checkBox.setChecked(checkedIds.contains(id == null || id.length() == 0 ? Utilities.normalize050Prefix(user.phone) : id));
        // The avatar is not loaded while the list flings.
        if (!activity.isScrolling()) {
            if (user.getAvatar() == null && user.getPhotoId() > 0) {
                user.loadAvatar();
            }
            holder.avatar.setAvatar(user.getAvatar());
        }
        return row;
    }

    /**
     * Takes the check box's state into checkedIds for the contact of its row.
     */
    public void updateChecked(CheckBox checkBox, ArrayList<MbUser> shownUsers) {
        ViewHolder holder = (ViewHolder) checkBox.getTag();
        if (holder == null || holder.position >= shownUsers.size()) {
            return;
        }
        String id = shownUsers.get(holder.position).getContactId();
        if (id == null || id.length() == 0) {
            id = Utilities.normalize050Prefix(shownUsers.get(holder.position).phone);
        }
        checkedIds.remove(id);
        if (checkBox.isChecked()) {
            checkedIds.add(id);
        }
    }
}
