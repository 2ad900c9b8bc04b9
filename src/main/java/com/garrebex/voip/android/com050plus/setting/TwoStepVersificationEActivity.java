/*
 * Runs the second step of two-step verification, which shows an animation and asks the server for
 * the verification state when the action button is pressed. rootScreen comes from
 * "param_root_activity" and chooses among three state-check requests, using the same mapping as
 * TwoStepVersificationDActivity. Each request sends only the phone number and the stored password.
 * Each listener first checks the result code, then branches on the auth state in the response,
 * either showing a dialog or navigating with FLAG_ACTIVITY_CLEAR_TOP. A successful init check
 * opens VerifyCustomerInformationActivity. A successful KnrMnu or SetNum check opens
 * AdministrationMenuActivity, carrying the number-element auth state held in dataHolder.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.NumElemAuthResponse;
import app.auth.PasswordStateResponse;
import app.auth.VoicePinAuthResponse;
import app.auth.VpAuthCheck;
import app.auth.VpAuthOnlyCheck;
import app.auth.VpAuthStateValidator;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.form.InitNumElemDownloadAuthStateCheck;
import app.form.KnrMenuNumElemDownloadAuthStateCheck;
import app.form.SetNumElemDownloadAuthStateCheck;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwoStepVersificationEActivity extends BasicOssActivity {

    private static final String TAG = "TwoStepVersificationDActivity";

    /**
     * Built from the "param" extra. setVerificationOn changes it, the SetNum success path forwards
     * its data, and the KnrMnu success path copies its NumElemAuthState into the response.
     */
    private PasswordStateResponse dataHolder;
    /**
     * Chooses which state-check request a click sends and which screen is passed with some
     * dialogs. It is null if the extra is absent, in which case a click does nothing.
     */
    private ServiceCode rootScreen;

    /**
     * Builds the parameters of the InitSetNumElemDnwBngAuthStateChk request.
     */
    private HashMap<String, String> buildInitParams() {
        // Unlike the previous step, no code field is sent. All three builders produce the same two
        // entries.
        final HashMap<String, String> requestFormData = new HashMap<>(9);

        requestFormData.put("no050", OssUtil.getPhoneNumber(this));
        requestFormData.put("pw050", OssUtil.getStoredPassword(this));

        return requestFormData;
    }

    /**
     * Builds the parameters of the KnrMnuNumElemDnwBngAuthStateChk request.
     */
    private HashMap<String, String> buildKnrMnuParams() {
        final HashMap<String, String> requestFormData = new HashMap<>(9);

        requestFormData.put("no050", OssUtil.getPhoneNumber(this));
        requestFormData.put("pw050", OssUtil.getStoredPassword(this));

        return requestFormData;
    }

    /**
     * Builds the parameters of the SetNumElemDnwBngAuthStateChk request.
     */
    private HashMap<String, String> buildSetNumParams() {
        final HashMap<String, String> requestFormData = new HashMap<>(9);

        requestFormData.put("no050", OssUtil.getPhoneNumber(this));
        requestFormData.put("pw050", OssUtil.getStoredPassword(this));

        return requestFormData;
    }

    /**
     * return Action buttons.
     */
    private List<View> getActionButtons() {
        final List<View> views = new ArrayList<>();

        views.add(findViewById(R.id.com0715_btn01));

        return views;
    }

    /**
     * Sends the InitSetNumElemDnwBngAuthStateChk request.
     */
    private void startInitSetNumRequest() {
        final HashMap<String, String> requestFormData = buildInitParams();

        // The listener passed in must match the request started on the next line, because it
        // parses the reply as that request's response type.
        this.setOssSession(new RequestTask(this, new InitStateChkListener(), getActionButtons()));
        this.getOssSession().start(new InitNumElemDownloadAuthStateCheck(this, createHttpClient(),
                "compatibility", requestFormData));
    }

    /**
     * Sends the KnrMnuNumElemDnwBngAuthStateChk request.
     */
    private void startKnrMnuRequest() {
        final HashMap<String, String> requestFormData = buildKnrMnuParams();

        this.setOssSession(new RequestTask(this, new KnrMnuStateChkListener(), getActionButtons()));
        this.getOssSession().start(new KnrMenuNumElemDownloadAuthStateCheck(this, createHttpClient(),
                "compatibility", requestFormData));
    }

    /**
     * Sends the SetNumElemDnwBngAuthStateChk request.
     */
    private void startSetNumRequest() {
        final HashMap<String, String> requestFormData = buildSetNumParams();

        this.setOssSession(new RequestTask(this, new SetNumStateChkListener(), getActionButtons()));
        this.getOssSession().start(new SetNumElemDownloadAuthStateCheck(this, createHttpClient(),
                "compatibility", requestFormData));
    }

    /**
     * set ON.
     */
    private void setVerificationOn() {
        // Changes the state held in dataHolder before the success dialog appears, so the dismiss
        // callback forwards data carrying ON.
        dataHolder.setNumElemAuthState(NumElemAuthResponse.NumElemAuthState.ON);
    }

    /**
     * enable Action Button.
     */
    private void enableActionButton() {
        // The button is enabled with no input check, because this screen has no field to validate.
        final View button = findViewById(R.id.com0715_btn01);
        button.setEnabled(true);
    }

    @Override
    protected ServiceCode getStateListener() {
        return ServiceCode.COM0715;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.com0715);

        // Start the animation
        final ImageView imageView = (ImageView) findViewById(R.id.com0210_img01);
        // The cast requires the image's drawable to be an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        final AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
        animation.start();

        disableBackKey();

        setRelatedButtons2(getActionButtons());

        this.rootScreen = (ServiceCode) IntentExtras.getSerializable(this.getIntent(), "param_root_activity", ServiceCode.class);

        // Action button: the request depends on the screen this flow started from
        final View placeButton = findViewById(R.id.com0715_btn01);
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The mapping matches the one in the previous step, so each begin request is
                // followed by its own state check.
                if (ServiceCode.COM0201 == TwoStepVersificationEActivity.this.rootScreen || ServiceCode.COM0607A == TwoStepVersificationEActivity.this.rootScreen) {
                    startInitSetNumRequest();
                } else if(ServiceCode.COMPW1 == TwoStepVersificationEActivity.this.rootScreen) {
                    startKnrMnuRequest();
                } else if (ServiceCode.COM0711 == TwoStepVersificationEActivity.this.rootScreen) {
                    startSetNumRequest();
                }
            }
        });

        final Intent intent = this.getIntent();
        final HashMap<String, Object> param = (HashMap<String, Object>) IntentExtras.getSerializable(intent, "param", HashMap.class);
        this.dataHolder = new PasswordStateResponse(param);

        if (null != savedInstanceState) {
            Logger.warn(TAG, "call onBackPressed: Screen is re-created by OS");
            // When the system re-creates the screen from saved state, it immediately dispatches a
            // back press instead of resuming the check.
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.debug(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();

        // Re-enables the button on every resume, whatever state a previous request left it in.
        enableActionButton();
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onReady() {
        // Enables the button whenever the base class calls onReady, the same as onResume.
        enableActionButton();
    }

    /**
     * Handles the InitSetNumElemDnwBngAuthStateChk response.
     */
    private class InitStateChkListener implements ResponseListener {
        @Override
        public void onResponse(final Map<String, Object> data) {
            Logger.info(TAG, "Received InitSetNumElemDnwBngAuthStateChkRequester response.");

            final VpAuthOnlyCheck vpAuthOnlyCheck = new VpAuthOnlyCheck((HashMap<String, Object>) data);
            final BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(vpAuthOnlyCheck);

            // The auth state is read before the result code is checked, but it is only used once
            // the result is NO_ERR.
            final VpAuthCheck.VpAuthStateCode authState = vpAuthOnlyCheck.getVpAuthState();

            // A failed result code stops at this branch. An auth state that matches none of the
            // listed values leaves the screen as it is.
            if (resultCode != BasicOssHttpResponse.ResultCode.NO_ERR) {
                Logger.warn(TAG, "ResponseCode " + vpAuthOnlyCheck.getResponseCode() + " ErrorCode: " + vpAuthOnlyCheck.getErrorCode());

                OssUtil.handleInitSetResponse(TwoStepVersificationEActivity.this, resultCode);

            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_FAILED_ONGOING.equals(authState)) {
                showAlertDialogResource(R.string.com0715_two_step_verification_failed_ongoing_dialog, R.string.common_ok, 0, null, null);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_FAILED_RETRY.equals(authState)) {
                // The retry dialog is given ServiceCode.NONE as its screen, while the expired and
                // lock dialogs below are given rootScreen.
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verification_failed_retry_dialog, R.string.common_ok,
                        0, null, null, ServiceCode.NONE);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_ERROR_EXPIRED.equals(authState)) {
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verification_error_expired_dialog, R.string.common_ok,
                        0, null, null, rootScreen);
                // Expired and lock both show a dialog and also report CRITICAL to
                // handleInitSetResponse. Only the init flow adds this second call.
                OssUtil.handleInitSetResponse(TwoStepVersificationEActivity.this,
                        BasicOssHttpResponse.ResultCode.CRITICAL);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_ERROR_LOCK.equals(authState)) {
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verification_error_lock_dialog, R.string.common_ok,
                        0, null, null, rootScreen);
                OssUtil.handleInitSetResponse(TwoStepVersificationEActivity.this,
                        BasicOssHttpResponse.ResultCode.CRITICAL);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_SUCCESS.equals(authState)) {
                final Intent intent = new Intent(TwoStepVersificationEActivity.this, VerifyCustomerInformationActivity.class);
                intent.putExtra("param_trigger", 2);
                intent.putExtra("param_screen_no", 3);
                // If VerifyCustomerInformationActivity is already in the task,
                // FLAG_ACTIVITY_CLEAR_TOP closes every activity above it, including this screen
                // and the previous step.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void onError(final OssHttpException e) {
            Logger.warn(TAG, "Failed to send InitSetNumElemDnwBngAuthStateChkRequester.");
            // As in the previous step, the escalation to CRITICAL happens only when the request
            // handler returns true.
            if (createRequestHandler().handle(e)) {
                OssUtil.handleInitSetResponse(TwoStepVersificationEActivity.this,
                        BasicOssHttpResponse.ResultCode.CRITICAL);
            }
        }
    }

    /**
     * Handles the KnrMnuNumElemDnwBngAuthStateChk response.
     */
    private class KnrMnuStateChkListener implements ResponseListener {
        @Override
        public void onResponse(final Map<String, Object> data) {
            Logger.info(TAG, "Received KnrMnuNumElemDnwBngAuthStateChkRequester response.");

            final VoicePinAuthResponse voicePinAuthResponse = new VoicePinAuthResponse((HashMap<String, Object>) data);
            final BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(voicePinAuthResponse);

            final VpAuthCheck.VpAuthStateCode authState = voicePinAuthResponse.getVpAuthState();

            if (resultCode != BasicOssHttpResponse.ResultCode.NO_ERR) {
                Logger.warn(TAG, "ResponseCode " + voicePinAuthResponse.getResponseCode() + " ErrorCode: "
                        + voicePinAuthResponse.getErrorCode());
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_FAILED_ONGOING.equals(authState)) {
                showAlertDialogResource(R.string.com0715_two_step_verification_failed_ongoing_dialog, R.string.common_ok, 0, null, null);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_FAILED_RETRY.equals(authState)) {
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verification_failed_retry_dialog, R.string.common_ok,
                        0, null, null, ServiceCode.NONE);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_ERROR_EXPIRED.equals(authState)) {
                // For the KnrMenu flow, expired and lock pass the fixed COM0601 instead of
                // rootScreen, and they do not call handleInitSetResponse.
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verification_error_expired_dialog, R.string.common_ok,
                        0, null, null, ServiceCode.COM0601);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_ERROR_LOCK.equals(authState)) {
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verification_error_lock_dialog, R.string.common_ok,
                        0, null, null, ServiceCode.COM0601);
            } else if (VpAuthCheck.VpAuthStateCode.VP_AUTH_SUCCESS.equals(authState)) {
                // Copies the number-element auth state from the launching data into this response,
                // so the menu receives the new response fields together with the earlier state.
                voicePinAuthResponse.setNumElemAuthState(dataHolder.getNumElemAuthState());

                final Intent intent = new Intent(TwoStepVersificationEActivity.this, AdministrationMenuActivity.class);
                // The response's own data is forwarded here, not dataHolder's map as in the SetNum
                // path.
                intent.putExtra("param", voicePinAuthResponse.getData());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void onError(final OssHttpException e) {
            Logger.warn(TAG, "Failed to send KnrMnuNumElemDnwBngAuthStateChkRequester.");
            // The handler's boolean result is ignored, so a send failure triggers no extra
            // handling in this flow.
            createRequestHandler().handle(e);
        }
    }

    /**
     * Handles the SetNumElemDnwBngAuthStateChk response.
     */
    private class SetNumStateChkListener implements ResponseListener {
        @Override
        public void onResponse(final Map<String, Object> data) {
            Logger.info(TAG, "Received SetNumElemDnwBngAuthStateChkRequester response.");

            final VpAuthStateValidator vpAuthStateValidator = new VpAuthStateValidator((HashMap<String, Object>) data);
            final BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(vpAuthStateValidator);

            // This flow uses a different response type and enum. It handles three states: ongoing,
            // error and success.
            final VpAuthStateValidator.VpAuthState authState = vpAuthStateValidator.getAuthState();

            if (resultCode != BasicOssHttpResponse.ResultCode.NO_ERR) {
                Logger.warn(TAG, "ResponseCode " + vpAuthStateValidator.getResponseCode() + " ErrorCode: "
                        + vpAuthStateValidator.getErrorCode());
            } else if (VpAuthStateValidator.VpAuthState.VP_AUTH_FAILED_ONGOING.equals(authState)) {
                showAlertDialogResource(R.string.com0715_two_step_verify_setting_failed_ongoing_dialog, R.string.common_ok, 0, null, null);
            } else if (VpAuthStateValidator.VpAuthState.VP_AUTH_ERROR.equals(authState)) {
                // The error dialog is given ServiceCode.NONE, unlike the other two flows, which
                // map expired and lock to a concrete screen.
                showAlertDialogResourceWithScreen(R.string.com0715_two_step_verify_setting_error_dialog, R.string.common_ok,
                        0, null, null, ServiceCode.NONE);
            } else if (VpAuthStateValidator.VpAuthState.VP_AUTH_SUCCESS.equals(authState)) {
                setVerificationOn();
                showAlertDialogResource(R.string.com0715_two_step_verify_setting_success_dialog, R.string.common_ok, 0, null,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                final Intent intent = new Intent(TwoStepVersificationEActivity.this, AdministrationMenuActivity.class);
                                // By the time this runs, setVerificationOn has already set the
                                // state to ON.
                                intent.putExtra("param", dataHolder.getData());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
            }
        }

        @Override
        public void onError(final OssHttpException e) {
            Logger.warn(TAG, "Failed to send SetNumElemDnwBngAuthStateChkRequester.");
            // The handler's boolean result is ignored, as in the KnrMnu listener.
            createRequestHandler().handle(e);
        }
    }
}
