/*
 * Shows a form where a new subscriber enters their name, address, contact number, mail address,
 * password, card details and optional codes, then hands the collected values to
 * VerifyCustomerInformationActivity. A postal-code lookup fills the address and an address code:
 * AddressConvCallback handles the reply, and AddressChoiceListener handles the case where several
 * addresses match. Most typed values are written to the oss_preference_0207 store when the
 * activity pauses, and they are read back once, on the first resume after creation, guided by the
 * one-shot reloadPending flag. An error code left in preferences under pre_reg_input_error_code
 * takes priority over that restore and is shown against the matching field. The postal code's
 * length drives the address-search button and the address field through updateNextButtonState,
 * which is called from the text watcher, onPause, the dialog dismiss listeners and failed submits.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.AddressConvResponse;
import app.auth.BasicOssHttpResponse;
import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.CustomerInfoBase.ServiceFlag;
import app.form.AddressConvRequester;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.DialogHelper;
import app.util.Logger;

import oss.FieldErrorDisplay;
import oss.FieldErrorDisplay.ValidationError;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * COM0207：会員情報入力
 */
public class EnterCustomerInformationActivity extends BasicOssActivity {
	// 入力内容は画面を離れる際に oss_preference_0207 へ保存し、画面復帰時に保存した内容を部品に表示する。

	/**
	 * 入力項目のエラー状態の検出と表示設定の対応表。
	 */
	private static int[][] errorFieldTable = {
		{ R.id.com0207_etxt01, R.id.com0207_tview01, R.string.com_errmsg_required, R.string.com0207_etxt01_errmsg_type, R.string.com0207_etxt01_errmsg_size },	// 顧客名（漢字・姓）
		{ R.id.com0207_etxt02, R.id.com0207_tview02, R.string.com_errmsg_required, R.string.com0207_etxt02_errmsg_type, R.string.com0207_etxt02_errmsg_size },	// 顧客名（漢字・名）
		{ R.id.com0207_etxt03, R.id.com0207_tview03, R.string.com_errmsg_required, R.string.com0207_etxt03_errmsg_type, R.string.com0207_etxt03_errmsg_size },	// 顧客名（カナ・姓）
		{ R.id.com0207_etxt04, R.id.com0207_tview04, R.string.com_errmsg_required, R.string.com0207_etxt04_errmsg_type, R.string.com0207_etxt04_errmsg_size },	// 顧客名（カナ・名）
		{ R.id.com0207_etxt05, R.id.com0207_tview05, R.string.com_errmsg_required, R.string.com0207_etxt05_errmsg_type, R.string.com0207_etxt05_errmsg_size },	// 郵便番号
		{ R.id.com0207_etxt06, R.id.com0207_tview06, R.string.com_errmsg_required,                                     0,                                     0 },	// 住所
		{ R.id.com0207_etxt07, R.id.com0207_tview07,                            0, R.string.com0207_etxt07_errmsg_type, R.string.com0207_etxt07_errmsg_size },	// 番地など
		{ R.id.com0207_etxt08, R.id.com0207_tview08,                            0, R.string.com0207_etxt08_errmsg_type, R.string.com0207_etxt08_errmsg_size },	// 建物名など
		{ R.id.com0207_etxt09, R.id.com0207_tview09, R.string.com_errmsg_required, R.string.com0207_etxt09_errmsg_type, R.string.com0207_etxt09_errmsg_size },	// 顧客連絡先
		{ R.id.com0207_etxt10, R.id.com0207_tview10, R.string.com_errmsg_required, R.string.com0207_etxt10_errmsg_type, R.string.com0207_etxt10_errmsg_size },	// 顧客メールアドレス
		{ R.id.com0207_etxt11, R.id.com0207_tview11, R.string.com_errmsg_required, R.string.com0207_etxt11_errmsg_type, R.string.com0207_etxt11_errmsg_size },	// 情報料徴収プラットフォーム認証用パスワード（050用）
		{ R.id.com0207_etxt13, R.id.com0207_tview13, R.string.com_errmsg_required, R.string.com0207_etxt13_errmsg_type, R.string.com0207_etxt13_errmsg_size },	// カード名義
		{ R.id.com0207_etxt14, R.id.com0207_tview14, R.string.com_errmsg_required, R.string.com0207_etxt14_errmsg_type, R.string.com0207_etxt14_errmsg_size },	// セキュリティコード
		{ R.id.com0207_etxt15, R.id.com0207_tview15,                            0, R.string.com0207_etxt15_errmsg_type, R.string.com0207_etxt15_errmsg_size },	// 友達紹介コード
		{ R.id.com0207_etxt16, R.id.com0207_tview16,                            0, R.string.com0207_etxt16_errmsg_type, R.string.com0207_etxt16_errmsg_size },	// 代理店コード
		{ R.id.com0207_etxt17, R.id.com0207_tview17,                            0, R.string.com0207_etxt17_errmsg_type, R.string.com0207_etxt17_errmsg_size },	// キャンペーンコード
	};


	/** 漢字姓。 */
	private EditText familyNameKanjiEdit;
	/** 漢字名。 */
	private EditText lastNameKanjiEdit;
	/** カナ姓。 */
	private EditText familyNameKanaEdit;
	/** カナ名。 */
	private EditText lastNameKanaEdit;
	/** 郵便番号。 */
	private EditText zipCodeEdit;
	/** 住所。 */
	private EditText addressEdit;
	/** 番地など。 */
	private EditText houseNoEdit;
	/** 建物名など。 */
	private EditText buildingNameEdit;
	/** 顧客連絡先。 */
	private EditText telNoEdit;
	/** メールアドレス。 */
	private EditText mailAddrEdit;
	/** メールアドレス（確認用）。 */
	private EditText mailAddrConfirmEdit;
	/** 情報料徴収プラットフォーム認証用パスワード（050用）。 */
	private EditText passwordEdit;
	/** 情報料徴収プラットフォーム認証用パスワード（050用）（確認用）。 */
	private EditText passwordConfirmEdit;
	/** カード名義。 */
	private EditText creditNameEdit;
	/** 有効期限・月。 */
	private Button monthButton;
	/** 有効期限・年。 */
	private Button yearButton;
	/** セキュリティーコード。 */
	private EditText securityCodeEdit;
	/** 友達紹介コード。 */
	private EditText friendCodeEdit;
	/** 代理店コード。 */
	private EditText agentCodeEdit;
	/** キャンペーンコード。 */
	private EditText campaignCodeEdit;
	/** 住所検索。 */
	private Button submitButton;

	/** 国際電話利用休止設定。 */
	private CheckBox internationalCallCheckBox;

	/** 表示用有効期限（月）。 */
	private String[] monthLabels = new String[12];
	/** 表示用有効期限（年）。 */
	private String[] yearLabels = new String[10];

	/** 住所コード。 */
	private String addressCode = "";

	/** 画面復帰時に保存済みの入力内容を復元するかどうか。 */
	private boolean reloadPending = false;


	/**
	 * Reports COM0207 as this screen's service code; the value is fixed and does not depend on any
	 * input.
	 */
	@Override
	protected ServiceCode getStateListener() {
		return ServiceCode.COM0207;
	}


	/**
	 * Runs once per activity instance: it wires the address-search, expiry, agree and next
	 * buttons, then looks up every input view into the fields that saveInput, loadSavedInput and
	 * SubmitClickListener later read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("EnterCustomerInformationActivity", "onCreate");
		super.onCreate(savedInstanceState);

		// ソフトキーボードは常に非表示とする。
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The layout must be set before any findViewById call below, otherwise every lookup
		// returns null.
		setContentView(R.layout.com0207);

		disableBackKey();

		// 初回表示時に保存済みの入力内容を復元する
		setReloadPending(true);

		// 各種ボタンにフェードアウト対象を設定する
		setRelatedButtons2(getErrorViews());

		// 住所検索ボタンは郵便番号の入力状態と連動する
		this.submitButton = (Button) findViewById(R.id.com0207_btn01);
		// The search button starts disabled; updateNextButtonState enables it only when the postal
		// code is exactly 7 characters long.
		this.submitButton.setEnabled(false);
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 住所コードの検索リクエストを発行する
				final EnterCustomerInformationActivity activity = EnterCustomerInformationActivity.this;
				// The request carries a single entry, postNm, read from the postal-code field at
				// click time, not when the button was enabled.
				HashMap<String, String> params = buildPostCodeParams();
				// The new RequestTask is stored as the session before it starts, with
				// AddressConvCallback as its listener and the four buttons from getErrorViews.
				setOssSession(new RequestTask(activity, new AddressConvCallback(), getErrorViews()));
				// The reply arrives later in AddressConvCallback.onResponse, or in onError if the
				// request fails.
				getOssSession().start(new AddressConvRequester(activity, createHttpClient(), "compatibility", params));
			}
		});

		// 有効期限（月）ボタンの初期設定を行う。
		this.monthButton = (Button) findViewById(R.id.com0207_btn02);
		// Index i holds month i+1 as two digits, so index 0 is "01" and index 11 is "12"; the
		// month dialog's which index selects from this array.
		for (int i = 0; i < 12; i++) {
			monthLabels[i] = String.format("%02d", i + 1);
		}
		// Calendar.MONTH counts from zero, so one is added: in March it returns 2 and the button
		// shows "03" followed by the suffix. The submit listener reads the first two characters as
		// the month, so the label must begin with the two-digit month.
		this.monthButton.setText(String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1) + getString(R.string.com0207_btn02));
		this.monthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog id 11 is built in onCreateDialog as the month list.
				DialogHelper.showDialog(EnterCustomerInformationActivity.this, 11, null);
			}
		});

		// 有効期限（年）ボタンの初期設定を行う。
		this.yearButton = (Button) findViewById(R.id.com0207_btn03);
		// The year list starts at the current calendar year and then holds the next nine years,
		// ten entries in all.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < 10; i++) {
			yearLabels[i] = String.valueOf(year + i);
		}
		// The default is the current year; the submit listener takes the first four characters of
		// this label as the year.
		this.yearButton.setText(yearLabels[0] + getString(R.string.com0207_btn03));
		this.yearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog id 12 is built in onCreateDialog as the year list.
				DialogHelper.showDialog(EnterCustomerInformationActivity.this, 12, null);
			}
		});
		
		// The agree button toggles the same checkbox view that internationalCallCheckBox holds, so
		// tapping it flips the international-call setting.
		final Button agreeButton = (Button) findViewById(R.id.com0207_btn05);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox)findViewById(R.id.com0207_checkbox01);
				checkBox.toggle();
			}
		});
		
		// 「次へ」ボタンのクリック時の処理を設定する。
		final Button nextButton = (Button) findViewById(R.id.com0207_btn04);
		// On a click the listener validates the form and, only if validation passes, starts the
		// confirmation screen.
		nextButton.setOnClickListener(new SubmitClickListener());

		// 各種入力項目の部品を初期取得する
		this.familyNameKanjiEdit = (EditText) findViewById(R.id.com0207_etxt01);
		this.lastNameKanjiEdit = (EditText) findViewById(R.id.com0207_etxt02);
		this.familyNameKanaEdit = (EditText) findViewById(R.id.com0207_etxt03);
		this.lastNameKanaEdit = (EditText) findViewById(R.id.com0207_etxt04);
		this.zipCodeEdit = (EditText) findViewById(R.id.com0207_etxt05);
		// The watcher runs updateNextButtonState on each later text change, including setText from
		// loadSavedInput; by then addressEdit is assigned, because onCreate does not change the
		// postal-code text.
		this.zipCodeEdit.addTextChangedListener(postCodeWatcher);
		this.addressEdit = (EditText) findViewById(R.id.com0207_etxt06);
		this.houseNoEdit = (EditText) findViewById(R.id.com0207_etxt07);
		this.buildingNameEdit = (EditText) findViewById(R.id.com0207_etxt08);
		this.telNoEdit = (EditText) findViewById(R.id.com0207_etxt09);
		// 顧客連絡先には050番号を表示しておく
		String telNumber = getClientId();
		// The client id is filled in only when it is non-empty. When onResume restores saved
		// input, this value is replaced by the stored tel_no, which defaults to an empty string.
		if (telNumber != null && telNumber.length() != 0) {
			this.telNoEdit.setText(telNumber);
		}
		this.mailAddrEdit = (EditText) findViewById(R.id.com0207_etxt10);
		// The confirmation fields for mail address and password are not in errorFieldTable;
		// validateInput checks them only for equality with their main fields.
		this.mailAddrConfirmEdit = (EditText) findViewById(R.id.com0207_etxt18);
		this.passwordEdit = (EditText) findViewById(R.id.com0207_etxt11);
		this.passwordConfirmEdit = (EditText) findViewById(R.id.com0207_etxt12);
		this.creditNameEdit = (EditText) findViewById(R.id.com0207_etxt13);
		this.securityCodeEdit = (EditText) findViewById(R.id.com0207_etxt14);

		// 条件を満たす場合のみ友達紹介コードを表示する。
		this.friendCodeEdit = (EditText) findViewById(R.id.com0207_etxt15);
		// This call can only make the friend-code section visible. The field itself is always
		// looked up, saved and restored, whether or not its section is shown.
		if (OssUtil.isFriendCodeEnabled(this)) {
			findViewById(R.id.com0207_friend).setVisibility(View.VISIBLE);
		}
		this.agentCodeEdit = (EditText) findViewById(R.id.com0207_etxt16);
		this.campaignCodeEdit = (EditText) findViewById(R.id.com0207_etxt17);
		this.internationalCallCheckBox = (CheckBox) findViewById(R.id.com0207_checkbox01);

		// 国際電話利用休止オプションが契約済みの場合のみ国際電話利用休止設定を表示する。
		int numOfOptServ = Integer.parseInt(getStringPref("oss_preference", "num_of_optional_service", "0"));
		// The option count comes from preferences with "0" as the default; parseInt throws
		// NumberFormatException if the stored text is not a number.
		if (numOfOptServ > 0) {
			for(int i = 1; i <= numOfOptServ; i++) {
				// Options are read from optional_service_cd1 through optional_service_cdN; a
				// missing key parses as -1.
				int optServCd = Integer.parseInt(getStringPref("oss_preference", "optional_service_cd" + i, "-1"));
				// The loop does not stop at the first match, so the section is shown if any one of
				// the N codes equals the international-call option code.
				if (optServCd == ServiceFlag.DISABLE_INTERNATIONAL_CALL.getCode()) {
					// 画面部品の表示
					findViewById(R.id.com0207_internationalcall).setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@Override
	protected void onDestroy() {
		Logger.debug("EnterCustomerInformationActivity", "onDestroy");
		super.onDestroy();
	}


	/**
	 * The input is saved first, so any address on screen is stored before updateNextButtonState
	 * can clear it when the postal code is not 7 characters long.
	 */
	@Override
	protected void onPause() {
		Logger.debug("EnterCustomerInformationActivity", "onPause");
		super.onPause();

		// 入力内容を保管する
		saveInput();

		// ボタンの状態を復元する
		enableButtonsDelayed(getErrorViews());

		// 郵便番号入力状態と連動する部品を調整する
		updateNextButtonState();
	}


	@Override
	protected void onRestart() {
		Logger.debug("EnterCustomerInformationActivity", "onRestart");
		super.onRestart();
	}


	/**
	 * An error code passed in through preferences takes priority over restoring input. Because of
	 * the else-if, reloadPending is left set in that case, and restoring is deferred to a later
	 * resume.
	 */
	@Override
	protected void onResume() {
		Logger.debug("EnterCustomerInformationActivity", "onResume");
		super.onResume();

		// エラーコードが事前に渡されていたら、対象項目にエラー表示をする。
		String errorCode = getStringPref("oss_preference", "pre_reg_input_error_code", "");
		if (errorCode != null && errorCode.length() != 0) {
			// The key is removed before the error is shown, so a given error code is displayed
			// only once.
			removePreference("oss_preference", "pre_reg_input_error_code");
			// valueOf throws IllegalArgumentException if the stored text is not the name of an
			// ErrorCode constant.
			showErrorCode(BasicOssHttpResponse.ErrorCode.valueOf(errorCode));
		}
		else if (consumeReloadPending()) {
			// 入力内容の復元を行う
			loadSavedInput();
		}
	}


	@Override
	protected void onStart() {
		Logger.debug("EnterCustomerInformationActivity", "onStart");

		super.onStart();
	}


	@Override
	protected void onStop() {
		Logger.debug("EnterCustomerInformationActivity", "onStop");
		super.onStop();
	}


	/**
	 * エラー発生時に入力項目へメッセージを表示する。
	 *
	 * @param errorCode エラーコード。
	 */
	private void showErrorCode(ErrorCode errorCode) {
		// The validator is rebuilt from errorFieldTable on each call; each case passes
		// ValidationError the id of the label to mark and the message text of the code.
		FieldErrorDisplay validator = new FieldErrorDisplay(errorFieldTable, this);
		TextView bottomMessage = (TextView) findViewById(R.id.com0207_tview18);
		// The bottom message is reset to black first, so only the card-information cases leave it
		// red.
		bottomMessage.setTextColor(Color.BLACK);
		final int messageViewId = R.id.com0207_root;
		final int errorScrollViewId = R.id.com0207_mtxt01;
		switch (errorCode) {
		case E0041:
		case E0042:
		case E0043:
		case E0045: // 郵便番号
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview05, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0081:
		case E0082: // 顧客名（漢字・姓）
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview01, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0093: // 顧客名（漢字・姓と名）
			// Target id 0 attaches the message to no single label, so both kanji name labels are
			// turned red here by hand.
			validator.showError
			(validator.new ValidationError(0, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			TextView errorLabel1 = (TextView) findViewById(R.id.com0207_tview01);
			errorLabel1.setTextColor(Color.RED);
			TextView errorLabel2 = (TextView) findViewById(R.id.com0207_tview02);
			errorLabel2.setTextColor(Color.RED);
			break;
		case E0091:
		case E0092: // 顧客名（漢字・名）
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview02, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0113: // 顧客名（カナ・姓と名）
			validator.showError
			(validator.new ValidationError(0, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			TextView errorLabel3 = (TextView) findViewById(R.id.com0207_tview03);
			errorLabel3.setTextColor(Color.RED);
			TextView errorLabel4 = (TextView) findViewById(R.id.com0207_tview04);
			errorLabel4.setTextColor(Color.RED);
			break;
		case E0101:
		case E0102: // 顧客名（カナ・姓）
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview03, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0111:
		case E0112: // 顧客名（カナ・名）
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview04, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
			
		case E0124:
		case E0131: // 住所
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview06, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0141:
		case E0142: // 番地など
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview07, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0151:
		case E0152: // 建物名など
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview08, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0161:
		case E0162:
		case E0163:
		case E0164:
		case E0165: // 顧客連絡先
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview09, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0171:
		case E0172:
		case E0173:
		case E0175: // 顧客メールアドレス
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview10, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0181:
		case E0182:
		case E0183: // 情報料徴収プラットフォーム認証用パスワード
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview11, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0211:
		case E0212:
		case E0213: // カード名義
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview13, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0221:
		case E0222:
		case E0223: // セキュリティーコード
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview14, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0231:
		case E0232:
		case E0233:
		case E0234:
			// These codes target tview18, the bottom message view, which is not a row in
			// errorFieldTable.
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview18, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0241:
		case E0242:
		case E0243: // 代理店コード
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview16, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0251:
		case E0252:
		case E0253: // 友達紹介コード
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview15, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		case E0342:
		case E0343:
		case E0903: // カード情報
			// Card errors mark three views red: the card holder label, the security code label and
			// the bottom message.
			validator.showError
			(validator.new ValidationError(0, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			TextView errorLabel13 = (TextView) findViewById(R.id.com0207_tview13);
			errorLabel13.setTextColor(Color.RED);
			TextView errorLabel14 = (TextView) findViewById(R.id.com0207_tview14);
			errorLabel14.setTextColor(Color.RED);
			bottomMessage = (TextView) findViewById(R.id.com0207_tview18);
			bottomMessage.setTextColor(Color.RED);
			break;
		case E0491: // キャンペーンコード
			validator.showError
			(validator.new ValidationError(R.id.com0207_tview17, getString(errorCode.getMessageId())), messageViewId, errorScrollViewId);
			break;
		// Codes that match no case change nothing except resetting the bottom message colour.
		default:
			// 該当しないエラーコードは表示しない
			break;
		}
	}


	/**
	 * 操作対象のボタン一覧を返す。
	 *
	 * @return ボタンの一覧。
	 */
	private List<View> getErrorViews() {
		// The views are returned in the order address search, month, year, next; findViewById runs
		// on each call, so every call builds a new list.
		final List<View> ids = new ArrayList<View>(5);
		ids.add(findViewById(R.id.com0207_btn01));
		ids.add(findViewById(R.id.com0207_btn02));
		ids.add(findViewById(R.id.com0207_btn03));
		ids.add(findViewById(R.id.com0207_btn04));
		return ids;
	}


	/**
	 * 入力内容を保存する。
	 */
	private void saveInput() {
		// Each value is written under a key in oss_preference_0207, and loadSavedInput must read
		// exactly the same key strings back. The passwords, card holder name, security code and
		// expiry buttons are not part of the saved set.
		saveEncryptedString("oss_preference_0207", "amily_name_kanji", this.familyNameKanjiEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "last_name_kanji", this.lastNameKanjiEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "family_name_kana", this.familyNameKanaEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "last_name_kana", this.lastNameKanaEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "zip_code", this.zipCodeEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "address", this.addressEdit.getText().toString());
		// The address code is saved next to the address text, so a restored address keeps the code
		// chosen in the lookup.
		saveEncryptedString("oss_preference_0207", "address_code", this.addressCode);
		saveEncryptedString("oss_preference_0207", "house_no", this.houseNoEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "building_name", this.buildingNameEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "tel_no", this.telNoEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "mail_addr", this.mailAddrEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "mail_addr2", this.mailAddrConfirmEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "frined_introduce_code", this.friendCodeEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "agent_code", this.agentCodeEdit.getText().toString());
		saveEncryptedString("oss_preference_0207", "campaign_code", this.campaignCodeEdit.getText().toString());
		// The checkbox is stored with putBooleanPref, not through saveEncryptedString like the
		// text values.
		putBooleanPref("oss_preference_0207", "enabled_international_call", this.internationalCallCheckBox.isChecked());
	}


	/**
	 * 住所検索リクエストのパラメータを作成する。
	 *
	 * @return 郵便番号を格納したマップ。
	 */
	private HashMap<String, String> buildPostCodeParams() {
		// The map holds exactly one entry, the postal code as typed.
		HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("postNm", this.zipCodeEdit.getText().toString());
		return params;
	}


	/**
	 * 保存した入力内容を部品に表示する。
	 */
	private void loadSavedInput() {
		// Each read uses the key written in saveInput, with an empty string or false when nothing
		// was saved.
		this.familyNameKanjiEdit.setText(getStringPref("oss_preference_0207", "amily_name_kanji", ""));
		this.lastNameKanjiEdit.setText(getStringPref("oss_preference_0207", "last_name_kanji", ""));
		this.familyNameKanaEdit.setText(getStringPref("oss_preference_0207", "family_name_kana", ""));
		this.lastNameKanaEdit.setText(getStringPref("oss_preference_0207", "last_name_kana", ""));
		// Setting the postal code fires the watcher, which clears the address if the code is not 7
		// characters long; the address is restored on the next line, so the saved address survives
		// that clearing.
		this.zipCodeEdit.setText(getStringPref("oss_preference_0207", "zip_code", ""));
		this.addressEdit.setText(getStringPref("oss_preference_0207", "address", ""));
		// The address code has no view; it is restored straight into the field that the submit
		// listener sends as adCd.
		this.addressCode = getStringPref("oss_preference_0207", "address_code", "");
		this.houseNoEdit.setText(getStringPref("oss_preference_0207", "house_no", ""));
		this.buildingNameEdit.setText(getStringPref("oss_preference_0207", "building_name", ""));
		this.telNoEdit.setText(getStringPref("oss_preference_0207", "tel_no", ""));
		this.mailAddrEdit.setText(getStringPref("oss_preference_0207", "mail_addr", ""));
		this.mailAddrConfirmEdit.setText(getStringPref("oss_preference_0207", "mail_addr2", ""));
		this.friendCodeEdit.setText(getStringPref("oss_preference_0207", "frined_introduce_code", ""));
		this.agentCodeEdit.setText(getStringPref("oss_preference_0207", "agent_code", ""));
		this.campaignCodeEdit.setText(getStringPref("oss_preference_0207", "campaign_code", ""));
		this.internationalCallCheckBox.setChecked(getBooleanPref("oss_preference_0207", "enabled_international_call", false));
	}


	/**
	 * 郵便番号が7桁なら住所検索ボタンを有効にし、それ以外なら無効にして住所をクリアする。
	 */
	private void updateNextButtonState() {
		// Only the length is checked, not the digits: "1000001" enables search, while "100-0001"
		// has 8 characters and disables it.
		if (zipCodeEdit.getText().length() == 7) {
			this.submitButton.setEnabled(true);
		} else {
			this.submitButton.setEnabled(false);
			// Only the address text is cleared; addressCode keeps its previous value.
			this.addressEdit.setText("");
		}
	}

	/**
	 * 画面復帰時に入力内容を復元するかどうかを設定する。
	 *
	 * @param newState 新しい保留状態
	 */
	private void setReloadPending(boolean newState) {
		this.reloadPending = newState;
	}


	/**
	 * 画面復帰時に入力内容を復元するかどうかを返し、状態をクリアする。
	 *
	 * @return 判定結果。
	 */
	private boolean consumeReloadPending() {
		// The flag is read and cleared in one step, so after onCreate sets it, exactly one call
		// returns true and every later call returns false.
		boolean result = this.reloadPending;
		setReloadPending(false);
		return result;
	}


	/**
	 * 日本語ロケール以外では、カナの姓・名に漢字の姓・名と同じ値を入れる。
	 */
	private void copyNameToKana() {
		// Outside a Japanese locale the kana fields receive the kanji text, so they are filled
		// before validateInput checks them.
		if (!OssUtil.isJapaneseLocale()) {
			this.familyNameKanaEdit.setText(this.familyNameKanjiEdit.getText());
			this.lastNameKanaEdit.setText(this.lastNameKanjiEdit.getText());
		}
	}


	/**
	 * 顧客情報入力のバリデーションを行う。
	 *
	 * @return 判定結果。
	 */
	private boolean validateInput() {
		// clearErrors removes the messages left by an earlier attempt before anything is checked
		// again.
		FieldErrorDisplay validator = new FieldErrorDisplay(errorFieldTable, this);
		// 初期化
		validator.clearErrors(R.id.com0207_mtxt01);

		// tview12 and tview19 label the two confirmation fields; they are not in errorFieldTable,
		// so their colour is reset here by hand.
		TextView error1 = (TextView) findViewById(R.id.com0207_tview12);
		error1.setTextColor(Color.BLACK);
		TextView error2 = (TextView) findViewById(R.id.com0207_tview19);
		error2.setTextColor(Color.BLACK);

		// The per-field rules from errorFieldTable run first; the two equality checks below run
		// only when all of those rules pass.
		List<ValidationError> err = validator.validate();
		if (err.size() != 0) {
			// 各項目のエラーの表示
			final int messageViewId = R.id.com0207_root;
			final int errorScrollViewId = R.id.com0207_mtxt01;
			validator.showErrors(err, messageViewId, errorScrollViewId);
			return false;
		}
		else {
			// 項目の内容の相互チェック
			if (!mailAddrEdit.getText().toString().equals(mailAddrConfirmEdit.getText().toString())) {
				// メールアドレスとメールアドレス（確認用）の不一致
				err.add(validator.new ValidationError(R.id.com0207_tview19, getString(R.string.com0207_errmsg_mailaddr_diff)));
			}
			if (!passwordEdit.getText().toString().equals(passwordConfirmEdit.getText().toString())) {
				// 情報料徴収プラットフォーム認証用パスワード（050用）とその（確認用）の不一致
				err.add(validator.new ValidationError(R.id.com0207_tview12, getString(R.string.com0207_errmsg_pw_diff)));
			}
			// Both mismatch errors are collected before showing, so both can be reported in one
			// pass.
			if (err.size() != 0) {
				// 不一致エラーの表示
				final int messageViewId = R.id.com0207_root;
				final int errorScrollViewId = R.id.com0207_mtxt01;
				validator.showErrors(err, messageViewId, errorScrollViewId);
				return false;
			}
			else {
				// エラー表示を消す
				findViewById(R.id.com0207_mtxt01).setVisibility(View.GONE);
				// On success the error area is hidden and the two confirmation labels are set back
				// to black.
				error1.setTextColor(Color.BLACK);
				error2.setTextColor(Color.BLACK);
			}
		}

		return true;
	}


	/**
	 * Ids 11 and 12 build the month and year lists; any other id goes to the base class.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
		switch (id) {
		case 11:
			// When the dialog closes, the buttons are re-enabled and the postal-code rule is
			// applied again, so the search button does not stay enabled for a postal code of the
			// wrong length.
			dialogHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					enableButtonsDelayed(getErrorViews());
					updateNextButtonState();
				}
			});
			return new AlertDialog.Builder(this).setTitle(getString(R.string.com0207_txt34)).setItems(this.monthLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen label plus the suffix keeps the two-digit month at the front,
					// which the submit listener relies on.
					EnterCustomerInformationActivity.this.monthButton.setText(EnterCustomerInformationActivity.this.monthLabels[which] + getString(R.string.com0207_btn02));
				}
			}).create();
		case 12:
			dialogHelper.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					enableButtonsDelayed(getErrorViews());
					updateNextButtonState();
				}
			});
			return new AlertDialog.Builder(this).setTitle(getString(R.string.com0207_txt35)).setItems(this.yearLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The four-digit year stays at the start of the label for the creditEx value
					// built on submit.
					EnterCustomerInformationActivity.this.yearButton.setText(EnterCustomerInformationActivity.this.yearLabels[which] + getString(R.string.com0207_btn03));
				}
			}).create();
		default:
			return super.onCreateDialog(id, args, dialogHelper);
		}
	}


	// ******************************************************
	// 委譲クラス
	// ******************************************************

	/**
	 * 次へクリック時の動作。
	 */
	private class SubmitClickListener implements View.OnClickListener {
		/**
		 * Kana names are copied before validation, so outside a Japanese locale the kana checks
		 * see the kanji values.
		 */
		@Override
		public void onClick(View v) {
			// 日本語ロケール以外なら漢字とカナを同じにする。
			copyNameToKana();

			if (validateInput()) {
				HashMap<String, String> params = new HashMap<String, String>();
				// Values taken from preferences go into the map first; the screen values are added
				// after them.
				addPreferenceParams(params); // 対顧客情報

				params.put("kanjSei", EnterCustomerInformationActivity.this.familyNameKanjiEdit.getText().toString());  // 顧客名(漢字姓)
				params.put("kanjMei", EnterCustomerInformationActivity.this.lastNameKanjiEdit.getText().toString());  // 顧客名(漢字名)
				params.put("kanaSei", EnterCustomerInformationActivity.this.familyNameKanaEdit.getText().toString());  // 顧客名(カナ姓)
				params.put("kanaMei", EnterCustomerInformationActivity.this.lastNameKanaEdit.getText().toString());  // 顧客名(カナ名)
				params.put("postNm", EnterCustomerInformationActivity.this.zipCodeEdit.getText().toString());  // 郵便番号
				params.put("adCd", EnterCustomerInformationActivity.this.addressCode);  // 住所コード
				params.put("address", EnterCustomerInformationActivity.this.addressEdit.getText().toString());  // 住所
				params.put("banchi", EnterCustomerInformationActivity.this.houseNoEdit.getText().toString());  // 番地など
				params.put("tatenm", EnterCustomerInformationActivity.this.buildingNameEdit.getText().toString());  // 建物名など
				params.put("contactNm", EnterCustomerInformationActivity.this.telNoEdit.getText().toString());  // 顧客連絡先
				params.put("mailAd", EnterCustomerInformationActivity.this.mailAddrEdit.getText().toString());  // メールアドレス
				params.put("pw050", EnterCustomerInformationActivity.this.passwordEdit.getText().toString());  // 情報料徴収プラットフォーム認証用パスワード
				// reqNoticeMail and payMeans are sent as fixed values, whatever the user entered.
				params.put("reqNoticeMail",	// 料金明細書類希望フラグ（固定値）
					"2");
				params.put("payMeans", "03");	// 支払方法（固定値）
				params.put("creditNm", EnterCustomerInformationActivity.this.creditNameEdit.getText().toString());  // カード名義
				params.put("creditEx",	// カード有効期限
					new StringBuilder(EnterCustomerInformationActivity.this.yearButton.getText().subSequence(0, 4)).append(EnterCustomerInformationActivity.this.monthButton.getText().subSequence(0, 2)).toString());
				params.put("secuCd", EnterCustomerInformationActivity.this.securityCodeEdit.getText().toString());  // セキュリティコード
				String friendCode = EnterCustomerInformationActivity.this.friendCodeEdit.getText().toString();  // 友達紹介コード
				// The three optional codes are added only when non-empty, so an empty code leaves
				// its key out of the map.
				if (friendCode != null && friendCode.length() != 0) {
					params.put("frdCd", friendCode);
				}
				String agentCode = EnterCustomerInformationActivity.this.agentCodeEdit.getText().toString();  // 代理店コード
				if (agentCode != null && agentCode.length() != 0) {
					params.put("agentCd", agentCode);
				}
				String campaignCode = EnterCustomerInformationActivity.this.campaignCodeEdit.getText().toString();  // キャンペーンコード
				if (campaignCode != null && campaignCode.length() != 0) {
					params.put("campCd", campaignCode);
				}
				// The checkbox state is sent as the string "true" or "false".
				params.put("disableInternationalCall", EnterCustomerInformationActivity.this.internationalCallCheckBox.isChecked() ? "true" : "false");  // 国際電話利用休止設定

				Intent nextIntent = new Intent(EnterCustomerInformationActivity.this, VerifyCustomerInformationActivity.class);
				// The whole map travels as a single extra named param, together with the fixed
				// integer extra param_trigger.
				nextIntent.putExtra("param", params);
				nextIntent.putExtra("param_trigger", 1);
				startActivity(nextIntent);
			}
			else {
				// The clicked view is cast to OssButton; a view of any other type would throw
				// ClassCastException.
				OssButton ossButton = (OssButton) v;
				// After the related buttons are re-enabled, the postal-code rule runs again to
				// disable the search button where needed.
				ossButton.enableRelatedButtons();
				// エラー発生によるボタン状態の復元と連動して、住所検索ボタンの状態を調整する
				updateNextButtonState();
			}
		}
	}; // クリック時の動作


	/**
	 * 対顧客情報の値を各Activityから引き継ぐ。
	 *
	 * @param params ActivityをまたがるパラメータのMap
	 */
	private void addPreferenceParams(HashMap<String, String> params) {

		// 顧客種別
		String custTypeStr = getStringPref("oss_preference", "customer_type",
				BasicOssHttpResponse.CustomerType.INDIVISUAL.getCode());
		// Each preference falls back to a fixed enum code when the key is missing.
		params.put("userDv", custTypeStr);

		// プラン種別
		String custPlanCodeStr = getStringPref("oss_preference", "plan_cd",
				BasicOssHttpResponse.ChargeStatus.CHARGED.getCode());
		params.put("chargPlan", custPlanCodeStr);

		// 契約済みオプション数
		String numOfOptServStr = getStringPref("oss_preference", "num_of_optional_service", "0");
		params.put("optServNm", numOfOptServStr);
		// The count is sent as stored and also parsed to drive the loop; parseInt throws if the
		// stored text is not numeric.
		int numOfOptServ = Integer.parseInt(numOfOptServStr);

		// 契約済みオプション種別コード
		for(int i = 1; i <= numOfOptServ; i++) {
			// Codes are sent as optServCd1 through optServCdN; a missing code is sent as an empty
			// string.
			String optServPlanCodeStr = getStringPref("oss_preference", "optional_service_cd" + i, "");
			params.put("optServCd" + i, optServPlanCodeStr);
		}

		// 電話番号選択種別
		String telNoSelectionNameStr = getStringPref("oss_preference", "tel_no_pattern",
				BasicOssHttpResponse.ListType.NONE.getCode());
		params.put("selectNmKd", telNoSelectionNameStr);

		// 050番号
		params.put("no050", getStringPref("oss_preference_0207", "telno_050", ""));

	}



	/**
	 * 住所コード要求時のコールバック。
	 */
	private class AddressConvCallback implements ResponseListener {
		/**
		 * The result map is cast to HashMap before it is wrapped; a map of another type would
		 * throw ClassCastException.
		 */
		@Override
		public void onResponse(Map<String, Object> result) {
			Logger.info("EnterCustomerInformationActivity", "Received AddressConvRequester response.");

			AddressConvResponse response = new AddressConvResponse((HashMap<String, Object>) result);

			// 基底クラスでの共通処理を適用する
			BasicOssHttpResponse.ResultCode resultCode = validateOssResponse(response);
			// Any result other than NO_ERR ends the handling at the return below, and the address
			// and address code stay unchanged.
			if (resultCode != ResultCode.NO_ERR) {
				if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD
						&& response.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000) {
					// COM0201 を指定してエラーを通知する
					showErrorResource(response.getResponseCode().getMessageId(), ServiceCode.COM0201);
				}
				else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD) {
					// 郵便番号の入力エラーに対応する。
					ErrorCode errorCode = response.getErrorCode();
					// Only the three postal-code errors are shown against the postal-code label
					// here; any other error code is dropped silently.
					switch (errorCode) {
					case E0041:
					case E0042:
					case E0043: // 郵便番号
						FieldErrorDisplay validator = new FieldErrorDisplay(errorFieldTable, EnterCustomerInformationActivity.this);
						validator.showError
						(validator.new ValidationError(R.id.com0207_tview05, getString(errorCode.getMessageId())),
								R.id.com0207_root,
								R.id.com0207_mtxt01);
						break;
					default:
						break;
					}
				}
				return;
			}

			// アプリとしての通信結果の状態
			Integer numOfAddrCount = response.getNumOfAddrCount();
			// A missing count is treated as a bad response and reported under COM0601.
			if (numOfAddrCount == null) {
				Logger.warn("EnterCustomerInformationActivity", "Invalid data. NumOfAddrCount is nothing.");
				showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
			}
			else if (numOfAddrCount == 0) {
				Logger.warn("EnterCustomerInformationActivity", "NumOfAddrCount is zero.");
				// With zero matches only a message is shown; the address field and addressCode
				// keep their earlier values.
				showMessageResource(R.string.oss_err_code_msg_e0044_no_code);
			}
			else if ((int) numOfAddrCount == response.getNumOfAddr() && (int) numOfAddrCount == response.getNumOfAddrCode()) {
				// 郵便番号に対する住所が複数ヒットした場合は選択肢を画面表示して選ばせる。
				String[] addresses = new String[numOfAddrCount];
				// The two arrays are filled only after all three counts agree, so indexes 0 to
				// count-1 are read from both lists.
				String[] addressCodes = new String[numOfAddrCount];
				for (int i = 0; i < numOfAddrCount; i++) {
					addresses[i] = response.getAddress(i);
					addressCodes[i] = response.getAddressCode(i);
				}

				// With one match the address is filled in directly; with several matches the user
				// picks one from a list.
				if (numOfAddrCount == 1) {
					// 住所の表示と住所コードの保持。
					((EditText) findViewById(R.id.com0207_etxt06)).setText(addresses[0]);
					EnterCustomerInformationActivity.this.addressCode = addressCodes[0].toString();
				}
				else {
					// 住所のリストを選択させる。
					AlertDialog.Builder builder = new AlertDialog.Builder(EnterCustomerInformationActivity.this);
					// The dialog holds the addresses, and AddressChoiceListener keeps the codes in
					// the same order, so position i of one list matches position i of the other.
					builder.setTitle(R.string.com0207_txt30);
					builder.setItems(addresses, new AddressChoiceListener(addresses, addressCodes));
					builder.show();
				}
			}
			else {
				// 件数が互いに矛盾している
				Logger.warn("EnterCustomerInformationActivity", "Invalid data. NumOfAddrCount=[" + numOfAddrCount
						+ "], NumOfAddr=[" + response.getNumOfAddr()
						+ "], NumOfAddrCode=[" + response.getNumOfAddrCode() + "]");
				// Counts that disagree are reported as a bad response, the same way as a missing
				// count.
				showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
			}
		}


		@Override
		public void onError(OssHttpException e) {
			Logger.error("EnterCustomerInformationActivity", "Failed to send AddressConvRequester. ", e);
			// The failure is logged and then passed to the handler returned by
			// createRequestHandler.
			createRequestHandler().handle(e);
		}
	}

	/**
	 * 郵便番号からの住所選択時の動作。
	 */
	private class AddressChoiceListener implements DialogInterface.OnClickListener {

		/**
		 * These are parallel arrays built in onResponse with the same length, so a single which
		 * index selects both the address and its code.
		 */
		private CharSequence[] labels;
		private CharSequence[] codes;

		AddressChoiceListener(CharSequence[] labels, CharSequence[] codes) {
			this.labels = labels;
			this.codes = codes;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final EditText address = (EditText) findViewById(R.id.com0207_etxt06);
			address.setText(labels[which]);
			// The code at the same position as the chosen address replaces the screen's address
			// code.
			addressCode = codes[which].toString();
		}
	}


	/**
	 * 郵便番号の入力管理。
	 */
	private final TextWatcher postCodeWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// 処理なし
		}


		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// 処理なし
		}


		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This runs on each character change: typing the seventh character enables search, and
			// deleting one disables it again and clears the address.
			updateNextButtonState();
		}
	};

}
