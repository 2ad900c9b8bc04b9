/*
 * Subscription-steps screen (service code COM0202) that relays screen-to-screen data. onCreate
 * reads a HashMap from the param extra and wraps it in an ImportRecord. The single button forwards
 * importRecord.getData() under the same key to ImportantExplanationActivity. The back key is
 * disabled, and each lifecycle override only logs and delegates to the superclass.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;

import app.auth.ImportRecord;

import app.util.IntentExtras;
import app.util.Logger;

import java.util.HashMap;

import app.jaltatix.ConfigKeys;

/**
 * 加入手順Activity(COM0202)
 */
public class SubscribeStepsActivity extends BasicOssActivity {

    // 画面間データ受渡しオブジェクト
    private ImportRecord importRecord;

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0202;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("SubscribeStepsActivity", "onCreate"); //$NON-NLS-1$
        super.onCreate(savedInstanceState);
        
        // 画面の設定
        setContentView(R.layout.com0202);
        
        // 戻るキーを無効化
        disableBackKey();

        // パラメータを取得する。
        Intent intent = getIntent();
        // The extra is read with the raw HashMap class, so the types of its entries are not
        // checked here. Whatever the map holds is passed to the ImportRecord constructor as is.
        HashMap<String, Object> param
            = IntentExtras.getExtra(intent, "param", HashMap.class);
        importRecord = new ImportRecord(param);

        // 各ボタンにハンドラを設定
        // 重要事項確認
        Button btn = (Button)findViewById(R.id.com0202_btn01);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重要事項確認画面に遷移
                Intent intent = new Intent(SubscribeStepsActivity.this, ImportantExplanationActivity.class);
                // Forwarded under the same param key it arrived with, so the record travels
                // unchanged to the next screen.
                intent.putExtra("param", importRecord.getData());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.d("SubscribeStepsActivity", "onDestroy"); //$NON-NLS-1$
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.d("SubscribeStepsActivity", "onPause"); //$NON-NLS-1$
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.d("SubscribeStepsActivity", "onResume"); //$NON-NLS-1$
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.d("SubscribeStepsActivity", "onStart"); //$NON-NLS-1$
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.d("SubscribeStepsActivity", "onRestart"); //$NON-NLS-1$
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Logger.d("SubscribeStepsActivity", "onStop"); //$NON-NLS-1$
        super.onStop();
    }

}
