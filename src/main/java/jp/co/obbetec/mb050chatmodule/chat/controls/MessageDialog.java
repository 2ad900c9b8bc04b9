package jp.co.obbetec.mb050chatmodule.chat.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import chat.module.lib.core.ChatStyles;

/**
 * A message with one button that closes it.
 */
public class MessageDialog extends AlertDialog {
	public MessageDialog(Context context, String message, String title, String buttonText) {
		super(context, ChatStyles.chat_alert_dialog);
		setTitle(title);
		setMessage(message);
		setButton(BUTTON_POSITIVE, buttonText, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows the dialog; only its button closes it.
	 */
	public void display() {
		setCancelable(false);
		show();
	}
}
