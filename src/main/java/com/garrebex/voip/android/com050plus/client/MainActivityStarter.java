/*
 * Runs the splash stage and decides whether, and when, to open MainActivity. It quits at once if a
 * call or test call is already active or if the resolver launches a call itself. If the IMS
 * service is already ready, it starts the service and MainActivity immediately. Otherwise it shows
 * the splash, runs settings initialisation and the service start on a background task, and waits
 * for both the ACTION_READY_TO_START broadcast and a 2-second timeout. Whichever of the two
 * arrives second launches MainActivity, and launchMainActivity then finishes the activity and
 * tears down the receiver and timer.
 */
package com.garrebex.voip.android.com050plus.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.SpitzApplication;

import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import app.device.DeviceEnvironment;

import app.util.AsyncTaskRunner;
import app.util.LogLevels;
import app.util.Logger;

import app.contacts.ui.ImsActions;
import app.recovery.ServiceRecovery;
import app.call.resolver.CallServiceResolver;

public class MainActivityStarter extends BaseActivity
{
	/**
	 * Broadcast that ReadyReceiver waits for; it is half of the launch condition, the timeout
	 * being the other.
	 */
	public final static String ACTION_READY_TO_START = DeviceEnvironment.ACTION_PREFIX + "READY_TO_START";

	static {
		// Runs once when the class loads, before any instance exists; loadLogLevel later replaces
		// this level with the stored setting.
		Logger.setTag("050Client");
		Logger.setLevel(10);
	}

	// host context and components from Application
	private Context hostContext;
	private CallServiceResolver appState;
	private ImsServiceLauncher imsServiceLauncher;

	// for ready-to-start event
	private ReadyReceiver readyReceiver;
	private Handler timeoutHandler;
	private TimeoutRunnable timeoutTask;

	/**
	 * True while the activity is in the foreground; startImsService reads it to choose between a
	 * plain and a foreground service start. It is set in onCreate because the service may be
	 * started before onResume runs.
	 */
	private boolean resumed;
	/**
	 * Both flags must be true before MainActivity opens; each handler sets its own flag and
	 * launches only if the other is already set.
	 */
	private boolean readyReceived;
	private boolean timeoutExpired;

	// 戻るキーを無効化
	private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// 物理戻るキーイベントの処理
			Logger.v("MainActivityStarter", "Ignore back key");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.v("MainActivityStarter", "onCreate");
		super.onCreate(savedInstanceState);

		//物理戻るキーの無効化
		getOnBackPressedDispatcher().addCallback(backPressedCallback);

		resumed = true;
		appState = (CallServiceResolver) SpitzApplication.getObject(2);
		// The stored value is unboxed to boolean.
		boolean isInCall = (Boolean) SpitzApplication.getObject(3);
		if (isInCall) {
			Logger.i("MainActivityStarter", "CallActivity is active");
			finish();
			return;
		}
		else if (appState.tryLaunchCall(MainActivityStarter.this)) {
			finish();
			return;
		}
		else if (TestCallActivity.isActive || NonMemberTestCallActivity.isActive) {
			Logger.i("MainActivityStarter", "(NonMembar)TestCallActivity is active");
			finish();
			return;
		}
		// Assigned only after the early exits; launchMainActivity and cleanupTimers both depend on
		// it being non-null.
		hostContext = MainActivityStarter.this;
		imsServiceLauncher = (ImsServiceLauncher) SpitzApplication.getObject(1);
		boolean isImsReady = imsServiceLauncher.isReady(MainActivityStarter.this);
		if (isImsReady) {
			Logger.v("MainActivityStarter", "IMS service is running");
			startImsService();
			launchMainActivity();
			return;
		}
		setContentView(R.layout.d_splash);
		readyReceived = false;
		timeoutExpired = false;
		timeoutHandler = new Handler(Looper.getMainLooper());
		timeoutTask = new TimeoutRunnable();
		readyReceiver = new ReadyReceiver();
		// The receiver is registered before the timer and the background task start, so a ready
		// broadcast sent by that task cannot be missed.
		registerReceiver(readyReceiver, new IntentFilter(ACTION_READY_TO_START));
		timeoutHandler.postDelayed(timeoutTask, 2000L);
		AsyncTaskRunner.execute(new InitialTaskCallback());
	}

	@Override
	protected void onDestroy()
	{
		Logger.v("MainActivityStarter", "onDestroy");
		super.onDestroy();
		readyReceived = false;
		timeoutExpired = false;
		appState = null;
		// cleanupTimers must run before hostContext is cleared, because it unregisters the
		// receiver through hostContext.
		cleanupTimers();
		hostContext = null;
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		super.onPause();
		Logger.i("MainActivityStarter", "onPause");
	}

	@Override
	protected void onResume()
	{
		resumed = true;
		super.onResume();
		Logger.i("MainActivityStarter", "onResume");
	}

	private void cleanupTimers()
	{
		if (readyReceiver != null) {
			// Clearing the field afterwards makes a second call, from onDestroy after
			// launchMainActivity, skip the unregister.
			hostContext.unregisterReceiver(readyReceiver);
			readyReceiver = null;
		}
		if (timeoutHandler != null)
		{
			if (timeoutTask != null)
			{
				timeoutHandler.removeCallbacks(timeoutTask);
				timeoutTask = null;
			}
			timeoutHandler = null;
		}
	}

	private class TimeoutRunnable implements Runnable
	{
		@Override
		public void run()
		{
			Logger.v("MainActivityStarter", "Timeout to start");
			// The handler runs on the main looper, and a receiver registered without a handler
			// also runs on the main thread, so the two flags are never updated at the same time.
			timeoutExpired = true;
			if (readyReceived) {
				launchMainActivity();
			}
		}
	}

	private class InitialTaskCallback implements AsyncTaskRunner.AsyncTask
	{
		@Override
		public void run()
		{
			Logger.v("MainActivityStarter", "InitialTask start");
			// Settings are initialised before the service is started, since both run in order on
			// the same background task.
			ComApplication.initSettings("MainActivityStarter", MainActivityStarter.this);
			startImsService();
			Logger.v("MainActivityStarter", "InitialTask end");
		}
	}

	private void applyLaunchAction(Intent activityIntent)
	{
		if (activityIntent != null) {
			// Only ACTION_IMS_LOG is copied onto the MainActivity intent; any other extra value is
			// ignored.
			String launchAction = getIntent().getStringExtra("EXTRA_LAUNCH_ACTION");
			if (ImsActions.ACTION_IMS_LOG.equals(launchAction)) {
				activityIntent.setAction(ImsActions.ACTION_IMS_LOG);
			}
		}
	}

	private void startImsService()
	{
		Logger.i("MainActivityStarter", "startImsService");
		Intent intent = imsServiceLauncher.getStartIntent(MainActivityStarter.this);
		if (intent != null) {
			if (PushCallUtils.isPushCallEnabled(MainActivityStarter.this)) {
				intent.putExtra("cause", "boot_only");
			}
			// A plain startService is used while in the foreground; in the background,
			// startForegroundServiceCompat is used because newer Android versions restrict plain
			// service starts from the background.
			if (resumed) {
				MainActivityStarter.this.startService(intent);
			}
			else {
				imsServiceLauncher.startForegroundServiceCompat(MainActivityStarter.this, intent);
			}
			((SpitzApplication)getApplication()).onStarted();
			ServiceRecovery.scheduleAlarm(MainActivityStarter.this);
		}
	}

	private void launchMainActivity()
	{
		loadLogLevel();
		// The original launch URI is passed on to MainActivity.
		Intent activityIntent = new Intent(Intent.ACTION_MAIN, getIntent().getData(), hostContext, MainActivity.class);
		applyLaunchAction(activityIntent);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(activityIntent);
		finish();
		// Removing the receiver and the pending timeout here ensures the second of the two events
		// cannot launch MainActivity a second time.
		cleanupTimers();
	}

	private void loadLogLevel()
	{
		// If anything here fails, the log level set earlier stays in effect.
		try {
			ImsSettingsHandler settings = new ImsSettingsHandler(MainActivityStarter.this);
			String logLevelValue = settings.getStringValue("beagle", 1114113);
			int level = LogLevels.parseLogLevel(logLevelValue);
			Logger.setLevel(level);
		}
		catch (Exception e) {
			Logger.e("050Client", "failed to load log level", e);
		}
	}

	private class ReadyReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_READY_TO_START.equals(intent.getAction())) {
				Logger.v("MainActivityStarter", "Ready to start");
				readyReceived = true;
				if (timeoutExpired) {
					launchMainActivity();
				}
			}
		}
	}
}
