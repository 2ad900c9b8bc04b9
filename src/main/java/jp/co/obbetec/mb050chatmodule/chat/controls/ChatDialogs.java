package jp.co.obbetec.mb050chatmodule.chat.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import chat.module.lib.core.ChatStyles;

/**
 * A confirmation with a positive and a negative button; the callback hears which one was tapped.
 * Messages and callback can be changed before each show.
 */
public class ChatDialogs extends AlertDialog {
	private ConfirmCallback callback;

	public ChatDialogs(Context context, String title, String message, String positiveText, String negativeText,
			ConfirmCallback callback) {
		super(context, ChatStyles.chat_alert_dialog);
		setTitle(title);
		this.callback = callback;
		setMessages(message, positiveText, negativeText);
	}

	public void setMessages(String message, String positiveText, String negativeText) {
		setMessage(message);
		setButton(BUTTON_POSITIVE, positiveText, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onPositive();
				}
			}
		});
		setButton(BUTTON_NEGATIVE, negativeText, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onNegative();
				}
			}
		});
	}

	public void setCallback(ConfirmCallback callback) {
		this.callback = callback;
	}
}
