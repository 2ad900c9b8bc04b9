/*
 * Lets the user pick contacts from a searchable phonebook list, or type a number, and then create
 * a one-to-one or group chat room, hand the chosen ids back to the caller, or block the chosen
 * numbers. Which of these happens depends on the action type held in the shared ChatActionHolder
 * singleton. On resume, updateContactsRunnable polls until the phonebook is settled, then loads
 * contacts and attaches the button, search and input listeners the first time only. A tap on the
 * action button runs prepareInviteList on a worker thread; it builds inviteList, checks the
 * participant limit, and then goes through checkValidNumbers2, doInvite2 and
 * doInviteOrCreateRoom2, or through a confirm dialog to blockUsers. Server replies arrive in
 * callbacks that dismiss the one shared progressDialog and show alerts through the main thread.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altaria.android.ims.chat.lib.base.ChatClient;
import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import chatsdk.core.module.api.request.callback.BlockCallback;
import chatsdk.core.module.api.request.callback.CheckTelnoCallback;
import chatsdk.core.module.api.request.callback.CreateGroupRoomCallback;
import sdk.chat.lib.core.model.callback.CreateRoomCallback;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chatsdk.core.module.chat.ui.adapter.MemberListAdapter;
import chatsdk.core.module.chat.ui.manager.ChatPermissions;
import chat.core.lib.base.settings.prefs.ChatPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import jp.co.obbetec.mb050chatmodule.chat.controls.ChatActionHolder;
import jp.co.obbetec.mb050chatmodule.chat.controls.ChatDialogs;
import jp.co.obbetec.mb050chatmodule.chat.controls.ConfirmCallback;
import jp.co.obbetec.mb050chatmodule.chat.controls.MessageDialog;
import jp.co.obbetec.mb050chatmodule.chat.controls.TitleWithStartButton;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;
import jp.co.obbetec.mb050chatmodule.chat.data.User;
import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;
import jp.co.obbetec.mb050chatmodule.chat.utils.ThreadNamer;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Registered as a ChatPreferences change listener between onResume and onPause, so onChanged can
 * request a contact reload while the screen is visible. Much of its behaviour branches on
 * ChatActionHolder's action type: 0 creates rooms, 2 returns ids to invite into an existing room,
 * and 3 blocks numbers.
 */
public class MemberListActivity extends Activity implements ChatPreferences.ChangeListener {
    protected static final String TAG = MemberListActivity.class.getSimpleName();
    /**
     * Despite its name, this namer labels the worker thread that calls
     * ChatPreferences.updatePhonebook inside updateContactsRunnable.
     */
    private static final ThreadNamer blockThreadName = new ThreadNamer("MLA_phonebookUpdateTask_");
    /**
     * Labels the worker thread started by each action-button click.
     */
    private static final ThreadNamer inviteThreadName = new ThreadNamer("MLA_invite_");
    private static final ThreadNamer searchThreadName = new ThreadNamer("MLA_searchMember_");
    /**
     * Assigned to the resumed activity in onResume and read through getInstance.
     */
    private static MemberListActivity instance;
    private EditText phoneNumberEditText, searchEditText;
    private Button actionButton;
    private LinearLayout notFoundLayout;
    private ListView memberListView;

    /**
     * Created in initViews over displayedUsers; its checkedIds list is kept pointing at the same
     * list as selectedPhoneNumbers.
     */
    MemberListAdapter memberAdapter;
    /**
     * The unfiltered contact list; it is restored from saved state and copied back into
     * displayedUsers whenever the search box is cleared.
     */
    public List<MbUser> originalContacts = new ArrayList<>();
    /**
     * Backs memberAdapter, so it is only changed in place with clear and addAll; the adapter keeps
     * this same reference.
     */
    ArrayList<MbUser> displayedUsers = new ArrayList<>();
    /**
     * Contact ids of checked rows. After each row tap it is replaced by the adapter's checkedIds,
     * and it is saved across recreation as one comma-joined string.
     */
    public ArrayList<String> selectedPhoneNumbers = new ArrayList<>();
    private ChatClient contactApi = null;
    /**
     * Set by prepareInviteList when any chosen number is blocked; doInvite2 then warns or asks for
     * confirmation before continuing.
     */
    boolean hasBlockedUser = false;
    private Handler mainHandler = new Handler();
    private AlertDialog alertDialog;
    /**
     * Rebuilt from the typed number and the checked rows on every click; it is the list passed to
     * createRoom, createGroupRoom, setUserIds and blockUsers.
     */
    private ArrayList<String> inviteList = new ArrayList<>();
    /**
     * Cleared when, in block mode, the typed number matches the user's own phone; while false, the
     * action button only shows the invalid-number popup.
     */
    private boolean shouldContinueBlock = true;

    private TitleWithStartButton titleView;
    private CheckBox selectMemberCheckBox;
    private ChatDialogs confirmDialog;
    private User currentUser;
    private boolean isScrolling;
    private ArrayList<String> otherUserIds;
    private String userPhoneNumber;
    private String roomId;
    private ProgressDialog progressDialog;
    /**
     * Recorded in onPause; when true, the next updateContacts2 call skips one reload and resets
     * the flag.
     */
    private boolean wasScreenOff = false;
    /**
     * True while the last search text was non-empty; updateContacts2 then re-runs the search
     * instead of loading all contacts.
     */
    private boolean isSearch = false;
    /**
     * Acts as a simple busy flag between the search task and the clear-text thread, so only one of
     * them fills displayedUsers at a time.
     */
    private boolean isSearching = false;
    private boolean isResumed = false;
    /**
     * Starts true and is cleared only when checkValidNumbers2 reports that at least one number
     * exists; canProceed reads it.
     */
    private boolean isAllNumberInvalid = true;
    private boolean isBlockFailed = false;

    /**
     * Posted from block callbacks so the list refresh runs on the main thread; it guards against
     * the adapter not yet existing.
     */
    private Runnable refreshAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }
            memberListView.invalidateViews();
        }
    };
    private boolean isNoNumberSelected = false;
    private Handler timeoutHandler = new Handler();
    /**
     * Safety net for blockUsers: fires 15000 ms after the progress is shown and dismisses it if
     * the block replies have not all arrived.
     */
    private Runnable dismissProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressDialog.dismiss();
            timeoutHandler.removeCallbacks(dismissProgressRunnable);
        }
    };

    /**
     * Does nothing unless the activity is resumed and the context is non-null. It posts to the
     * main thread, dismisses any progress, and keeps at most one alert open: a call made while
     * alertDialog is showing is dropped rather than queued.
     */
    private void showAlert(final Context context, final String message, final String title, final String callBackBtnText) {
        if (!isActive() || context == null) {
            return;
        }
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (alertDialog != null && alertDialog.isShowing()) {
                    return;
                }

                // The alert cannot be dismissed by back or an outside tap; only its positive
                // button closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(callBackBtnText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Maps a room-creation failure code to a message: 200 selects popup 5025, 151 selects 5026,
     * and any other code, including 0, falls back to 5024.
     */
    private void showErrorPopup(final int errorCode) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                int errorRes = ChatStrings.anl_chat_popup_5024;
                if (errorCode == 200) {
                    errorRes = ChatStrings.anl_chat_popup_5025;
                } else if (errorCode == 151) {
                    errorRes = ChatStrings.anl_chat_popup_5026;
                }
                showAlert(MemberListActivity.this, getText(errorRes).toString(), "",
                        getText(ChatStrings.ok).toString());
            }
        });
    }

    private void showInvalidNumberPopup() {
        showAlert(this, getString(ChatStrings.anl_chat_popup_5200), "", getString(ChatStrings.ok));
    }

    /**
     * Used when the typed number equals the user's own phone. The message depends on whether rows
     * are also checked: with 0 checked it logs and shows 5204, otherwise 5205.
     */
    private void showNoMemberError() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errorRes;
                if (selectedPhoneNumbers.size() == 0) {
                    Utilities.logInfo(TAG, "[5204]" + getString(ChatStrings.anl_chat_error_5204));
                    errorRes = ChatStrings.anl_chat_popup_5204;
                } else {
                    Utilities.logInfo(TAG, "[5205]" + getString(ChatStrings.anl_chat_error_5205));
                    errorRes = ChatStrings.anl_chat_popup_5205;
                }
                showAlert(MemberListActivity.this, getString(errorRes), "",
                        getString(ChatStrings.ok));
            }
        });
    }

    /**
     * Sends one ChatPreferences.blockUser request per number and counts every reply, OK or NG, in
     * isContactDeleted. When the count reaches total, the result is settled: if no reply failed,
     * the activity finishes and the block list opens; otherwise the list is filtered again and
     * popup 5041 is shown. For example, with 3 numbers, replies OK, NG, OK set isBlockFailed on
     * the second reply, so the third reply takes the failure branch.
     */
    private void blockUsers(ArrayList<String> listUsersBlocked) {
        progressDialog.show();
        isBlockFailed = false;
        // Shown before any request is sent, so the timer covers the whole batch.
        timeoutHandler.postDelayed(dismissProgressRunnable, 15000);
        if (listUsersBlocked != null && listUsersBlocked.size() > 0) {
            final int total = listUsersBlocked.size();
            final ArrayList<Integer> isContactDeleted = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                final String phoneToBlock = listUsersBlocked.get(i);
                Utilities.logInfo(TAG, "startBlockUsers() : User to block " + phoneToBlock);
                ChatPreferences.blockUser(phoneToBlock, new BlockCallback() {
                    @Override
                    public void onOK() {
                        Utilities.logInfo(TAG, "startBlockUsers() CallBack.onOK() : block User CallBack.onOK :" + phoneToBlock);
                        isContactDeleted.add(1);
                        // Each number that was blocked leaves the selection, so after a partial
                        // failure only the numbers still pending stay checked.
                        selectedPhoneNumbers.remove(phoneToBlock);
                        if (isContactDeleted.size() == total) {
                            timeoutHandler.removeCallbacks(dismissProgressRunnable);
                            progressDialog.dismiss();
                            if (!isBlockFailed) {
                                finish();
                                // Opens the block list only when no instance of it exists, so a
                                // second copy is not stacked on top of the first.
                                if (ChatBlockListActivity.getInstance() == null) {
                                    Intent newIntent = new Intent(MemberListActivity.this,
                                            ChatBlockListActivity.class);
                                    startActivity(newIntent);
                                }
                            } else {
                                // In block mode filterByRoomUsers drops every blocked id, so
                                // numbers that did get blocked vanish from the list even though
                                // the batch as a whole failed.
                                filterByRoomUsers(displayedUsers);
                                mainHandler.post(refreshAdapterRunnable);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilities.showAlertDialog(MemberListActivity.this, getString(ChatStrings.anl_chat_popup_5041));
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onNG(int errorCode) {
                        // A failure still counts toward total; without this, a batch with any
                        // failed reply would never reach the completion check.
                        isContactDeleted.add(1);
                        isBlockFailed = true;
                        if (isContactDeleted.size() == total) {
                            filterByRoomUsers(displayedUsers);
                            mainHandler.post(refreshAdapterRunnable);
                            timeoutHandler.removeCallbacks(dismissProgressRunnable);
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utilities.showAlertDialog(MemberListActivity.this, getString(ChatStrings.anl_chat_popup_5041));
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the action type for whichever screen reads ChatActionHolder next, optionally opens
     * ChatDetailActivity, and then always finishes this screen.
     */
    private void finishWithRoomAction(int actionType, boolean openDetail) {
        ChatActionHolder.getInstance().setActionType(actionType);
        if (openDetail) {
            Utilities.logInfo(TAG, "startChatConversationActivity()");
            startActivity(new Intent(this, ChatDetailActivity.class));
        }
        finish();
    }

    /**
     * Creates the adapter only if none exists yet, then re-links checkedIds to
     * selectedPhoneNumbers so ticks survive a list refill. It runs on the main thread because it
     * can be called from search callbacks.
     */
    private void updateAdapter2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.logInfo(TAG, "updateAdapter() : list check size:" + selectedPhoneNumbers.size());
                if (memberAdapter == null) {
                    memberAdapter = new MemberListAdapter(MemberListActivity.this, displayedUsers);
                    memberListView.setAdapter(memberAdapter);
                }
                memberAdapter.checkedIds = selectedPhoneNumbers;
                memberAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reloads the visible list. With no active search it starts LoadContactsTask; during a search
     * it re-runs the query on phoneNumberEditText's text, drops excluded users, and refreshes the
     * adapter.
     */
    private void updateContacts2() {
        // The screen turning off and on calls onPause and onResume, so this skips exactly one
        // reload after that cycle.
        if (wasScreenOff) {
            wasScreenOff = false;
            return;
        }

        Utilities.logInfo(TAG, "updateContacts()");
        if (!isSearch) {
            new LoadContactsTask(this, displayedUsers, memberAdapter, memberListView).execute();
        } else {

            displayedUsers.clear();
            // This query runs on the calling thread; when reached through updateContactsRunnable
            // that is the main thread.
            ArrayList<MbUser> filteredUsers = (ArrayList<MbUser>) MbUser.listFromCursor(contactApi.searchContacts(phoneNumberEditText.getText()
                    .toString()), false, null);
            displayedUsers.addAll(filteredUsers);
            filterByRoomUsers(displayedUsers);
            memberAdapter.checkedIds = selectedPhoneNumbers;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    memberAdapter.notifyDataSetChanged();
                    memberListView.invalidateViews();
                }
            });
        }
    }

    /**
     * In block mode, flags the input when it equals the user's own phone after fixIntPrefix
     * normalises it; any other input re-allows blocking.
     */
    private void validateSearchInput(String input) {
        boolean shouldBlock = true;
        if (Utilities.isSamePhoneNumber(input, Utilities.fixIntPrefix(currentUser.phone))) {
            showInvalidNumberPopup();
            shouldBlock = false;
        }
        shouldContinueBlock = shouldBlock;
    }

    /**
     * Counts the people the room would hold. Type 0 counts only inviteList; type 2 adds
     * otherUserIds, the members already in the room; any other type leaves total at 0, so it never
     * trips. Anything above 19 is rejected: for example, 3 invitees plus 17 existing members gives
     * 20, which shows popup 5202 and returns true so the caller stops.
     */
    private boolean checkMaxParticipants(ChatActionHolder actionHolder) {
        Utilities.logInfo(TAG, "checkMaxParticipantInRoom() : list invite: " + inviteList.size());
        int total = 0;
        if (inviteList.size() > 0) {
            if (actionHolder.getActionType() == 0) {
                total = inviteList.size();
            } else if (actionHolder.getActionType() == 2) {
                Utilities.logDebug(TAG, "checkMaxParticipantInRoom() : roomId invite: " + roomId);
                ChatPreferences.getRoom(roomId);
                total = inviteList.size() + 0;
                if (otherUserIds != null) {
                    Utilities.logInfo(TAG, "checkMaxParticipantInRoom() : list participant in room: " + otherUserIds.size());
                    total += otherUserIds.size();
                }
            }
        }

        // It may run on the click worker thread, so the dialog itself is built through
        // runOnUiThread.
        if (total > 19) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MessageDialog messageDialog = new MessageDialog(MemberListActivity.this, getText(
                            ChatStrings.anl_chat_popup_5202).toString(), "",
                            getText(ChatStrings.cancel).toString());
                    messageDialog.show();
                    messageDialog.setCancelable(true);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Checks numbers one at a time from the head of the list. The first number the server knows
     * calls onValid and ends the check; an unknown number is removed and the rest are checked by
     * recursion. Example: [a, b] with a unknown and b known recurses on [b] and then calls
     * onValid. If none is known, the progress is dismissed and canProceed decides; a server error
     * calls onError with its code.
     */
    private void checkValidNumbers2(List<String> listUsers, final ValidationCallback callback) {
        if (listUsers == null || listUsers.size() == 0) {
            if (callback != null) {
                callback.onError(0);
            }
        }
        // A copy, so that removing checked heads never alters the caller's inviteList.
        final List<String> listMutable = new ArrayList<>(listUsers);
        synchronized (listMutable) {

            ChatPreferences.checkTelnoExists(listMutable.get(0), new CheckTelnoCallback() {

                @Override
                public void onOK(boolean isExist) {

                    if (isExist) {
                        callback.onValid();
                    } else {
                        // More numbers remain, so recurse on the shortened copy instead of giving
                        // up.
                        if (listMutable.size() > 1) {
                            listMutable.remove(0);
                            checkValidNumbers2(listMutable, callback);
                        } else {
                            Utilities.logInfo(TAG, "checkValidNumbers() : onOK() : Telno is exist: " + isExist);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // Reached with isAllNumberInvalid still true, so for non-block
                                    // actions canProceed shows popup 5053 or 5054 instead of
                                    // continuing.
                                    if (canProceed()) {
                                        doInvite2();
                                    }
                                }
                            });
                        }
                    }

                }

                @Override
                public void onNG(int errorCode) {

                    callback.onError(errorCode);
                }
            });
        }
    }


    /**
     * Adds the blocked-user check before inviting. Outside block mode, if any invitee is blocked,
     * creating a room with exactly one person shows popup 5040 and stops; other cases ask for
     * confirmation and continue only on the positive button. With no blocked invitee, or in block
     * mode, it goes straight on.
     */
    private void doInvite2() {
        ChatActionHolder actionHolder = ChatActionHolder.getInstance();
        Utilities.logInfo(TAG, "doInvite() : list members has user blocked: " + hasBlockedUser);
        if (actionHolder.getActionType() != 3 && hasBlockedUser) {
            if (inviteList.size() == 1 && actionHolder.getActionType() == 0) {
                showAlert(this, getText(ChatStrings.anl_chat_popup_5040).toString(), "", getText(ChatStrings.ok).toString());
            } else {
                confirmDialog = new ChatDialogs(this, "",
                        getText(ChatStrings.contain_user_block_want_start_messager).toString(),
                        getText(ChatStrings.bt_start).toString(), getText(ChatStrings.cancel)
                        .toString(), new ConfirmCallback() {

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onPositive() {
                        doInviteOrCreateRoom2();
                    }
                });
                confirmDialog.show();
                confirmDialog.setCancelable(true);
            }
        } else {
            doInviteOrCreateRoom2();
        }
    }

    /**
     * Hands inviteList to ChatActionHolder, then acts on the type. Type 2 finishes without opening
     * the chat, leaving the caller to read the ids. Type 0 with one person calls createRoom, and
     * with more calls createGroupRoom; each path has a 10000 ms timer that only dismisses the
     * progress. Other types stop after storing the ids.
     */
    private void doInviteOrCreateRoom2() {
        final ChatActionHolder actionHolder = ChatActionHolder.getInstance();
        actionHolder.setUserIds(inviteList);
        final int actionType = ChatActionHolder.getInstance().getActionType();
        if (actionType == 2) {
            Utilities.logInfo(TAG, "doInviteOrCreateRoom() : Action invite");
            finishWithRoomAction(actionType, false);
        } else if (actionType == 0) {
            Utilities.logInfo(TAG, "doInviteOrCreateRoom() : Action create room");
            final Runnable runnableForTimeOut = new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    Utilities.logInfo(TAG, "doInviteOrCreateRoom() : create room error :time out");
                }
            };
            if (inviteList.size() == 1) {
                mainHandler.postDelayed(runnableForTimeOut, 10000);
                progressDialog.show();
                // The one-to-one request takes the number with hyphens removed, and the same
                // string is then marked as chatted.
                final String otherPhoneFor1On1 = inviteList.get(0).replace("-", "");
                ChatPreferences.createRoom(otherPhoneFor1On1, new CreateRoomCallback() {


                    @Override
                    public void onSuccess(String roomId, boolean isExist) {

                        // onRoomCreated cancels the timeout, so it must not fire after success.
                        onRoomCreated(roomId, runnableForTimeOut);
                        ChatClientFactory.getInstance().setChatted(otherPhoneFor1On1, true);
                    }

                    @Override
                    public void onError(int errorCode) {
                        progressDialog.dismiss();
                        Utilities.logInfo(TAG,
                                "doInviteOrCreateRoom() CallBack.onNG() : create new room 1:1 fail: onNG with errorcode: " + errorCode);
                        showErrorPopup(errorCode);
                        // The error popup is already shown, so the pending timeout is cancelled to
                        // stop a second dismiss.
                        mainHandler.removeCallbacks(runnableForTimeOut);
                    }
                });
            } else if (inviteList.size() > 1) {
                mainHandler.postDelayed(runnableForTimeOut, 10000);
                progressDialog.show();
                final int total = inviteList.size();

                ChatPreferences.createGroupRoom(inviteList, new CreateGroupRoomCallback() {


                    @Override
                    public void onOK(String roomId, List<String> listInviteSuccess, List<Boolean> error180) {
                        Utilities.logInfo(TAG, "doInviteOrCreateRoom() CallBack.onOK() : create new room ok.");
                        Utilities.logInfo(TAG, "doInviteOrCreateRoom() CallBack.onOK() : list invite: " + total + ", list success: "
                                + listInviteSuccess.size());
                        // The room is refreshed before the holder is updated and the detail screen
                        // opens.
                        ChatPreferences.refreshRoom(roomId, null, false);
                        // A partial success still opens the room, with inviteFailed set: for
                        // example, 4 invited and 3 in listInviteSuccess gives true.
                        if (total != listInviteSuccess.size()) {
                            ChatActionHolder.getInstance().setInviteFailed(true);
                        } else {
                            ChatActionHolder.getInstance().setInviteFailed(false);
                        }
                        onRoomCreated(roomId, runnableForTimeOut);
                        Utilities.updateListChatted(listInviteSuccess, inviteList);
                    }

                    @Override
                    public void onNG(int errorCode) {
                        progressDialog.dismiss();
                        Utilities.logInfo(TAG,
                                "doInviteOrCreateRoom()  onNG() : create new room 1:n fail: onNG with errorcode: " + errorCode);
                        showErrorPopup(errorCode);
                        mainHandler.removeCallbacks(runnableForTimeOut);
                    }
                });
            }
        }
    }

    /**
     * Removes every hyphen, so "12-34" becomes "1234"; any other separators are kept.
     */
    private String stripHyphens(String phone) {
        return phone.replace("-", "");
    }

    /**
     * Builds the same exclusion ids as filterByRoomUsers, but maps them through
     * ChatPreferences.getPhoneIds and removes contacts by rowId. It changes the given list in
     * place and returns that same list.
     */
    private ArrayList<MbUser> filterByPhoneIds(ArrayList<MbUser> listFreeContact) {
        List<String> listRemoveUser = new ArrayList<>();
        String currentUserId = ChatPreferences.getCurrentUser().getContactId();
        if (currentUserId != null && currentUserId.length() > 0) {
            listRemoveUser.add(currentUserId);
        }
        if (ChatActionHolder.getInstance().getActionType() == 2) {
            if (otherUserIds != null) {
                listRemoveUser.addAll(otherUserIds);
            }
        } else if (ChatActionHolder.getInstance().getActionType() == 3) {
            List<String> list = ChatPreferences.getBlockedUserIds();
            listRemoveUser.addAll(list);
        }
        List<Long> realUserPhoneIds = ChatPreferences.getPhoneIds(listRemoveUser);
        return filterByPhoneIdList(listFreeContact, realUserPhoneIds);
    }

    /**
     * Removes, in place, every contact whose contactId appears in listUserOnRoom, and returns the
     * same list. A null listUserOnRoom leaves it untouched, and the cost is contacts times ids.
     */
    private ArrayList<MbUser> filterByUserIds(ArrayList<MbUser> listFreeContact, List<String> listUserOnRoom) {
        if (listUserOnRoom != null) {
            Utilities.logInfo(TAG, "filterUserById() : size list on room: " + listUserOnRoom.size());
            List<MbUser> temp = new ArrayList<>();
            for (MbUser user : listFreeContact) {
                for (String roomUserId : listUserOnRoom) {
                    // A null entry ends the scan for this contact, so ids after the first null in
                    // the list are never compared.
                    if (roomUserId == null) {
                        break;
                    }
                    if (user.getContactId().equals(roomUserId)) {
                        temp.add(user);
                        break;
                    }
                }
            }
            // Matches are collected first and removed afterwards, because removing while iterating
            // with for-each would throw ConcurrentModificationException.
            listFreeContact.removeAll(temp);
        }
        return listFreeContact;
    }

    /**
     * Same in-place removal as filterByUserIds, but matches MbUser.rowId against phone row ids.
     */
    private ArrayList<MbUser> filterByPhoneIdList(ArrayList<MbUser> listFreeContact, List<Long> listUserOnRoom) {
        if (listUserOnRoom != null) {
            Utilities.logInfo(TAG, "filterUserByPhoneId() : list on room: " + listUserOnRoom.size());
            List<MbUser> temp = new ArrayList<>();
            for (MbUser user : listFreeContact) {
                for (long roomUserId : listUserOnRoom) {
                    if (user.rowId == roomUserId) {
                        temp.add(user);
                        break;
                    }
                }
            }
            listFreeContact.removeAll(temp);
        }
        return listFreeContact;
    }

    public static MemberListActivity getInstance() {
        return instance;
    }

    /**
     * Rebuilds inviteList from scratch and resets its flags. The typed number is used only when
     * the checkbox is ticked; then the checked rows are merged in without duplicates. An empty
     * result or block mode stops here. Otherwise the participant limit is checked, a single typed
     * number with non-digit characters is rejected locally, and the rest goes to
     * checkValidNumbers2.
     */
    private void prepareInviteList() {
        inviteList.clear();
        hasBlockedUser = false;
        isAllNumberInvalid = true;
        isNoNumberSelected = true;

        boolean hasMobileInvalid = false;
        if (selectMemberCheckBox.isChecked()) {
            // The typed number comes from searchEditText with hyphens stripped, and it is compared
            // with the user's phone after fixIntPrefix normalisation.
            String phoneFromInput = stripHyphens(searchEditText.getText().toString());
            if (Utilities.isSamePhoneNumber(phoneFromInput, Utilities.fixIntPrefix(currentUser.phone))) {
                showNoMemberError();
                return;
            } else if (phoneFromInput != null) {
                // Only the contact id derived from the number is kept; both the blocked check and
                // inviteList use that id.
                MbUser user = new MbUser(phoneFromInput);
                if (ChatPreferences.isBlocked(user.getContactId())) {
                    hasBlockedUser = true;
                }
                inviteList.add(user.getContactId());
                if (!isDigitsOnly(phoneFromInput)) {
                    hasMobileInvalid = true;
                }
            }
        }

        if (selectedPhoneNumbers.size() > 0) {
            for (String user : selectedPhoneNumbers) {

                if (inviteList.size() > 0) {
                    // add only numbers not yet in the list
                    if (!inviteList.contains(user)) {
                        inviteList.add(user);
                    }
                } else {
                    inviteList.add(user);
                }
                // Once one blocked invitee is found, no further lookups are made.
                if (!hasBlockedUser) {
                    if (ChatPreferences.isBlocked(user)) {
                        hasBlockedUser = true;
                    }
                }
            }
        }

        Utilities.logInfo(TAG, "getListForInviteOrCreatRoom() : list for invite: " + inviteList.size());
        if (inviteList.size() == 0) {
            return;
        }

        // In block mode the caller runs its own limit check and confirm dialog on inviteList, so
        // validation and the room path are skipped.
        if (ChatActionHolder.getInstance().getActionType() == 3) {
            // block user
            progressDialog.dismiss();
            return;
        }

        if (checkMaxParticipants(ChatActionHolder.getInstance())) {
            return;
        }


        // The local rejection applies only when the typed number is the sole invitee; with checked
        // rows as well, the whole list goes to the server check.
        if (hasMobileInvalid && inviteList.size() == 1) {
            showAlert(this, getString(ChatStrings.anl_chat_popup_5201), "", getString(ChatStrings.ok));
        } else {
            checkValidNumbers2(inviteList, new ValidationCallback() {

                @Override
                public void onError(final int errorCode) {
                    Utilities.logInfo(TAG, "getListForInviteOrCreatRoom() : checkValidNumbers() : CallBack.ONG()");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Validation errors use their own set of messages: 200 selects 5021,
                            // 151 selects 5022, and any other code selects 5020.
                            int errorRes = ChatStrings.anl_chat_popup_5020;
                            if (errorCode == 200) {
                                errorRes = ChatStrings.anl_chat_popup_5021;
                            } else if (errorCode == 151) {
                                errorRes = ChatStrings.anl_chat_popup_5022;
                            }
                            showAlert(MemberListActivity.this, getString(errorRes),
                                    "", getString(ChatStrings.ok));
                        }
                    });
                }

                @Override
                public void onValid() {
                    // Set before posting to the main thread, so canProceed sees it when the
                    // runnable runs.
                    isAllNumberInvalid = false;
                    Utilities.logInfo(TAG, "getListForInviteOrCreatRoom() : checkValidNumbers() : CallBack.OK()");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (canProceed()) {
                                doInvite2();
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Saves the new room id, cancels the timeout, and finishes with action type 1, opening
     * ChatDetailActivity.
     */
    private void onRoomCreated(String roomId, Runnable runnableForTimeOut) {
        ChatActionHolder.getInstance().setRoomId(roomId);
        progressDialog.dismiss();
        mainHandler.removeCallbacks(runnableForTimeOut);
        finishWithRoomAction(1, true);
    }

    /**
     * Hides the soft keyboard and drops focus; the search box's focus listener then refreshes the
     * list.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
        }
    }

    /**
     * Needs the launching Intent to carry extras, because getExtras returns null when there are
     * none and the calls on it would then throw. Saved state restores the selected numbers, the
     * invite list, the flags, the typed phone number and the action type, and writes the type back
     * into the shared ChatActionHolder.
     */
    private void restoreState(Bundle savedInstanceState) {
        contactApi = ChatClientFactory.getInstance();
        currentUser = ChatPreferences.getCurrentUser();
        roomId = getIntent().getExtras().getString("roomId");
        otherUserIds = getIntent().getExtras().getStringArrayList("otherUsers");

        if (savedInstanceState != null) {
            originalContacts = savedInstanceState.getParcelableArrayList("originalListFreeContact");
            String listTelno = savedInstanceState.getString("listTelno");
            if (!TextUtils.isEmpty(listTelno)) {
                // Lists are stored as comma-joined text, so "a,b" comes back as [a, b].
                selectedPhoneNumbers = new ArrayList<>(Arrays.asList(listTelno.split(",")));
            }
            listTelno = savedInstanceState.getString("listForInvite");
            if (!TextUtils.isEmpty(listTelno)) {
                inviteList = new ArrayList<>(Arrays.asList(listTelno.split(",")));
            }
            shouldContinueBlock = savedInstanceState.getBoolean("mIsContinueBlock");
            isSearch = savedInstanceState.getBoolean("isSearch");
            isSearching = savedInstanceState.getBoolean("isSearching");
            isAllNumberInvalid = savedInstanceState.getBoolean("isAllNumberInvalid");
            userPhoneNumber = savedInstanceState.getString("phoneNumber");
            ChatActionHolder.getInstance().setActionType(savedInstanceState.getInt("actionType"));
        }
    }

    /**
     * Decides, after validation, whether to continue to doInvite2; in block mode it always allows.
     * With one invitee it stops with 5054 when no number was found to exist, or when
     * isNoNumberSelected is false. With more than one it stops with 5053 only when none exists.
     * Example: three invitees, one of them known, clears isAllNumberInvalid and returns true.
     */
    private boolean canProceed() {
        if (ChatActionHolder.getInstance().getActionType() != 3) {
            Utilities.logInfo(TAG, "isStop() : is all invalid number: " + isAllNumberInvalid + ", is050 :" + isNoNumberSelected);
            int errorId;
            if ((isAllNumberInvalid || !isNoNumberSelected) && inviteList.size() == 1) {
                errorId = ChatStrings.anl_chat_popup_5054;
            } else if (isAllNumberInvalid && inviteList.size() > 1) {
                errorId = ChatStrings.anl_chat_popup_5053;
            } else {
                return true;
            }
            showAlert(this, getText(errorId).toString(), "", getText(ChatStrings.ok).toString());
            return false;
        }
        return true;
    }

    private void initViews() {
        titleView = (TitleWithStartButton) findViewById(ChatIds.title);
        // The header text is set here, while updateActionButton chooses the right-hand button's
        // label.
        titleView.headerText.setText(getText(ChatStrings.header_member_list).toString());
        actionButton = titleView.rightButton;
        updateActionButton();
        selectMemberCheckBox = (CheckBox) findViewById(ChatIds.rd_select_member);
        phoneNumberEditText = (EditText) findViewById(ChatIds.etMobileNumber);
        searchEditText = (EditText) findViewById(ChatIds.et_search_member);
        notFoundLayout = (LinearLayout) findViewById(ChatIds.ll_notfound);
        memberListView = (ListView) findViewById(ChatIds.lvMembers);
        selectMemberCheckBox.setChecked(false);
        // Enabled only when a typed number was restored from saved state; the search text watcher
        // later enables or disables it as the text changes.
        selectMemberCheckBox.setEnabled(userPhoneNumber != null && !userPhoneNumber.equals(""));
        memberAdapter = new MemberListAdapter(this, displayedUsers);
        memberListView.setAdapter(memberAdapter);
        memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // isScrolling is true only during a fling; when scrolling settles or the user
                // drags, the list is redrawn.
                if (scrollState == SCROLL_STATE_FLING) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                    memberAdapter.notifyDataSetChanged();
                    memberListView.invalidateViews();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Labels the button by action type: 0 gets bt_start, 2 gets bt_invite and 3 gets bt_block. Any
     * other type leaves the text as it was.
     */
    private void updateActionButton() {
        int actionType = ChatActionHolder.getInstance().getActionType();
        switch (actionType) {
            case 0:
                actionButton.setText(getResources().getString(ChatStrings.bt_start));
                break;
            case 2:
                actionButton.setText(getResources().getString(ChatStrings.bt_invite));
                break;
            case 3:
                actionButton.setText(getResources().getString(ChatStrings.bt_block));
                break;
        }
    }

    /**
     * Called on every onResume, which replaces the previous listener. A row tap toggles that row's
     * checkbox, lets the adapter update its checkedIds, and adopts that list as
     * selectedPhoneNumbers. It also clears inviteList and hasBlockedUser so the next click
     * rebuilds them.
     */
    private void setupListClick() {
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MemberListAdapter.ViewHolder viewHolder = (MemberListAdapter.ViewHolder) view.getTag();
                inviteList.clear();
                hasBlockedUser = false;
                CheckBox cb = viewHolder.checkBox;
                cb.setChecked(!cb.isChecked());
                memberAdapter.updateChecked(cb, displayedUsers);
                selectedPhoneNumbers = memberAdapter.checkedIds;
                // Reapplies the first visible row and its pixel offset so notifyDataSetChanged
                // does not make the list jump.
                int i = memberListView.getFirstVisiblePosition();
                View v = memberListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                memberListView.setSelectionFromTop(i, top);
                memberAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows popup 5010 only when ChatPermissions reports the permission as denied; it is called
     * from onResume for types 0 and 2.
     */
    private void showPermissionError() {
        if (ChatPermissions.isDenied(this)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showAlert(MemberListActivity.this, getString(ChatStrings.anl_chat_popup_5010),
                            "", getString(ChatStrings.ok));
                }
            });
        }
    }

    /**
     * The click checks run in order: no network shows 5207; block mode with shouldContinueBlock
     * false shows 5200; nothing ticked and no row checked does nothing. Otherwise the progress
     * shows (not in block mode), the keyboard hides, and a worker thread does the rest, since
     * prepareInviteList and the filters can call the server.
     */
    private void setupActionButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utilities.isNetworkAvailable(MemberListActivity.this)) {
                    Utilities.logInfo(TAG, "[5207]" + getString(ChatStrings.anl_chat_error_5207));
                    showAlert(MemberListActivity.this, getString(ChatStrings.anl_chat_popup_5207), "", getString(ChatStrings.ok));
                    return;
                }

                if (ChatActionHolder.getInstance().getActionType() == 3) {
                    if (!shouldContinueBlock) {
                        showInvalidNumberPopup();
                        return;
                    }
                }
                if (!selectMemberCheckBox.isChecked() && selectedPhoneNumbers.size() == 0) {
                    return;
                }
                if (!progressDialog.isShowing() && ChatActionHolder.getInstance().getActionType() != 3) {
                    progressDialog.show();
                }
                hideKeyboard();
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        final ChatActionHolder actionHolder = ChatActionHolder.getInstance();
                        // This runs before prepareInviteList rebuilds the list, so it checks the
                        // invite list left over from the previous click.
                        if (checkMaxParticipants(actionHolder)) {
                            return;
                        }
                        if (actionHolder.getActionType() != 3) {
                            prepareInviteList();
                        }
                        // Block path: inviteList is rebuilt, then more than 20 numbers shows 5203.
                        // With 1 to 20, the dialog is shown on the main thread: if the typed
                        // number is already blocked, 5208 is shown; otherwise a confirm dialog
                        // opens and its positive button calls blockUsers.
                        if (ChatActionHolder.getInstance().getActionType() == 3) {
                            Runnable runnableForBlock;
                            prepareInviteList();
                            // 20 numbers are accepted and 21 are rejected.
                            if (inviteList.size() > 20) {
                                runnableForBlock = new Runnable() {

                                    @Override
                                    public void run() {
                                        showAlert(MemberListActivity.this,
                                                getText(ChatStrings.anl_chat_popup_5203).toString(),
                                                "", getText(ChatStrings.ok)
                                                        .toString());
                                    }
                                };
                                runOnUiThread(runnableForBlock);
                            } else if (inviteList.size() > 0) {

                                runnableForBlock = new Runnable() {

                                    @Override
                                    public void run() {
                                        boolean isBlock = false;
                                        if (selectMemberCheckBox.isChecked()) {
                                            String phoneFromInput = stripHyphens(searchEditText.getText().toString());

                                            if (phoneFromInput != null) {
                                                String idUserFromInput = new MbUser(phoneFromInput).getContactId();
                                                isBlock = ChatPreferences.isBlocked(idUserFromInput);
                                            }
                                        }
                                        if (isBlock) {
                                            showAlert(MemberListActivity.this,
                                                    getText(ChatStrings.anl_chat_popup_5208).toString(),
                                                    "",
                                                    getText(ChatStrings.ok).toString());
                                        } else {
                                            // The button stays disabled until the dialog is
                                            // confirmed, cancelled or dismissed, so a second tap
                                            // cannot open another dialog or start a second batch.
                                            actionButton.setEnabled(false);
                                            confirmDialog = new ChatDialogs(MemberListActivity.this, "",
                                                    getString(ChatStrings.block_would_u_like), getString(ChatStrings.block_in_dialog),
                                                    getString(ChatStrings.cancel),
                                                    new ConfirmCallback() {
                                                        @Override
                                                        public void onNegative() {
                                                            actionButton.setEnabled(true);
                                                        }

                                                        @Override
                                                        public void onPositive() {
                                                            actionButton.setEnabled(true);
                                                            blockUsers(inviteList);
                                                        }
                                                    });

                                            confirmDialog.show();
                                            confirmDialog.setCancelable(true);
                                            // Cancelling by back or an outside tap calls neither
                                            // ConfirmCallback method, so the button is re-enabled
                                            // here as well.
                                            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    actionButton.setEnabled(true);
                                                }
                                            });
                                        }
                                    }
                                };
                                runOnUiThread(runnableForBlock);
                            }
                        }
                    }
                }, inviteThreadName.nextName()).start();
            }

        });
    }

    /**
     * Wires the typed-number box, the checkbox that uses it, and a refresh on focus change. Most
     * of the shouldContinueBlock handling applies only in block mode; in other modes, text changes
     * only toggle the checkbox's enabled state.
     */
    private void setupInputListeners() {
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                Utilities.logInfo(TAG, "afterTextChanged(): phone number input: " + text);
                // True for any non-empty text.
                if (!text.equals("") || text.length() > 0) {
                    selectMemberCheckBox.setEnabled(true);
                    if (ChatActionHolder.getInstance().getActionType() != 3) {
                        return;
                    }
                    // In block mode with the box ticked, every edit re-checks the input against
                    // the user's own number.
                    if (selectMemberCheckBox.isChecked()) {
                        validateSearchInput(text);
                        return;
                    }
                } else {
                    // Clearing the text also unticks the checkbox, so an empty typed number is
                    // never used.
                    selectMemberCheckBox.setChecked(false);
                    selectMemberCheckBox.setEnabled(false);
                }
                // Reached in block mode with the box unticked, or when the text is empty; either
                // way blocking is allowed again.
                shouldContinueBlock = true;
            }
        });
        selectMemberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking validates the current text at once; unticking allows blocking again,
                // since the typed number will no longer be used.
                if (ChatActionHolder.getInstance().getActionType() == 3) {
                    if (isChecked) {
                        String phoneFromInput = searchEditText.getText().toString();
                        validateSearchInput(phoneFromInput);
                    } else {
                        shouldContinueBlock = true;
                    }
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Redraws the rows whenever the box gains or loses focus.
                memberAdapter.notifyDataSetChanged();
                memberListView.invalidateViews();
            }
        });
    }

    /**
     * Runs the contact search as the user types in phoneNumberEditText. Non-empty text posts
     * searchRunnable, which either retries every 1000 ms while a search is running or starts an
     * AsyncTask that queries, filters and displays the results. Empty or blank text instead starts
     * a thread that waits for any running search and then restores originalContacts.
     */
    private void setupSearch() {

        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            // Holds the latest Editable; doInBackground reads it when it runs, so a retried search
            // uses the newest text rather than the text that first triggered it.
            Editable s = null;
            AsyncTask<Void, Void, ArrayList<MbUser>> searchTask = null;
            Runnable searchRunnable = new Runnable() {
                @Override
                public void run() {
                    // a search is still running: try again later
                    if (isSearching) {
                        // Removing before reposting keeps exactly one retry pending.
                        timeoutHandler.removeCallbacks(searchRunnable);
                        timeoutHandler.postDelayed(searchRunnable, 1000);
                    } else {
                        searchTask = new AsyncTask<Void, Void, ArrayList<MbUser>>() {

                            private boolean isCanceled = false;

                            @Override
                            protected ArrayList<MbUser> doInBackground(Void... params) {

                                ArrayList<MbUser> listFilter = new ArrayList<>();
                                // No text has arrived yet, so an empty result is returned and the
                                // not-found layout is shown.
                                if (s == null) {
                                    return listFilter;
                                }
                                String filterKey = s.toString();
                                Cursor cursor = null;

                                long startSearchTime = System.currentTimeMillis();
                                cursor = contactApi.searchContacts(filterKey);
                                long finishSearchTime = System.currentTimeMillis();
                                Utilities.logInfo(TAG, "searchMember() : Times search contacts of API = " + ((finishSearchTime - startSearchTime)));

                                try {
                                    if (cursor != null) {
                                        listFilter = (ArrayList<MbUser>) MbUser.listFromCursor(cursor, false, null);
                                    }

                                } catch (Exception e) {
                                    Utilities.logException(TAG, e.getMessage(), e);
                                } finally {
                                    // The cursor is closed even when converting it throws, after
                                    // which the list may be empty or partly built.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }

                                Utilities.logInfo(TAG, "searchMember() : list before filter size: " + listFilter.size());

                                // The filter removes entries from listFilter in place, so the
                                // returned value is not needed.
                                filterByPhoneIds(listFilter);
                                filterByRoomUsers((ArrayList<MbUser>) originalContacts);

                                Utilities.logInfo(TAG, "searchMember() : list after filter size: " + listFilter.size());
                                return listFilter;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<MbUser> result) {
                                // A cancelled task leaves displayedUsers and the busy flag as they
                                // are.
                                if (isCanceled) {
                                    return;
                                }
                                displayedUsers.clear();
                                displayedUsers.addAll(result);
                                // An empty result swaps the list for the not-found layout, and a
                                // non-empty result swaps them back.
                                if (displayedUsers.size() == 0) {
                                    notFoundLayout.setVisibility(View.VISIBLE);
                                    memberListView.setVisibility(View.GONE);
                                } else {
                                    notFoundLayout.setVisibility(View.GONE);
                                    memberListView.setVisibility(View.VISIBLE);
                                }

                                // This runs on the main thread, so updateAdapter2's runOnUiThread
                                // runs it at once, before the busy flag is cleared.
                                updateAdapter2();
                                isSearching = false;
                                super.onPostExecute(result);
                            }

                            @Override
                            protected void onPreExecute() {
                                // Set on the main thread before the background work starts, so
                                // searchRunnable and the clear-text thread see the search as
                                // running.
                                isSearching = true;
                                isSearch = true;
                                Utilities.logInfo(TAG, "searchMember() : list member selected size: " + selectedPhoneNumbers.size());
                                selectMemberCheckBox.setEnabled(true);
                                super.onPreExecute();
                            }

                            @Override
                            protected void onCancelled() {
                                this.isCanceled = true;
                                super.onCancelled();
                            }
                        };
                        searchTask.execute();
                    }
                }
            };

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke cancels any pending retry before deciding what to run.
                timeoutHandler.removeCallbacks(searchRunnable);
                this.s = s;
                String filterKey = s.toString();
                Utilities.logInfo(TAG, "afterTextChanged() : text to search is: " + filterKey);
                // Whitespace-only text counts as empty and shows the full list.
                if (filterKey.length() == 0 || filterKey.trim().equals("")) {
                    Thread thread = new Thread() {

                        @Override
                        public void run() {

                            isSearch = false;
                            // When paused, only the search mode is cleared and the list is left
                            // alone; updateContacts2 reloads it on resume.
                            if (!isResumed) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notFoundLayout.setVisibility(View.GONE);
                                    memberListView.setVisibility(View.VISIBLE);
                                }
                            });
                            // Polls every second until the running search ends, so its results
                            // cannot overwrite the restored list.
                            while (isSearching) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    Utilities.logException(TAG, e.getMessage(), e);
                                }
                            }
                            // Claims the busy flag before handing the restore to the main thread,
                            // where the flag is released once the adapter has been refreshed.
                            isSearching = true;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    displayedUsers.clear();
                                    displayedUsers.addAll(originalContacts);
                                    updateAdapter2();
                                    isSearching = false;
                                }
                            });
                            super.run();
                        }
                    };
                    thread.setName(searchThreadName.nextName());
                    thread.start();
                } else {
                    // Posting rather than running inline lets each keystroke cancel the previous
                    // pending search.
                    timeoutHandler.post(searchRunnable);
                }
            }
        });
    }

    /**
     * Marks the phonebook as dirty so the next poll shows the updating progress. A poll is posted
     * only while resumed; onResume posts one anyway.
     */
    @Override
    public void onChanged() {
        isUpdating.set(true);
        if (isResumed) {
            timeoutHandler.post(updateContactsRunnable);
        }
    }

    /**
     * Atomic because the phonebook worker thread clears it while the main-thread poll reads it.
     */
    private AtomicBoolean isUpdating = new AtomicBoolean(false);
    /**
     * Per activity instance, so the listeners are attached once and are not added again on each
     * resume.
     */
    private boolean listenersAttached = false;
    /**
     * Polls on the main thread until the phonebook is settled. While isUpdating is set or the
     * phonebook is changed or updating, it shows the "updating" progress and runs again after 1000
     * ms. Once all three are clear, it loads the contacts, attaches the button, search and input
     * listeners the first time only, and resets the progress text to "loading".
     */
    final Runnable updateContactsRunnable = new Runnable() {

        @Override
        public void run() {
            if (isUpdating.get() || ChatPreferences.isPhonebookChanged() || ChatPreferences.isPhonebookUpdating()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getResources().getString(ChatStrings.anl_wait_updating));
                    progressDialog.show();
                }

                // updatePhonebook runs on a worker thread so the main thread stays free;
                // isUpdating clears when it returns, but the loop keeps polling while
                // ChatPreferences still reports changed or updating.
                if (ChatPreferences.isPhonebookChanged()) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            ChatPreferences.updatePhonebook();
                            isUpdating.set(false);
                        }
                    } ,blockThreadName.nextName()).start();
                } else {
                    isUpdating.set(false);
                }
                // Reschedules itself every 1000 ms until all three conditions are clear.
                mainHandler.postDelayed(this, 1000);
            } else {
                updateContacts2();
                if (!listenersAttached) {
                    listenersAttached = true;
                    setupActionButton();
                    setupSearch();
                    setupInputListeners();
                }
                progressDialog.dismiss();
                // The message is reset after dismissing so that the next plain progress shows
                // "loading" rather than "updating".
                progressDialog.setMessage(getResources().getString(ChatStrings.anl_wait_loading));
            }
        }
    };

    /**
     * Result of checkValidNumbers2: onValid fires once, at the first number the server knows;
     * onError carries the server's code, or 0 when the list is empty.
     */
    interface ValidationCallback {
        void onValid();

        void onError(int errorCode);
    }

    /**
     * Removes, in place, the user's own contact id plus, for type 2, the room's existing members
     * or, for type 3, every blocked id; the list is then returned. For type 0 only the user's own
     * entry goes.
     */
    public ArrayList<MbUser> filterByRoomUsers(ArrayList<MbUser> listFreeContact) {
        List<String> listUsersToDelete = new ArrayList<>();
        String currentUserId = ChatPreferences.getCurrentUser().getContactId();
        if (currentUserId != null && currentUserId.length() > 0) {
            listUsersToDelete.add(currentUserId);
        }
        if (ChatActionHolder.getInstance().getActionType() == 2) {
            if (otherUserIds != null) {
                listUsersToDelete.addAll(otherUserIds);
            }
        } else if (ChatActionHolder.getInstance().getActionType() == 3) {
            List<String> list = ChatPreferences.getBlockedUserIds();
            listUsersToDelete.addAll(list);
        }

        return filterByUserIds(listFreeContact, listUsersToDelete);
    }

    /**
     * True only between onResume and onPause; showAlert uses it to drop alerts while the screen is
     * hidden.
     */
    public boolean isActive() {
        return isResumed;
    }

    /**
     * Marks that back was pressed. Type 0 reopens the contact list given by the chat client; types
     * 2 and 3 reset the shared action type to -1, so later screens do not act on it. The activity
     * then finishes as usual.
     */
    @Override
    public void onBackPressed() {
        ChatActionHolder.getInstance().setBackPressed(true);

        if (ChatActionHolder.getInstance().getActionType() == 0) {
            startActivity(contactApi.getContactListIntent());
        } else if (ChatActionHolder.getInstance().getActionType() == 2
                || ChatActionHolder.getInstance().getActionType() == 3) {
            ChatActionHolder.getInstance().setActionType(-1);
        }
        super.onBackPressed();
    }

    /**
     * restoreState must run before initViews, because initViews reads userPhoneNumber and the
     * restored action type. The progress dialog can only be cancelled in code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflaterHelper.from(this).inflate(ChatLayouts.activity_member_list));
        restoreState(savedInstanceState);
        initViews();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(ChatStrings.anl_wait_loading));

        // Rejects a whole inserted chunk if any of its characters is not a digit: returning ""
        // drops it and returning null keeps it. For example, pasting "12a" inserts nothing, and
        // typing "7" is kept.
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                String key;
                for (int i = start; i < end; i++) {
                    key = String.valueOf(source.charAt(i));
                    if (!isDigitsOnly(key)) {
                        Log.d(TAG, "invalid");
                        return "";
                    }
                }
                return null;
            }
        };
        searchEditText.setFilters(new InputFilter[]{filter});
    }

    /**
     * Returns false for null. Otherwise it must match digits 0 to 9 only, so "0123" passes and
     * "12-3" or full-width digits fail.
     */
    public boolean isDigitsOnly(CharSequence str) {

        if(str == null) {
            return false;
        }
        final Pattern DIGITS_PATTERN = Pattern.compile("[0123456789]*");
        return DIGITS_PATTERN.matcher(str).matches();
    }

    /**
     * Clears the adapter's list and selectedPhoneNumbers, which usually refer to the same list
     * after a tap, so no selection outlives this activity.
     */
    @Override
    protected void onDestroy() {
        ChatPreferences.unregisterActivity(this);
        if (memberAdapter != null) {
            memberAdapter.checkedIds.clear();
        }
        inviteList.clear();
        selectedPhoneNumbers.clear();
        super.onDestroy();
    }

    /**
     * Stops change callbacks and records whether the screen is off, so that updateContacts2 can
     * skip the reload after the screen comes back on.
     */
    @Override
    protected void onPause() {
        isResumed = false;
        ChatPreferences.removeChangeListener(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wasScreenOff = !powerManager.isScreenOn();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Each resume starts the phonebook poll, publishes this instance, checks the permission for
     * types 0 and 2, relabels the button, rebinds the row click, and registers with
     * ChatPreferences. The poll also runs updateContacts2, which skips once after a screen-off
     * pause.
     */
    @Override
    protected void onResume() {
        isResumed = true;
        mainHandler.post(updateContactsRunnable);
        instance = this;

        if (ChatActionHolder.getInstance().getActionType() == 2
                || ChatActionHolder.getInstance().getActionType() == 0) {
            showPermissionError();
        }
        updateActionButton();
        setupListClick();
        contactApi = ChatClientFactory.getInstance();
        ChatPreferences.addChangeListener(this);
        ChatPreferences.registerActivity(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        Log.e(TAG, "onSaveInstanceState " + selectedPhoneNumbers);
        // The cast assumes originalContacts is an ArrayList, which holds as long as every
        // assignment to it stores one.
        bundle.putParcelableArrayList("originalListFreeContact", (ArrayList<MbUser>) originalContacts);
        bundle.putParcelableArrayList("mListUsers", displayedUsers);
        bundle.putString("listTelno", TextUtils.join(",", selectedPhoneNumbers));
        bundle.putString("listForInvite", TextUtils.join(",", inviteList));
        bundle.putBoolean("mIsContinueBlock", shouldContinueBlock);
        bundle.putBoolean("isSearch", isSearch);
        bundle.putBoolean("isSearching", isSearching);
        bundle.putBoolean("isAllNumberInvalid", isAllNumberInvalid);
        bundle.putInt("actionType", ChatActionHolder.getInstance().getActionType());
        // The typed number is saved here and comes back as userPhoneNumber, which decides whether
        // the checkbox starts enabled.
        bundle.putString("phoneNumber", searchEditText.getText().toString());
        super.onSaveInstanceState(bundle);
    }

    /**
     * True only while the list is in a fling; it resets on any other scroll state.
     */
    public boolean isScrolling() {
        return isScrolling;
    }
}
