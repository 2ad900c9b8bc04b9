/*
 * Welcome screen (COM0201) with a tutorial link, a Next button and a settings menu entry. The
 * tutorial opens in WebViewActivity in URL mode when OssUtil reports the web application as not
 * enabled, and otherwise in an external browser. Microphone-permission results for request code
 * 3000 open TestCallStarterActivity when granted and show a permission dialog when denied. The
 * pending-request flag is cleared under its lock for every result. Each onResume resets stored OSS
 * parameters, and each onPause passes the screen's buttons to enableButtonsDelayed.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds;

import oss.OssUtil;
import app.permission.PermissionDialogFragment;
import app.jaltatix.ConfigKeys.ServiceCode;
import ims.settings.SettingsDatabase;
import app.util.Logger;

import java.util.List;

/**
 * Welcome画面のアクティビティ (COM0201)
 */
public class WelcomeActivity extends BasicInitialSettingIPPhoneActivity {

	private static final String TAG = "WelcomeActivity";

	/**
	 * Guarded by mPermissionLock; every path through onRequestPermissionsResult sets it back to
	 * false.
	 */
	private boolean mPermissionRequestPending = false;
	private Object mPermissionLock = new Object();
	/**
	 * Request code that marks the microphone request in onRequestPermissionsResult.
	 */
	private static final int REQ_CODE_MIC_PERMISSION = 3000;

	private void openTestCall() {
		startActivity(new Intent(this, TestCallStarterActivity.class));
	}

	private void handlePermissionResult(boolean granted) {
		if (granted) {
			openTestCall();
		} else {
			PermissionDialogFragment dialog = PermissionDialogFragment.newInstance("MicrophonePermission",
					R.string.permission_alert_message_mic);
			// commitAllowingStateLoss lets the dialog be added even after the activity's state has
			// been saved, where a plain commit would throw.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(dialog, null);
			transaction.commitAllowingStateLoss();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ServiceCode getStateListener() {
		return ServiceCode.COM0201;
	}

	/** {@inheritDoc} */
	@Override
	protected List<View> getButtonViews() {

		// Adds this screen's two buttons to the base list, so enableButtonsDelayed in onPause and
		// in the browser-failure path covers them too.
		List<View> views = super.getButtonViews();

		views.add(findViewById(R.id.com0201_btn01));
		views.add(findViewById(R.id.com0201_btn04));

		return views;
	}

	/** {@inheritDoc} */
	@Override
	protected int getLayoutId() {
		return R.layout.com0201;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		disableSearchKey();

		Button buttonLinkPage = (Button) findViewById(R.id.com0201_btn01);
		buttonLinkPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ★④ Welcome画面でのWebブラウザの起動１
				WelcomeActivity activity = WelcomeActivity.this;

				// Both paths use the same tutorial URL, decoded from the defval_web_tutorial
				// resource; method 1 tells WebViewActivity to load it as a URL.
				if (!OssUtil.isWebApplicationEnabled(activity)) {
					// アプリ内のWebViewで表示
					String url = SettingsDatabase.decodeValue(getString(R.string.defval_web_tutorial));
					Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("target_url", url);
					intent.putExtra("target_url_title",
							getString(R.string.web_tutorial_title));
					intent.putExtra("method", 1);
					startActivity(intent);

				} else {
					// 外部ブラウザで表示
					boolean startSuccess = OssUtil.openWebBrowser(activity,
							SettingsDatabase.decodeValue(getString(R.string.defval_web_tutorial)));
					if (!startSuccess) {
						// 有効ブラウザが１つもない場合、ボタンを有効に戻す.
						enableButtonsDelayed(getButtonViews());
						showMessage(getString(R.string.com0601_btn07_no_valid_browser));
					}
				}
			}
		});

		Button buttonNextPage = (Button) findViewById(R.id.com0201_btn04);
		buttonNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Next opens InitialSettingIPPhoneActivity without finishing this screen.
				startActivity(new Intent(WelcomeActivity.this, InitialSettingIPPhoneActivity.class));
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 「設定」メニュー表示
		menu.add(0, Menu.FIRST + 0, Menu.NONE, R.string.com0201_menu_setting).setIcon(ResourceIds.DrawableIds.settingMenuIcon());
		// The item ID Menu.FIRST + 0 must match the check in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == Menu.FIRST + 0) {
			Intent intent = new Intent(this, SettingIndexActivity.class);
			// With CLEAR_TOP, an existing SettingIndexActivity in the task is brought forward and
			// the activities above it are finished, instead of a new one being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		Logger.debug(TAG, "onPause");
		// Calls enableButtonsDelayed after the base pause, so the buttons are usable when the user
		// comes back.
		super.onPause();

		// コントロール活性化
		enableButtonsDelayed(getButtonViews());

	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Logger.debug(TAG, "onRequestPermissionsResult: " + "requestCode=[" + requestCode + "], permissions.length=["
				+ permissions.length + "], grantResult.length=[" + grantResults.length + "]");
		// Results for any other request code only clear the pending flag.
		if (requestCode != REQ_CODE_MIC_PERMISSION) {
			synchronized (mPermissionLock) {
				mPermissionRequestPending = false;
			}
			return;
		}

		try {
			boolean allGranted = true;

			// An empty result array leaves allGranted true, which leads to openTestCall.
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; ++i) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						// A denial for which shouldShowRequestPermissionRationale returns false is
						// logged as permanent; this only changes the log text.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
							Logger.debug(TAG, "onRequestPermissionsResult: " + permissions[i] + " is denied.");
						} else {
							Logger.debug(TAG, "onRequestPermissionsResult: " + permissions[i] + " is PERMANENTLY denied.");
						}
						allGranted = false;
					} else {
						Logger.debug(TAG, "onRequestPermissionsResult: " + permissions[i] + " is granted.");
					}
				}
			}

			if (requestCode == REQ_CODE_MIC_PERMISSION) {
				handlePermissionResult(allGranted);
			}
		} finally {
			// Runs even if handling throws, so the flag does not stay set.
			synchronized (mPermissionLock) {
				mPermissionRequestPending = false;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		Logger.debug(TAG, "onRestart");
		super.onRestart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		Logger.debug(TAG, "onResume");
		// Stored OSS parameters are reset after the base resume, every time this screen comes back
		// to the foreground.
		super.onResume();

		// ★③OSSパラメータ保存領域をクリアする.
		OssUtil.resetOssPreference0207(this);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		Logger.debug(TAG, "onStart");
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		Logger.debug(TAG, "onStop");
		super.onStop();
	}
}
