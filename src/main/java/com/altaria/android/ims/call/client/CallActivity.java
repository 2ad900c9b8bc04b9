/*
 * Hosts the call screen: it binds to CallService, takes the CallHandler session from the binder,
 * and forwards lifecycle, key, menu, dialog, window-focus and permission events to that session.
 * onCreate gets the resolver from SpitzApplication, binds and starts the service, and marks the
 * phone active. onServiceConnected checks the session's intent against the saved state, then
 * either finishes or attaches this activity. A static lastActivityId holds the newest instance,
 * and several callbacks return early in an older instance. Until a session arrives, callSession is
 * null, so callbacks fall back to the base class or consume the input.
 */
package com.altaria.android.ims.call.client;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;

import app.contacts.ui.ImsActions;
import app.call.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import app.call.state.CallHandler;
import app.util.DialogHelper;
import app.util.Logger;

/**
 * 通話画面Activity.
 */
public class CallActivity extends BaseActivity 	implements ImsActions {

	/**
	 * Log prefix, also passed to applyWindowFlags for the activity window and for each dialog
	 * window.
	 */
	private static final String TAG = "CallActivity#";

	/** 最後に生成されたActivityのID */
	private static long lastActivityId;
	
	/** 自Activity ID */
	private long activityId;

	/**
	 * Fetched in onCreate before any service call and used for intent checks, window flags and
	 * phone-state notices.
	 */
	private CallServiceResolver callController;
	
	/**
	 * Null until onServiceConnected accepts the intent, and null again after a rejected intent or
	 * after onDestroy hands it off.
	 */
	private CallHandler callSession;
	
	/**
	 * Kept because binding is asynchronous; the validity check in onServiceConnected needs it
	 * later.
	 */
	private Bundle savedState;
	
	private ServiceConnection serviceConnection = null;
	
	/**
	 * Passed to onActivityBound because the binding may finish before or after onResume.
	 */
	private boolean resumed;

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Reads isInMultiWindowMode() rather than the parameter; portrait is forced only outside
        // multi-window, as in onCreate.
        setRequestedOrientation(isInMultiWindowMode()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    

	@Override
	public void onMultiWindowModeChanged(boolean inMultiWindowMode, @NonNull Configuration newConfig) {
		super.onMultiWindowModeChanged(inMultiWindowMode, newConfig);
		Logger.debug(TAG, "onMultiWindowModeChanged[" + activityId + "] isInMultiWindowMode: " + inMultiWindowMode + " newConfig: " + newConfig);

		if (callSession != null) {
			// Only reached once a session is bound; earlier changes are not replayed to it.
			callSession.onConfigurationChanged(inMultiWindowMode, newConfig);
		}
	}

	/**
	 * {@link CallService}へのConnectionをセットアップする。
	 */
	private void createServiceConnection() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.debug(TAG, "onServiceConnected:" + name);
				callSession = ((CallService.LocalBinder)service).getCallSession();

				Intent intent = callSession.getIntent();
				boolean isValid = callController.isValidIntent(intent, savedState);

				// The two log texts differ only by whether this activity's own intent is a call
				// intent; both paths finish.
				if (!isValid) {
					if (callController.isCallIntent(getIntent())) {
						Logger.warn(TAG, "onServiceConnected finish: previous outgoing intent");
					} else {
						Logger.warn(TAG, "onServiceConnected finish: previous incoming intent");
					}
					// Cleared before finish() so that finish() does not call onFinishing on a
					// session this activity never attached to.
					callSession = null;
					finish();
				} else {
					callSession.onActivityBound(CallActivity.this, resumed);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.warn(TAG, "onServiceDisconnected:" + name);
				// callSession is not cleared here, so finish() still sends onFinishing to the
				// session.
				finish();
			}
		};
	}

	@Override
	public void onPrepareDialog(int dialogId, Dialog dialog, Bundle args,
			DialogHelper helper) {
		Logger.debug(TAG, "onPrepareDialog id=" + dialogId);
		if (!isFinishing() && callSession != null) {
			callSession.onPrepareDialog(dialogId, dialog, helper);
		}
	}

	/**
	 * Called with true at the end of onCreate, and with false in onDestroy or in onPause while
	 * finishing.
	 */
	protected void setActive(boolean active) {
		Logger.debug(TAG, "setActive: " + active);
		SpitzApplication.setObject(3, active);
		callController.onPhoneStateChanged(this, active);
	}

	@Override
	public void finish() {
		Logger.debug(TAG, "finish[" + activityId + "]");

		// The session is told before super.finish(), while this activity is still its host.
		if (callSession != null) {
			callSession.onFinishing();
		}
		
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// activityId and lastActivityId get the same nanoTime, so a later onCreate in another
		// instance makes this instance's ID checks fail.
		Logger.debug(TAG, "onCreate[" + (activityId = lastActivityId = System.nanoTime()) + "] savedInstanceState: " + savedInstanceState);
		
		callController = (CallServiceResolver) SpitzApplication.getObject(2);

		super.onCreate(savedInstanceState);
		PhoneNumberFormat.init(this);

        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		// Stored for the later check in onServiceConnected, not read here.
		this.savedState = savedInstanceState;
		
		callController.applyWindowFlags(TAG, this.getWindow(), this, true);

		// The connection must exist before bindService uses it.
		createServiceConnection();
		bindService(callController.createDialIntent(this), serviceConnection, Context.BIND_AUTO_CREATE);
		// startService is called after the bind, so the service is also started and does not rely
		// only on the binding to stay alive.
		startService(callController.createBaseIntent(this));
		
		setActive(true);

		Logger.debug(TAG, "onCreate: end");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.debug(TAG, "onCreateOptionsMenu");
		
		if (!isFinishing() && callSession != null) {
			callSession.onCreateOptionsMenu(menu);
			
			return super.onCreateOptionsMenu(menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy[" + activityId + "]");
		
		super.onDestroy();

		// Unbinding comes before the ID check, so every instance releases its own binding.
		if (serviceConnection != null) {
			// ServiceConnectionの解除
			unbindService(serviceConnection);
		}
		
		// A stale instance stops here, so it neither notifies the resolver nor calls
		// setActive(false) over the newer instance's state.
		if (lastActivityId != activityId) {
			Logger.warn(TAG, "Activity ID mismatch.");
			return;
		}
		
		callController.onCallCreated(this);
		
		if (callSession != null) {
			callSession.onStart();
			
			callSession = null;
		}

		setActive(false);
	}
	
	/**
	 * キーイベントを通話セッションへ通知する。
	 * 未処理のキーイベントは親に処理を進行する。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug(TAG, "onKeyDown: code=" + event.getKeyCode());
		
		// Returning true consumes every key, including back, while there is no session or the
		// activity is finishing.
		if (isFinishing() || callSession == null) {
			Logger.debug(TAG, "onKeyDown: state is not ready");
			return true;
		}

		boolean handled = callSession.onKeyEvent(event);
		
		if (!handled) {
			// Keys the session did not handle get the default handling; handled keys return true
			// below.
			return super.onKeyDown(keyCode, event);
		}
		
		Logger.debug(TAG, "onKeyDown: ignore");
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.debug(TAG, "onNewIntent[" + lastActivityId + "]");
		
		super.onNewIntent(intent);

		if (lastActivityId != activityId) {
			Logger.warn(TAG, "Activity ID mismatch.");
			return;
		}
		
		if (callSession != null) {
			callSession.onNewIntentForeground(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug(TAG, "onOptionsItemSelected");
		
		if (!isFinishing() && callSession != null) {
			return callSession.onMenuItemSelected(item);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		Logger.debug(TAG, "onPause[" + activityId + "]");

        super.onPause();
		// Cleared before the ID check so that even a stale instance reports the right value to
		// onActivityBound.
		resumed = false;

		if (lastActivityId != activityId) {
			Logger.warn(TAG, "Activity ID mismatch.");
			return;
		}
		
		if (callSession != null) {
			callSession.onPause();
		}

		// A finishing activity clears the active state at once, ahead of onDestroy.
		if (isFinishing()) {
			setActive(false);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logger.debug(TAG, "onPrepareOptionsMenu");
		
		if (!isFinishing() && callSession != null) {
			callSession.onPrepareOptionsMenu(menu);
			
			return super.onPrepareOptionsMenu(menu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (callSession != null) {
        callSession.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

	@Override
	protected void onRestart() {
		Logger.debug(TAG, "onRestart[" + activityId + "]");
		super.onRestart();
		
		if (lastActivityId != activityId) {
			Logger.warn(TAG, "Activity ID mismatch.");
			return;
		}

		if (callSession != null) {
			callSession.onStop();
		}
	}
	
	@Override
	protected void onResume() {
		Logger.debug(TAG, "onResume[" + activityId + "]");
		super.onResume();
		// Set before the ID check, for the same reason as in onPause.
		resumed = true;

		if (lastActivityId != activityId) {
			Logger.warn(TAG, "Activity ID mismatch.");
			return;
		}
		
		callController.onNumberDialed(this, callController.toDisplayString(this));

		if (callSession != null) {
			callSession.onResume();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.debug(TAG, "onWindowFocusChanged[" + activityId + "] hasFocus: " + hasFocus);
		if (callSession != null) {
			callSession.onWindowFocusChanged(hasFocus);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int dialogId, Bundle args, DialogHelper helper) {
		Logger.debug(TAG, "onCreateDialog id=" + dialogId);
		Dialog dialog;
		
		// The session makes dialogs only while bound and not finishing; otherwise the base class
		// builds them.
		if (!isFinishing() && callSession != null) {
			dialog = callSession.onCreateDialog(dialogId, args, helper);
		} else {
			dialog = super.onCreateDialog(dialogId, args, helper);
		}
		// Dialog windows get the same flags with false as the last argument, while the activity
		// window gets true; a null dialog is skipped.
		if (dialog != null) {
			callController.applyWindowFlags(TAG, dialog.getWindow(), this, false);
		}
		
		return dialog;
	}
}
