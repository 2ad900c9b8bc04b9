package com.altaria.android.ims.call;

import android.app.Dialog;
import android.os.Bundle;

import app.util.DialogHelper;

/**
 * Base of the app's screens: a fragment activity that reports each lifecycle step to the
 * Application, and builds the dialogs that DialogHelper shows for it by id.
 */
public class BaseActivity extends LifecycleCallbacksSupportFragmentActivity
        implements DialogHelper.DialogCallbacks {

    /**
     * Builds the dialog with the given id. Screens override this for their own ids and hand the
     * others on; here there is none, so null.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
        return null;
    }

    /**
     * Updates the dialog with the given id before it is shown. Nothing to do here.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, DialogHelper dialogHelper) {
    }
}
