/*
 * Supplies the COM0607A service code and the com0607 layout to the shared IP-phone initial-setting
 * base screen.
 */
package com.garrebex.voip.android.com050plus.setting;

import com.garrebex.voip.android.com050plus.R;

import app.jaltatix.ConfigKeys;

public class InitialSettingIPPhoneActivity extends BasicInitialSettingIPPhoneActivity {

	@Override
	protected ConfigKeys.ServiceCode getStateListener() {
		return ConfigKeys.ServiceCode.COM0607A;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.com0607;
	}
}
