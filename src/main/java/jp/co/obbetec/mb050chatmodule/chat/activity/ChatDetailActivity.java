/*
 * Shows one chat room's messages, sends text and media into it, and manages room actions (invite,
 * block, delete, exit, group settings) from a toggleable action bar. onCreate builds the views and
 * registers the activity as a chat listener, and onResume runs the pending action stored in the
 * ChatActionHolder singleton and loads the room on a background thread. Callbacks from
 * ChatPreferences, MessageSender and OkHttp come in off the main thread and reach the UI by
 * posting to handler or calling runOnUiThread. Incoming messages are buffered in pendingMessages
 * until reloadWithPendingMessages has merged them once, and after that they go straight into the
 * list. Media sends run through a SendTask chain that counts down remainingSendCount.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.altaria.android.ims.chat.lib.base.ChatActivity;
import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.obbetec.mb050chatmodule.chat.controls.ChatActionHolder;
import jp.co.obbetec.mb050chatmodule.chat.controls.ChatDialogs;
import jp.co.obbetec.mb050chatmodule.chat.controls.ConfirmCallback;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatRoom;
import jp.co.obbetec.mb050chatmodule.chat.data.MediaCallInfo;
import jp.co.obbetec.mb050chatmodule.chat.data.MessageRecord;
import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;
import jp.co.obbetec.mb050chatmodule.chat.data.User;
import jp.co.obbetec.mb050chatmodule.chat.ui.ChatView;
import jp.co.obbetec.mb050chatmodule.chat.utils.AppConstants;
import jp.co.obbetec.mb050chatmodule.chat.utils.CallTask;
import jp.co.obbetec.mb050chatmodule.chat.utils.CallWrapper;
import jp.co.obbetec.mb050chatmodule.chat.utils.CustomApplication;
import jp.co.obbetec.mb050chatmodule.chat.utils.ErrorCodes;
import jp.co.obbetec.mb050chatmodule.chat.utils.ErrorFactory;
import jp.co.obbetec.mb050chatmodule.chat.utils.ThreadNamer;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

import org.json.JSONObject;

import sdk.chat.lib.core.model.ChatEvent;
import sdk.chat.lib.core.model.MessageItem;
import sdk.chat.lib.core.model.RoomData;
import sdk.chat.lib.core.model.RoomItem;
import sdk.chat.lib.core.model.callback.AddUsersCallback;
import sdk.chat.lib.core.model.callback.CreateRoomCallback;
import sdk.chat.lib.core.model.callback.GroupRoomCallback;
import sdk.chat.lib.core.model.callback.SimpleCallback;
import sdk.chat.lib.ui.ChatArrays;
import chat.module.lib.core.ChatDrawables;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import sdk.chat.lib.ui.chat.adapter.ChatMessageAdapter;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import sdk.chat.lib.ui.chat.engine.ChatSettings;
import chat.core.lib.base.settings.prefs.ChatServerSettings;
import sdk.chat.lib.ui.chat.engine.MediaSaver;
import sdk.chat.lib.ui.chat.engine.MessageSender;
import sdk.chat.lib.ui.chat.history.KnownRooms;
import sdk.chat.lib.ui.chat.listener.ChatEventListener;
import sdk.chat.lib.ui.chat.listener.ChatNotifications;
import sdk.chat.lib.ui.chat.listener.DeleteCallback;
import sdk.chat.lib.ui.chat.listener.MediaSaveCallback;
import sdk.chat.lib.ui.chat.listener.MessagesCallback;
import sdk.chat.lib.ui.chat.listener.NetworkListener;
import sdk.chat.lib.ui.chat.listener.RoomCallback;
import chatkit.sdk.base.view.impl.util.ViewUnbinder;
import chatkit.sdk.base.net.model.ChatError;
import sdk.chat.lib.ui.util.media.ProgressHelper;
import sdk.chat.lib.ui.util.media.VideoCompressor;

public class ChatDetailActivity extends ChatActivity implements ChatEventListener,
		VideoCompressor.CompressListener, NetworkListener, CallWrapper.CancelListener {

	/**
	 * Request codes for startActivityForResult. onActivityResult also handles the literal code 3,
	 * which carries a trimmed video path, so 3 must stay free of any other use.
	 */
	private static final int REQUEST_ATTACH_PHOTO = 1;
	private static final int REQUEST_ATTACH_VIDEO = 2;
	private static final int REQUEST_CAMERA = 5;
	private static final int REQUEST_GROUP_SETTING = 6;

	/**
	 * Permission request codes sit in their own range apart from the activity request codes.
	 * onRequestPermissionsResult switches on them and, on grant, calls the same opener again so
	 * the picker or camera starts without a second tap.
	 */
	private static final int PERMISSION_REQUEST_STORAGE_ATTACH_PHOTO = 1001;
	private static final int PERMISSION_REQUEST_STORAGE_ATTACH_VIDEO = 1002;
	private static final int PERMISSION_REQUEST_STORAGE_CAMERA = 1003;

	/**
	 * Page size passed to ChatPreferences.getOldMessages each time the user scrolls the list to
	 * its top.
	 */
	private static final int MAX_LOAD_MESSAGE_COUNT = 20;

	/**
	 * Milliseconds before dismissProgressRunnable closes a dialog opened by
	 * showProgressWithTimeout. hideProgress cancels the pending close when the operation ends
	 * first.
	 */
	private static final int CLOSE_LOAD_VIEW_TIMEOUT = 10000;

	/**
	 * Upload limits in bytes, with defaults of 2 MiB (2,097,152) for images and 10 MiB
	 * (10,485,760) otherwise. fetchMaxUploadSize replaces the field with a new AtomicInteger
	 * rather than setting the old one, so readers must read the static field each time and not
	 * keep the object.
	 */
	public static AtomicInteger imageMaxUploadSize = new AtomicInteger(
			2 * 1024 * 1024);
	public static AtomicInteger maxUploadSize = new AtomicInteger(
			10 * 1024 * 1024);

	static final String TAG = ChatDetailActivity.class.getSimpleName();

	/**
	 * Current room id, set only through setRoomId so ChatPreferences sees the same active room. A
	 * null or empty value means no room exists yet: sendText then creates a one-to-one room, and
	 * onResume shows error 5404 unless action type 4 is pending.
	 */
	String roomId;
	/**
	 * Backing list of the adapter. It is kept apart from chatRoom.getMessages(), so code that adds
	 * or removes a message updates both lists, and reloadData rebuilds this list from the room.
	 */
	List<ChatMessage> messages;
	ChatRoom chatRoom;

	private Button sendButton;

	private View photoButton;
	private TextView photoTextView;

	private View videoButton;
	private TextView videoTextView;

	private View cameraButton;
	private TextView cameraTextView;

	/**
	 * ファイル添付で選択されたデータの拡張子を知るための変数。 選択されたデータの種類によって、表示するメッセージが変わるため、 エラーメッセージであったり、コンテンツ送信中を表すメッセージだったりで分岐するため、その分岐用に入っている。値は[image,video]
	 * 
	 */
	String mediaType;

	private Call downloadCall;

	private Call saveMediaCall;

	private VideoCompressor mediaProcessor;

	/**
	 * 表示を更新するときに使う変数。 synchronizedで現在はアクセス制御を行っている。
	 * 
	 */
	private volatile int remainingSendCount;
	/**
	 * 上手くログインできていないときに、入力されたメッセージを記憶しておくための変数。 ログインし終わった後にこのメッセージを再度送信するために記憶しておく。
	 * 送信完了したらクリアしている。
	 * 
	 */
	private String pendingMessageText;
	/**
	 * User id for creating a one-to-one room, taken from ChatActionHolder for action types 0 and
	 * 4. createOneToOneRoom stops with popup 5024 when it is null or empty.
	 */
	private String pendingUserId;
	/**
	 * Whether the room's first member is in the blocked list, set by refreshBlockedState and
	 * setBlocked. It switches the block button label and disables input, and sendPendingMessage
	 * stores rather than sends a message while it is true.
	 */
	private boolean blocked = false;
	private EditText inputText;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the main thread. Background callbacks post here before they touch views or the
	 * adapter.
	 */
	Handler handler = new Handler();

	/**
	 * True from onResume (or onActivityResult, which runs first) until onPause. Progress and error
	 * dialogs are shown only while it is true, so nothing is shown over a paused window.
	 */
	private boolean resumed;
	/**
	 * Set by finishChat so that onPause can tell a close by code from a user close and skip
	 * launching the close intent. onPause resets it each time.
	 */
	private boolean finishing = false;

	/**
	 * Messages received by onChat before the first reloadWithPendingMessages. They are merged into
	 * the room there, replacing stored copies that have the same message id.
	 */
	ArrayList<ChatMessage> pendingMessages = new ArrayList<ChatMessage>();
	/**
	 * True from onCreate until reloadWithPendingMessages runs. While it is true, onChat buffers
	 * events in pendingMessages instead of adding them to the list.
	 */
	private boolean leakMessagesLoaded;

	private ChatMessageAdapter adapter;

	private ListView messageList;

	/**
	 * Guards loadOldMessages against overlapping requests. onPause sets it to true so a scroll
	 * cannot start a load while paused, and onResume clears it.
	 */
	private boolean loadingOld;

	private boolean loginDone;
	/**
	 * Toggles the action bar and swaps the toggle icon to match. onKeyUp does the same for the
	 * menu key, and refreshActionBar always returns the bar to hidden.
	 */
	private View.OnClickListener toggleActionBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (actionBar.getVisibility() == View.VISIBLE) {
				// hide action bar
				actionBar.setVisibility(View.GONE);
				toggleImage.setBackgroundResource(ChatDrawables.anl_button_down);

			} else {
				// show action bar
				actionBar.setVisibility(View.VISIBLE);
				toggleImage.setBackgroundResource(ChatDrawables.anl_top_button);
			}
		}
	};

	/**
	 * Returns false for every action, so the EditText keeps its default IME handling.
	 * setInputEnabled and the lifecycle methods attach it only while input is enabled and the
	 * activity is resumed.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// editor actions are not handled here
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_GO
					|| event != null && (event.getAction() == KeyEvent.ACTION_DOWN
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

			}
			return false;
		}
	};

	/**
	 * In a blocked one-to-one room it shows an alert and opens nothing. Otherwise it sets action
	 * type 2 and opens the member list with the current member ids. When the activity resumes,
	 * dispatchAction reads action type 2 and passes the holder's user ids to addUsers. The cast
	 * needs getUserIds to return an ArrayList, or it throws ClassCastException.
	 */
	private View.OnClickListener inviteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (chatRoom != null && chatRoom.oneToOne && blocked) {
				actionTwoLayout.setClickable(false);
				showAlert(
						ChatDetailActivity.this,
						getResources().getString(ChatStrings.anl_chat_popup_5250),
						"",
						getResources().getString(ChatStrings.ok));
				actionTwoLayout.setClickable(true);
				return;
			}

			ChatActionHolder.getInstance().setActionType(2);

			Intent intent = new Intent(ChatDetailActivity.this,
					MemberListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("key", getString(ChatStrings.bt_invite));
			bundle.putString("roomId", roomId);
			bundle.putStringArrayList("otherUsers",
					(ArrayList<String>) getChatRoom().getUserIds());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * The room id goes to the participant list through the ChatActionHolder singleton, not through
	 * the extras.
	 */
	private View.OnClickListener participantsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ChatDetailActivity.this,
					ChatParticipantListActivity.class);
			Bundle bundle = new Bundle();
			ChatActionHolder.getInstance().setRoomId(roomId);
			bundle.putString("key", getString(ChatStrings.header_participant_list));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Sends the room's name, and its generated name with any trailing "(n)" count removed. The
	 * result comes back to onActivityResult as REQUEST_GROUP_SETTING, which rewrites the title.
	 */
	private View.OnClickListener groupSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ChatDetailActivity.this,
					ChatGroupSettingActivity.class);
			i.putExtra("key", getString(ChatStrings.bt_group_setting));
			i.putExtra("chatRoomID", roomId);
			String untitledRoomName = stripRoomSuffix(chatRoom.getGeneratedName());
			i.putExtra("roomName", chatRoom.getName());
			i.putExtra("roomGeneratedName", untitledRoomName);
			startActivityForResult(i, REQUEST_GROUP_SETTING);
		}
	};

	/**
	 * Reuses the single chatDialogs instance, replacing its texts and its callback with
	 * unsubscribeDialogCallback before showing it. This needs initDialogs to have run, since
	 * chatDialogs is created there one second after onCreate.
	 */
	private View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			actionTwoLayout.setClickable(false);
			chatDialogs.dismiss();
			CharSequence confirmMessage = getText(ChatStrings.message_deleted_when_you_exit);
			CharSequence positiveButtonText = getText(ChatStrings.exit_dialog);
			CharSequence negativeButtonText = getText(ChatStrings.cancel);
			chatDialogs.setMessages(confirmMessage.toString(), positiveButtonText.toString(),
					negativeButtonText.toString());
			chatDialogs.setCallback(unsubscribeDialogCallback);
			chatDialogs.show();
			actionTwoLayout.setClickable(true);
			chatDialogs.setCancelable(true);
			chatDialogs.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					chatDialogs.dismiss();
				}
			});
		}
	};

	/**
	 * The delete slot is actionFourLayout in a one-to-one room and actionThreeLayout in a group,
	 * matching updateOneToOneActions and updateGroupActions. The slot is re-enabled right after
	 * show() because the dialog does not block, so the disabled window covers only the dialog
	 * setup.
	 */
	private View.OnClickListener deleteAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// disable button
			if (chatRoom != null) {
				((chatRoom.oneToOne) ? actionFourLayout : actionThreeLayout).setClickable(false);
			}

			chatDialogs.dismiss();
			CharSequence confirmMessage = getText(ChatStrings.sure_delte_all_messager);
			CharSequence positiveButtonText = getText(ChatStrings.bt_delete);
			CharSequence negativeButtonText = getText(ChatStrings.cancel);
			chatDialogs.setMessages(confirmMessage.toString(), positiveButtonText.toString(),
					negativeButtonText.toString());
			chatDialogs.setCallback(deleteDialogCallback);
			chatDialogs.show();

			chatDialogs.setCancelable(true);

			chatDialogs.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					chatDialogs.dismiss();
				}
			});

			// enable button
			if (chatRoom != null) {
				((chatRoom.oneToOne) ? actionFourLayout : actionThreeLayout).setClickable(true);
			}

		}
	};

	/**
	 * The dialog text follows the current blocked state. The positive button goes to
	 * blockDialogCallback, which calls blockUser or unblockUser depending on the same flag when
	 * the button is pressed.
	 */
	private View.OnClickListener blockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// disable button
			actionThreeLayout.setClickable(false);

			chatDialogs.dismiss();
			CharSequence confirmMessage;
			CharSequence positiveButtonText;
			CharSequence negativeButtonText;
			if (!blocked) {
				confirmMessage = getText(ChatStrings.block_would_u_like_single);
				positiveButtonText = getText(ChatStrings.block_in_dialog);
			} else {
				confirmMessage = getText(ChatStrings.unblock_would_u_like);
				positiveButtonText = getText(ChatStrings.unblock_in_dialog);

			}

			negativeButtonText = getText(ChatStrings.cancel);
			chatDialogs.setMessages(confirmMessage.toString(), positiveButtonText.toString(),
					negativeButtonText.toString());
			chatDialogs.setCallback(blockDialogCallback);
			chatDialogs.show();

			// enable button
			actionThreeLayout.setClickable(true);

			chatDialogs.setCancelable(true);

			chatDialogs.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					chatDialogs.dismiss();
				}
			});
		}
	};

	/**
	 * Installed by setActionsEnabled with type 2.
	 */
	private View.OnClickListener notAllowedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAlert(ChatDetailActivity.this,
					getString(ChatStrings.anl_chat_popup_5211), "",
					getString(ChatStrings.ok));
		}
	};

	/**
	 * Installed by setActionsEnabled with type 1, the case where ChatSettings.getUserStatus
	 * returns 3.
	 */
	private View.OnClickListener popupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAlert(ChatDetailActivity.this,
					getString(ChatStrings.anl_chat_popup_5212), "",
					getString(ChatStrings.ok));
		}
	};

	/**
	 * Shows the first member's photo through chatView as a thumbnail path; chatView is null until
	 * initDialogs has run, and showPhotoPath then does nothing.
	 */
	private View.OnClickListener showImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPhotoPath(Utilities.fixIntPrefix((String) chatRoom.getUserIds().get(0)), false);
		}
	};

	/**
	 * Besides refreshing the list, this dismisses the ProgressHelper dialog, so it also ends a
	 * media send or save progress that is still showing. It is posted after a room load and after
	 * delete-all.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "refreshAdapter : " + messages.size());
			adapter.notifyDataSetChanged();
			messageList.invalidate();
			ProgressHelper.dismiss();
		}
	};

	/**
	 * Background send and chat callbacks post this so the adapter is notified on the main thread.
	 */
	Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
			messageList.invalidate();
		}
	};

	/**
	 * Checks resumed so the dialog is not touched after onPause, which dismisses it anyway.
	 */
	private Runnable dismissProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (resumed) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Posted by onLogin after the room is fetched again. It rebuilds the sorted list, rebuilds the
	 * action bar and closes the progress dialog that showProgressRunnable opened.
	 */
	private Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "mRunnableReloadData reloadData");
			reloadData(true);
			refreshActionBar();
			if (resumed) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Closes the resend menu and the confirm dialog before showing progress, so the dialogs do not
	 * stack over one another while the room reloads after login.
	 */
	private Runnable showProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (resumed) {
				if (resendDialog != null) {
					resendDialog.dismiss();
				}
				if (chatDialogs != null) {
					chatDialogs.dismiss();
				}
				progressDialog.show();
			}
		}
	};

	private ConfirmCallback blockDialogCallback;

	private ConfirmCallback deleteDialogCallback;

	private ConfirmCallback unsubscribeDialogCallback;

	/**
	 * Five fixed threads with an unbounded queue, so queued tasks are never rejected. onPause
	 * calls executor.remove for each active CallWrapper, which drops a wrapper only if it is still
	 * queued; one that is running depends on its own cancel().
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(
			5, // the number of threads to keep in the pool, even if they are
			5, // the maximum number of threads to allow in the pool
			1000, // the maximum time to wait for a new task before terminating
			TimeUnit.MILLISECONDS, // the time unit for the keepAliveTime
			new LinkedBlockingQueue()); // the collection used for holding tasks

	private LinearLayout actionBar;
	private LinearLayout toggleActionBarButton;
	private RelativeLayout actionOneLayout, actionTwoLayout, actionThreeLayout,
			actionFourLayout, actionFiveLayout;
	private ImageView toggleImage, actionOneIcon, actionTwoIcon,
			actionThreeIcon, actionFourIcon, actionFiveIcon;
	private TextView actionOneText, actionTwoText, actionThreeText,
			actionFourText, actionFiveText;
	private TextView titleText;

	/**
	 * CallWrappers in flight. onPause cancels them all, and onCallCanceled removes each one as it
	 * reports back.
	 */
	private List<CallWrapper> activeCallWrappers = new ArrayList<CallWrapper>();

	private boolean userScrolling = false;
	private AlertDialog infoDialog;
	private ChatDialogs chatDialogs;
	private AlertDialog resendDialog;

	private ProgressDialog progressDialog;

	private AlertDialog alertDialog;

	private BroadcastReceiver networkReceiver;

	public AlertDialog errorDialog;

	/**
	 * Keyed by error code, so a second error with the same code replaces the first message.
	 * Created on first use by addPendingError and shown in bulk by showPendingErrors.
	 */
	private ConcurrentHashMap<Integer, String> pendingErrors;
	private ChatMessage failedMessage;

	private ChatView chatView;
	
	/**
	 * Builds a local one-to-one room holding the one user. createOneToOneRoom calls it with an
	 * empty id and blocked true when the server returns error 2, so the screen still works without
	 * a server room.
	 */
	private void createChatRoom(String roomId, String userId, boolean blocked){
		setRoomId(roomId);
		ChatRoom newRoom = new ChatRoom(roomId);
		newRoom.oneToOne = true;
		newRoom.addUser(userId, blocked);
		chatRoom = newRoom;
	}

	private void logMessage(String msg) {
		Utilities.logInfo(TAG, msg);
	}

	/**
	 * Besides the slot-three icon and label, this enables or disables the whole input area, with
	 * the blocked_user hint shown while blocked.
	 */
	private void updateBlockButton() {
		if (blocked) {
			this.actionThreeIcon
					.setBackgroundResource(ChatDrawables.anl_unblock_user);
			this.actionThreeText
					.setText(getResources().getString(ChatStrings.bt_unblock));
			setInputEnabled(false, getResources().getString(ChatStrings.blocked_user));
		} else {
			setInputEnabled(true, "");
			this.actionThreeIcon
					.setBackgroundResource(ChatDrawables.anl_block_user);
			this.actionThreeText.setText(getResources().getString(
					ChatStrings.bt_block));

		}
	}

	/**
	 * Each call posts a new close; hideProgress removes every pending instance of
	 * dismissProgressRunnable at once.
	 */
	private void showProgressWithTimeout() {
		progressDialog.show();

		handler.postDelayed(dismissProgressRunnable, CLOSE_LOAD_VIEW_TIMEOUT);
	}

	/**
	 * Joins member names with commas and appends the count. For example, members "Ann" and one
	 * with no name give "Ann,<guest label> (2)", and an empty member list gives " (0)". If no
	 * member has a name and the room is not in KnownRooms, the screen closes by onBackPressed.
	 * Otherwise the room is recorded as known, so it stays open on later visits even when names
	 * are missing. The list is locked as in onPrivateRoomUserAdded and onPrivateRoomUserRemoved.
	 */
	private void updateRoomTitle() {
		String title = "";

		List<String> userIds = chatRoom.getUserIds();
		boolean allGuest = true;
		synchronized (userIds) {
			int members = userIds.size();
			String guestLabel = getResources().getString(ChatStrings.guest);
			for (String userId : userIds) {
				String memberName = Utilities.queryDisplayName(userId);
				if (memberName == null || memberName.equals("")) {
					memberName = guestLabel;
				} else {
					allGuest = false;
				}

				title += memberName + ",";
			}
			if (title.length() > 1) {
				title = title.substring(0, title.length() - 1);
			}

			title += " (" + members + ")";
		}
		chatRoom.setTitle(title);

		if (allGuest
				&& !KnownRooms.isKnown(ChatPreferences.getDatabase(), chatRoom.getRoomId())) {
			onBackPressed();
		} else {
			KnownRooms.add(ChatPreferences.getDatabase(),
					chatRoom.getRoomId());
		}
	}

	/**
	 * The invite-failed flag is cleared before resumed is checked, so a failure reported while
	 * paused shows no notice later. After the first time, the same infoDialog is shown again
	 * instead of building a new one.
	 */
	private void showNoticeIfNeeded() {
		if (ChatActionHolder.getInstance().isInviteFailed()) {
			ChatActionHolder.getInstance().setInviteFailed(false);

			if (resumed) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (infoDialog == null) {
							infoDialog = Utilities
									.showAlertDialog(
											ChatDetailActivity.this,
											getResources()
													.getString(
															ChatStrings.anl_chat_popup_5052));
						} else {
							infoDialog.show();
						}
					}
				});
			}
		}
	}

	/**
	 * Strictly greater than the limit, so a file of exactly the limit passes. For example,
	 * 10,485,760 bytes against the default non-image limit is not too large.
	 */
	private boolean isFileTooLarge(long fileSize, boolean isImage) {
		if (isImage) {
			return fileSize > (long) imageMaxUploadSize.intValue();
		} else {
			return fileSize > (long) maxUploadSize.intValue();
		}
	}

	/**
	 * A null current room id never matches, so events that arrive before a room is set are ignored
	 * by onChat and by the member add and remove handlers.
	 */
	private boolean isCurrentRoom(String findRoomId) {
		return this.roomId != null && roomId.equals(findRoomId);
	}

	/**
	 * Restarts this activity on another room. Action type 1 makes the new instance's
	 * dispatchAction take the room id from ChatActionHolder, and the intent has no chatRoomID
	 * extra, so its onCreate does not reset the action type. finishChat marks the close as done by
	 * code, so onPause does not launch the close intent.
	 */
	private void reopenRoom(String newRoomId) {
		ChatActionHolder.getInstance().setRoomId(newRoomId);
		
		handler.post(dismissProgressRunnable);
		ChatActionHolder.getInstance().setActionType(1);

		Intent intent = new Intent(this,
				ChatDetailActivity.class);
		finishChat();
		startActivity(intent);
	}

	/**
	 * Called from onPause, so a compression that is still running is released when the screen is
	 * left and its result is not sent.
	 */
	private void releaseMediaProcessor() {
		if (mediaProcessor != null) {
			mediaProcessor.release();
			mediaProcessor = null;
		}
	}

	/**
	 * Callers are SimpleCallback handlers that may run off the main thread. The flag, the button
	 * and the progress close are therefore applied together on the UI thread.
	 */
	private void setBlocked(final boolean blocked) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatDetailActivity.this.blocked = blocked;
				updateBlockButton();
				hideProgress();
			}
		});
	}

	/**
	 * Acts on the room's first member, as blockUser does. On error, popup 5090 is shown and the
	 * progress dialog closes. On success, setBlocked(false) re-enables input.
	 */
	private void unblockUser() {
		showProgressWithTimeout();

		String userId = (String) chatRoom.getUserIds().get(0);
		ChatPreferences.unblockUser(userId, new SimpleCallback() {
			@Override
			public void onError(int error) {
				showErrorPopup(
						error,
						getResources()
								.getString(ChatStrings.anl_chat_popup_5090));
				hideProgress();
			}

			@Override
			public void onSuccess() {
				Utilities.logInfo(TAG, "unBlockuser(): CallBack.onOK()");

				setBlocked(false);
			}
		});
	}



	/**
	 * Built one second after onCreate, and showResendDialog does nothing until it exists. Item 0
	 * resends and item 1 deletes, both acting on failedMessage, which showResendDialog sets just
	 * before it shows the menu.
	 */
	private void createResendDialog() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String array_text[] = getResources().getStringArray(
						ChatArrays.string_menu_chat);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChatDetailActivity.this, ChatStyles.chat_alert_dialog);

				builder.setTitle(getResources().getString(
						ChatStrings.anl_select_operation));
				builder.setItems(array_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.cancel();
								if (failedMessage == null)
									return;
								Utilities.logInfo(TAG,
										"message fail action: ???? ");
								switch (item) {
								case 0:
									Utilities.logInfo(TAG, "action resent");
									if (failedMessage != null) {
										resendMessage2(failedMessage);
									}
									break;
								case 1:
									Utilities.logInfo(TAG, "action delete");
									deleteMessage(failedMessage);
									break;
								}
							}
						});
				resendDialog = builder.create();
			}
		}, 1000);

	}

	/**
	 * The extra is removed once it is read, so a later read of the same intent does not queue the
	 * text again. A non-empty text waits in pendingMessageText until sendPendingMessage runs after
	 * the room has loaded.
	 */
	private void readInitialMessage() {
		String msg = "";
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("initialMessage")) {
			msg = getIntent().getExtras().getString("initialMessage");
			getIntent().removeExtra("initialMessage");
		}

		Utilities.logInfo(TAG, "init message: ???? ");

		if (msg != null && !msg.equals("")) {
			pendingMessageText = msg;
		}
	}

	/**
	 * Delayed by one second; until then chatView, chatDialogs and the three ConfirmCallbacks are
	 * null. The ChatDialogs starts with blockDialogCallback, and each action listener sets its own
	 * callback before showing it.
	 */
	private void initDialogs() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				chatView = ChatView.getInstance(ChatDetailActivity.this);
				initBlockDialog();
				initDeleteDialog();
				initUnsubscribeDialog();
				chatDialogs = new ChatDialogs(ChatDetailActivity.this, "", "",
						"", "", blockDialogCallback);
			}
		}, 1000);

	}

	/**
	 * Each attachment button disables itself on tap so the picker cannot open twice. It is enabled
	 * again by onActivityResult, by a permission denial, or by the camera's CloseListener.
	 */
	private void bindViews() {
		sendButton = (Button) findViewById(ChatIds.agcnn_chat_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}

		});

		inputText = (EditText) findViewById(ChatIds.agcnn_chat_text);

		photoButton = findViewById(ChatIds.select_photo_button);
		photoTextView = (TextView) findViewById(ChatIds.select_photo_textview);
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoButton.setEnabled(false);
				openPhotoPicker();
			}
		});

		videoButton = findViewById(ChatIds.select_video_button);
		videoTextView = (TextView) findViewById(ChatIds.select_video_textview);
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoButton.setEnabled(false);
				openVideoPicker();
			}
		});

		cameraTextView = (TextView) findViewById(ChatIds.open_camera_textview);
		cameraButton = findViewById(ChatIds.open_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameraButton.setEnabled(false);
				openCamera();
			}
		});
	}

	/**
	 * Transcript mode and stacking from the bottom keep the newest message in view. Older messages
	 * load only while the user drags or flings, the first row is visible and more than one message
	 * is shown, so the first layout at the top does not start a load.
	 */
	private void setupMessageList() {
		messageList.setClickable(true);
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setStackFromBottom(true);
		messages = new ArrayList<ChatMessage>();
		adapter = new ChatMessageAdapter(this, ChatLayouts.anl_chat_row, messages);
		messageList.setAdapter(adapter);
		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					if (firstVisibleItem == 0 && userScrolling
							&& messages.size() > 1) {
						loadOldMessages();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					userScrolling = true;
				} else {
					userScrolling = false;
				}
			}
		});

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

			}
		});
	}

	/**
	 * Removes a trailing parenthesised number at the end of the string, for example "Ann,Bob (3)"
	 * becomes "Ann,Bob " with the space left in place.
	 */
	private String stripRoomSuffix(String roomName) {

		return roomName.replaceAll("\\(\\d+\\)\\Z", "");
	}

	public interface RoomLoadedCallback {
		void onLoaded();
	}

	/**
	 * A null or empty id returns at once and leaves the progress dialog from onCreate open. When
	 * the room arrives, chatRoom is set on the callback's thread. The main-thread runnable then
	 * merges the buffered messages, closes progress, sends a queued text and hides the keyboard.
	 * The adapter cache is cleared, and the action bar is rebuilt 200 ms later.
	 */
	private void loadRoomInThread(final String _roomId) {
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				if( _roomId == null || _roomId.equals("")){
					return;
				}
				ChatPreferences.getChatRoom(
						_roomId, new RoomCallback() {
							@Override
							public void onRoomsLoaded(List<ChatRoom> rooms) {

							}

							@Override
							public void onRoomLoaded(ChatRoom room) {
								chatRoom = room;
								handler.post(new Runnable() {
									@Override
									public void run() {
										reloadWithPendingMessages();
										progressDialog.dismiss();
										sendPendingMessage();
										hideKeyboard();
									}
								});
								if (adapter != null && chatRoom != null) {
									adapter.clearCache();
									handler.post(refreshRunnable);

								}
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshActionBar();
									}
								}, 200);
								showUnavailableNotice();
							}
						});

			}

		};
		loadThread.setName(threadNamer.nextName());
		loadThread.start();

	}

	/**
	 * Same load as loadRoomInThread, but callback.onLoaded runs at the end of onRoomLoaded on the
	 * callback's own thread. It can therefore run before the posted main-thread runnables, and it
	 * relies only on chatRoom having been set.
	 */
	private void loadRoomThen(final String _roomId,
			final RoomLoadedCallback callback) {
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				if( _roomId == null || _roomId.equals("")){
					return;
				}
				ChatPreferences.getChatRoom(
						_roomId, new RoomCallback() {
							@Override
							public void onRoomsLoaded(List<ChatRoom> rooms) {

							}

							@Override
							public void onRoomLoaded(ChatRoom room) {
								chatRoom = room;
								handler.post(new Runnable() {
									@Override
									public void run() {
										reloadWithPendingMessages();
										progressDialog.dismiss();
										sendPendingMessage();
										hideKeyboard();
									}
								});

								if (adapter != null && chatRoom != null) {
									adapter.clearCache();

									handler.post(refreshRunnable);
								}

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshActionBar();
									}
								}, 200);
								showUnavailableNotice();

								callback.onLoaded();
							}
						});

			}

		};
		loadThread.setName(threadNamer.nextName());
		loadThread.start();

	}

	/**
	 * Branches on the action type left in ChatActionHolder. Type 0 creates a one-to-one room for
	 * the holder's user without a reload, and type 1 switches to the holder's room id. Type 2 adds
	 * the holder's users, loading the room first if needed. Type 4 keeps the user id and rebuilds
	 * the action bar. Any other value, including the -1 set by onCreate and by room creation, does
	 * nothing.
	 */
	private void dispatchAction() {
		final ChatActionHolder holder = ChatActionHolder.getInstance();

		Utilities.logInfo(TAG, "action type: " + holder.getActionType());

		switch (holder.getActionType()) {
		case 0:
			pendingUserId = holder.getUserId();
			createOneToOneRoom(false);
			break;
		case 1:
			setRoomId(ChatActionHolder.getInstance().getRoomId());
			showNoticeIfNeeded();
			break;
		case 2:
			if (chatRoom == null) {
				loadRoomThen(roomId, new RoomLoadedCallback() {
					@Override
					public void onLoaded() {
						addUsers(holder.getUserIds());
					}
				});
			} else {
				addUsers(holder.getUserIds());
			}
			break;
		case 4:
			pendingUserId = holder.getUserId();
			refreshActionBar();
			break;
		default:
			break;
		}
	}

	private void processPendingAction() {
		dispatchAction();
	}

	/**
	 * In a one-to-one room, inviting only the current member (after normalize050Prefix) does
	 * nothing. Otherwise the existing member is appended to the caller's list and a new group room
	 * is created. For example, 2 invitees plus the member give expectedSize 3, and if only 2
	 * joined, the invite is marked failed. The activity then reopens on the new room. In a group
	 * room, the sync time is moved past the last message and the users are added, with any
	 * rejected id passed to updateUser(false). The dismiss at the end of that branch runs as soon
	 * as the request is started.
	 */
	private void addUsers(final ArrayList<String> userIds) {
		List<String> roomMembers = chatRoom.getUserIds();

		if (roomMembers == null) {
			return;
		}

		if (chatRoom.oneToOne) {
			if (userIds == null || userIds.size() == 0) {
				return;
			}
			String firstExistingUserId = "";
			if (roomMembers.size() > 0)
				firstExistingUserId = roomMembers.get(0);
			String firstInvitedUserId = userIds.get(0);
			if (userIds.size() == 1
					&& Utilities.normalize050Prefix(firstInvitedUserId).equals(
							firstExistingUserId)) {
				return;
			}
			userIds.add(firstExistingUserId);
			final int expectedSize = userIds.size();
			progressDialog.show();
			ChatPreferences.createGroupPrivateRoom(
					userIds, new GroupRoomCallback() {
						@Override
						public void onError(int errorCode) {
							ChatActionHolder.getInstance().setInviteFailed(true);

							handler.post(dismissProgressRunnable);
							showNoticeIfNeeded();
						}

						@Override
						public void onSuccess(String roomId, List<String> joinedUserIds,
								List<Boolean> blockedUsers) {
							ChatPreferences.setRoomSyncTime(roomId, null,
									false);

							ChatActionHolder.getInstance().setInviteFailed( expectedSize != joinedUserIds
									.size());
							Utilities.logInfo(TAG,
									"createGroupPrivateRoom ok, roomId:  "
											+ roomId);
							reopenRoom(roomId);
							Utilities.updateListChatted(joinedUserIds, userIds);
						}
					});
		} else {
			if (userIds != null && !userIds.isEmpty()) {
				final Date defaultTime = new Date();
				List<ChatMessage> roomMessages = chatRoom.getMessages();
				Date lastMessageTime = (roomMessages.size() > 0) ? new Date(
						roomMessages.get(roomMessages.size() - 1).getTime() + 1000L)
						: defaultTime;

				ChatPreferences.setRoomSyncTime(chatRoom.getRoomId(), lastMessageTime, true);

				final String[] userArray = new String[userIds.size()];
				userIds.toArray(userArray);

				ChatPreferences.addUsersToPrivateRoom(chatRoom.getRoomId(),
						userArray, new AddUsersCallback() {
							@Override
							public void onError(int error) {
								Utilities.logInfo(TAG,
										"addUsersToPrivateRoom() Callback.onNG(): users="
												+ TextUtils.join(",", userArray)
												+ ", error=" + error);
								ChatActionHolder.getInstance().setInviteFailed(true);
								showNoticeIfNeeded();
							}

							@Override
							public void onSuccess(String[] addedUsers,
									boolean[] rejectedUsers) {
								Utilities
										.logInfo(TAG,
												"addUsersToPrivateRoom() Callback.onOK(): added users="
														+ TextUtils.join(",", addedUsers));

								if (addedUsers.length < userArray.length) {
									// some users could not be added

									ChatActionHolder.getInstance().setInviteFailed(true);
									showNoticeIfNeeded();

									Set<String> addedUsersSet = new HashSet<String>();
									for (String addedUserId : addedUsers) {
										addedUsersSet.add(addedUserId);
									}

									for (String attemptedUserId : userArray) {
										if (!addedUsersSet
												.contains(attemptedUserId)) {
											ChatClientFactory.getInstance().updateUser(
													Utilities
															.fixIntPrefix(attemptedUserId),
													false);
										}
									}
								}
							}
						});
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * The permission request asks for camera and storage together. onRequestPermissionsResult
	 * reruns this method on grant. The CloseListener re-enables the button whatever the camera
	 * returned.
	 */
	private void openCamera() {
		if (!Utilities.hasCameraPermission(currentActivity)) {
			requestPermission(new String[]{Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_STORAGE_CAMERA);

		} else {
			CameraActivity.start(ChatDetailActivity.this, new CameraActivity.CloseListener() {
				@Override
				public void onClose() {
					cameraButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Without storage permission this requests it and stops.
	 * PERMISSION_REQUEST_STORAGE_ATTACH_PHOTO brings control back here through
	 * onRequestPermissionsResult. The picker's result arrives as REQUEST_ATTACH_PHOTO.
	 */
	private void openPhotoPicker() {
		if (!Utilities.hasStoragePermission(currentActivity)) {
			requestPermission(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_STORAGE_ATTACH_PHOTO);
		} else {
			Intent intent = new Intent(ChatDetailActivity.this,
					PhotoListActivity.class);
			startActivityForResult(intent, REQUEST_ATTACH_PHOTO);
		}
	}

	private void openVideoPicker() {

		if (!Utilities.hasStoragePermission(currentActivity)) {
			requestPermission(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_STORAGE_ATTACH_VIDEO);
		} else {

			// The video picker is used only from API 18 (JELLY_BEAN_MR2) on. Older devices get the
			// confirm_support message instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Intent intent = new Intent(currentActivity,
						MblPickVideoActivity.class);
				startActivityForResult(intent, REQUEST_ATTACH_VIDEO);
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						currentActivity, ChatStyles.chat_alert_dialog);
				builder.setMessage(
						getResources().getString(
								ChatStrings.confirm_support))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}



	/**
	 * Slots hold, in order: invite, exit, delete-all, members and group settings, with dp top
	 * margins passed to createLayoutParams. The restriction block is entered when
	 * currentUser.getBlocked() is false, chat is restricted, notifications are disabled, or the
	 * user status is 50 or 3. Status 3 installs popupListener with the suspension hint. Every
	 * other case installs notAllowedListener, with a hint chosen by the notification flag. Slot
	 * three, delete-all, is not among the slots setActionsEnabled touches for groups, so it keeps
	 * working.
	 */
	private void updateGroupActions() {
		updateRoomTitle();
		titleText.setText(chatRoom.getTitle());
		findViewById(ChatIds.ll_group_action_chart_bar_line_1).setVisibility(
				View.VISIBLE);
		findViewById(ChatIds.ll_group_action_chart_bar_line_2).setVisibility(
				View.VISIBLE);

		// actionOne show invite friend
		actionOneIcon.setBackgroundResource(ChatDrawables.anl_invite);
		actionOneText.setText(getResources().getString(ChatStrings.bt_invite));
		actionOneText.setLayoutParams(createLayoutParams(6,
				actionOneIcon.getId()));
		actionOneLayout.setOnClickListener(inviteListener);

		// actionTwo show exit
		this.actionTwoIcon.setBackgroundResource(ChatDrawables.anl_exit);
		this.actionTwoText.setText(getResources()
				.getString(ChatStrings.exit));
		this.actionTwoText.setLayoutParams(createLayoutParams(2,
				actionTwoIcon.getId()));
		this.actionTwoLayout.setOnClickListener(exitListener);

		// actionThree show delete
		actionThreeIcon.setBackgroundResource(ChatDrawables.anl_delete);
		actionThreeText.setText(getResources().getString(ChatStrings.bt_delete));
		actionThreeText.setLayoutParams(createLayoutParams(4,
				actionThreeIcon.getId()));
		actionThreeLayout.setOnClickListener(deleteAllListener);

		// ActionFour
		actionFourIcon.setBackgroundResource(ChatDrawables.anl_group_action_bar);
		actionFourText.setText(getResources().getString(ChatStrings.members));
		actionFourText.setLayoutParams(createLayoutParams(6,
				actionFourIcon.getId()));
		actionFourLayout.setOnClickListener(participantsListener);

		// ActionFive
		actionFiveIcon
				.setBackgroundResource(ChatDrawables.anl_group_settings);
		actionFiveText.setText(getResources().getString(
				ChatStrings.bt_group_setting));
		actionFiveText.setLayoutParams(createLayoutParams(2,
				actionFiveIcon.getId()));
		actionFiveLayout.setOnClickListener(groupSettingListener);

		if (!currentUser.getBlocked() || ChatSettings.isChatRestricted(this)
				|| Boolean.valueOf(ChatClientFactory.getInstance()
						.isNotificationDisabled())
				|| ChatSettings.getUserStatus(this) == 50
				|| ChatSettings.getUserStatus(this) == 3) {
			int mStatusUserSuspension = ChatSettings
					.getUserStatus(this);
			if (3 == mStatusUserSuspension) {
				setActionsEnabled(false, 1);
				setInputEnabled(false, getResources().getString(
						ChatStrings.suspension_of_use));
			} else {
				setActionsEnabled(false, 2);
				if (Boolean.valueOf(ChatClientFactory.getInstance()
						.isNotificationDisabled())) {
					setInputEnabled(false, getResources().getString(
							ChatStrings.non_notification_setting));
				} else {
					setInputEnabled(false, getResources().getString(
							ChatStrings.chat_function_off));
				}
			}

		}

	}

	/**
	 * Only "image" and "video" are accepted. Each path becomes its own ChatMessage, whose body is
	 * the fallback text for receivers that cannot show the media. mediaType is remembered so
	 * showSendingMessage can show the right progress text after a resume. The local list hides the
	 * field of the same name, and these messages are not added to the displayed list here.
	 */
	private void sendMedia(String method, String... paths) {
		if (!method.equals("image") && !method.equals("video")) {
			return;
		}
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.mediaType = method;

		String progressMessage = method.equals("image") ? getString(ChatStrings.sending_images)
				: getString(ChatStrings.sending_video);
		String cannotReceiveMessage = method.equals("image") ? getString(
				ChatStrings.default_message_body_image_cannot_receive)
				: getString(ChatStrings.default_message_body_video_cannot_receive);

		ProgressHelper.show(this, progressMessage, false, false);

		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		for (String path : paths) {
			ChatMessage message = new ChatMessage(roomId,
					currentUser.getUserId(), cannotReceiveMessage, method,
					path);
			messages.add(message);
		}
		sendMediaList(messages);
	}

	/**
	 * Line two of the bar is hidden, and the title comes from the first member's name. With no
	 * single member but a pendingUserId, spaces and hyphens are stripped before the name lookup,
	 * for example "12-34 56" becomes "123456". Without either, the actions are disabled with type
	 * 0, which changes no listeners. Listeners are set here only when the room has exactly one
	 * member. The block state is read fresh before the block button is drawn.
	 */
	private void updateOneToOneActions() {
		View layout = findViewById(ChatIds.ll_group_action_chart_bar_line_1);
		if (layout != null) {
			layout.setVisibility(View.VISIBLE);
		}

		layout = findViewById(ChatIds.ll_group_action_chart_bar_line_2);

		if (layout != null) {
			layout.setVisibility(View.GONE);
		}

		this.titleText.setText("");

		if (chatRoom.getUserIds().size() == 1) {
			String clientDisplayName = "";
			String userId = (String) chatRoom.getUserIds().get(0);
			clientDisplayName += getDisplayName(userId);
			this.titleText.setText(clientDisplayName);

			// actionOne show attach image
			actionOneLayout.setOnClickListener(showImageListener);
			// actionTwo show friend
			actionTwoLayout.setOnClickListener(inviteListener);
			// actionThree show block
			actionThreeLayout.setOnClickListener(blockListener);
			// actionFour show delete
			actionFourLayout.setOnClickListener(deleteAllListener);
		} else {
			this.titleText.setText("");
			if (pendingUserId != null && !pendingUserId.equals("")) {
				String shortName = pendingUserId.replace(" ", "");
				String fullId = shortName.replace("-", "");
				String clientDisplayName = "";
				clientDisplayName += getDisplayName(fullId);
				this.titleText.setText(clientDisplayName);
			} else {
				setActionsEnabled(false, 0);
			}
		}

		// ActionOne
		this.actionOneIcon.setBackgroundResource(ChatDrawables.anl_call);
		this.actionOneText.setText(getResources().getString(ChatStrings.ip_call));
		this.actionOneText.setLayoutParams(createLayoutParams(3,
				actionOneIcon.getId()));

		// ActionTwo
		this.actionTwoIcon.setBackgroundResource(ChatDrawables.anl_invite);
		this.actionTwoText.setText(getResources().getString(
				ChatStrings.bt_invite));
		this.actionTwoText.setLayoutParams(createLayoutParams(9,
				actionTwoIcon.getId()));
		// Converts 7 dp to pixels for the right padding, for example 14 px at density 2.0.
		float dpDensity = getResources().getDisplayMetrics().density;
		int pxPadding = (int) (dpDensity * 7.0F);
		this.actionTwoText.setPadding(0, 0, pxPadding, 0);

		refreshBlockedState();
		updateBlockButton();
		this.actionThreeText.setLayoutParams(createLayoutParams(7,
				actionThreeIcon.getId()));

		// ActionFour
		actionFourIcon.setBackgroundResource(ChatDrawables.anl_delete);
		actionFourText.setText(getResources().getString(ChatStrings.bt_delete));
		actionFourText.setLayoutParams(createLayoutParams(6,
				actionFourIcon.getId()));



		if (!currentUser.getBlocked() || ChatSettings.isChatRestricted(this)
				|| Boolean.valueOf(ChatClientFactory.getInstance().isNotificationDisabled())
				|| ChatSettings.getUserStatus(this) == 50
				|| ChatSettings.getUserStatus(this) == 3) {
			int mStatusUserSuspension = ChatSettings
					.getUserStatus(this);
			if (3 == mStatusUserSuspension) {
				setActionsEnabled(false, 1);
				setInputEnabled(false, getResources().getString(
						ChatStrings.suspension_of_use));
			} else {
				setActionsEnabled(false, 2);
				if (Boolean.valueOf(ChatClientFactory.getInstance().isNotificationDisabled())) {
					setInputEnabled(false, getResources().getString(
							ChatStrings.non_notification_setting));
				} else {
					setInputEnabled(false, getResources().getString(
							ChatStrings.chat_function_off));
				}
			}

		}

	}

	/**
	 * Starts compression with this activity as the listener: onCompressCompleted sends the result
	 * as a video, and onCompressFailed shows error 5600. An exception while creating or starting
	 * the compressor is only printed, so nothing is sent and no popup appears.
	 */
	private void processVideo(String filePath) {
		try {
			Log.d(TAG, "#processCompressVideo called");
			mediaProcessor = new VideoCompressor(this);
			mediaProcessor.compress(filePath, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Acts on the room's first member. On error, popup 5080 is shown and the progress closes. On
	 * success, setBlocked(true) disables input on the UI thread.
	 */
	private void blockUser() {
		showProgressWithTimeout();
		String userId = (String) chatRoom.getUserIds().get(0);
		ChatPreferences.blockUser(userId,
				new SimpleCallback() {
					@Override
					public void onError(int error) {
						showErrorPopup(
								error,
								getResources()
										.getString(
												ChatStrings.anl_chat_popup_5080));
						hideProgress();
					}

					@Override
					public void onSuccess() {
						Utilities.logInfo(TAG, "blockuser(): CallBack.onOK()");
						setBlocked(true);
					}
				});
	}

	/**
	 * The accessors and the decrement share the activity's monitor, so the SendTask callbacks and
	 * the main thread see a consistent count.
	 */
	private synchronized int getRemainingSendCount() {
		return remainingSendCount;
	}

	private synchronized void setRemainingSendCount(int sendCount) {
		remainingSendCount = sendCount;
	}

	/**
	 * Never goes below zero, so a callback beyond the batch size leaves the count at 0 and
	 * getRemainingSendCount() <= 0 stays true.
	 */
	final synchronized void decrementSendCount() {
		if (this.remainingSendCount > 0) {
			this.remainingSendCount--;
		}
	}

	/**
	 * Turns a dp margin into whole pixels by truncation, for example 6 dp at density 3.0 gives an
	 * 18 px top margin. The text is centred in the slot and placed below the icon with the given
	 * id.
	 */
	private RelativeLayout.LayoutParams createLayoutParams(int margin, int iconId) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		float dpDensity = getResources().getDisplayMetrics().density;
		int pxmargin = (int) (dpDensity * margin);
		layoutParams.setMargins(0, pxmargin, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		layoutParams.addRule(RelativeLayout.BELOW, iconId);
		return layoutParams;
	}

	/**
	 * Synchronised so the lazy creation of the map cannot run twice when two threads report errors
	 * at once.
	 */
	final synchronized void addPendingError(Integer code, String detailMessage) {
		if (pendingErrors == null) {
			pendingErrors = new ConcurrentHashMap<Integer, String>();
		}
		pendingErrors.put(code, detailMessage);
	}

	/**
	 * Removes the entry of the given file from the media store.
	 */
	@TargetApi(18)
	private void deleteMediaFromStore(File file) {
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			// fall back on the absolute path
			canonicalPath = file.getAbsolutePath();
		}

		// Deletes the media-store row whose DATA column equals the canonical path. If no row
		// matched and the absolute path differs, for example through a symbolic link, it tries
		// again with the absolute path.
		Uri uri = MediaStore.Files.getContentUri("external");
		int result = getContentResolver().delete(uri,
				MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
		if (result == 0) {
			String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath)) {
				getContentResolver().delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{
						absolutePath
				});
			}
		}
	}

	/**
	 * The progress dialog is opened only if none is showing, so a save started during a send
	 * shares its dialog. Type 1 or 2 is passed to MediaSaver and to ErrorFactory for the error
	 * text. The callbacks may arrive off the main thread, so the toast goes through runOnUiThread
	 * and the error alert through ProgressHelper.runOnMain.
	 */
	@TargetApi(18)
	private void saveMedia(final ChatMessage message) {
		ProgressDialog dialog = ProgressHelper.getDialog();
		if (dialog == null || !dialog.isShowing()) {
			ProgressHelper.show(this, getString(ChatStrings.anl_wait_loading), false, false);
		}
		if (!message.getType().equals("image") && !message.getType().equals("video")) {
			return;
		}
		// 1: image, 2: video
		final int mediaKind = "image".equals(message.getType()) ? 1 : 2;
		MediaSaver.save(this, message.getMediaUrl(), message.getFileName(), mediaKind,
				new MediaSaveCallback() {
					@Override
					public void onSaved() {
						ProgressHelper.dismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChatDetailActivity.this,
										getString(ChatStrings.saved),
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onError(Object error) {
						Log.e(TAG, "onError occurred while save media");
						final ChatError chatError = ErrorFactory.create(
								ChatDetailActivity.this,
								AppConstants.ActionType.SAVE_FILE, mediaKind, error);
						ProgressHelper.dismiss();
						ProgressHelper.runOnMain(new Runnable() {
							@Override
							public void run() {
								Utilities.showAlertDialog(ChatDetailActivity.this,
										chatError.getText());
							}
						});
					}
				});
	}

	/**
	 * On success the message is removed from both the room and the displayed list. When the
	 * displayed list becomes empty, roomListener is told the room is deleted. On error an alert is
	 * shown only when ErrorFactory returns a non-null error for the message type.
	 */
	private void deleteMessage(final ChatMessage message) {
		MessageSender.deleteMessage(this, message, new DeleteCallback() {
			@Override
			public void onDeleted() {
				chatRoom.getMessages().remove(message);
				messages.remove(message);
				adapter.notifyDataSetChanged();
				if (messages.size() <= 0 && roomListener != null) {
					roomListener.onRoomDeleted(roomId);
				}
				// Any local path leads to removing this message's saved copy from DCIM/050plus.
				if (message.getLocalPath() != null && !message.getLocalPath().equals("")) {
					deleteLocalMediaFiles(message.getFileName());
				}
			}

			@Override
			public void onError(Object error) {
				final ChatError chatError = ErrorFactory.createWithType(
						ChatDetailActivity.this,
						AppConstants.ActionType.DELETE_MESSAGE, message.getType(), error);
				if (chatError != null) {
					ProgressHelper.runOnMain(new Runnable() {
						@Override
						public void run() {
							Utilities.showAlertDialog(ChatDetailActivity.this,
									chatError.getText());
						}
					});
				}
			}
		});
	}

	/**
	 * Removes the pending timeout close as well, so a later dialog opened by
	 * showProgressWithTimeout is not closed early by an old timer.
	 */
	private void hideProgress() {
		handler.removeCallbacks(dismissProgressRunnable);
		progressDialog.dismiss();
	}

	/**
	 * Sends only when currentUser.getBlocked() is true and chat is not restricted. Otherwise it
	 * logs 5063 and leaves the text in place for a later call. While the member is blocked, the
	 * message gets status 11 and, when a room id exists, is stored as a MessageRecord and reported
	 * to roomListener without going to the server. The text is cleared only after it has been
	 * handled.
	 */
	private void sendPendingMessage() {
		if (pendingMessageText != null && !pendingMessageText.equals("")) {
			if (currentUser.getBlocked() && !ChatSettings.isChatRestricted(this)) {
				Log.e(TAG, "sendMessagePendingIfNeed : " + pendingMessageText);
				ChatMessage message = createMessage(pendingMessageText);
				chatRoom.addMessage(message);
				messages.add(message);
				if (blocked) {
					message.status = 11;

					if (roomId != null && !roomId.equals("")) {
						ChatPreferences.saveMessageRecord(
								new MessageRecord(
										"" + message.getTime(),
										roomId, currentUser
												.getUserId(), message
												.getBody(), message
												.getType(), message
												.getAttachment()));
						if (roomListener != null) {
							roomListener.onMessageSent(roomId, message);
						}
					}
				} else {
					sendOrUpload(message);
				}
				adapter.notifyDataSetChanged();

				pendingMessageText = "";
			} else {
				String logMessage = "[5063], "
						+ getResources().getString(
								ChatStrings.anl_chat_error_5063)
						+ " Chat function Off";
				logMessage(logMessage);
			}
		}
	}

	/**
	 * All entries are cleared in one pass. showErrorPopup skips a popup while alertDialog is
	 * showing, so when several codes are pending not every one necessarily appears.
	 */
	final void showPendingErrors() {
		synchronized (this) {
			if (hasPendingErrors()) {
				for (Integer code : pendingErrors.keySet()) {
					showErrorPopup(code, pendingErrors.get(code));
				}

				clearPendingErrors();
			}
		}
	}

	private synchronized boolean hasPendingErrors() {
		return pendingErrors != null && !pendingErrors.isEmpty();
	}

	private synchronized void clearPendingErrors() {
		if (pendingErrors != null) {
			pendingErrors.clear();
		}
	}

	/**
	 * Latest instance created by onCreate. The camera, picker and permission code uses it as the
	 * Activity for checks and dialogs, and other classes reach the screen through getInstance().
	 */
	private static ChatDetailActivity currentActivity;

	public static ChatDetailActivity getInstance() {
		return currentActivity;
	}

	private User currentUser;
	/**
	 * Static, so one listener serves every instance. Each use checks it for null first.
	 */
	static RoomListener roomListener;

	private void unregisterAdapter() {
		if (adapter == null) {
			return;
		}

		adapter.release(this);
	}

	/**
	 * Returns the display name of the user specified by userId, falling back
	 * to the name known by the lifecycle handler.
	 *
	 * @param userId UserId is the phone number of the user. It shall be used to get user
	 *               detail.
	 * @return name of the user.
	 */
	private String getDisplayName(String userId) {
		String name = Utilities.queryDisplayName(userId);

		if (name == null || name.equals("")) {
			String normalizedUserId = Utilities.fixIntPrefix(userId);
			name = getLifecycleHandler().getUserName(normalizedUserId);
		}

		return name;
	}

	/**
	 * Type 0 only changes clickability, type 1 installs popupListener and type 2 installs
	 * notAllowedListener. View.setOnClickListener makes a view clickable again, so with types 1
	 * and 2 the slots stay tappable and answer with the popup. One-to-one rooms cover slots one to
	 * three and groups cover one, two, four and five, so the delete slot is left alone in both.
	 */
	private void setActionsEnabled(boolean b, int type) {
		if (chatRoom.oneToOne) {
			this.actionOneLayout.setClickable(b);
			this.actionTwoLayout.setClickable(b);
			this.actionThreeLayout.setClickable(b);
			if (type == 1) {
				this.actionOneLayout.setOnClickListener(popupListener);
				this.actionTwoLayout.setOnClickListener(popupListener);
				this.actionThreeLayout.setOnClickListener(popupListener);

			}

			if (type == 2) {
				this.actionOneLayout.setOnClickListener(notAllowedListener);
				this.actionTwoLayout.setOnClickListener(notAllowedListener);
				this.actionThreeLayout.setOnClickListener(notAllowedListener);
			}
		} else {
			this.actionOneLayout.setClickable(b);
			this.actionTwoLayout.setClickable(b);
			this.actionFourLayout.setClickable(b);
			this.actionFiveLayout.setClickable(b);

			if (type == 1) {
				this.actionOneLayout.setOnClickListener(popupListener);
				this.actionTwoLayout.setOnClickListener(popupListener);
				this.actionFourLayout.setOnClickListener(popupListener);
				this.actionFiveLayout.setOnClickListener(popupListener);

			}

			if (type == 2) {
				this.actionOneLayout.setOnClickListener(notAllowedListener);
				this.actionTwoLayout.setOnClickListener(notAllowedListener);
				this.actionFourLayout.setOnClickListener(notAllowedListener);
				this.actionFiveLayout.setOnClickListener(notAllowedListener);
			}
		}

	}

	/**
	 * The hint is set in both cases. Disabling also clears the typed text, detaches the editor
	 * listener, greys the attachment labels and hides the keyboard.
	 */
	private void setInputEnabled(boolean b, String hintText) {
		this.inputText.setEnabled(b);
		this.sendButton.setEnabled(b);
		this.photoButton.setEnabled(b);
		this.videoButton.setEnabled(b);
		this.cameraButton.setEnabled(b);

		this.inputText.setHint(hintText);

		if (!b) {
			this.inputText.setText(null);

			this.inputText.setOnEditorActionListener(null);

			this.inputText.dispatchDisplayHint(View.VISIBLE);
			this.photoTextView.setTextColor(Color.GRAY);
			this.videoTextView.setTextColor(Color.GRAY);
			this.cameraTextView.setTextColor(Color.GRAY);

			hideKeyboard();
		} else {
			this.photoTextView.setTextColor(Color.BLACK);
			this.videoTextView.setTextColor(Color.BLACK);
			this.cameraTextView.setTextColor(Color.BLACK);

			this.inputText.setOnEditorActionListener(editorActionListener);
		}

	}

	/**
	 * The room's first message is the anchor for the page, or null when the room is empty.
	 * loadingOld stays true until the posted runnable has scrolled, so scroll events during the
	 * request start nothing. A full page of 20 selects row 19 after reloadData has re-sorted the
	 * list. An empty page, after deleted ids are filtered out, just clears the flag.
	 */
	private synchronized void loadOldMessages() {

		if (loadingOld) {
			return;
		}

		loadingOld = true;

		this.chatRoom.startLoadingOld();

		List<ChatMessage> roomMessages = chatRoom.getMessages();

		ChatMessage oldest = roomMessages.isEmpty() ? null : roomMessages
				.get(0);
		ChatPreferences.getOldMessages(
				oldest, chatRoom, MAX_LOAD_MESSAGE_COUNT, new MessagesCallback() {
					@Override
					public void onMessagesLoaded(List<ChatMessage> loadedMessages) {

						Utilities.logInfo(TAG, "getOld message success:"
								+ loadedMessages.size() + " msg");

						filterBlockedMessages(loadedMessages);

						if (loadedMessages.size() == 0) {
							loadingOld = false;
							return;
						}

						final int linetoSelect = loadedMessages.size() - 1;

						chatRoom.addMessages(loadedMessages);

						handler.post(new Runnable() {
							@Override
							public void run() {
								scrollToLoaded(linetoSelect);
								loadingOld = false;
							}
						});

					}
				});
	}

	/**
	 * POSTs the account id, password and cookie as JSON to the server's upload-size endpoint with
	 * 30-second timeouts. On error 0 the MB strings are turned into bytes and rounded, for example
	 * "1.5" gives 1,572,864. Any failure or non-zero error leaves the current limits in place.
	 * onResume calls this every time, and the response arrives on an OkHttp thread after this
	 * synchronised method has returned.
	 */
	private synchronized void fetchMaxUploadSize() {
		try {
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			clientBuilder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
			clientBuilder.readTimeout(30000L, TimeUnit.MILLISECONDS);
			clientBuilder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
			OkHttpClient client = clientBuilder.build();
			String userId = ChatPreferences.getInstance()
					.getAccount().getUserId();
			String password = ChatPreferences.getInstance()
					.getAccount().getPassword();
			String cookie = ChatPreferences.getInstance()
					.getAccount().getCookie();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("auth_userId", userId);
			jsonObject.put("auth_password", password);
			jsonObject.put("auth_cookie", cookie);

			RequestBody body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"),
					jsonObject.toString());
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(ChatServerSettings.getServerUrl(this) + "/userapi/getMaxFileUploadSize");

			requestBuilder.post(body);

			client.newCall(requestBuilder.build()).enqueue(
					new Callback() {
						@Override
						public void onResponse(Call call, Response response) {
							try {
								String text = new String(response.body()
										.bytes());
								JSONObject json = new JSONObject(text);
								int error = json.getInt("error");
								if (error == 0) {
									float imageMaxSizeNum = Float
											.valueOf(json.getString("imageMaxUploadSizeMB"));
									float maxUploadSizeNum = Float
											.valueOf(json.getString("maxUploadSizeMB"));

									// MB to byte
									ChatDetailActivity.imageMaxUploadSize = new AtomicInteger(
											Math.round(imageMaxSizeNum * 1024.0F * 1024.0F));
									ChatDetailActivity.maxUploadSize = new AtomicInteger(
											Math.round(maxUploadSizeNum * 1024.0F * 1024.0F));
								} else {
									Utilities.logDebug(
											TAG,
											"failed get imageMaxUploadSizeMB from server[error:"
													+ error + "].");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void onFailure(Call call, IOException exception) {
							exception.printStackTrace();
						}
					});
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * resumed is set here because this runs before onResume, and showErrorPopup and the progress
	 * dialogs check it. Photos send every selected path as one image batch, and any exception,
	 * such as missing data, is only printed. The photo and video buttons are re-enabled whatever
	 * the result. A camera video over the non-image limit is compressed first. A trimmed video
	 * over the limit gives error 5600. Group settings put "name (count)" into the title.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		resumed = true;
		Log.e(TAG, "onActivityResult.ChatDetail:" + resultCode + ";"
				+ requestCode);
		CustomApplication.startCount(TAG);
		switch (requestCode) {
			case REQUEST_ATTACH_PHOTO:
				if (resultCode == RESULT_OK) {
					try {
						Log.e("onResultttt", "" + data.getParcelableArrayListExtra("selectedlist").size());
						ArrayList<NTPhoto> list = data.getParcelableArrayListExtra("selectedlist");
						String[] path = new String[list.size()];
						int i = 0;
						for (NTPhoto photo : list) {
							path[i] = photo.getPath();
							i++;
						}
						sendMedia(
								"image",
								path);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}

				photoButton.setEnabled(true);
				break;
			case REQUEST_ATTACH_VIDEO:
				if (resultCode == RESULT_OK) {
					String data1 = data.getStringExtra("VIDEO_FILE_PATH");
					sendMedia("video", data1);
				}
				videoButton.setEnabled(true);

				break;
			case REQUEST_CAMERA:
				if (resultCode == RESULT_OK && data != null) {
					int fileType = data.getIntExtra("FILE_TYPE", 0);
					String filePath = data.getStringExtra("FILE_PATH");
					if (fileType > 0 && !TextUtils.isEmpty(filePath)) {
						if (fileType == 1) {
							sendMedia(
									"image",
									filePath);
						} else if (fileType == 2) {
							boolean fileTooLarge = isFileTooLarge(
									Utilities.getFileSize(filePath), false);
							if (fileTooLarge) {
								processVideo(filePath);
							} else {
								sendMedia(
										"video",
										filePath);
							}
						}
					}
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					String data1 = data.getStringExtra("TrimmedVideoFile");
					boolean fileLarge = isFileTooLarge(
							Utilities.getFileSize(data1), false);
					if (!fileLarge) {
						sendMedia(
								"video",
								data1);
					} else {
						showErrorPopup(
								ErrorCodes.toCode("5600"),
								getString(ChatStrings.anl_chat_error_5600));
					}
				}
				break;
			case REQUEST_GROUP_SETTING:
				if (resultCode == RESULT_OK && data != null) {
					String roomName = data.getStringExtra("roomName");
					int numberOfParticipant = data.getIntExtra(
							"numberOfParticipant", 0);
					titleText.setText(roomName + " ("
							+ numberOfParticipant + ")");
				}

				break;
		}
	}


	/**
	 * Returns the last displayed message's body, type, call flag, status, sender and time to the
	 * caller, and adds the talk time only for a call. With no messages, no result is set.
	 * updateRoomTitle also calls this to leave a room whose members are all guests.
	 */
	@Override
	public void onBackPressed() {
		if (messages != null && messages.size() > 0) {
			Intent returnIntent = new Intent();
			ChatMessage lastMsg = messages.get(messages.size() - 1);
			returnIntent.putExtra("lastMsg", lastMsg.getBody());
			returnIntent.putExtra("lastMsgType", lastMsg.getType());
			returnIntent.putExtra("lastMsgCall", lastMsg.isCall);
			returnIntent.putExtra("lastMsgStatus", lastMsg.status);
			returnIntent.putExtra("lastMsgSenderId", lastMsg.getSenderId());
			returnIntent.putExtra("lastMsgTime", lastMsg.getTime());
			if (lastMsg.isCall)
				returnIntent.putExtra("lastMsgTalkTime", lastMsg.getTalkTime());
			setResult(RESULT_OK, returnIntent);
		}
		super.onBackPressed();
	}

	@Override
	public void onClose() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}

	/**
	 * The list view is looked up before setupMessageList uses it. leakMessagesLoaded is set before
	 * the chat listener is registered, so events from the start are buffered. The progress dialog
	 * stays up until the room loads. A chatRoomID extra sets the room and resets the action type
	 * to -1 unless it is 4, so a left-over holder action does not run. The bottom bar divider is
	 * hidden below API 18.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ChatLayouts.anl_chat_view);

		messageList = (ListView) findViewById(ChatIds.agcnn_list_message);

		currentActivity = this;

		setupMessageList();

		leakMessagesLoaded = true;

		ChatPreferences.addChatListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(
				ChatStrings.anl_wait_loading));
		progressDialog.show();

		actionBar = (LinearLayout) findViewById(ChatIds.ll_group_action_chart_bar);
		toggleActionBarButton = (LinearLayout) findViewById(ChatIds.bt_toggle_action_bar_chat);

		toggleImage = (ImageView) findViewById(ChatIds.im_toggle_action_bar_chat);

		toggleActionBarButton.setOnClickListener(toggleActionBarListener);

		this.titleText = (TextView) findViewById(ChatIds.title);

		this.actionOneLayout = (RelativeLayout) findViewById(ChatIds.ll_bt_action_one);
		this.actionTwoLayout = (RelativeLayout) findViewById(ChatIds.ll_bt_action_two);
		this.actionThreeLayout = (RelativeLayout) findViewById(ChatIds.ll_bt_action_three);
		this.actionFourLayout = (RelativeLayout) findViewById(ChatIds.ll_bt_action_four);
		this.actionFiveLayout = (RelativeLayout) findViewById(ChatIds.ll_bt_action_five);

		this.actionOneIcon = (ImageView) findViewById(ChatIds.iv_action_one);
		this.actionTwoIcon = (ImageView) findViewById(ChatIds.iv_action_two);
		this.actionThreeIcon = (ImageView) findViewById(ChatIds.iv_action_three);
		this.actionFourIcon = (ImageView) findViewById(ChatIds.iv_action_four);
		this.actionFiveIcon = (ImageView) findViewById(ChatIds.iv_action_five);

		this.actionOneText = (TextView) findViewById(ChatIds.tv_action_one);
		this.actionTwoText = (TextView) findViewById(ChatIds.tv_action_two);
		this.actionThreeText = (TextView) findViewById(ChatIds.tv_action_three);
		this.actionFourText = (TextView) findViewById(ChatIds.tv_action_four);
		this.actionFiveText = (TextView) findViewById(ChatIds.tv_action_five);

		currentUser = ChatPreferences.getCurrentUser();
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("chatRoomID")) {
			setRoomId(getIntent().getExtras().getString("chatRoomID"));
			if (ChatActionHolder.getInstance().getActionType() != 4) {
				ChatActionHolder.getInstance().setActionType(-1);
			}

		}

		readInitialMessage();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		bindViews();

		createResendDialog();

		initDialogs();

		View divider = findViewById(ChatIds.bottom_bar);
		if (Build.VERSION.SDK_INT < 18) {
			divider.setVisibility(View.GONE);
		}
	}


	/**
	 * Gives each room-load thread the prefix plus the next name from ThreadNamer.
	 */
	private static final ThreadNamer threadNamer = new ThreadNamer("CDA_getChatRoom_");

	/**
	 * Releases the adapter and the view tree and stops chat events. Buffered messages are dropped,
	 * since a new instance reloads from storage.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterAdapter();
		pendingMessages.clear();
		ViewUnbinder.unbind(this,
				ChatIds.agcnn_root_chat);
		ChatPreferences.removeChatListener(this);
	}

	/**
	 * The menu key toggles the action bar like the toggle button and consumes the event; other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (this.actionBar.getVisibility() == View.VISIBLE) {
				// hide action bar
				this.actionBar.setVisibility(View.GONE);
				toggleImage.setBackgroundResource(ChatDrawables.anl_button_down);

			} else {
				// show action bar
				this.actionBar.setVisibility(View.VISIBLE);
				toggleImage.setBackgroundResource(ChatDrawables.anl_top_button);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Cancels work in flight, unregisters the network receiver that onResume registers each time,
	 * and clears the active room. loadingOld is set to true so scrolling cannot start a load while
	 * paused. When the activity is finishing and finishChat was not the cause, the room is marked
	 * closed-from-room and the client's close intent is started. resumed turns false only after
	 * super.onPause.
	 */
	@Override
	protected void onPause() {
		CustomApplication.stopCount();
		this.adapter.pause();

		releaseMediaProcessor();
		if (downloadCall != null) {
			Log.e(TAG, "Cancel all request");
			downloadCall.cancel();
			ProgressHelper.dismiss();
		}
		for (CallWrapper callWrapper : activeCallWrappers) {
			callWrapper.cancel();
			executor.remove(callWrapper);
		}
		if (this.saveMediaCall != null) {
			Log.d(TAG, "cancel savemedia call");
			saveMediaCall.cancel();
			ProgressHelper.dismiss();
		}

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		ChatPreferences.setActiveRoomId(null);
		progressDialog.dismiss();
		loadingOld = true;

		if (isFinishing() && !finishing) {
			ChatActionHolder.getInstance().setClosedFromRoom(true);
			Intent closeIntent = ChatClientFactory.getInstance().getCloseIntent();
			startActivity(closeIntent);
		}

		finishing = false;
		super.onPause();
		resumed = false;

		inputText.setOnEditorActionListener(null);

		ChatPreferences.removeRoomListener(this);
	}

	/**
	 * Only the first result decides. For the camera request that is CAMERA, so a denied storage
	 * permission alone still opens the camera. On denial an alert explains it and the button that
	 * started the request is enabled again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_STORAGE_ATTACH_PHOTO: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openPhotoPicker();
				} else {
					new AlertDialog.Builder(currentActivity, ChatStyles.chat_alert_dialog)
							.setTitle("")
							.setMessage(
									ChatStrings.read_external_storage_no_permission)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
										}
									}).create().show();
					photoButton.setEnabled(true);
				}
				break;
			}
			case PERMISSION_REQUEST_STORAGE_ATTACH_VIDEO: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openVideoPicker();
				} else {
					new AlertDialog.Builder(currentActivity, ChatStyles.chat_alert_dialog)
							.setTitle("")
							.setMessage(
									ChatStrings.read_external_storage_no_permission)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
										}
									}).create().show();

					videoButton.setEnabled(true);
				}
				break;
			}
			case PERMISSION_REQUEST_STORAGE_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				} else {
					new AlertDialog.Builder(currentActivity, ChatStyles.chat_alert_dialog)
							.setTitle("")
							.setMessage(
									ChatStrings.use_camera_no_permission)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
										}
									}).create().show();

					cameraButton.setEnabled(true);
				}
				break;
			}
		}
	}

	private void requestPermission(String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(this,permissions, requestCode);
	}


	/**
	 * index is the task's position in the shared list, captured as list.size() before the task is
	 * added. When its send completes, it lowers the count, re-sorts, notifies the adapter, and
	 * then either closes the progress (count at 0) or runs the next task on the callback's thread.
	 * The messages thus go out one after another. For example, with 3 paths the count goes 3, 2,
	 * 1, 0 and the progress closes after the third send.
	 */
	final class SendTask implements Runnable {
		private final ChatMessage message;
		final List<Runnable> list;
		final int index;
		public SendTask(final List<Runnable> list, final ChatMessage message) {
			this.list = list;
			index = list.size();
			this.message = message;
		}

		@Override
		public void run() {
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			MessageSender.sendMessage(
					ChatDetailActivity.this,
					this.message,
					new Runnable() {
						@Override
						public void run() {
							decrementSendCount();
							Utilities.sortMessagesByPriority(messages);

							handler.post(notifyRunnable);

							if (getRemainingSendCount() <= 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ProgressHelper.dismiss();
									}
								});
							} else if (index + 1 < list.size()) {
								// send the next queued message
								list.get(index + 1).run();
							}
						}
					});
		}
	}

	/**
	 * Needs at least one message, since get(0) on an empty list throws IndexOutOfBoundsException.
	 * The count is set before the first task starts, so its callback never sees a stale value.
	 */
	private void sendMediaList(List<ChatMessage> messages) {
		List<Runnable> runnables = new ArrayList<Runnable>();
		setRemainingSendCount(messages.size());
		for (ChatMessage message : messages) {
			runnables.add(new SendTask(runnables, message));
		}
		runnables.get(0).run();
	}

	/**
	 * Messages with status 10 ask for confirmation first; every other status is deleted at once.
	 */
	private void confirmDelete(final ChatMessage message) {
		if (message.status != 10) {
			deleteMessage(message);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, ChatStyles.chat_alert_dialog);
			builder.setTitle(getResources().getString(
					ChatStrings.delete_msg_confirm_title));
			builder.setMessage(getResources().getString(
					ChatStrings.delete_msg_confirm_content));

			builder.setPositiveButton(
					getResources().getString(ChatStrings.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(
								final DialogInterface dialog,
								final int id) {
							dialog.dismiss();

							deleteMessage(message);
						}
					});

			builder.setNegativeButton(
					getResources().getString(ChatStrings.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
						}
					});

			AlertDialog deleteConfirmDialog = builder.create();

			deleteConfirmDialog.show();
		}
	}

	/**
	 * Empty text logs 5060 and sends nothing, but text is not trimmed, so a lone space is sent.
	 * The field is cleared before sending. With no room, a one-to-one room is created with a
	 * reload and the text is parked in pendingMessageText. This assignment is made before the
	 * creation callback's posted runnable can run on the main thread, so sendPendingMessage sees
	 * it.
	 */
	private void sendText() {
		String text = inputText.getText().toString();
		if (text == null || text.length() < 1) {
			String logMessage = "[5060], " + getResources().getString(
					ChatStrings.anl_chat_error_5060);
			logMessage(logMessage);
			return;
		}
		inputText.setText("");

		if (roomId != null && !roomId.equals("")) {
			sendButton.setEnabled(false);
			ChatMessage message = createMessage(text);
			chatRoom.addMessage(message);
			messages.add(message);
			adapter.notifyDataSetChanged();
			sendOrUpload(message);
			sendButton.setEnabled(true);
		} else {
			createOneToOneRoom(true);
			pendingMessageText = text;
		}
	}

	/**
	 * On a background thread, deletes the regular file named fileName in DCIM/050plus unless it is
	 * the one at AppConstants.mediaDirPath + ".nomedia", and drops it from the media store. An
	 * exception is printed and ends the loop.
	 */
	final void deleteLocalMediaFiles(final String fileName) {
		// Runs in an AsyncTask so the directory scan, the file delete and the content-resolver
		// call stay off the main thread.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				try {
					String path = Environment.getExternalStorageDirectory() + "/"
							+ Environment.DIRECTORY_DCIM + "/050plus";

					File fileLocation = new File(path);
					if (fileLocation.isDirectory()) {
						String[] children = fileLocation.list();
						for (int i = 0; i < children.length; i++) {
							File file = new File(fileLocation, children[i]);

							if (children[i].equals(fileName) && file.exists() && file.isFile()
									&& !file.getAbsolutePath().equals(AppConstants.mediaDirPath + ".nomedia")) {
								file.delete();
								deleteMediaFromStore(file);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};

		asyncTask.execute();
	}

	/**
	 * A null type or any type other than image or video is sent at once. Media goes through a
	 * one-item sendMediaList with progress, so a resent media message sets the same count and
	 * progress as a picker send.
	 */
	private void sendOrUpload(ChatMessage message) {
		if (message.getType() == null
				|| !message.getType().equals("image")
				&& !message.getType().equals("video")) {
			sendMessageNow(message);
			return;
		}

		String progressMessage = message.getType().equals("image") ? getString(ChatStrings.sending_images)
				: getString(ChatStrings.sending_video);
		ProgressHelper.show(this, progressMessage, false, false);
		List<ChatMessage> media = new ArrayList<ChatMessage>();
		media.add(message);
		sendMediaList(media);
	}

	/**
	 * After the send, the callback re-sorts the list and notifies the adapter through the handler,
	 * since it may run off the main thread.
	 */
	private void sendMessageNow(ChatMessage message) {
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		MessageSender.sendMessage(
				this,
				message, new Runnable() {
					@Override
					public void run() {
						Utilities.sortMessagesByPriority(messages);

						handler.post(notifyRunnable);
					}
				});
	}

	/**
	 * Time is kept in whole seconds, for example 12,345 ms gives 12. The new message starts with
	 * status 12 and an empty file name.
	 */
	private ChatMessage createMessage(String body) {
		long messageTime = System.currentTimeMillis() / 1000L;

		ChatMessage message = new ChatMessage();
		message.setBody(body);
		message.setSenderId(currentUser.getUserId());
		message.setRoomId(roomId);
		message.setFileName("");

		message.status = 12;
		message.setTime(messageTime);

		message.setLocalId(UUID.randomUUID().toString()); // call ID or local temp ID
		return message;
	}

	/**
	 * Turns off transcript mode so the list does not jump to the bottom after a page of older
	 * messages is prepended. onChat and the send paths turn it back on.
	 */
	private void scrollToLoaded(int linetoSelect) {
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		selectPosition(linetoSelect);
	}

	/**
	 * Filters the room's own list of deleted ids in place, then copies it into the displayed list.
	 * An empty room requests the first page of older messages instead.
	 */
	private void reloadData(boolean sort) {
		Log.e("GetMessage", "reloadData : " + sort);
		if (chatRoom != null) {
			List<ChatMessage> roomMessages = chatRoom.getMessages();
			filterBlockedMessages(roomMessages);
			if (roomMessages.size() > 0) {
				messages.clear();
				messages.addAll(roomMessages);
				if (sort) {
					Utilities.sortMessagesByPriority(messages);
				}
				adapter.notifyDataSetChanged();
				messageList.invalidate();
			} else {
				loadOldMessages();
			}
		}
	}

	/**
	 * For each buffered message, stored messages with the same message id are removed, except
	 * those with status 11 or 12 and call entries, and then the buffered one is appended. A
	 * buffered message thus replaces its stored copy. Clearing leakMessagesLoaded afterwards makes
	 * onChat add later events directly. An empty result requests older messages.
	 */
	private void reloadWithPendingMessages() {
		if (chatRoom == null) {
			return;
		}

		Log.e("GetMessage", "reloadDataWithLeakMessage()");

		List<ChatMessage> allMessages = chatRoom.getMessages();

		for (int i = 0; i < pendingMessages.size(); i++) {
			ChatMessage message = pendingMessages.get(i);
			for (int j = 0; j < allMessages.size(); j++) {
				ChatMessage resentMessage = allMessages.get(j);

				if(resentMessage.status == 11){
					continue;
				}

				if (resentMessage.isCall) {
					continue;
				}

				if(resentMessage.status == 12){
					continue;
				}

				if (resentMessage.getMessageId().equals(message.getMessageId())) {
					allMessages.remove(resentMessage);
					j = 0;
				}
			}

			allMessages.add(message);
		}

		leakMessagesLoaded = false;

		filterBlockedMessages(allMessages);

		if (allMessages.size() > 0) {
			messages.clear();
			messages.addAll(allMessages);
			Log.e(TAG, "reloadDataWithLeakMessage : " + messages.size());
			Utilities.sortMessagesByPriority(messages);
			adapter.notifyDataSetChanged();
			messageList.invalidate();
		} else {
			loadOldMessages();
		}
	}

	/**
	 * The choice between block and unblock is made from blocked when the button is pressed, not
	 * when the dialog opened.
	 */
	private void initBlockDialog() {
		blockDialogCallback = new ConfirmCallback() {

			@Override
			public void onPositive() {
				Utilities.logInfo(TAG, "block: button 1 click --> ok");
				chatDialogs.dismiss();
				String userId = (String) chatRoom.getUserIds().get(0);
				if (userId != null) {
					if (!blocked) {

						blockUser();
					} else {

						unblockUser();
					}
				}
			}

			@Override
			public void onNegative() {
				Utilities.logInfo(TAG, "block: button 2 click --> cancel");
				chatDialogs.dismiss();
			}
		};
	}

	/**
	 * Compares by sequence, not by identity, and removes every match from both lists. The loop
	 * runs backwards so a removal does not skip the next row.
	 */
	final void removeMessage(ChatMessage message) {
		for (int i = this.messages.size() - 1; i >= 0; i--) {
			ChatMessage chatMessage = this.messages.get(i);
			Log.e("MessageEngine",""+chatMessage.getSequence());
			if (chatMessage.getSequence() == message.getSequence()) {
				this.messages.remove(chatMessage);
				this.chatRoom.getMessages().remove(chatMessage);
			}
		}
	}

	/**
	 * Clears the room from ChatPreferences storage, and for a one-to-one room also the member's
	 * user data. It then empties both lists, refreshes the view and tells roomListener the room is
	 * gone. The progress dialog opens and closes within the same main-thread call.
	 */
	private void initDeleteDialog() {
		deleteDialogCallback = new ConfirmCallback() {
			@Override
			public void onPositive() {
				Utilities.logInfo(TAG, "delete: button 1 click --> ok");
				chatDialogs.dismiss();
				progressDialog.show();

				// erase all message in database
				ChatPreferences.getInstance().clearRoom(roomId);
				ChatPreferences.deleteRoomMessages(roomId);
				ChatPreferences.deleteRoomData(roomId);

				if (chatRoom.oneToOne) {
					ChatPreferences.deleteUserData(Utilities.fixIntPrefix((String) chatRoom.getUserIds().get(0)));
				}

				chatRoom.getMessages().clear();
				messages.clear();
				handler.post(refreshRunnable);

				if (roomListener != null) {
					roomListener.onRoomDeleted(roomId);
				}

				progressDialog.dismiss();
			}

			@Override
			public void onNegative() {
				Utilities.logInfo(TAG, "delete: button 2 click --> cancel");
				chatDialogs.dismiss();
			}
		};
	}

	/**
	 * The ids come from getDeletedMessageIds for the current room, and messages whose id is listed
	 * are removed in place, backwards so removals do not skip rows. An exception is printed and
	 * can leave the list only partly filtered.
	 */
	private void filterBlockedMessages(List<ChatMessage> loadedMessages) {
		try {
			List<String> blockedMessagesSenders = ChatPreferences.getDeletedMessageIds(roomId);
			if (blockedMessagesSenders != null && blockedMessagesSenders.size() > 0) {
				for (int i = loadedMessages.size() - 1; i >= 0; i--) {
					ChatMessage message = loadedMessages.get(i);
					if (blockedMessagesSenders.contains(message.getMessageId())) {
						loadedMessages.remove(message);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * After a successful unsubscribe, finishChat closes the screen, so onPause does not start the
	 * close intent. Errors show popup 5110 and keep the screen open.
	 */
	private void initUnsubscribeDialog() {
		unsubscribeDialogCallback = new ConfirmCallback() {
			@Override
			public void onPositive() {
				Utilities.logInfo(TAG,
						"unsubscribe: button1 click --> ok");
				showProgressWithTimeout();
				ChatPreferences.unsubscribeRoom(
						"" + roomId,
						new SimpleCallback() {
							@Override
							public void onError(int error) {
								String message = getResources()
										.getString(
												ChatStrings.anl_chat_error_5110);
								showErrorPopup(error, message);
								hideProgress();
							}

							@Override
							public void onSuccess() {
								Utilities.logInfo(TAG,
										"unsubscribe room ok");
								hideProgress();

								if (roomListener != null) {
									roomListener.onRoomUnsubscribed(roomId);
								}

								finishChat();
							}
						});
			}

			@Override
			public void onNegative() {
				Utilities.logInfo(TAG,
						"unsubscribe: button 2 click --> cancel");
				chatDialogs.dismiss();
			}
		};
	}

	/**
	 * Error 2 builds a local room with an empty id and blocked true. The queued text then gets
	 * status 11 in sendPendingMessage, but with no room id it is not saved as a record. Error 101
	 * marks the user with updateUser(false). On success the user-to-room mapping is saved, the
	 * action type is reset to -1 so it does not run again, and either the room reloads and the
	 * queued text is sent after 500 ms, or failedMessage is resent.
	 */
	private void createOneToOneRoom(final boolean refresh) {
		progressDialog.show();

		if (pendingUserId == null || pendingUserId.equals("")) {
			showErrorPopup(5024,
					getResources().getString(ChatStrings.anl_chat_popup_5024));
			progressDialog.dismiss();
			return;
		}

		ChatPreferences.create11PrivateRoom(
				pendingUserId, new CreateRoomCallback() {
					@Override
					public void onError(int errorCode) {
						Utilities.logInfo(TAG,
								"create11PrivateRoom() Callback.onNG(): "
										+ errorCode);
						if (errorCode == 2) {
							createChatRoom("", pendingUserId, true);

							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshActionBar();
									sendPendingMessage();
								}
							});
						} else if (errorCode == 101) {
							ChatClientFactory.getInstance().updateUser(
									Utilities.fixIntPrefix(pendingUserId), false);
						}

						handler.post(dismissProgressRunnable);
					}

					@Override
					public void onSuccess(String newRoomId, boolean blocked) {
						Utilities.logInfo(TAG,
								"create room 1-1 Ok, roomId: " + newRoomId);

						ChatPreferences.saveRoomMapping(pendingUserId,
								newRoomId);

						ChatClientFactory.getInstance().updateUser(
								Utilities.fixIntPrefix(pendingUserId), true);

						createChatRoom(newRoomId, pendingUserId, blocked);

						ChatActionHolder.getInstance().setActionType(-1);

						if (refresh) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									reloadWithPendingMessages();
									refreshActionBar();
									sendPendingMessage();
									progressDialog.dismiss();
								}
							}, 500);
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (failedMessage != null) {
										resendMessage2(failedMessage);
									}
									progressDialog.dismiss();
								}
							});
						}
					}
				});
	}

	/**
	 * Stops when checkSendable returns true. Callers pass failedMessage itself, so resetting
	 * failedMessage to status 12 with a new time and marking message as resending act on one
	 * object.
	 */
	private void resendMessage2(final ChatMessage message) {
		Log.d(TAG, "ChatDetailActivity resendMessage() called");
		if (checkSendable()) {
			return;
		}

		ChatMessage fail = failedMessage;
		fail.status = 12;
		fail.setTime(System.currentTimeMillis() / 1000L);

		handler.post(notifyRunnable);
		message.setResending(true);
		sendOrUpload(message);
	}

	/**
	 * Returns true when the failed message must not be resent now.
	 */
	private boolean checkSendable() {
		// Reasons to hold back: chat is off, the one-to-one member is blocked, no failed message
		// (or status 10), or no room yet. In the last case, createOneToOneRoom(false) is started,
		// and its success path resends failedMessage.
		if (!currentUser.getBlocked() || ChatSettings.isChatRestricted(this)) {
			String logMessage = "[5063], "
					+ getResources().getString(ChatStrings.anl_chat_error_5063)
					+ "Chat function Off";
			logMessage(logMessage);
			return true;
		}

		if (chatRoom.oneToOne && blocked) {
			String logMessage = "[5063], "
					+ getResources().getString(ChatStrings.anl_chat_error_5063)
					+ "User blocked";
			logMessage(logMessage);
			return true;
		}

		if (failedMessage == null || failedMessage.getTime() == 12L || failedMessage.status == 10) {
			String logMessage = "[5063], "
					+ getResources().getString(ChatStrings.anl_chat_error_5063);
			logMessage(logMessage);
			return true;
		}

		if (roomId == null || roomId.equals("")) {
			createOneToOneRoom(false);

			return true;
		}
		return false;
	}

	public static void setRoomListener(RoomListener rl) {
		ChatDetailActivity.roomListener = rl;
	}

	/**
	 * reloadData rebuilds the list before setSelection, so the index refers to the sorted list.
	 */
	private void selectPosition(int selectionIndex) {
		Log.e(TAG, "selectionIndex");
		reloadData(true);
		messageList.setSelection(selectionIndex);
	}

	/**
	 * Only the first member is compared. An empty member list returns false without touching
	 * blocked. A null blocked list logs 5210 and leaves blocked false.
	 */
	private boolean refreshBlockedState() {
		if (chatRoom.getUserIds().size() == 0) {
			return false;
		}


		List<String> blockedIds = ChatPreferences.getBlockedUsers();

		blocked = false;

		if (blockedIds == null) {
			String logMessage = "[5210], "
					+ getResources().getString(ChatStrings.anl_chat_error_5210);
			logMessage(logMessage);
			return blocked;
		}

		for (String blockedId : blockedIds) {
			if (blockedId.equals(chatRoom.getUserIds().get(0))) {
				blocked = true;
				break;
			}
		}
		return blocked;
	}

	/**
	 * Each rebuild hides the bar and resets the toggle icon. A missing room is replaced by an
	 * empty ChatRoom before the one-to-one or group layout is chosen. The toggle is made clickable
	 * again here after onResume disabled it for the room load.
	 */
	private void refreshActionBar() {
		if (actionBar == null) {
			return;
		}
		actionBar.setVisibility(View.GONE);
		if (toggleImage == null) {
			return;
		}
		toggleImage.setBackgroundResource(ChatDrawables.anl_button_down);
		if (chatRoom == null) {
			chatRoom = new ChatRoom();
		}
		int attendants = chatRoom.getUserIds().size();
		Utilities.logInfo(TAG, "num of attendants: " + attendants);
		if (chatRoom.oneToOne) {
			updateOneToOneActions();
		} else {
			updateGroupActions();
		}
		if (toggleActionBarButton == null) {
			return;
		}
		toggleActionBarButton.setClickable(true);
	}

	/**
	 * Opens the link only when a current user exists and getBlocked() is true; the text passes
	 * through Utilities.linkify before it is parsed.
	 */
	public void openUri(String uri) {
		if (currentUser == null || !currentUser.getBlocked()) {
			return;
		}
		uri = Utilities.linkify(uri);
		Uri callUri = Uri.parse(uri);
		Intent callIntent = new Intent(
				Intent.ACTION_VIEW, callUri);
		startActivity(callIntent);
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * A cached image is shown by full path, otherwise by thumbnail path; nothing happens before
	 * initDialogs has created chatView.
	 */
	public void showPhotoPath(String path, boolean fromCache) {
		if (chatView == null) {
			return;
		}
		if (fromCache) {
			chatView.setImagePath(path);
		} else {
			chatView.setThumbnailPath(path);
		}
		chatView.show();
	}

	public void showPhotoLoadingPath(String path) {
		if (chatView == null) {
			return;
		}
		chatView.setImagePath(path);
		chatView.showLoading();
		chatView.show();
	}

	/**
	 * A popup appears only from the second attempt on, for example a first cancel with attempt
	 * count 1 is silent. Error 5504 is used for images and 5604 for videos. The wrapper always
	 * leaves the active list.
	 */
	@Override
	public void onCallCanceled(CallWrapper callWrapper, CallTask callTask, MediaCallInfo callInfo) {
		Log.e(TAG, "call canceled. callWrapper=" + callTask.toString());
		if (callInfo == null) {
			return;
		}
		if (callInfo.getAttemptCount() >= 2) {
			String type = callInfo.getType();
			if (type.equals("image")) {
				showErrorPopup(ErrorCodes.toCode("5504"),
						getString(ChatStrings.anl_chat_error_5504));
			} else if (type.equals("video")) {
				showErrorPopup(ErrorCodes.toCode("5604"),
						getString(ChatStrings.anl_chat_error_5604));
			}
		}
		activeCallWrappers.remove(callWrapper);
	}

	@Override
	public void onNetworkAvailable() {

	}

	@Override
	public void onNetworkOffline() {

	}

	@Override
	public void onNetworkConnected() {
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}

	/**
	 * Holds the listener weakly, so a registered receiver does not keep the listener alive. Once
	 * it is collected, broadcasts are ignored.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		private final WeakReference<NetworkListener> listenerRef;

		public NetworkReceiver(@Nullable NetworkListener listener){
			this.listenerRef = new WeakReference<NetworkListener>(listener);
		}

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			final NetworkListener listener = listenerRef.get();
			if(listener == null){
				return;
			}
			NetworkState newState = getNetworkState();
			switch (newState) {
			case WIFI_CONNECTED:
			case MOBILE_CONNECTED:
				Log.e(TAG, "network state has changed to : " + newState.name()
						+ ";" + newState);
				listener.onNetworkConnected();
				break;
			case WIFI_AVAILABLE:
			case MOBILE_AVAILABLE:
				Log.d(TAG, "network state has changed to : " + newState.name());
				listener.onNetworkAvailable();
				break;
			case OFFLINE:
				Log.d(TAG, "network state has changed to : " + newState.name());
				listener.onNetworkOffline();
				break;
			default:
				break;
			}
		}
	}
	enum NetworkState {
		WIFI_CONNECTED, WIFI_AVAILABLE, MOBILE_CONNECTED, MOBILE_AVAILABLE, OFFLINE,
	}

	/**
	 * The room is loaded by loadRoomInThread only on the first resume; later resumes rely on the
	 * chat listener and login callbacks.
	 */
	private boolean firstResume = true;
	/**
	 * The receiver is registered each time to pair with onPause. resumed is set before
	 * processPendingAction so its popups can show. A room loads on the first resume unless action
	 * type 2 is pending, since dispatchAction then loads it through loadRoomThen. Notification id
	 * 5 is cancelled when it came from this room, and the unread count and badge are reset. Then
	 * the room is made current, the upload limits are fetched, and progress for an unfinished
	 * media batch is shown again.
	 */
	@Override
	protected void onResume() {
		CustomApplication.startCount(TAG);
		adapter.resume();

		if (networkReceiver == null) {
			networkReceiver = new NetworkReceiver(this);
		}
		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		if (adapter != null) {
			adapter.reloadSettings();
			adapter.setActive(true);
		}

		sendBroadcast(new Intent("jp.co.obbetec.mb050chatmodule.ChatDetailActivity.RESTART"));

		resumed = true;

		loadingOld = false;

		inputText.setOnEditorActionListener(editorActionListener);

		super.onResume();
		processPendingAction();

		Utilities.logInfo(TAG, "onResume(): room Id= " + roomId);

		if (roomId != null && !roomId.equals("")) {
			if (ChatActionHolder.getInstance().getActionType() != 2 && firstResume) {
				toggleActionBarButton.setClickable(false);
				loadRoomInThread(roomId);
			}
			String notifiedRoomId = ChatPreferences.notifiedRoomId;
			if (notifiedRoomId != null && notifiedRoomId.equals(roomId)) {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(5);
			}
			ChatPreferences.setUnreadCount(roomId, 0);
			if (roomListener != null) {
				roomListener.onRoomOpened(roomId);
			}

			ChatNotifications.refreshBadge();

		} else if (ChatActionHolder.getInstance().getActionType() == 4) {
			// contain userId
			createOneToOneRoom(true);
		} else {
			progressDialog.dismiss();
			showErrorPopup(5404,
					getResources().getString(ChatStrings.anl_chat_popup_5404));
		}

		hideKeyboard();

		ChatNotifications.setCurrentRoom(roomId);
		ChatPreferences.setActiveRoomId(roomId);
		ChatPreferences.addRoomListener(this);

		fetchMaxUploadSize();

		firstResume = false;

		showSendingMessage();
	}

	/**
	 * After 500 ms the progress for the remembered mediaType is shown again if sends remain. For
	 * example, after a restart restores a count of 2, the "sending images" text returns. An
	 * unknown or null type shows nothing.
	 */
	private void showSendingMessage() {
		if (getRemainingSendCount() <= 0) {
			return;
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// show the sending progress again while media is still being sent
				String method = mediaType;
				if (method == null) {
					return;
				}
				int progressMessageId;
				if (method.equals("image")) {
					progressMessageId = ChatStrings.sending_images;
				} else if (method.equals("video")) {
					progressMessageId = ChatStrings.sending_video;
				} else {
					return;
				}
				String progressMessage = getString(progressMessageId);
				ProgressHelper.reshow(ChatDetailActivity.this, progressMessage, false, false);

			}
		}, 500);
	}

	public String getRoomId() {
		return roomId;
	}

	/**
	 * Keeps ChatPreferences' active room equal to this screen's room; onPause sets it to null and
	 * onResume sets it again.
	 */
	private void setRoomId(String value) {
		roomId = value;
		ChatPreferences.setActiveRoomId(value);
	}

	public ChatRoom getChatRoom() {
		return chatRoom;
	}

	/**
	 * Does nothing while errorDialog is showing, so repeated taps on a restricted action show one
	 * dialog.
	 */
	private void showAlert(Context context, String message, String title,
						   String positiveLabel) {
		if (errorDialog != null && errorDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				ChatStyles.chat_alert_dialog);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
										final int id) {
						dialog.dismiss();
					}
				});
		errorDialog = builder.create();

		errorDialog.show();
	}

	/**
	 * Only the message reaches the dialog, and only while resumed with no alertDialog showing, so
	 * errors that come together collapse into the first one.
	 */
	public void showErrorPopup(int code, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resumed && (alertDialog == null || !alertDialog.isShowing())) {
					alertDialog = Utilities.showAlertDialog(ChatDetailActivity.this, message);
				}
			}
		});
	}

	/**
	 * One-to-one rooms get popup 5100 and groups get 5111; nothing is shown while chatRoom is
	 * null.
	 */
	private void showUnavailableNotice() {
		if (ChatSettings.isServiceUnavailable(this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (chatRoom != null) {
						String msg = getString(chatRoom.oneToOne ? ChatStrings.anl_chat_popup_5100
								: ChatStrings.anl_chat_popup_5111);
						showAlert(ChatDetailActivity.this, msg, "",
								getString(ChatStrings.ok));
					}

				}
			});
		}
	}

	/**
	 * No active network gives OFFLINE. Mobile and Wi-Fi map to CONNECTED or AVAILABLE by
	 * isConnected(). Any other network type returns null.
	 */
	public final NetworkState getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return NetworkState.OFFLINE;
		}
		int netType = info.getType();

		switch (netType) {
		case ConnectivityManager.TYPE_MOBILE:
			return (info.isConnected() ? NetworkState.MOBILE_CONNECTED : NetworkState.MOBILE_AVAILABLE);

		case ConnectivityManager.TYPE_WIFI:
			return (info.isConnected() ? NetworkState.WIFI_CONNECTED : NetworkState.WIFI_AVAILABLE);

		default:
			return null;
		}

	}

	private void hideKeyboard() {
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
	}

	/**
	 * Sets finishing before finish() so onPause knows the close came from code.
	 */
	public final void finishChat() {
		finishing = true;
		finish();
	}

	/**
	 * A missing room id restores as null, and a missing count as 0; onSaveInstanceState writes the
	 * count only when it is positive.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		setRoomId(savedInstanceState.getString("roomId"));
		setRemainingSendCount(savedInstanceState.getInt("remainingSendCount",
				0));
		Utilities.logInfo(TAG, "restore instance sate " + roomId);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String oldRoomId = roomId;
		if (oldRoomId != null) {
			outState.putString("roomId", oldRoomId);
		}

		if (getRemainingSendCount() > 0) {
			outState.putInt("remainingSendCount", getRemainingSendCount());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The compressed file is sent without another size check.
	 */
	@Override
	public void onCompressCompleted(String path) {

		sendMedia("video", path);

	}

	/**
	 * A video that could not be made to fit is not sent; error 5600 tells so, as for a trimmed
	 * video still over the limit.
	 */
	@Override
	public void onCompressFailed() {

		showErrorPopup(ErrorCodes.toCode("5600"), getString(ChatStrings.anl_chat_error_5600));

	}

	public void cancelSaveMedia() {
		if (saveMediaCall != null) {
			Log.d(TAG, "cancelSaveMediaCall called");
			saveMediaCall.cancel();
		}
	}

	/**
	 * Item 0 saves the media and item 1 deletes it, asking first for status 10. The caller's
	 * dismiss listener is attached and the menu is returned so the caller can close it.
	 */
	public AlertDialog showMessageMenu(final ChatMessage message,
									   DialogInterface.OnDismissListener dismissListener) {

		String[] array_text = getResources().getStringArray(
				ChatArrays.string_popupmenu_image_video_msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, ChatStyles.chat_alert_dialog);
		builder.setTitle(getResources().getString(
				ChatStrings.anl_select_operation));
		builder.setItems(array_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					saveMedia(message);
					break;
				case 1:
					confirmDelete(message);
					break;
				}
			}
		});
		AlertDialog menu = builder.create();
		menu.setOnDismissListener(dismissListener);
		menu.show();
		return menu;
	}

	/**
	 * Ignored until createResendDialog has built the menu, and for messages with status 12 or 10.
	 * The message is kept in failedMessage for the menu's handler.
	 */
	public void showResendDialog(ChatMessage message) {
		Utilities.logInfo(TAG, "show dialog ressend");
		if (resendDialog != null && message != null && message.status != 12 && message.status != 10) {
			this.failedMessage = message;
			resendDialog.show();
		}

	}
	/**
	 * Item 0 copies the body with the text ClipboardManager and item 1 deletes the message.
	 */
	public void showTextMenu(final ChatMessage message) {
		String[] array_text = getResources().getStringArray(
				ChatArrays.string_popupmenu_text_msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, ChatStyles.chat_alert_dialog);
		builder.setTitle(getResources().getString(
				ChatStrings.anl_select_operation));
		builder.setItems(array_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(message.getBody());
					break;
				case 1:
					confirmDelete(message);
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * The delayed refresh is scheduled for every event, even from other rooms. For the current
	 * room, the unread count and badge are reset. The user's own messages stop here, since the
	 * send path has already added them. Others are appended and sorted, or buffered until the
	 * first merge.
	 */
	@Override
	public void onChat(ChatEvent event) {

		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		Log.e(TAG, "onChat: ?????");

		handler.postDelayed(notifyRunnable, 1000);

		if (!isCurrentRoom(event.getRoomId())) {
			return;
		}

		ChatPreferences.setUnreadCount(event.getRoomId(), 0);

		ChatNotifications.refreshBadge();

		if (event.getSenderId().equals(currentUser.getUserId())) {
			return;
		}

		ChatMessage newMessage = new ChatMessage(event);

		if (chatRoom != null && !leakMessagesLoaded) {
			chatRoom.addMessage(newMessage);
			messages.add(newMessage);
			Utilities.sortMessagesByPriority(messages);
			handler.post(notifyRunnable);
		} else {
			pendingMessages.add(newMessage);
		}
	}

	/**
	 * Receives room changes from this screen through the static roomListener; each call passes the
	 * room id concerned.
	 */
	public interface RoomListener {
		void onRoomDeleted(String roomId);

		void onRoomOpened(String roomId);

		void onMessageSent(String roomId, ChatMessage message);

		void onRoomUnsubscribed(String roomId);
	}

	@Override
	public void onCompressStarted() {

	}

	@Override
	public void onRoomRefreshed(String amount) {

	}

	@Override
	public void onGroupRoomAdded(String roomId, boolean confirmed, List<String> joinedUsers,
			List<Boolean> firstTimeUsers, String admin) {

	}

	@Override
	public void onUserStatusChanged(String roomId, String userId) {

	}

	/**
	 * Only the current group room is changed, under the same lock updateRoomTitle uses.
	 * refreshActionBar then rebuilds the title, which can close the screen when no named member is
	 * left.
	 */
	@Override
	public void onPrivateRoomUserRemoved(String roomId, String username, String message) {

		Utilities.logInfo(
				TAG, "onPrivateRoomUserRemoved: roomId: " + roomId
						+ ", userId: " + username);

		if (!isCurrentRoom(roomId) || chatRoom == null || chatRoom.oneToOne
				|| chatRoom.getUserIds() == null) {
			return;
		}

		synchronized (chatRoom.getUserIds()) {
			chatRoom.removeUser(username);
		}
		refreshActionBar();
	}

	@Override
	public void onPrivateRoomUserAdded(String roomId, String username, boolean blocked,
			String message) {

		Utilities.logInfo(
				TAG, "onPrivateRoomUserAdded: roomId: " + roomId
						+ ", userId: " + username);

		if (!isCurrentRoom(roomId) || chatRoom == null || chatRoom.oneToOne
				|| chatRoom.getUserIds() == null) {
			return;
		}

		synchronized (chatRoom.getUserIds()) {
			chatRoom.addUser(username, blocked);
		}
		refreshActionBar();
	}

	@Override
	public void onRoomDataReceived(String roomId, RoomData data) {

	}

	@Override
	public void onLoginError(int error) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onLogout() {

	}

	@Override
	public void onConnectionClosed() {

	}

	@Override
	public void onRoomEnded(String roomId, String endTime) {

	}

	@Override
	public void onUploadProgress(boolean success, long bytesTotal) {

	}

	@Override
	public void onDownloadProgress(boolean success, long bytesTotal) {

	}

	/**
	 * Shows progress on the main thread and fetches the current room again. reloadRunnable then
	 * rebuilds the sorted list, rebuilds the action bar and closes the progress.
	 */
	@Override
	public void onLogin(String userId, boolean success, boolean searchResult,
			List<String> openRooms,
			List<RoomItem> chatRoomItems,
			List<MessageItem> messageItems) {
		Utilities.logInfo(TAG, "onLogin");
		handler.post(showProgressRunnable);
		if (roomId != null && !roomId.equals("")) {

			ChatPreferences.getChatRoom(
					roomId,
					new RoomCallback() {
						@Override
						public void onRoomsLoaded(List<ChatRoom> rooms) {

						}

						@Override
						public void onRoomLoaded(ChatRoom room) {
							Log.e(TAG, "onOneRoomRespone : " + room.getMessages().size());
							chatRoom = room;
							Log.e(TAG, "onLogin Refresh Adapter");
							handler.post(reloadRunnable);
							loginDone = true;
						}
					});
		}
	}

}
