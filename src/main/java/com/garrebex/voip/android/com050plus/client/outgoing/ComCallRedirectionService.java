/*
 * Call redirection hook for Android Q and later. For each outgoing call it passes the dialed
 * number to handleNewOutgoingCall with no delay, cancels the system call if that returns true, and
 * otherwise lets the call proceed unchanged.
 */
package com.garrebex.voip.android.com050plus.client.outgoing;

import app.outgoingcall.OutgoingCallUtils;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;

import app.util.Logger;

@TargetApi(Build.VERSION_CODES.Q)
public class ComCallRedirectionService extends CallRedirectionService {

	@Override
	public void onPlaceCall(@NonNull final Uri uri, @NonNull final PhoneAccountHandle phoneAccountHandle,
			final boolean b) {
		// Takes the part after the scheme, so "tel:0312" yields "0312"; the same value is passed
		// as both number arguments.
		String number = uri != null ? uri.getSchemeSpecificPart() : null;
		Logger.d("ComCallRedirectionService", "onPlaceCall" + " uri: " + uri);
		if (OutgoingCallUtils.handleNewOutgoingCall(this, number, number, 0L)) {
			Logger.d("ComCallRedirectionService", "cancelCall");
			cancelCall();
		} else {
			Logger.d("ComCallRedirectionService", "placeCallUnmodified");
			placeCallUnmodified();
		}
	}
}
