package app.call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class DialogHelper {
    public static void showAlertDialog(final Context context, final AlertDialog dialog) {
    }

    public static void showDialog(final Context context, final Dialog dialog) {
    }

    public static void dismissDialog(final Context context, final Dialog dialog) {
    }

    public static void cancelDialog(final Context context, final Dialog dialog) {
    }
}
