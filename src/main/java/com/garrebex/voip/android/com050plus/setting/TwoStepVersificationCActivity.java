/*
 * Collects a code typed by the user and submits it, together with the stored phone number and
 * password, to one of three server requests chosen by the "param_root_activity" service code. Each
 * request installs a RequestTask session whose listener validates the response. On NO_ERR it
 * branches on the returned SMS authentication state: a retry state shows a plain dialog and stays
 * on this screen, error states show a dialog tied to a screen, and success moves to a follow-up
 * activity. The first button stays disabled until the field holds exactly six characters, which a
 * TextWatcher and each resume check. The second button forwards the password-state data to
 * TwoStepVersificationDActivity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.NumElemAuthResponse;
import app.auth.BasicOssHttpResponse;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.PasswordStateResponse;
import app.auth.SmsAuthResponse;
import app.auth.SmsAuthResponseBase.SmsAuthState;
import app.auth.SmsAuthStateValidator;
import app.auth.VpAuthVariantCheck;
import app.jaltatix.ConfigKeys;
import app.form.InitNumElemSmsAuth;
import app.form.KnrMenuNumElemSmsAuth;
import app.form.SetNumElemSmsAuth;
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

public class TwoStepVersificationCActivity extends BasicOssActivity {

	private static final String TAG = "TwoStepVersificationCActivity";

	private PasswordStateResponse dataHolder;

	/**
	 * Routes the first button: COM0201 or COM0607A send the init request, COMPW1 the KnrMenu
	 * request, and COM0711 the set request. Any other code makes the button do nothing.
	 */
	private ConfigKeys.ServiceCode rootScreen;

	@Override
	protected ConfigKeys.ServiceCode getStateListener() {
		return ConfigKeys.ServiceCode.COM0713;
	}

	@Override
	public void onCreate(Bundle inBundle) {
		Logger.debug(TAG, "onCreate");
		super.onCreate(inBundle);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.com0713);

		disableBackKey();
		setRelatedButtons2(getActionButtons());

		rootScreen = IntentExtras.getExtra(getIntent(),
				"param_root_activity", ConfigKeys.ServiceCode.class);

		findViewById(R.id.com0713_btn01).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						if (ConfigKeys.ServiceCode.COM0201 == rootScreen
								|| ConfigKeys.ServiceCode.COM0607A == rootScreen) {
							startInitRequest();
						} else if (ConfigKeys.ServiceCode.COMPW1 == rootScreen) {
							startKnrMnuRequest();
						} else if (ConfigKeys.ServiceCode.COM0711 == rootScreen) {
							startSetNumRequest();
						}
					}
				});

		findViewById(R.id.com0713_btn02).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						Intent intent = new Intent(
								TwoStepVersificationCActivity.this,
								TwoStepVersificationDActivity.class);
						intent.putExtra("param",
								dataHolder.getData());
						// The root code is read from the intent again here; it is the same extra
						// that fills rootScreen.
						intent.putExtra(
								"param_root_activity",
								IntentExtras.getExtra(getIntent(),
												"param_root_activity",
												ConfigKeys.ServiceCode.class));
						startActivity(intent);
					}
				});

		// Starts disabled until the text watcher or onResume sees six characters.
		findViewById(R.id.com0713_btn01).setEnabled(false);
		((EditText) findViewById(R.id.com0713_etxt1)).addTextChangedListener(
				new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Runs on every edit, so the first button follows the field length: typing
						// the sixth character enables it, and deleting one disables it again.
						updateButtonState();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

		@SuppressWarnings("unchecked")
		HashMap<String, Object> inMap = IntentExtras.getExtra(getIntent(),
				"param", HashMap.class);
		dataHolder = new PasswordStateResponse(inMap);

		// A non-null bundle means the OS re-created the screen, so the user is sent back instead
		// of continuing with restored state.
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
		// Same refresh as onResume.
		updateButtonState();
	}

	private List<View> getActionButtons() {
		List<View> list = new ArrayList<View>();
		list.add(findViewById(R.id.com0713_btn01));
		list.add(findViewById(R.id.com0713_btn02));
		return list;
	}

	private void startInitRequest() {
		HashMap<String, String> params = buildInitParams();
		// A fresh session is installed per request, and the action buttons are passed to the
		// RequestTask.
		setOssSession(new RequestTask(this, new InitSetNumListener(),
				getActionButtons()));
		getOssSession().start(
				new InitNumElemSmsAuth(this, createHttpClient(),
						"compatibility", params));

	}

	private class InitSetNumListener implements ResponseListener {

		@Override
		public void onResponse(Map<String, Object> response) {
			Logger.info(TAG, "Received InitSetNumElemSMSAuthRequester response.");
			VpAuthVariantCheck validator = new VpAuthVariantCheck(
					(HashMap<String, Object>) response);
			ResultCode result = validateOssResponse(validator);
			// The auth state is read before the result check but is only acted on when the result
			// is NO_ERR.
			SmsAuthState authState = validator.getSmsAuthState();

			if (result == ResultCode.NO_ERR) {
				// A state matched by no branch leaves the screen as it is, with no dialog.
				if (SmsAuthState.SMS_AUTH_FAILED_RETRY.equals(authState)) {
					// A retry keeps the user here to type another code, and no screen is attached
					// to the dialog.
					showAlertDialogResource(
							R.string.com0713_two_step_verification_failed_retry_dialog,
							R.string.common_ok, 0, null, null);
				} else if (SmsAuthState.SMS_AUTH_ERROR_EXPIRED
						.equals(authState)) {
					// Expired and lock each show a dialog bound to rootScreen and then report
					// CRITICAL through OssUtil. That is the same call used for non-NO_ERR results
					// below.
					showAlertDialogResourceWithScreen(
							R.string.com0713_two_step_verification_error_expired_dialog,
							R.string.common_ok, 0, null, null, rootScreen);
					OssUtil.handleInitSetResponse(
							TwoStepVersificationCActivity.this,
							BasicOssHttpResponse.ResultCode.CRITICAL);
				} else if (SmsAuthState.SMS_AUTH_ERROR_LOCK
						.equals(authState)) {
					showAlertDialogResourceWithScreen(
							R.string.com0713_two_step_verification_error_lock_dialog,
							R.string.common_ok, 0, null, null, rootScreen);
					OssUtil.handleInitSetResponse(
							TwoStepVersificationCActivity.this,
							BasicOssHttpResponse.ResultCode.CRITICAL);
				} else if (SmsAuthState.SMS_AUTH_SUCCESS.equals(authState)) {
					Intent intent = new Intent(
							TwoStepVersificationCActivity.this,
							VerifyCustomerInformationActivity.class);
					intent.putExtra("param_trigger", 2);
					intent.putExtra("param_screen_no", 3);
					// CLEAR_TOP removes the activities above an existing
					// VerifyCustomerInformationActivity if one is on the stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				Logger.warning(TAG, "ResponseCode "
						+ validator.getResponseCode() + " ErrorCode: "
						+ validator.getErrorCode());
				OssUtil.handleInitSetResponse(
						TwoStepVersificationCActivity.this, result);
			}
		}

		@Override
		public void onError(OssHttpException e) {
			Logger.warning(TAG,
					"Failed to send InitSetNumElemSMSAuthRequester.");
			// CRITICAL is reported only when the request handler returns true for the exception.
			if (createRequestHandler().handle(e)) {
				OssUtil.handleInitSetResponse(
						TwoStepVersificationCActivity.this,
						BasicOssHttpResponse.ResultCode.CRITICAL);
			}
		}
	}

	private HashMap<String, String> buildInitParams() {
		HashMap<String, String> params = new HashMap<String, String>(9);
		params.put("no050", 
				OssUtil.getPhoneNumber(this));
		params.put("pw050", 
				OssUtil.getStoredPassword(this));
		// The typed text is sent as entered. The button gate checks only that it has six
		// characters, not what they are.
		params.put("sixnumCd", ((EditText) findViewById(R.id.com0713_etxt1)).getText().toString());
		return params;
	}

	private void updateButtonState() {
		CharSequence text = ((TextView) findViewById(R.id.com0713_etxt1))
				.getText();
		// Example: "12345" has length 5 and disables the button, "123456" enables it, and null
		// text also disables it.
		findViewById(R.id.com0713_btn01).setEnabled(
				text != null && text.length() == 6);
		findViewById(R.id.com0713_btn02).setEnabled(true);
	}

	private void startKnrMnuRequest() {
		HashMap<String, String> params = buildKnrMnuParams();
		setOssSession(new RequestTask(this, new KnrMnuListener(),
				getActionButtons()));
		getOssSession().start(
				new KnrMenuNumElemSmsAuth(this, createHttpClient(),
						"compatibility", params));

	}

	private class KnrMnuListener implements ResponseListener {

		@Override
		public void onResponse(Map<String, Object> response) {
			Logger.info(TAG, "Received KnrMnuNumElemSMSAuthRequester response.");
			SmsAuthResponse validator = new SmsAuthResponse(
					(HashMap<String, Object>) response);
			ResultCode result = validateOssResponse(validator);
			SmsAuthState authState = validator.getSmsAuthState();

			if (result == ResultCode.NO_ERR) {
				if (SmsAuthState.SMS_AUTH_FAILED_RETRY.equals(authState)) {
					showAlertDialogResource(
							R.string.com0713_two_step_verification_failed_retry_dialog,
							R.string.common_ok, 0, null, null);
				} else if (SmsAuthState.SMS_AUTH_ERROR_EXPIRED
						.equals(authState)) {
					// On this path the expired and lock dialogs point to COM0601 instead of
					// rootScreen, and no CRITICAL result is reported.
					showAlertDialogResourceWithScreen(
							R.string.com0713_two_step_verification_error_expired_dialog,
							R.string.common_ok, 0, null, null,
							ConfigKeys.ServiceCode.COM0601);
				} else if (SmsAuthState.SMS_AUTH_ERROR_LOCK
						.equals(authState)) {
					showAlertDialogResourceWithScreen(
							R.string.com0713_two_step_verification_error_lock_dialog,
							R.string.common_ok, 0, null, null,
							ConfigKeys.ServiceCode.COM0601);
				} else if (SmsAuthState.SMS_AUTH_SUCCESS.equals(authState)) {
					// The response data is forwarded, but it first takes the auth state kept in
					// dataHolder, so the next screen receives that state inside the response map.
					validator.setNumElemAuthState(dataHolder.getNumElemAuthState());
					Intent intent = new Intent(
							TwoStepVersificationCActivity.this,
							AdministrationMenuActivity.class);
					intent.putExtra("param", validator.getData());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				// Failed results are only logged on this path.
				Logger.warning(TAG, "ResponseCode "
						+ validator.getResponseCode() + " ErrorCode: "
						+ validator.getErrorCode());
			}
		}

		@Override
		public void onError(OssHttpException e) {
			Logger.warning(TAG, "Failed to send KnrMnuNumElemSMSAuthRequester.");
			// The handler's boolean result is not used, unlike the init path.
			createRequestHandler().handle(e);
		}
	}

	private HashMap<String, String> buildKnrMnuParams() {
		HashMap<String, String> params = new HashMap<String, String>(9);
		params.put("no050", 
				OssUtil.getPhoneNumber(this));
		params.put("pw050", 
				OssUtil.getStoredPassword(this));
		params.put("sixnumCd", ((EditText) findViewById(R.id.com0713_etxt1)).getText().toString());
		return params;
	}

	private void startSetNumRequest() {
		HashMap<String, String> params = buildSetNumParams();
		setOssSession(new RequestTask(this, new SetNumListener(),
				getActionButtons()));
		getOssSession().start(
				new SetNumElemSmsAuth(this, createHttpClient(),
						"compatibility", params));
	}

	private class SetNumListener implements ResponseListener {

		@Override
		public void onResponse(Map<String, Object> response) {
			Logger.info(TAG, "Received SetNumElemSMSAuthRequester response.");
			SmsAuthStateValidator validator = new SmsAuthStateValidator(
					(HashMap<String, Object>) response);
			ResultCode result = validateOssResponse(validator);
			SmsAuthStateValidator.SmsAuthState authState = validator.getAuthState();

			if (result == ResultCode.NO_ERR) {
				// This path uses SmsAuthStateValidator's own enum, which has a single
				// SMS_AUTH_ERROR state in place of expired and lock.
				if (SmsAuthStateValidator.SmsAuthState.SMS_AUTH_FAILED_RETRY.equals(authState)) {
					showAlertDialogResource(
							R.string.com0713_two_step_verify_setting_failed_retry_dialog,
							R.string.common_ok, 0, null, null);
				} else if (SmsAuthStateValidator.SmsAuthState.SMS_AUTH_ERROR.equals(authState)) {
					// The error dialog is bound to ServiceCode.NONE instead of a root screen.
					showAlertDialogResourceWithScreen(
							R.string.com0713_two_step_verify_setting_error_dialog,
							R.string.common_ok, 0, null, null,
							ConfigKeys.ServiceCode.NONE);
				} else if (SmsAuthStateValidator.SmsAuthState.SMS_AUTH_SUCCESS.equals(authState)) {
					// dataHolder is switched ON before the dialog, so the data sent on dismiss
					// already carries the new state.
					setAuthOn();
					showAlertDialogResource(
							R.string.com0713_two_step_verify_setting_success_dialog,
							R.string.common_ok, 0, null,
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// Navigation waits until the success dialog is dismissed.
									Intent intent = new Intent(
											TwoStepVersificationCActivity.this,
											AdministrationMenuActivity.class);
									intent.putExtra("param",
											dataHolder.getData());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							});
				}
			} else {
				Logger.warning(TAG, "ResponseCode "
						+ validator.getResponseCode() + " ErrorCode: "
						+ validator.getErrorCode());
			}
		}

		@Override
		public void onError(OssHttpException e) {
			Logger.warning(TAG, "Failed to send SetNumElemSMSAuthRequester.");
			createRequestHandler().handle(e);
		}
	}

	/**
	 * Holds the same three entries as buildInitParams and buildKnrMnuParams: phone number, stored
	 * password and the typed code.
	 */
	private HashMap<String, String> buildSetNumParams() {
		HashMap<String, String> params = new HashMap<String, String>(9);
		params.put("no050", 
			OssUtil.getPhoneNumber(this));
		params.put("pw050", 
			OssUtil.getStoredPassword(this));
		params.put("sixnumCd",
			((EditText) findViewById(R.id.com0713_etxt1)).getText().toString());
		return params;
	}

	private void setAuthOn() {
		// Updates dataHolder, whose data is what the set-success path forwards in the "param"
		// extra.
		dataHolder.setNumElemAuthState(NumElemAuthResponse.NumElemAuthState.ON);
	}
}
