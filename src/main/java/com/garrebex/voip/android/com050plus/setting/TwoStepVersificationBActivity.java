/*
 * Decides whether an SMS verification code can be requested for the contact number in the incoming
 * "param" map, and routes the user by the "param_root_activity" service code. The first button
 * sends one of two server requests, chosen by that root code. A successful response opens
 * TwoStepVersificationCActivity and passes the same root code on. The second button opens
 * TwoStepVersificationDActivity with the password-state data. Back presses and OS re-creation go
 * through one callback that, by root code, reports a critical result and reopens the root screen,
 * opens COM0601, or falls back to default back handling.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.ContactAuthResponse;
import app.auth.PasswordStateResponse;
import app.auth.PreRegOnlyCheck;
import app.jaltatix.ConfigKeys;
import app.form.InitNumElemSmsAuthBegin;
import app.form.KnrMenuNumElemSmsAuthBegin;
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

public class TwoStepVersificationBActivity extends BasicOssActivity {
    private static final String TAG = "TwoStepVersificationBActivity";

    /**
     * Built from the "param" intent extra at the end of onCreate. isMobilePhone and
     * updateButtonState read it, which holds by onResume because onCreate has completed by then.
     */
    private PasswordStateResponse dataHolder;

    /**
     * Service code of the screen that started this flow, read from "param_root_activity". It picks
     * both the request sent by the first button and the back-press target. Any code other than
     * COM0201, COM0607A and COMPW1 leaves the first button with no action.
     */
    private ConfigKeys.ServiceCode rootScreen;

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0712;
    }

    @Override
    public void onCreate(Bundle inBundle) {

        Logger.debug(TAG, "onCreate");

        super.onCreate(inBundle);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.com0712);

        // The callback reads rootScreen when a back press happens, not when it is registered, so
        // it still sees the value assigned further down in onCreate.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                if (ConfigKeys.ServiceCode.COM0201 == rootScreen
                        || ConfigKeys.ServiceCode.COM0607A == rootScreen) {
			        // Both of these roots report CRITICAL through OssUtil before returning to the
			        // root screen. The COMPW1 branch only opens COM0601.
			        OssUtil.handleInitSetResponse(
			        	TwoStepVersificationBActivity.this,
			            BasicOssHttpResponse.ResultCode.CRITICAL);

                    openScreen(rootScreen);

                } else if (ConfigKeys.ServiceCode.COMPW1 == rootScreen) {
                    openScreen(ConfigKeys.ServiceCode.COM0601);
                } else {
                    Logger.debug(TAG, "onBackPressed");
                    // The callback is disabled before re-dispatching, so the dispatcher reaches
                    // the next handler instead of calling this one again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });        disableBackKey();

        setRelatedButtons2(getActionButtons());

        rootScreen = IntentExtras.getExtra(getIntent(),
            "param_root_activity", ConfigKeys.ServiceCode.class);

        findViewById(R.id.com0712_btn01).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View inView) {

                if (ConfigKeys.ServiceCode.COM0201 == rootScreen
                        || ConfigKeys.ServiceCode.COM0607A == rootScreen) {

                    startInitRequest();

                } else if (ConfigKeys.ServiceCode.COMPW1 == rootScreen) {

                    startKnrMnuRequest();
                }
            }
        });

        findViewById(R.id.com0712_btn02).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View inView) {

                Intent intent = new Intent(TwoStepVersificationBActivity.this,
                    TwoStepVersificationDActivity.class);
                intent.putExtra("param", dataHolder.getData());
                intent.putExtra("param_root_activity", rootScreen);
                startActivity(intent);
            }
        });

        @SuppressWarnings("unchecked")
        HashMap<String, Object> inMap = IntentExtras.getExtra(getIntent(),
            "param", HashMap.class);
        dataHolder = new PasswordStateResponse(inMap);

        // A non-null bundle means the OS re-created the activity. The back press is dispatched at
        // once, so the callback routes the user away by rootScreen instead of showing this screen
        // again.
        if (inBundle != null) {
            Logger.warning(TAG, "call onBackPressed: Screen is re-created by OS");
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
        // Refreshed on each resume because the first button's state depends on dataHolder.
        updateButtonState();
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
        updateButtonState();
    }

    private List<View> getActionButtons() {
        List<View> list = new ArrayList<View>();
        list.add(findViewById(R.id.com0712_btn01));
        list.add(findViewById(R.id.com0712_btn02));
        return list;
    }

    private void startInitRequest() {
        HashMap<String, String> params = buildInitParams();
        // Each request installs a new RequestTask as the session, with InitSetNumListener
        // receiving the outcome and the action buttons handed to it.
        setOssSession(new RequestTask(this, new InitSetNumListener(), getActionButtons()));
        getOssSession().start(
            new InitNumElemSmsAuthBegin(this, createHttpClient(), "compatibility", params));

    }

    private class InitSetNumListener implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> response) {
            Logger.info(TAG, "Received RequestInitSetNumElemSMSAuthBeginListener response.");
            PreRegOnlyCheck validator = new PreRegOnlyCheck((HashMap<String, Object>)response);
            ResultCode result = validateOssResponse(validator);

            // Only NO_ERR moves on to the code-entry screen. Any other validated result is logged
            // and passed to OssUtil.handleInitSetResponse.
            if (result == ResultCode.NO_ERR) {
                Intent intent = new Intent(TwoStepVersificationBActivity.this,
                    TwoStepVersificationCActivity.class);
                intent.putExtra("param_root_activity", rootScreen);
                startActivity(intent);
            } else {
                Logger.warning(TAG, "ResponseCode " + validator.getResponseCode() + " ErrorCode: "
                    + validator.getErrorCode());
                OssUtil.handleInitSetResponse(TwoStepVersificationBActivity.this, result);
            }

        }

        @Override
        public void onError(OssHttpException e) {
            Logger.warning(TAG, "Failed to send RequestInitSetNumElemSMSAuthBeginListener.");

			// CRITICAL is reported only when the request handler returns true for the exception.
			if (createRequestHandler().handle(e)) {
				OssUtil.handleInitSetResponse(
					TwoStepVersificationBActivity.this,
					BasicOssHttpResponse.ResultCode.CRITICAL);
			}
        }

    }

    private HashMap<String, String> buildInitParams() {
        // Sends two values, the phone number and the stored password from OssUtil, which are the
        // same two that buildKnrMnuParams sends.
        HashMap<String, String> params = new HashMap<String, String>(9);
        params.put("no050", OssUtil.getPhoneNumber(this));
        params.put("pw050", OssUtil.getStoredPassword(this));
        return params;
    }

    private boolean isMobilePhone() {
        // allow only 090, 080, 070
        String text = dataHolder.getContactNm().trim();
        // Example: " 09012345678 " trims to 11 characters starting with 090 and passes.
        // "0312345678" fails on both length and prefix.
        return text.length() == 11
                && (text.startsWith("090") || text.startsWith("080") || text.startsWith("070"));
    }

    private void updateButtonState() {
        // The first button needs both an accepted mobile number and isNumElemAuthOn() returning
        // true. The second button is always enabled.
        findViewById(R.id.com0712_btn01).setEnabled(isMobilePhone() && dataHolder.isNumElemAuthOn());
        findViewById(R.id.com0712_btn02).setEnabled(true);
    }

    private void startKnrMnuRequest() {
        HashMap<String, String> params = buildKnrMnuParams();
        setOssSession(new RequestTask(this, new KnrMnuListener(), getActionButtons()));
        getOssSession().start(
            new KnrMenuNumElemSmsAuthBegin(this, createHttpClient(), "compatibility",
                params));

    }

    private class KnrMnuListener implements ResponseListener {

        @Override
        public void onResponse(Map<String, Object> response) {
            Logger.info(TAG, "Received KnrMnuNumElemSMSAuthBeginRequester response.");
            ContactAuthResponse validator = new ContactAuthResponse((HashMap<String, Object>)response);
            ResultCode result = validateOssResponse(validator);

            // On success the password-state data is passed on together with the root code. On
            // failure the result is only logged, whereas the init path also calls OssUtil.
            if (result == ResultCode.NO_ERR) {
                Intent intent = new Intent(TwoStepVersificationBActivity.this,
                    TwoStepVersificationCActivity.class);
                intent.putExtra("param", dataHolder.getData());
                intent.putExtra("param_root_activity", rootScreen);
                startActivity(intent);
            } else {
                Logger.warning(TAG, "ResponseCode " + validator.getResponseCode() + " ErrorCode: "
                    + validator.getErrorCode());
            }

        }

        @Override
        public void onError(OssHttpException e) {
            Logger.warning(TAG, "Failed to send KnrMnuNumElemSMSAuthBeginRequester.");

			// The handler's boolean result is not used here, so this path reports no CRITICAL
			// result.
			createRequestHandler().handle(e);
        }

    }

    private HashMap<String, String> buildKnrMnuParams() {
        HashMap<String, String> params = new HashMap<String, String>(9);
        params.put("no050", OssUtil.getPhoneNumber(this));
        params.put("pw050", OssUtil.getStoredPassword(this));
        return params;

    }

	private void openScreen(ConfigKeys.ServiceCode service) {
		Class<?> target = OssUtil.getActivityClassForScreen(service);
		// CLEAR_TOP together with SINGLE_TOP returns to an existing instance of the target,
		// removing the activities above it, instead of stacking a new copy.
		startActivity(new Intent(this, target)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

}
