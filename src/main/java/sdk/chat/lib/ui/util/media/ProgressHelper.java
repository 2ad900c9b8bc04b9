package sdk.chat.lib.ui.util.media;

import android.app.ProgressDialog;
import android.content.Context;

import chatmodule.sdk.base.core.util.ui.ChatUiUtils;

/**
 * The wait dialog of the chat room, shared with the other chat screens.
 */
public final class ProgressHelper {
    private ProgressHelper() {
    }

    public static void show(Context context, String message, boolean indeterminate, boolean cancelable) {
        ChatUiUtils.showProgressDialog(context, message, indeterminate, cancelable);
    }

    /**
     * Shows the dialog again after the screen came back, unless it is still shown.
     */
    public static void reshow(Context context, String message, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = ChatUiUtils.getProgressDialog();
        if (dialog == null || !dialog.isShowing()) {
            show(context, message, indeterminate, cancelable);
        }
    }

    public static void dismiss() {
        ChatUiUtils.dismissProgressDialog();
    }

    public static ProgressDialog getDialog() {
        return ChatUiUtils.getProgressDialog();
    }

    public static void runOnMain(Runnable runnable) {
        ChatUiUtils.postToMainThread(runnable);
    }
}
