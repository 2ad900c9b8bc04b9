/*
 * Drives a registration sequence across five screens. The screens show the customer's details and
 * submit a registration request, take a four-character passcode, confirm the authorization state
 * (by button or by an alarm-driven retry), send an initial-setting request, and then ask a bound
 * service for "timing A" customer state before showing the final screen. Progress is saved as a
 * ScreenState name in an encrypted preference. PEND_ states mark a request that was sent but not
 * yet answered, and setActivityState also moves the contract state along. Network replies arrive
 * through the ResponseListener inner classes, and timing A results come in on a binder callback
 * that is re-posted to a main-looper Handler. On every resume the screen is redrawn from the saved
 * state, checked against the contract state.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.IpphoneRemote;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;
import com.garrebex.voip.android.com050plus.service.TimingAListener;
import com.altaria.android.ims.call.SpitzApplication;

import account.AccountResolver;
import app.jaltatix.ConfigKeys;
import app.jaltatix.ConfigKeys.ServiceCode;
import pcall.network.BaseRequest.ErrorLevel;
import oss.FieldErrorDisplay;
import oss.OssUtil;
import app.oss.OssHttpException;
import app.oss.OssHttpException.IfId;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.prefs.AppSettings;
import requester.AuthTelNoRequester;
import app.form.AuthStateCheck;
import app.form.InitSet;
import app.form.RegisterApplication;
import app.call.resolver.CallServiceResolver;
import app.auth.PasswordAuthResponse;
import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.BasicOssTask;
import app.auth.SipResponse;
import app.auth.OptServiceInfo;
import app.auth.CustomerInfoBase.ServiceFlag;
import app.auth.PublishTicketResponse;
import app.auth.SipAccountInfo;
import app.auth.StatusValidator;
import ims.settings.SettingsDatabase;
import app.util.AlarmSetter;
import app.util.DialogHelper;
import app.util.IntentExtras;
import app.util.Logger;
import app.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preference, session, dialog and error helpers called without a qualifier (getStringPref,
 * saveEncryptedString, setOssSession, showErrorResource, createRequestHandler, bindAndStopTimer
 * and so on) are not defined here and come from the superclass chain.
 */
public class VerifyCustomerInformationActivity extends BasicOssActivity
{
	private static final String LOG_TAG = "VerifyCustomerInformationActivity";

	/**
	 * Form values from the "param" extra. They are copied into the registration request, read by
	 * OptServiceInfo for display on screen 08, and supply the "pw050" password that
	 * saveCustomerInfo stores.
	 */
	private HashMap<String, String> intentParams;
	/**
	 * Takes the values 1, 2 and 3, which triggerName maps to register, re-setting and process
	 * restart; it is 2 when the extra is absent. It is written to preferences in onPause, so a
	 * later launch with trigger 3 can recover the real trigger.
	 */
	private int startTrigger;
	/**
	 * Registered only when onCreate gets past the saved-state check, so it stays null on the
	 * early-abort path and onDestroy skips the unregister.
	 */
	private BroadcastReceiver wakeUpReceiver;
	/**
	 * Kept as a field so the passcode TextWatcher can enable and disable it as the text length
	 * changes.
	 */
	private Button nextButton;

	/**
	 * Set in onPause and read-and-cleared in onResume; a true value sends the resume through
	 * restoreFromRestart instead of restoreFromFirstResume.
	 */
	private boolean pausedFlag;

	/**
	 * Derived in showScreen08 from the optional-service entries. applyOptionalServices later reads
	 * it to decide whether the submitted request carries the international-call barring code.
	 */
	private boolean internationalCallBarred;
	/**
	 * Taken from OssUtil.isJapaneseLocale in onCreate. When true, kana names are joined
	 * surname-first and the name fields keep their spaces; when false, spaces are stripped before
	 * submit. The flag is also passed to RegisterApplication.
	 */
	private boolean nameOrderReversed;

	/**
	 * Read and cleared through isRestartPending; a true value makes the next onResume take the
	 * restore-from-restart path.
	 */
	private boolean restartPending;
	/**
	 * Set when the initial-setting request succeeds and cleared on reaching COM0216. If that
	 * success came while the activity was in the background, restoreFromRestart uses the flag to
	 * resend timing A once the contract is AUTHORIZED.
	 */
	private boolean continuationPending;

	/**
	 * True between onResume and onPause. Reply handlers check it so they can defer work that opens
	 * screens until the activity is visible again.
	 */
	private boolean inForeground3 = false;
	/**
	 * Set only when the alarm receiver sends a confirm request, and cleared by the listener after
	 * the reply handler has run. The E2000 branch therefore still sees it as true and shows no
	 * message for alarm-driven replies.
	 */
	private boolean requestInFlight;
	/**
	 * True when the confirm request came from the screen 10 button. It selects the error handler
	 * in handleConfirmAuthFailure and is cleared after every reply.
	 */
	private boolean confirmAuthorizing;

	/**
	 * Obtained in onCreate and used only when the final screen picks a default carrier and plan,
	 * so it must be set before showScreen16 runs.
	 */
	private CallServiceResolver carrierInfo = null;

	/**
	 * These three names serve only the log output of triggerName.
	 */
	private static final String TRIGGER_REGISTER = "TRIGGER_REGISTER";
	private static final String TRIGGER_RE_SETTING = "TRIGGER_RE_SETTING";
	private static final String TRIGGER_PROCESS_RESTART = "TRIGGER_PROCESS_RESTART";

	/**
	 * Preference file that holds the screen state, the saved triggers, the telephone number and
	 * the registration keys removed by clearRegistrationPrefs.
	 */
	private static final String PREF_FILENAME = "oss_preference";
	/**
	 * Holds ScreenState.name(); getActivityState parses it back with valueOf, so renaming an enum
	 * constant would break states that are already stored.
	 */
	private static final String PREFKEY_PRE_REG_CUR_SCREEN = "pre_reg_cur_screen";
	/**
	 * Written on every onPause. In onCreate with trigger 3, a stored value of 0 means nothing was
	 * saved and 3 is kept.
	 */
	private static final String PREFKEY_FIRST_CREATE_TRIGGER = "first_create_trigger";
	/**
	 * Saved only when pausing on the passcode screen; showScreen09 reads it once to choose between
	 * its two text variants.
	 */
	private static final String PREFKEY_AUTH_TELNO_TRIGGER = "auth_telno_trigger";

	/**
	 * Each displayed screen has a PEND_ twin that marks a request sent toward that screen and not
	 * yet answered. The restore logic rounds a PEND_ state back to the screen that was showing
	 * when the request left.
	 */
	enum ScreenState
	{
		PEND_COM0208, COM0208, PEND_COM0209, COM0209, PEND_COM0210, COM0210, PEND_COM0215, COM0215, PEND_COM0216, COM0216
	}

	/**
	 * Receives the alarm set by scheduleConfirmTimer. retryConfirmAuth returns false while a
	 * confirm request is already pending, so the in-flight flag is raised only when a request was
	 * actually sent.
	 */
	private class WakeUpReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ConfigKeys.ossSendConfirmKey.equals(action))
			{
				Logger.info(LOG_TAG, "Wake up confirm send timer !");
				if (retryConfirmAuth())
				{
					setRequestInFlight(true);
				}
			}
		}
	}

	/**
	 * Runs the reply handler first and clears both flags afterwards, so the handler still sees the
	 * values recorded when the request was sent.
	 */
	private class ConfirmAuthStateListener implements ResponseListener
	{
		@Override
		public void onResponse(Map<String, Object> response)
		{
			VerifyCustomerInformationActivity.this.handleConfirmAuthResponse(response);

			VerifyCustomerInformationActivity.this.setRequestInFlight(false);
			VerifyCustomerInformationActivity.this.setConfirmAuthorizing(false);
		}

		@Override
		public void onError(OssHttpException error)
		{
			VerifyCustomerInformationActivity.this.handleConfirmAuthFailure(error);

			VerifyCustomerInformationActivity.this.setRequestInFlight(false);
			VerifyCustomerInformationActivity.this.setConfirmAuthorizing(false);
		}
	}

	/**
	 * Routes the passcode-check reply and its transport failures to the synchronized handlers
	 * below.
	 */
	private class AuthTelNoListener implements ResponseListener
	{
		@Override
		public void onResponse(Map<String, Object> response)
		{
			Logger.debug(LOG_TAG, "onPostSend(AuthTelNoListener)");
			VerifyCustomerInformationActivity.this.handleAuthTelNoResponse(response);
		}

		@Override
		public void onError(OssHttpException error)
		{
			Logger.debug(LOG_TAG, "onFailed(AuthTelNoListener)");
			VerifyCustomerInformationActivity.this.handleAuthTelNoFailure(error);
		}
	}

	/**
	 * Handles the reply to the registration request submitted from screen 08. E4000 sends the user
	 * to COM0201, exceptional error codes go to handlePreRegError, and any other non-success
	 * result returns without further action here.
	 */
	private class PreRegistrationListener implements ResponseListener
	{
		@Override
		public void onResponse(Map<String, Object> response)
		{
			Logger.info(LOG_TAG, "Received PreRegistrationRequester response.");

			SipResponse info = new SipResponse((HashMap) response);

			ResultCode resultCode = validateOssResponse(info);
			if (resultCode != ResultCode.NO_ERR)
			{
				if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD
						&& info.getResponseCode() == ResponseCode.E4000)
				{
					showErrorResource(info.getResponseCode().getMessageId(), ServiceCode.COM0201);
				}
				else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD)
				{
					handlePreRegError(info);
				}

				return;
			}

			// The number, customer id and password must be stored before the passcode and confirm
			// steps, which read them back through OssUtil.
			saveCustomerInfo(info);
			clearRegistrationPrefs();

			OssUtil.updateContractState(VerifyCustomerInformationActivity.this, ContractState.PRE_CONTRACT_NOT_AUTHORIZED);

			showScreen09();
			setActivityState(ScreenState.COM0209);
		}

		@Override
		public void onError(OssHttpException error)
		{
			Logger.error(LOG_TAG, "Failed to send PreRegistrationRequester. ", error);
			createRequestHandler().handle(error);
		}
	}

	/**
	 * Handles the reply to the InitSet request started by sendPreRegistration.
	 */
	private class DoSettingListener implements ResponseListener
	{
		@Override
		public void onResponse(Map<String, Object> response)
		{
			handleDoSettingResponse(response);
		}

		@Override
		public void onError(OssHttpException error)
		{
			handleDoSettingFailure(error);
		}
	}

	/**
	 * Posted to the image view rather than called directly, so start() runs from the view's
	 * message queue after the new content view is attached.
	 */
	private class AnimationStarter implements Runnable
	{
		private AnimationDrawable drawable;

		AnimationStarter(AnimationDrawable drawable)
		{
			this.drawable = drawable;
		}

		@Override
		public void run()
		{
			this.drawable.start();
		}
	}

	/** The listener to receive timing A results from the service. */
	private TimingAListener timingAListener = new TimingAListener.Callback()
	{

		/**
		 * An event to receive completion of timing A.
		 *
		 * @param customerState
		 *            Published the status
		 */
		@Override
		public void onTimingACompleted(Map customerState)
		{
			// Binder callbacks do not run on the main thread, so the result is posted as message 1
			// carrying the customer-state map.
			uiHandler.sendMessage(uiHandler.obtainMessage(1, customerState));
		}

		/**
		 * An event to receive failure of timing A.
		 *
		 * @param errCode
		 *            Error Code.
		 */
		@Override
		public void onTimingAFailed(int responseCode, int errCode, Map customerState)
		{
			// Posted as message 2, with the response code in arg1, the error code in arg2 and the
			// optional map in obj.
			uiHandler.sendMessage(uiHandler.obtainMessage(2, responseCode, errCode, customerState));
		}
	};

	/**
	 * Handler that processes timing A results on the main thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				handleTimingACompleted(new PublishTicketResponse((HashMap) msg.obj));
				break;
			case 2:
				{
					// arg1 becomes the interface id and arg2 the HTTP error level. The map is
					// parsed only for ID_3_25; for any other id customerState stays null and
					// handleTimingAFailure takes its TimingErrorHandler path.
					IfId ifId = OssUtil.findRegStateByCode(msg.arg1);
					ErrorLevel httpError = OssUtil.findResponseTypeByCode(msg.arg2);

					PublishTicketResponse customerState = null;
					if (msg.obj != null)
					{
						switch (ifId)
						{
						case ID_3_25:
							customerState = new PublishTicketResponse((HashMap) msg.obj);
							break;
						default:
							break;
						}
					}

					handleTimingAFailure(ifId, httpError, customerState);
				}
				break;
			default:
				super.dispatchMessage(msg);
				break;
			}
		}
	};

	/**
	 * Reports COM0208 to the base class as this activity's service code.
	 */
	@Override
	protected ServiceCode getStateListener()
	{
		return ServiceCode.COM0208;
	}

	/**
	 * Read-and-clear, so only the first resume after the flag is raised sees it.
	 */
	protected boolean isRestartPending()
	{
		boolean result = restartPending;
		restartPending = false;
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.debug(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// These extras are read before the saved-state check, so the fields are filled even on the
		// abort path.
		intentParams = IntentExtras.getSerializable(getIntent(), "param", HashMap.class);
		startTrigger = getIntent().getIntExtra("param_trigger", 2);
		screenId = IntentExtras.getSerializable(getIntent(), "param_from_activity", ServiceCode.class);

		Logger.debug(LOG_TAG, "onCreate: startTrigger=[" + triggerName(startTrigger) + "]");

		// A system-recreated instance finishes at once instead of rebuilding. Its flow state lives
		// in preferences and is picked up by the next fresh launch.
		if (savedInstanceState != null)
		{
			Logger.debug(LOG_TAG, "onCreate abort: savedInstanceState is not null.");
			finish();
			return;
		}

		wakeUpReceiver = new WakeUpReceiver();
		registerReceiver(wakeUpReceiver, new IntentFilter(ConfigKeys.ossSendConfirmKey));

		// キャリア情報取得インスタンスの生成
		carrierInfo = (CallServiceResolver) SpitzApplication.getObject(2);

		// Trigger 1 always starts at PEND_COM0208. Trigger 3 resumes from the saved screen, and
		// every other value chooses the starting screen from param_screen_no.
		switch (startTrigger)
		{
		case 1:
			setActivityState(ScreenState.PEND_COM0208);
			break;
		case 3:
			// For example, a saved 1 turns this launch back into a register flow, so later checks
			// such as the AUTH_ERROR service code behave as they did before the process died.
			int savedTrigger = getIntPref(PREF_FILENAME, PREFKEY_FIRST_CREATE_TRIGGER, 0);
			Logger.debug(LOG_TAG, "onCreate: savedTrigger=[" + triggerName(savedTrigger) + "]");
			if (savedTrigger != 0)
			{
				startTrigger = savedTrigger;
			}

			// Pending states round back to the screen that was showing: PEND_COM0210 (passcode
			// sent, no reply) reopens COM0209. PEND_COM0208, COM0208 and PEND_COM0209 fall to the
			// default and restart at PEND_COM0208.
			ScreenState lastScreen = getActivityState();
			switch (lastScreen)
			{
			case COM0209:
			case PEND_COM0210:
				setActivityState(ScreenState.COM0209);
				break;
			case COM0210:
			case PEND_COM0215:
				setActivityState(ScreenState.COM0210);
				break;
			case COM0215:
			case PEND_COM0216:
				setActivityState(ScreenState.COM0215);
				break;
			case COM0216:
				setActivityState(ScreenState.COM0216);
				break;
			default:
				setActivityState(ScreenState.PEND_COM0208);
				break;
			}
			break;
		default:
			// Screen numbers 1 to 4 map to COM0209, COM0210, COM0215 and COM0216; number 3 also
			// sets the early-start flag that buildPreRegParams sends. Any other number leaves the
			// saved state unchanged.
			int screenNo = getIntent().getIntExtra("param_screen_no", 1);
			if (screenNo == 1)
			{
				setActivityState(ScreenState.COM0209);
			}
			else if (screenNo == 2)
			{
				setActivityState(ScreenState.COM0210);
			}
			else if (screenNo == 3)
			{
				setActivityState(ScreenState.COM0215);
				OssUtil.setEarlyStart(this, true);
			}
			else if (screenNo == 4)
			{
				setActivityState(ScreenState.COM0216);
			}
			break;
		}

		nameOrderReversed = OssUtil.isJapaneseLocale();
	}

	/**
	 * Unregisters the alarm receiver only if onCreate registered it; the alarm itself is not
	 * cancelled here.
	 */
	@Override
	protected void onDestroy()
	{
		Logger.debug(LOG_TAG, "onDestroy");
		super.onDestroy();

		if (wakeUpReceiver != null)
		{
			unregisterReceiver(wakeUpReceiver);
			wakeUpReceiver = null;
		}
	}

	/**
	 * Calls pauseBase from the base class in place of super.onPause, which is why the lint check
	 * is suppressed.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onPause()
	{
		Logger.debug(LOG_TAG, "onPause");

		inForeground3 = false;

		// Saved here so a later launch with trigger 3 restores the real trigger.
		putEncryptedInt(PREF_FILENAME, PREFKEY_FIRST_CREATE_TRIGGER, startTrigger);

		super.pauseBase();

		setPaused(true);

		ScreenState activityState = getActivityState();
		ContractState contractState = OssUtil.getContractState(VerifyCustomerInformationActivity.this);
		Logger.info(LOG_TAG, "Current state. ActivityState=[" + activityState + "],ContractState=["
				+ contractState + "]");

		// Disables the buttons of whichever input screen is showing. On the passcode screen it
		// also saves the trigger, so showScreen09 can pick its text variant when the screen is
		// redrawn.
		switch (activityState)
		{
		case COM0208:
		case PEND_COM0209:
			disableButtonsDelayed(getScreen08Views());
			break;
		case COM0209:
		case PEND_COM0210:
			disableButtonsDelayed(getScreen09Views());
			putEncryptedInt(PREF_FILENAME, PREFKEY_AUTH_TELNO_TRIGGER, startTrigger);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestart()
	{
		ScreenState activityState = getActivityState();
		ContractState contractState = OssUtil.getContractState(VerifyCustomerInformationActivity.this);
		Logger.debug(LOG_TAG, "onRestart. ActivityState=[" + activityState + "],ContractStat=["
				+ contractState + "]");

		super.onRestart();
	}

	/**
	 * Like onPause, uses resumeBase in place of super.onResume.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onResume()
	{
		Logger.debug(LOG_TAG, "onResume");

		// Set before restoring, so any handler that runs during the restore sees the activity as
		// in the foreground.
		inForeground3 = true;

		super.resumeBase();

		// Both flags are read into locals before the test, so both are cleared on every resume
		// even when the first one is already true.
		boolean restarted = isRestartPending();
		boolean resumed = consumePausedFlag();
		Logger.debug(LOG_TAG, "onResume: restarting=[" + restarted + "], paused=[" + resumed + "]");
		if (restarted || resumed)
		{
			restoreFromRestart();
		}
		else
		{
			restoreFromFirstResume();
		}
	}

	@Override
	protected void onStart()
	{
		Logger.debug(LOG_TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Logger.debug(LOG_TAG, "onStop");
		super.onStop();
	}

	/**
	 * Returns PEND_COM0208 when nothing is stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private ScreenState getActivityState()
	{
		return ScreenState.valueOf(getStringPref(PREF_FILENAME, PREFKEY_PRE_REG_CUR_SCREEN,
				ScreenState.PEND_COM0208.name()));
	}

	/**
	 * Used on the first resume of an instance and ignores the contract state. Pending states
	 * redraw the previous screen, and COM0215 or PEND_COM0216 rerun proceedAfterAuth, which sends
	 * the initial-setting request again.
	 */
	private void restoreFromFirstResume()
	{
		ContractState contractState = OssUtil.getContractState(VerifyCustomerInformationActivity.this);
		ScreenState currentScreen = getActivityState();
		Logger.debug(LOG_TAG, "onResume1stTime. ActivityState=[" + currentScreen + "],ContractState=["
				+ contractState + "]");

		switch (currentScreen)
		{
		case PEND_COM0208:
		case COM0208:
		case PEND_COM0209:
			showScreen08();
			setActivityState(ScreenState.COM0208);
			break;
		case PEND_COM0210:
		case COM0209:
			showScreen09();
			setActivityState(ScreenState.COM0209);
			break;
		case PEND_COM0215:
		case COM0210:
			showScreen10();
			setActivityState(ScreenState.COM0210);
			break;
		case PEND_COM0216:
		case COM0215:
			proceedAfterAuth();
			break;
		case COM0216:
			showScreen16();
			setActivityState(ScreenState.COM0216);
			break;
		}
	}

	/**
	 * Each saved screen is checked against the contract state it should go with. A mismatch logs a
	 * critical entry, resets via clearSessionAndFinish and shows the 9800 error bound for COM0601.
	 * Pending states with a matching contract leave the current content in place, because their
	 * reply handler will redraw.
	 */
	private void restoreFromRestart()
	{
		String screenName = getStringPref(PREF_FILENAME, PREFKEY_PRE_REG_CUR_SCREEN, "");
		if (screenName == null)
		{
			Logger.debug(LOG_TAG, "onResumeSince2ndTimes. Invalid ActivityState. screen: " + screenName);

			// When DialogHelper reports dialog 5 as showing, nothing further is done.
			if (DialogHelper.isShowing(this, 5))
			{
				return;
			}

			OssUtil.resetSharedPreferences(this);

			showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);

			clearSessionAndFinish();
			return;
		}

		ScreenState screenState = ScreenState.valueOf(screenName);
		ContractState contractState = OssUtil.getContractState(VerifyCustomerInformationActivity.this);
		Logger.info(LOG_TAG, "onResumeSince2ndTimes. ActivityState=[" + screenState + "],ContractState=["
				+ contractState + "]");


		switch (screenState)
		{
		case PEND_COM0208:
		case COM0208:
		case PEND_COM0209:
			switch (contractState)
			{
			case NONE:
				showScreen08();
				setActivityState(ScreenState.COM0208);
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		case COM0209:
			switch (contractState)
			{
			case PRE_CONTRACT_NOT_AUTHORIZED:
				showScreen09();
				setActivityState(ScreenState.COM0209);
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		case PEND_COM0210:
			switch (contractState)
			{
			case PRE_CONTRACT_NOT_AUTHORIZED:
			case PRE_CONTRACT_AUTHORIZING:
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		case COM0210:
			switch (contractState)
			{
			// Screen 10 is showing and no confirm request is outstanding, so one is sent at once
			// as a non-button request.
			case PRE_CONTRACT_AUTHORIZING:
				retryConfirmAuth();
				break;
			case AUTHORIZED:
				break;
			case CONTRACTED:
				// The contract completed while the activity was away, so the sequence jumps
				// straight to the final screen.
				showScreen16();
				setActivityState(ScreenState.COM0216);
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		case PEND_COM0215:
			switch (contractState)
			{
			case PRE_CONTRACT_AUTHORIZING:
			case AUTHORIZED:
				break;
			case CONTRACTED:
				showScreen16();
				setActivityState(ScreenState.COM0216);
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		case PEND_COM0216:
		case COM0215:
			switch (contractState)
			{
			// NONE here means the registration was reset. Preferences are cleared, any new
			// cancellation notice is shown once, and the screen name is written back after the
			// reset so the next resume still finds it.
			case NONE:
				OssUtil.resetSharedPreferences(this);
				if (OssUtil.hasNewCancellation(this))
				{
					OssUtil.setCancellationNoticeFlag(this, false);
					String message = OssUtil.getNoticeMessage(this);
					showErrorMessage(message, ServiceCode.COM0101);
				}

				saveEncryptedString(PREF_FILENAME, PREFKEY_PRE_REG_CUR_SCREEN, screenState.name());
				break;
			case AUTHORIZED:
				// The initial setting succeeded while the activity was in the background, so the
				// deferred timing A request is sent now.
				if (continuationPending)
				{
					setActivityState(ScreenState.PEND_COM0216);
					bindAndSendConfirm();
				}
				break;
			case CONTRACTED:
				showScreen16();
				setActivityState(ScreenState.COM0216);
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		case COM0216:
			switch (contractState)
			{
			case CONTRACTED:
				break;
			default:
				Logger.critical(LOG_TAG, "Invalid ContractState. ActivityState=[" + screenState
						+ "],ContractState=[" + contractState + "]");
				clearSessionAndFinish();
				showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
				break;
			}
			break;
		default:
			Logger.warn(LOG_TAG, "Invalid ActivityState(" + screenState + ").");
			clearSessionAndFinish();
			showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
			break;

		}
	}

	/**
	 * Stops the timer through the base class and resets all settings; unlike resetAfterError it
	 * uses resetSettingAll.
	 */
	private void clearSessionAndFinish()
	{
		bindAndStopTimer();
		OssUtil.resetSettingAll(this);
	}

	/**
	 * Sets COM0215 first, which marks the contract AUTHORIZED. With the param_num_elem_auth_check
	 * extra it hands off to TwoStepVersificationBActivity with the form values and root screen id.
	 * Otherwise it shows the waiting screen and sends the initial setting, which moves the state
	 * to PEND_COM0216.
	 */
	private void proceedAfterAuth()
	{
		boolean isNumElemAuthCheck = getIntent().getBooleanExtra("param_num_elem_auth_check", false);
		setActivityState(ScreenState.COM0215);//カレントアクティビティの設定

		if(isNumElemAuthCheck){
			Intent intent = new Intent(VerifyCustomerInformationActivity.this, TwoStepVersificationBActivity.class);
			intent.putExtra("param", intentParams);
			intent.putExtra("param_root_activity", this.screenId);
			this.startActivity(intent);
		}else{
			showScreen15();
			sendPreRegistration();
		}
	}



	/**
	 * The long list of input-related codes saves the code under pre_reg_input_error_code and
	 * finishes the activity. E0132 and E0134 show their message and stay, and any other code is
	 * ignored. clearRegistrationPrefs removes the saved code after a later success.
	 */
	private void handlePreRegError(SipResponse info)
	{
		String acceptCode = info.getErrorCode().name();
		switch (info.getErrorCode())
		{
		case E0041:
		case E0042:
		case E0043:
		case E0045:
		case E0081:
		case E0082:
		case E0091:
		case E0092:
		case E0093:
		case E0101:
		case E0102:
		case E0111:
		case E0112:
		case E0113:
		case E0124:
		case E0131:
		case E0141:
		case E0142:
		case E0151:
		case E0152:
		case E0161:
		case E0162:
		case E0163:
		case E0164:
		case E0165:
		case E0171:
		case E0172:
		case E0173:
		case E0175:
		case E0181:
		case E0182:
		case E0183:
		case E0211:
		case E0212:
		case E0213:
		case E0221:
		case E0222:
		case E0223:
		case E0231:
		case E0232:
		case E0233:
		case E0234:
		case E0241:
		case E0242:
		case E0243:
		case E0251:
		case E0252:
		case E0253:

		case E0342:
		case E0343:

		case E0491:
		case E0903:
			saveEncryptedString(PREF_FILENAME, "pre_reg_input_error_code", acceptCode);
			finish();
			break;
		case E0132:
		case E0134:
			showErrorResource(info.getErrorCode().getMessageId(), ServiceCode.NONE);
			break;
		default:
			break;

		}
	}

	/**
	 * These button lists feed setRelatedButtons2, RequestTask (so the buttons are disabled while a
	 * request runs) and disableButtonsDelayed in onPause.
	 */
	private List<View> getScreen08Views()
	{
		List<View> viewList = new ArrayList<View>();
		viewList.add(findViewById(R.id.com0208_btn01));
		viewList.add(findViewById(R.id.com0208_btn02));

		return viewList;
	}

	private List<View> getScreen09Views()
	{
		List<View> viewList = new ArrayList<View>(1);
		viewList.add(findViewById(R.id.com0209_btn01));
		return viewList;
	}

	private List<View> getScreen10Views()
	{
		List<View> viewList = new ArrayList<View>(1);
		viewList.add(findViewById(R.id.com0210_btn01));
		return viewList;
	}

	/**
	 * Reads the passcode field, so it must only be called while the screen 09 layout is the
	 * content view; otherwise findViewById returns null.
	 */
	private HashMap<String, String> buildPassCodeParams()
	{
		// AuthTelNoRequesterのパラメータ
		HashMap<String, String> params = new HashMap<String, String>(1);

		// パスコード
		EditText edit01 = (EditText) findViewById(R.id.com0209_etxt01);
		String passCd = edit01.getText().toString();
		params.put("passCd", passCd);

		return params;
	}

	/**
	 * Both values come from preferences written by saveCustomerInfo after a successful
	 * registration reply.
	 */
	private HashMap<String, String> buildAuthParams()
	{
		// ConfirmAuthStateRequesterのパラメータ
		HashMap<String, String> params = new HashMap<String, String>(2);

		// 050-番号
		String telno = OssUtil.getPhoneNumber(this);
		params.put("no050", telno);

		// パスワード
		String password = OssUtil.getStoredPassword(this);
		params.put("pw050", password);

		return params;
	}

	/**
	 * Removes every optServCdN entry counted by optServNm, then rebuilds the list with only the
	 * international-call barring code. For example, optServNm "2" drops optServCd1 and optServCd2,
	 * then gives optServNm "1" with optServCd1 set to the flag's code if barred, or optServNm "0"
	 * if not. optServNm must be present and numeric, or parseInt throws.
	 */
	private void applyOptionalServices(HashMap<String, String> params)
	{
		int serviceNo = Integer.parseInt(params.remove("optServNm"));
		for (int i = 1; i <= serviceNo; i++)
		{
			params.remove("optServCd" + i);
		}

		serviceNo = 0;
		if (internationalCallBarred)
		{
			++serviceNo;
			ServiceFlag flag = ServiceFlag.DISABLE_INTERNATIONAL_CALL;
			int code = flag.getCode();
			params.put("optServCd1", String.valueOf(code));
		}
		params.put("optServNm", String.valueOf(serviceNo));
	}

	private HashMap<String, String> buildPreRegParams()
	{
		HashMap<String, String> params = new HashMap<String, String>(3);

		// 050-番号
		String telno = OssUtil.getPhoneNumber(VerifyCustomerInformationActivity.this);
		params.put("no050", telno);

		// パスワード
		String password = OssUtil.getStoredPassword(VerifyCustomerInformationActivity.this);
		params.put("pw050", password);

		// 即時開始フラグ
		boolean early = OssUtil.isEarlyStart(this);
		// The flag is inverted on the wire: "0" when early start is set, "1" otherwise.
		String earlyStartFlag = early ? "0" : "1";
		params.put("earlyStFlg", earlyStartFlag);

		return params;
	}

	/**
	 * Builds the same action with request code 0 every time, so the PendingIntent made by
	 * cancelConfirmTimer matches the one scheduleConfirmTimer registered.
	 */
	private PendingIntent createConfirmPendingIntent()
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(ConfigKeys.ossSendConfirmKey);
		PendingIntent intent = PendingIntent.getBroadcast(this, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);
		return intent;
	}

	private void scheduleConfirmTimer(int sec)
	{
		PendingIntent intent = createConfirmPendingIntent();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		AlarmSetter alarmSetter = NetworkUtil.createAlarmSetter(am);

		Logger.info(LOG_TAG, "Confirm send timer wake up after " + sec + "[sec].");
		// Uses elapsed time with wakeup, so the alarm fires even if the device is asleep. Seconds
		// become milliseconds in int arithmetic, for example 30 gives 30000.
		alarmSetter.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ sec * 1000, intent);
	}

	/**
	 * Cancelling first leaves at most one confirm alarm pending at a time.
	 */
	private void retryConfirmAfter(int sec)
	{
		cancelConfirmTimer();
		scheduleConfirmTimer(sec);
	}

	/**
	 * Starts the InitSet request with DoSettingListener and then marks PEND_COM0216, which
	 * handleTimingACompleted later requires before it will act.
	 */
	private void sendPreRegistration()
	{
		HashMap<String, String> params = buildPreRegParams();

		setOssSession(new RequestTask(this, new DoSettingListener(), false));
		getOssSession().start(new InitSet(
				VerifyCustomerInformationActivity.this, createHttpClient(), "compatibility", params));

		setActivityState(ScreenState.PEND_COM0216);
	}

	private void cancelConfirmTimer()
	{
		Logger.debug(LOG_TAG, "cancelConfirmStateTimer");
		PendingIntent intent = createConfirmPendingIntent();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(intent);
	}

	private void confirmUserState()
	{
		Logger.debug(LOG_TAG, "confirmUserState");
		bindAndSendConfirm();
	}

	/**
	 * Binds, registers the timing A listener, triggers timing A and unbinds straight away. The
	 * listener stays registered in the service until setActivityState(COM0216) calls
	 * unregisterTimingAListener, and results come back through uiHandler.
	 */
	private void bindAndSendConfirm()
	{
		Logger.debug(LOG_TAG, "addTimingAListenerAndSend");
		bindOssService(new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Logger.debug(LOG_TAG, "onServiceConnected(addTimingAListenerAndSend).");

				IpphoneRemote remote = IpphoneRemote.Stub.asInterface(service);
				try
				{
					remote.addTimingAListener(timingAListener);
					remote.sendTimingA();
				}
				catch (RemoteException e)
				{
					Logger.warn(LOG_TAG, "Failed to addTimingAListenerAndSend. ", e);
				}
				unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Logger.debug(LOG_TAG, "onServiceDisconnected(addTimingAListenerAndSend).");
				unbindService(this);
			}
		});
	}

	/**
	 * Uses the same bind, call and unbind pattern; a RemoteException is only logged.
	 */
	private void unregisterTimingAListener()
	{
		bindOssService(new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Logger.debug(LOG_TAG, "onServiceConnected(removeTimingAListener).");
				IpphoneRemote remote = IpphoneRemote.Stub.asInterface(service);
				try
				{
					remote.removeTimingAListener(timingAListener);
				}
				catch (RemoteException e)
				{
					Logger.warn(LOG_TAG, "Failed to removeTimingAListener. ", e);
				}
				unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Logger.debug(LOG_TAG, "onServiceDisconnected(removeTimingAListener).");
				unbindService(this);
			}
		});
	}

	/**
	 * Without a customer-state map, the error level goes to TimingErrorHandler, and a true result
	 * resets preferences. With a map, the validated result type decides which stored notice
	 * message is shown, and only ID_3_25 with the listed response codes is handled among the
	 * exceptional cases.
	 */
	private synchronized void handleTimingAFailure(IfId ifId, ErrorLevel httpError,
			PublishTicketResponse customerState)
	{
		ScreenState activityState = getActivityState();
		Logger.info(LOG_TAG, "timingAFailed. IfId=[" + ifId + "],HttpError=[" + httpError
				+ "],ActivityState=[" + activityState + "]");

		if (customerState == null)
		{
			Logger.info(LOG_TAG, "AuthTicketInfo or PublishTicketInfo is null.");

			TimingErrorHandler timingErrorHandler = new TimingErrorHandler(this);
			boolean resetOk = timingErrorHandler.submitError(httpError);
			if (resetOk)
			{
				OssUtil.resetSharedPreferences(this);
			}
			return;
		}

		ResultCode responseType = validateOssResponse(customerState);
		Logger.info(LOG_TAG, "timingAFialed: ResponseType=[" + responseType + "],RespCode=["
				+ customerState.getResponseCode() + "],ErrCode=[" + customerState.getErrorCode() + "]");

		switch (responseType)
		{
		case NO_RESP_CD:
		case UNEXPECTED_RESP_CD:
		case CRITICAL_RESP_CD:
			showErrorMessage(OssUtil.getNoticeMessage(this), ServiceCode.COM0601);
			break;

		case NORMAL_RESP_CD:
			showCarrierMessageFromPrefs();
			break;

		case EXCEPTIONAL_RESP_CD:
			switch (ifId)
			{
			case ID_3_25:
				switch (customerState.getResponseCode())
				{
				case E1012:
				case E1013:
					showErrorMessage(OssUtil.getNoticeMessage(this), ServiceCode.COM0601);
					break;
				case E1021:
				case E1022:
				case E1023:
				case E1031:
				case E1032:
				case E1033:
				case E1101:
				case E2000:
					showErrorMessage(OssUtil.getNoticeMessage(this), ServiceCode.COM0601);
					break;
				default:
					Logger.warn(LOG_TAG, "Invalid ResponseCode(" + customerState.getResponseCode() + ").");
					break;
				}
				break;
			default:
				Logger.warn(LOG_TAG, "Invalid IfId(" + ifId + ").");
				break;
			}
			break;
		default:
			Logger.warn(LOG_TAG, "Invalid ResponseType(" + responseType + ").");
			break;
		}
	}

	/**
	 * Acts only in PEND_COM0216, when the initial setting has succeeded and timing A was requested
	 * for it. COM0216 ignores late results, and every other state just logs.
	 */
	public synchronized void handleTimingACompleted(PublishTicketResponse customerState)
	{
		ScreenState activityState = getActivityState();
		Logger.info(LOG_TAG, "timingACompleted. ActivityState=[" + activityState + "],CustomerState=["
				+ customerState.getCancelState() + "]");

		switch (activityState)
		{
		case PEND_COM0216:
			handleUserStateResult(customerState);
			break;
		case COM0216:
			break;
		case PEND_COM0208:
		case COM0208:
		case PEND_COM0209:
		case PEND_COM0210:
		case COM0209:
		case COM0210:
		case PEND_COM0215:
		case COM0215:
			Logger.warn(LOG_TAG, "Illegal state.");
			break;
		}

	}

	/**
	 * Passes false so errors from this request go through TimingErrorHandler rather than the
	 * session's handler.
	 */
	private boolean retryConfirmAuth()
	{
		return requestConfirmAuthorization(false);
	}

	/**
	 * Read-and-clear, like isRestartPending.
	 */
	private boolean consumePausedFlag()
	{
		boolean value = pausedFlag;
		this.pausedFlag = false;
		return value;
	}

	private void setPaused(boolean value)
	{
		this.pausedFlag = value;
	}

	private void showCarrierMessageFromPrefs()
	{
		String message = OssUtil.getNoticeMessage(this);
		showPendingMessage(message);
	}

	/**
	 * Clears the stored notice before showing it, so each notice appears once; a null or empty
	 * message shows nothing.
	 */
	private void showPendingMessage(String message)
	{
		if (message != null && message.length() != 0)
		{
			OssUtil.setNoticeMessage(this, "");
			showMessage(message);
		}
	}

	private void showErrorMessage(String message, ServiceCode from)
	{
		if (message != null && message.length() != 0)
		{
			OssUtil.setNoticeMessage(this, "");
			showError(message, from);
		}
	}

	/**
	 * Builds the customer-details screen from intentParams. Close finishes the activity. Submit
	 * copies the form values, rewrites the optional services, strips name spaces unless the name
	 * order is reversed, starts RegisterApplication with the screen's buttons attached, and marks
	 * PEND_COM0209.
	 */
	private void showScreen08()
	{
		disableBackKey();
		setContentView(R.layout.com0208);
		setTitle(R.string.com0208_label);

		setRelatedButtons2(getScreen08Views());

		// 閉じるボタン
		Button btn01 = (Button) findViewById(R.id.com0208_btn01);
		btn01.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View source)
			{
				finish();
			}
		});

		// Submit
		Button btn02 = (Button) findViewById(R.id.com0208_btn02);
		btn02.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View errorsource)
			{
				VerifyCustomerInformationActivity context = VerifyCustomerInformationActivity.this;

				HashMap<String, String> params = new HashMap<String, String>();
				params.putAll(intentParams);
				applyOptionalServices(params);

				if (!nameOrderReversed)
				{
					normalizeNameFields(params);
				}
				setOssSession(new RequestTask(context, new PreRegistrationListener(),
						getScreen08Views()));

				getOssSession().start(new RegisterApplication(
						context, createHttpClient(), "compatibility", params, nameOrderReversed));

				setActivityState(ScreenState.PEND_COM0209);
			}
		});

		OptServiceInfo info = new OptServiceInfo(this.intentParams);
		EditText number = (EditText) findViewById(R.id.com0208_etxt02);
		number.setText(OssUtil.formatWithHyphens(info.getNo050()));

		String kanaLastName = info.getKanaSei();
		String kanaFistName = info.getKanaMei();
		EditText name01 = (EditText) findViewById(R.id.com0208_etxt03);
		// Called with the given name first: when not reversed this yields "given surname", and
		// when reversed "surname given". The kanji line below is always surname first.
		String kanaName = joinNameParts(kanaFistName, kanaLastName);
		name01.setText(kanaName);

		String lastJapName = info.getKanjSei();
		String firstJapName = info.getKanjMei();
		EditText name02 = (EditText) findViewById(R.id.com0208_etxt04);
		name02.setText(lastJapName + " " + firstJapName);

		EditText telNo = (EditText) findViewById(R.id.com0208_etxt05);
		telNo.setText(OssUtil.formatAreaHyphen(info.getContactNm2()));
		EditText address = (EditText) findViewById(R.id.com0208_etxt06);
		StringBuilder addr = new StringBuilder(info.getAddress());
		String apend = info.getBanchi();
		if (apend != null)
		{
			addr.append(apend);
		}
		apend = info.getTatenm();
		if (apend != null)
		{
			addr.append(apend);
		}
		address.setText(addr.toString());
		telNo = (EditText) findViewById(R.id.com0208_etxt07);
		String toTelNo = info.getNo050();
		telNo.setText(OssUtil.formatWithHyphens(toTelNo));
		EditText custNum = (EditText) findViewById(R.id.com0208_etxt08);
		custNum.setText(info.getMailAd());
		EditText num = (EditText) findViewById(R.id.com0208_etxt09);
		num.setText(info.getPayMeans());
		StringBuilder month = new StringBuilder();
		// Needs a credit expiry of at least six characters. For "123456" the text is "56", label
		// 21, "/", "34", label 22.
		month.append(info.getCreditEx().substring(4));
		month.append(getString(R.string.com0208_txt21));
		month.append("/");
		month.append(info.getCreditEx().substring(2, 4));
		month.append(getString(R.string.com0208_txt22));
		EditText num_2 = (EditText) findViewById(R.id.com0208_etxt10);
		num_2.setText(month);
		// 桁数分の「*」で伏せて表示する
		StringBuilder card = new StringBuilder();
		// Shows one '*' per character, so a 16-digit number appears as 16 asterisks and only the
		// length is revealed.
		String s = info.getCreditNm();
		int length = s.length();
		for (int i = 0; i < length; i++)
		{
			card.append('*');
		}
		EditText num_3 = (EditText) findViewById(R.id.com0208_etxt11);
		num_3.setText(card);

		// Only the international-call entry is acted on. It sets internationalCallBarred for the
		// later submit and makes the otherwise hidden row visible with the allowed or barred
		// label.
		int serviceNo = info.getOptServNm();
		if (serviceNo > 0)
		{
			for (int i = 1; i <= serviceNo; i++)
			{
				String result = null;
				ServiceFlag flag = info.getOptServStatus(i);
				switch (flag)
				{
				case DISABLE_INTERNATIONAL_CALL:
					internationalCallBarred = !info.isInternationalCallAllowed();
					result = getString(internationalCallBarred ? R.string.com0208_txt20
							: R.string.com0208_txt19);
					break;
				default:
					break;
				}

				if (flag == ServiceFlag.DISABLE_INTERNATIONAL_CALL)
				{
					EditText internationalEdittext = (EditText) findViewById(R.id.com0208_etxt12);
					internationalEdittext.setText(result);
					findViewById(R.id.com0208_internationalcall).setVisibility(View.VISIBLE);
				}
			}
		}
		// The number saved here is what getTelNoForDisplay shows on screen 09.
		saveTelNo(info);
	}

	private String joinNameParts(String firstPart, String secondPart)
	{
		String result = nameOrderReversed ? (secondPart + " " + firstPart) : (firstPart + " " + secondPart);
		return result;
	}

	/**
	 * Next stays disabled until the passcode is exactly four characters. Pressing it sends
	 * AuthTelNoRequester with the screen's button attached and marks PEND_COM0210.
	 */
	private void showScreen09()
	{
		enableBackKey();

		setContentView(R.layout.com0209);
		setTitle(R.string.com0209_label);

		setRelatedButtons2(getScreen09Views());

		// 次へ
		nextButton = (Button) findViewById(R.id.com0209_btn01);
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View source)
			{
				VerifyCustomerInformationActivity context = VerifyCustomerInformationActivity.this;
				HashMap<String, String> params = buildPassCodeParams();

				setOssSession(new RequestTask(context,
						new AuthTelNoListener(), getScreen09Views()));

				getOssSession().start(new AuthTelNoRequester(
						context, createHttpClient(), "compatibility", params));

				setActivityState(ScreenState.PEND_COM0210);
			}
		});

		EditText passCdEditText = (EditText) findViewById(R.id.com0209_etxt01);
		passCdEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				nextButton.setEnabled(s.length() == 4);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		// A default of 3 means no trigger was saved. If either the current or the saved trigger is
		// 2, the alternate wording is shown, the number rows are hidden and the saved key is
		// removed so it is used once; otherwise the stored number is displayed.
		int authTrigger = getIntPref(PREF_FILENAME, PREFKEY_AUTH_TELNO_TRIGGER, 3);

		if (this.startTrigger == 2 || authTrigger == 2)
		{
			removePreference(PREF_FILENAME, PREFKEY_AUTH_TELNO_TRIGGER);

			TextView text01View = (TextView) findViewById(R.id.com0209_txt01);
			text01View.setText(R.string.com0209_txt01_2);
			findViewById(R.id.com0209_txt02).setVisibility(View.GONE);
			findViewById(R.id.com0209_txt03).setVisibility(View.GONE);
			findViewById(R.id.com0209_txt04).setVisibility(View.GONE);
			TextView text05View = (TextView) findViewById(R.id.com0209_txt05);
			text05View.setText(R.string.com0209_txt05_2);
		}
		else
		{
			TextView phoneNumberView = (TextView) findViewById(R.id.com0209_txt04);
			String formatted = getTelNoForDisplay();
			phoneNumberView.setText(formatted);
		}
	}

	/**
	 * Always opens screen 10 with the confirm button enabled.
	 */
	private void showScreen10()
	{
		setupScreen10(true);
	}

	private void showScreen15()
	{
		hideKeyboard();
		setContentView(R.layout.com0215);
		setTitle(R.string.com0215_label);

		ImageView imageView = (ImageView) findViewById(R.id.com0215_img01);
		imageView.setImageResource(R.drawable.illust_0215_anime);
		AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
		View v = imageView;
		Runnable r = new AnimationStarter(drawable);
		v.post(r);
	}

	/**
	 * The confirm button disables itself and sends a button-driven request; the reply or failure
	 * handlers enable it again when they return to COM0210.
	 */
	private void setupScreen10(boolean buttonState)
	{
		hideKeyboard();

		setContentView(R.layout.com0210);
		setTitle(R.string.com0210_label);

		setRelatedButtons2(getScreen10Views());

		// 確認
		Button btn01 = (Button) findViewById(R.id.com0210_btn01);
		btn01.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View source)
			{
				Logger.info(LOG_TAG, "Confirm button is pushed.");

				findViewById(R.id.com0210_btn01).setEnabled(false);

				requestConfirmAuthorization(true);
			}
		});
		btn01.setEnabled(buttonState);

		ImageView imageView = (ImageView) findViewById(R.id.com0210_img01);
		imageView.setImageResource(R.drawable.illust_0210_anime);
		AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
		drawable.start();
	}

	/**
	 * Sets content and title only; the caller records COM0216. It also stores the contract state
	 * name in AppSettings and sets the default carrier and plan.
	 */
	private void showScreen16()
	{
		hideKeyboard();
		setContentView(R.layout.com0216);
		setTitle(R.string.com0216_label);
		Button btn01 = (Button) findViewById(R.id.com0216_btn01);
		btn01.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View source)
			{
				OssUtil.startMainActivityWithDialerTab(VerifyCustomerInformationActivity.this);
			}
		});
		AppSettings.setContractState(this, OssUtil.getContractStateName(this));
		setDefaultCarrierAndPlan();
	}

	/**
	 * Persists the new name first. Displayed screens COM0209 to COM0216 also move the contract
	 * state forward and record the screen id. COM0216 further clears continuationPending and
	 * unregisters the timing A listener, while pending states and COM0208 only save the name.
	 */
	private void setActivityState(ScreenState newState)
	{
		ScreenState oldState = getActivityState();
		Logger.info(LOG_TAG, "setActivityState. [" + oldState + "]-->[" + newState + "]");

		saveEncryptedString(PREF_FILENAME, PREFKEY_PRE_REG_CUR_SCREEN, newState.name());

		ServiceCode screenNo = null;
		switch (newState)
		{
		case COM0209:
			OssUtil.updateContractState(this,
					ContractState.PRE_CONTRACT_NOT_AUTHORIZED);

			screenNo = ServiceCode.COM0209;
			break;
		case COM0210:
			OssUtil.updateContractState(this,
					ContractState.PRE_CONTRACT_AUTHORIZING);

			screenNo = ServiceCode.COM0210;
			break;
		case COM0215:
			OssUtil.updateContractState(this,
					ContractState.AUTHORIZED);

			screenNo = ServiceCode.COM0215;
			break;
		case COM0216:
			continuationPending = false;
			unregisterTimingAListener();

			OssUtil.updateContractState(this,
					ContractState.CONTRACTED);

			screenNo = ServiceCode.COM0216;
			break;
		default:
			break;
		}

		if (screenNo != null)
		{
			OssUtil.setScreenId(this, screenNo);
		}
	}

	private void setRequestInFlight(boolean flying)
	{
		this.requestInFlight = flying;
	}

	private boolean isInForeground()
	{
		return inForeground3;
	}

	private boolean isRequestInFlight()
	{
		return requestInFlight;
	}

	/**
	 * Works as a duplicate guard: while the state is PEND_COM0215 a confirm request is in flight,
	 * so nothing is sent and false is returned. Otherwise any alarm is cancelled, AuthStateCheck
	 * is sent with a cookie-aware client, and the state becomes PEND_COM0215.
	 */
	private boolean requestConfirmAuthorization(boolean requestBySelf)
	{
		boolean result = false;

		// The origin is recorded before the guard, so it is overwritten even when no request is
		// sent.
		setConfirmAuthorizing(requestBySelf);

		ScreenState screenState = getActivityState();
		if (screenState != ScreenState.PEND_COM0215)
		{
			cancelConfirmTimer();
			HashMap<String, String> params = buildAuthParams();
			setOssSession(new RequestTask(this, new ConfirmAuthStateListener(), false));
			getOssSession().start(new AuthStateCheck(
					VerifyCustomerInformationActivity.this,
					createHttpClientWithCookies(false), "compatibility", params));
			setActivityState(ScreenState.PEND_COM0215);

			result = true;
		}
		else
		{
			Logger.info(LOG_TAG,
					"Ignore confirm authorization state request because already sent and waiting response now ...");
		}

		return result;
	}

	private void setConfirmAuthorizing(boolean state)
	{
		this.confirmAuthorizing = state;
	}

	private boolean isConfirmAuthorizing()
	{
		return confirmAuthorizing;
	}

	/**
	 * Each of the four name fields must be present, since its current value is passed to
	 * OssUtil.removeSpaces.
	 */
	private void normalizeNameFields(HashMap<String, String> params)
	{
		params.put("kanjSei", OssUtil.removeSpaces(params.get("kanjSei")));
		params.put("kanjMei", OssUtil.removeSpaces(params.get("kanjMei")));
		params.put("kanaSei", OssUtil.removeSpaces(params.get("kanaSei")));
		params.put("kanaMei", OssUtil.removeSpaces(params.get("kanaMei")));
	}

	/**
	 * Called only after a successful registration reply; the password is taken from the submitted
	 * form values rather than the reply.
	 */
	private void saveCustomerInfo(SipResponse customerInfo)
	{
		OssUtil.setPhoneNumber(this, customerInfo.getNo050());

		OssUtil.setCustomerId(this, customerInfo.getDistingId());
		// The password of the form: the authorization check and the initial setting send it.
		OssUtil.setStoredPassword(this, intentParams.get("pw050"));
	}

	private void saveTelNo(OptServiceInfo optServiceInfo)
	{
		String telNo = optServiceInfo.getNo050();
		saveEncryptedString(PREF_FILENAME, "tel_no", telNo);

		OssUtil.setCustomerType(this, optServiceInfo.getCustomerType());
	}

	/**
	 * IN_SERVICE sends the account-changed flag and continues, and OUT_OF_SERVICE continues
	 * without it. CANCELED resets preferences, shows any new cancellation notice and stops, and
	 * other states stop. Continuing clears early start and the suspend flag, applies the
	 * registration settings, then shows the final screen.
	 */
	private void handleUserStateResult(PublishTicketResponse customerState)
	{
		Logger.notice(LOG_TAG, "confirmUserStateCompleted");

		switch (customerState.getCancelState())
		{
		case IN_SERVICE:
			PushCallUtils.sendAccountChangedFlag(this);
			break;
		case OUT_OF_SERVICE:
			break;
		case CANCELED:
			OssUtil.resetSharedPreferences(this);
			if (OssUtil.hasNewCancellation(this))
			{
				OssUtil.setCancellationNoticeFlag(this, false);
				String message = OssUtil.getNoticeMessage(this);
				showErrorMessage(message, ServiceCode.COM0101);
			}
			return;
		default:
			return;
		}

		if (OssUtil.isEarlyStart(this))
		{
			OssUtil.setEarlyStart(this, false);
		}

		boolean suspended = OssUtil.setSuspendFlag(this, false);

		boolean updated = OssUtil.applyRegistrationSettings(this, customerState);
		// When nothing changed and no restart is pending, the IMS service is restarted only if the
		// suspend flag was set before. Otherwise the account data is refreshed through
		// AccountResolver.
		if (!updated && !OssUtil.consumeRestartPending(this))
		{
			Logger.info(LOG_TAG, "Not updated f2gw info.");

			if (suspended)
			{
				Logger.info(LOG_TAG, "Suspend is awaked.");
				OssUtil.restartImsService(this);
			}
		}
		else
		{
			Logger.info(LOG_TAG, "Updated f2gw info.");

			AccountResolver.update(this);
		}

		showScreen16();
		setActivityState(ScreenState.COM0216);
	}

	private synchronized void handleDoSettingResponse(Map<String, Object> map)
	{
		Logger.info(LOG_TAG, "Received DoSettingRequester response.");

		try
		{
			SipAccountInfo info = new SipAccountInfo((HashMap) map);

			ResultCode resultCode = validateOssResponse(info);
			ResponseCode responseCode = info.getResponseCode();

			switch (resultCode)
			{
			case NO_ERR:
				// Binding the service is asynchronous, so the endpoint and account info below are
				// saved before the timing A request goes out. In the background the flag alone
				// carries the work to the next resume.
				continuationPending = true;

				if (isInForeground())
				{
					confirmUserState();
				}
				else
				{
					Logger.info(
							LOG_TAG,
							"onPostSendDoSetting: 050plus application is not active. Processing of a continuation will restart after onResume().");
				}

				String endpoint = info.getLabel();
				OssUtil.setSipEndpoint(this, endpoint);
				OssUtil.applyAccountInfo(this, info);

				break;
			default:
				// Any non-success result resets registration before choosing a message. The listed
				// response codes show the default message formatted with the raw response code,
				// and E2000, E2001, E1102 and E5000 have their own strings.
				resetAfterError();

				switch (resultCode)
				{
				case EXCEPTIONAL_ERR_CD:
					ErrorCode errorCode = info.getErrorCode();
					switch (errorCode)
					{
					case E0291:
					case E0292:
						showErrorResource(errorCode.getMessageId(), ServiceCode.COM0601);
						return;
					default:
						return;
					}

				case EXCEPTIONAL_RESP_CD:
					switch (responseCode)
					{
					case E1012:
					case E1013:
					case E1021:
					case E1022:
					case E1023:
					case E1031:
					case E1032:
					case E1033:
					case E1101:
					case E1034:
					case E1035:
						showError(String.format(getString(R.string.oss_app_err_default_msg), info.getResCode()),
								ServiceCode.COM0601);
						return;
					case E2000:
						showErrorResource(R.string.oss_resp_code_msg_e2000_code, ServiceCode.COM0601);
						return;
					case E2001:
						showErrorResource(R.string.oss_resp_code_msg_e2001_code, ServiceCode.COM0601);
						return;
					case E1102:
						showErrorResource(R.string.oss_resp_code_msg_e1102_code, ServiceCode.COM0601);
						return;
					case E5000:
						showErrorResource(R.string.oss_resp_code_msg_e5000,
								ServiceCode.COM0601);
						return;
					default:
						showErrorResource(responseCode.getMessageId(), ServiceCode.COM0601);
						return;
					}

				default:
					return;
				}
			}

		}
		catch (Throwable e)
		{
			// A reply that cannot be parsed is reported as an APP_ERROR bound for COM0601, then
			// registration is reset.
			BasicOssTask ossHandler = new BasicOssTask(this, ServiceCode.COM0601, true);
			ossHandler.handle(new OssHttpException(ErrorLevel.APP_ERROR, e));
			resetAfterError();

			Logger.error(LOG_TAG, "Exception occurred. ", e);
		}
	}

	/**
	 * Every transport failure of the initial-setting request is treated as fatal and resets
	 * registration.
	 */
	private synchronized void handleDoSettingFailure(OssHttpException error)
	{
		Logger.error(LOG_TAG, "Failed to send DoSettingRequester. ", error);

		BasicOssTask errorHandler = new BasicOssTask(this, ServiceCode.COM0601,
				true);
		errorHandler.handle(error);

		resetAfterError();
	}

	/**
	 * Parses the authorization-state reply. Listed response codes are fatal, while E2000 returns
	 * to screen 10 and schedules a retry. The failure statuses WAIT_AUTH to FAIL_OTHER show a
	 * matching message and go back to passcode entry. REQ_AUTH waits on screen 10 with a retry,
	 * AUTH_ERROR resets, and AUTHORIZED moves on.
	 */
	private synchronized void handleConfirmAuthResponse(Map<String, Object> map)
	{
		Logger.info(LOG_TAG, "Received ConfirmAuthStateRequester response.");

		try
		{
			StatusValidator info = new StatusValidator((HashMap) map);

			ResultCode resultCode = validateOssResponse(info);
			ResponseCode responseCode = info.getResponseCode();

			switch (resultCode)
			{
			case EXCEPTIONAL_RESP_CD:
				switch (responseCode)
				{
				case E1012:
				case E1013:
				case E1021:
				case E1022:
				case E1023:
				case E1031:
				case E1032:
				case E1033:
				case E1101:
					resetAfterError();
					showError(String.format(getString(R.string.oss_app_err_default_msg), info.getResCode()),
							ServiceCode.COM0601);
					return;
				case E2000:
					if (!isRequestInFlight())
					{
						showMessageResource(R.string.oss_resp_code_msg_e2000_code);
					}
					setActivityState(ScreenState.COM0210);
					// This assumes screen 10 is still the content view, which holds while the
					// state is moving from PEND_COM0215 back to COM0210.
					findViewById(R.id.com0210_btn01).setEnabled(true);
					retryConfirmAfter(OssUtil.getConfirmStateTimer(this));
					return;
				default:
					resetAfterError();
					return;
				}
			case NO_ERR:
				{
					StatusValidator.AuthStatus status = info.getStatus();
					switch (status)
					{
					case WAIT_AUTH:
						showMessageResource(R.string.oss_auth_by_call_failed_09);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case REQ_AUTH_TIMEOUT:
						showMessageResource(R.string.oss_auth_by_call_failed_03);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case FAIL_AUTH:
						showMessageResource(R.string.oss_auth_by_call_failed_05);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case FAIL_NO_INPUT_PB:
						showMessageResource(R.string.oss_auth_by_call_failed_06);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case FAIL_BUSY:
						showMessageResource(R.string.oss_auth_by_call_failed_07);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case FAIL_MISSED:
						showMessageResource(R.string.oss_auth_by_call_failed_08);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case FAIL_OTHER:
						showMessageResource(R.string.oss_auth_by_call_failed_09);
						showScreen09();
						setActivityState(ScreenState.COM0209);
						return;
					case REQ_AUTH:
						showMessageResource(R.string.oss_auth_by_call_failed);
						setActivityState(ScreenState.COM0210);
						findViewById(R.id.com0210_btn01).setEnabled(true);
						retryConfirmAfter(OssUtil.getConfirmStateTimer(this));
						return;

					case AUTH_ERROR:
						resetAfterError();

						// A register launch (trigger 1) returns to COM0201, and any other trigger
						// to COM0601.
						ServiceCode serviceCode = (startTrigger == 1) ? ServiceCode.COM0201
								: ServiceCode.COM0601;

						showErrorResource(R.string.oss_auth_by_call_failed_04, serviceCode);
						return;
					case AUTHORIZED:
						DialogHelper.dismiss(this, 1);

						// In the background the state is set back to COM0210 with the button
						// enabled, so the user can confirm again after returning.
						if (!isInForeground())
						{
							Logger.info(
									LOG_TAG,
									"050plus application is not active. Processing of a continuation will restart after onResume().");

							setActivityState(ScreenState.COM0210);
							findViewById(R.id.com0210_btn01).setEnabled(true);
							return;
						}

						proceedAfterAuth();
						return;

					default:
						break;
					}

					// An unlisted status does nothing, and the state stays PEND_COM0215.
					break;
				}
			case CRITICAL_RESP_CD:
				resetAfterError();
				return;
			default:
				resetAfterError();
				return;
			}
		}
		catch (Throwable e)
		{
			Logger.error(LOG_TAG, "Exception occurred. ", e);
			// The handler's true result means the error is fatal; otherwise the user is returned
			// to screen 10 to try again.
			if (createRequestHandler().handle(new OssHttpException(ErrorLevel.APP_ERROR, e)))
			{
				resetAfterError();
			}
			else
			{
				setActivityState(ScreenState.COM0210);
				findViewById(R.id.com0210_btn01).setEnabled(true);
			}
		}
	}

	private synchronized void handleConfirmAuthFailure(OssHttpException error)
	{
		Logger.error(LOG_TAG, "Failed to send ConfirmAuthStateRequester. ", error);

		// A button-driven request routes errors through the session's handler; timer and automatic
		// retries go through TimingErrorHandler. A true result means the error is fatal, so
		// registration is reset. Otherwise the user can confirm again and a retry is scheduled.
		if ((isConfirmAuthorizing() ? createRequestHandler() : new TimingErrorHandler(this)).handle(error))
		{
			resetAfterError();
			return;
		}

		// 確認ボタン押下時のエラー処理
		setActivityState(ScreenState.COM0210);
		findViewById(R.id.com0210_btn01).setEnabled(true);

		// タイマー起動
		retryConfirmAfter(OssUtil.getConfirmStateTimer(this));
	}

	/**
	 * On success it shows screen 10 and waits for the configured timer before the first automatic
	 * confirm. E0271 to E0273 mark the passcode field and return to COM0209. E0902 moves on and
	 * confirms at once, and the normal result types only return to COM0209.
	 */
	private synchronized void handleAuthTelNoResponse(Map<String, Object> map)
	{
		Logger.info(LOG_TAG, "Received AuthTelNoRequester response.");

		try
		{
			PasswordAuthResponse info = new PasswordAuthResponse((HashMap) map);

			ResultCode resultCode = validateOssResponse(info);
			if (resultCode != ResultCode.NO_ERR)
			{
				switch (resultCode)
				{
				case EXCEPTIONAL_ERR_CD:
					ErrorCode errorCode = info.getErrorCode();
					switch (errorCode)
					{
					case E0271:
					case E0272:
					case E0273:
						FieldErrorDisplay errorDisplay = new FieldErrorDisplay(this);
						errorDisplay.showError(
										errorDisplay.new ValidationError(
												R.id.com0209_tview07, getString(errorCode.getMessageId())),
										R.id.com0209_root, R.id.com0209_mtxt01);

						setActivityState(ScreenState.COM0209);
						return;
					case E0902:
						showScreen10();
						setActivityState(ScreenState.COM0210);

						retryConfirmAuth();
						return;
					default:
						return;
					}

				case EXCEPTIONAL_RESP_CD:
					Logger.warn(LOG_TAG, "Invalid ResponseType. "
							+ "ResponseType=[" + resultCode + "]");
					return;

				case NORMAL_RESP_CD:
				case NORMAL_ERR_CD:
					setActivityState(ScreenState.COM0209);
					return;

				default:
					resetAfterError();
					return;
				}
			}

			showScreen10();
			setActivityState(ScreenState.COM0210);

			retryConfirmAfter(OssUtil.getConfirmStateTimer(this));
		}
		catch (Throwable e)
		{
			if (createRequestHandler().handle(new OssHttpException(ErrorLevel.APP_ERROR, e)))
			{
				resetAfterError();
			}
			Logger.error(LOG_TAG, "Exception occurred. ", e);
		}
	}

	/**
	 * A non-fatal NO_RESP means the passcode may have reached the server, so the flow moves to
	 * screen 10 and confirms at once. Other non-fatal errors leave the state at PEND_COM0210.
	 */
	private synchronized void handleAuthTelNoFailure(OssHttpException error)
	{
		Logger.error(LOG_TAG, "Failed to send AuthTelNoRequester. ", error);

		if (createRequestHandler().handle(error))
		{
			resetAfterError();
			return;
		}

		if (error.getReason() == ErrorLevel.NO_RESP)
		{
			showScreen10();
			setActivityState(ScreenState.COM0210);

			retryConfirmAuth();
		}
	}

	/**
	 * Stops the timer through the base class and resets registration data with
	 * resetRegistrationAll.
	 */
	private void resetAfterError()
	{
		bindAndStopTimer();
		OssUtil.resetRegistrationAll(this);
	}

	/**
	 * The count is read before its key is removed; a missing count gives "0", and a non-numeric
	 * value makes parseInt throw.
	 */
	private void clearRegistrationPrefs()
	{
		String preferenceName;

		preferenceName = PREF_FILENAME;

		String PREFKEY_OPT_SEVICE_CD = "optional_service_cd";
		String PREFKEY_NO_OF_OPT_SEVICE = "num_of_optional_service";
		String PREFKEY_TEL_NO_PATTERN = "tel_no_pattern";
		String PREFKEY_PLAN_CD = "plan_cd";
		String PREFKEY_CUSTOMER_TYPE = "customer_type";

		removePreference(preferenceName, PREFKEY_CUSTOMER_TYPE);
		removePreference(preferenceName, PREFKEY_PLAN_CD);

		int noOfOptionalService = Integer.parseInt(getStringPref(preferenceName,
				PREFKEY_NO_OF_OPT_SEVICE, "0"));
		for (int i = 1; i <= noOfOptionalService; i++)
		{
			removePreference(preferenceName, PREFKEY_OPT_SEVICE_CD);
		}
		removePreference(preferenceName, PREFKEY_NO_OF_OPT_SEVICE);
		removePreference(preferenceName, PREFKEY_TEL_NO_PATTERN);
		removePreference(preferenceName, "pre_reg_input_error_code");
	}

	/**
	 * Called before setContentView, while the focused view of the old layout still has its window
	 * token.
	 */
	private void hideKeyboard()
	{
		View thisfocus = this.getCurrentFocus();
		if (thisfocus != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(thisfocus.getWindowToken(), 0);
		}
	}

	/**
	 * The carrier is always updated, but the plan is updated only when a default plan was found.
	 */
	private void setDefaultCarrierAndPlan()
	{
		// デフォルトキャリアの取得
		String carrierId = getDefaultCarrierId();

		// デフォルトプランの取得
		String planCd = getDefaultPlanCd(carrierId);

		if (Logger.isDebugEnabled())
		{
			Logger.debug(LOG_TAG, "setDefaultCarrierAndPlan, "
					+ "carrier=[" + carrierId + "], plan=[" + planCd + "]");
		}

		OssUtil.updateCarrier(this, carrierId);
		if (planCd != null)
		{
			OssUtil.updatePlan(this, planCd);
		}
	}

	/**
	 * When the resolver returns no channel id, the fallback is a resource value passed through
	 * SettingsDatabase.decodeValue.
	 */
	private String getDefaultCarrierId()
	{
		String carrierId = carrierInfo.getChannelId(this);

		// デフォルトキャリアが取得できない場合には、OTOKUを設定
		if (carrierId == null)
		{
			carrierId = SettingsDatabase.decodeValue(getString(R.string.defval_otoku_carrier_id));
		}

		return carrierId;
	}

	/**
	 * Uses the first column of the first row as the plan code; a null or empty list, or an empty
	 * row, gives null. Each row must be a String[], or the cast throws.
	 */
	private String getDefaultPlanCd(String carrierId)
	{
		String planCd = null;

		ArrayList planList = carrierInfo.queryContacts(this, carrierId);

		// デフォルトプランの取得
		if (planList != null && !planList.isEmpty())
		{
			String[] plan = (String[]) planList.get(0);
			if (plan != null && plan.length > 0)
			{
				planCd = plan[0];
			}
		}

		return planCd;
	}

	/**
	 * Returns "" when no number was saved by saveTelNo, and the hyphenated form otherwise.
	 */
	private String getTelNoForDisplay()
	{
		String telNo = getStringPref(PREF_FILENAME, "tel_no", "");
		if(telNo.length() != 0)
		{
			return OssUtil.formatWithHyphens(telNo);
		}
		return "";
	}

	private String triggerName(int trigger)
	{
		switch (trigger)
		{
		case 1:
			return TRIGGER_REGISTER;
		case 2:
			return TRIGGER_RE_SETTING;
		case 3:
			return TRIGGER_PROCESS_RESTART;
		default:
			return "unknown";
		}
	}
}
