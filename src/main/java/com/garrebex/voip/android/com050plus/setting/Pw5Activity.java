/*
 * Lets the user set a new password. The new password is checked locally, then a
 * ForcePasswordChange request carrying the stored number, the stored password and the typed
 * password is sent through a RequestTask, and ForceChangePwListener handles the reply. On success
 * the new password is stored and the next screen, chosen from the nextActivity extra, is opened.
 * On failure, handleErrorResponse maps the codes to dialogs or an inline error. showProgress runs
 * before each request so that dismissProgress, called on every reply path, finds a dialog. The
 * screenId read from the intent is passed unchanged to the next screen.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.RegistrationValidator;
import app.jaltatix.ConfigKeys;
import pcall.network.BaseRequest.ErrorLevel;
import app.form.ForcePasswordChange;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;
import oss.FieldErrorDisplay;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * パスワード変更画面におけるUI処理を実装しています。
 */
public class Pw5Activity extends BasicOssActivity {

    private static final String TAG = "Pw5Activity";

    /**
     * One row for the new-password field: the edit text, the label view com_pw5_tview02 that
     * server errors also attach to, and three message strings. The confirmation field is not in
     * the table; validateNewPassword compares it separately.
     */
    private static int[][] fieldErrorRes = { { R.id.com_pw5_etxt01,
            R.id.com_pw5_tview02, R.string.com_pw5_etxt01_errmsg_required,
            R.string.com_pw5_etxt01_errmsg_type,
            R.string.com_pw5_etxt01_errmsg_size } };

    /**
     * Created by showProgress and read by dismissProgress; it stays null until the first tap
     * passes validation.
     */
    private ProgressDialog progressDialog;

    /**
     * Read from the intent, 2 when absent, and used after success to pick the next screen class
     * and screen number.
     */
    private int nextActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_pw5);

        Intent intent = getIntent();

        // screenId is the inherited field; it holds the caller's service code and is passed on as
        // param_from_activity after success.
        screenId = IntentExtras.getExtra(intent, "param_from_activity",
                ConfigKeys.ServiceCode.class);

        nextActivity = intent.getIntExtra("param_next_activity", 2);
        // Records the screen that follows this one in storage right away, before any request is
        // sent.
        trackNextActivity(nextActivity);

        setRelatedButtons2(getButtonViews());

        // 登録ボタンに対してイベントリスナーを設定
        Button button = (Button) findViewById(R.id.com_pw5_btn01);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                boolean success = validateNewPassword();

                // 入力チェックに失敗した場合は再タップ可能な状態に戻して処理を終了
                if (!success) {
                    ((OssButton) pView).enableRelatedButtons();
                    return;
                }

                // パスワード変更中ダイアログを表示
                showProgress();

                // パスワード変更リクエストを送信
                Pw5Activity activity = Pw5Activity.this;

                // The progress dialog has already been shown at this point, which dismissProgress
                // in every listener path relies on.
                setOssSession(new RequestTask(activity,
                        new ForceChangePwListener(), false, getButtonViews()));
                getOssSession().start(
                        new ForcePasswordChange(activity, createHttpClient(),
                                "compatibility", buildFormData()));
            }
        });
    }

    @Override
    protected void onStart() {
        Logger.info(TAG, "onStart");

        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.info(TAG, "onRestart");

        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "onResume");

        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.info(TAG, "onPause");

        super.onPause();

        // On each pause, the button list is handed to the base class's enableButtonsDelayed.
        enableButtonsDelayed(getButtonViews());
    }

    @Override
    protected void onStop() {
        Logger.info(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COMPW5;
    }

    private List<View> getButtonViews() {
        List<View> views = new ArrayList<View>(1);
        views.add(findViewById(R.id.com_pw5_btn01));
        return views;
    }

    private HashMap<String, String> buildFormData() {
        HashMap<String, String> data = new HashMap<String, String>(1);
        // The old password comes from storage, not from user input, and no050 is the stored
        // number; only nPw050 is typed on this screen.
        data.put("no050", OssUtil.getPhoneNumber(this));
        data.put("oPw050", OssUtil.getStoredPassword(this));
        data.put("nPw050", ((TextView) findViewById(R.id.com_pw5_etxt01))
                .getText().toString());
        return data;
    }

    private boolean validateNewPassword() {
        FieldErrorDisplay errorDisplay = new FieldErrorDisplay(fieldErrorRes,
                this);

        // Errors from the previous attempt are cleared first, so only this attempt's errors stay
        // visible.
        errorDisplay.clearErrors(R.id.com_pw5_mtxt01);

        List<FieldErrorDisplay.ValidationError> errors = errorDisplay
                .validate();

        // The table-based field checks run first; if any of them fail, the match and reuse checks
        // are skipped.
        if (errors.size() != 0) {
            errorDisplay.showErrors(errors, R.id.com_pw5_root,
                    R.id.com_pw5_mtxt01);
            return false;
        }
        
        List<FieldErrorDisplay.ValidationError> errors2 = null;
        String newPw = ((TextView) findViewById(R.id.com_pw5_etxt01)).getText()
                .toString();

        // 2つのパスワード入力領域の文字列の整合性を確認
        String retypePw = ((TextView) findViewById(R.id.com_pw5_etxt02))
                .getText().toString();
        // Mismatch is tested before reuse, so at most one of these two errors appears. Example:
        // new abc123 with retype abc124 gives the mismatch error; abc123 typed twice while abc123
        // is stored gives the same-password error.
        if (!newPw.equals(retypePw)) {
            errors2 = new ArrayList<FieldErrorDisplay.ValidationError>(1);

            // パスワードの確認用の入力内容が相異なるため、エラーを生成
            FieldErrorDisplay.ValidationError error = errorDisplay.new ValidationError(0,
                    getString(R.string.com_pw5_errmsg_pw_diff));
            // Id 0 is used here in place of a label id such as com_pw5_tview02.
            errors2.add(error);
        } else {
            // 新旧パスワードの整合性を確認
            String currentPw = OssUtil.getStoredPassword(this);
            if (newPw.equals(currentPw)) {
                errors2 = new ArrayList<FieldErrorDisplay.ValidationError>(1);

                // 新パスワードが現在のパスワードと同一のため、エラーを生成
                FieldErrorDisplay.ValidationError error = errorDisplay.new ValidationError(0,
                        getString(R.string.com_pw5_errmsg_pw_same));
                errors2.add(error);
            }
        }

        // errors2 stays null when both checks pass, and that null is what marks success here.
        if (errors2 != null && errors2.size() != 0) {
            errorDisplay.showErrors(errors2, R.id.com_pw5_root,
                    R.id.com_pw5_mtxt01);
            return false;
        }

        return true;
    }

    /**
     * パスワード変更中ダイアログを表示します。
     */
    private void showProgress() {
        // A new dialog is made only when none is showing, so repeated calls do not stack dialogs;
        // the dialog cannot be cancelled by the user.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.oss_sending));
            progressDialog.show();
        }
    }

    /**
     * パスワード変更中ダイアログが表示されている場合は閉じます。
     */
    private void dismissProgress() {
        // Expects showProgress to have set progressDialog already; because it dismisses only a
        // showing dialog, repeated calls do no harm.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Maps 3 to COM0209, and 2 or any other value to COM0215, then stores the result with
     * OssUtil.setScreenAfterPw5. For example, the default 2 stores COM0215. The local screenId
     * shadows the inherited field, which is left unchanged.
     */
    private void trackNextActivity(int pNextActivity) {
        ConfigKeys.ServiceCode screenId = ConfigKeys.ServiceCode.COM0215;
        switch (pNextActivity) {
        case 3:
            screenId = ConfigKeys.ServiceCode.COM0209;
            break;
        case 2:
            screenId = ConfigKeys.ServiceCode.COM0215;
            break;
        }

        OssUtil.setScreenAfterPw5(this, screenId);
    }

    /**
     * Both 2 and 3 open VerifyCustomerInformationActivity; any other value leaves the result null.
     */
    private Class<?> getNextActivityClass() {
        Class<?> clazz = null;
        switch (nextActivity) {
        case 2:
        case 3:
            clazz = VerifyCustomerInformationActivity.class;
            break;
        }
        return clazz;
    }

    /**
     * 2 gives screen 3, 3 gives screen 1, and any other value logs a warning and also gives 1.
     */
    private int getNextScreenNo() {
        int screenNo = 1;
        switch (nextActivity) {
        case 2:
            screenNo = 3;
            break;
        case 3:
            break;
        default:
            Logger.warn(TAG, "Invalid nextActivity(" + nextActivity + ")");
            break;
        }
        return screenNo;
    }

    /**
     * Every dialog here uses COM0601. Response codes E1021 to E1023, E1031 to E1033 and E1101 show
     * the default message formatted with getResCode, while E1102, E2000 and E2001 use fixed
     * strings. Codes not listed show nothing.
     */
    private void handleErrorResponse(BasicOssHttpResponse.ResultCode pResultCode,
            RegistrationValidator pValidator) {

        ConfigKeys.ServiceCode serviceCode = ConfigKeys.ServiceCode.COM0601;

        BasicOssHttpResponse.ResponseCode responseCode = pValidator.getResponseCode();

        switch (pResultCode) {
        case EXCEPTIONAL_RESP_CD:

            switch (responseCode) {
            case E1021:
            case E1022:
            case E1023:
            case E1031:
            case E1032:
            case E1033:

                String message = String.format(
                        getString(R.string.oss_app_err_default_msg),
                        pValidator.getResCode());

                showError(message, serviceCode);

                break;
            case E1101:

                showError(String.format(
                        getString(R.string.oss_app_err_default_msg),
                        pValidator.getResCode()), serviceCode);

                break;
            case E1102:

                showErrorResource(R.string.oss_resp_code_msg_e1102_code, serviceCode);

                break;
            case E2000:

                showError(getString(R.string.oss_resp_code_msg_e2000_code),
                        serviceCode);

                break;
            case E2001:

                showError(getString(R.string.oss_resp_code_msg_e2001_code),
                        serviceCode);

                break;
            }

            break;
        case EXCEPTIONAL_ERR_CD:

            // E0321 to E0326 mark the new-password label with that code's message; E0908 shows the
            // default message formatted with getErrCd rather than getResCode.
            BasicOssHttpResponse.ErrorCode errorCode = pValidator.getErrorCode();
            switch (errorCode) {
            case E0321:
            case E0322:
            case E0323:
            case E0324:
            case E0325:
            case E0326:

                FieldErrorDisplay errorDisplay = new FieldErrorDisplay(
                        fieldErrorRes, this);

                FieldErrorDisplay.ValidationError ve = errorDisplay.new ValidationError(
                        R.id.com_pw5_tview02, getString(errorCode.getMessageId()));

                errorDisplay.showError(ve, R.id.com_pw5_root, R.id.com_pw5_mtxt01);

                break;
            case E0908:

                showError(String.format(
                        getString(R.string.oss_app_err_default_msg),
                        pValidator.getErrCd()), serviceCode);

                break;
            }

            break;
        }

    }

    /**
     * パスワードをリモートに送信して変更する処理の応答リスナー。
     */
    private class ForceChangePwListener implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> pResponse) {
            Logger.debug(TAG, "Received ForceChangePwListener response.");

            // Everything from parsing the reply to starting the next screen is inside one try, so
            // any Throwable ends with the dialog dismissed and an APP_ERROR report.
            try {
                RegistrationValidator validator = new RegistrationValidator(
                        (HashMap) pResponse);

                BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(validator);
                switch (resultCode) {
                case NO_ERR:

                    // 入力された新パスワードを保存
                    Pw5Activity context = Pw5Activity.this;
                    // The stored password is replaced only after the server accepts the change, so
                    // after a failed attempt oPw050 still holds the old value. The new text is
                    // read from the field at reply time.
                    OssUtil.setStoredPassword(context, ((TextView) context
                            .findViewById(R.id.com_pw5_etxt01)).getText()
                            .toString());

                    // パスワード入力スキップ処理をリセット
                    resetSkipInputPassword();

                    // パスワード変更中ダイアログを非表示に戻す
                    dismissProgress();

                    // 次画面へ遷移
                    Intent intent = new Intent(Pw5Activity.this,
                            getNextActivityClass());
                    // Extras sent on: trigger 2; the screen number from getNextScreenNo; the
                    // num_elem_auth_check flag copied from this screen's intent, false when
                    // absent; and the caller's screenId.
                    intent.putExtra("param_trigger", 2);
                    intent.putExtra("param_screen_no",
                            getNextScreenNo());
                    Intent currIntent = getIntent();
                    intent.putExtra(
                            "param_num_elem_auth_check",
                            currIntent
                                    .getBooleanExtra(
                                            "param_num_elem_auth_check",
                                            false));
                    intent.putExtra("param_from_activity",
                            screenId);
                    startActivity(intent);

                    break;
                // For any result other than success, the dialog is closed first and then
                // handleErrorResponse runs.
                default:
                    dismissProgress();

                    handleErrorResponse(resultCode, validator);

                    break;
                }
            } catch (Throwable error) {

                dismissProgress();

                // Unexpected failures are wrapped as an OssHttpException with APP_ERROR, so the
                // same request handler that onError uses processes them.
                createRequestHandler().handle(new OssHttpException(ErrorLevel.APP_ERROR, error));

                Logger.error(TAG, "Exception occurred. ", error);
            }
        }

        @Override
        public void onError(OssHttpException pError) {
            Logger.error(TAG, "Failed to send ForceChangePwListener. ", pError);

            // Network failures also close the dialog before the shared handler runs.
            dismissProgress();

            createRequestHandler().handle(pError);
        }

    }

}
