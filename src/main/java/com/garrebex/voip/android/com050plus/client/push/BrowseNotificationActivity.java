/*
 * Activity that opens a configured web notification page in a browser and then closes itself. On
 * creation it decodes an address from a string resource and asks OssUtil to open it. If that
 * works, the activity finishes at once. Otherwise it shows dialog 1, a non-cancelable message
 * whose Close button finishes the activity. Both onCreate and finish pass 0,0 to
 * overridePendingTransition, so the activity shows no enter or exit animation.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BaseActivity;

import call.DialogUtils;

import app.util.DialogHelper;
import app.util.Logger;

import ims.settings.SettingsDatabase;

import oss.OssUtil;

/**
 * Opens the web notification page in a web browser.
 *
 */
public class BrowseNotificationActivity extends BaseActivity {

    /**
     * Opens the web browser and finishes.
     * Otherwise, shows an error dialog.
     */
    private void checkBrowserAndFinish() {

        //open web browser
        String link = SettingsDatabase.decodeValue(getString(R.string.defval_web_notification));
        // openWebBrowser reports whether a browser took the link. Finishing only on true keeps the
        // activity alive, so the error dialog has a window to attach to.
        if (OssUtil.openWebBrowser(this, link)) {
            finish();
        } else {
            //Not found web browser.
            DialogHelper.show(BrowseNotificationActivity.this, 1, null);
        }

    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle arguments,
                                DialogHelper dialogHelper) {
        switch (id) {
            case 1:
                DialogUtils.dismissDialog(this, dialog);
                break;
        }

        // Dialog 1 is handled above, and every id still goes through the base preparation.
        super.onPrepareDialog(id, dialog, arguments, dialogHelper);
    }

    @Override
    public void finish() {
        Logger.debug(BrowseNotificationActivity.class.getSimpleName(), "finish");
        super.finish();

        // Passing 0,0 here replaces the default exit animation. It is called right after
        // super.finish(), which is where Android applies it.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same as in finish(): no enter animation, so the screen does not visibly slide in before
        // it closes.
        overridePendingTransition(0, 0);

        Logger.debug(BrowseNotificationActivity.class.getSimpleName(), "onCreate");

        // Runs during creation, so a successful browser launch finishes the activity before it is
        // ever shown.
        checkBrowserAndFinish();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                // Set through the helper before the dialog is built. The Close button, which
                // finishes the activity, is then the intended way out.
                dialogHelper.setCancelable(false);
                dialog = new AlertDialog.Builder(BrowseNotificationActivity.this)
                        .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }

                        }).setMessage(getString(R.string.com0601_btn13_no_valid_browser)).create();
                break;
            default:
                // Any other id is left to the base activity.
                dialog = super.onCreateDialog(id, args, dialogHelper);
        }
        return dialog;
    }
}
