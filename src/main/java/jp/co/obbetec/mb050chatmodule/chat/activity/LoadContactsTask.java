package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import java.util.ArrayList;
import java.util.List;

import chatsdk.core.module.chat.ui.adapter.MemberListAdapter;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;

/**
 * Loads the phone's contacts for the member list in the background: all of them become the
 * screen's original list, and those the screen allows are shown.
 */
public class LoadContactsTask extends AsyncTask<Void, Void, List<MbUser>> {
    private final MemberListActivity activity;
    private final ArrayList<MbUser> displayedUsers;
    private final MemberListAdapter adapter;
    private final ListView listView;

    public LoadContactsTask(MemberListActivity activity, ArrayList<MbUser> displayedUsers, MemberListAdapter adapter,
            ListView listView) {
        this.activity = activity;
        this.displayedUsers = displayedUsers;
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    protected List<MbUser> doInBackground(Void... params) {
        return MbUser.listFromCursor(ChatClientFactory.getInstance().searchContacts(""), false, null);
    }

    @Override
    protected void onPostExecute(List<MbUser> contacts) {
        activity.originalContacts = new ArrayList<MbUser>(contacts);
        activity.filterByRoomUsers((ArrayList<MbUser>) activity.originalContacts);
        displayedUsers.clear();
        displayedUsers.addAll(activity.originalContacts);
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }
}
