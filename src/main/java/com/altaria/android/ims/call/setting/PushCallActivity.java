/*
 * Runs one push-call on/off change chosen by the push_call_timing intent extra, then finishes with
 * RESULT_OK or RESULT_CANCELED and no transition animation. Turning on means confirming in a
 * dialog, fetching a registration token and sending "on"; turning off sends "off" straight away.
 * sendPushSetting uses SendPushCallSettingTask only when a registration id is stored, and
 * completeSetting saves the result locally either way. Failures store the exception and its
 * message and show the error dialog, whose close cancels the activity; they are kept across
 * recreation through onSaveInstanceState. Dialog requests made while paused wait in
 * pendingDialogId until onResume.
 */
package com.altaria.android.ims.call.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import account.AccountResolver;
import app.events.SystemEvent;
import app.voip.bridge.ImsServiceLauncher;
import app.push2.PushHelper;
import app.device.ObjectCache;
import app.ui.MessageDialog;
import app.util.DialogHelper;
import app.util.IntentExtras;
import app.util.Logger;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.client.push.call.SendPushCallSettingTask;
import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds;

import pcall.network.OssException;

public class PushCallActivity extends BaseActivity {
    private static final String TAG = "PushCallActivity";
    /**
     * Text shown by the error dialog; onPrepareDialog copies it in each time that dialog is shown.
     */
    private String errorMessage = null;
    /**
     * Id of a dialog requested while the activity was not resumed, or -1; only the latest request
     * is kept.
     */
    private int pendingDialogId = -1;
    private SystemEvent pushTiming = null;
    private SendPushCallSettingTask pushSettingTask = null;
    private ImsServiceLauncher pushManager;
    /**
     * True between onResume and onPause; decides whether showDialogWhenResumed shows a dialog now
     * or defers it.
     */
    private boolean resumed = false;
    /**
     * Last failure, saved ahead of errorMessage in onSaveInstanceState so the message can be
     * rebuilt from it.
     */
    private Exception error = null;

    private Dialog createConfirmDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(ResourceIds.StringIds.pushCallEnableConfirmMessage())
                .setPositiveButton(ResourceIds.StringIds.yesLabel(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dialog 0 is the progress dialog; it stays up until a failure
                                // dismisses it or the activity finishes.
                                DialogHelper.showDialog(PushCallActivity.this, 0, null);
                                PushCallActivity.this.registerForPush();
                            }
                        })
                .setNegativeButton(ResourceIds.StringIds.cancelLabel(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PushCallActivity.this.cancelAndFinish();
                            }
                        }).create();
    }

    private Dialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(ResourceIds.StringIds.progressMessage()));
        return progressDialog;
    }

    private Dialog createChangeConfirmDialog() {
        return (new AlertDialog.Builder(this))
                .setMessage(ResourceIds.StringIds.pushCallFirstBootMessage())
                .setPositiveButton(ResourceIds.StringIds.yesLabel(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either answer marks the first-boot confirmation as done, so the
                                // question counts as answered whether the user chose on or off.
                                PushCallUtils.setConfirmDone(PushCallActivity.this, true);
                                DialogHelper.showDialog(PushCallActivity.this, 0, null);
                                PushCallActivity.this.registerForPush();
                            }
                        })
                .setNegativeButton(ResourceIds.StringIds.noLabel(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PushCallUtils.setConfirmDone(PushCallActivity.this, true);
                                DialogHelper.showDialog(PushCallActivity.this, 0, null);
                                PushCallActivity.this.sendPushSetting(Boolean.FALSE);
                            }
                        }).create();
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks for the push registration token asynchronously. On success the stored id is checked
     * against it and the "on" setting is sent. On failure the progress dialog is dismissed and the
     * error dialog is shown once resumed.
     */
    private void registerForPush() {
        Logger.debug(TAG, "pushRegisterForPushCall");
        PushCallUtils.fetchRegistrationId(new OnCompleteListener<String>() {

            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.getException() != null) {
                    Exception exception = task.getException();
                    Logger.warn(TAG, (new StringBuilder()).append("Failed to getToken: ")
                            .append(exception.getMessage()).toString());
                    error = exception;
                    errorMessage = getErrorMessage(error);
                    DialogHelper.dismissDialog(PushCallActivity.this, 0);
                    showDialogWhenResumed(R.id.error_dialog);
                } else {
                    String token = (String) task.getResult();
                    PushCallUtils.checkRegistrationIdChanged(PushCallActivity.this, token);
                    sendPushSetting(Boolean.TRUE);
                    return;
                }
            }
        });
    }

    /**
     * OssException gets its message from PushCallUtils, any other exception from PushHelper using
     * its message text; a null exception gives null.
     */
    private String getErrorMessage(Exception exception) {
        String s = null;
        if (exception != null) {
            if (exception instanceof OssException)
                s = PushCallUtils.getErrorMessage(getApplicationContext(), (OssException) exception);
            else
                s = PushHelper.getErrorMessage(this, exception.getMessage());
        }
        return s;
    }

    /**
     * A null argument means resend the stored setting, and nothing is sent when that setting is
     * off. With no stored registration id the task is not used and the change is applied locally
     * at once; otherwise completion waits for the task's callback.
     */
    private void sendPushSetting(Boolean enabled) {
        Logger.debug(TAG, (new StringBuilder()).append("sendPushCallSetting onOff=").append(enabled).toString());
        if (enabled == null) {
            boolean flag = PushCallUtils.isPushCallEnabled(this);
            Logger.debug(TAG, (new StringBuilder()).append("loaded push call on/off setting from DB: ")
                    .append(flag).toString());
            if (!flag)
                return;
            enabled = flag ? Boolean.TRUE : Boolean.FALSE;
        }
        final boolean turnOn = enabled.booleanValue();
        if (TextUtils.isEmpty(PushHelper.getRegistrationId(this))) {
            completeSetting(turnOn);
        } else {
            pushSettingTask = new SendPushCallSettingTask(this);
            pushSettingTask.setCallback(new SendPushCallSettingTask.Callback() {

                @Override
                public void onFailed(OssException ossException) {
                    // Once the activity is destroyed no dialog is touched; the failure is only
                    // logged.
                    if (isDestroyed()) {
                        Logger.debug(TAG, "SendPushCallSettingTask.onFailed Activity Destroyed");
                    } else {
                        Logger.debug(TAG, (new StringBuilder()).append("SendPushCallSettingTask.onFailed: reason=[").append(
                                ossException.getReason()).append("]").toString());
                        DialogHelper.dismissDialog(PushCallActivity.this, 0);
                        error = ossException;
                        errorMessage = getErrorMessage(error);
                        showDialogWhenResumed(R.id.error_dialog);
                    }
                }

                @Override
                public void onSuccess() {
                    Logger.debug(TAG, "SendPushCallSettingTask.onSuccess");
                    completeSetting(turnOn);
                }

            });
            pushSettingTask.send(turnOn ? "on" : "off");
        }
    }

    /**
     * Saves the flag, and when push calls are turned off starts the service from pushManager's
     * auto-start intent through startForegroundServiceCompat. The account state is refreshed and
     * the activity ends with RESULT_OK in both cases.
     */
    private void completeSetting(boolean flag) {
        PushCallUtils.setPushCallEnabled(this, flag);
        if (!flag)
            pushManager.startForegroundServiceCompat(this, pushManager.getAutoStartIntent(this));
        AccountResolver.refresh(this);
        finishOk();
    }

    /**
     * Shows the dialog now when resumed, clearing pendingDialogId if it was the deferred one.
     * Otherwise it remembers the id, replacing any earlier pending id, for onResume to show.
     */
    private void showDialogWhenResumed(int dialogId) {
        if (resumed) {
            DialogHelper.showDialog(this, dialogId, null);
            if (dialogId == pendingDialogId)
                pendingDialogId = -1;
        } else {
            pendingDialogId = dialogId;
            Logger.info(TAG, (new StringBuilder()).append("App is in background. Pending showDialog id: ")
                    .append(pendingDialogId).toString());
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle bundle, DialogHelper dialogHelper) {
        // Refreshing the message on every show keeps a reused error dialog in step with the latest
        // errorMessage.
        if (id == R.id.error_dialog)
            ((MessageDialog) dialog).setMessage(errorMessage);
        super.onPrepareDialog(id, dialog, bundle, dialogHelper);
    }

    @Override
    public void finish() {
        Logger.debug(TAG, (new StringBuilder()).append("finish called: ").append(hashCode()).toString());
        super.finish();
        // Called after super.finish so the closing transition has no animation, matching the one
        // suppressed in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.debug(TAG, "onCreate");
        overridePendingTransition(0, 0);
        pushManager = (ImsServiceLauncher) ObjectCache.get(1);
        // A saved error means the activity is being recreated after a failure. The message is
        // rebuilt from the exception or read back, and the intent is not handled again, so no
        // second request is sent.
        if (bundle != null) {
            error = IntentExtras.getSerializable(bundle, "pref_key_error_exception", Exception.class);
            if (error != null) {
                errorMessage = getErrorMessage(error);
                Logger.verbose(TAG, "show error dialog again.");
                return;
            }
            errorMessage = bundle.getString("pref_key_error_message");
            if (!TextUtils.isEmpty(errorMessage)) {
                Logger.verbose(TAG, "show error dialog again.");
                return;
            }
        }
        Intent intent = getIntent();
        // Intent checks run in order: an error message extra shows the error dialog directly;
        // otherwise a missing or unmatched timing cancels.
        if (intent == null) {
            cancelAndFinish();
        } else {
            errorMessage = intent.getStringExtra("push_call_error_message");
            if (!TextUtils.isEmpty(errorMessage)) {
                DialogHelper.showDialog(this, R.id.error_dialog, null);
            } else {
                String timing = intent.getStringExtra("push_call_timing");
                if (timing == null || (pushTiming = SystemEvent.valueOf(timing)) == null)
                    cancelAndFinish();
                else {
                    Logger.debug(TAG, (new StringBuilder()).append("PushCallSettingTiming=[").append(
                            pushTiming.name()).append("]").toString());
                    // FIRST_BOOT asks on or off, OFF_TO_ON asks for confirmation before
                    // registering, and ON_TO_OFF shows progress and sends off without asking. The
                    // default branch's place in the switch does not change which case matches, and
                    // every other timing cancels.
                    switch (pushTiming) {
                        case FIRST_BOOT:
                            DialogHelper.showDialog(this, 3, null);
                            break;

                        case CHANGE_PUSH_CALL_OFF_TO_ON:
                            DialogHelper.showDialog(this, 2, null);
                            break;

                        default:
                            cancelAndFinish();
                            break;

                        case CHANGE_PUSH_CALL_ON_TO_OFF:
                            DialogHelper.showDialog(this, 0, null);
                            sendPushSetting(Boolean.FALSE);
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent");
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        // Replays a dialog that was requested while paused, such as the error dialog from a
        // callback that arrived in the background.
        if (-1 != pendingDialogId)
            showDialogWhenResumed(pendingDialogId);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Only one of the two is saved: the exception when there is one, otherwise a non-empty
        // message.
        if (error != null)
            bundle.putSerializable("pref_key_error_exception", error);
        else if (!TextUtils.isEmpty(errorMessage))
            bundle.putString("pref_key_error_message", errorMessage);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, DialogHelper dialogHelper) {
        Dialog dialog;
        // Ids 0, 2 and 3 are the progress, enable-confirm and first-boot dialogs, and all three
        // are marked not cancelable through dialogHelper; any other id, error_dialog aside, goes
        // to the base class.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id, bundle, dialogHelper);
                break;

            case R.id.error_dialog:
                // Closing the error dialog cancels the whole activity.
                dialog = (new MessageDialog.MessageDialogBuilder(this, dialogHelper)).setCloseListener(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelAndFinish();
                            }

                        }).build();
                break;

            case 0:
                dialogHelper.setCancelable(false);
                dialog = createProgressDialog();
                break;

            case 2:
                dialogHelper.setCancelable(false);
                dialog = createConfirmDialog();
                break;
            case 3:
                dialogHelper.setCancelable(false);
                dialog = createChangeConfirmDialog();
                break;
        }
        return dialog;
    }
}
