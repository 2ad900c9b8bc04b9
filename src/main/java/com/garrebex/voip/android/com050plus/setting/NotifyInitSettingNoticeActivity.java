/*
 * Shows an initial-setting notice screen whose continue button stays disabled until the user ticks
 * a checkbox. The close button simply finishes the screen. Continue builds a UserAuthState from
 * the serialized map in the launching intent's "param" extra and passes it to the inherited
 * finishSetting together with the service code in "param_from_activity". The message text depends
 * on the inherited isTelNoMatchOrUnknown check. On pause, the buttons to re-enable are handed to
 * the inherited enableButtonsDelayed. A screen recreated by the OS with saved state immediately
 * dispatches a back press instead of continuing.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.UserAuthState;

import app.util.IntentExtras;

import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.jaltatix.ConfigKeys;

/**
 * COM0607D: 初期設定の通知画面
 */
public class NotifyInitSettingNoticeActivity extends BasicInitialSettingStarterActivity {

    /**
     * [続ける] ボタン
     */
    private Button continueButton;

    /**
     * Built once in onCreate from the "param" map and then reused unchanged by the continue click
     * handler.
     */
    private UserAuthState settingParams;

    /**
     * Builds a new list on each call, holding the close button (btn01) and then the continue
     * button (btn02); onCreate and onPause both use it.
     */
    private List<View> getButtons() {
        List<View> buttons = new ArrayList<>(2);
        buttons.add(findViewById(R.id.com0607d_btn01));
        buttons.add(findViewById(R.id.com0607d_btn02));
        return buttons;
    }

    /**
     * Reports COM0607D as this screen's service code to the base class.
     */
    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0607D;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("NotifyInitSettingNoticeActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0607d);

        // ロゴを表示
        showLogo();

        // txt03 is shown when isTelNoMatchOrUnknown() is true, otherwise txt01; the check runs
        // once, so the text is not refreshed later.
        int resId = this.isTelNoMatchOrUnknown() ? R.string.com0607d_txt03 : R.string.com0607d_txt01;
        ((TextView) findViewById(R.id.com0607d_tview01)).setText(resId);

        // Registers both buttons with the base class as a group.
        setRelatedButtons2(getButtons());

        // NotifyNoWarrantyActivity forwards the same map it received under this key.
        HashMap<String, Object> params = IntentExtras.getSerializable(getIntent(), "param", HashMap.class);
        settingParams = new UserAuthState(params);

        ((CheckBox) findViewById(R.id.com0607d_checkbox01))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    // Tracks the checkbox state exactly: ticking enables continue and unticking
                    // disables it again.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        /**
                         * 「続ける」ボタン
                         */
                        continueButton.setEnabled(isChecked);
                    }
                });

        ((Button) findViewById(R.id.com0607d_btn01)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /**
                 * 画面を閉じる
                 */
                finish();
            }
        });

        // The field is assigned here, after the checkbox listener is attached, and the listener
        // reads it only when the checkbox changes.
        continueButton = (Button) findViewById(R.id.com0607d_btn02);
        /**
         * 設定するまで「続ける」ボタンは押下不可
         */
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info("NotifyInitSettingNoticeActivity", "Pushed [Continue].");

                // The originating service code is read from the intent at click time and passed on
                // together with the parameters built in onCreate.
                ConfigKeys.ServiceCode state = IntentExtras.getSerializable(getIntent(),
                        "param_from_activity", ConfigKeys.ServiceCode.class);
                finishSetting(settingParams, state);
            }
        });

        // A non-null bundle means the OS rebuilt the screen, so it backs out rather than
        // continuing with restored state.
        if(savedInstanceState != null){
            Logger.warn("NotifyInitSettingNoticeActivity", "call onBackPressed: Screen is re-created by OS");
            getOnBackPressedDispatcher().onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onDestroy");
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onPause");
        super.onPause();
        // チェック済みなら「続ける」ボタンも有効化対象にする
        boolean isPrivacyChecked =
                ((CheckBox) findViewById(R.id.com0607d_checkbox01)).isChecked();
        // Holds the buttons to re-enable after the pause; continue is included only when the
        // checkbox is ticked, so re-enabling cannot bypass the checkbox rule.
        List<View> enableTargetButtons;
        if (isPrivacyChecked) {
            enableTargetButtons = getButtons();
        } else {
            // Unticked case: only the close button (btn01) is re-enabled.
            enableTargetButtons = new ArrayList<>(1);
            enableTargetButtons.add(findViewById(R.id.com0607d_btn01));
        }
        enableButtonsDelayed(enableTargetButtons);
    }

    @Override
    protected void onRestart() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onRestart");
        super.onRestart();

    }

    @Override
    protected void onResume() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onResume");
        super.onResume();

    }

    @Override
    protected void onStart() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onStart");
        super.onStart();

    }

    @Override
    protected void onStop() {
        Logger.debug("NotifyInitSettingNoticeActivity", "onStop");
        super.onStop();

    }

}
