/*
 * Lets the user replace the stored password with a new one typed twice, then moves on to the next
 * screen. A click on the button validates the fields locally, shows a spinner and sends a
 * ChangeTempPassword request whose reply goes to PublishPwCallback. On success the new password is
 * stored. When nextActivity is 1, a StartKnrMenu request follows and LoginAdminMenuCallback routes
 * to two-step verification or the administration menu. Otherwise control passes to
 * VerifyCustomerInformationActivity. The callbacks share progressDialog, nextActivity, param and
 * the inherited screenId with the activity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.PasswordStateResponse;
import app.auth.PasswordStateResponse.PasswordState;
import auth.Transaction;
import pcall.network.BaseRequest.ErrorLevel;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import oss.FieldErrorDisplay;
import oss.FieldErrorDisplay.ValidationError;
import oss.OssUtil;
import app.form.ChangeTempPassword;
import app.form.StartKnrMenu;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.IntentExtras;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pw3Activity extends BasicOssActivity {

    /**
     * Holds one rule row, for the new-password field, with its required, type and size messages.
     * FieldErrorDisplay is built from it both for local validation and for showing server field
     * errors, so index 0 in a ValidationError refers to this row.
     */
    private static int[][] validationRules = { { R.id.com_pw3_etxt01, 0, R.string.com_pw3_etxt01_errmsg_required, R.string.com_pw3_etxt01_errmsg_type, R.string.com_pw3_etxt01_errmsg_size } };
    /**
     * Read from the "param" intent extra in onCreate and handed on unchanged to the next activity
     * after a successful change.
     */
    private HashMap<String, String> param;
    /**
     * Comes from the "param_next_activity" extra, default 1. A value of 1 leads to the
     * StartKnrMenu login, while 2 and 3 lead to VerifyCustomerInformationActivity with different
     * screen numbers and service codes.
     */
    private int nextActivity;
    /**
     * Created lazily by showProgress. The response callbacks only run after a click that has
     * already called showProgress, so dismissProgress can use it directly.
     */
    private ProgressDialog progressDialog;

    /**
     * Hides the spinner only while it is showing, so calling this twice is harmless.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Used for the StartKnrMenu request after a successful change. By then the stored password has
     * already been overwritten, so pw050 carries the new password.
     */
    private HashMap<String, String> buildCurrentPwParams() {
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("no050", OssUtil.getPhoneNumber(this));
        params.put("pw050", OssUtil.getStoredPassword(this));
        return params;
    }

    /**
     * Sends the currently stored password as tmpPw050 and the typed field as realPw050. It must
     * run before setStoredPassword replaces the stored value.
     */
    private HashMap<String, String> buildPublishPwParams() {
        HashMap<String, String> params = new HashMap<String, String>(1);

        params.put("no050", OssUtil.getPhoneNumber(this));
        params.put("tmpPw050", OssUtil.getStoredPassword(this));
        params.put("realPw050", ((TextView) findViewById(R.id.com_pw3_etxt01)).getText().toString());

        return params;
    }

    /**
     * Handles failures when a verification step follows (nextActivity is not 1). It differs from
     * handlePublishError in two ways: it wipes all settings for the listed response codes, and it
     * also wipes them for any result type not matched below.
     */
    private void handlePublishErrorFull(ResultCode resultCode, Transaction response) {
        ResponseCode errorCode;
        ErrorCode responseCode;
        // The response code is read before the switch, even though only the EXCEPTIONAL_RESP_CD
        // branch uses it.
        errorCode = response.getResponseCode();
        switch (resultCode) {
            case NORMAL_RESP_CD:
                break;
            case EXCEPTIONAL_RESP_CD:
                switch (errorCode) {
                    case E1022:
                    case E1021:
                    case E1023:
                    case E1031:
                    case E1032:
                    case E1033:
                    case E1101:
                        // Settings are reset before the error dialog is shown, so the dialog's
                        // follow-up starts from a cleared state.
                        OssUtil.resetSettingAll(this);
                        showError(String.format(getString(R.string.oss_app_err_default_msg), response.getResCode()), ServiceCode.COM0601);
                        break;
                    case E2000:
                        showMessageResource(R.string.oss_resp_code_msg_e2000_code);
                        break;
                    case E1102:
                        showMessageResource(R.string.oss_resp_code_msg_e1102_code);
                        break;
                }
                break;
            case NORMAL_ERR_CD:
                break;
            case EXCEPTIONAL_ERR_CD:
                // The server reports field-level password errors as E0281 to E0286. Each one is
                // shown against the password field, using the message id attached to that code.
                responseCode = response.getErrorCode();
                switch (responseCode) {
                    case E0281:
                    case E0282:
                    case E0283:
                    case E0284:
                    case E0285:
                    case E0286:
                        FieldErrorDisplay fieldErrorCreator = new FieldErrorDisplay(validationRules, this);
                        // Index 0 points at the only validationRules row, so the message is placed
                        // with the new-password field's error display.
                        fieldErrorCreator.showError(fieldErrorCreator.new ValidationError(0, getString(responseCode.getMessageId())), R.id.com_pw3_root, R.id.com_pw3_mtxt01);
                        break;
                }
                break;
            default:
                OssUtil.resetSettingAll(this);
                break;
        }
    }
    
    /**
     * Handles failures when no verification step follows (nextActivity is 1). It shows the same
     * messages as handlePublishErrorFull but never resets settings, and it ignores result types it
     * does not match.
     */
    private void handlePublishError(ResultCode resultCode, Transaction response) {
        ResponseCode errorCode;
        ErrorCode responseCode;
        errorCode = response.getResponseCode();
        switch (resultCode) {
            case NORMAL_RESP_CD:
            case NORMAL_ERR_CD:
                break;
            case EXCEPTIONAL_RESP_CD:
                switch (errorCode) {
                    case E1022:
                    case E1021:
                    case E1023:
                    case E1031:
                    case E1032:
                    case E1033:
                    case E1101:
                        showError(String.format(getString(R.string.oss_app_err_default_msg), response.getResCode()), ServiceCode.COM0601);
                        break;
                    case E2000:
                        showMessageResource(R.string.oss_resp_code_msg_e2000_code);
                        break;
                    case E1102:
                        showMessageResource(R.string.oss_resp_code_msg_e1102_code);
                        break;
                }
                break;
            case EXCEPTIONAL_ERR_CD:
                responseCode = response.getErrorCode();
                switch (responseCode) {
                    case E0281:
                    case E0282:
                    case E0283:
                    case E0284:
                    case E0285:
                    case E0286:
                        FieldErrorDisplay fieldErrorCreator = new FieldErrorDisplay(validationRules, this);
                        fieldErrorCreator.showError(fieldErrorCreator.new ValidationError(0, getString(responseCode.getMessageId())), R.id.com_pw3_root, R.id.com_pw3_mtxt01);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh one-element list on each call. It is passed to setRelatedButtons2, to
     * RequestTask and to enableButtonsDelayed.
     */
    private List<View> getButtonViews() {
        List<View> views = new ArrayList<View>(1);
        views.add(findViewById(R.id.com_pw3_btn01));
        return views;
    }

    /**
     * Maps 1 to the administration menu and 2 or 3 to customer verification; any other value
     * returns null. It is only called when hasVerificationStep is true.
     */
    private Class<?> getNextActivityClass() {
        switch (nextActivity) {
            case 1:
                return AdministrationMenuActivity.class;
            case 2:
            case 3:
                return VerifyCustomerInformationActivity.class;
            default:
                break;
        }
        return null;
    }

    /**
     * Returns 3 for nextActivity 2 and 1 for nextActivity 3. Any other value is logged as invalid
     * and also yields 1; for example, 5 logs "Invalid nextActivity(5)" and returns 1.
     */
    private int getNextScreenNo() {
        switch (nextActivity) {
            case 2:
                return 3;
            case 3:
                break;
            default:
                Logger.error("Pw3Activity", "Invalid nextActivity(" + nextActivity + ")");
                break;
        }
        return 1;
    }

    /**
     * This single test drives three choices: disabling the back key, post-success routing, and
     * which error handler is used.
     */
    private boolean hasVerificationStep() {
        return 1 != nextActivity;
    }

    /**
     * Builds a new non-cancelable spinner only when none is showing, so a second call while one is
     * visible does not stack dialogs.
     */
    private void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.oss_sending));
            progressDialog.show();
        }
    }

    // Stores the service code that matches the next activity.
    private void showSendErrorNotice(int nextActivity) {
        // Starts from COM0701, which stays for nextActivity 1 and any unlisted value. A value of 2
        // gives COM0215 and 3 gives COM0209, and the result is recorded through
        // OssUtil.setScreenAfterPw3.
        ServiceCode serviceCode = ServiceCode.COM0701;
        switch (nextActivity) {
            case 1:
                break;
            case 2:
                serviceCode = ServiceCode.COM0215;
                break;
            case 3:
                serviceCode = ServiceCode.COM0209;
                break;
        }
        OssUtil.setScreenAfterPw3(this, serviceCode);
    }

    /**
     * Runs three checks in order and stops at the first failure, showing its message and returning
     * false. The checks are the rule-based validation, a match between both fields, and a
     * difference from the stored password. Earlier messages are cleared first so stale errors do
     * not linger.
     */
    private boolean validatePasswordInputs() {
        FieldErrorDisplay fieldErrorCreator = new FieldErrorDisplay(validationRules, this);
        fieldErrorCreator.clearErrors(R.id.com_pw3_mtxt01);
        List<ValidationError> errors = fieldErrorCreator.validate();
        if (errors.size() != 0) {
            fieldErrorCreator.showErrors(errors, R.id.com_pw3_root, R.id.com_pw3_mtxt01);
            return false;
        }
        
        String newPassword = ((TextView) findViewById(R.id.com_pw3_etxt01)).getText().toString();
        String retypingPassword = ((TextView) findViewById(R.id.com_pw3_etxt02)).getText().toString();
        // Both fields are compared exactly, so "abc" and "abd" fail here with the pw_diff message.
        if (!newPassword.equals(retypingPassword)) {
            errors = new ArrayList<ValidationError>(1);
            errors.add(fieldErrorCreator.new ValidationError(0, getString(R.string.com_pw3_errmsg_pw_diff)));
            fieldErrorCreator.showErrors(errors, R.id.com_pw3_root, R.id.com_pw3_mtxt01);
            return false;
        }

        // The stored password is the same value that buildPublishPwParams sends as tmpPw050, so
        // reusing it is rejected locally before any request is sent.
        String curPassword = OssUtil.getStoredPassword(this);
        if (newPassword.equals(curPassword)) {
            errors = new ArrayList<ValidationError>(1);
            errors.add(fieldErrorCreator.new ValidationError(0, getString(R.string.com_pw3_errmsg_pw_same)));
            fieldErrorCreator.showErrors(errors, R.id.com_pw3_root, R.id.com_pw3_mtxt01);
            return false;
        }

        return true;
    }

    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COMPW3;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("Pw3Activity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_pw3);

        // screenId is an inherited field. It is forwarded as "param_from_activity" or
        // "param_root_activity" after success.
        param = IntentExtras.getSerializable(getIntent(), "param", HashMap.class);
        screenId = IntentExtras.getSerializable(getIntent(), "param_from_activity", ServiceCode.class);
        nextActivity = getIntent().getIntExtra("param_next_activity", 1);
        
        // With no verification step ahead (nextActivity 1), the back key is disabled on this
        // screen.
        if (!hasVerificationStep()) {
            disableBackKey();
        }

        showSendErrorNotice(nextActivity);

        setRelatedButtons2(getButtonViews());

        Button btn = (Button) findViewById(R.id.com_pw3_btn01);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On a local validation failure, enableRelatedButtons is called on the clicked
                // view (cast to OssButton) so the button group can be used again, and no request
                // is sent.
                if (!validatePasswordInputs()) {
                    ((OssButton) view).enableRelatedButtons();
                    return;
                }

                showProgress();

                // The button list is handed to the RequestTask, and ChangeTempPassword is built
                // from the current field text at click time.
                setOssSession(new RequestTask(Pw3Activity.this, new PublishPwCallback(), false, getButtonViews()));
                getOssSession().start(new ChangeTempPassword(Pw3Activity.this, createHttpClient(), "compatibility", buildPublishPwParams()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.debug("Pw3Activity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("Pw3Activity", "onPause");
        super.onPause();

        // Buttons are re-enabled with a delay whenever the screen pauses.
        enableButtonsDelayed(getButtonViews());
    }

    @Override
    protected void onRestart() {
        Logger.debug("Pw3Activity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug("Pw3Activity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.debug("Pw3Activity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("Pw3Activity", "onStop");
        super.onStop();
    }

    /**
     * Handles the ChangeTempPassword reply, and on success either chains the StartKnrMenu request
     * or starts the next activity.
     */
    private class PublishPwCallback implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> response) {

            Logger.info("Pw3Activity", "Received PublishPwRequester response.");

            try {
                // Wraps the raw map in a Transaction, and validateOssResponse classifies it into a
                // ResultCode that selects the branch below.
                Transaction ossResp = new Transaction((HashMap<String, Object>) response);
                ResultCode respType = validateOssResponse(ossResp);
                switch (respType) {
                    case NO_ERR:
                        // Stores the new password from the field before anything else, so
                        // buildCurrentPwParams and later screens see it.
                        OssUtil.setStoredPassword(Pw3Activity.this, ((TextView) findViewById(R.id.com_pw3_etxt01)).getText().toString());
                        resetSkipInputPassword();
                        if (hasVerificationStep()) {
                            // The spinner is dismissed only on this branch. In the else branch it
                            // stays up until LoginAdminMenuCallback dismisses it.
                            dismissProgress();

                            Intent intent = new Intent(Pw3Activity.this, getNextActivityClass());
                            intent.putExtra("param_trigger", 2);
                            // For nextActivity 2 this sends screen number 3, and for 3 it sends 1.
                            intent.putExtra("param_screen_no", getNextScreenNo());
                            // The two-step flag is passed through from this activity's own intent,
                            // defaulting to false.
                            intent.putExtra("param_num_elem_auth_check", getIntent().getBooleanExtra("param_num_elem_auth_check", false));
                            intent.putExtra("param_from_activity", screenId);
                            intent.putExtra("param", param);
                            startActivity(intent);
                        } else {
                            // The follow-up request is created without the button list, unlike the
                            // ChangeTempPassword request.
                            setOssSession(new RequestTask(Pw3Activity.this, new LoginAdminMenuCallback(), false));
                            getOssSession().start(new StartKnrMenu(Pw3Activity.this, createHttpClient(), "compatibility", buildCurrentPwParams()));
                        }
                        break;
                    default:
                        dismissProgress();
                        // The error handler is chosen by the same test as the success branch, so
                        // only flows with a verification step reset settings on error.
                        if (hasVerificationStep()) {
                            handlePublishErrorFull(respType, ossResp);
                        } else {
                            handlePublishError(respType, ossResp);
                        }
                        break;
                }

            } catch (Throwable th) {
                // Any exception thrown while handling the reply is wrapped as an APP_ERROR. When
                // the request handler returns true for it, all settings are reset.
                dismissProgress();
                if (createRequestHandler().handle(new OssHttpException(ErrorLevel.APP_ERROR, th))) {
                    OssUtil.resetSettingAll(Pw3Activity.this);
                }
                Logger.exception("Pw3Activity", "Exception occurred. ", th);
            }
        }

        @Override
        public void onError(OssHttpException se) {
            Logger.exception("Pw3Activity", "Failed to send PublishPwRequester. ", se);
            dismissProgress();
            // Settings are reset only when the request handler returns true.
            if (createRequestHandler().handle(se)) {
                OssUtil.resetSettingAll(Pw3Activity.this);
            }
        }
    }

    /**
     * Handles the StartKnrMenu reply sent after a successful change when nextActivity is 1.
     */
    private class LoginAdminMenuCallback implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> response) {

            Logger.info("Pw3Activity", "Received LoginAdminMenuRequester response.");
            // Dismissing first guarantees that every path below, including the early return,
            // leaves no spinner.
            dismissProgress();

            Context context = Pw3Activity.this;
            PasswordStateResponse loginResponse = new PasswordStateResponse((HashMap<String, Object>) response);
            ResultCode respType = validateOssResponse(loginResponse);
            switch (respType) {
                case NO_ERR:
                    Intent intent;
                    PasswordState state = loginResponse.getPasswordState();
                    // Only an AUTHENTICATED state navigates anywhere; every other state shows the
                    // default error with COM0601.
                    if (PasswordState.AUTHENTICATED.equals(state)) {
                        // When two-step auth is on, the whole response map goes to the
                        // verification screen along with screenId as its root activity.
                        if (loginResponse.isNumElemAuthOn()) {
                            intent = new Intent(context, TwoStepVersificationBActivity.class);
                            intent.putExtra("param", (HashMap<String, Object>) response);
                            intent.putExtra("param_root_activity", screenId);
                        } else {
                            // Without user info the method logs and returns, leaving the user on
                            // this screen with no message.
                            if (!loginResponse.hasUserInfo()) {
                                Logger.warn("Pw3Activity", "LoginResult.userInfo is null.");
                                return;
                            }
                            intent = new Intent(context, AdministrationMenuActivity.class);
                            intent.putExtra("param", (HashMap<String, Object>) response);
                            // CLEAR_TOP is set so that, if the administration menu is already in
                            // the back stack, the activities above it are cleared.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        startActivity(intent);
                    } else {
                        if (PasswordState.TEMP_PW.equals(state)) {
                            // A TEMP_PW state clears the stored password to an empty string before
                            // the error is shown.
                            OssUtil.setStoredPassword(context, "");
                        }
                        showError(String.format(context.getString(R.string.oss_app_err_default_msg), loginResponse.getResCode()), ServiceCode.COM0601);
                    }
                    break;
                default:
                    ResponseCode errorCode = loginResponse.getResponseCode();
                    switch (respType) {
                        case NORMAL_RESP_CD:
                        case NORMAL_ERR_CD:
                        case EXCEPTIONAL_ERR_CD:
                            // These result types are only logged; no message reaches the user.
                            Logger.error("Pw3Activity", "Unexpected ResponseType. type=[" + respType + "]");
                            break;
                        case EXCEPTIONAL_RESP_CD:
                            switch (errorCode) {
                                case E1022:
                                case E1021:
                                case E1023:
                                case E1031:
                                case E1032:
                                case E1033:
                                case E1101:
                                    showError(String.format(context.getString(R.string.oss_app_err_default_msg), loginResponse.getResCode()), ServiceCode.COM0601);
                                    break;
                                case E2000:
                                    // Unlike the publish handlers, these codes use
                                    // showErrorResource with COM0601, and E2001 is handled here as
                                    // well.
                                    showErrorResource(R.string.oss_resp_code_msg_e2000_code, ServiceCode.COM0601);
                                    break;
                                case E1102:
                                    showErrorResource(R.string.oss_resp_code_msg_e1102_code, ServiceCode.COM0601);
                                    break;
                                case E2001:
                                    showErrorResource(R.string.oss_resp_code_msg_e2001_code, ServiceCode.COM0601);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onError(OssHttpException se) {
            Logger.exception("Pw3Activity", "Failed to send LoginAdminMenuRequester. ", se);
            dismissProgress();
            // The handler's result is ignored here, so unlike PublishPwCallback.onError, settings
            // are never reset on this failure.
            createRequestHandler().handle(se);
        }

    }

}
