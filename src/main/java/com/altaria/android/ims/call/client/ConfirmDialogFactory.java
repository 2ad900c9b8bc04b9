/*
 * Builds a confirm/cancel AlertDialog that reports the user's choice to the activity when the
 * activity implements ConfirmListener. The positive button calls onConfirm, the negative button
 * calls onDecline, and a cancel listener registered on the supplied DialogHelper also calls
 * onDecline. For any other activity the buttons only dismiss the dialog.
 */
package com.altaria.android.ims.call.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.util.DialogHelper;

import com.altaria.android.ims.call.ResourceIds;

public class ConfirmDialogFactory {

    public interface ConfirmListener {
        void onConfirm();
        void onDecline();
    }

    /**
     * Returns the dialog without showing it. The title, message and button labels are passed as
     * resource ids for the builder to resolve.
     */
    public AlertDialog createDialog(final Activity activity, DialogHelper helper) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(ResourceIds.StringIds.confirmTitle())
                .setMessage(ResourceIds.StringIds.confirmMessage())
                .setPositiveButton(ResourceIds.StringIds.okLabel(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof ConfirmListener) {
                                    ((ConfirmListener)activity).onConfirm();
                                }
                            }
                        })
                .setNegativeButton(ResourceIds.StringIds.cancelLabel(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof ConfirmListener) {
                                    ((ConfirmListener)activity).onDecline();
                                }
                            }
                        })
                .create();
        // Registered on the given helper rather than on the dialog; a cancel reported there
        // reaches the activity the same way as the negative button.
        helper.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity instanceof ConfirmListener) {
                    ((ConfirmListener)activity).onDecline();
                }
            }
        });
        return dialog;
    }
}
