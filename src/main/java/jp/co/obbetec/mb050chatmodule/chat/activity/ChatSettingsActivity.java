/*
 * Backs the chat settings screen, where the user turns chat messaging, push notifications and
 * notification popups on or off, opens the block list and fixed-phrase screens, and, in debug
 * builds, uses test tools. Message and notify toggles show a non-cancelable progress dialog, post
 * a timeout task on the shared handler, and call ChatPreferences with a callback that clears the
 * timeout and syncs the checkbox with stored or server state. When the device is offline, turning
 * messaging off is deferred by setting a sync-pending flag. That flag is resolved on the next
 * login: by loginListener while the screen is resumed, or by the static chatStateListener while it
 * is not.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altaria.android.ims.chat.lib.base.ChatClientFactory;
import com.altaria.android.ims.chat.lib.base.ChatPreferenceActivity;

import chatkit.sdk.base.net.model.ChatMemberItem;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import imschat.lib.core.api.model.ChatNotice;
import chatkit.sdk.base.net.model.ChatRoomItem;
import imschat.lib.core.api.model.callback.ChatOperationCallback;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import imschat.lib.core.client.ChatRequestCallback;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chatlib.core.api.callback.request.ChatRoomRequest;
import imschat.lib.core.client.service.ChatBuildConfig;
import imschat.lib.core.client.service.listener.ChatEventListener;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import imschat.lib.core.client.service.manager.ChatSettingsStore;

import java.util.List;

import jp.co.obbetec.mb050chatmodule.chat.utils.InputDialogHelper;
import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * チャット用設定画面.
 */
public class ChatSettingsActivity extends ChatPreferenceActivity {

	/** ログ出力用タグ */
	private static final String TAG = ChatSettingsActivity.class.getSimpleName();
	/**
	 * Static so that chatStateListener, which has no activity instance, can tell whether a live
	 * settings screen is in the foreground; set true in onResume and false in onPause.
	 */
	private static boolean isResumed = false;

	/** アクティビティのコンテキスト */
	final ChatSettingsActivity self = this;

	/**
	 * Created in onCreate as non-cancelable, so it is shown and hidden only by the click
	 * listeners, the callbacks and the timeout tasks.
	 */
	ProgressDialog progressDialog;

	/**
	 * Debug-only controls below are wired in onCreate, but the container is visible only when
	 * ChatBuildConfig.debugEnabled is true.
	 */
	RelativeLayout debugLayout;
	TextView svnText;
	CheckedTextView dontPushTokenCheckBox;
	CheckedTextView sslCheckBox;

	Button resetButton;
	Button urlButton;
	Button closeConnectButton;
	Button cancelContactButton;
	Button gcmPushButton;

	CheckedTextView messageCheckBox;
	CheckedTextView notifyCheckBox;
	CheckedTextView notifyPopupCheckBox;
	TextView blockText;
	TextView fixedPhrasesText;

	/** チャットメッセージを有効にしようとしていることを表すフラグ */
	protected boolean waitingForChatEnable = false;

	/**
	 * Created during field initialisation, so it uses the looper of the thread that builds the
	 * activity; the timeout tasks and showToast run there.
	 */
	private Handler handler = new Handler();

	/** メッセージのタイムアウト */
	private Runnable messageTimeoutTask = new Runnable() {

		@Override
		public void run() {
			// Removing its own callback covers the case where this is run before a pending post
			// fires; the checkbox is then set from the settings, not from what the user tapped.
			if (progressDialog != null) {
				handler.removeCallbacks(messageTimeoutTask);
				progressDialog.dismiss();
				waitingForChatEnable = false;
				// Clearing waitingForChatEnable here stops a later onLogin in loginListener from
				// retrying the enable after the wait has ended.
				messageCheckBox.setChecked(ChatPreferences.getSettings().isEnabled());
			}
		}
	};

	/** Notifyのタイムアウト */
	private Runnable notifyTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				handler.removeCallbacks(notifyTimeoutTask);
				progressDialog.dismiss();
				// Re-reading the stored notify flag shows whatever notifyClickListener last wrote,
				// even when no callback arrived before the 10 s timeout.
				notifyCheckBox.setChecked(ChatSettingsStore.isNotifyEnabled(self));
				// Must follow the checkbox update, because updatePopupCheckBoxState reads
				// notifyCheckBox to decide whether the popup option stays usable.
				updatePopupCheckBoxState();
			}
		}
	};

	/** 画面非表示中のログイン時に、保留中のチャット無効化を反映するリスナ */
	public static final ChatEventListener chatStateListener = new ChatEventListener() {

		@Override
		public void onConnected() {
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onLogin(String myName, boolean isChatEnable, boolean loginAfterDetail, List<String> unreadRoomIdList,
				List<ChatRoomItem> unregistRoomItemList, List<ChatMemberItem> unregistMemverItemList) {

			// While the screen is resumed, loginListener handles the pending disable with UI
			// feedback, so this listener does nothing.
			if (isResumed) {
				return;
			}
			// The application context is used because no activity instance is available in this
			// static listener.
			final Context context = ChatPreferences.getAppContext();
			// The pending flag is set only when messaging was turned off while offline, so the
			// disable request is sent only in that case.
			if (ChatSettingsStore.isSyncPending(context)) {
				ChatPreferences.disableMessage(new ChatOperationCallback() {

					@Override
					public void onSuccess() {
						// Checked again because the flag may have been cleared by another path
						// between the request and this callback.
						if (ChatSettingsStore.isSyncPending(context)) {
							ChatSettingsStore.setSyncPending(context, false);
						}
					}

					@Override
					public void onFailure(int failureMode) {
					}
				});
			}
		}


		@Override
		public void onRoomList(String myName, boolean isChatEnable, List<String> unreadRoomIdList,
				List<Boolean> readAccessList, String registrationRoomIds) {
		}



		@Override
		public void onStatus(int resultCode) {
		}


		@Override
		public void onError(String chatRoomId, String errorCode, String errorMessage) {
		}


		@Override
		public void onUpdate(String chatRoomId, String userId, boolean isContract,String friendStatusString) {
		}


		@Override
		public void onMessageUpdate(String chatRoomId, ChatMessage message) {
		}


		@Override
		public void onNotice(ChatNotice notice) {
		}


		@Override
		public void onMessage(String chatRoomId, String userId) {
		}


		@Override
		public void onRoomNotice(String chatRoomId, String userId) {
		}


		@Override
		public void onSync(boolean isResult, long createdDate) {
		}


		@Override
		public void onSyncTimeout(boolean isResult, long createdDate) {
		}
	};

	/** チャット有効化/無効化共通リスナ */
	private OnClickListener messageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// An auth state equal to 3 blocks every setting on this screen with the same alert;
			// the same guard appears in the other click listeners.
			if (3 == ChatSettingsStore.getAuthState(ChatSettingsActivity.this)) {
				showAlert(self, getString(ChatStrings.anl_chat_popup_5305), "", self.getString(ChatStrings.ok));
				return;
			}
			// Online toggles go to the server. Offline, only a disable is allowed, and it is
			// recorded locally for later.
			if (Utilities.isNetworkAvailable(self)) {
				progressDialog.show();
				// 10 s safety net: if neither callback cancels it, messageTimeoutTask closes the
				// dialog and resets the checkbox from settings.
				handler.postDelayed(messageTimeoutTask, 10000L);
				// The checkbox is not flipped here; it still shows the old state, so unchecked
				// means the user wants to enable messaging.
				if (!messageCheckBox.isChecked()) {
					waitingForChatEnable = true;
					// メッセージを有効化
					if (ChatPreferences.isLoggedIn()) {
						ChatPreferences.enableMessage(messageCallback);
					} else {
						// When not logged in, enabling is deferred to loginListener.onLogin, which
						// sees waitingForChatEnable and calls enableMessage once login completes.
						ChatPreferences.login();
					}
				} else {
					// メッセージを無効化
					ChatPreferences.disableMessage(messageCallback);
				}
			} else {
				// Offline disable: the box is unchecked at once and syncPending is set, so
				// onResume keeps it unchecked and the next login sends disableMessage.
				if (messageCheckBox.isChecked()) {
					messageCheckBox.setChecked(false);
					// While this flag is true, the notify, popup, block list and fixed-phrase
					// controls refuse to open and show the 5304 alert.
					ChatSettingsStore.setSyncPending(self, true);
					showAlert(self, getString(ChatStrings.anl_chat_popup_5143), "", self.getString(ChatStrings.ok));
				} else {
					showAlert(self, getString(ChatStrings.anl_chat_popup_5140), "", self.getString(ChatStrings.ok));
				}
			}
		}
	};

	/** チャット有効化/無効化共通コールバック */
	private ChatOperationCallback messageCallback = new ChatOperationCallback() {

		@Override
		public void onSuccess() {
			// Both callbacks cancel the 10 s timeout first, so it cannot fire on top of the
			// result.
			handler.removeCallbacks(messageTimeoutTask);
			if (ChatSettingsStore.isSyncPending(self)) {
				ChatSettingsStore.setSyncPending(self, false);
			}
			// On success the dialog is not closed directly; the timeout task is re-posted for 5 s,
			// and it then closes the dialog and sets the checkbox from ChatPreferences settings.
			handler.postDelayed(messageTimeoutTask, 5000L);
		}

		@Override
		public void onFailure(int failureMode) {
			handler.removeCallbacks(messageTimeoutTask);
			// The callback may arrive off the UI thread, so the dialog and alert work is
			// marshalled onto it.
			self.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					// The checkbox still holds the pre-tap state, so checked means the disable
					// failed and unchecked means the enable failed.
					if (messageCheckBox.isChecked()) {
						showAlert(self, getString(ChatStrings.anl_chat_popup_5141), "", self.getString(ChatStrings.ok));
					} else {
						showAlert(self, getString(ChatStrings.anl_chat_popup_5140), "", self.getString(ChatStrings.ok));
					}
				}
			});
		}
	};

	/**
	 * Toggles push notifications only when messaging is enabled and no offline disable is pending.
	 */
	private OnClickListener notifyClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (3 == ChatSettingsStore.getAuthState(ChatSettingsActivity.this)) {
				showAlert(self, getString(ChatStrings.anl_chat_popup_5305), "", self.getString(ChatStrings.ok));
				return;
			} else if (!ChatPreferences.getSettings().isEnabled() || ChatSettingsStore.isSyncPending(self)) {
				showAlert(self, getString(ChatStrings.anl_chat_popup_5304), "", self.getString(ChatStrings.ok));
				return;
			}
			// Same 10 s timeout pattern as messaging, using notifyTimeoutTask.
			progressDialog.show();
			handler.postDelayed(notifyTimeoutTask, 10000L);
			boolean isNotifyEnabled;
			if (!notifyCheckBox.isChecked()) {
				isNotifyEnabled = true; // 無効→有効
			} else {
				isNotifyEnabled = false; // 有効→無効
			}
			// The stored flag is written before the request, so enableNotify sends the new value
			// for both turning on and off; onSuccess then reads it back into the checkbox.
			ChatSettingsStore.setNotifyEnabled(self, isNotifyEnabled);
			ChatPreferences.enableNotify(notifyCallback);
		}
	};

	/**
	 * Popup display is a local preference only: no server call, just toggle and persist.
	 */
	private OnClickListener notifyPopupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (3 == ChatSettingsStore.getAuthState(ChatSettingsActivity.this)) {
				showAlert(self, getString(ChatStrings.anl_chat_popup_5305), "", self.getString(ChatStrings.ok));
			} else if (!ChatPreferences.getSettings().isEnabled() || ChatSettingsStore.isSyncPending(self)) {
				showAlert(self, getString(ChatStrings.anl_chat_popup_5304), "", self.getString(ChatStrings.ok));
			} else {
				// Toggled before saving so the stored value matches the new checkbox state.
				notifyPopupCheckBox.toggle();
				ChatSettingsStore.setNotifyPopupEnabled(self, notifyPopupCheckBox.isChecked());
			}
		}
	};

	/**
	 * Completes notifyClickListener's request, updating the checkbox and popup option or alerting
	 * by the state at tap time.
	 */
	private ChatOperationCallback notifyCallback = new ChatOperationCallback() {
		@Override
		public void onSuccess() {
			Utilities.logInfo(TAG, "pushNotification: CallBack.onOK()");
			handler.removeCallbacks(notifyTimeoutTask);
			// The UI update runs on the UI thread because the callback thread is not guaranteed.
			ChatSettingsActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 設定内容をUIに反映
					notifyCheckBox.setChecked(ChatSettingsStore.isNotifyEnabled(self));
					updatePopupCheckBoxState();
					progressDialog.dismiss();
				}
			});
		}

		@Override
		public void onFailure(int failureMode) {
			Utilities.logInfo(TAG, "pushNotification: CallBack.onNG(" + failureMode + ")");
			handler.removeCallbacks(notifyTimeoutTask);
			ChatSettingsActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
					// The checkbox was never flipped on tap, so checked means turning off failed
					// (5151) and unchecked means turning on failed (5150).
					if (notifyCheckBox.isChecked()) {
						showAlert(self, getString(ChatStrings.anl_chat_popup_5151), "", self.getString(ChatStrings.ok));
					} else {
						showAlert(self, getString(ChatStrings.anl_chat_popup_5150), "", self.getString(ChatStrings.ok));
					}
				}
			});
		}
	};

	/**
	 * Registered only between onResume and onPause; it finishes deferred work when a login
	 * completes while the screen is visible.
	 */
	private ChatEventListener loginListener = new ChatEventListener() {

		@Override
		public void onLogin(String myName, boolean isChatEnable, boolean loginAfterDetail, List<String> unreadRoomIdList,
				List<ChatRoomItem> unregistRoomItemList, List<ChatMemberItem> unregistMemverItemList) {
			Utilities.logInfo(TAG, "onLogin, chatEnable = " + isChatEnable);
			// Sends the offline-deferred disable; messageCallback.onSuccess clears the pending
			// flag.
			if (ChatSettingsStore.isSyncPending(self)) {
				ChatPreferences.disableMessage(messageCallback);
			}
			// Covers enabling while logged out: the earlier 10 s timeout may have been consumed,
			// so a new one is posted before enableMessage. If the server already reports chat
			// enabled, nothing is sent.
			if (waitingForChatEnable && !isChatEnable) {
				handler.postDelayed(messageTimeoutTask, 10000L);
				ChatPreferences.enableMessage(messageCallback);
			}
		}


		@Override
		public void onRoomList(String myName, boolean isChatEnable, List<String> unreadRoomIdList,
				List<Boolean> readAccessList, String registrationRoomIds) {
		}



		@Override
		public void onStatus(int resultCode) {
		}


		@Override
		public void onError(String chatRoomId, String errorCode, String errorMessage) {
		}


		@Override
		public void onUpdate(String chatRoomId, String userId, boolean isContract,String friendStatusString) {
		}


		@Override
		public void onMessageUpdate(String chatRoomId, ChatMessage message) {
		}


		@Override
		public void onNotice(ChatNotice notice) {
		}


		@Override
		public void onMessage(String chatRoomId, String userId) {
		}


		@Override
		public void onRoomNotice(String chatRoomId, String userId) {
		}


		@Override
		public void onSync(boolean isResult, long createdDate) {
		}


		@Override
		public void onSyncTimeout(boolean isResult, long createdDate) {
		}


		@Override
		public void onConnected() {
		}


		@Override
		public void onClose() {
		}
	};

    /**
     * Holds the most recent dialog from showAlert, so a second alert is not stacked over one still
     * showing.
     */
    public AlertDialog alertDialog;
	
	// ***************************************************************************
	// Activityからのコールバック
	// ***************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(ChatStrings.message_setting);
		// The layout must be set before any findViewById below; otherwise the lookups return null
		// and the casts and setters fail.
		setContentView(LayoutInflaterHelper.from(self).inflate(ChatLayouts.chat_setting));
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(ChatStrings.anl_wait_loading));
		progressDialog.setCancelable(false);

		debugLayout = (RelativeLayout) findViewById(ChatIds.rl_debug);
		svnText = (TextView) findViewById(ChatIds.tv_svn);
		dontPushTokenCheckBox = (CheckedTextView) findViewById(ChatIds.ck_dontPushToken);
		// The debug checkboxes are set from the store once here; onResume refreshes dontPushToken
		// but not SSL.
		dontPushTokenCheckBox.setChecked(ChatSettingsStore.isDontPushToken(ChatSettingsActivity.this));
		dontPushTokenCheckBox.setOnClickListener(dontPushTokenClickListener);

		sslCheckBox = (CheckedTextView) findViewById(ChatIds.tv_SSL);
		sslCheckBox.setChecked(ChatSettingsStore.isSsl(self));
		sslCheckBox.setOnClickListener(sslClickListener);

		resetButton = (Button) findViewById(ChatIds.btn_reset);
		urlButton = (Button) findViewById(ChatIds.btn_url);
		closeConnectButton = (Button) findViewById(ChatIds.btn_close_connect);
		cancelContactButton = (Button) findViewById(ChatIds.btn_Call_cancelcontact);
		gcmPushButton = (Button) findViewById(ChatIds.btn_GCMPush);

		cancelContactButton.setOnClickListener(cancelContactClickListener);
		resetButton.setOnClickListener(resetClickListener);
		urlButton.setOnClickListener(serverUrlClickListener);
		closeConnectButton.setOnClickListener(closeConnectClickListener);
		gcmPushButton.setOnClickListener(gcmPushClickListener);

		messageCheckBox = (CheckedTextView) findViewById(ChatIds.tv_Mess);
		notifyCheckBox = (CheckedTextView) findViewById(ChatIds.tv_Notif);
		notifyPopupCheckBox = (CheckedTextView) findViewById(ChatIds.tv_NotifPopup);
		blockText = (TextView) findViewById(ChatIds.tv_Block);
		fixedPhrasesText = (TextView) findViewById(ChatIds.tv_Fixed);

		messageCheckBox.setOnClickListener(messageClickListener);
		notifyCheckBox.setOnClickListener(notifyClickListener);
		notifyPopupCheckBox.setOnClickListener(notifyPopupClickListener);

		svnText.setText("SVN Rev." + ChatClientFactory.getInstance().getVersion());
		// Hides the whole debug section, including reset, server URL, disconnect, cancel-contact
		// and push-test buttons, in non-debug builds.
		debugLayout.setVisibility(ChatBuildConfig.debugEnabled ? View.VISIBLE : View.GONE);


		//ブロックリスト画面へ移動
		blockText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guards as the notify toggle: auth state 3, messaging disabled, or a pending
				// offline disable all block navigation.
				if (3 == ChatSettingsStore.getAuthState(ChatSettingsActivity.this)) {
					showAlert(self, getString(ChatStrings.anl_chat_popup_5305), "", self.getString(ChatStrings.ok));
					return;
				} else if (!ChatPreferences.getSettings().isEnabled() || ChatSettingsStore.isSyncPending(self)) {
					showAlert(self, getString(ChatStrings.anl_chat_popup_5304), "", self.getString(ChatStrings.ok));
					return;
				}else{

					Intent intent = new Intent(ChatSettingsActivity.this, ChatBlockListActivity.class);
					startActivity(intent);
				}
			}
		});

		//定型文画面へ移動
		fixedPhrasesText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (3 == ChatSettingsStore.getAuthState(ChatSettingsActivity.this)) {
					showAlert(self, getString(ChatStrings.anl_chat_popup_5305), "", self.getString(ChatStrings.ok));
					return;
				} else if (!ChatPreferences.getSettings().isEnabled() || ChatSettingsStore.isSyncPending(self)) {
					showAlert(self, getString(ChatStrings.anl_chat_popup_5304), "", self.getString(ChatStrings.ok));
					return;
				}else{

					Intent intent = new Intent(ChatSettingsActivity.this, EditFixedPhrases.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Clearing the flag first hands pending-disable handling to the static chatStateListener
		// while this screen is away.
		isResumed = false;
		// Removing loginListener stops it from posting timeouts or touching views of a paused
		// screen.
		ChatPreferences.removeListener(loginListener);
		ChatPreferences.detachActivity(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Utilities.logInfo(TAG, "onResume()");
		isResumed = true;
		ChatPreferences.attachActivity(this);

		// A pending offline disable overrides the settings value, so the box stays unchecked even
		// if the server still reports messaging as enabled.
		messageCheckBox.setChecked(ChatSettingsStore.isSyncPending(self) ? false : ChatPreferences.getSettings().isEnabled());
		dontPushTokenCheckBox.setChecked(ChatSettingsStore.isDontPushToken(self));
		notifyCheckBox.setChecked(ChatSettingsStore.isNotifyEnabled(self));
		// Must come before reading the popup flag: when notify is off it stores popup=false, so
		// the next line also reads false.
		updatePopupCheckBoxState();
		// When notify is on, the popup checkbox takes its stored value; when off, it is false from
		// the previous step.
		notifyPopupCheckBox.setChecked(ChatSettingsStore.isNotifyPopupEnabled(self));
		// Added after the checkboxes are set, so a login event raised from here on sees the
		// current UI state.
		ChatPreferences.addListener(loginListener);

		super.onResume();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private OnClickListener gcmPushClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Created outside the input callback and filled there; the callback's extras reach
			// handlePushIntent as a simulated push.
			final Intent intent = new Intent();
			InputDialogHelper inputDialogHelper = new InputDialogHelper(self);
			inputDialogHelper.setDefaultText("chat_notification_key;int5034070673int5034070674");

			inputDialogHelper.show("GCM test, input syntask: key;roomId", new InputDialogHelper.InputCallback() {

				@Override
				public void onInput(String result) {
					Utilities.logInfo(TAG, "[GCMPush] input value: " + result);

					// Exactly one ';' is needed: "k;r" gives 2 parts and is used; "k;r;x" gives 3
					// and "k;" gives 1 (trailing empty parts are dropped), so both are ignored.
					String[] keyValue = result.split(";");
					if (keyValue == null || keyValue.length != 2) {
						return;
					}
					Utilities.logInfo(TAG, "[GCMPush]:" + keyValue[0] + ", " + keyValue[1]);
					// The first part is used as the extra's key with the fixed value "key"; the
					// second becomes chat_room_id.
					intent.putExtra(keyValue[0], "key");
					intent.putExtra("chat_room_id", keyValue[1]);
					ChatClientFactory.getInstance().handlePushIntent(intent);
				}
			});
		}
	};

	private OnClickListener cancelContactClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The contract is cancelled only after the user confirms; the result code and message
			// are shown through showToast.
			showConfirmDialog(ChatStrings.anl_debug_cancel_contract_confirm_msg, new Runnable() {

				@Override
				public void run() {
					ChatClientFactory.getInstance().cancelContact(new ChatRequestCallback() {

						@Override
						public void onResult(ChatRoomRequest result) {
							showToast("cancelContact result code: " + result.getResultCode() + ", message: " + result.getMessage());
						}
					});
				}
			});
		}
	};

	private OnClickListener resetClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showConfirmDialog(ChatStrings.anl_debug_reset_db_confirm_msg, new Runnable() {

				@Override
				public void run() {
					// Runs only after confirmation in showConfirmDialog; no progress or result is
					// shown afterwards.
					ChatPreferences.resetDatabase();
				}
			});
		}
	};

	private OnClickListener serverUrlClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
            Intent intent = new Intent(ChatSettingsActivity.this,
					ServerUrlSettingActivity.class);
			startActivity(intent);
		}
	};

	private OnClickListener closeConnectClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showConfirmDialog(ChatStrings.anl_debug_close_connect_confirm_msg, new Runnable() {
				@Override
				public void run() {
					ChatPreferences.disconnect();
				}
			});
		}
	};

	private OnClickListener dontPushTokenClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// CheckedTextView does not toggle itself, so the state is flipped by hand and then
			// stored.
			dontPushTokenCheckBox.setChecked(!dontPushTokenCheckBox.isChecked());
			ChatSettingsStore.setDontPushToken(ChatSettingsActivity.this, dontPushTokenCheckBox.isChecked());
			Utilities.showAlertDialog(self, "Please reboot to enable the setting");
		}
	};

	private OnClickListener sslClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			sslCheckBox.setChecked(!sslCheckBox.isChecked());
			ChatSettingsStore.setSsl(ChatSettingsActivity.this, sslCheckBox.isChecked());
			Utilities.showAlertDialog(self, "Please reboot to enable the setting");
		}
	};

	/**
	 * Calls confirmResult only on the positive button; the negative button just closes the dialog.
	 */
	private void showConfirmDialog(int msgRes, final Runnable confirmResult) {
		new AlertDialog.Builder(self, ChatStyles.chat_alert_dialog)
		.setMessage(msgRes)
		.setNegativeButton(ChatStrings.anl_debug_confirm_No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(ChatStrings.anl_debug_confirm_Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs on the UI thread from the dialog click; the given tasks start their own
				// requests.
				confirmResult.run();
			}
		}).show();
	}

	/**
	 * Posts to the handler so it can be called from request callbacks on other threads; it shows
	 * an alert dialog through Utilities.
	 */
	private void showToast(final String resultMsg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Utilities.showAlertDialog(self, resultMsg);
			}
		});
	}

	/**
	 * Keeps the popup option usable only while notifications are checked; when they are not, popup
	 * is forced off both on screen and in the store.
	 */
	private void updatePopupCheckBoxState() {
		boolean notifyEnabled = notifyCheckBox.isChecked();
		notifyPopupCheckBox.setEnabled(notifyEnabled);
		// Only the disabled case writes the store; when notify is on, the popup value is left as
		// it is.
		if (!notifyEnabled) {
			notifyPopupCheckBox.setChecked(false);
			ChatSettingsStore.setNotifyPopupEnabled(self, notifyPopupCheckBox.isChecked());
		}
	}

	/**
	 * The second argument is the message, the third the title (callers pass ""), and the fourth
	 * the label of the single button.
	 */
	public void showAlert(Context context, String message, String title,
			String onOkListener) {
		// While an earlier alert is still showing, the new one is dropped rather than queued, so
		// only the first message of a burst is seen.
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(onOkListener, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so only the button closes it; alertDialog then reports not showing and
		// the next alert can appear.
		builder.setCancelable(false);
		alertDialog = builder.create();
		alertDialog.show();
	}

}
