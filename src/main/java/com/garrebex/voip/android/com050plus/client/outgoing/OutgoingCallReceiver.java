/*
 * Handles the outgoing-call broadcast by passing the current result number, the originally dialed
 * number and the configured delay to handleNewOutgoingCall. When that returns true it clears the
 * result data, which cancels the mobile call.
 */
package com.garrebex.voip.android.com050plus.client.outgoing;

import app.outgoingcall.OutgoingCallUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger;

public class OutgoingCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// In an ordered broadcast, earlier receivers may already have changed this value, so it
		// can differ from EXTRA_PHONE_NUMBER.
		String resultNumber = getResultData();
		String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		Logger.v("OutgoingCallReceiver", "Received [" + action + "]. getResultData()=[" + resultNumber + "], EXTRA_PHONE_NUMBER=[" + phoneNumber + "]");

		if (OutgoingCallUtils.handleNewOutgoingCall(context, resultNumber, phoneNumber, OutgoingCallUtils.getCallDelayTimeout(context))) {
			// Cancel mobile phone call
			setResultData(null);
		}
	}

}
