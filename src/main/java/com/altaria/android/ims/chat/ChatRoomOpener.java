package com.altaria.android.ims.chat;

import android.content.Context;
import android.content.Intent;

import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import app.util.Logger;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import chatlib.core.api.callback.ChatRoomListener;
import chatlib.core.api.callback.ChatRoomResultListener;
import chatlib.core.api.callback.request.ChatRoomRequest;
import chatsdk.core.module.api.request.callback.CheckTelnoCallback;
import imschat.lib.core.client.service.manager.ChatSettingsStore;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;
import sdk.chat.lib.core.model.callback.CreateRoomCallback;

/**
 * Opens chat rooms for the app's screens and services, and passes push messages and login data
 * on to the chat module.
 */
public class ChatRoomOpener {
	private static final String TAG = "ChatRoomOpener";

	/** Extra that marks a push message as a chat message. */
	static final String PUSH_KEY = "chat_notification_key";
	/** Extra of a chat push message that names the room. */
	static final String PUSH_ROOM_ID = "chat_room_id";

	/**
	 * @return whether chat is turned on for this account
	 */
	public boolean isChatOptionEnabled() {
		return ChatPreferences.getSettings().isEnabled();
	}

	/**
	 * Asks the chat server whether the number can chat.
	 */
	public void checkAvailability(String number, final ChatRoomResultListener listener) {
		ChatPreferences.checkTelnoExists(Utilities.normalize050Prefix(number), new CheckTelnoCallback() {
			@Override
			public void onOK(boolean isExist) {
				listener.onChatAvailability(null, isExist);
			}

			@Override
			public void onNG(int errorCode) {
				listener.onChatAvailability(new ChatRoomRequest(errorCode, "checkTelnoExists failed"), false);
			}
		});
	}

	/**
	 * Opens (creating it when needed) the one-to-one room with the number.
	 *
	 * @param afterCall whether the room is opened for a call that just ended
	 */
	public void openRoom(final String number, boolean afterCall, final ChatRoomListener listener) {
		Logger.debug(TAG, "openRoom: number=[" + number + "] afterCall=[" + afterCall + "]");
		final String userId = Utilities.normalize050Prefix(number);
		ChatPreferences.create11PrivateRoom(userId, new CreateRoomCallback() {
			@Override
			public void onSuccess(String roomId, boolean blocked) {
				ChatPreferences.saveRoomMapping(userId, roomId);
				ChatClientFactory.getInstance().updateUser(Utilities.fixIntPrefix(userId), true);
				listener.onChatRoomResult(null, roomId);
			}

			@Override
			public void onError(int errorCode) {
				listener.onChatRoomResult(new ChatRoomRequest(errorCode, "create11PrivateRoom failed"), null);
			}
		});
	}

	/**
	 * Shows the chat notification for a chat push message; other push messages are left alone.
	 */
	public void handlePushIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(PUSH_KEY)) {
			return;
		}
		String roomId = intent.getStringExtra(PUSH_ROOM_ID);
		Context context = ChatPreferences.getAppContext();
		Logger.debug(TAG, "handlePushIntent: roomId=[" + roomId + "]");
		ChatPreferences.notifiedRoomId = roomId;
		if (context != null && ChatSettingsStore.isNotifyEnabled(context)) {
			Utilities.showChatNotification(context, roomId);
		}
	}

	/**
	 * Logs in to the chat server with the account and the push registration id.
	 */
	public void sendLoginInfo(String registrationId, String accountId, String loginId, String password) {
		Context context = ChatPreferences.getAppContext();
		boolean sendToken = context == null || !ChatSettingsStore.isDontPushToken(context);
		ChatPreferences.setLoginInfo(loginId, password, sendToken ? registrationId : null);
		ChatPreferences.login();
	}

	/**
	 * The chat contract was cancelled: the connection is closed and the chat data dropped.
	 */
	public void cancel() {
		ChatPreferences.disconnect();
		ChatPreferences.resetDatabase();
	}
}
