/*
 * Adds startup permission requests, network registration and a phone-state permission prompt to
 * the base main activity. onCreate requests the startup permissions and attaches the call
 * controller when the application object at index 3 is false. A tab change registers the account's
 * user id with NetworkManager under the same condition. After the default tab is chosen, a dialog
 * asks for phone-state permission when it is missing and shouldCheckReadPhoneState holds. A resume
 * that finds phone-state permission newly granted since the last pause registers the telephony
 * listener.
 */
package com.garrebex.voip.android.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.CallingStateMonitor;
import app.contacts.ui.ImsActions;
import app.device.DeviceEnvironment;
import app.permission.PermissionDialogFragment;
import app.util.DialogHelper;
import app.util.Logger;
import app.util.NetworkActions;

import carrier.AppPermissions;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.net.NetworkManager;

import account.AccountResolver;

public class MainActivity extends com.altaria.android.ims.call.client.MainActivity {
    /**
     * An intent with this action, delivered to the running activity, closes it in onNewIntent.
     */
    public static final String ACTION_FINISH = DeviceEnvironment.actionPrefix + "FINISH";

    private static final int SHOW_PERMISSION_ERROR_DIALOG = 10000;

    /**
     * Set at pause when phone-state permission is missing; onResume uses it to detect a grant made
     * while the activity was away.
     */
    private boolean phonePermissionPending = false;

    private boolean isSpitzReady() {
        return (Boolean) SpitzApplication.getObject(3);
    }

    private void showCallPermissionSettingDialog() {
        Logger.info("MainActivity", "showAppInfoSettingDialogForCallPermission");
        PermissionDialogFragment dialog = PermissionDialogFragment
                .newInstance("CellularPermission",
                        ResourceIds.StringIds.cellularPermissionMessageId());
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(dialog, null);
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onTabChanged(String id) {
        super.onTabChanged(id);

        BaseComApplication app = (BaseComApplication) getApplication();
        String ntuid = app.getAccountUserId();
        // Registration needs a user id; without an account nothing is registered.
        if (ntuid != null) {
            if (!isSpitzReady()) {
                NetworkManager.getInstance(this).register(ntuid);
            }
        }
    }

    @Override
    protected void selectDefaultTab() {
        super.selectDefaultTab();

        // The check runs after the default tab is selected, so getCurrentTabId reflects it.
        checkReadPhoneStatePermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestStartupPermissions();

        if (!(Boolean) SpitzApplication.getObject(3)) {
            BaseComApplication app = (BaseComApplication) getApplicationContext();
            app.getCallController().attach(this);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = (intent == null) ? null : intent.getAction();

        if (ACTION_FINISH.equals(action)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        phonePermissionPending = NetworkActions.hasPermissions(this, AppPermissions.phoneStatePermissions) != true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (phonePermissionPending
                && NetworkActions.hasPermissions(this, AppPermissions.phoneStatePermissions)) {
            CallingStateMonitor.getInstance().registerTelephonyListener();
            NetworkActions.refreshAfterPermission(this);
        }
    }

    /**
     * Prompts only when an account exists, confirmation is done, the Dialer tab is current, and
     * the activity was not opened with the IMS log action.
     */
    protected boolean shouldCheckReadPhoneState() {
        return AccountResolver.hasAccount(this) && PushCallUtils.isConfirmDone(this)
                && "Dialer".equals(getCurrentTabId())
                && !ImsActions.ACTION_IMS_LOG.equals(getIntent().getAction());
    }

    protected void checkReadPhoneStatePermission() {
        if (NetworkActions.hasPermissions(this, AppPermissions.phoneStatePermissions)) {
            return;
        }

        if (!shouldCheckReadPhoneState()) {
            return;
        }

        Logger.info("MainActivity", "checkReadPhoneStatePermission");
        // The dialog id is routed back to onCreateDialog, which builds the prompt.
        DialogHelper.showDialog(this, SHOW_PERMISSION_ERROR_DIALOG, null);
    }

    protected void requestStartupPermissions() {
        NetworkActions.requestPermissions(this, AppPermissions.startupPermissions);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper helper) {
        if (SHOW_PERMISSION_ERROR_DIALOG == id) {
            return new AlertDialog.Builder(this)
                    .setTitle(ResourceIds.StringIds.dialogTitleId())
                    .setMessage(ResourceIds.StringIds.dialogMessageId())
                    .setPositiveButton(ResourceIds.StringIds.positiveButtonId(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String[] permissions = AppPermissions.phoneStatePermissions;

                                    // When a request is still possible, the system prompt is
                                    // shown; otherwise the app-settings dialog is shown.
                                    if (NetworkActions.canRequestPermissions(MainActivity.this, permissions)) {
                                        Logger.info("MainActivity", "requestPermissions READ_PHONE_STATE");
                                        ActivityCompat.requestPermissions(MainActivity.this, permissions, 0x7D0);
                                    } else {
                                        /* Permanently denied. Show the app settings dialog. */
                                        showCallPermissionSettingDialog();
                                    }
                                }
                            }).create();
        }

        return super.onCreateDialog(id, args, helper);
    }
}
