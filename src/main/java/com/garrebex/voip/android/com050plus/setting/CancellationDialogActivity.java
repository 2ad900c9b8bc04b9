/*
 * Activity that exists only to show a cancellation notice dialog. In onCreate it asks DialogHelper
 * for dialog id 0, which onCreateDialog builds as a non-cancelable alert with one positive button.
 * Pressing that button clears the notice flag through OssUtil, opens the main activity on its
 * dialer tab, and finishes this activity. The activity also finishes itself whenever it is paused,
 * so it does not stay behind other screens.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.util.DialogHelper;

import oss.OssUtil;

public class CancellationDialogActivity extends BaseActivity {
    
    /** ダイアログを表示する */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        DialogHelper.showDialog(this, 0, null);
    }
    
    @Override
    protected void onPause() {
        
        // The isFinishing check skips a second finish call when the positive button has already
        // finished the activity.
        if (isFinishing() == false)
            dismissActivity();
        
        super.onPause();
    }
    
    /**アクティビティ自身のdismiss*/
    private void dismissActivity() {
        
        finish();
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper builder) {
        
        // Any id other than 0 is passed to the base implementation unchanged.
        if (id != 0)
            return super.onCreateDialog(id, args, builder);
        
        // setCancelable(false) is applied to the helper, so leaving the dialog depends on the
        // positive button or on the pause handling above.
        builder.setCancelable(false);
        return buildDialog();
    }
    
    /** 解約通知ダイアログを生成する */
    private Dialog buildDialog() {
        
        return new AlertDialog.Builder(this).setMessage(getString(ResourceIds.StringIds.cancellationDialogMessageId()))
            .setPositiveButton(ResourceIds.StringIds.positiveButtonLabelId(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The flag is cleared before navigating away, then the main activity is opened
                    // on its dialer tab and this activity is finished.
                    OssUtil.setCancellationNoticeFlag(getApplicationContext(), false);

                    OssUtil.startMainActivityWithDialerTab(CancellationDialogActivity.this);

                    dismissActivity();

                }
            }).create();
    }

}
