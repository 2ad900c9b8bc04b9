/*
 * Runs the periodic confirmation of this account's contract state against a server and keeps local
 * contract, registration and notice settings in step with the reply. doTask takes a wake lock,
 * stores the listener and posts a PublishTicketRequester through a TimingATask on the given
 * looper. The task's callback lands in onPostSendConfirmUserState or onFailedConfirmUserState,
 * which pick a handler, notify the listener and then release the lock. A four-value state guards
 * against overlapping requests. Retries and the next confirmation are AlarmManager wakeups that
 * start IpphoneService with the send-timing action, and terminate makes every later callback a
 * no-op.
 */
package com.garrebex.voip.android.com050plus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BaseComApplication;

import com.garrebex.voip.android.client.push.call.PushCallUtils;

import account.AccountResolver;
import app.auth.PublishTicketResponse;
import app.auth.PublishTicketResponse.CancelState;
import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ResponseCode;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.form.PublishTicketRequester;
import app.oss.OssHttpException;
import app.oss.OssHttpException.IfId;
import app.update.UpdateService;
import app.util.AlarmSetter;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.WakeLockManager;
import app.prefs.AppSettings;
import app.jaltatix.ConfigKeys;
import oss.OssUtil;
import pcall.network.BaseRequest;
import pcall.network.BaseRequest.ErrorLevel;
import pcall.network.PlainHttpClientFactory;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class OssController implements ConfigKeys, IpphoneServiceContract {
	/**
	 * sendConfirmRequest sets WAITING_RESP, scheduleRetry sets WAITING_RETRY or STABLE, and notify
	 * and error paths set STABLE. Only terminate sets TERMINATED, and no shown path leaves it,
	 * because doTask refuses to start from it and both callbacks return before touching state.
	 */
	private static enum OssState {
		STABLE,
		WAITING_RESP,
		WAITING_RETRY,
		TERMINATED
	}

	private Context context;
	private Looper looper;
	private OssState state;
	private WakeLockManager storage;
	private TimingATask timingTask;
	private OssListener listener;
	/**
	 * Counts consecutive short-interval retries; addRetryCounter caps it at three and resets it to
	 * zero on the fourth call.
	 */
	private int retryCount = 0;

	/**
	 * Holds the request so the response handlers can read its start and end times for the
	 * clock-offset calculation.
	 */
	private class OssTaskCallback implements TimingATask.TaskCallback {
		private BaseRequest request;

		public OssTaskCallback(BaseRequest request) {
			this.request = request;
		}

		@Override
		public void onResponse(Map<String, Object> values) {
			OssController.this.onPostSendConfirmUserState(values, request);
		}

		@Override
		public void onError(OssHttpException e) {
			OssController.this.onFailedConfirmUserState(e);
		}
	}

	public OssController(Context context, Looper looper) {
		this.context = context;
		this.looper = looper;
		this.state = OssState.STABLE;

		this.storage = WakeLockManager.getInstance(context);
	}

	/**
	 * With no contract, the error is dropped and no wakeup is set. When authorized, UpdateService
	 * decides whether its own handling replaces a retry; if so the counter is reset and no wakeup
	 * is scheduled. In every other case the next attempt comes from scheduleRetry.
	 */
	private synchronized void onFailedConfirmUserState(OssHttpException e) {
		if (isTerminated()) {
			Logger.infoWithCause("OssController", "Ignore onFailedConfirmUserState because OssController is terminated.", e);
			return;
		}

		try {
			e.setIfId(IfId.ID_3_25);
			Logger.warnWithCause("OssController", "onFailedConfirmUserState. ", e);

			ContractState contractState = OssUtil.getContractState(context);

			if (contractState == ContractState.NONE) {
				Logger.info("OssController", "Ignore onFailedConfirmUserState because ContractState is " + contractState + ".");
				resetRetryCounter();
				updateState(OssState.STABLE);
				return;
			}

			if (isAuthorized()) {
				boolean shouldRetry = new UpdateService(context).handle(e);
				notifyFailure(e, null);

				if (shouldRetry) {
					resetRetryCounter();
					return;
				}
			}

			scheduleRetry();
		} finally {
			// Runs on every path past the terminated check, balancing the acquire in doTask and
			// ending the listener's call sequence.
			getStorage().release("OssController", 0);
			notifyFinished();
		}
	}

	/**
	 * The customer-verification case is checked before the authorized case, so an authorized
	 * account that still needs verification goes to handlePw3or5Response.
	 */
	private synchronized void onPostSendConfirmUserState(Map<String, Object> values, BaseRequest request) {
		if (isTerminated()) {
			Logger.info("OssController", "Ignore onPostSendConfirmUserState because OssController is terminated.");
			return;
		}

		try {
			ContractState contractState = OssUtil.getContractState(context);

			if (contractState == ContractState.NONE) {
				Logger.info("OssController", "Ignore onPostSendConfirmUserState because ContractState is " + contractState + ".");
				resetRetryCounter();
				updateState(OssState.STABLE);
				return;
			}

			Logger.info("OssController", "Received PublishTicketRequester response. State=[" + getState() + "]");
			// The cast needs the callback map to be a HashMap at runtime; any other Map type
			// throws ClassCastException here.
			PublishTicketResponse response = new PublishTicketResponse((HashMap<String, Object>)values);
			ResultCode type = response.resolveResult();

			if (OssUtil.needsCustomerVerification(context)) {
				handlePw3or5Response(type, response);
			} else if (isAuthorized()) {
				handleAuthResponse(type, response, request);
			} else {
				handleOtherResponse(type, response, request);
			}
		} finally {
			getStorage().release("OssController", 0);
			notifyFinished();
		}
	}

	private void notifyStart() {
		listener.onStart();
	}

	private void resetRetryCounter() {
		Logger.debug("OssController", "resetRetryCounter");
		retryCount = 0;
	}

	/**
	 * Ends the confirmation cycle rather than retrying: the contract becomes NONE and the alarm is
	 * cancelled, so no wakeup remains until doTask is called again. Callers that set their own
	 * notice message must do so after this call, because it writes the 9800 message first.
	 */
	private void handleOtherError(PublishTicketResponse response) {
		resetRetryCounter();
		cancelTimingATimer3();

		OssUtil.setOssConnected(context, false);
		saveResponseInfo(response);

		OssUtil.updateContractState(context, ContractState.NONE);
		OssUtil.setNoticeMessageFromResource(context, R.string.oss_app_err_other_9800);

		updateState(OssState.STABLE);
	}

	/**
	 * Same ending as handleOtherError, but it resets the database and registration instead of only
	 * marking the connection down.
	 */
	private void handleCanceled(PublishTicketResponse response) {
		resetRetryCounter();
		cancelTimingATimer3();
		OssUtil.resetDatabaseAndRegistration(context, false);
		saveResponseInfo(response);
		OssUtil.updateContractState(context, ContractState.NONE);
		OssUtil.setNoticeMessageFromResource(context, R.string.oss_app_err_other_9800);
		updateState(OssState.STABLE);
	}

	/**
	 * Null or empty codes are stored as null. A response code name that matches no enum constant
	 * is stored as null. An error code name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private void saveResponseInfo(PublishTicketResponse response) {
		OssUtil.setCancelState(context, response.getCancelState());

		String responseName = response.getResCode();
		ResponseCode responseCode = null;
		if (responseName != null && responseName.length() != 0) {
			try {
				responseCode = ResponseCode.valueOf(responseName);
			} catch (IllegalArgumentException e) {
				responseCode = null;
			}
		}
		OssUtil.setLastResponseCode(context, responseCode);
		String errName = response.getErrCd();
		ErrorCode errCode = errName != null && errName.length() != 0
							? ErrorCode.valueOf(errName) : null;
		OssUtil.setLastErrorCode(context, errCode);
	}

	private synchronized void updateState(OssState newState) {
		Logger.info("OssController", "State is updated. [" + this.state + "]-->[" + newState + "]");
		this.state = newState;
	}

	/**
	 * Example: calls one to three return true with the counter at 1, 2 and 3; the fourth call
	 * resets it to 0 and returns false, so the cycle starts again.
	 */
	private boolean addRetryCounter() {
		retryCount++;
		Logger.debug("OssController", "addRetryCounter: counter=[" + retryCount + "]");

		if (retryCount <= 3) {
			return true;
		}

		resetRetryCounter();
		return false;
	}

	/**
	 * Tells other components, by broadcast, that the contract was found cancelled.
	 */
	private void broadcastAction() {
		Intent intent = new Intent();
		intent.setAction(ossCancellationKey);
		context.sendBroadcast(intent);
	}

	/**
	 * Example: start 1000 ms and end 1400 ms give a midpoint of 1200; a server time of 5000
	 * becomes 5500, so the delta is 4300.
	 */
	private long calcDeltaTime(Calendar startTime, Calendar endTime, Calendar serverTime) {
		// Server time plus 500 ms, measured against the midpoint of the request.
		long start = startTime.getTimeInMillis();
		long end = endTime.getTimeInMillis();
		// add changes the caller's Calendar in place, so the response's access time object is left
		// shifted by 500 ms.
		serverTime.add(Calendar.MILLISECOND, 500);
		return serverTime.getTimeInMillis() - (start + (end - start) / 2L);
	}

	/**
	 * Builds a PendingIntent matching the wakeup one (same action, component and request code 0),
	 * which is what AlarmManager.cancel needs to find the alarm.
	 */
	protected static void cancelTimingATimer2(Context context) {
		Logger.debug("OssController", "cancelTimingATimer(Context).");
		PendingIntent pendingIntent = createWakeupIntent(context);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * A new TimingATask is made per request, so terminate cancels the one in flight. Request
	 * parameters come from the stored number and password.
	 */
	private void sendConfirmRequest() {
		PublishTicketRequester request = new PublishTicketRequester(context,
				createHttpClient(), "compatibility", buildParams());
		timingTask = new TimingATask(looper, new OssTaskCallback(request));
		timingTask.sendRequest(request);
		updateState(OssState.WAITING_RESP);
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("no050", OssUtil.getPhoneNumber(context));
		params.put("pw050", OssUtil.getStoredPassword(context));
		return params;
	}

	private HttpClient createHttpClient() {
		List<String> aliasNames = BaseComApplication.getHttpConfig(context);
		return new PlainHttpClientFactory(aliasNames).createClient();
	}

	private PendingIntent getWakeupIntent() {
		return createWakeupIntent(context);
	}

	/**
	 * Shared by scheduling, cancelling and the existence check so all three match the same
	 * PendingIntent. FLAG_UPDATE_CURRENT reuses an existing match instead of creating a second
	 * one.
	 */
	protected static PendingIntent createWakeupIntent(Context context) {
		Intent intent = new Intent();
		intent.setAction(ossSendTimingKey);
		intent.setClass(context, IpphoneService.class);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Handles replies only while WAITING_RESP. Response-code failures end the cycle through
	 * handleOtherError, while error-code failures notify the listener and retry. On success the
	 * time delta is saved, the customer state is applied and the next confirmation is scheduled.
	 */
	private void handleAuthResponse(ResultCode type, PublishTicketResponse response, BaseRequest request) {
		switch (getState()) {
		case WAITING_RESP:
			ContractState contractState = OssUtil.getContractState(context);

			switch (type) {
			case NO_ERR:
				if (!response.validate()) {
					// The notice message is set after handleOtherError so it replaces the generic
					// message that call writes.
					handleOtherError(response);
					String msg = context.getString(R.string.oss_app_err_bad_response_9710);
					OssUtil.setNoticeMessage(context, msg);
					notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, msg), response.getData());
					return;
				}

				break;

			case CRITICAL_RESP_CD:
				handleOtherError(response);
				// The notice text comes from the message resource tied to the response code.
				String msg = context.getString(response.getResponseCode().getMessageId());
				OssUtil.setNoticeMessage(context, msg);
				notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, msg), response.getData());
				return;

			case EXCEPTIONAL_RESP_CD:
				handleOtherError(response);
				String resultMsg;

				if (response.getResponseCode() == ResponseCode.E2000) {
					resultMsg = context.getString(R.string.oss_resp_code_msg_e2000_0215);
				} else {
					resultMsg = String.format(context.getString(R.string.oss_app_err_default_msg), response.getResCode());
				}

				OssUtil.setNoticeMessage(context, resultMsg);
				notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, resultMsg), response.getData());
				return;

			case UNEXPECTED_RESP_CD:
				handleOtherError(response);
				String otherMsg = String.format(context.getString(R.string.oss_app_err_unexpected_code), response.getResCode());
				OssUtil.setNoticeMessage(context, otherMsg);
				notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, otherMsg), response.getData());
				return;

			case NO_RESP_CD:
				handleOtherError(response);
				String noCodeMsg = context.getString(R.string.oss_app_err_no_code);
				OssUtil.setNoticeMessage(context, noCodeMsg);
				notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, noCodeMsg), response.getData());
				return;

			case NORMAL_RESP_CD: // no break.
			case NORMAL_ERR_CD: // no break.
			case CRITICAL_ERR_CD: // no break.
			case EXCEPTIONAL_ERR_CD:
				String codeMsg = String.format(context.getString(R.string.oss_app_err_default_msg), response.getResCode());
				notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, codeMsg), response.getData());
				scheduleRetry();
				return;
			}

			// A reply whose access time cannot be parsed is treated like a response-code failure:
			// the cycle ends with a critical error.
			try {
				OssUtil.updateTimeDelta(context, calcDeltaTime(request.getStartTime(), request.getEndTime(), response.getAccessDateTime()));
			} catch (ParseException e) {
				Logger.errorWithCause("OssController", "Failed to calc delta time. Invalid oss time. ", e);
				handleOtherError(response);
				OssHttpException exception = new OssHttpException(ErrorLevel.CRITICAL_ERROR, "Failed to calc delta time. Invalid oss time.", e);
				exception.setIfId(IfId.ID_3_25);
				notifyFailure(exception, response.getData());
				return;
			}

			CancelState customerState = response.getCancelState();
			Logger.debug("OssController", "doConfirmUserStateRespInAuth. ContractState=[" + contractState + "], CustomerState=[" + customerState + "]");

			boolean shouldNoticeAccountSettingChange = false;

			// OUT_OF_SERVICE only marks a restart as pending and then continues as contracted.
			// States not listed here, including INVALID, notify failure and retry.
			switch (customerState) {
			case IN_SERVICE:
				break;

			case OUT_OF_SERVICE:
				OssUtil.setRestartPending(context, true);
				break;

			// Cancellation is reported as success. The 0215 notice is set after handleCanceled so
			// it replaces that call's generic message, and no wakeup is scheduled.
			case CANCELED:
				AppSettings.setContractCancelled(context);
				PushCallUtils.sendCancelContract(context);
				handleCanceled(response);
				OssUtil.setNoticeMessageFromResource(context, R.string.oss_app_err_ope_cancel_0215);
				OssUtil.setCancellationNoticeFlag(context, true);
				notifySuccess(response.getData());
				return;

			default:
				Logger.error("OssController", "Invalid CustomerState. State=[" + customerState + "]");
				notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, "Invalid customer state."), response.getData());
				scheduleRetry();
				return;
			}

			OssUtil.updateContractState(context, ContractState.CONTRACTED);
			OssUtil.setFriendCodeEnabled(context, response.isFrdCdMailIn());
			// The returned flag says whether registration settings changed; it is stored so
			// registration is redone.
			shouldNoticeAccountSettingChange = OssUtil.applyRegistrationSettings(context, response);
			OssUtil.setRegistrationRequired(context, shouldNoticeAccountSettingChange);

			// Sets STABLE, notifies success and schedules the next confirmation at the normal
			// confirm-state interval.
			notifyCompleteAndReschedule(response.getData());
			return;

		default:
			Logger.info("OssController", "doConfirmUserStateRespInAuth: Invalid state. State=[" + getState() + "]");
			handleOtherError(response);
			notifyFailure(new OssHttpException(ErrorLevel.APP_ERROR, "Invalid internal state."), response.getData());
			break;
		}
	}

	/**
	 * Unlike the authorized path, every failure here, including an unparsable access time, retries
	 * instead of ending the cycle. IN_SERVICE upgrades the contract to CONTRACTED unless it is
	 * already AUTHORIZED. The listener is not called from this method.
	 */
	private void handleOtherResponse(ResultCode type, PublishTicketResponse response, BaseRequest request) {
		switch (getState()) {
		case WAITING_RESP:
			if (type != ResultCode.NO_ERR) {
				Logger.info("OssController", "doConfirmUserStateRespInOther: Response code is NOT [N0000]. ResponseType=[" + type + "]");
				scheduleRetry();
				return;
			}

			if (!response.validate()) {
				Logger.info("OssController", "doConfirmUserStateRespInOther: Validation check error. Retry.");
				scheduleRetry();
				return;
			}

			try {
				OssUtil.updateTimeDelta(context, calcDeltaTime(request.getStartTime(), request.getEndTime(), response.getAccessDateTime()));
			} catch (ParseException e) {
				Logger.errorWithCause("OssController", "Failed to calc delta time. Invalid oss time. ", e);
				scheduleRetry();
				return;
			}

			CancelState customerStatus = response.getCancelState();
			Logger.info("OssController", "doConfirmUserStateRespInOther: CustomerState=[" + customerStatus + "]");
			boolean notifyAssociation = false;

			switch (customerStatus) {
			case IN_SERVICE:
				resetRetryCounter();

				// Keeps an AUTHORIZED contract from being downgraded to CONTRACTED.
				if((OssUtil.getContractState(context) != ContractState.AUTHORIZED)){
					OssUtil.updateContractState(context, ContractState.CONTRACTED);
				}

				OssUtil.setFriendCodeEnabled(context, response.isFrdCdMailIn());
				PushCallUtils.storeAccountIfEnabled(context);
				notifyAssociation = OssUtil.applyRegistrationSettings(context, response);
				PushCallUtils.sendAccountChanged(context);
				break;

			case OUT_OF_SERVICE:
				OssUtil.setRestartPending(context, true);
				scheduleRetry();
				return;

			// No listener call and no wakeup follow; the state is left STABLE by handleCanceled
			// and other components learn of the cancellation from the broadcast.
			case CANCELED:
				AppSettings.setContractCancelled(context);
				PushCallUtils.sendCancelContract(context);
				handleCanceled(response);
				OssUtil.setNoticeMessageFromResource(context, R.string.oss_app_err_ope_cancel);
				OssUtil.setCancellationNoticeFlag(context, true);
				broadcastAction();
				return;

			case INVALID:
				scheduleRetry();
				return;
			}

			updateState(OssState.STABLE);
			// The pending-restart flag is consumed even when account resolution is chosen, so in
			// that case the IMS restart is skipped and the flag is cleared.
			boolean pauseNecessary = OssUtil.consumeRestartPending(context);

			if (notifyAssociation) {
				AccountResolver.resolveAccount(context);
			} else if (pauseNecessary) {
				Logger.info("OssController", "Suspend is awaked.");
				OssUtil.restartImsService(context);
			}

			int intervalToWakeup = OssUtil.getConfirmStateTimer(context);
			scheduleWakeup(intervalToWakeup);
			break;

		default:
			Logger.info("OssController", "doConfirmUserStateRespInOther: Invalid state.");
			scheduleRetry();
			break;
		}
	}

	/**
	 * Used while customer verification is needed. No time delta is stored, the listener is not
	 * notified, and every outcome except cancellation ends in scheduleRetry, so the check repeats
	 * at the retry interval, then the normal interval. IN_SERVICE only serves to wake a suspended
	 * service.
	 */
	private void handlePw3or5Response(ResultCode type, PublishTicketResponse response) {
		switch (getState()) {
		case WAITING_RESP:
			if (type != ResultCode.NO_ERR) {
				Logger.info("OssController", "doConfirmUserStateRespInPw3or5: Response code is NOT [N0000]. ResponseType=[" + type + "]");
				scheduleRetry();
				return;
			}

			if (!response.validate()) {
				Logger.info("OssController", "doConfirmUserStateRespInPw3or5: Validation check error. Retry.");
				scheduleRetry();
				return;
			}

			CancelState customerStatus = response.getCancelState();
			Logger.info("OssController", "doConfirmUserStateRespInPw3or5: CustomerState=[" + customerStatus + "]");
			boolean doRelease = false;

			switch (customerStatus) {
			case IN_SERVICE:
				doRelease = true;
				break;

			case OUT_OF_SERVICE:
				OssUtil.setRestartPending(context, true);
				break;

			case CANCELED:
				AppSettings.setContractCancelled(context);
				PushCallUtils.sendCancelContract(context);
				handleCanceled(response);
				OssUtil.setNoticeMessageFromResource(context, R.string.oss_app_err_ope_cancel);
				OssUtil.setCancellationNoticeFlag(context, true);
				broadcastAction();
				return;

			case INVALID:
				break;
			}

			if (doRelease) {
				boolean isNecessary = OssUtil.consumeRestartPending(context);

				if (isNecessary) {
					Logger.info("OssController", "Suspend is awaked.");
					OssUtil.restartImsService(context);
				}
			}

			scheduleRetry();
			break;

		default:
			Logger.info("OssController", "doConfirmUserStateRespInPw3or5: Invalid state.");
			scheduleRetry();
			break;
		}
	}

	/**
	 * Example: the first three calls set wakeups at the HTTP retry interval and state
	 * WAITING_RETRY; the fourth uses the confirm-state timer and STABLE, with the counter back at
	 * zero.
	 */
	private void scheduleRetry() {
		OssState nextState = null;

		if (addRetryCounter()) {
			scheduleWakeup(OssUtil.getHttpRetryInterval(context));
			nextState = OssState.WAITING_RETRY;
		} else {
			scheduleWakeup(OssUtil.getConfirmStateTimer(context));
			nextState = OssState.STABLE;
		}

		updateState(nextState);
	}

	/**
	 * FLAG_NO_CREATE returns null instead of creating one, so this reports whether a matching
	 * wakeup PendingIntent currently exists.
	 */
	protected static boolean isWakeupScheduled(Context context) {
		Intent intent = new Intent();
		intent.setAction(ossSendTimingKey);
		intent.setClass(context, IpphoneService.class);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE) != null ? true : false;
	}

	private synchronized OssState getState() {
		return state;
	}

	private WakeLockManager getStorage() {
		return storage;
	}

	private boolean isAuthorized() {
		ContractState state = OssUtil.getContractState(context);
		Logger.debug("OssController", "ContractState=[" + state + "]");

		switch(state) {
		case AUTHORIZED:
			return true;

		default:
			return false;
		}
	}

	private boolean isTerminated() {
		switch (getState()) {
		case TERMINATED:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Needs doTask to have set the listener. The state is set to STABLE before the listener runs,
	 * so the listener sees the request as finished.
	 */
	private void notifyFailure(OssHttpException ex, HashMap<String, Object> values) {
		ex.setIfId(IfId.ID_3_25);
		updateState(OssState.STABLE);

		listener.onFailure(ex, values);
	}

	private void notifySuccess(HashMap<String, Object> values) {
		updateState(OssState.STABLE);
		listener.onSuccess(values);
	}

	private void notifyCompleteAndReschedule(HashMap<String, Object> values) {
		notifySuccess(values);
		int delay = OssUtil.getConfirmStateTimer(context);
		scheduleWakeup(delay);
	}

	private void notifyFinished() {
		listener.onFinished();
	}

	/**
	 * delay is in seconds and measured on the elapsed-realtime clock, which wakes the device; for
	 * example, 60 sets the alarm at now plus 60000 ms.
	 */
	protected void scheduleWakeup(int delay) {
		PendingIntent pintent = getWakeupIntent();
		AlarmSetter alarmSetter = NetworkUtil.createAlarmSetter((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
		Logger.info("OssController", "TimingA or Retry wake up after " + delay + "[sec].");
		alarmSetter.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay * 1000, pintent);
	}

	/**
	 * The terminated state is set first, so a response arriving later is ignored. In WAITING_RESP
	 * that ignored callback would never release the lock or call onFinished, so this method does
	 * both itself.
	 */
	protected synchronized void terminate() {
		OssState previousState = getState();
		Logger.info("OssController", "terminate: State=[" + previousState + "]");
		updateState(OssState.TERMINATED);

		switch (previousState) {
		case STABLE: // no break.
		case WAITING_RETRY:
			cancelTimingATimer3();
			break;

		case WAITING_RESP:
			if (timingTask != null) {
				timingTask.cancel();
			}

			cancelTimingATimer3();
			getStorage().release("OssController", 0);
			notifyFinished();
			break;

		case TERMINATED:
			break;
		}
	}

	protected void cancelTimingATimer3() {
		Logger.debug("OssController", "cancelTimingATimer().");
		cancelTimingATimer2(context);
	}



	/**
	 * Returns false while a request is in flight or after terminate. From WAITING_RETRY the
	 * pending retry alarm is cancelled and the request is sent at once. The lock taken here is
	 * released by the callback, or by terminate. Each call replaces the stored listener.
	 */
	public synchronized boolean doTask(OssListener listener) {
		Logger.info("OssController", "doTask. State=[" + getState() + "]");

		switch (getState()) {
		case TERMINATED: // no break.
		case WAITING_RESP:
			Logger.info("OssController", "Ignore request to doTask.");
			return false;

		case WAITING_RETRY:
			Logger.info("OssController", "Stop waiting retry and send ConfirmUserState.");
			cancelTimingATimer3();
			break;

		case STABLE:
			break;
		}

		getStorage().acquire("OssController", 0);

		this.listener = listener;
		notifyStart();
		sendConfirmRequest();
		return true;
	}

	/**
	 * Each started task gets onStart, at most one of onSuccess or onFailure, then onFinished, all
	 * on the controller's side of the handler thread.
	 */
	public interface OssListener {
		void onStart();
		void onSuccess(Map<String, Object> values);
		void onFailure(OssHttpException ex, Map<String, Object> values);
		void onFinished();
	}
}
