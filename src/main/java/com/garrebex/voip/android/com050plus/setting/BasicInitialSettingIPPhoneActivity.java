/*
 * Collects a 050 number and its password, checks them locally, and sends them to the OSS server
 * through a RequestTask running UserStateCheck; StartSettingCallback then routes on the result and
 * response codes. onCreate attaches the two button listeners and may prefill the fields from the
 * encrypted "param_useinfo" intent extra. On success or the W0000 warning, the number, password
 * and returned ID are stashed in the "oss_preference_0607" preferences, which finishSetting in the
 * parent copies into the live settings. Subclasses supply only the layout, which must contain
 * every com0607 view used here.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.garrebex.voip.android.com050plus.R;

import app.form.UserStateCheck;

import app.auth.BasicOssHttpResponse;
import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.UserAuthState;

import app.util.Logger;

import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;

import app.call.ComUtil;

import codec.ByteUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oss.FieldErrorDisplay;
import oss.OssUtil;

import app.jaltatix.ConfigKeys.ServiceCode;

public abstract class BasicInitialSettingIPPhoneActivity extends BasicInitialSettingStarterActivity
{
	
	private static final String TAG = "BasicInitialSettingIPPhoneActivity";
	
	/** 画面入力項目とエラーパターンのチェック定義 */
	private static int[][] formFields = {
		 // etxt01（050番号）
		{R.id.com0607_etxt01,  R.id.com0607_txt02,  R.string.com0607_etxt01_errmsg_required, R.string.com0607_etxt01_errmsg_type, R.string.com0607_etxt01_errmsg_size}
		
		 // etxt02（050パスワード）
		,{R.id.com0607_etxt02,  R.id.com0607_txt03,  R.string.com0607_etxt02_errmsg_required, R.string.com0607_etxt02_errmsg_type, R.string.com0607_etxt02_errmsg_size}
	};

	/**
	 *  レイアウトIDを返す（サブクラスで実装）
	 */
	abstract protected int getLayoutId();
	
	/**
	 * onCreate() を処理する（オーバーライド）
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// ソフトキーボードを常に非表示にする
		Window wnd = getWindow();
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// レイアウト設定
		setContentView(getLayoutId());

		disableBackKey();
		
		setRelatedButtons2(getButtonViews());

		// Layout and button wiring run before this check, so getButtonViews already finds both
		// buttons; a recreated activity is finished rather than restored.
		if (savedInstanceState != null) {
			Logger.debug(TAG, "onCreate abort: savedInstanceState is not null.");
			finish();
			return;
		}


		// リスナー設定: 050パスワード入力画面へ
		Button button01 = (Button) findViewById(R.id.com0607_btn01);
		button01.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent2 = new Intent(BasicInitialSettingIPPhoneActivity.this, Pw4Activity.class);
				intent2.putExtra("param_src_activity", 1);
				startActivity(intent2);
			}
		});
		
		// リスナー設定: OK ボタン
		Button button02 = (Button) findViewById(R.id.com0607_btn02);
		button02.setOnClickListener(new OssButton.OnClickListener() {
			@Override
			public void onClick(View view) {
		
				// 入力条件チェック
				if (!validateInputs()) {
					// 入力エラーのときはボタン操作を再度許可する
					((OssButton)view).enableRelatedButtons();
					return;
				}
				
				resetSkipInputPassword();
				
				// Requester 対応処理
				sendStartSettingRequest();
			}
		});
		
		
		// Intent の parameter を確認し，入力欄への自動入力を試みる
		String txtUse = getIntent().getStringExtra("param_useinfo");
		// Returning here skips only the prefill, since both listeners are already attached.
		if (txtUse == null || txtUse.length() == 0) {
			Logger.info(TAG, "Intent has no parameter. Auto input doesn't work.");
			return;
		}
		
		Logger.debug(TAG, "received=[" + txtUse + "]");
		byte[] txtByte = txtUse.getBytes();
		byte[] txtH = ByteUtil.decodeBase64(txtByte);// Base64 文字列をバイト配列へ変換
		String secretKey = OssUtil.getUrilinkSecretKey(this);// 復号鍵を取得
		String decrypted = ComUtil.decryptAes(secretKey, "AES/CBC/PKCS5Padding", txtH);// 復号する
		
		if (decrypted == null || decrypted.length() == 0) {
			Logger.info(TAG, "Failed to decrypt. Auto input doesn't work.");
			return;
		}
		
		Logger.info(TAG, "Find parameter.");
		// The limit of 3 keeps any '%' after the second separator inside the last token, so
		// "A%B%c%d" gives ["A", "B", "c%d"] and a password containing '%' stays whole.
		String[] tokens = decrypted.split("%", 3);// % でトークンに分解する
		if (tokens == null || tokens.length == 0) {
			Logger.info(TAG, "Invalid parameter. Auto input doesn't work.");
			return;
		}
		// One token is a number alone, filled in only if it is a valid 050 number.
		if (tokens.length == 1) {
			if (isValidTelNo(tokens[0])) { 
				Logger.info(TAG, "Find 050 telno.");
				EditText txt0 = (EditText) findViewById(R.id.com0607_etxt01);
				txt0.setText(tokens[0]);
			}
			return;
		}
		// Two tokens are a number and a created time; the time is not checked, so no expiry
		// applies in this form.
		if (tokens.length == 2) {
			if (tokens[0].length() == 0) {
				Logger.warn(TAG, "Find 050 telno and created date. But 050 telno is empty. Auto input doesn't work.");
				return;
			}
			Logger.info(TAG, "Find 050 telno and created date. Ignore created date.");
			if (isValidTelNo(tokens[0])) {
				EditText txt0 = (EditText) findViewById(R.id.com0607_etxt01);
				txt0.setText(tokens[0]);
			}
			return;
		}

		// Three tokens are number, created time and password, and all three must be non-empty
		// before the time check.
		if (tokens[0].length() == 0 || tokens[1].length() == 0 || tokens[2].length() == 0) {
			Logger.warn(TAG, "Find all parameters. Something is empty. Auto input doesn't work.");
			return;
		}

		DateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
		Date date;
		try {
			date = sdf.parse(tokens[1]);
		} catch (ParseException e) {
			Logger.warn(TAG, "Failed to parse date(date=[" + tokens[1] + "]). Auto input doesn't work.");
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		cal.setTime(date);
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		Calendar past = (Calendar)now.clone();
		// The link is accepted when its created time lies within the timeout in minutes either
		// side of now, both ends inclusive; with a timeout of 30, anything from 30 minutes before
		// to 30 minutes after now passes.
		int minutes = OssUtil.getUrilinkTimeout(this);
		past.add(Calendar.MINUTE, -minutes);
		now.add(Calendar.MINUTE, minutes);
		if (cal.compareTo(past) >= 0 && cal.compareTo(now) <= 0) {
			// Both values must pass, otherwise neither field is filled.
			if (isValidTelNo(tokens[0]) && isValidPassword(tokens[2])) {
				EditText txt0 = (EditText) findViewById(R.id.com0607_etxt01);
				txt0.setText(tokens[0]);
				EditText txt1 = (EditText) findViewById(R.id.com0607_etxt02);
				txt1.setText(tokens[2]);
			}
		} else {
			Logger.info(TAG, "Created date is out of range. Auto input doesn't work.");
		}
	}

	
	/**
	 * StartSettingRequester 通信の Callback 処理
	 *
	 */
	private class StartSettingCallback implements ResponseListener {
	
		/**
		 * 通信成功時の処理
		 */
		@Override
		public void onResponse(Map<String, Object> results) {
			Logger.info(TAG, "Received StartSettingRequester response.");
			// The cast requires the listener to deliver a HashMap, which is also what gets
			// forwarded as an intent extra below.
			UserAuthState userAuthState = new UserAuthState((HashMap<String, Object>)results);
			final BasicInitialSettingIPPhoneActivity activity=BasicInitialSettingIPPhoneActivity.this;
			FieldErrorDisplay d = new FieldErrorDisplay(formFields, BasicInitialSettingIPPhoneActivity.this);
			// Field errors from an earlier attempt are cleared before any new routing.
			d.clearErrors(R.id.com0607_mtxt01);

			// 応答内容の判定
			ResultCode rc = validateOssResponse(userAuthState);
			
			ResponseCode responseCode=userAuthState.getResponseCode();

			// Result codes other than NO_ERR and EXCEPTIONAL_RESP_CD, including the CRITICAL that
			// the override returns for a malformed W0000, lead to no action in this callback.
			if (rc == ResultCode.NO_ERR) {
				// setSuspendFlag(false) is called on every success; the IMS service restarts only
				// when it returns true and the typed number is the currently configured one.
				if (OssUtil.setSuspendFlag(activity, false) && isSavedTelNoEntered()) {// Suspend を解除
					Logger.info(TAG, "Suspend is awaked.");
			        OssUtil.restartImsService(activity);
				}
				// Saving comes before the branch because finishSetting restores from these
				// preferences and isTelNoMatchOrUnknown compares against the number saved here.
				saveRegistrationPrefs(userAuthState);

				// If no number is configured yet, or the saved number equals it, setting finishes
				// directly; otherwise a different number would replace the current one, so the
				// notice screen is shown with the raw results.
				if (isTelNoMatchOrUnknown()) {
					finishSetting(userAuthState, getStateListener());
					return;
				}
				Intent intent2 = new Intent(activity, NotifyInitSettingNoticeActivity.class);
				intent2.putExtra("param", (HashMap<String, Object>) results);
				intent2.putExtra("param_from_activity", getStateListener());
				startActivity(intent2);
				return;
			}
			else if (rc == ResultCode.EXCEPTIONAL_RESP_CD) {
				switch (responseCode) {
					case W0000:// 警告（エラーではなく warning）
						saveRegistrationPrefs(userAuthState);

						Intent intent = new Intent(activity, NotifyNoWarrantyActivity.class);
						intent.putExtra("param", (HashMap<String, Object>)results);
						intent.putExtra("param_from_activity", getStateListener());
						startActivity(intent);
						return;
					case E1012:
						// Everything is reset only when the current number is empty or matches the
						// saved one and the typed number differs from the current number.
						if (isTelNoMatchOrUnknown()  && !isSavedTelNoEntered()) {
							OssUtil.resetSettingAll(activity);
						}
						showError(String.format(getString(R.string.oss_app_err_default_msg), userAuthState.getResCode()), ServiceCode.COM0601);
						return;
					case E1013:
						if (isTelNoMatchOrUnknown() && !isSavedTelNoEntered()) {
							OssUtil.resetSettingAll(activity);
						}
						showError(getString(R.string.oss_resp_code_msg_e1013_0607a), ServiceCode.COM0601);
						return;
					case E1021:
					case E1022:
					case E1023:
						// Number errors are placed against the number label; the E103x codes below
						// go against the password label.
						d.showError(d.new ValidationError(R.id.com0607_txt02,  getString(responseCode.getMessageId())), R.id.com0607_root, R.id.com0607_mtxt01);
						return;
					case E1031:
					case E1032:
					case E1033:
						d.showError(d.new ValidationError(R.id.com0607_txt03,  getString(responseCode.getMessageId())), R.id.com0607_root, R.id.com0607_mtxt01);
						return;
					case E1101:
						showMessageResource(R.string.oss_resp_code_msg_e1101_0607a_pwd);
						return;
					case E1102:
						showMessageResource(R.string.oss_resp_code_msg_e1102);
						return;
					case E2000:
						showMessageResource(R.string.oss_resp_code_msg_e2000_code);
						return;
					case E2001:
						// Suspension applies only when the typed number is the one already
						// configured.
						if (isSavedTelNoEntered()) {// Suspend
							OssUtil.setSuspendFlag(activity, true);
						}
						showMessageResource(R.string.oss_resp_code_msg_e2001_code);
						return;
					default:
						return;
				}
			}
		}


		/**
		 * 送信エラー時の処理
		 */
		@Override
		public void onError(OssHttpException e){
			Logger.exception(TAG, "Failed to send StartSettingRequester. ", e);
			// The request handler decides; only when it returns true is the failure reported as a
			// CRITICAL init-setting result.
			if (createRequestHandler().handle(e)) {
				OssUtil.handleInitSetResponse(BasicInitialSettingIPPhoneActivity.this, ResultCode.CRITICAL);
			}
		}
	
	}



	/**
	 * buildAuthParams()
	 * 認証用パラメータ（送信パラメータ）の生成
	 *
	 */
	private HashMap<String,String> buildAuthParams() {
		// Values are sent exactly as typed, with no trimming, under the keys no050 and pw050.
		HashMap<String,String> data = new HashMap<String,String>(2);
		EditText txt01 = (EditText) findViewById(R.id.com0607_etxt01);
		data.put("no050", txt01.getText().toString());
		EditText txt02 = (EditText) findViewById(R.id.com0607_etxt02);
		data.put("pw050", txt02.getText().toString());
		return data;
	}


	/**
	 * sendStartSettingRequest()
	 * StartSettingRequester を発行する
	 *
	 */
	private void sendStartSettingRequest() {
		// 認証用パラメータの生成
		HashMap<String,String> data = buildAuthParams();

		// StartSettingRequester の発行
		setOssSession(new RequestTask(this, new StartSettingCallback(), getButtonViews()));
		// The session is stored through setOssSession before start, and the button list lets
		// RequestTask work with the same buttons that getButtonViews returns.
		getOssSession().start(new UserStateCheck(this, createHttpClient(), "compatibility", data));
	}


	/**
	 * saveRegistrationPrefs()
	 * 050番号・パスワード・認証IDをプリファレンスに退避する
	 *
	 */
	private void saveRegistrationPrefs(UserAuthState userAuthState) {
		// The number and ID come from the server response, while the password is read from the
		// input field because the response does not carry it.
		saveEncryptedString("oss_preference_0607", "telno_050", userAuthState.getNo050());
		EditText txt02 = (EditText) findViewById(R.id.com0607_etxt02);
		saveEncryptedString("oss_preference_0607", "oss_pw", txt02.getText().toString());
		saveEncryptedString("oss_preference_0607", "auth_id", userAuthState.getDistingId());
	}


	/**
	 * onDestroy() 
	 */
	 @Override
	 protected void onDestroy() {
		 Logger.debug(TAG, "onDestroy");
		super.onDestroy();
	 }

	/**
	 * onPause() 
	 */
	 @Override
	 protected void onPause() {
		 Logger.debug(TAG, "onPause");
		super.onPause();
		// Buttons are re-enabled after a delay, so a screen left mid-request is usable again on
		// return.
		enableButtonsDelayed(getButtonViews());
	 }

	/**
	 * onRestart() 
	 */
	 @Override
	 protected void onRestart() {
		Logger.debug(TAG, "onRestart");
		super.onRestart();
	 }

	/**
	 * onResume() 
	 */
	 @Override
	 protected void onResume() {
		 Logger.debug(TAG, "onResume");
		super.onResume();
			// Each time the screen is shown it resets the oss_preference_0607 stash, the same call
			// restoreSavedSettings makes after copying that stash into the settings.
			OssUtil.resetOssPreference0607(this);
	 }

	/**
	 * onStart() 
	 */
	 @Override
	 protected void onStart() {
		Logger.debug(TAG, "onStart");
		super.onStart();
	 }

	/**
	 * onStop()
	 */
	 @Override
	 protected void onStop() {
		 Logger.debug(TAG, "onStop");
		super.onStop();
	 }



	/**
	 * validateOssResponse()：
	 * 通信結果の確認  ： warning/error 判定
	 *
	 */
	@Override
	protected ResultCode validateOssResponse(BasicOssHttpResponse bmap) {
		ResultCode rc = super.validateOssResponse(bmap);

		// OSS 応答はあったが，warning or error レベル
		if (rc == ResultCode.EXCEPTIONAL_RESP_CD) {
			
			ResponseCode responseCode = bmap.getResponseCode();
			// W0000 is accepted only if the response passes its own validate(); otherwise an error
			// is shown and CRITICAL is returned, which makes the callback do nothing further.
			if (responseCode == ResponseCode.W0000) {
				if (!bmap.validate()) {
					showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
					return ResultCode.CRITICAL;
				}
			}
		}

		return rc;
	}



	/**
	 * 制御対象ボタン ID
	 */
	protected List<View> getButtonViews() {
		// A new list is built on each call and holds both buttons, so callers can enable or
		// disable them together.
		List<View> list = new ArrayList<View>();
		list.add((View) findViewById(R.id.com0607_btn01));
		list.add((View) findViewById(R.id.com0607_btn02));
		return list;
	}

	/**
	 * isValidTelNo()
	 * 050 電話番号の有効性を確認する
	 *
	 */
	private boolean isValidTelNo(String value) {
		if (!OssUtil.isSip050Number(value)) {
			Logger.debug(TAG, "Invalid 050 tel-no.");
			return false;
		}
		return true;
	}

	/**
	 * isValidPassword()
	 * 050 パスワードの文字数を確認する
	 *
	 */
	private boolean isValidPassword(String value) {
		// Both bounds come from resources and are inclusive; if min were 4 and max 8, "abc" would
		// fail and "abcd" would pass.
		int max = getResources().getInteger(R.integer.com0607_etxt02_maxlength);
		int min = getResources().getInteger(R.integer.com0607_etxt02_minlength);
		int len = value.length();
		if (min <= len &&  len <= max) {
			return true;
		}
		Logger.debug(TAG, "Invalid 050 password.");
		return false;
	}

	/**
	 * validateInputs()
	 * ユーザ入力条件のチェック：proper 判定を行う
	 */
	private boolean validateInputs() {
		FieldErrorDisplay d = new FieldErrorDisplay(formFields, BasicInitialSettingIPPhoneActivity.this);
		List<FieldErrorDisplay.ValidationError> errList = d.validate();
		// All errors found are shown together; an empty list means the inputs pass.
		if (errList.size() != 0) {
			d.showErrors(errList, R.id.com0607_root, R.id.com0607_mtxt01);
			return false;  // 入力エラーあり
		}

		return true;
	}



	/**
	 * isSavedTelNoEntered()
	 * 入力された050番号が現在の設定と同じか？
	 *
	 */
	private boolean isSavedTelNoEntered() {
		String value1 = OssUtil.getPhoneNumber(this);
		EditText txt0 = (EditText) findViewById(R.id.com0607_etxt01);
		String value2 = txt0.getText().toString();
		// This is an exact string comparison with no normalisation, and it returns false when no
		// number is configured.
		return (value1 != null && value2 != null && value1.equals(value2));
	}

}
