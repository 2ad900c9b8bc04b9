/*
 * Lists the participants of a chat room and opens a user view for a tapped participant. onCreate
 * shows a blocking progress dialog, resolves the room id from saved state or from
 * ChatDetailActivity, and asks ChatPreferences to load the room. onRoomLoaded fills participants
 * and posts populateListTask, which attaches the adapter, registers the activity as a listener and
 * dismisses the dialog. Participant add and remove events then edit the list under its lock and
 * post updateTitleTask to refresh the count and rows. The destroyed flag keeps a late
 * populateListTask from running after onDestroy.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import chatkit.sdk.base.net.model.ChatError;
import chatkit.sdk.base.net.model.ChatMemberItem;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import chatkit.sdk.base.net.model.ChatRoomItem;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chatkit.sdk.base.view.impl.adapter.ParticipantAdapter;
import chatkit.sdk.base.view.impl.manager.ChatConnection;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import chatkit.sdk.base.view.impl.util.ViewUnbinder;
import chatkit.sdk.base.view.impl.listener.ChatEventListener;
import sdk.chat.lib.ui.chat.listener.RoomCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.obbetec.mb050chatmodule.chat.controls.ChatActionHolder;
import jp.co.obbetec.mb050chatmodule.chat.controls.TitleWithStartButton;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatRoom;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;
import jp.co.obbetec.mb050chatmodule.chat.ui.ChatView;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class ChatParticipantListActivity extends Activity implements ChatEventListener {
    private ListView participantListView;
    private TitleWithStartButton titleBar;

    private String roomId;
    private ProgressDialog loadingDialog;
    private AlertDialog alertDialog;

    /**
     * Receives a tapped user's id through setUserData and is then shown.
     */
    private ChatView chatViewHelper;

    /**
     * UI
     */
    private ParticipantAdapter participantAdapter;

    /**
     * Participants
     */
    private List<MbUser> participants = new ArrayList<MbUser>();

    private Handler handler = new Handler();

    /**
     * Set in onDestroy and checked by populateListTask, which may still be queued when the
     * activity is destroyed.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(
                ChatLayouts.anl_activity_participant_list);

        // Not cancelable, so the screen cannot be used until populateListTask dismisses it after
        // the room loads.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getResources().getString(ChatStrings.anl_wait_loading));
        loadingDialog.show();

        chatViewHelper = ChatView.getInstance(this);

        initViews();

        participants = new ArrayList<MbUser>();

        // Must come before loadParticipants, which loads the room by this id.
        readRoomId(savedInstanceState);

        loadParticipants();
    }

    private void initViews() {
        participantListView = findViewById(ChatIds.lvMember);
        titleBar = findViewById(ChatIds.title);
        // This screen has no title-bar action.
        titleBar.rightButton.setVisibility(View.GONE);

        participantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the list yield no user, e.g. a tap arriving after removals
                // have shrunk it.
                MbUser user = (position >= 0 && position < participants.size()) ? participants.get(position) : null;
                if (user != null && user.getName() != null) {
                        // Only users with a real id and a non-empty name open the user view; the
                        // stored id is passed through Utilities.fixIntPrefix first.
                        if (!user.blankId && !user.getName().equals("")) {
                        String resultData =
                                Utilities.fixIntPrefix(participants.get(position).getUserId());
                        chatViewHelper.setUserData(resultData);
                        chatViewHelper.show();
                    }

                    // Users flagged with blankId get a popup instead.
                    if (user.blankId) {
                        showAlert(ChatParticipantListActivity.this,
                                getResources().getString(ChatStrings.anl_chat_popup_5260),
                                "",
                                getResources().getString(ChatStrings.ok));
                    }
                }
            }
        });
    }

    private void loadParticipants() {
        ChatPreferences.loadRoom(roomId, new RoomCallback() {
            @Override
            public void onRoomsLoaded(List<ChatRoom> chatRooms) {

            }

            @Override
            public void onRoomLoaded(ChatRoom chatRoom) {
                // The list is replaced directly in the callback under the lock; only the view work
                // is posted.
                List<String> ids = chatRoom.getUserIds();
                synchronized (participants) {
                    participants.clear();
                    for (String id : ids) {
                        MbUser user = new MbUser(id);
                        participants.add(user);
                    }

                    // The first population of the view, listener registration and dialog dismissal
                    // all happen in this posted task.
                    handler.post(populateListTask);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showOfflineAlert();
        // On the first resume the list may still be empty; updateTitleTask tolerates the adapter
        // not existing yet.
        reloadParticipants();
        ChatPreferences.onActivityResumed(ChatParticipantListActivity.this);
    }

    private void showOfflineAlert() {
        if (ChatConnection.isOffline(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(ChatParticipantListActivity.this,
                            getString(ChatStrings.anl_chat_popup_5120),
                            "",
                            getString(ChatStrings.ok));
                }
            });
        }
    }

    private void reloadParticipants() {
        synchronized (participants) {
            for (int i = 0; i < participants.size(); i++) {
                participants.get(i).refresh();
            }

            handler.post(updateTitleTask);
        }
    }

    @Override
    protected void onPause() {
        ChatPreferences.onActivityPaused(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so a populateListTask still queued does nothing, in particular does not
        // register the listener again after it is removed below.
        destroyed = true;
        ChatPreferences.removeListener(this);

        ViewUnbinder.unbind(this, ChatIds.anl_root_participant);

        super.onDestroy();
    }

    /**
     * Key for saving room id to instance state
     */
    private static final String P_CHAT_ROOM_ID_KEY = "room_id";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the room id survives recreation; the participant list is loaded again in onCreate.
        outState.putString(P_CHAT_ROOM_ID_KEY, roomId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRoomCountChanged(int roomCount) {

    }

    @Override
    public void onParticipantsChanged
            (String roomId,
                               boolean isLeader,
                               List<String> participantIds,
                               List<Boolean> isAddedParticipant,
            String stampGroupId) {

    }

    @Override
    public void onMessageReceived(String roomId, ChatMessage message) {

    }

    @Override
    public void onSyncResult(
            String sendId,
            boolean isCreateNewRoom,
            boolean hasSeatedUser,
            List<String> stampGroupIds,
            List<ChatRoomItem> chatRooms,
            List<ChatMemberItem> seatedUsers) {
    }

    @Override
    public void onParticipantAdded(
            String roomId,
            String chatType,
            boolean isDuplicate,
            String senderId) {
        // Events for other rooms are ignored; chatType is used as the user id.
        if (this.roomId != null && this.roomId.equals(roomId)) {
            synchronized (participants) {
                for (MbUser user : participants) {
                    String existId = user.getUserId();
                    if (existId != null && existId.equals(chatType)) {
                        // A user already listed is not added again, and the title is not
                        // refreshed.
                        return;
                    }
                }

                // The list is changed on the calling thread under the lock; only the view refresh
                // is posted.
                participants.add(new MbUser(chatType));

                handler.post(updateTitleTask);
            }
        }
    }

    @Override
    public void onParticipantRemoved(
            String roomId,
            String chatType,
            String senderId) {

        if (this.roomId != null && this.roomId.equals(roomId)) {
            synchronized (participants) {
                for (MbUser user : participants) {
                    if (user != null && user.getUserId().equals(chatType)) {
                        // break is required: continuing a for-each loop after remove would throw
                        // ConcurrentModificationException.
                        participants.remove(user);

                        break;
                    }
                }

                handler.post(updateTitleTask);
            }
        }
    }

    @Override
    public void onError(ChatError result) {

    }

    @Override
    public void onVersionResult(boolean success, long verKey) {

    }

    @Override
    public void onRoleChanged(final String roomId, final String chatType) {

    }

    @Override
    public void onKeyReceived(String id, String key) {

    }

    @Override
    public void onSendVersionResult(boolean success, long sendVerKey) {

    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onBackPressed() {
        // Cleared before the default back handling finishes the activity.
        ChatActionHolder.getInstance().setActionType(-1);

        super.onBackPressed();
    }

    /**
     * read room id
     */
    public void readRoomId(Bundle savedInstanceState) {
        // Saved state takes precedence; on a fresh start the id comes from the current
        // ChatDetailActivity instance.
        roomId = savedInstanceState != null ? savedInstanceState.getString(P_CHAT_ROOM_ID_KEY) : ChatDetailActivity.getInstance().getRoomId();
    }


    /**
     * update UI
     */
    private Runnable updateTitleTask = new Runnable() {
        @Override
        public void run() {
            // Shows the header with the count in parentheses, e.g. "(5)"; the adapter refresh is
            // skipped while it is null, before populateListTask has created it.
            titleBar.headerText.setText(getString(ChatStrings.header_participant_list) + "(" + participants.size() + ")");
            if (participantAdapter != null) {
                participantAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * populate list with data
     */
    private Runnable populateListTask = new Runnable() {
        @Override
        public void run() {
            // Skips all work after onDestroy, so views unbound there are not touched and the
            // listener is not registered again.
            if (destroyed) return;
            participantAdapter = new ParticipantAdapter(ChatParticipantListActivity.this, participants);
            participantListView.setAdapter(participantAdapter);
            titleBar.headerText.setText(getString(ChatStrings.header_participant_list) + "(" + participants.size() + ")");

            // Registration waits until the list is shown, so this activity starts receiving
            // participant events only from this point.
            ChatPreferences.addListener(ChatParticipantListActivity.this);

            loadingDialog.dismiss();
        }
    };

    @Override
    public void onClose() {

    }

    /**
     * show alert dialog
     */
    public void showAlert(
            Context context,
            String message,
            String title,
            String btnTxt) {

        // Ignores the request while an earlier alert is still showing, so offline and blank-id
        // popups do not stack.
        if (alertDialog != null && alertDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btnTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only the button dismisses the dialog.
        builder.setCancelable(false);
        alertDialog = builder.create(); // create
        alertDialog.show(); //show
    }
}
