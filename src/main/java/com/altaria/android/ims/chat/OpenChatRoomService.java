/*
 * Opens a chat room for a phone number and shows it only once the in-app call screen is gone.
 * onStartCommand converts the number and asks the shared room opener for the room. Two events then
 * meet through the flags callActivityDestroyed and chatRoomReady: the room result, and the
 * destruction of a CallActivity seen through application-wide activity callbacks registered in
 * onCreate. Whichever event arrives second launches ChatDetailActivity with the room ID and
 * initial phrase, then stops the service.
 */
package com.altaria.android.ims.chat;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.util.PhoneNumberConverter;
import app.util.Logger;

import chatlib.core.api.callback.ChatRoomListener;
import chatlib.core.api.callback.request.ChatRoomRequest;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatDetailActivity;

/**
 * Chat Room open service.
 */
public class OpenChatRoomService extends Service {
	private static final String TAG = OpenChatRoomService.class.getSimpleName();

	LifecycleCallbacksSupportApplication application;
	ChatRoomOpener chatRoomOpener;

	/**
	 * Set by the lifecycle listener when a CallActivity is destroyed before the room ID has
	 * arrived.
	 */
	boolean callActivityDestroyed = false;
	/**
	 * Set by the room callback when the room ID arrives while no CallActivity destruction has yet
	 * been seen.
	 */
	boolean chatRoomReady = false;
	/**
	 * launchChatDetailActivity reads phrase and roomId; each start command overwrites phrase.
	 */
	String phrase = null;
	String roomId = null;

	/**
	 * Launches the ChatDetailActivity.
	 */
	private void launchChatDetailActivity() {
		Logger.debug(TAG, "launchChatDetailActivity. RoomId=[" + roomId + "] Phrase=[" + phrase + "]");

		Intent chatIntent = new Intent(this, ChatDetailActivity.class);
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		chatIntent.putExtra("chatRoomID", roomId);
		chatIntent.putExtra("initialMessage", phrase);
		startActivity(chatIntent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug(TAG, "onCreate.");

		this.application = (LifecycleCallbacksSupportApplication) getApplication();
		// Registered here and removed in onDestroy, so the application stops calling into the
		// service once it is destroyed.
		this.application.addActivityCallbacks(lifecycleListener);

		this.chatRoomOpener = ChatManager.getInstance().getRoomOpener();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy.");

		this.application.removeActivityCallbacks(lifecycleListener);

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An empty or missing number stops the service at once with no room request. Otherwise the
		// number is converted using the phone ID (-1 when absent) before the opener is asked.
		long phoneId = intent.getLongExtra("phone_id", -1);
		String number = intent.getStringExtra("number");
		this.phrase = intent.getStringExtra("phrase");

		Logger.debug(TAG, "onStartCommand. PhoneID=[" + phoneId + "] Number=[" + number + "] Phrase=[" + this.phrase + "]");

		if (TextUtils.isEmpty(number)) {
			stopSelf();
		}
		else {
			String converted = PhoneNumberConverter.convert(this, phoneId, number);
			Logger.debug(TAG, "convertContactNumber: number=[" + converted + "]");

			this.chatRoomOpener.openRoom(converted, true, chatRoomListener);
		}
		
		return Service.START_STICKY_COMPATIBILITY;
	}

	ChatRoomListener chatRoomListener = new ChatRoomListener() {
		@Override
		public void onChatRoomResult(ChatRoomRequest request,
									   String chatRoomId) {
			Logger.debug(TAG, "callback: chatRoomID=[" + chatRoomId + "]");

			roomId = chatRoomId;

			// If the room arrives after the call screen has closed, the chat is launched now, but
			// only while flag 3 reports no active CallActivity. Otherwise nothing is launched here
			// and the service keeps running.
			if (callActivityDestroyed) {
				// Flag 3: CallActivity is active
				if (!(Boolean)SpitzApplication.getObject(3)) {
					launchChatDetailActivity();
					stopSelf();
				}
			}
			else {
				// The call screen is still open, so readiness is recorded and the destroy callback
				// launches the chat later.
				chatRoomReady = true;
			}
		}
	};

	LifecycleCallbacksSupportApplication.ActivityCallbacks lifecycleListener = new LifecycleCallbacksSupportApplication.ActivityCallbacks() {
		@Override
		public void onActivityRestarted(Activity activity) {}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Only CallActivity instances matter; the destruction of any other activity is
			// ignored.
			if (activity instanceof CallActivity) {
				if (chatRoomReady) {
					launchChatDetailActivity();
					stopSelf();
				}
				else {
					callActivityDestroyed = true;
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityStopped(Activity activity) {}
	};
}
