/*
 * Shows the card-change-not-allowed screen (COM0704B): it takes the response map passed in the
 * "param" extra, reads it through PasswordStateResponse, and puts its charge reference id into a
 * text field. The back key is disabled, and the lifecycle overrides only log and call the base
 * class.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Bundle;
import android.widget.EditText;

import com.garrebex.voip.android.com050plus.R;

import app.auth.CustomerInfoBase;
import app.auth.PasswordStateResponse;
import app.util.IntentExtras;
import app.util.Logger;

import app.jaltatix.ConfigKeys.ServiceCode;

import java.util.HashMap;

/**
 * カード変更不可画面(COM0704B)画面のアクティビティクラスです。
 *
 */
public class DontChangeCardInformationActivity extends BasicOssActivity {

	/**
	 * 画面のサービスコードを取得します。
	 *
	 * @return 画面毎に決められたサービスコード
	 */
	@Override
	protected ServiceCode getStateListener() {
		return ServiceCode.COM0704B;
	}

	/**
	 * Activityが生成された時に呼び出されます。
	 *
	 * @param savedInstanceState Activityの状態が保存されたBundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Logger.debug("DontChangeCardInformationActivity", "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.com0704b);

		// 戻るキーは無効とする。
		disableBackKey();

		// 直前の画面から所定の情報をアクティビティで引き受ける。
		HashMap<String, Object> response = IntentExtras.getSerializableExtra(getIntent(), "param", HashMap.class);
		// The map is read only through the CustomerInfoBase type, which supplies getChargReferId
		// below.
		CustomerInfoBase result = new PasswordStateResponse(response);

		// 初期表示情報を設定する。
		EditText chargReferId = (EditText) findViewById(R.id.com0704b_etxt01);
		// The id is written once in onCreate; nothing here reads the field back or changes it
		// later.
		chargReferId.setText(result.getChargReferId());

	}

	/**
	 * Activityが操作不能になる前に呼び出されます。
	 */
	@Override
	protected void onPause() {
		Logger.debug("DontChangeCardInformationActivity", "onPause");
		super.onPause();
	}

	/**
	 * Activityが終了して破棄される前に呼び出されます。
	 */
	@Override
	protected void onDestroy() {
		Logger.debug("DontChangeCardInformationActivity", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Activityが利用可能になる直前に呼び出されます。
	 */
	@Override
	protected void onStart() {
		Logger.debug("DontChangeCardInformationActivity", "onStart");
		super.onStart();
	}

	/**
	 * Activityが利用可能になった直後に呼び出されます。
	 */
	@Override
	protected void onResume() {
		Logger.debug("DontChangeCardInformationActivity", "onResume");
		super.onResume();
	}

	/**
	 * Activityが非表示にされる時に呼び出されます。
	 */
	@Override
	protected void onStop() {
		Logger.debug("DontChangeCardInformationActivity", "onStop");
		super.onStop();
	}

	/**
	 * Activityが再び利用される直前に呼び出されます。
	 */
	@Override
	protected void onRestart() {
		Logger.debug("DontChangeCardInformationActivity", "onRestart");
		super.onRestart();
	}

}
