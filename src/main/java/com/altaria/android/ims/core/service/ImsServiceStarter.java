/*
 * Receives system broadcasts. After boot or replacement of this package it reads the auto-start
 * flag and starts the IMS service in the foreground with cause "auto". On shutdown it sends a
 * quick-down intent with a 300 delay, but only if the launcher reports the service ready.
 */
package com.altaria.android.ims.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.ObjectCache;
import app.util.Logger;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;

/**
 * ブートが完了すると自動的にVoIP設定を読取り自動起動設定となってたら、ブートと同時にVoIPを起動します。
 */
public class ImsServiceStarter extends BroadcastReceiver implements IntentActions {
	ImsServiceLauncher launcher;
	
	/**
	 * The launcher comes from ObjectCache slot 1 when the receiver is created, so the cache must
	 * already hold it.
	 */
	public ImsServiceStarter() {
		launcher = (ImsServiceLauncher)ObjectCache.get(1);
	}

	/**
	 * If the setting cannot be read, this returns without starting and without calling
	 * onServiceStateChanged.
	 */
	protected void readSettingAndStart(Context context) {
		ImsSettingsHandler settings = new ImsSettingsHandler(context);
		boolean isAutoStart = false;
		try{
			isAutoStart = settings.getBoolean("framework.core",131076);
		}catch(Exception e){
			Logger.warn(TAG, "Settings has not been initialized");
			return;
		}
		startIfEnabled(context,isAutoStart);
	}

	/**
	 * onServiceStateChanged runs whether or not the service is started.
	 */
	protected void startIfEnabled(Context context,boolean isAutoStart){
		// ON の場合はサービス開始
		if (isAutoStart) {
			Logger.debug(
				TAG, 
				"start IMS service");
			Intent explicitIntent = launcher.getStartIntent(context);
			explicitIntent.putExtra("cause", "auto"); 
			launcher.startForegroundServiceCompat(context, explicitIntent);
		} else {
			Logger.debug(
				TAG, 
				"skip start IMS service on boot");
		}
		onServiceStateChanged(context, isAutoStart);
	}

	/**
	 * Called after the boot-time decision whether to start the service.
	 */
	protected void onServiceStateChanged(Context context, boolean started) {
	}


	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Logger.info(TAG, "Received android.intent.action.BOOT_COMPLETED");
			readSettingAndStart(context);
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			Logger.debug(TAG, "Received android.intent.action.MY_PACKAGE_REPLACED");
			readSettingAndStart(context);
			launcher.onBoot(context);
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// Reacts only when the replaced package's data string equals "package:" plus this
			// app's package name.
			String pkgStr = "package:" + context.getPackageName();
			Logger.debug(TAG, "PackageName:" + pkgStr);
			Logger.debug(TAG, "DataString:" + intent.getDataString());
			if (pkgStr.equals(intent.getDataString())) {
				readSettingAndStart(context);
				launcher.onBoot(context);
			}
		} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
			Logger.debug(TAG, "quit IMS service");

			if(launcher.isReady(context)){
				Intent explicitIntent = launcher.getQuickDownIntent(context);
				explicitIntent.putExtra("delay", 300L);
				launcher.startForegroundServiceCompat(context, explicitIntent);
			}else{
				Logger.warn(TAG, "IMS service is stopped");
			}
		}
	}

	public static final String TAG = "ImsServiceStarter";
}
