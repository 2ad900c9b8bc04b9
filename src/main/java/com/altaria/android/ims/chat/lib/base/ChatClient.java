package com.altaria.android.ims.chat.lib.base;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.altaria.android.ims.chat.ChatBroadcasts;
import com.altaria.android.ims.chat.ChatManager;

import app.util.Logger;
import chatlib.core.api.callback.request.ChatRoomRequest;
import imschat.lib.core.client.ChatRequestCallback;

/**
 * The app side of the chat module: logging, the phone's contacts, the app's intents and the
 * lifecycle of the chat screens. The application context is taken from the first screen that
 * reports its lifecycle.
 */
public class ChatClient {
	/** Numbers that have chatted, with the contact phone row they belong to. */
	private static final Uri CHATTED_URI = Uri.parse("content://com.altaria.android.ims.chat.provider/chat_result_numbers");

	private static final String PREFS = "chat_client";

	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext();
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ---- logging

	public void verbose(String tag, String message) {
		Logger.verbose(tag, message);
	}

	public void debug(String tag, String message) {
		Logger.debug(tag, message);
	}

	public void info(String tag, String message) {
		Logger.info(tag, message);
	}

	public void notice(String tag, String message) {
		Logger.notice(tag, message);
	}

	public void warnWithException(String tag, String message, Throwable t) {
		Logger.warn(tag, message, t);
	}

	public void errorWithException(String tag, String message, Throwable t) {
		Logger.error(tag, message, t);
	}

	public void exception(String tag, String message, Throwable t) {
		Logger.exception(tag, message, t);
	}

	public void fatal(String tag, String message) {
		Logger.fatal(tag, message);
	}

	// ---- lifecycle of the chat screens

	public void create(Activity activity, Bundle savedInstanceState) {
		setContext(activity);
	}

	public void start(Activity activity) {
	}

	public void restart(Activity activity) {
	}

	public void resume(Activity activity) {
		setContext(activity);
	}

	public void pause(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void saveState(Activity activity, Bundle outState) {
	}

	public void destroy(Activity activity) {
	}

	// ---- contacts

	/**
	 * Columns: _id, display_name.
	 */
	public Cursor queryContactCursor(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return context.getContentResolver().query(uri, new String[] {
				ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	}

	/**
	 * Columns: contact id, display name, status line (the number), photo id.
	 */
	public Cursor queryContact(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return context.getContentResolver().query(uri, new String[] {
				ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.PHOTO_ID }, null, null, null);
	}

	/**
	 * Contacts whose name or number matches the filter, in the column order of
	 * {@link #queryContact(String)}. An empty filter lists every contact with a number.
	 */
	public Cursor searchContacts(String filter) {
		String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.CONTACT_STATUS, ContactsContract.Contacts.PHOTO_ID };
		Uri uri = (filter == null || filter.length() == 0) ? ContactsContract.Contacts.CONTENT_URI
				: Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
		return context.getContentResolver().query(uri, projection,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[] { "1" },
				ContactsContract.Contacts.DISPLAY_NAME);
	}

	/**
	 * Column 0: the numbers of the contact.
	 */
	public Cursor queryPhoneNumbers(long contactId) {
		return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) },
				null);
	}

	/**
	 * @return the photo bytes, or null when the contact has none
	 */
	public byte[] loadPhoto(long photoId) {
		if (photoId <= 0) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getBlob(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * @return the contact name of the number, or null
	 */
	public String getUserName(String number) {
		Cursor cursor = queryContactCursor(number);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(1);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The app keeps no group call state for chat rooms, so there is never a row.
	 */
	public Cursor queryChatRoomGroupStateCursor(boolean isRingOut, long recordId) {
		return null;
	}

	// ---- chat users

	/**
	 * Records whether the number has chatted, in the chat provider.
	 */
	public void setChatted(String number, boolean chatted) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(CHATTED_URI, "number=?", new String[] { number });
		if (chatted) {
			ContentValues values = new ContentValues();
			values.put("phone_id", findPhoneId(number));
			values.put("number", number);
			resolver.insert(CHATTED_URI, values);
		}
	}

	private long findPhoneId(String number) {
		Cursor cursor = queryContactCursor(number);
		try {
			return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Records whether the number is a chat user.
	 */
	public void updateUser(String number, boolean registered) {
		prefs().edit().putBoolean("user_" + number, registered).apply();
	}

	public boolean isRegistered(String number) {
		return prefs().getBoolean("user_" + number, false);
	}

	public boolean isDoNotNotifyCallerId() {
		return prefs().getBoolean("do_not_notify_caller_id", false);
	}

	public boolean isNotificationDisabled() {
		return prefs().getBoolean("notification_disabled", false);
	}

	// ---- the app

	public String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The app's main screen.
	 */
	public Intent getMainIntent() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
		}
		return intent;
	}

	/**
	 * Where a closed room goes back to: the main screen.
	 */
	public Intent getCloseIntent() {
		return getMainIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * The main screen, whose tabs hold the contacts.
	 */
	public Intent getContactListIntent() {
		return getMainIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Opens the room through ChatNotificationReceiver, which holds it back during a call.
	 */
	public PendingIntent getRoomPendingIntent(String roomId) {
		Intent intent = new Intent(ChatBroadcasts.OPEN_CHAT_ACTION).setPackage(context.getPackageName());
		intent.putExtra("chatRoomID", roomId);
		return PendingIntent.getBroadcast(context, roomId == null ? 0 : roomId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void handlePushIntent(Intent intent) {
		ChatManager.getInstance().getRoomOpener().handlePushIntent(intent);
	}

	/**
	 * Cancels the chat contract of this account.
	 */
	public void cancelContact(ChatRequestCallback callback) {
		ChatManager.getInstance().getRoomOpener().cancel();
		callback.onResult(new ChatRoomRequest(0, "OK"));
	}
}
