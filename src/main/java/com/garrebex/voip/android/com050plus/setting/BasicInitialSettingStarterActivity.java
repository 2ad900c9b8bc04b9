/*
 * Base class for the initial-setting screens. finishSetting clears the stored push account, resets
 * registration, stops the timer, copies the oss_preference_0607 stash into the live settings, and
 * then navigateByRegState opens the next screen chosen by the server's app state. Each state case
 * updates the contract state before starting its activity. isTelNoMatchOrUnknown lets subclasses
 * decide whether a result may finish directly.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.ActionBar;
import android.content.Intent;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;

import app.auth.UserAuthState;

import app.util.Logger;

import oss.OssUtil;

import app.jaltatix.ConfigKeys.ServiceCode;

public abstract class BasicInitialSettingStarterActivity extends BasicOssActivity
{
	
	private static final String TAG = "BasicInitialSettingStarterActivity";

	/**
	 * navigateByRegState()
	 * 登録状態により，それぞれのアクティビティへ遷移する
	 *
	 */
	 private void navigateByRegState(UserAuthState userAuthState, ServiceCode svcode) {

		// The auth flag and the screen code are forwarded to every target screen.
		boolean numElemAuthCheck = userAuthState.isNumElemAuthOn();
		Logger.info(TAG, "RegState=[" + userAuthState.getAppState() + "(" + userAuthState.getAppState().getCode() + ")], numElemAuthState=[" + numElemAuthCheck + "], screenId=[" + svcode + "]");

		// PRE_REG and AUTHENTICATED both open customer verification, with screen number 1 or 3;
		// the Pw3 and Pw5 screens get next-activity 3 for the pre-registration states and 2 for
		// the authenticated ones, and only TEMP_PW_AUTHENTICATED and AUTHENTICATED also receive
		// the response data.
		switch (userAuthState.getAppState()) { // 登録状態ごとに処理を分ける

		case PRE_REG:
			OssUtil.updateContractState(this, ContractState.PRE_CONTRACT_NOT_AUTHORIZED);
			Intent intent1 = new Intent(this, VerifyCustomerInformationActivity.class);
			intent1.putExtra("param_trigger", 2);
			intent1.putExtra("param_screen_no", 1);
			intent1.putExtra("param_num_elem_auth_check", numElemAuthCheck);
			intent1.putExtra("param_from_activity", svcode);
			startActivity(intent1);
			return;

		case TEMP_PW_PRE_REG:
			OssUtil.updateContractState(this, ContractState.NONE);
			Intent intent2 = new Intent(this, Pw3Activity.class);
			intent2.putExtra("param_next_activity", 3);
			intent2.putExtra("param_num_elem_auth_check", numElemAuthCheck);
			intent2.putExtra("param_from_activity", svcode);
			startActivity(intent2);
			return;

		case TEMP_PW_AUTHENTICATED:
			OssUtil.updateContractState(this, ContractState.NONE);
			Intent intent3 = new Intent(this, Pw3Activity.class);
			intent3.putExtra("param_next_activity", 2);
			intent3.putExtra("param_num_elem_auth_check", numElemAuthCheck);
			intent3.putExtra("param_from_activity", svcode);
			intent3.putExtra("param", userAuthState.getData());
			startActivity(intent3);
			return;

		case PRE_REG_PW_UPDATE:
			OssUtil.updateContractState(this, ContractState.PRE_CONTRACT_NOT_AUTHORIZED);
			Intent intent4 = new Intent(this, Pw5Activity.class);
			intent4.putExtra("param_next_activity", 3);
			intent4.putExtra("param_num_elem_auth_check", numElemAuthCheck);
			intent4.putExtra("param_from_activity", svcode);
			startActivity(intent4);
			return;

		case AUTHENTICATED:
			OssUtil.updateContractState(this, ContractState.AUTHORIZED);
			Intent intent5 = new Intent(this, VerifyCustomerInformationActivity.class);
			intent5.putExtra("param_trigger", 2);
			intent5.putExtra("param_screen_no", 3);
			intent5.putExtra("param_num_elem_auth_check", numElemAuthCheck);
			intent5.putExtra("param_from_activity", svcode);
			intent5.putExtra("param", userAuthState.getData());
			startActivity(intent5);
			return;

		case AUTHENTICATED_PW_UPDATE:
			OssUtil.updateContractState(this, ContractState.AUTHORIZED);
			Intent intent6 = new Intent(this, Pw5Activity.class);
			intent6.putExtra("param_next_activity", 2);
			intent6.putExtra("param_num_elem_auth_check", numElemAuthCheck);
			intent6.putExtra("param_from_activity", svcode);
			startActivity(intent6);
			return;

		// INVALID and any unlisted state start no activity and leave the contract state unchanged.
		case INVALID:
			Logger.error(TAG, "Invalid userAppState.");
			return;

		default:
			return;
		}

	}
	

	/**
	 * 保存済みの050番号が未設定の場合，またはプリファレンスの050番号と等しい場合に true
	 *
	 */
	protected boolean isTelNoMatchOrUnknown() {
		String value1 = OssUtil.getPhoneNumber(this);
		// A missing or empty current number counts as unknown and returns true; otherwise the
		// stashed number must be non-empty and equal to it.
		if (value1 == null || value1.length() == 0) {
			return true;
		}

		String value2 = getStringPref("oss_preference_0607", "telno_050", "");
		if (value2 != null && value2.length() != 0 && value1.equals(value2)) {
			return true;
		}

		return false;
	}
	

	/**
	 * isSavedTelNoCurrent()
	 * 050番号が現在の設定と同じか？
	 *
	 */
	private boolean isSavedTelNoCurrent() {
		String value1 = OssUtil.getPhoneNumber(this);
		String value2 = getStringPref("oss_preference_0607", "telno_050", "");
		// Unlike isTelNoMatchOrUnknown, two empty values compare equal here and return true.
		return (value1 != null && value2 != null && value1.equals(value2));
	}
	
	/**
	 * restoreSavedSettings()
	 * プリファレンスに退避した値を設定へ戻す
	 *
	 */
	private void restoreSavedSettings() {
		// Keys that are absent are restored as empty strings, overwriting the current values, and
		// the stash is reset afterwards.
		OssUtil.setPhoneNumber(this, getStringPref("oss_preference_0607", "telno_050", ""));
		OssUtil.setStoredPassword(this, getStringPref("oss_preference_0607", "oss_pw", ""));
		OssUtil.setCustomerId(this, getStringPref("oss_preference_0607", "auth_id", ""));
		OssUtil.resetOssPreference0607(this);
	}

	/**
	 * Shows the app logo in the action bar, where the screen has one.
	 */
	protected void showLogo() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
		}
	}

	protected void finishSetting(UserAuthState userAuthState, ServiceCode svcode) {
		PushCallUtils.clearStoredAccount(this);
		// isSavedTelNoCurrent has to be evaluated here, before restoreSavedSettings overwrites the
		// phone number and resets the stash, so that it compares the previous number with the
		// stashed one.
		OssUtil.resetRegistrationByInitSetting(this, isSavedTelNoCurrent());
		
		bindAndStopTimer();
		// プリファレンスから退避データを戻す
		restoreSavedSettings();
		
		// 登録状況に応じたアクティビティへ遷移
		{
			navigateByRegState(userAuthState, svcode);
		}
	}
	
	
}
