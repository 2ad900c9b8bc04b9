package chatkit.sdk.base.view.impl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.util.List;

import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;
import jp.co.obbetec.mb050chatmodule.chat.ui.AvatarView;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Rows of a room's participants: contact picture, name and number.
 */
public class ParticipantAdapter extends BaseAdapter {
    private final Context context;
    private final List<MbUser> participants;
    private final boolean clickable;

    public ParticipantAdapter(Context context, List<MbUser> participants) {
        this(context, participants, true);
    }

    /**
     * @param clickable whether rows react to taps
     */
    public ParticipantAdapter(Context context, List<MbUser> participants, boolean clickable) {
        this.context = context;
        this.participants = participants;
        this.clickable = clickable;
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public MbUser getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return clickable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.chat_member_row, parent, false);
        MbUser user = participants.get(position);
        String number = Utilities.fixIntPrefix(user.getUserId());
        String name = user.getName();
        ((TextView) row.findViewById(R.id.chat_member_name)).setText(name == null || name.length() == 0 ? number : name);
        ((TextView) row.findViewById(R.id.chat_member_number)).setText(number);
        ((AvatarView) row.findViewById(R.id.chat_member_avatar)).setAvatar(user.getAvatar());
        row.findViewById(R.id.chat_member_check).setVisibility(View.GONE);
        return row;
    }
}
