/*
 * Screen shown once cancellation is complete. Each time it is created, it records the contract as
 * cancelled through AppSettings.setContractCancelled. The back key and the single button both lead
 * to MainActivity with FLAG_ACTIVITY_CLEAR_TOP. If MainActivity is already in the task, every
 * activity above it, including this one, is finished, so the user cannot step back into the
 * cancellation flow.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivity;

import app.util.Logger;

import app.prefs.AppSettings;

import app.jaltatix.ConfigKeys.ServiceCode;

/**
 * 解約完了画面。
 */
public class CancellationCompletionActivity extends BasicOssActivity {

    // ------------------------------------------------------------------------
    // 制御用メソッド(onCreate, onResume等)
    // ------------------------------------------------------------------------

    @Override
    protected ServiceCode getStateListener() {
        // Service code this screen hands to the BasicOssActivity hook.
        return ServiceCode.COM0707;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("CancellationCompletionActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0707);

        // 戻るキーコントロール
        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // This callback is registered enabled and replaces the default back action:
                // instead of finishing only this screen, it opens MainActivity. It does not call
                // finish itself; removing this activity depends on the CLEAR_TOP flag.
                Intent intent = new Intent(CancellationCompletionActivity.this,
                        MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CancellationCompletionActivity.this.startActivity(intent);
            }
        });

        // メイン画面に戻るボタンのセット
        Button btn = (Button) findViewById(R.id.com0707_btn01);
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same navigation as the back callback, so both exits leave the screen the same
                // way.
                Intent intent = new Intent(CancellationCompletionActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CancellationCompletionActivity.this.startActivity(intent);
            }
        });

        // 利用停止状態に設定
        AppSettings.setContractCancelled(this);
    }

    @Override
    protected void onDestroy() {
        Logger.log("CancellationCompletionActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.log("CancellationCompletionActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.log("CancellationCompletionActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.log("CancellationCompletionActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.log("CancellationCompletionActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.log("CancellationCompletionActivity", "onStop");
        super.onStop();
    }

}
