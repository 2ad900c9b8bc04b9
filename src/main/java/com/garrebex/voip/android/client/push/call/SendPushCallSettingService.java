/*
 * A WorkManager worker that tells the push-call server to turn push-call delivery on or off for a
 * SIP account, choosing what to send from the "push_call_timing" input. enqueue copies Intent
 * extras into work data as unique work, and REPLACE lets a newer request supersede a pending one.
 * doWork holds a static lock and an application-wide sending flag, then picks a branch per
 * SystemEvent. Each send posts "register" and, unless skipped, waits one second and posts "get"
 * with a fresh PushCallHttpRequest. Failures can set a critical error message that is reported
 * through the application at the end, and completion is always signalled in the finally block.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.altaria.android.ims.call.BaseComApplication;

import account.AccountResolver;
import app.voip.bridge.ImsServiceLauncher;
import app.call.ComUtil;
import app.device.ObjectCache;
import app.events.SystemEvent;
import pcall.network.BaseRequest;
import pcall.network.OssException;
import app.call.resolver.CallServiceResolver;
import app.util.Logger;

import java.util.Map;

public class SendPushCallSettingService extends Worker {

	/**
	 * Static, so every instance in the process runs doWork one at a time.
	 */
	private static Object LOCK = new Object();

	private PushCallHttpRequest httpRequest;
	private Bundle requestBundle;
	/**
	 * These two flags are set only around a single send, and notifyCriticalError reads them to
	 * judge whether a failure is critical.
	 */
	private boolean sendingOldSipInfo;
	private boolean sendingNewSipInfo;
	private String timing;
	private boolean notifyOnEnd = false;
	private String criticalErrorMessage;
	/**
	 * It applies to one send only, because doSendPushCallSetting resets it afterwards.
	 */
	private boolean skipGetRequest = false;
	/**
	 * Objects from ObjectCache slots 2 and 1, cast to the types this worker uses.
	 */
	private CallServiceResolver pushStatus = (CallServiceResolver) ObjectCache.get(2);
	private ImsServiceLauncher settingStore = (ImsServiceLauncher) ObjectCache.get(1);

	public SendPushCallSettingService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	/**
	 * Only String and Boolean values are copied and others are dropped. Null data gives an empty
	 * bundle.
	 */
	private static Bundle toBundle(Data data) {
		Bundle result = new Bundle();
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.getKeyValueMap().entrySet()) {
				if (entry.getValue() instanceof String) {
					result.putString(entry.getKey(), (String) entry.getValue());
				} else if (entry.getValue() instanceof Boolean) {
					result.putBoolean(entry.getKey(), (Boolean) entry.getValue());
				}
			}
		}
		return result;
	}

	private boolean sendPushCallSetting(boolean isOn, String sipInfo, String oldIccid, String fqdn) {
		return doSendPushCallSetting(isOn, sipInfo, oldIccid, fqdn, false);
	}

	/**
	 * If register fails, get is skipped and false is returned. Otherwise the result is whatever
	 * get returns, with prepareAppForRetry called first when needsPrepare is true. The request is
	 * released on every path that returns.
	 */
	private boolean doSendPushCallSetting(boolean isOn, String sipInfo, String oldIccid, String fqdn, boolean
			needsPrepare) {
		String status = isOn ? "on" : "off";
		Logger.debug("SendPushCallSettingService", "doSendPushCallSetting: onOff=" + status);
		boolean result;
		httpRequest = new PushCallHttpRequest(getApplicationContext(), requestBundle, status, sipInfo, oldIccid, fqdn);
		result = sendRegisterPushCallSetting(status);
		if (result && !skipGetRequest) {
			if (needsPrepare) {
				prepareAppForRetry();
			}
			try {
				// Wait between the register request and the get request.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.error("SendPushCallSettingService",
						"Failed to sleep 1 secoud between register request and get request.", e);
			}
			result = sendGetPushCallSetting(status);
		}
		skipGetRequest = false;
		httpRequest.release();
		return result;
	}

	/**
	 * Callers pass a failed flag, so true prints "failed" and false prints "success".
	 */
	private String resultText(boolean result) {
		return result ? "failed" : "success";
	}

	/**
	 * A non-null string extra is stored as a String, and any other extra is stored as the result
	 * of Bundle.getBoolean. An int extra therefore arrives as false, because getBoolean returns
	 * its default for a value that is not a boolean.
	 */
	private static Data intentToData(Intent intent) {
		Data.Builder builder = new Data.Builder();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				for (String key : intent.getExtras().keySet()) {
					String value = bundle.getString(key);
					if (value != null) {
						builder.putString(key, value);
					} else {
						builder.putBoolean(key, bundle.getBoolean(key));
					}
				}
			}
		}
		return builder.build();
	}

	/**
	 * A failure while sending old SIP info is never critical. Otherwise it is critical if the
	 * exception is a PushCallException flagged critical, or if new SIP info is being sent. A
	 * critical failure overwrites the message and turns notifyOnEnd on, and this method never
	 * turns it off.
	 */
	private void notifyCriticalError(OssException e) {
		Logger.debug("SendPushCallSettingService", "notifyCriticalError e: " + e);
		boolean critical = false;
		if (sendingOldSipInfo) {
			critical = false;
		} else {
			if (e instanceof PushCallException) {
				critical = ((PushCallException) e).critical;
			}
			critical = critical || sendingNewSipInfo;
		}
		if (critical) {
			criticalErrorMessage = PushCallUtils.getErrorMessage(getApplicationContext(), e);
			notifyOnEnd = true;
		}
	}

	/**
	 * Casts the application context to BaseComApplication, so the worker must run in that
	 * application.
	 */
	private void prepareAppForRetry() {
		BaseComApplication app = (BaseComApplication) this.getApplicationContext();
		app.preparePushCallSetting();
	}

	public static void enqueue(Context context, Intent intent) {
		WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
		OneTimeWorkRequest workRequest =
				new OneTimeWorkRequest.Builder(SendPushCallSettingService.class).setInputData(intentToData(intent))
						.addTag("SendPushCallSettingService").build();
		// The fixed unique name means at most one such request is pending, and the newest replaces
		// any older one.
		workManager.enqueueUniqueWork("SendPushCallSettingService", ExistingWorkPolicy.REPLACE, workRequest);
	}

	/**
	 * Called when turning push call on with new SIP info fails. It disables push call locally,
	 * starts the auto-start service and updates the account.
	 */
	private void restoreSettings() {
		PushCallUtils.setPushCallEnabled(getApplicationContext(), false);
		settingStore.startForegroundServiceCompat(getApplicationContext(),
				settingStore.getAutoStartIntent(getApplicationContext()));
		AccountResolver.update(getApplicationContext());
	}

	/**
	 * Returns false on any OssException after logging it and passing it to notifyCriticalError.
	 * Otherwise it returns PushCallUtils' check of the reply against the requested on/off state.
	 */
	private boolean sendGetPushCallSetting(String reqOnOff) {
		Logger.info("SendPushCallSettingService", "sendGetPushCallSetting: " + reqOnOff);
		boolean result = false;
		try {
			PushCallHttpRequest.PushCallResponse response =
					(PushCallHttpRequest.PushCallResponse) httpRequest.sendRequest("get");
			result = PushCallUtils.validateServerResponse(getApplicationContext(), response, reqOnOff, "get");
		} catch (OssException e) {
			BaseRequest.ErrorLevel ret = e.getReason();
			int status = e.getStatusCode();
			String errMsg = PushCallUtils.getErrorMessage(getApplicationContext(), e);
			Logger.warn("SendPushCallSettingService", "Failed to send get push call setting. reason=[" + ret + "] " +
					" HTTP status " + "code=" + "[" + status + "] " + "message: " + errMsg);
			notifyCriticalError(e);
		}
		return result;
	}

	/**
	 * Same handling as sendGetPushCallSetting, but with the "register" method.
	 */
	private boolean sendRegisterPushCallSetting(String reqOnOff) {
		Logger.info("SendPushCallSettingService", "sendRegisterPushCallSetting: " + reqOnOff);
		boolean result = false;
		try {
			PushCallHttpRequest.PushCallResponse response =
					(PushCallHttpRequest.PushCallResponse) httpRequest.sendRequest("register");
			result = PushCallUtils.validateServerResponse(getApplicationContext(), response, reqOnOff, "register");
		} catch (OssException e) {
			BaseRequest.ErrorLevel ret = e.getReason();
			int status = e.getStatusCode();
			String errMsg = PushCallUtils.getErrorMessage(getApplicationContext(), e);
			Logger.warn("SendPushCallSettingService",
					"Failed to send register push call setting. reason=[" + ret + "]  HTTP status code=[" + status + "] " +
							"message: " + errMsg);
			notifyCriticalError(e);
		}
		return result;
	}

	@NonNull
	@Override
	public Result doWork() {
		synchronized (LOCK) {
			// This records whether this run set the sending flag, so an early return does not
			// clear a flag owned by another run.
			boolean sendingSet = false;
			try {
				Data inputData = getInputData();
				timing = inputData.getString("push_call_timing");
				Logger.info("SendPushCallSettingService", "timing: " + timing);

				requestBundle = toBundle(inputData);

				// Reset per run because the worker object's fields hold the previous error
				// otherwise.
				criticalErrorMessage = null;
				boolean pushCallEnabled = PushCallUtils.isPushCallEnabled(getApplicationContext());
				// Another send is in progress, so this run ends as success without sending.
				if (BaseComApplication.isSendingPushCallSetting()) {
					Logger.warn("SendPushCallSettingService", "Abort send push call setting: Now sending.");
					return Result.success();
				}
				if (TextUtils.isEmpty(PushCallUtils.getPushCallServerOrDefault(getApplicationContext()))) {
					Logger.warn("SendPushCallSettingService", "Abort send push call setting: Server addres is null.");
					return Result.success();
				}
				// Cleared in the finally block below once this run has set it.
				BaseComApplication.setSendingPushCallSetting(true);
				sendingSet = true;
				// Starts from the caller's request and may still be switched on by a critical
				// error.
				notifyOnEnd = inputData.getBoolean("push_call_notify_if_end", false);
				if (SystemEvent.ACOUNT_CHANGED.name().equals(timing)) {
					boolean isCleared = inputData.getBoolean("account_changed", false);
					String oldSipId = inputData.getString("last_sipid");
					String oldSipPw = inputData.getString("last_sippw");
					String oldTelNum = inputData.getString("last_telnum");
					String fqdn = inputData.getString("fqdn");
					String currentSipId = ComUtil.getFrameworkStringSetting(getApplicationContext());
					String currentSipPw = ComUtil.getBeagleStringSetting(getApplicationContext());
					String currentTelNum = ComUtil.getCallStringSetting(getApplicationContext());
					String currentFqdn = PushCallUtils.getFcpFqdn(getApplicationContext());
					// A null old value never equals the current one, so a missing stored value
					// counts as a change.
					if (isCleared || !currentTelNum.equals(oldTelNum) || !currentSipId.equals(oldSipId) ||
							!currentSipPw.equals(oldSipPw) || !currentFqdn.equals(fqdn)) {
						Logger.info("SendPushCallSettingService", "Send push call setting on : " +
								SystemEvent.ACOUNT_CHANGED.name() + " : account is changed.");
						boolean failed = false;
						// The old account is turned off only when all four old values are present.
						// Its errors are not critical because sendingOldSipInfo is set.
						if (TextUtils.isEmpty(oldSipId) || TextUtils.isEmpty(oldSipPw) || TextUtils.isEmpty(oldTelNum) ||
								TextUtils.isEmpty(fqdn)) {
							Logger.warn("SendPushCallSettingService", "Abort send push call setting with old SIP-Info off : " +
									SystemEvent.ACOUNT_CHANGED.name() + " reason: account is not completed.");
						} else {
							// Values are joined as id,password,number before encryption.
							String oldSipAccountInfo = oldSipId + "," + oldSipPw + "," + oldTelNum;
							String oldSipEncInfo = PushCallUtils.encrypt(getApplicationContext(), oldSipAccountInfo);
							sendingOldSipInfo = true;
							failed = !sendPushCallSetting(false, oldSipEncInfo, null, fqdn);
							sendingOldSipInfo = false;
							Logger.info("SendPushCallSettingService", "Status of push call setting IF (OFF) with old SIP-Info: " +
									resultText(failed));
						}
						// The new account is turned on only when complete. Failures here are
						// critical, and a failure also disables push call locally through
						// restoreSettings.
						if (TextUtils.isEmpty(currentSipId) || TextUtils.isEmpty(currentSipPw) ||
								TextUtils.isEmpty(currentTelNum) || TextUtils.isEmpty(currentFqdn)) {
							Logger.warn("SendPushCallSettingService",
									"Abort send push call setting with new SIP-Info on : " + SystemEvent.ACOUNT_CHANGED.name() +
											" reason: account is not completed.");
						} else {
							sendingNewSipInfo = true;
							String sipAccountInfo = currentSipId + "," + currentSipPw + "," + currentTelNum;
							String sipEncInfo = PushCallUtils.encrypt(getApplicationContext(), sipAccountInfo);
							failed = !sendPushCallSetting(true, sipEncInfo, null, currentFqdn);
							sendingNewSipInfo = false;

							Logger.info("SendPushCallSettingService", "Status of push call setting IF (ON) with new SIP-Info: " +
									resultText(failed));
							if (failed) {
								restoreSettings();
							}
						}
					} else {
						Logger.debug("SendPushCallSettingService", "Abort to send push call setting on : " +
								SystemEvent.ACOUNT_CHANGED.name() + " : account is not changed.");
					}
				} else if (SystemEvent.CANCEL_CONTRACT_COMPLETE.name().equals(timing)) {
					Logger.debug("SendPushCallSettingService", "now push call enabled: " + pushCallEnabled);
					// OFF is sent with the stored SIP info, uuid and fqdn from the input, which
					// override the request's own fallbacks.
					String oldSipInfo = inputData.getString("sip_info");
					String oldIccid = inputData.getString("uuid");
					String fqdn = inputData.getString("fqdn");
					if (TextUtils.isEmpty(oldSipInfo)) {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty.");
					} else if (TextUtils.isEmpty(oldIccid)) {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: uuid is empty.");
					} else if (TextUtils.isEmpty(fqdn)) {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: fqdn is empty.");
					} else {
						sendPushCallSetting(false, PushCallUtils.encrypt(getApplicationContext(), oldSipInfo),
								oldIccid, fqdn);
					}
				} else if (SystemEvent.ON_BOOT.name().equals(timing) ||
						SystemEvent.APPLICATION_UPDATE.name().equals(timing) ||
						SystemEvent.ON_BOOT_FETCH.name().equals(timing)) {
					// The current enabled state is sent at most once per startup, except that
					// ON_BOOT_FETCH always sends. needsPrepare makes the application prepare
					// between register and get.
					String sipInfo = PushCallUtils.getSipInfo(getApplicationContext());
					if (TextUtils.isEmpty(sipInfo)) {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
					} else if (!BaseComApplication.isPushCallSettingSentOnStartup() ||
							SystemEvent.ON_BOOT_FETCH.name().equals(timing)) {
						doSendPushCallSetting(pushCallEnabled, PushCallUtils.encrypt(getApplicationContext(),
								sipInfo), null, null, true);
						// The startup flag is set whatever the send result was.
						BaseComApplication.setPushCallSettingSentOnStartup(true);
					} else {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: Already sent on startup.");
					}
				} else if (SystemEvent.CALL_ENDED.name().equals(timing)) {
					String sipInfo = PushCallUtils.getSipInfo(getApplicationContext());
					if (!TextUtils.isEmpty(sipInfo)) {
						// A video call skips the get request for this send.
						skipGetRequest = pushStatus.isVideoCall();
						sendPushCallSetting(true, PushCallUtils.encrypt(getApplicationContext(), sipInfo),
								null, null);
					} else {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
					}
				} else if (SystemEvent.REGISTRATION_ID_CHANGED.name().equals(timing) ||
						SystemEvent.ON_DAY_AFTER_BOOT.name().equals(timing)) {
					String sipInfo = PushCallUtils.getSipInfo(getApplicationContext());
					if (TextUtils.isEmpty(sipInfo)) {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
					} else {
						// The current enabled state is resent with the stored uuid and fqdn.
						sendPushCallSetting(pushCallEnabled, PushCallUtils.encrypt(getApplicationContext(),
								sipInfo), null, null);
					}
				} else if (SystemEvent.SIP_ADDRESS_CHANGED.name().equals(timing)) {
					// Sent only while push call is enabled, using the fqdn passed in the input.
					if (pushCallEnabled) {
						String sipInfo = PushCallUtils.getSipInfo(getApplicationContext());
						String fqdn = inputData.getString("fqdn");
						if (TextUtils.isEmpty(sipInfo)) {
							Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
						} else if (TextUtils.isEmpty(fqdn)) {
							Logger.warn("SendPushCallSettingService", "Abort send push call setting: fqdn is empty");
						} else {
							sendPushCallSetting(true, PushCallUtils.encrypt(getApplicationContext(),
									sipInfo), null, fqdn);
						}
					}
				} else if (SystemEvent.MIGRATE_FROM_IPHONE.name().equals(timing)) {
					boolean failed = false;
					String oldSipId = inputData.getString("last_sipid");
					String oldSipPw = inputData.getString("last_sippw");
					String oldTelNum = inputData.getString("last_telnum");
					String fqdn = inputData.getString("fqdn");
					Logger.info("SendPushCallSettingService", "Send push call setting on : " + timing);
					if (TextUtils.isEmpty(oldSipId) || TextUtils.isEmpty(oldSipPw) || TextUtils.isEmpty(oldTelNum) ||
							TextUtils.isEmpty(fqdn)) {
						Logger.warn("SendPushCallSettingService", "Abort send push call setting. Account is not completed.");
					} else {
						// The same encrypted account and fqdn are used for ON and then OFF. The
						// first failure is never critical, and the second is always critical.
						String oldSipAccountInfo = PushCallUtils.encryptAccount(getApplicationContext(), oldSipId,
								oldSipPw, oldTelNum);
						sendingOldSipInfo = true;
						failed = !sendPushCallSetting(true, oldSipAccountInfo, null, fqdn);
						sendingOldSipInfo = false;
						Logger.info("SendPushCallSettingService", "Status of push call setting IF (ON) with old SIP-Info: " +
								resultText(failed));

						sendingNewSipInfo = true;
						failed = !sendPushCallSetting(false, oldSipAccountInfo, null, fqdn);
						sendingNewSipInfo = false;
						Logger.info("SendPushCallSettingService", "Status of push call setting IF (OFF) with new SIP-Info: " +
								resultText(failed));
					}
				}
				// The application is told when the run ends with the timing and any critical
				// message, which may be null.
				if (notifyOnEnd) {
					BaseComApplication app = (BaseComApplication) this.getApplicationContext();
					app.onPushCallSettingFinished(timing, criticalErrorMessage);
				}
				return Result.success();
			} finally {
				// The flag is cleared only if this run set it. Completion is signalled even after
				// an early return or an exception.
				if (sendingSet) {
					BaseComApplication.setSendingPushCallSetting(false);
				}
				PushCallUtils.sendSettingInterfaceCompleted(getApplicationContext());
			}
		}
	}
}
