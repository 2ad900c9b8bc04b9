/*
 * Cancellation screen that only lets the user proceed to CancellationReasonActivity after ticking
 * an agreement checkbox. The proceed button starts disabled, and every click on the checkbox
 * copies its checked state to the button. The button opens the reason screen without finishing
 * this activity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.garrebex.voip.android.com050plus.R;

import app.util.Logger;

import app.jaltatix.ConfigKeys.ServiceCode;

/**
 * 解約画面。
 */
public class CancellationActivity extends BasicOssActivity {

    // ------------------------------------------------------------------------
    // フィールド変数
    // ------------------------------------------------------------------------

    /** 解約するボタン */
    private Button proceedButton;

    // ------------------------------------------------------------------------
    // 制御用メソッド(onCreate, onResume等)
    // ------------------------------------------------------------------------

    @Override
    protected ServiceCode getStateListener() {
        // Service code this screen hands to the BasicOssActivity hook.
        return ServiceCode.COM0705;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("CancellationActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0705);
        this.disableBackKey();

        // 解約するボタンのリスナーセット
        proceedButton = (Button) findViewById(R.id.com0705_btn01);
        // Starts the reason screen and leaves this activity on the back stack.
        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CancellationActivity.this,
                        CancellationReasonActivity.class);
                CancellationActivity.this.startActivity(intent);
            }
        });

        // 同意チェックボックスのリスナーセット
        final CheckBox checkBox = (CheckBox) findViewById(R.id.com0705_checkbox01);
        // The click listener runs after the checkbox has toggled, so isChecked already holds the
        // new state. Unticking disables the button again.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean bChecked = checkBox.isChecked();
                proceedButton.setEnabled(bChecked);
            }
        });
        // The button starts disabled, so the user must click the checkbox before proceeding.
        proceedButton.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        Logger.log("CancellationActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.log("CancellationActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.log("CancellationActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.log("CancellationActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.log("CancellationActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.log("CancellationActivity", "onStop");
        super.onStop();
    }

}
