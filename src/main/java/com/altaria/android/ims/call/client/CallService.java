/*
 * Hosts a call handler as an Android service. onCreate gets a CallHandler from the resolver, and
 * every later lifecycle call is forwarded to it. Bound clients get a LocalBinder only for the IMS
 * bind action, and reach the handler through it.
 */
package com.altaria.android.ims.call.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.altaria.android.ims.call.SpitzApplication;

import app.call.resolver.CallServiceResolver;
import app.call.state.CallHandler;
import app.contacts.ui.ImsActions;
import app.util.Logger;

public class CallService extends Service implements ImsActions
{
	public static final String TAG = "CallActivity#" + CallService.class.getSimpleName();
	private LocalBinder binder;
	private CallHandler callSession;
	private CallServiceResolver manager;

	public IBinder onBind(Intent intent)
	{
		Logger.debug(TAG, "onBind");
		// The intent is forwarded before the action check, so every bind reaches the handler, even
		// when null is returned.
		this.callSession.onNewIntent(intent);
		if(ImsActions.ACTION_IMS_BIND.equals(intent.getAction()))
		{
			return this.binder;
		}
		return null;
	}

	public void onCreate()
	{
		Logger.debug(TAG, "onCreate");
		this.manager = ((CallServiceResolver) SpitzApplication.getObject(2));
		this.callSession = this.manager.createCallService(this);
		this.binder = new LocalBinder();
	}

	public void onDestroy()
	{
		Logger.debug(TAG, "onDestroy");
		this.callSession.onDestroy();
		this.callSession = null;
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.debug(TAG, "onStartCommand:Intent=" + intent);
		this.callSession.onStartCommand(intent, flags, startId);
		// The system does not restart the service if it is killed.
		return Service.START_NOT_STICKY;
	}

	public boolean onUnbind(Intent intent)
	{
		Logger.debug(TAG, "onUnbind");
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	public class LocalBinder extends Binder
	{
		public LocalBinder()
		{
		}

		public CallHandler getCallSession()
		{
			// Null after onDestroy.
			return CallService.this.callSession;
		}
	}

	public void onTaskRemoved(Intent rootIntent)
	{
		Logger.debug(TAG, "onTaskRemoved");
		callSession.onResume();
	}
}
