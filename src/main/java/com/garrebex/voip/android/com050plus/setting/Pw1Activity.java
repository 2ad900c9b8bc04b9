/*
 * Password login screen: it restores the saved password and skip checkbox, checks the input
 * against errorTable, then sends the phone number and password through a RequestTask whose
 * callback acts on the server's answer. On success it saves the checkbox state and password,
 * clears the suspend flag (restarting the IMS service if that returned true) and opens the next
 * screen chosen by the returned password state. On failure it shows a message or field error
 * chosen by the response code. The two buttons from getButtonViews are handed to the base class,
 * the request task and enableButtonsDelayed.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.SpitzApplication;

import app.auth.BasicOssHttpResponse;
import app.auth.PasswordStateResponse;
import app.form.StartKnrMenu;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.jaltatix.ConfigKeys;
import app.util.Logger;
import oss.FieldErrorDisplay;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 「パスワード認証」画面
 */
public class Pw1Activity extends BasicOssActivity {
    private static final String TAG = "Pw1Activity";

    /**
     * 「入力項目」「メッセージ領域」の識別子と、設定する可能性のあるエラーメッセージの識別子をマッピングします。
     */
    private static int[][] errorTable = {
        {
            R.id.com_pw1_etxt01,
            R.id.com_pw1_txt02,
            R.string.com_pw1_etxt01_errmsg_required,
            R.string.com_pw1_etxt01_errmsg_type,
            R.string.com_pw1_etxt01_errmsg_size,
        },
    };
    
    /**
     * Both fields are assigned only in restoreInputState, so that method must run before any click
     * handler or callback reads them.
     */
    private EditText passwordInput;
    private CheckBox skipCheckBox;

    /** OSSのAPIに渡す値を格納します。 */
    private HashMap<String, String> buildRequestParams() {
        // The password text is sent exactly as typed, untrimmed; the phone number comes from
        // OssUtil rather than from the form.
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("no050",  OssUtil.getPhoneNumber(this));
        params.put("pw050", passwordInput.getText().toString());
        return params;
    }
    
    /**
     * A new list is built on each call, always btn01 then btn02, so every caller gets the same
     * pair of views.
     */
    private List<View> getButtonViews() {
        List<View> views = new ArrayList<View>();
        views.add(findViewById(R.id.com_pw1_btn01));
        views.add(findViewById(R.id.com_pw1_btn02));
        return views;
    }

    /** ログイン成功時の入力状態を保存します。 */
    private void saveLoginResult(PasswordStateResponse res) {
    	// パスワード入力スキップのON・OFF状態を保持します。
        putBooleanPref("oss_preference", "skip_input_pw",
                skipCheckBox.isChecked());
        // The password is stored whether or not skip is checked; restoreInputState only puts it
        // back when the saved skip flag is also true.
        OssUtil.setStoredPassword(this, passwordInput.getText().toString());
    }

    /** 保存されている入力状態を復旧します。 */
    private void restoreInputState() {
        // findViewById needs the inflated layout, which is why onCreate calls this only after
        // setContentView.
        skipCheckBox = (CheckBox) findViewById(R.id.com_pw1_checkbox01);
        // パスワード入力スキップのON・OFF状態を復旧します。
        boolean isChecked = getBooleanPref("oss_preference",
                "skip_input_pw", false);

        passwordInput = (EditText) findViewById(R.id.com_pw1_etxt01);
        // The password is shown only when the skip flag is true and the stored password is
        // non-empty; for example, flag true but empty stored password leaves the box unchecked and
        // the field cleared.
        String password = OssUtil.getStoredPassword(this);
        // スキップ設定がONで、保存済みのパスワードがある場合のみパスワードを表示します。
        if (isChecked && password.length() != 0) {
            // パスワード入力スキップをチェックONに設定します。
            skipCheckBox.setChecked(true);
            // 入力パスワード
            passwordInput.setText(password);
        } else {
            // パスワード入力スキップをチェックOFFに設定します。
            skipCheckBox.setChecked(false);
            // パスワードをクリアします。
            passwordInput.setText(null);
        }
    }

    /** 入力値のバリデーションチェックを行います。 */
    private boolean validateInput() {
        // Any validation error is shown at the field and message areas, and the method returns
        // false so no request is sent.
        FieldErrorDisplay fed = new FieldErrorDisplay(errorTable, this);
        List<FieldErrorDisplay.ValidationError> errors = fed.validate();
        if (errors.size() != 0) {
            fed.showErrors(errors, R.id.com_pw1_root,
                    R.id.com_pw1_mtxt01);
            return false;
        }
        return true;
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        // This code identifies this screen and is passed on as the param_root_activity or
        // param_from_activity extra so later screens know where they came from.
        return ConfigKeys.ServiceCode.COMPW1;
    }

    /**
     * 初期処理を行います。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_pw1);

        disableBackKey();
        // Registers the same two buttons that RequestTask and onPause receive, so they are enabled
        // and disabled together.
        setRelatedButtons2(this.getButtonViews());
        restoreInputState();

        // Pw4Activity へ遷移するボタンの動作設定
        ((Button) findViewById(R.id.com_pw1_btn01))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Pw1Activity.this,
                                Pw4Activity.class);
                        intent.putExtra("param_src_activity", 2);
                        startActivity(intent);
                    }
                });

        // 「ログイン」ボタンを押下した時の動作設定
        ((Button) findViewById(R.id.com_pw1_btn02))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Invalid input sends no request, so the pressed button, cast to
                        // OssButton, re-enables its related buttons before returning.
                        if (!validateInput()) {
                            ((OssButton) v).enableRelatedButtons();
                            return;
                        }
                        // The session is stored before start so the base class can reach the
                        // running request; RequestTask gets the callback and the buttons to
                        // manage.
                        setOssSession(new RequestTask(
                                Pw1Activity.this,
                                new LoginAdminMenuCallback(),
                                getButtonViews()));
                        // Request parameters are read at press time, so they hold the current
                        // phone number and field text.
                        getOssSession().start(new StartKnrMenu(
                                Pw1Activity.this, Pw1Activity.this.createHttpClient(), "compatibility",
                                buildRequestParams()));
                    }

                });
    }


    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance discards any typed text and reloads the saved password and checkbox
        // state.
        restoreInputState();
    }

    @Override
    protected void onPause() {
        Logger.verbose(TAG, "onPause");
        super.onPause();
        // Buttons that may still be disabled by a pending press are re-enabled when the screen is
        // paused.
        enableButtonsDelayed(getButtonViews());
    }

    @Override
    protected void onRestart() {
        Logger.verbose(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.verbose(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.verbose(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop");
        super.onStop();
    }

    /** API実行後、応答を受け取るコールバックです。HTTPレスポンスの後の処理を記述します。 */
    private class LoginAdminMenuCallback implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> src) {

            Logger.info(TAG,
                    "Received LoginAdminMenuRequester response.");

            FieldErrorDisplay fed = new FieldErrorDisplay(errorTable,
                    Pw1Activity.this);
            // Earlier error messages are cleared before any new result is shown.
            fed.clearErrors(R.id.com_pw1_mtxt01);

            // The response is handled as a HashMap so the same object can be put into intents as
            // the "param" extra; a map of another type would throw ClassCastException here.
            HashMap<String, Object> res = (HashMap<String, Object>) src;
            
            final Context context = Pw1Activity.this;
            PasswordStateResponse resp = new PasswordStateResponse(res);
            if (OssUtil.isEnable070ZeroAbj(context)) {
                resp.resetContactNmFieldDef();
            }
            // Only NO_ERR takes the success path; every other result code falls to the default
            // branch.
            BasicOssHttpResponse.ResultCode errorType = Pw1Activity.this.validateOssResponse(resp);
            switch (errorType) {
            case NO_ERR:
                // A true result from clearing the suspend flag leads to restarting the IMS
                // service.
                if (OssUtil.setSuspendFlag(Pw1Activity.this, false)) {
                    // サスペンド状態だった場合は復帰させます。
                    Logger.info(TAG, "Suspend is awaked.");
                    OssUtil.restartImsService(Pw1Activity.this);
                }
                // ログイン結果を保存します。
                saveLoginResult(resp);
                // The stored object is unboxed; when it is true, the activity saves the login but
                // opens no other screen.
                boolean isGoing2IncomingCall = (Boolean) SpitzApplication.getObject(3);
                if (isGoing2IncomingCall) {
                    // 遷移先処理を行いません。
                } else {
                    PasswordStateResponse.PasswordState passState = resp.getPasswordState();
                    // LoginResult.PassStateは状態別の遷移先を意味します。
                    Logger.debug(TAG, "LoginResult.PassState: "
                            + passState);
                    if (PasswordStateResponse.PasswordState.AUTHENTICATED.equals(passState)) {
                        Intent intent = null;
                        // With this option on, two-step verification comes first; otherwise the
                        // admin menu opens, but only when user info is present.
                        if (resp.isNumElemAuthOn()) {
                            intent = new Intent(
                                    Pw1Activity.this,
                                    TwoStepVersificationBActivity.class);
                            intent.putExtra("param", res);
                            intent.putExtra(
                                    "param_root_activity",
                                    Pw1Activity.this
                                            .getStateListener());
                        } else {
                            if (!resp.hasUserInfo()) {
                                Logger.warn(TAG,
                                        "LoginResult.userInfo is null.");
                                // break leaves the outer switch, so startActivity is skipped and
                                // the screen stays open.
                                break;
                            }
                            intent = new Intent(Pw1Activity.this,
                                    AdministrationMenuActivity.class);
                            intent.putExtra("param", res);

                        }
                        startActivity(intent);
                    } else {
                        // For the non-authenticated states, typed text is kept only when skip is
                        // checked.
                        if (!skipCheckBox.isChecked()) {
                            // チェックされていない時はフィールドをクリアします。
                            passwordInput.setText("");
                        }

                        Intent intent = null;
                        if (PasswordStateResponse.PasswordState.TEMP_PW.equals(passState)) {
                            intent = new Intent(Pw1Activity.this,
                                    Pw3Activity.class);
                            intent.putExtra("param_next_activity", 1);
                        } else if (PasswordStateResponse.PasswordState.AUTHENTICATED_PW_UPDATE
                                .equals(passState)) {
                            intent = new Intent(Pw1Activity.this,
                                    ChangePasswordActivity.class);
                            intent.putExtra("param_next_activity", 1);
                            intent.putExtra("param", res);
                        } else {
                            // Any other password state opens no screen.
                            break;
                        }
                        intent.putExtra("param_from_activity",
                                Pw1Activity.this.getStateListener());
                        startActivity(intent);
                    }
                }
                break;
            default:
                // パスワード認証に失敗した場合、エラーコードメッセージを表示します。
                BasicOssHttpResponse.ResponseCode responseCode = resp.getResponseCode();
                // Only EXCEPTIONAL_RESP_CD goes on to response-code handling; other failure codes
                // get no further action in this callback.
                if (errorType != BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD) {
                    break;
                }

                switch (responseCode) {
                // These codes show a general app error formatted with the raw response code and
                // pass COM0601 as the service code.
                case E1021:
                case E1022:
                case E1023:
                    // 「APP連携エラー」
                    showError(
                            String.format(
                                    context.getString(R.string.oss_app_err_default_msg),
                                    resp.getResCode()),
                            ConfigKeys.ServiceCode.COM0601);
                    break;
                case E1031:
                case E1032:
                case E1033:
                    // These codes show an inline error next to the password field, with the text
                    // taken from the response code's message id.
                    fed.showError(
                            fed.new ValidationError(R.id.com_pw1_txt02,
                                    getString(responseCode.getMessageId())),
                            R.id.com_pw1_root, R.id.com_pw1_mtxt01);
                    break;
                case E1101:
                    // E1101 clears the saved skip setting, the field and the checkbox, so the next
                    // restoreInputState shows no password.
                    resetSkipInputPassword();
                    // 入力パスワードフィールドを初期化します。
                    passwordInput.setText("");
                    // パスワード入力スキップチェックOFFに設定します。
                    skipCheckBox.setChecked(false);
                    showMessage(context.getString(R.string.oss_resp_code_msg_e1101_code));
                    break;
                case E1102:
                    showMessageResource(R.string.oss_resp_code_msg_e1102_code);
                    break;
                case E2000:
                    showMessageResource(R.string.oss_resp_code_msg_e2000_code);
                    break;
                case E2001:
                    // サスペンド状態を記録します。
                    OssUtil.setSuspendFlag(Pw1Activity.this, true);
                    showMessageResource(R.string.oss_resp_code_msg_e2001_code);
                    break;
                default:
                    break;
                }
                break;
            }
        }

        @Override
        public void onError(OssHttpException e) {
            Logger.error(TAG,
                    "Failed to send LoginAdminMenuRequester. ", e);
            // Transport failures go to the base class's request handler instead of any
            // screen-specific handling.
            Pw1Activity.this.createRequestHandler()
                    .handle(e);
        }

    }
}
