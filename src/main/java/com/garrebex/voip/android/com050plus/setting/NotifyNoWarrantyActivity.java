/*
 * Shows a no-warranty notice that the user must acknowledge with a checkbox before continue is
 * enabled. The "param" map and "param_from_activity" code from the launching intent are kept in
 * fields. On continue, if isTelNoMatchOrUnknown is true the flow ends through finishSetting;
 * otherwise it opens NotifyInitSettingNoticeActivity with the same two extras. Either way this
 * screen then finishes. Two text views open WebViewActivity on URLs taken from string resources
 * and passed through SettingsDatabase.decodeValue. If the OS recreates the screen from saved
 * state, it dispatches a back press at once.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garrebex.voip.android.com050plus.R;

import app.auth.UserAuthState;

import ims.settings.SettingsDatabase;

import app.util.Logger;

import app.util.IntentExtras;

import java.util.HashMap;

import app.jaltatix.ConfigKeys;

/**
 * COM0607C: 注意事項通知画面
 */
public class NotifyNoWarrantyActivity extends BasicInitialSettingStarterActivity {

    /**
     * [続ける] ボタン
     */
    private Button continueButton;

    /**
     * Raw parameter map from the intent's "param" extra; it is either wrapped in a UserAuthState
     * or forwarded as is to the next screen.
     */
    private HashMap<String, Object> params;

    /**
     * Originating service code, passed on to finishSetting or to the next screen under the same
     * extra name.
     */
    private ConfigKeys.ServiceCode paramFromActivity;

    /**
     * Reports COM0607C as this screen's service code to the base class.
     */
    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0607C;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("NotifyNoWarrantyActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView (R.layout.com0607c);

        // ロゴを表示
        showLogo();

        params = IntentExtras.getSerializable(getIntent(), "param", HashMap.class);
        // "caller" is read only so that it can be logged.
        ConfigKeys.ServiceCode caller = IntentExtras.getSerializable(getIntent(),
                "caller", ConfigKeys.ServiceCode.class);
        paramFromActivity = IntentExtras.getSerializable(getIntent(),
                "param_from_activity", ConfigKeys.ServiceCode.class);

        Logger.debug("NotifyNoWarrantyActivity", "caller=["+caller+"]");

        ((CheckBox) findViewById(R.id.com0607c_checkbox01))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    // Enables continue only while the checkbox is ticked.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        /**
                         * 「続ける」ボタン
                         */
                        continueButton.setEnabled(isChecked);
                    }
                });

        ((Button) findViewById(R.id.com0607c_btn01)).
                setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        /**
                         * 画面を閉じる
                         */
                        finish();
                    }
                });

        // Starts disabled, so the first enable can only come from the checkbox listener.
        continueButton = (Button) findViewById(R.id.com0607c_btn02);
        /**
         * 設定するまで「続ける」ボタンは押下不可
         */
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info("NotifyNoWarrantyActivity", "Pushed [Continue].");

                // This is the same condition NotifyInitSettingNoticeActivity uses to pick its
                // text; when it is true, that screen is skipped and setting finishes here.
                if(isTelNoMatchOrUnknown()){
                    finishSetting(new UserAuthState(params), paramFromActivity);

                } else {
                    /**
                     * 初期設定通知画面表示
                     */
                    Intent intent = new Intent(NotifyNoWarrantyActivity.this,
                            NotifyInitSettingNoticeActivity.class);
                    // Both extras use the keys the next screen reads in onCreate and on its
                    // continue click.
                    intent.putExtra("param", params);
                    intent.putExtra("param_from_activity", paramFromActivity);
                    startActivity(intent);
                }
                // Runs in both branches, so this screen is removed from the back stack whether
                // setting finished or the next notice was opened.
                finish();
            }
        });


        findViewById(R.id.com0607c_txt03).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotifyNoWarrantyActivity.this,
                        WebViewActivity.class);
                // The resource string is passed through SettingsDatabase.decodeValue before it is
                // used as the page address.
                intent.putExtra("target_url", SettingsDatabase.decodeValue(
                        getString(R.string.defval_web_unsupported)));
                intent.putExtra("target_url_title", getString(R.string.web_unsupported_title));
                // Both web links pass method 1 to WebViewActivity.
                intent.putExtra("method", 1);
                startActivity(intent);

            }
        });

        // Same launch as the link above, but with the inquiry URL and title resources.
        findViewById( R.id.com0607c_txt04).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotifyNoWarrantyActivity.this,
                        WebViewActivity.class);
                intent.putExtra("target_url", SettingsDatabase.decodeValue(
                        getString(R.string.defval_web_inquiry)));
                intent.putExtra("target_url_title", getString(R.string.web_inquiry_title));
                intent.putExtra("method", 1);
                startActivity(intent);
            }
        });

        // A non-null bundle means the screen was rebuilt by the OS, so it backs out rather than
        // resuming mid-flow.
        if(savedInstanceState != null){
            Logger.warn("NotifyNoWarrantyActivity", "call onBackPressed: Screen is re-created by OS");
            getOnBackPressedDispatcher().onBackPressed();
        }

    }


    @Override
    protected void onDestroy() {
        Logger.debug("NotifyNoWarrantyActivity", "onDestroy");
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        Logger.debug("NotifyNoWarrantyActivity", "onPause");
        super.onPause();

    }

    @Override
    protected void onRestart() {
        Logger.debug("NotifyNoWarrantyActivity", "onRestart");
        super.onRestart();

    }

    @Override
    protected void onResume() {
        Logger.debug("NotifyNoWarrantyActivity", "onResume");
        super.onResume();

    }

    @Override
    protected void onStart() {
        Logger.debug("NotifyNoWarrantyActivity", "onStart");
        super.onStart();

    }

    @Override
    protected void onStop() {
        Logger.debug("NotifyNoWarrantyActivity", "onStop");
        super.onStop();

    }
}
