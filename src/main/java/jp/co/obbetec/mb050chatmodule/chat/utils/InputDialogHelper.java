package jp.co.obbetec.mb050chatmodule.chat.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;

/**
 * A dialog asking for one line of text.
 */
public class InputDialogHelper {
    public interface InputCallback {
        void onInput(String result);
    }

    private final Context context;
    private String defaultText = "";

    public InputDialogHelper(Context context) {
        this.context = context;
    }

    public void setDefaultText(String text) {
        defaultText = text;
    }

    /**
     * OK hands the text to the callback; Cancel drops it.
     */
    public AlertDialog show(String title, final InputCallback callback) {
        final EditText input = new EditText(context);
        input.setText(defaultText);
        return new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(ChatStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onInput(input.getText().toString());
                    }
                })
                .setNegativeButton(ChatStrings.cancel, null)
                .show();
    }
}
