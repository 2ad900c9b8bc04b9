package call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.util.DialogHelper;

/**
 * Plain-dialog helpers for screens: show and dismiss safely, and make links in an alert's message
 * clickable.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static void showDialog(Context context, Dialog dialog) {
        DialogHelper.showDialog(context, dialog);
    }

    public static void dismissDialog(Context context, Dialog dialog) {
        DialogHelper.dismissDialog(context, dialog);
    }

    /** Links in the message of a shown alert become clickable. */
    public static void decorate(Context context, AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        View message = dialog.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** Called before a dialog shows again: an alert gets decorated. */
    public static void prepare(Context context, Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            decorate(context, (AlertDialog) dialog);
        }
    }
}
