/*
 * Runs the password-change screen (COM0703), which has current, new and confirmation fields and
 * one update button. On click, validateInputs checks the fields locally, then the old and new
 * values are sent through a RequestTask whose result goes to UpdateAuthInfoCallback. On success
 * the new password is cached, and when nextActivityType is 1 a dialog is shown whose dismissal
 * sends a second request built from the cached password, handled by LoginAdminMenuCallback. That
 * callback opens either the two-step screen or the administration menu. Error results become
 * messages or field-level errors through FieldErrorDisplay and validationFieldTable.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.auth.BasicOssHttpResponse;
import app.auth.PasswordStateResponse;
import app.auth.VpAuthInfoValidator;
import form.ChangePasswordRequest;
import app.form.StartKnrMenu;
import app.util.IntentExtras;
import app.util.Logger;

import oss.FieldErrorDisplay;
import oss.OssUtil;

import app.jaltatix.ConfigKeys.ServiceCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ユーザ側認証情報更新(COM0703)画面のアクティビティクラスです。
 *
 */
public class ChangePasswordActivity extends BasicOssActivity {

    /** 次画面種別 */
    private int nextActivityType;

    /**
     * 画面のサービスコードを取得します。
     *
     * @return 画面毎に決められたサービスコード
     */
    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COM0703;
    }

    /**
     * Activityが生成された時に呼び出されます。
     *
     * @param savedInstanceState Activityの状態が保存されたBundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.debug("ChangePasswordActivity", "onCreate");

        super.onCreate(savedInstanceState);

        // Defaults to -1 when the extra is absent; any value other than 1 makes
        // isPostUpdateDialogNeeded false, so a successful update only shows a message.
        nextActivityType = getIntent().getIntExtra("param_next_activity", -1);
        // The caller's screen code is kept so LoginAdminMenuCallback can pass it on as
        // param_root_activity to the two-step screen.
        screenId = IntentExtras.getSerializableExtra(getIntent(), "param_from_activity", ServiceCode.class);

        // ソフトキーボードを表示しない。
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.com0703);

        disableBackKey();

        // The same submit-button list is later given to RequestTask and to enableButtonsDelayed in
        // onPause.
        setRelatedButtons2(getSubmitButtons());

        // 更新ボタンの設定
        ((Button) findViewById(R.id.com0703_btn01)).setOnClickListener(new View.OnClickListener() {

            /**
             * ボタン選択時のイベント
             *
             * @param v 選択されたViewオブジェクト(Button)
             */
            @Override
            public void onClick(View v) {

                // On a local validation failure the clicked button's related buttons are
                // re-enabled and nothing is sent.
                if (!validateInputs()) {
                    ((OssButton) v).enableRelatedButtons();
                    return;
                }

                ChangePasswordActivity context = ChangePasswordActivity.this;
                // Field values are read at click time; the confirmation field is compared locally
                // but never sent.
                HashMap<String, String> requestParam = buildNewPasswordParams();

                // Each click creates a new RequestTask and replaces the current session before
                // starting it, passing the submit buttons to the task.
                setOssSession(new RequestTask(context, new UpdateAuthInfoCallback(), getSubmitButtons()));
                getOssSession().start(
                        new ChangePasswordRequest(context,
                                createHttpClient(),
                                "compatibility",
                                requestParam));
            }

        });

    }

    @Override
    protected void onRestart() {
        Logger.debug("ChangePasswordActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Logger.debug("ChangePasswordActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.debug("ChangePasswordActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.debug("ChangePasswordActivity", "onPause");
        super.onPause();
        // After the base pause handling, the submit buttons are handed to enableButtonsDelayed.
        enableButtonsDelayed(getSubmitButtons());
    }

    @Override
    protected void onStop() {
        Logger.debug("ChangePasswordActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("ChangePasswordActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * ログイン管理メニュー認証へのリクエストのレスポンスリスナ
     */
    private class LoginAdminMenuCallback implements ResponseListener {

      /**
       * APIリクエストからのレスポンス処理(正常終了)
       *
       * @param response レスポンスの内容
       */
        @Override
        public void onResponse(Map<String, Object> response) {

            String targetClass = "ChangePasswordActivity";
            Logger.info(targetClass, "Received LoginAdminMenuRequester response.");

            Context context = ChangePasswordActivity.this;
            // The raw map is cast to HashMap, so the listener must be given a HashMap instance;
            // the same map is forwarded as the "param" extra below.
            PasswordStateResponse result = new PasswordStateResponse((HashMap<String, Object>) response);

            // validateOssResponse sorts the response into one ResultCode; only NO_ERR and
            // EXCEPTIONAL_RESP_CD lead to screens or messages, and the other three named codes are
            // only logged.
            BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(result);

            switch (resultCode) {

            case NO_ERR:

                PasswordStateResponse.PasswordState state = result.getPasswordState();
                // Only the AUTHENTICATED state navigates; any other state falls through to the
                // generic error message with the response's resCode.
                if (PasswordStateResponse.PasswordState.AUTHENTICATED.equals(state)) {
                    Intent i = null;
                    // With numeric-element authentication on, the full response and the root
                    // screen code go to the two-step screen, and no user-info check is made on
                    // this branch.
                    if (result.isNumElemAuthOn()) {
                        i = new Intent(context, TwoStepVersificationBActivity.class);
                        i.putExtra("param", (HashMap<String, Object>) response);
                        i.putExtra("param_root_activity", screenId);
                    } else {
                        // Without user info the callback only logs a warning and returns, so no
                        // screen opens and no error is shown.
                        if (!result.hasUserInfo()) {
                            Logger.warn(targetClass, "LoginResult.userInfo is null.");
                            return;
                        }
                        i = new Intent(context, AdministrationMenuActivity.class);
                        i.putExtra("param", (HashMap<String, Object>) response);

                        // FLAG_ACTIVITY_CLEAR_TOP makes Android close any activities above an
                        // existing AdministrationMenuActivity in the task and reuse it, instead of
                        // stacking a second copy.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    startActivity(i);
                    return;
                }

                // The default message template is filled with the result's resCode and shown under
                // COM0601.
                showError(String.format(context.getString(R.string.oss_app_err_default_msg),
                        result.getResCode()),
                        ServiceCode.COM0601);
                return;

            case EXCEPTIONAL_RESP_CD:

                BasicOssHttpResponse.ResponseCode code = result.getResponseCode();
                // E1021 to E1101 share the generic message with resCode, while E1102, E2000 and
                // E2001 have their own resources; any other code returns with nothing shown.
                switch (code) {
                case E1021:
                case E1022:
                case E1023:
                case E1031:
                case E1032:
                case E1033:
                case E1101:
                    showError(String.format(context.getString(R.string.oss_app_err_default_msg),
                            result.getResCode()),
                            ServiceCode.COM0601);
                    return;

                case E1102:
                    showErrorResource(R.string.oss_resp_code_msg_e1102_code, ServiceCode.COM0601);
                    return;

                case E2000:
                    showErrorResource(R.string.oss_resp_code_msg_e2000_code, ServiceCode.COM0601);
                    return;

                case E2001:
                    showErrorResource(R.string.oss_resp_code_msg_e2001_code, ServiceCode.COM0601);
                    return;

                default:
                    // 現状では実装しない。
                    return;
                }

            case EXCEPTIONAL_ERR_CD:
            case NORMAL_RESP_CD:
            case NORMAL_ERR_CD:
                // 現状では実装しない。
                Logger.error(targetClass, "Unexpected ResponseType. type=[" + resultCode + "]");
                return;

            default:
                // 現状では実装しない。
                return;
            }
        }

        /**
         * APIリクエストからのレスポンス処理(異常終了)
         *
         * @param ex 発生した例外
         */
        @Override
        public void onError(OssHttpException ex) {
            Logger.error("ChangePasswordActivity", "Failed to send LoginAdminMenuRequester. ", ex);
            // Transport failures are passed to the handler from createRequestHandler rather than
            // handled here.
            createRequestHandler().handle(ex);
        }

    }

    /**
     * ユーザ側認証情報更新へのリクエストのレスポンスリスナ
     */
    private class UpdateAuthInfoCallback implements ResponseListener {

      /**
       * APIリクエストからのレスポンス処理(正常終了)
       *
       * @param response レスポンスの内容
       */
        @Override
        public void onResponse(Map<String, Object> response) {

            Logger.info("ChangePasswordActivity", "Received UpdateAuthInfoRequester response.");

            // This response is checked through VpAuthInfoValidator, whose response and error codes
            // drive the cases below.
            BasicOssHttpResponse validator = new VpAuthInfoValidator((HashMap<String, Object>) response);
            BasicOssHttpResponse.ResultCode result = validateOssResponse(validator);

            switch (result) {
            case NO_ERR:

                resetSkipInputPassword();

                // 新しいYゼロ(パスワード)をキャッシュに保存する。
                OssUtil.setStoredPassword(ChangePasswordActivity.this, ((TextView) findViewById(R.id.com0703_etxt02)).getText().toString());

                // For next-screen type 1 the login request is started only when the success dialog
                // is dismissed; this RequestTask is given no button list.
                if (isPostUpdateDialogNeeded()) {
                    showCloseDialog(getString(R.string.com0703_validation_okmsg), new DialogInterface.OnDismissListener() {

                        /**
                         * 終了通知用ダイアログが閉じられた際に呼び出されます。
                         *
                         * @param dialog ダイアログオブジェクト
                         */
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            setOssSession(new RequestTask(ChangePasswordActivity.this, new LoginAdminMenuCallback()));
                            getOssSession().start(
                                    new StartKnrMenu(ChangePasswordActivity.this,
                                            createHttpClient(),
                                            "compatibility",
                                            buildAuthParams()));
                        }
                    });
                    return;
                }

                // Without a follow-up login, the success text is shown through showErrorResource
                // with ServiceCode.NONE.
                showErrorResource(R.string.com0703_validation_okmsg, ServiceCode.NONE);
                return;

            case EXCEPTIONAL_RESP_CD:

                // OSSレスポンスコードの判定
                if (validator.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000) {
                    showErrorResource(validator.getResponseCode().getMessageId(), ServiceCode.COMPW1);
                } else if (validator.getResponseCode() == BasicOssHttpResponse.ResponseCode.E5000 || validator.getResponseCode() == BasicOssHttpResponse.ResponseCode.E6000) {
                    // エラーメッセージ表示
                    showMessageResource(validator.getResponseCode().getMessageId());
                } else if (validator.getResponseCode() == BasicOssHttpResponse.ResponseCode.E2000) {
                    // エラーメッセージ表示
                    showMessageResource(R.string.oss_resp_code_msg_e2000_code);
                }
                return;

            case EXCEPTIONAL_ERR_CD:

                // OSSエラーコードの判定
                FieldErrorDisplay errorDisplay = new FieldErrorDisplay(validationFieldTable, ChangePasswordActivity.this);
                BasicOssHttpResponse.ErrorCode errorCode = validator.getErrorCode();
                switch (errorCode) {
                case E0311:
                case E0312:
                case E0313:
                case E0314:
                    // 現在のパスワード欄のエラー
                    errorDisplay.showError(errorDisplay.new ValidationError(
                            R.id.com0703_tview01,
                            getString(errorCode.getMessageId())),
                            R.id.com0703_root, R.id.com0703_mtxt01);
                    break;

                case E0321:
                case E0322:
                case E0323:
                case E0324:
                case E0325:
                case E0326:
                    // 変更後のパスワード欄のエラー
                    errorDisplay.showError(errorDisplay.new ValidationError(
                            R.id.com0703_tview02,
                            getString(errorCode.getMessageId())),
                            R.id.com0703_root, R.id.com0703_mtxt01);
                    break;

                default:
                    break;
                }
                return;

            default:
                // 現状では実装しない。
                return;
            }

        }

        /**
         * APIリクエストからのレスポンス処理(異常終了)
         *
         * @param ex 発生した例外
         */
        @Override
        public void onError(OssHttpException ex) {
            Logger.error("ChangePasswordActivity", "Failed to send UpdateAuthInfoRequester. ", ex);
            // Same delegation as the login callback: the exception goes to the request handler.
            createRequestHandler().handle(ex);
        }

    }

    /**
     * 認証情報を格納したHashMapを生成します。
     *
     * @return 認証情報を格納したHashMap
     */
    private HashMap<String, String> buildAuthParams() {
        HashMap<String, String> params;
        params = new HashMap<String, String>(2);
        // Sends the device's phone number and the cached password under the keys no050 and pw050;
        // the cached value is the one stored by UpdateAuthInfoCallback just before.
        params.put("no050", OssUtil.getPhoneNumber(this));
        // キャッシュされたY0を利用する。
        params.put("pw050", OssUtil.getStoredPassword(this));
        return params;
    }

    /**
     * 画面上に入力された項目から、パスワード更新OSSの入力パラメータを生成して返します。
     *
     * @return 入力パラメータ群
     */
    private HashMap<String, String> buildNewPasswordParams() {
        HashMap<String, String> params = new HashMap<String, String>(2);
        // The keys oPw050 and nPw050 carry the current and the new password respectively.
        params.put("oPw050", ((TextView) findViewById(R.id.com0703_etxt01)).getText().toString());
        params.put("nPw050", ((TextView) findViewById(R.id.com0703_etxt02)).getText().toString());
        return params;
    }

    /**
     * 更新後に管理メニューへのログインを行うかどうかを判断します。
     *
     * @return 次画面種別が1の場合は<code>true</code>
     */
    private boolean isPostUpdateDialogNeeded() {
        // Only the exact value 1 enables the post-update dialog and admin-menu login; the -1
        // default from onCreate disables it.
        return nextActivityType == 1;
    }

    /**
     * 各項目のバリデーションを行います。
     *
     * @return バリデーションエラーがなければtrue
     */
    private boolean validateInputs() {
        ((TextView) findViewById(R.id.com0703_tview03)).setTextColor(Color.BLACK);

        // validationFieldTable has one row per checked field: edit text, label, and the required,
        // type and size message ids. Only etxt01 and etxt02 have rows, so the confirmation field
        // is checked only by the equality test below.
        FieldErrorDisplay errorDisplay = new FieldErrorDisplay(validationFieldTable, this);

        // 各テキストフィールド共通のバリデーション
        List<FieldErrorDisplay.ValidationError> errorList = errorDisplay.validate();

        if (errorList.size() != 0) {
            // All table-driven errors are shown together, and the match and difference checks are
            // skipped until they pass.
            errorDisplay.showErrors(errorList, R.id.com0703_root, R.id.com0703_mtxt01);
            return false;
        }

        String crntPassword = ((TextView) findViewById(R.id.com0703_etxt01)).getText().toString();
        String nextPassword1 = ((TextView) findViewById(R.id.com0703_etxt02)).getText().toString();
        String nextPassword2 = ((TextView) findViewById(R.id.com0703_etxt03)).getText().toString();

        // 変更後のパスワードと、検証用のパスワードは同じか
        if (!nextPassword1.equals(nextPassword2)) {
            errorList = new ArrayList<FieldErrorDisplay.ValidationError>(1);
            // The match check runs first; for example, new "ab12" with confirmation "ab13" is
            // reported on tview03 even if "ab12" equals the current password.
            errorDisplay.showError(
                    errorDisplay.new ValidationError(R.id.com0703_tview03, getString(R.string.com0703_errmsg_pw_diff)),
                    R.id.com0703_root, R.id.com0703_mtxt01);
            return false;
        }
        // 現在のパスワードと、変更後のパスワードは同じか
        else if (nextPassword1.equals(crntPassword)) {
            errorList = new ArrayList<FieldErrorDisplay.ValidationError>(1);
            // Reached only when new and confirmation match; a new password equal to the current
            // one is rejected on the new-password label.
            errorDisplay.showError(
                    errorDisplay.new ValidationError(R.id.com0703_tview02, getString(R.string.com0703_errmsg_pw_same)),
                    R.id.com0703_root, R.id.com0703_mtxt01);
            return false;
        }

        return true;
    }

    /** 各テキストフィールドのバリデーション情報 */
    private static int[][] validationFieldTable = {
        {
            R.id.com0703_etxt01,
            R.id.com0703_tview01,
            R.string.com0703_etxt01_errmsg_required,
            R.string.com0703_etxt01_errmsg_type,
            R.string.com0703_etxt01_errmsg_size
        },
        {
            R.id.com0703_etxt02,
            R.id.com0703_tview02,
            R.string.com0703_etxt02_errmsg_required,
            R.string.com0703_etxt02_errmsg_type,
            R.string.com0703_etxt02_errmsg_size
        },
    };

    /**
     * 遷移ボタンの一覧を取得します。
     *
     * @return ボタンの一覧
     */
    private List<View> getSubmitButtons() {
        // A fresh one-element list is built on each call, holding the single update button.
        List<View> buttons = new ArrayList<View>(1);
        buttons.add(findViewById(R.id.com0703_btn01));
        return buttons;
    }

}
