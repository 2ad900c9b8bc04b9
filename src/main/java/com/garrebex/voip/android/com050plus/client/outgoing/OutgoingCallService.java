/*
 * A sticky service that watches the phone call state and stops itself in one of two cases: the
 * call goes off-hook and then returns to idle, or an alarm-based cancel timeout fires. Each start
 * command restarts the timeout. callState keeps the previous state so the listener can detect
 * transitions, and callStarted records that an off-hook state was seen. On destroy it clears the
 * call-by-app flag and unregisters the listener and the timeout receiver.
 */
package com.garrebex.voip.android.com050plus.client.outgoing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.garrebex.voip.android.com050plus.R;

import app.outgoingcall.OutgoingCallUtils;

import app.device.DeviceEnvironment;

import app.voip.bridge.ImsSettingsHandler;

import app.util.AlarmSetter;
import app.util.NetworkUtil;
import app.util.TelephonyUtils;
import app.util.Logger;

public class OutgoingCallService extends Service
{
	/**
	 * One action string serves as both the alarm's broadcast intent and the receiver filter, so
	 * the two always match.
	 */
	private static final String CANCEL_TIMEOUT_ACTION = DeviceEnvironment.DOMAIN + ".action.OUTGOING_CANCEL_TIMEOUT";

	private AlarmManager alarmManager;
	private AlarmSetter alarmScheduler;
	/**
	 * Held in milliseconds.
	 */
	private int cancelTimeout;
	private int callState;
	private boolean callStarted = false;

	private TelephonyUtils.CallStateCallback callStateListener = new TelephonyUtils.CallStateCallback() {
		@Override
		public void onCallState(final int state, final String incomingNumber) {
			Logger.i("OutgoingCallService", "onCallStateChanged: " + state);

			// Counts only a transition into OFFHOOK, not a repeated OFFHOOK report.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK &&
					getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
				Logger.i("OutgoingCallService", "Call start");
				callStarted = true;
			}

			// An idle report before any off-hook state does not stop the service, because
			// callStarted is still false.
			if (state == TelephonyManager.CALL_STATE_IDLE &&
					getCallState() != TelephonyManager.CALL_STATE_IDLE &&
					callStarted) {
				Logger.i("OutgoingCallService", "Call end");
				finishService();
			}

			// The new state is stored only after the checks above, so those checks compare against
			// the previous state.
			setCallState(state);
		}
	};

	/**
	 * Returns null as this is not a bindable service
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		Logger.i("OutgoingCallService", "onCreate");
		super.onCreate();

		// Seeding with the current state means the first callback is compared against the real
		// state rather than the default 0.
		setCallState(TelephonyUtils.getCallState(this));
		TelephonyUtils.registerCallStateListener(this, callStateListener);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmScheduler = NetworkUtil.createAlarmSetter(alarmManager);

		registerReceiver(cancelTimeoutReceiver, new IntentFilter(CANCEL_TIMEOUT_ACTION));

		ImsSettingsHandler settings = new ImsSettingsHandler(this);
		// The setting is multiplied by 1000 to give milliseconds; a value of 10 gives 10000.
		cancelTimeout = settings.getIntResource(R.string.defval_call_by_app_cancel_timeout, 10) * 1000;
		Logger.i("OutgoingCallService", "mCancelTimeout: " + cancelTimeout);

		TelephonyUtils.requestCallState(this, callStateListener);
	}

	/**
	 * Called when the service is shutting down
	 */
	@Override
	public void onDestroy() {
		Logger.i("OutgoingCallService", "onDestroy");
		OutgoingCallUtils.setActionCallByApp(this, false);
		super.onDestroy();

		TelephonyUtils.unregisterCallStateListener(this, callStateListener);

		unregisterReceiver(cancelTimeoutReceiver);
	}

	/**
	 * Briefly enters the foreground, then restarts the cancel timer.
	 * The service is sticky.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.i("OutgoingCallService", "onStartCommand");
		// Entering and leaving the foreground at once also removes the notification.
		startForeground(4, OutgoingCallUtils.buildServiceNotification(this));
		stopForeground(Service.STOP_FOREGROUND_REMOVE);
		
		// Cancelling first leaves only one pending deadline, measured from the latest start.
		stopCancelTimer();
		startCancelTimer();

		return Service.START_STICKY;
	}

	/**
	 * Receives the cancel timeout
	 */
	private final BroadcastReceiver cancelTimeoutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.i("OutgoingCallService", "onReceive: " + intent);
			if (CANCEL_TIMEOUT_ACTION.equals(intent.getAction()))
			{
				Logger.i("OutgoingCallService", "time is up");
				finishService();
			}
		}
	};

	private void startCancelTimer()
	{
		Logger.i("OutgoingCallService", "Start cancel timer");
		// ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device when the alarm
		// fires.
		alarmScheduler.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + cancelTimeout,
				createCancelIntent());
	}

	private void stopCancelTimer()
	{
		Logger.i("OutgoingCallService", "Stop cancel timer");
		alarmManager.cancel(createCancelIntent());
	}

	private PendingIntent createCancelIntent()
	{
		// The same request code and the same intent yield a PendingIntent that matches the one
		// already set, which lets alarmManager.cancel find the pending alarm.
		return PendingIntent.getBroadcast(
				this,
				0,
				new Intent(CANCEL_TIMEOUT_ACTION),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Reached from either the call-end transition or the timeout; stopping the timer first
	 * prevents a later alarm broadcast from arriving after the service has gone.
	 */
	private void finishService()
	{
		Logger.i("OutgoingCallService", "finish");
		stopCancelTimer();
		stopSelf();
	}

	private int getCallState() {
		return callState;
	}

	private void setCallState(int callState) {
		this.callState = callState;
		Logger.i("OutgoingCallService", "CallState: " + this.callState);
	}
}
