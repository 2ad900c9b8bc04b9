/*
 * Activity that applies a push notification setting change chosen by the push_timing extra, then
 * finishes with RESULT_OK or RESULT_CANCELED. For FIRST_BOOT and CHANGE_SETTING_OFF_TO_ON, it
 * shows a non-cancelable yes/no dialog. Yes turns push on in both PushHelper and AppSettings and
 * succeeds, while no cancels. CHANGE_SETTING_ON_TO_OFF turns both off at once without asking.
 * Dialog 0 is a wait spinner shown around each update. The error dialog shows errorMessage and
 * cancels when closed.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.article.ContractEvent;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BaseActivity;

import call.DialogUtils;

import app.util.DialogHelper;
import app.util.Logger;

import app.ui.MessageDialog;

import app.push2.PushHelper;
import app.prefs.AppSettings;

/**
 * Turns push notification ON (after asking) or OFF.
 * Finish with result. (if cancelled, result is RESULT_CANCELED)
 *
 */
public class PushActivity extends BaseActivity {

    private static final String TAG = PushActivity.class.getSimpleName();
    /**
     * Parsed from the intent in onCreate, and it selects which flow runs.
     */
    private ContractEvent pushTiming = null;
    /**
     * Text put into the error dialog each time it is prepared.
     */
    private String errorMessage = null;

    private Dialog createPermissionDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(R.string.push_dialog_permission)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        //set Push registration ON state.
                        //set it in local storage.

                        DialogHelper.show(PushActivity.this, 0, null);
                        // Both stores are updated on the UI thread inside this click, between
                        // showing and dismissing the wait dialog, and then the activity finishes.
                        PushHelper.setPushEnabled(PushActivity.this, true);
                        AppSettings.setPushNotifyEnabled(PushActivity.this, true);
                        DialogHelper.dismiss(PushActivity.this, 0);

                        finishWithSuccess();
                    }

                }).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                        cancelAndFinish();
                    }

                }).create();
    }

    private Dialog createWaitDialog(final DialogHelper dialogHelper) {
        ProgressDialog dialog = new ProgressDialog(PushActivity.this);
        dialog.setMessage(getString(R.string.com0000_common_wait));

        // If the wait dialog is ever cancelled, the whole request ends with RESULT_CANCELED.
        dialogHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelAndFinish();
            }
        });

        return dialog;
    }

    private void cancelAndFinish() {
        // The result is set before finish() so the caller receives it.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, DialogHelper dialogHelper) {
        switch (id) {
            case R.id.error_dialog:
                // Assumes the dialog was built by MessageDialog.MessageDialogBuilder in onCreateDialog.
                MessageDialog messageDialog = (MessageDialog) dialog;
                // Set on every preparation, so a reused dialog shows the current errorMessage.
                messageDialog.setMessage(errorMessage);
                break;
        }

        super.onPrepareDialog(id, dialog, args, dialogHelper);
        // The error dialog is shown explicitly, after the base class has prepared it.
        if (id == R.id.error_dialog) {
            //show dialog
            DialogUtils.showDialog(this, dialog);
        }
    }

    @Override
    public void finish() {
        Logger.debug(PushActivity.class.getSimpleName(), "finish");
        super.finish();

        // Passing 0,0 right after finishing removes the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        Logger.debug(PushActivity.class.getSimpleName(), "onCreate");

        Intent intent = getIntent();
        // Without an intent there is no timing to act on, so the caller gets RESULT_CANCELED.
        if (intent == null) {
            cancelAndFinish();
            return;
        }

        // The extra holds an enum constant name, e.g. "FIRST_BOOT".
        pushTiming = ContractEvent.valueOf(intent.getStringExtra("push_timing"));
        if (pushTiming == null) {
            cancelAndFinish();
            return;
        }
        Logger.debug(TAG, "PushTiming=[" + pushTiming.name() + "]");

        switch (pushTiming) {
            case FIRST_BOOT:
            case CHANGE_SETTING_OFF_TO_ON:
                // Ask whether to turn push notification on.
                DialogHelper.show(PushActivity.this, 1, null);
                break;
            case CHANGE_SETTING_ON_TO_OFF:
                // 「ProgressDialog」を表示する
                DialogHelper.show(PushActivity.this, 0, null);
                //set Push registration OFF state.

                PushHelper.setPushEnabled(PushActivity.this, false);
                AppSettings.setPushNotifyEnabled(PushActivity.this, false);
                DialogHelper.dismiss(PushActivity.this, 0);

                // Turning push off never asks the user and always reports RESULT_OK.
                finishWithSuccess();
                break;

            // Any other ContractEvent is not handled here and ends as cancelled.
            default:
                cancelAndFinish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(PushActivity.class.getSimpleName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.debug(PushActivity.class.getSimpleName(), "onNewIntent");
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                // The wait and permission dialogs are non-cancelable, so the permission dialog can
                // only be left through yes or no.
                dialogHelper.setCancelable(false);
                dialog = createWaitDialog(dialogHelper);
                break;
            case 1:
                dialogHelper.setCancelable(false);
                dialog = createPermissionDialog();
                break;
            case R.id.error_dialog:
                // Built with the helper so it is a MessageDialog, the type onPrepareDialog casts
                // it to.
                dialog = new MessageDialog.MessageDialogBuilder(this, dialogHelper)
                        .setCloseListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                cancelAndFinish();

                            }
                        }).build();
                break;
            default:
                dialog = super.onCreateDialog(id, args, dialogHelper);
        }
        return dialog;
    }
}
