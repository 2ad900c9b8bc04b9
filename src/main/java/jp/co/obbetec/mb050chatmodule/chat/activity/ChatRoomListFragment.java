/*
 * Shows the user's chat rooms as a list, keeps that list current as chat events, detail-screen
 * results and contact changes arrive, and lets the user start a chat, open a room or switch into
 * an edit mode. onViewCreated builds the views and the loading dialog. onResume registers the
 * listeners, saves the scroll position and calls refreshRoomList, which either loads every room on
 * a background thread or patches the rooms already held. Every path edits the shared chatRooms
 * list, then calls notifyDataSetChanged on roomAdapter and updateLayout, which chooses between the
 * empty-state panel and the list panel. Many callbacks hand their work to handler or runOnUiThread
 * before they touch the list.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altaria.android.ims.chat.lib.base.BaseChatFragment;
import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import chatkit.sdk.base.net.model.ChatRoomItem;
import chatsdk.ims.client.core.model.ConversationMember;
import chatsdk.ims.client.core.model.ImsMessage;
import chatsdk.ims.client.core.model.MemberState;
import chatsdk.ims.client.core.model.callback.ResultCallback;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chatsdk.ims.client.ui.app.adapter.ChatRoomAdapter;
import chatsdk.ims.client.ui.app.listener.ChatListener;
import sdk.chat.lib.ui.chat.listener.RoomCallback;
import chatsdk.ims.client.ui.app.listener.RoomListNotifier;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import chatsdk.ims.client.ui.app.manager.ServiceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.obbetec.mb050chatmodule.chat.controls.ChatActionHolder;
import jp.co.obbetec.mb050chatmodule.chat.controls.ChatMember_2_1;
import jp.co.obbetec.mb050chatmodule.chat.controls.ChatMember_2_2;
import jp.co.obbetec.mb050chatmodule.chat.controls.TitleWithEditButton;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatRoom;
import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;
import jp.co.obbetec.mb050chatmodule.chat.utils.ThreadNamer;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Acts as a chat listener and a contact-change listener. It is added as a chat listener only when
 * a full load has reached the screen, and as a contact listener in each onResume.
 */
public class ChatRoomListFragment extends BaseChatFragment
        implements ChatListener, ChatPreferences.ContactChangeListener {

    /**
     * Backs ChatRoomAdapter. loadChatRooms replaces this reference, so updateAdapter must run
     * afterwards for the adapter to see the new list.
     */
    private List<ChatRoom> chatRooms = new ArrayList<>();
    /**
     * While true, item taps and the invite button do nothing and the adapter's clicks are off. It
     * is cleared when the list becomes empty, and on a resume that follows a pause with the screen
     * on.
     */
    private boolean isEditMode = false;
    /**
     * Each nextName call gives the name for one background room-load thread; the phonebook namer
     * below does the same for phonebook update threads.
     */
    private static final ThreadNamer listThreadName = new ThreadNamer("CRLA_getListChatRoom_");
    private static final ThreadNamer phonebookThreadName = new ThreadNamer("CRLA_phonebookUpdateTask_");
    public static final String TAG = ChatRoomListFragment.class.getSimpleName();
    /**
     * Static, so every instance shares it. refreshRoomList sets it only on its patch path, and it
     * is read only in a log line after a full load.
     */
    public static long lastSyncTime = 0;
    private ListView memberListView;
    private Button sendButton;
    private ChatMember_2_1 emptyStateView;
    private ChatMember_2_2 roomListPanel;
    private ChatRoomAdapter roomAdapter;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * fragment. It carries adapter updates, the contact polling loop and the removal timeout.
     */
    private Handler handler = new Handler();
    private Button editButton;
    private Button inviteButton;
    private TitleWithEditButton titleView;
    /**
     * Set by an item tap just before ChatDetailActivity starts; onActivityResult uses its room id
     * to find which room to patch.
     */
    public ChatRoom selectedRoom;
    private ProgressDialog loadingDialog;
    /**
     * Set by checkCallerIdSetting. While true, the invite and send buttons only show a popup.
     */
    private boolean doNotNotifyCallerId = false;
    /**
     * True from onResume until onPause. It gates the loading dialog in onConversationChanged and
     * ends the refreshRunnable polling loop.
     */
    private boolean isVisible;
    private ChatDetailActivity.RoomListener chatDetailListener;
    private ChatPreferences.CallLogListener roomChangeListener;
    /**
     * Holds the id from the latest onRoomUnsubscribed until refreshRoomList removes that room and
     * clears it. Only one id is kept, so a second call before a refresh replaces the first.
     */
    private String removedRoomId = null;
    /**
     * Recorded in onPause; onResume keeps edit mode only when this is true.
     */
    private boolean isScreenOff = false;


    /**
     * set init value
     */
    private void initViews() {
        // Uses getView(), so this must run after onCreateView has returned the inflated layout, as
        // it does from onViewCreated.
        emptyStateView = (ChatMember_2_1) getView().findViewById(ChatIds.chat_member_2_1);
        roomListPanel = (ChatMember_2_2) getView().findViewById(ChatIds.chat_member_2_2);

        sendButton = emptyStateView.beginChatButton;
        sendButton.setText(getActivity().getText(  ChatStrings.send_a_messager).toString());
        emptyStateView.beginChatText.setText(getString(ChatStrings.tv_begin_chat_fline) + "\n" + getString(ChatStrings.tv_begin_chat_secondline));
        emptyStateView.beginChatText.setText(getActivity().getText(ChatStrings.i_can_start_from_button).toString());

        emptyStateView.setVisibility(View.GONE);
        // The background is chosen by the integer ratio of height to width. For example, 1920 /
        // 1080 gives 1, while a landscape 1080 / 1920 gives 0.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        //set background
        emptyStateView.background.setBackgroundResource(LayoutInflaterHelper.getInstance(getActivity()).getBackgroundResource(height / width));

        titleView = (TitleWithEditButton) roomListPanel.findViewById(ChatIds.title);
        editButton = titleView.editButton;
        inviteButton = titleView.rightButton;

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service status of 3 shows its own popup and returns before any other check
                // runs.
                if (3 == ServiceState.getServiceStatus(getActivity())) {
                    showDialog(getActivity(), getString(ChatStrings.anl_chat_popup_5213), "", getString(ChatStrings.ok));
                    return;
                }

                // Invite needs chat to be enabled, caller id notification to be allowed and the
                // session to be connected; any failed check shows the other popup. In edit mode
                // the tap is ignored silently.
                if (!ServiceState.isChatDisabled(getActivity())
                        && !doNotNotifyCallerId && ChatPreferences.getSession().isConnected()) {
                    if (isEditMode) {
                        return;
                    }
                    // Action type 0 is stored in the shared ChatActionHolder, and the label of the
                    // invite button goes into the "key" extra. The send button below does the same
                    // but passes the add label instead.
                    ChatActionHolder.getInstance().setActionType(0);
                    Intent intent = new Intent(getActivity(), MemberListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("key", getActivity().getString(ChatStrings.bt_invite));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    showDialog(getActivity(), getString(ChatStrings.anl_chat_popup_5209), "", getString(ChatStrings.ok));
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from the button's label, not from isEditMode. If the label
                // matches neither string, the mode stays as it was, but the adapter is still
                // refreshed.
                if (editButton.getText().equals(getString(ChatStrings.bt_edit))) {
                    editButton.setText(getActivity().getString(ChatStrings.bt_done));
                    isEditMode = true;
                } else if (editButton.getText().equals(getString(ChatStrings.bt_done))) {
                    editButton.setText(getActivity().getString(ChatStrings.bt_edit));
                    isEditMode = false;
                }
                //reset adapter
                roomAdapter.clickEnabled = !isEditMode;

                roomAdapter.notifyDataSetChanged();
                updateLayout();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (3 == ServiceState.getServiceStatus(getActivity())) {
                    showDialog(getActivity(), getString(ChatStrings.anl_chat_popup_5213), "", getString(ChatStrings.ok));
                    return;
                }

                // Same checks as invite, except that edit mode does not block it. This button sits
                // on the empty-state panel, which updateLayout shows only when the list is empty.
                if (!ServiceState.isChatDisabled(getActivity())
                        && !doNotNotifyCallerId && ChatPreferences.getSession().isConnected()) {
                    ChatActionHolder.getInstance().setActionType(0);
                    Intent intent = new Intent(getActivity(), MemberListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("key", getActivity().getString(ChatStrings.bt_add));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    showDialog(getActivity(), getString(ChatStrings.anl_chat_popup_5209), "", getString(ChatStrings.ok));
                }
            }
        });

        memberListView = (ListView) getView().findViewById(ChatIds.lvMember);
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // In edit mode taps do nothing. Otherwise action type 1 and the room id are stored
                // in ChatActionHolder before the detail screen opens.
                if (!isEditMode) {
                    ChatActionHolder.getInstance().setActionType(1);
                    selectedRoom = roomAdapter.getItem(position);
                    // A room with a null or empty id shows a popup instead of opening.
                    if(null != selectedRoom && null != selectedRoom.getRoomId() &&
                            !selectedRoom.getRoomId().equals("")) {
                        ChatActionHolder.getInstance().setRoomId(selectedRoom.getRoomId());

                        Intent intent = new Intent(getActivity(), ChatDetailActivity.class);

                        // Request code 150 is the one onActivityResult handles to read back the
                        // last message. The unread count is zeroed locally right after the
                        // activity is started.
                        startActivityForResult(intent, 150);
                        selectedRoom.unreadCount = 0;
                        roomAdapter.notifyDataSetChanged();
                    }
                    else
                        showDialog(getActivity(), getString(ChatStrings.anl_chat_popup_5405), "", getString(ChatStrings.ok));
                }
            }
        });
    }

    /**
     * init callback.
     */
    private void initCallbacks() {
        // A fresh listener object is built on every call; onResume then registers it with
        // ChatDetailActivity, replacing the earlier one.
        chatDetailListener = new ChatDetailActivity.RoomListener() {
            @Override
            public void onRoomDeleted(final String roomId) {
                Utilities.logInfo(TAG, "Msg history " +
                        "of room removed: " +
                        "RoomId: " + roomId);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread. It clears the matching room's last message and
                        // moves the room to the end of the list, then breaks at once, so the
                        // for-each iterator is never advanced after the list has changed.
                        for (ChatRoom room : chatRooms) {
                            if (room.getRoomId().equals(roomId)) {

                                room.setLastMessage(null);

                                chatRooms.remove(room);
                                if (chatRooms.size() >= 0) {
                                    chatRooms.add(room);
                                }
                                roomAdapter.notifyDataSetChanged();
                                updateLayout();
                                break;
                            }
                        }
                    }
                });

            }

            @Override
            public void onRoomOpened(final String roomId) {
                // Runs on the calling thread. With no break, every room whose id matches has its
                // unread count cleared.
                if (chatRooms != null) {
                    for (int i = 0; i < chatRooms.size(); i++) {
                        if (chatRooms.get(i) != null && chatRooms.get(i).getRoomId().equals(roomId)) {
                            chatRooms.get(i).unreadCount = 0;
                            if (roomAdapter != null) {
                                roomAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onMessageSent(final String roomId, ChatMessage lastMessage) {
                // The message is copied into a new ChatMessage, and the update counts it as unread
                // unless the room is open.
                ChatMessage chatMessage = new ChatMessage(lastMessage);
                updateLatestMessage(chatMessage, true);
            }

            @Override
            public void onRoomUnsubscribed(String roomId) {
                Utilities.logInfo(TAG, "Room deleted: roomId = " + roomId);
                // Only records the id; the room leaves the list on the next refreshRoomList.
                removedRoomId = roomId;
            }
        };

        roomChangeListener = new ChatPreferences.CallLogListener() {
            @Override
            public void onCallLogChanged(final String roomId, ChatMessage latestMessage) {
                Utilities.logInfo(TAG, "on callog change");
                ChatMessage chatMessage = new ChatMessage(latestMessage);
                updateLatestMessage(chatMessage, false);
            }
        };
    }

    /**
     * refresh room list when reload.
     */
    private void refreshRoomList() {
        // An empty list triggers a full load behind the loading dialog. Otherwise the adapter is
        // rebuilt, an unsubscribed room is dropped and one missing room is fetched.
        if (chatRooms.size() == 0) {
            loadingDialog.show();
            loadChatRooms(true);
        } else {
            updateAdapter();
            // The stored ids are read before the unsubscribed room is removed from chatRooms.
            List<String> roomIds = ChatPreferences.getRoomIds();
            if (removedRoomId != null) {
                for (ChatRoom room : chatRooms) {
                    if (room.getRoomId().equals(removedRoomId)) {
                        chatRooms.remove(room);
                        removedRoomId = null;
                        roomAdapter.notifyDataSetChanged();
                        updateLayout();
                        break;
                    }
                }
            }
            //Add missing room
            if (roomIds != null && roomIds.size() > chatRooms.size()) {
                List<String> currentRoomIds = new ArrayList<>();
                for (ChatRoom room : chatRooms) {
                    currentRoomIds.add(room.getRoomId());
                }
                for (final String newRoomId : roomIds) {
                    if (!currentRoomIds.contains(newRoomId)) {
                        ChatPreferences.loadRoom(newRoomId,
                                new RoomCallback() {
                                    @Override
                                    public void onRoomsLoaded(List<ChatRoom> roomArray) {

                                    }

                                    @Override
                                    public void onRoomLoaded(final ChatRoom room) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (room != null) {
                                                    chatRooms.add(room);
                                                    // The new room is appended, and the list is
                                                    // re-sorted only when the room has a last message.
                                                    // sortRooms would put a room without one at the end
                                                    // anyway.
                                                    if (room.getLastMessage() != null) {
                                                        sortRooms();
                                                    }
                                                    roomAdapter.notifyDataSetChanged();
                                                    updateLayout();
                                                }
                                            }
                                        });
                                    }
                                });
                        break;
                    }
                }
            }

            // Only this patch path stamps the sync time.
            lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * show warning if need.
     */
    private void showWarningIfNeeded() {
        // When suspended, the popup is posted to the UI thread. showDialog drops it if another
        // error dialog is still showing.
        if (ServiceState.isSuspended(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Suspend check
                    showDialog(getActivity(), getActivity().getString(ChatStrings.anl_chat_popup_5131),
                            "", getString(ChatStrings.ok));
                }
            });
        }
    }

    //Variable to save the list index and offset
    private int savedListIndex, savedListOffset;

    /**
     * updata adapter.
     */
    private void updateAdapter() {
        // Builds a new ChatRoomAdapter over the current chatRooms reference on each call, which is
        // how a replaced list reaches the screen; clicks are enabled only outside edit mode.
        // Before initViews has set memberListView it does nothing.
        if (memberListView != null) {
            roomAdapter = new ChatRoomAdapter(getActivity(), this, chatRooms, !isEditMode);
            memberListView.setAdapter(roomAdapter);
            roomAdapter.notifyDataSetChanged();
            memberListView.invalidateViews();
            memberListView.setSelectionFromTop(savedListIndex, savedListOffset);
            updateLayout();
        }
    }

    /**
     * Holds the single error dialog. showDialog returns early while it is showing, so a second
     * message is dropped rather than queued.
     */
    private AlertDialog errorDialog;
    /**
     * show dialog.
     * @param c context.
     * @param message message.
     * @param title title.
     * @param button button.
     */
    private void showDialog(Context c, final String message, final String title, final String button) {
        if (errorDialog != null && errorDialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(c, ChatStyles.chat_alert_dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so only the positive button closes it.
        builder.setCancelable(false);
        errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * called on remove room error.
     * @param error the error code
     */
    private void showRemoveError(final int error) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * check caller id view.
     */
    private void checkCallerIdSetting() {
        // When caller id notification is blocked, a popup is shown here, and the flag keeps the
        // invite and send buttons blocked.
        doNotNotifyCallerId = Boolean.valueOf(ChatClientFactory.getInstance().isDoNotNotifyCallerId());
        Utilities.logInfo(TAG, "isDoNotNotifCallerID : " + doNotNotifyCallerId);
        if (doNotNotifyCallerId) {
            //Caller ID is Prohibit
            showDialog(getActivity(), getActivity().getString(ChatStrings.anl_chat_popup_5290), "", getString(ChatStrings.ok));
        }
    }

    /**
     * Set by removeRoom to the room being deleted, and cleared only when the delete succeeds.
     */
    private ChatRoom pendingDeleteRoom = null;

    /**
     * sort rooms.
     */
    private void sortRooms() {
        // Rooms with no last message, or a message time of 0, are lifted out. The rest are sorted
        // with ChatMessage.compareTo, and the lifted rooms are appended in their old relative
        // order. For example, A (no message), B (time 5) and C (time 0) become B, A, C.
        ArrayList<ChatRoom> blankRoom = new ArrayList<ChatRoom>();
        if (chatRooms.size() > 0) {
            for (ChatRoom room : chatRooms) {
                if (room.getLastMessage()
                        == null || (room.getLastMessage().getTime() == 0)) {
                    blankRoom.add(room);
                }
            }
            // The lifted rooms must be gone before sorting, because the comparator calls compareTo
            // on getLastMessage() and would throw on a null.
            chatRooms.removeAll(blankRoom);
            Collections.sort(chatRooms, new Comparator<ChatRoom>() {
                public int compare(ChatRoom o1, ChatRoom o2) {

                    return o1.getLastMessage().compareTo(o2.getLastMessage());
                }
            });
            chatRooms.addAll(blankRoom);
        }
    }

    //Get All Chat Room in here
    /**
     * load chat rooms.
     * @param isCallApi isCallApi
     */
    private void loadChatRooms(final boolean isCallApi) {
        // Always works on a new named thread. With isCallApi true it fetches every room through
        // ChatPreferences.loadRooms; with false it only posts reloadRunnable.
        Utilities.logInfo(TAG, "getListChatRoom: reloadData = " + isCallApi);
        new Thread(listThreadName.nextName()) {
            @Override
            public void run() {
                if (isCallApi) {
                    //response after done;
                    Utilities.logInfo(TAG, "getListChatRoom: on create start time show:" + (System.currentTimeMillis() / 1000));
                    // While the load runs, this fragment is off the chat listener list, so onChat
                    // and the room events are not delivered until the posted runnable adds it
                    // back.
                    ChatPreferences.removeChatListener(ChatRoomListFragment.this);
                    ChatPreferences.loadRooms(new RoomCallback() {
                        @Override
                        public void onRoomsLoaded(final List<ChatRoom> roomArray) {
                            Utilities.logInfo(TAG, "getListChatRoom: Reload data size is: " + roomArray.size());
                            // The reference is replaced and sorted on the callback's thread. The
                            // adapter keeps showing the old list until updateAdapter runs in the
                            // post below.
                            chatRooms = roomArray;
                            sortRooms();
                            // A pending reloadRunnable is cancelled because updateAdapter in this
                            // post does the same work.
                            handler.removeCallbacks(reloadRunnable);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateAdapter();
                                    loadingDialog.dismiss();
                                    Utilities.logInfo(TAG, "getListChatRoom: Time sever : " + (System.currentTimeMillis() - lastSyncTime));
                                    Utilities.logInfo(TAG, "getListChatRoom: on create start dismiss:" + (System.currentTimeMillis() / 1000));

                                    // Other listeners are told the list changed only after the
                                    // adapter holds the new rooms and the dialog is gone.
                                    RoomListNotifier.notifyChanged();
                                    ChatPreferences.addChatListener(ChatRoomListFragment.this);
                                }
                            });
                        }

                        @Override
                        public void onRoomLoaded(ChatRoom room) {
                            Utilities.logInfo(TAG, "getListChatRoom: one room respone: ");
                        }
                    });
                } else {
                    // Removing before posting leaves at most one pending reloadRunnable from this
                    // path.
                    handler.removeCallbacks(reloadRunnable);
                    handler.post(reloadRunnable);
                }
                // The thread was built without a Runnable target, so Thread.run here does nothing.
                super.run();
            }
        }.start();
    }

    /**
     * refresh callback.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdapter();
        }
    };

    /**
     * update room message by message.
     * @param lastMessage last message.
     * @param notifyAdapter notify adapter.
     */
    private void updateLatestMessage(final ChatMessage lastMessage, boolean notifyAdapter) {
        // Only the first room with a matching id is updated. A null room id, or an id with no
        // matching room, changes nothing.
        String rid = lastMessage.getRoomId();
        Utilities.logInfo(TAG, "updateLastestMessage: room Id= " + rid);
        if (rid != null) {
            for (final ChatRoom room : chatRooms) {
                if (lastMessage.getRoomId().equals(room.getRoomId())) {
                    room.addMessage(lastMessage);
                    room.setLastMessage(lastMessage);

                    if (notifyAdapter) {
                        //Only count if it's new chat
                        if (!ChatPreferences.isRoomOpen(room.getRoomId())) {
                            room.unreadCount++;
                        } else {
                            room.unreadCount = 0;
                        }
                    }

                    // The room is removed and re-inserted at index 0, so the latest activity shows
                    // first. The move is posted to the UI thread, where the adapter reads the list.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // remove returns false if the room left the list between the post and
                            // this run, so a deleted room is not added back.
                            if (chatRooms.remove(room)) {
                                chatRooms.add(0, room);
                            }
                            roomAdapter.notifyDataSetChanged();
                            updateLayout();
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * update layout.
     */
    private void updateLayout() {
        // Any size above 0 shows the list panel. At 0 the empty-state panel shows, and edit mode,
        // if on, is left and the adapter rebuilt.
        int size = chatRooms.size();

        Utilities.logInfo(TAG, "updateLayout: list data room size = " + size);

        if ((size) > 0) {
            emptyStateView.setVisibility(View.GONE);
            roomListPanel.setVisibility(View.VISIBLE);
        } else {

            emptyStateView.setVisibility(View.VISIBLE);
            roomListPanel.setVisibility(View.GONE);
            if (isEditMode) {
                isEditMode = false;
                editButton.setText(getActivity().getString(ChatStrings.bt_edit));
                // updateAdapter calls updateLayout again, but isEditMode is already false by then,
                // so the nesting stops after one level.
                updateAdapter();
            }
        }
    }

    @Override
    public void onChat(ImsMessage message) {
        Utilities.logInfo(TAG, "onChat");
        // For status 13, 14 or 901 the last message is still set and the room still moves to the
        // top, but the unread count is untouched.
        ChatMessage lastMessage = new ChatMessage(message);
        updateLatestMessage(
                lastMessage,
                lastMessage.status != 13 && lastMessage.status != 14 && lastMessage.status != 901
        );
    }

    @Override
    public void onSyncFinished(boolean z, long j) {

    }

    /**
     * on added to a private room.
     */
    @Override
    public void onPrivateRoomMeAdded(final String roomId, final boolean isPrivate,
                  final List<String> mandatoryMembers,
                  final List<Boolean> optionalMembers,
                  final String creator) {
        Utilities.logInfo(TAG, "onPrivateRoomMeAdded: roomId: " + roomId);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The new room is appended at the end without sorting; its display name and image
                // are computed from the member lists passed in.
                ChatRoom room = new ChatRoom(roomId, mandatoryMembers,
                        optionalMembers);
                room.oneToOne = isPrivate;
                room.setDisplayName(ChatPreferences.getDisplayName(room));
                room.setDisplayImage(ChatPreferences.getDisplayImage(room));
                chatRooms.add(room);
                roomAdapter.notifyDataSetChanged();
                updateLayout();
            }
        });

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onPrivateRoomUserAdded(String roomId, String userId, boolean isMandatory, String role) {
        // Runs on the calling thread and updates only the first room with a matching id.
        for (ChatRoom room : chatRooms) {
            if (roomId.equals(room.getRoomId())) {
                room.addUser(userId, isMandatory);
                room.setDisplayName(ChatPreferences.getDisplayName(room));
                room.setDisplayImage(ChatPreferences.getDisplayImage(room));
                roomAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onMessageDelivered(String conversationId, String userId) {

    }

    @Override
    public void onPrivateRoomUserRemoved(String roomId, String userId, String by) {
        Utilities.logInfo(TAG, "onPrivateRoomUserRemoved: roomId: " + roomId + "userId: " + userId);
        for (ChatRoom room : chatRooms) {
            // One-to-one rooms are skipped, so their member list never shrinks here.
            if (!room.oneToOne && roomId.equals(room.getRoomId())) {
                room.removeUser(userId);
                room.setDisplayName(ChatPreferences.getDisplayName(room));
                room.setDisplayImage(ChatPreferences.getDisplayImage(room));
                roomAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onMessageDisplayed(String conversationId, String userId) {

    }

    @Override
    public void onConnectionStateChanged(int numType) {

    }

    @Override
    public void onConversationChanged(final String conversationId, final boolean isMandatory,
                    final boolean isNew, final List<String> conversationMembers,
                    final List<ChatRoomItem> conversationRoomListItems,
                    final List<ConversationMember> conversationMemberList) {
        // The dialog is shown only while visible, but the full reload starts in any case; the
        // reload's post dismisses the dialog.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    loadingDialog.show();
                }
            }
        });

        loadChatRooms(true);
    }

    @Override
    public void onSyncStarted(boolean z, long j) {

    }

    @Override
    public void onMemberStateChanged(String conversationId, MemberState member) {

    }

    @Override
    public void onClose() {

    }

    //Contact Change event
    private AtomicBoolean contactChanged = new AtomicBoolean(false);
    /**
     * contact change.
     */
    @Override
    public void onChange() {
        Utilities.logVerbose(TAG, "ContactChangeListener.onChange()");
        // The flag is set even while hidden, so the refreshRunnable that onResume posts picks the
        // change up later.
        contactChanged.set(true);
        //Only refresh if this Activity is showing
        if (isVisible) {
            handler.post(refreshRunnable);
        }
    }

    /**
     * Posted from onChange and onResume, it re-posts itself every second while contact data is
     * still changing. Once the data settles, it refreshes each room's display name and image once.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Leaving here ends the polling loop once the fragment is paused; the next onResume
            // starts it again.
            if (!isVisible) {
                return;
            }
            //If contact change = true, need to refresh Chat data
            if (contactChanged.get() ||
                    ChatPreferences.isPhonebookUpdatePending() || ChatPreferences.isContactLoading()) {
                if (!loadingDialog.isShowing()) {
                    loadingDialog.setMessage(getResources().getString(ChatStrings.anl_wait_updating));
                    loadingDialog.show();
                }
                // The phonebook update runs on its own named thread, and the flag is cleared only
                // after the update returns, so the loop keeps waiting until then. Without a
                // pending update the flag is cleared at once, and later passes wait only on the
                // pending and loading states.
                if (ChatPreferences.isPhonebookUpdatePending()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ChatPreferences.updatePhonebook();
                            contactChanged.set(false);
                        }
                    }, phonebookThreadName.nextName()).start();
                } else {
                    contactChanged.set(false);
                }
                //check again after a second until the contact data is updated
                handler.postDelayed(this, 1000);
            } else {
                // The size is read once; the index check inside guards against the list shrinking
                // while the loop runs.
                int size = chatRooms.size();
                for (int i = 0; i < size; i++) {
                    if (i < chatRooms.size()) {
                        ChatRoom room = chatRooms.get(i);
                        room.setDisplayName(ChatPreferences.getDisplayName(room));
                        room.setDisplayImage(ChatPreferences.getDisplayImage(room));
                    }
                }
                // With no adapter yet, updateAdapter creates one and calls updateLayout itself.
                if (roomAdapter != null) {
                    roomAdapter.notifyDataSetChanged();
                    updateLayout();
                } else {
                    updateAdapter();
                }

                loadingDialog.dismiss();
                // The message goes back to the loading text, so later shows of this shared dialog
                // use it.
                loadingDialog.setMessage(getResources().getString(ChatStrings.anl_wait_loading));
            }
        } // end RUN
    };

    /**
     * remove room.
     * @param roomId room id.
     */
    public void removeRoom(final String roomId) {
        // The dialog shows before the room is looked up. The 10 second timeout only dismisses it
        // and logs; it does not cancel the delete.
        loadingDialog.show();
        final Runnable timeOutRunnable = new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Utilities.logInfo(ChatRoomListFragment.TAG, "remove room" +
                        " error : time out");
            }
        };
        handler.postDelayed(timeOutRunnable, 10 * 1000);
        for (ChatRoom room : chatRooms) {
            if (room.getRoomId().equals(roomId)) {
                pendingDeleteRoom = room;
                break;
            }
        }
        // If no room matches, the method returns with the dialog still up, and the timeout
        // dismisses it after 10 seconds.
        if (pendingDeleteRoom == null)
            return;

        // For a one-to-one room whose first user id is present, the private-room record for that
        // id, passed through Utilities.fixIntPrefix, is cleared before deleteRoom is called.
        if (pendingDeleteRoom.oneToOne && pendingDeleteRoom.getUserIds().size() > 0
                && pendingDeleteRoom.getUserIds().get(0) != null) {
            String msisdn = Utilities.fixIntPrefix(pendingDeleteRoom.getUserIds().get(0));
            ChatPreferences.clearPrivateRoom(msisdn);
        }
        ChatPreferences.deleteRoom(pendingDeleteRoom.getRoomId(),
                new ResultCallback() {
                    @Override
                    public void onError(int i) {
                        // On error the timeout is cancelled and the dialog dismissed on the
                        // callback's thread; the room stays in the list and pendingDeleteRoom
                        // keeps its value.
                        showRemoveError(i);
                        handler.removeCallbacks(timeOutRunnable);
                        loadingDialog.dismiss();
                        Utilities.logInfo(TAG, "remove room error : " + i);
                    }

                    @Override
                    public void onSuccess() {
                        handler.removeCallbacks(timeOutRunnable);
                        // The list change runs on the UI thread, where the adapter reads the list,
                        // and pendingDeleteRoom is cleared there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "deleteMemberSelected onOK -> " + "ready for delete");
                                loadingDialog.dismiss();
                                chatRooms.remove(pendingDeleteRoom);
                                pendingDeleteRoom = null;
                                roomAdapter.notifyDataSetChanged();
                                updateLayout();

                                RoomListNotifier.notifyChanged();
                            }
                        });
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout_ attributes on the layout's root are not
        // applied against a container.
        return inflater.inflate(ChatLayouts.anl_activity_chat, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The dialog is created after initViews, so nothing that shows loadingDialog may run
        // before this method.
        initViews();
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getResources().getString(ChatStrings.anl_wait_loading));
    }

    @Override
    public void onDestroy() {
        // The chat, room, call-log and contact-change listeners are unregistered here so that the
        // shared holders stop calling into a destroyed fragment.
        ChatPreferences.removeChatListener(this);
        ChatPreferences.removeContactChangeListener(this);
        ChatDetailActivity.setRoomListener(null);
        ChatPreferences.setCallLogListener(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clearing the flag ends the refreshRunnable loop and stops onConversationChanged from
        // showing the dialog.
        isVisible = false;
        //keep screen off flag
        if(!((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).isScreenOn()){
            isScreenOff = true;
        } else{
            isScreenOff = false;
        }
        ChatActionHolder.getInstance().setShowing(false);
        ChatPreferences.setPaused(true);
        ChatPreferences.onActivityPaused(getActivity());
        // The loading dialog is dismissed on every pause, whatever load is still running.
        loadingDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 150 is handled, and each held room whose id matches
        // selectedRoom is patched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 150) {
                String lastMsg = data.getStringExtra("lastMsg");
                String lastMsgType = data.getStringExtra("lastMsgType");
                boolean isCall = data.getBooleanExtra("lastMsgCall", false);
                int status = data.getIntExtra("lastMsgStatus", -1);
                String senderId = data.getStringExtra("lastMsgSenderId");
                long talkTime = data.getLongExtra("lastMsgTalkTime", 0);
                // The time extra is divided by 1000 before it is stored; for example, 1500000
                // becomes 1500.
                long lastMsgTime = data.getLongExtra("lastMsgTime", 0);
                for (int i = 0; i < chatRooms.size(); i++) {
                    if (chatRooms.get(i).getRoomId().equals(selectedRoom.getRoomId())) {
                        ChatMessage lastestMessage = chatRooms.get(i).getLastMessage();
                        if (lastestMessage != null) {
                            lastestMessage.isCall = (isCall);
                            lastestMessage.status = (status);
                            lastestMessage.setSenderId(senderId);
                            lastestMessage.setTime(lastMsgTime / 1000);
                            // Talk time is copied only for calls; body and type are copied only
                            // when their extras are present.
                            if (isCall) {
                                lastestMessage.setTalkTime(talkTime);
                            }
                            if (lastMsg != null) {
                                lastestMessage.setBody(lastMsg);
                            }
                            ChatPreferences.updateLastMessage(lastestMessage);
                            if (lastMsgType != null) {
                                lastestMessage.setType(lastMsgType);
                            }
                        }
                        roomAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        Utilities.logInfo(TAG, "onResume()");
        // The flag is set before super.onResume and before the postings below, which all check it.
        isVisible = true;
        super.onResume();
        showWarningIfNeeded();

        // The caller id check runs only while ChatActionHolder reports it as not yet done.
        if (!ChatActionHolder.getInstance().isCallerIdChecked()) {
            checkCallerIdSetting();
        }

        // Listeners are rebuilt and registered on every resume; onDestroy clears them.
        initCallbacks();
        ChatDetailActivity.setRoomListener(chatDetailListener);
        ChatPreferences.setCallLogListener(roomChangeListener);

        ChatPreferences.addContactChangeListener(this);


        //Save the list index first
        if (chatRooms.size() > 0) {
            savedListIndex = memberListView.getFirstVisiblePosition();
            View v = memberListView.getChildAt(0);
            savedListOffset = (v == null) ? 0 : v.getTop();
        }

        //leave edit mode unless the screen was turned off
        ChatPreferences.setPaused(false);
        // Edit mode ends on resume unless the pause came with the screen off. Turning the screen
        // off and on keeps edit mode, while returning from another screen leaves it.
        if (!isScreenOff && isEditMode) {
            isEditMode = false;
            editButton.setText(getActivity().getString(ChatStrings.bt_edit));
            // onPause sets this flag again on each pause, so clearing it only in this branch has
            // no lasting effect.
            isScreenOff = false;
            updateAdapter();
        }
        // Runs after the listeners are registered and the scroll position is saved.
        refreshRoomList();

        ChatPreferences.onActivityResumed(getActivity());

        // Posted on every resume, so a contact change flagged while hidden is applied now.
        handler.post(refreshRunnable);

    }
}
