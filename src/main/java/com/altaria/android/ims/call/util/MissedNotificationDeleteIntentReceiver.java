package com.altaria.android.ims.call.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.call.NotificationUtil;
import app.util.Logger;

/**
 * Receives the delete intent of a missed-call notification. The count notification's intent
 * carries no extra and resets the missed count; a per-call notification's intent carries
 * call_log_id and clears that call's notification.
 */
public class MissedNotificationDeleteIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long callLogId = intent.getLongExtra("call_log_id", -1);
		Logger.debug("MissedNotificationDeleteIntentReceiver", "onReceive call_log_id: " + callLogId);
		if (callLogId == -1) {
			NotificationUtil.resetMissedCount(context);
		} else {
			NotificationUtil.clearMissedNotificationById(context, callLogId);
		}
	}
}
