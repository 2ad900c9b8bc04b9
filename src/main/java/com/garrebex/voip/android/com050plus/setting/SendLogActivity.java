/*
 * Lets the user start and stop diagnostic logging, clear recorded logs and send them by mail, with
 * button states driven by PhoneServiceConfig. The activity registers itself as the config's status
 * listener, and each onStatusChanged call recomputes which of the three buttons can be used. The
 * buttons open confirmation dialogs through DialogHelper with ids 1, 2 and 3, and onCreateDialog
 * maps those ids back to the builder methods; confirming a dialog calls into the config. A
 * broadcast receiver closes the screen when the logging enable timeout fires, and onDestroy
 * unregisters it and releases the config.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.logging.LogManager;
import app.phone.PhoneServiceConfig;
import app.util.DialogHelper;
import app.util.Logger;

import ims.settings.SettingsDatabase;

import oss.OssUtil;

public class SendLogActivity extends BaseActivity implements LogManager.StatusListener {
    private static final String TAG = "SendLogActivity";
    /**
     * This stays null until onCreate creates it. onDestroy uses that null check to decide whether
     * the receiver and the config need cleanup.
     */
    private PhoneServiceConfig phoneServiceConfig = null;
    private CheckBox logStartCheckBox;
    private Button logStartButton;
    private Button logClearButton;
    private Button logSendButton;

    /**
     * Finishes the activity when the timeout action arrives and ignores any other action. The
     * filter registered in onCreate admits only that action.
     */
    private BroadcastReceiver logEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onStatusChanged(boolean ready) {
        Logger.debug(TAG, "onRefresh: ready=[" + ready + "]");
        if (ready) {
            if (phoneServiceConfig.isLoggingActive()
                    || phoneServiceConfig.hasLogFiles()) {
                logStartButton.setEnabled(true);

            } else {
                logStartButton.setEnabled(true);
            }
            logStartCheckBox.setChecked(phoneServiceConfig.isLoggingActive());

            if (phoneServiceConfig.isServiceRecording()) {
                logClearButton.setEnabled(!phoneServiceConfig.isLoggingActive());
            } else {
                logClearButton.setEnabled(false);
            }
            if (phoneServiceConfig.hasLogFiles()) {
                logSendButton.setEnabled(true);
                return;
            }
        } else {
            Logger.warn(TAG, "logcat recorder is not ready");
            logStartButton.setEnabled(false);
            logClearButton.setEnabled(false);
        }
        logSendButton.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0613);
        phoneServiceConfig = new PhoneServiceConfig(this);
        phoneServiceConfig.setStatusListener(this);

        // This is set true here and reset to false in onDestroy, alongside the receiver
        // registration and unregistration.
        phoneServiceConfig.setReceiversRegistered(true);

        logStartCheckBox = (CheckBox) findViewById(R.id.com0613_check_log_start);
        logStartButton = (Button) findViewById(R.id.com0613_btn_log_start);
        logClearButton = (Button) findViewById(R.id.com0613_btn_log_clear);
        logSendButton = (Button) findViewById(R.id.com0613_btn_log_send);

        // The view fields must be assigned before this call because onStatusChanged uses them.
        // Passing false starts all three buttons disabled until the config reports ready.
        onStatusChanged(false);

        logStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While logging is active the button stops it at once. Starting logging needs
                // confirmation through dialog id 2.
                if (phoneServiceConfig.isLoggingActive()) {
                    phoneServiceConfig.stopLogging();
                } else {
                    DialogHelper.showDialog(SendLogActivity.this, 2, null);
                }
            }
        });

        logClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogHelper.showDialog(SendLogActivity.this, 1, null);
            }
        });

        logSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogHelper.showDialog(SendLogActivity.this, 3, null);
            }
        });

        // The receiver is registered last and is undone in onDestroy only when phoneServiceConfig
        // was created.
        registerReceiver(logEnableReceiver, new IntentFilter(LogEnableReceiver.ACTION_ENABLE_TIMEOUT));
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        if (phoneServiceConfig != null) {
            // The receiver is unregistered before the config is told the receivers are gone and
            // before it is released.
            unregisterReceiver(logEnableReceiver);
            phoneServiceConfig.setReceiversRegistered(false);
            phoneServiceConfig.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper helper) {
        // These ids match the ones the three buttons pass to DialogHelper.showDialog. Any other id
        // goes to the base class.
        switch (id) {
            case 2:
                return createStartLogDialog();
            case 3:
                return createSendLogDialog();
            case 1:
                return createClearLogDialog();
            default:
                return super.onCreateDialog(id, args, helper);
        }
    }

    private void appendHtml(Editable editable, String html) {
        // Flag 0 is the legacy HTML mode. The anchor becomes a URL span in the appended text, so
        // the link survives inside the dialog message.
        editable.append(Html.fromHtml(html, 0));
    }

    private Dialog createClearLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.com0613_log_clear_dlg);
        builder.setPositiveButton(ResourceIds.StringIds.positiveLabel()
                , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                phoneServiceConfig.clearLogs();
            }
        });
        // The negative button does nothing beyond the default dismissal of the dialog.
        builder.setNegativeButton(ResourceIds.StringIds.negativeLabel(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    private Dialog createSendLogDialog() {
        // The message is built as an Editable so the plain first string and the HTML link can be
        // joined into one styled text.
        final Editable editable = Editable.Factory.getInstance().newEditable(
                getText(R.string.com0613_send_check_dlg_1));

        appendHtml(editable,
                "<a href=\""
                + getString(R.string.com0613_send_check_dlg_2)
                        + "\">"
                        + getString(R.string.com0613_send_check_dlg_3)
                        + "</a>"
        );
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(editable)
                .setPositiveButton(R.string.common_ok
                        , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String subject = getString(R.string.com0613_mail_subject);
                        StringBuilder body = new StringBuilder();
                        body.append(getString(R.string.com0613_mail_body1));
                        String bodyValue = OssUtil.getPhoneNumber(getApplicationContext());
                        // The phone number line is added only when a non-empty number is
                        // available.
                        if (!TextUtils.isEmpty(bodyValue)) {
                            body.append(getString(R.string.com0613_mail_body2, bodyValue));
                        }
                        // The address and password come from preferences, falling back to resource
                        // defaults, and both pass through decodeValue.
                        String addr = getPrefString("pref_mail_addr", ResourceIds.StringIds.defaultMailAddress());
                        String pass = getPrefString("pref_mail_password", ResourceIds.StringIds.defaultMailPassword());

                        phoneServiceConfig.sendReport(body.toString(), addr, subject, pass);
                    }
                }
                ).setNeutralButton(R.string.common_cancel, null
                ).create();

        // The message TextView is looked up when the dialog is shown, and LinkMovementMethod is
        // set on it there. Without that movement method the link would not respond to taps.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dlg) {
                TextView message = (TextView) ((Dialog)dlg).findViewById(android.R.id.message);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                message.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Opening the link can throw from inside onTouchEvent. The error is logged
                        // and the touch is reported as consumed, so the dialog stays up.
                        try {
                            return v.onTouchEvent(event);
                        } catch (Throwable th) {
                            Logger.warnWithThrowable(TAG, "failed to start web browser. ", th);
                            return true;
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private Dialog createStartLogDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(R.string.com0613_start_check_dlg)
                .setPositiveButton(R.string.common_ok
                        , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        phoneServiceConfig.startLogging();
                        // The checkbox is ticked at once instead of waiting for the next status
                        // callback.
                        logStartCheckBox.setChecked(true);
                    }
                }).setNeutralButton(R.string.common_cancel, null
                ).create();
    }

    private String getPrefString(String key, int defaultId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default string is read from resources and then decoded exactly like a stored value.
        return SettingsDatabase.decodeValue(prefs.getString(key, getString(defaultId)));
    }
}
