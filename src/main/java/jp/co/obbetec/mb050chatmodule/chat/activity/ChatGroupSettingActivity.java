/*
 * Lets the user rename a group chat room and view its participants. onCreate reads the room id,
 * the custom name and the generated name from the launching intent, prefills the name field and
 * asks ChatPreferences to load the room. The loaded user ids become MbUser entries in
 * participants, which the adapter displays and the participant callbacks keep current. The save
 * button either resets or updates the room's name through ChatPreferences, then returns the chosen
 * name and participant count as the activity result. Every change to the list's membership runs in
 * a runnable posted to handler, and the activity is registered as a ChatPreferences listener from
 * onCreate until onDestroy.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class ChatGroupSettingActivity extends Activity implements ChatEventListener {

    /**
     * Room whose name and participants are edited; taken from the chatRoomID extra, or from saved
     * state on recreation, and compared with the room id of each incoming event.
     */
    private String roomId;

    private TitleWithStartButton titleBar;
    private EditText nameInput;
    private TextView participantCountView;
    private ListView participantListView;

    private AlertDialog alertDialog;

    /**
     * Name the screen treats as currently saved: it starts as the truncated incoming name, is
     * replaced by the chosen name on save, and is the baseline onBackPressed compares the field
     * against.
     */
    private String savedRoomName = "";
    /**
     * Name from the roomGeneratedName extra, used when no custom name exists; it is shown
     * truncated but is returned untruncated.
     */
    private String generatedRoomName;

    /**
     * Shared with the adapter, so changes appear after notifyDataSetChanged; each membership
     * change is synchronized on the list itself.
     */
    private final List<MbUser> participants = new ArrayList<MbUser>();
    private ParticipantAdapter participantAdapter;
    private View rootView;
    /**
     * Created along with the activity on the main thread, so runnables posted to it may touch
     * views.
     */
    private Handler handler = new Handler();

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The inflated root is kept so that onResume can move focus onto it.
        setContentView(rootView = getLayoutInflater()
                .inflate(
                        ChatLayouts.anl_activity_group_setting,
                        null));

        // The launching intent must carry extras; roomName and roomGeneratedName may be absent,
        // and truncateRoomName then passes the null through.
        roomId = getIntent().getExtras().getString("chatRoomID");
        String defaultRoomName = truncateRoomName(getIntent().getExtras().getString("roomName"));
        generatedRoomName = getIntent().getExtras().getString("roomGeneratedName");

        // A null incoming name leaves savedRoomName null, which onBackPressed handles separately.
        savedRoomName = defaultRoomName;

        titleBar = findViewById(ChatIds.title);
        titleBar.headerText.setText(ChatStrings.group_setting_title);
        titleBar.rightButton.setText(ChatStrings.group_setting_save);

        titleBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = getNameInputText();
                String name;

                // An empty field, or the unedited generated name when there is no custom name,
                // clears the stored custom name and falls back to the generated name.
                if (TextUtils.isEmpty(inputText)
                        || (TextUtils.isEmpty(savedRoomName)
                                && inputText.equals(truncateRoomName(generatedRoomName)))) {
                    ChatPreferences.resetRoomName(roomId);
                    // The full generated name, not the 20-character form shown in the field,
                    // becomes the result.
                    name = generatedRoomName;
                } else if (isValidRoomName(inputText)) {
                    ChatPreferences.updateRoomName(roomId, inputText);
                    name = inputText;
                } else {
                    Utilities.showAlertDialog(
                            ChatGroupSettingActivity.this,
                            getString(ChatStrings.group_setting_invalid_name_error_msg));
                    return;
                }

                savedRoomName = name;

                hideKeyboard();

                // The caller receives the chosen name and how many participants the list currently
                // holds.
                Intent returnIntent = new Intent();

                returnIntent.putExtra("roomName", savedRoomName);

                returnIntent.putExtra("numberOfParticipant", participants.size());

                setResult(RESULT_OK, returnIntent);

                finish();
            }
        });

        nameInput = findViewById(ChatIds.edt_name);
        // With no custom name the field shows the generated name cut to 20 characters, which the
        // save handler recognises as unedited.
        nameInput.setText(
                defaultRoomName == null || defaultRoomName.equals("")
                        ? truncateRoomName(generatedRoomName)
                        : defaultRoomName);

        participantCountView = findViewById(ChatIds.tv_participants_list_title);

        participantListView = findViewById(ChatIds.lv_participants);
        participantListView.setClickable(false);
        // The adapter is handed the participants list that later updates modify in place.
        participantAdapter = new ParticipantAdapter(this, participants, false);
        participantListView.setAdapter(participantAdapter);

        // Loading is asynchronous; the list stays empty until onRoomLoaded posts its rebuild.
        loadParticipants();

        // Registers for ChatEventListener callbacks; onDestroy removes the registration.
        ChatPreferences.addListener(this);
    }

    /**
     * Shows the offline popup through runOnUiThread, and only when ChatConnection reports the
     * device offline; showAlert keeps a second copy from opening.
     */
    private void showOfflineAlert() {
        if (ChatConnection.isOffline(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(ChatGroupSettingActivity.this,
                            getString(ChatStrings.anl_chat_popup_5120),
                            "",
                            getString(ChatStrings.ok));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showOfflineAlert();
        // Refreshes the entries already loaded, and the count, each time the screen returns to the
        // foreground.
        reloadParticipants();
        ChatPreferences.onActivityResumed(this);
        // Focus moves to the root view so the name field does not hold it when the screen resumes.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    private void reloadParticipants() {
        // With nothing loaded yet, or a room with no users, there is nothing to refresh and the
        // count is left untouched.
        if (participants.isEmpty()) {
            return;
        }

        // Each entry is refreshed under the list lock so the posted membership changes cannot
        // interleave with the loop.
        synchronized (participants) {
            for (MbUser user : participants) {
                user.refresh();
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateParticipantCount();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key as the intent extra; the name saved is the field's current, possibly unsaved,
        // text.
        outState.putString("chatRoomID", roomId);
        outState.putString("roomName", getNameInputText());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored text overrides the prefill done there;
        // savedRoomName is still rebuilt from the intent.
        roomId = savedInstanceState.getString("chatRoomID");
        String name = savedInstanceState.getString("roomName");

        nameInput.setText(name);

        super.onRestoreInstanceState(savedInstanceState);
    }

    private String getNameInputText() {
        return nameInput.getText().toString();
    }

    /**
     * Keeps at most the first 20 characters; null and empty are returned unchanged. E.g. a
     * 26-letter name becomes its first 20 letters, and an 8-letter name is returned whole.
     */
    private String truncateRoomName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }

        int maxLength = Math.min(name.length(), 20);

        return name.substring(0, maxLength);
    }

    @Override
    public void onBackPressed() {
        // Set on every back press, even when the user then cancels the discard dialog.
        ChatActionHolder.getInstance().setActionType(-1);

        String currentName = getNameInputText();

        // Unsaved means the field differs from savedRoomName, except when the saved name is null
        // and the field is empty. E.g. saved "Team" with field "Team2" prompts, while saved null
        // with an empty field closes at once.
        boolean changed =
                !TextUtils.equals(savedRoomName, currentName)
                        && !(savedRoomName == null && currentName.equals(""));

        if (changed) {
            new AlertDialog.Builder(ChatGroupSettingActivity.this,
                    ChatStyles.chat_alert_dialog)
                    .setMessage(ChatStrings.group_setting_cancel_confirm_msg)
                    .setPositiveButton(ChatStrings.group_setting_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChatGroupSettingActivity.this.finish();
                        }
                    })
                    .setNegativeButton(ChatStrings.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            this.finish();
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateParticipantCount() {
        // The header reads the title followed by the count in parentheses, e.g. "(3)" for three
        // participants, and the list is then redrawn.
        participantCountView.setText(getString(ChatStrings.group_setting_participant_list_title) + "("+participants.size()+")");
        participantAdapter.notifyDataSetChanged();
    }

    private void loadParticipants() {
        // Only onRoomLoaded is used; the rebuild is posted so the list and views change on
        // handler's thread.
        ChatPreferences.loadRoom(roomId, new RoomCallback() {
            @Override
            public void onRoomsLoaded(List<ChatRoom> chatRooms) {

            }

            @Override
            public void onRoomLoaded(ChatRoom chatRoom) {
                final List<String> ids = chatRoom.getUserIds();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (participants) {
                            // Replaces any earlier contents with one MbUser per user id, in the
                            // room's order.
                            participants.clear();
                            for (String id : ids) {
                                MbUser user = new MbUser(id);
                                participants.add(user);
                            }
                        }

                        // Refreshes the new entries and posts the count update.
                        reloadParticipants();
                    }
                });
            }
        });
    }

    @Override
    public void onParticipantAdded(
            String roomId,
            String chatType,
            boolean userCount,
            String currentRoomId) {
        // Events for other rooms, and any event while roomId is null, are ignored.
        if (this.roomId != null && this.roomId.equals(roomId)) {
            // The chatType argument is used as the added user's id.
            final String addedId = chatType;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (participants) {
                        for (MbUser user : participants) {
                            if (user.getUserId() != null && user.getUserId().equals(addedId)) {
                                // An id already in the list ends the runnable, so a duplicate
                                // neither adds an entry nor updates the count.
                                return;
                            }
                        }

                        participants.add(new MbUser(addedId));
                    }
                    updateParticipantCount();
                }
            });
        }

    }

    @Override
    public void onParticipantRemoved(
            String roomId,
            String chatType,
            String currentRoomId) {
        if (this.roomId != null && this.roomId.equals(roomId)) {
            final String removedId = chatType;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (participants) {
                        for (MbUser user : participants) {
                            if (user.getUserId() != null && user.getUserId().equals(removedId)) {
                                // Stops at the first match; continuing the for-each loop after
                                // remove would throw ConcurrentModificationException.
                                participants.remove(user);
                                break;
                            }
                        }
                    }
                    // The count and list redraw happen even when no entry matched.
                    updateParticipantCount();
                }
            });
        }
    }

    private boolean isValidRoomName(String name) {
        // matches requires the whole string to fit: 1 to 20 characters, and '.' excludes line
        // terminators, so "ab\ncd" fails.
        return name != null && name.matches(".{1,20}");
    }

    private void hideKeyboard() {
        // The keyboard is hidden through whichever view holds focus; with no view focused nothing
        // happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The remaining ChatEventListener callbacks do nothing on this screen.
     */
    @Override
    public void onError(ChatError result) {

    }

    @Override
    public void onVersionResult(boolean success, long verKey) {

    }

    @Override
    public void onRoleChanged(
            final String roomId,
            final String role) {

    }

    @Override
    public void onKeyReceived(String id, String key) {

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
            boolean isJoinedBeforeMe,
            boolean isNewMessageAvailable,
            List<String> stampGroupIds,
            List<ChatRoomItem> chatRooms,
            List<ChatMemberItem> members) {

    }

    @Override
    public void onSendVersionResult(boolean success, long sendVerKey) {

    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    @Override
    protected void onPause() {
        // Pairs with onActivityResumed in onResume.
        ChatPreferences.onActivityPaused(ChatGroupSettingActivity.this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in onCreate, so this activity is no longer registered once it is
        // destroyed.
        ChatPreferences.removeListener(ChatGroupSettingActivity.this);

        ViewUnbinder.unbind(this, ChatIds.anl_root_group_setting);

        super.onDestroy();
    }

    /**
     * show alert dialog
     */
    public void showAlert(Context context, String message, String title, String btnTxt) {

        // A dialog already showing is left alone, so repeated calls, such as one on each resume
        // while offline, never stack popups.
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
        // Not cancelable, so only the button closes it.
        builder.setCancelable(false);
        alertDialog = builder.create(); // create
        alertDialog.show(); //show
    }
}
