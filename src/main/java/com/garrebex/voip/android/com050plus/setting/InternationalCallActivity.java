/*
 * Shows whether international calling is disabled for the contract, read from the "param" HashMap
 * extra as a PasswordStateResponse. onCreate first checks that the option-service and campaign
 * lists have matching counts and shows an error if they don't. Otherwise it derives the disabled
 * flag, which onResume turns into summary text. A button opens the international-call web page in
 * WebViewActivity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrebex.voip.android.com050plus.R;

import app.auth.CustomerInfoBase;
import app.auth.PasswordStateResponse;

import app.jaltatix.ConfigKeys;

import app.util.IntentExtras;

import app.util.Logger;

import ims.settings.SettingsDatabase;

import java.util.HashMap;

public class InternationalCallActivity extends BasicOssActivity {

	private boolean internationalCallDisabled;
	private Button callButton;

	/**
	 * Scans entries 0 to n - 1; the first entry whose status is DISABLE_INTERNATIONAL_CALL
	 * decides, giving true only when its contract value is 1. With no such entry, or a count of
	 * zero, the result is false.
	 */
	private boolean hasInternationalCallDisabled(PasswordStateResponse state) {
        int m = 0;
		int n = state.getOptServNm();
        while (m < n) {
			if (state.getOptServStatus(m) == CustomerInfoBase.ServiceFlag.DISABLE_INTERNATIONAL_CALL) {
				return state.getContractUm(m) == 1;
			}

            ++m;
        }
		return false;
	}

	@Override
	protected ConfigKeys.ServiceCode getStateListener() {
		return ConfigKeys.ServiceCode.COM0708;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
    protected void onCreate(Bundle bundle) {

        Logger.d("InternationalCallActivity", "onCreate");
        super.onCreate(bundle);

		setContentView(R.layout.com0708);

		disableBackKey();

		HashMap params = IntentExtras.getExtra(getIntent(), "param", HashMap.class);

		PasswordStateResponse state = new PasswordStateResponse(params);

		//Check whether the optional service/capaign has been correctly retrieved.
		int optServiceCount = state.getOptServNm();
		int campaignCount;
		// A count of 0 skips the check; otherwise both per-entry lists must have that count, so 3
		// services with 3 codes but 2 contract values are rejected.
		if (optServiceCount != 0
				&& (optServiceCount != state.getOptServCdCount()
				|| optServiceCount != state.getContractUmCount())) {
			// The data will not be used when the above check fails.
			Logger.e("InternationalCallActivity", "Invalid data. "
					+ "NumOfOptSerivce=[" + optServiceCount + "], "
					+ "NumOfOptServiceCode=[" + state.getOptServCdCount() + "], "
					+ "NumOfWhetherContracted=[" + state.getContractUmCount() + "]");
			showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
			// Returning here skips both the flag and the button setup.
			return;
		} else if ((campaignCount = state.getCampCdNm()) != 0
			&& (campaignCount != state.getCampCdCount()
			|| campaignCount != state.getCampNmCount())) {
			// The data will not be used when the above check fails.
			Logger.e("InternationalCallActivity", "Invalid data. "
					+ "NumOfCampaign=[" + campaignCount + "], "
					+ "NumOfOptCampaignCode=[" + state.getCampCdCount() + "], "
					+ "NumOfWhetherContracted=[" + state.getCampNmCount() + "]");
			// The campaign check is reached, and campaignCount assigned, only when the
			// option-service check passed; it applies the same rule to the campaign code and name
			// lists.
			showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
			return;
		}

		// extract the international calling disabled status
		internationalCallDisabled = hasInternationalCallDisabled(state);

		callButton = (Button) findViewById(R.id.com0708_btn01);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent webViewActivityIntent = new Intent(InternationalCallActivity.this, WebViewActivity.class);

                webViewActivityIntent.putExtra("target_url",
                        SettingsDatabase.decodeValue(getString(R.string.defval_web_intlcall)));
                webViewActivityIntent.putExtra("target_url_title",
                                getString(R.string.web_intlcall_title));

                webViewActivityIntent.putExtra("method", 1);
                startActivity(webViewActivityIntent);
			}
		});
	}

	/* (Non Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
		Logger.d("InternationalCallActivity", "onDestroy");
		super.onDestroy();
    }

	/* (Non Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
		Logger.d("InternationalCallActivity", "onPause");
		super.onPause();
    }

	/* (Non Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
		Logger.d("InternationalCallActivity", "onRestart");
		super.onRestart();
    }

	/* (Non Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
		Logger.d("InternationalCallActivity", "onResume");
		super.onResume();

		// Set on every resume, so the summary follows the flag whenever the screen returns to the
		// front: txt04 when calling is disabled, txt05 otherwise.
		int textSummaryId = internationalCallDisabled
				? R.string.com0708_txt04
				: R.string.com0708_txt05;

		EditText editTextSummary = (EditText) findViewById(R.id.com0708_etxt01);

		editTextSummary.setText(textSummaryId);
	}

	/* (Non Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
		Logger.d("InternationalCallActivity", "onStart");
		super.onStart();
    }

	/* (Non Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
		Logger.d("InternationalCallActivity", "onStop");
		super.onStop();
    }
}
