/*
 * Opens the chat detail screen for the room ID in an open-chat broadcast, unless the phone reports
 * a call in progress. The telephony check decides whether to open the screen at all, while the
 * in-app call checks only choose the task flags of the launched activity.
 */
package com.altaria.android.ims.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.altaria.android.ims.call.SpitzApplication;
import app.util.Logger;

import jp.co.obbetec.mb050chatmodule.chat.activity.ChatDetailActivity;

/**
 * Broadcast receiver for chat notifications.
 */
public class ChatNotificationReceiver extends BroadcastReceiver {
	/**
	 * Indicates whether a call is active.
	 * 
	 * @return true if a call is active.
	 */
	private boolean isCallActive() {
		// Checks four sources in a fixed order and stops at the first one that reports active,
		// logging which it was; returns false without logging when none does.
		String info = null;
		
		if ((Boolean) SpitzApplication.getObject(15)) {
			info = "HeadsUpNotification is active";
		}
		else if ((Boolean) SpitzApplication.getObject(3)) {
			info = "CallActivity is active";
		}
		else if (TestCallActivity.isActive) {
			info = "TestCallActivity is active";
		}
		else if (NonMemberTestCallActivity.isActive) {
			info = "NonMemberTestCallActivity is active";
		}
		else {
			return false;
		}
		
		Logger.info("ChatNotificationReceiver", info);
		return true;
	}
	
	/**
	 * Checks whether Android is in a call.
	 * 
	 * @param context
	 * @return True if the device is busy with a call.
	 */
	private boolean isDeviceInCall(final Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		int callState = telManager.getCallState();
		
		// Only CALL_STATE_IDLE counts as free; ringing, off-hook and any unknown state count as
		// busy, so onReceive drops the open request in all of those cases.
		switch (callState) {
		case TelephonyManager.CALL_STATE_IDLE:
			return false;

		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
		default:
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (!ChatBroadcasts.OPEN_CHAT_ACTION.equals(intent.getAction())) {
			return;
		}

		if (this.isDeviceInCall(context)) {
			Logger.info("ChatNotificationReceiver", "Device call state is busy");
			return;
		}
		
		String chatRoomId = intent.getStringExtra("chatRoomID");
		Logger.debug("ChatNotificationReceiver", "onReceive: roomId=[" + chatRoomId + "]");
		
		Intent chatIntent = new Intent(context, ChatDetailActivity.class);
		// NEW_TASK is needed because the activity is started from a receiver's context, not from
		// an activity.
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// During an in-app call the chat is brought up with RESET_TASK_IF_NEEDED. Otherwise
		// CLEAR_TOP finishes whatever sits above an existing chat detail screen in its task.
		if (this.isCallActive()) {
			chatIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		else {
			chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

        chatIntent.putExtra("chatRoomID", chatRoomId);
		context.startActivity(chatIntent);
	}
}
