/*
 * Forwards the launching intent's data URI, unchanged, to ConfirmPermissionActivity as an
 * ACTION_MAIN intent that starts a new task and clears activities above the target, then finishes
 * itself, so it never shows a screen of its own.
 */
package com.garrebex.voip.android.com050plus.client;

import android.content.Intent;
import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;

import app.util.Logger;

public class MainActivityFromPhone extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.i("MainActivityFromPhone", "onCreate");
		super.onCreate(savedInstanceState);
		Logger.i("MainActivityFromPhone", "intent: " + getIntent().toUri(0).toString());
		Intent intent = new Intent(Intent.ACTION_MAIN, getIntent().getData(), getApplicationContext(), ConfirmPermissionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
