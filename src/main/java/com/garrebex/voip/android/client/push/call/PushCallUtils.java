/*
 * Static helpers for the push-call feature: reading and writing its settings, keeping a one-shot
 * copy of the account, sending settings intents under a wake lock, handling incoming FCM data
 * messages, checking server replies and turning failures into user-facing strings. An incoming
 * RemoteMessage with caller and time goes through handlePushMessage, which may wake the screen,
 * writes a call-log record, holds a wake lock for five seconds and starts the IMS service.
 * Settings sends build an Intent carrying a "push_call_timing" extra and pass it to
 * sendWithWakeLock. That method holds "send_push_call_setting_lock" until
 * sendSettingInterfaceCompleted broadcasts completion. storeAccount saves account fields under the
 * "_push_call" group, and createIntentWithStoredAccount reads them into an intent and then clears
 * them, so each saved copy is sent once.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.TurnScreenOnActivity;
import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallLogUris;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import app.util.IntentExtras;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.util.TelephonyUtils;
import app.util.WakeLockManager;

import app.voip.bridge.ImsServiceLauncher;
import app.device.ObjectCache;
import app.call.ComUtil;
import app.call.PrefUtils;
import app.call.resolver.CallServiceResolver;
import app.push2.PushHelper;
import app.events.SystemEvent;
import app.recovery.ServiceRecovery;
import app.state.PushStateStore;
import pcall.network.OssException;
import pcall.network.BaseRequest.ErrorLevel;
import ims.ui.PrefKeys;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class PushCallUtils {

    /**
     * Shared switch read by getPushCallServerOrDefault: when true, an empty server setting is
     * rebuilt from the FQDN and written back; when false (the default for a static boolean), the
     * decrypted path alone is returned and nothing is stored.
     */
    public static boolean autoStoreServer;

    /**
     * Read from the "framework" setting group; sendCancelContract sends it as the "uuid" extra.
     */
    public static String getUuid(Context context) {
        return ComUtil.getStringSetting(context, "framework", 196613);
    }

    /**
     * Joins four parts with "/", e.g. name "App", version "1.2", model "M1", OS "10" gives
     * "App/1.2/M1/10"; a null version from getAppVersion is appended as the text null.
     */
    public static String getUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(getAppName(context)).append("/").append(getAppVersion(context)).append("/")
                .append(getDeviceModel(context)).append("/").append(getOsVersion(context));
        return builder.toString();
    }

    /**
     * The default comes from a string resource; Boolean.parseBoolean yields true only for "true"
     * in any case, so any other resource text makes the default false.
     */
    public static boolean isAutoSetupEnabled(Context context) {
        return ComUtil.getBooleanSettingForCallOrDefault(context, PrefKeys.PUSH_CALL_AUTO_SETUP,
                Boolean.parseBoolean(context.getString(StringIds.pushCallAutoSetupDefault())));
    }

    /**
     * Defaults to false until setConfirmDone writes the flag under the same "_push_call" group and
     * key.
     */
    public static boolean isConfirmDone(Context context) {
        return PrefUtils.readPref(context, "is_push_call_confirm_done", Boolean.FALSE,
                "_push_call");
    }

    /**
     * Every send helper below checks this flag first, so when it is false no intent is built and
     * the stored account is left untouched.
     */
    public static boolean isPushCallEnabled(Context context) {
        return ComUtil.getBooleanSettingOrDefault(context, "framework",
                131098, Boolean.parseBoolean(context.getString(StringIds.pushCallEnabledDefault())));
    }

    public static boolean isNotifyEnabled(Context context) {
        return ComUtil.getBooleanSettingForCallOrDefault(context, PrefKeys.PUSH_CALL_NOTIFY,
                Boolean.parseBoolean(context.getString(StringIds.pushCallNotifyDefault())));
    }

    /**
     * The receiver registered in sendWithWakeLock listens for exactly this action, so this
     * broadcast is what releases "send_push_call_setting_lock".
     */
    public static void sendSettingInterfaceCompleted(Context context) {
        context.sendBroadcast(new Intent("action_push_call_setting_interface_completed"));
    }

    /**
     * Building the intent also clears the stored account fields, which happens only when push call
     * is enabled.
     */
    public static void sendAccountChanged(Context context) {
        if (isPushCallEnabled(context)) {
            sendIntent(context, createAccountChangedIntent(context));
        }
    }

    /**
     * Same as sendAccountChanged, plus an "account_changed" boolean extra set to true.
     */
    public static void sendAccountChangedFlag(Context context) {
        if (isPushCallEnabled(context)) {
            sendIntent(context, createAccountChangedIntent(context).putExtra("account_changed", true));
        }
    }

    /**
     * "sip_info" is null when any of SIP id, password or service id is empty, as getSipInfo
     * returns; the intent is sent anyway with that null extra.
     */
    public static void sendCancelContract(Context context) {
        if (isPushCallEnabled(context)) {
            sendIntent(context, newTimingIntent(context, SystemEvent.CANCEL_CONTRACT_COMPLETE.name())
                    .putExtra("sip_info", getSipInfo(context))
                    .putExtra("uuid", getUuid(context))
                    .putExtra("fqdn", getFcpFqdn(context)));
        }
    }

    public static void setConfirmDone(Context context, boolean flag) {
        PrefUtils.setPrefValue(context, "is_push_call_confirm_done", flag, "_push_call");
    }

    /**
     * Writes the framework setting, mirrors the value into PushStateStore, then reschedules the
     * recovery alarm, so the alarm sees the new state.
     */
    public static void setPushCallEnabled(Context context, boolean enabled) {
        Logger.debug("PushCallUtils", "update push call settings : " + enabled);
        ComUtil.updateBooleanSetting(context, "framework",
                131098, enabled);
        PushStateStore.setEnabled(context, enabled);
        ServiceRecovery.scheduleAlarm(context);
    }

    /**
     * Logs the API level and hands the intent to SendPushCallSettingService.enqueue at every API
     * level; no branch depends on the level.
     */
    private static void startForegroundServiceCompat(Context context, Intent intent) {
        Logger.debug("PushCallUtils",
                "startForegroundServiceCompat: APILevel=[" + Build.VERSION.SDK_INT + "]");
        SendPushCallSettingService.enqueue(context, intent);
    }

    /**
     * Passes a null timing; sendWithWakeLock then reads the timing back from the intent's
     * "push_call_timing" extra for logging.
     */
    public static void sendIntent(Context context, Intent intent) {
        sendWithWakeLock(context, intent, null);
    }

    /**
     * Synchronized so the held-check, acquire and receiver registration run as one step; while the
     * lock is held, later sends reuse the existing lock and receiver instead of registering
     * another.
     */
    private synchronized static void sendWithWakeLock(Context context, Intent intent, String timing) {
        // Hold the lock until the setting interface reports completion
        if (!WakeLockManager.getInstance(context.getApplicationContext()).isHeld(
                "send_push_call_setting_lock", 0)) {
            WakeLockManager
                    .getInstance(context.getApplicationContext())
                    .acquireLimited("send_push_call_setting_lock", 0, 1);
            // Releases the lock and unregisters itself on the first completion broadcast, so the
            // next send finds the lock free and registers a fresh receiver.
            BroadcastReceiver sReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WakeLockManager.getExistingInstance().release("send_push_call_setting_lock", 0);
                    context.unregisterReceiver(this);
                    Logger.verbose("PushCallUtils", "release wakeLock. sReceiver: "
                            + this.hashCode() + " context: " + context);
                }
            };
            // Registered on the application context so the receiver outlives a short-lived caller
            // context until the completion broadcast arrives.
            context.getApplicationContext().registerReceiver(sReceiver,
                    new IntentFilter("action_push_call_setting_interface_completed"));
            Logger.verbose("PushCallUtils", "acquire wakeLock. sReceiver: "
                    + sReceiver.hashCode() + " context: " + context.getApplicationContext());
        }

        // Exactly one of intent and timing is used: with no intent, a bare one is built from
        // timing; with an intent, timing is only read from it for the log line.
        if (intent == null) {
            intent = newTimingIntent(context, timing);
        } else {
            timing = intent.getStringExtra("push_call_timing");
        }

        startForegroundServiceCompat(context, intent);
        Logger.info("PushCallUtils", "startSendPushCallSettingService timing: " + timing);
    }

    public static void sendWithTiming(Context context, String timing) {
        sendWithWakeLock(context, null, timing);
    }

    /**
     * Launches TurnScreenOnActivity only when the API level is below 29, the screen is not
     * interactive, the message carries non-empty "caller" and "time" values and no call is in
     * progress; every other case returns without side effects.
     */
    public static void turnScreenOnIfNeeded(Context context, RemoteMessage message) {

        String logStr = null;

        if (Build.VERSION.SDK_INT >= 29) {
            logStr = "TurnScreen abort. OSVersion: " + Build.VERSION.SDK_INT;
            Logger.debug("PushCallUtils", logStr);
            return;
        }

        PowerManager powerManager = (PowerManager) context
                .getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager.isInteractive()) {
            logStr = "TurnScreen abort. Interactive";
            Logger.debug("PushCallUtils", logStr);
            return;
        }

        String callerString = null;
        String timeString = null;
        // A null message or null data map leaves both strings null, and the emptiness check below
        // then returns.
        if (message != null && message.getData() != null) {
            callerString = message.getData().get("caller");
            timeString = message.getData().get("time");
        }

        if (TextUtils.isEmpty(callerString)
                || TextUtils.isEmpty(timeString)
                || TelephonyUtils.isInCall2(context)) {
            return;
        }

        Logger.info("PushCallUtils", "startTurnScreenOnActivityOnPushCall");
        // FLAG_ACTIVITY_NEW_TASK is needed because handlePushMessage passes the application
        // context, which is not an Activity.
        context.startActivity(new Intent(context, TurnScreenOnActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Snapshots the current SIP id, password and call number only when push call is enabled;
     * otherwise the stored copy is unchanged.
     */
    public static void storeAccountIfEnabled(Context context) {
        if (PushCallUtils.isPushCallEnabled(context)) {
            String sipId = ComUtil.getFrameworkStringSetting(context);
            String sipPass = ComUtil.getBeagleStringSetting(context);
            String telNo = ComUtil.getCallStringSetting(context);
            storeAccount(context, sipId, sipPass, telNo);
        }
    }

    /**
     * Nulls become "" so the stored copy always reads back as a string, matching the "" default
     * that createIntentWithStoredAccount uses when reading.
     */
    public static void storeAccount(Context context, String sipId, String sipPass, String telNo) {
        String fcpFqdn = PushCallUtils.getFcpFqdn(context);

        if (sipId == null) {
            sipId = "";
        }
        if (sipPass == null) {
            sipPass = "";
        }
        if (telNo == null) {
            telNo = "";
        }
        if (fcpFqdn == null) {
            fcpFqdn = "";
        }
        Logger.debug("PushCallUtils", "store SipId: " + "\"" + sipId + "\"" + " TelNo: " + "\"" + telNo + "\"" + " fcpFqdn:" + fcpFqdn + "\"");

        PrefUtils.setPrefValue(context, "last_sipid", sipId, "_push_call");
        PrefUtils.setPrefValue(context, "last_sippw", sipPass, "_push_call");
        PrefUtils.setPrefValue(context, "last_telnum", telNo, "_push_call");
        PrefUtils.setPrefValue(context, "fqdn", fcpFqdn, "_push_call");
    }

    /**
     * Writes a call-log record of type 3 with a duration of -1000 ms; getLatestPushCallRecord
     * filters on the same type and treats exactly that duration as a push call not yet answered.
     */
    private static void insertCallRecord(Context context, String phoneNumber, long callTime, String callType, String callIdentifier) {

        CallLogRecord rec = new CallLogRecord(3);

        // Matches "Anonymous" ignoring case, e.g. "ANONYMOUS": the cached name comes from a string
        // resource and the stored number becomes "-2"; handlePushMessage only calls this with a
        // non-empty caller.
        if ("Anonymous".compareToIgnoreCase(phoneNumber) == 0) {
            rec.setCachedName(context.getText(StringIds.anonymousCallerName()).toString());
            phoneNumber = "-2";
        }

        rec.setDate(callTime);
        rec.setNumber(phoneNumber);
        rec.setDuration(-1000L);
        rec.setIncomingCallType(callType);
        rec.setCallIdentifier(callIdentifier);

        CallLogGateway calllog = (CallLogGateway) ObjectCache.get(8);
        calllog.saveCallLog(context, rec);
    }

    /**
     * Null values on either side compare as "", so a null new id against an empty stored id counts
     * as unchanged. On a change, e.g. stored "A" and new "B", "A" is kept as the past id and "B"
     * becomes current; equal ids write nothing.
     */
    public static void checkRegistrationIdChanged(Context context, String newRegId) {
        String oldRegId = PushHelper.getRegistrationId(context);
        String currentRegId = newRegId == null ? "" : newRegId;
        if (oldRegId == null) {
            oldRegId = "";
        }

        boolean isChanged = !currentRegId.equals(oldRegId);

        Logger.info("PushCallUtils", "checkRegistrationIdChanged : " + isChanged);
        Logger.info("PushCallUtils", "new registrationId = " + currentRegId);
        Logger.info("PushCallUtils", "old registrationId = " + oldRegId);

        if (isChanged) {
            PushHelper.setPastRegistrationId(context, oldRegId);
            PushHelper.setRegistrationId(context, currentRegId);
        }
    }

    /**
     * Returns true only for a reply that confirms the request; every other reply throws. Missing
     * fields, wrong JSON types or a JSONException give OssException(APP_ERROR); a well-formed but
     * unaccepted reply gives PushCallException with the HTTP status, a message and an isError
     * flag.
     */
    public static boolean validateServerResponse(Context context, PushCallHttpRequest.PushCallResponse response, String currentStatus, String method) throws OssException {
        boolean isError = true;
        String message = null;
        String regStatus = null;
        String code = null;
        String resMethod = null;
        boolean isValid = false;

        try {
            // Each field counts only with the expected Java type: regstatus and method must be
            // String and code must be Integer, so a code sent as text or as a long stays null and
            // leads to APP_ERROR below.
            Object obj = response.getJsonValue("regstatus");
            if (obj != null && obj instanceof String) {
                regStatus = (String) obj;
            }
            obj = response.getJsonValue("code");
            if (obj != null && obj instanceof Integer) {
                // An Integer 200 becomes "200", which the string comparisons below match.
                code = String.valueOf((Integer) obj);
            }
            obj = response.getJsonValue("method");
            if (obj != null && obj instanceof String) {
                resMethod = (String) obj;
            }
        } catch (JSONException e) {
            throw new OssException(ErrorLevel.APP_ERROR);
        }

        if (regStatus == null || code == null || resMethod == null) {
            throw new OssException(ErrorLevel.APP_ERROR);
        }

        // For a register request the only accepted reply is method "register", code 200 and
        // regstatus "nothing"; "proceeding", a 500 code, any other code or a mismatched method
        // throw with isError false, while "on", "off", "errorauth", "error" and unknown statuses
        // throw with isError true.
        if ("register".equals(method)) {
            if ("register".equals(resMethod)) {
                if ("200".equals(code)) {
                    if ("nothing".equals(regStatus)) {
                        isValid = true;
                    } else if ("on".equals(regStatus) || "off".equals(regStatus)) {
                        isError = true;
                        message = context.getString(StringIds.msgRegFailed());
                    } else if ("proceeding".equals(regStatus)) {
                        isError = false;
                        message = context.getString(StringIds.msgRegProceeding());
                    } else if ("errorauth".equals(regStatus) || "error".equals(regStatus)) {
                        isError = true;
                        message = context.getString(StringIds.msgRegFailed());
                    } else {
                        isError = true;
                        message = context.getString(StringIds.msgRegUnknown());
                    }
                } else if ("500".equals(code)) {
                    isError = false;
                    message = context.getString(StringIds.msgServerErrorCode());
                } else {
                    isError = false;
                    message = context.getString(StringIds.msgRegFailed());
                }
            } else {
                isError = false;
                message = context.getString(StringIds.msgGeneralError());
            }
        } else if ("get".equals(method)) {
            if ("get".equals(resMethod)) {
                if ("200".equals(code)) {
                    if (("on".equals(currentStatus) && "on".equals(regStatus))
                            || ("off".equals(currentStatus) && "off".equals(regStatus))) {
                        isValid = true;
                    } else if ("nothing".equals(regStatus)) {
                        isError = true;
                        message = context.getString(StringIds.msgRegNothing());
                    } else if ("on".equals(regStatus)) {
                        isError = false;
                        message = context.getString(StringIds.msgRegStatusOn());
                    } else if ("off".equals(regStatus)) {
                        isError = false;
                        message = context.getString(StringIds.msgRegStatusOff());
                    } else if ("proceeding".equals(regStatus)) {
                        isError = false;
                        message = context.getString(StringIds.msgRegProceeding());
                    } else if ("errorauth".equals(regStatus)) {
                        isError = true;
                        message = context.getString(StringIds.msgRegAuthError());
                    } else if ("error".equals(regStatus)) {
                        isError = true;
                        message = context.getString(StringIds.msgRegError());
                    } else {
                        isError = true;
                        message = context.getString(StringIds.msgRegUnknown());
                    }
                } else if ("500".equals(code)) {
                    isError = false;
                    message = context.getString(StringIds.msgServerErrorCode());
                } else {
                    isError = false;
                    message = context.getString(StringIds.msgRegFailed());
                }
            } else {
                isError = false;
                message = context.getString(StringIds.msgGeneralError());
            }
        } else {
            isError = false;
            message = context.getString(StringIds.msgGeneralError());
        }

        // isValid is only set on the accepted paths above, so reaching this point with false
        // always throws, and the final return is always true.
        if (!isValid) {
            int statusCode = response.getHttpStatus();
            throw new PushCallException(
                    ErrorLevel.OK,
                    statusCode,
                    message,
                    isError);
        }

        return isValid;
    }

    /**
     * Writes empty strings rather than removing keys, so later reads return "" whether or not an
     * account was ever stored.
     */
    public static void clearStoredAccount(Context context) {
        Logger.debug("PushCallUtils", "clearStoredAccount");
        PrefUtils.setPrefValue(context, "last_sipid", "", "_push_call");
        PrefUtils.setPrefValue(context, "last_sippw", "", "_push_call");
        PrefUtils.setPrefValue(context, "last_telnum", "", "_push_call");
        PrefUtils.setPrefValue(context, "fqdn", "", "_push_call");
    }

    /**
     * The intent carries only the timing extra; a null timing is stored as a null extra.
     */
    private static Intent newTimingIntent(Context context, String timing) {
        return new Intent().putExtra("push_call_timing", timing);
    }

    /**
     * Returns early on a null message, null data or an empty caller or time. Otherwise it runs in
     * order: optional screen wake, the received flag, delay recording, a call-log record, a
     * five-second wake lock, then the IMS service start with cause "push" and the send time.
     */
    public static void handlePushMessage(Context context, RemoteMessage message) {

        if (message == null) {
            Logger.warn("PushCallUtils", "RemoteMessage is null.");
            return;
        }
        Map<String, String> map = message.getData();
        if (map == null) {
            Logger.warn("PushCallUtils", "map is null.");
            return;
        }
        Logger.info("PushCallUtils", "Message payload: " + map);
        String callerString = map.get("caller");
        String timeString = map.get("time");
        String callType = map.get("X-Call-Type");
        String callIdentifier = map.get("X-Call-Identifier");

        if (TextUtils.isEmpty(callerString) || TextUtils.isEmpty(timeString)) {
            return;
        }

        PushCallUtils.turnScreenOnIfNeeded(context.getApplicationContext(), message);

        BaseComApplication.setPushCallReceived(true);

        // getEpochTime returns -1 when the time cannot be parsed, so diff then equals the current
        // time in milliseconds plus one, and the call-log date is -1.
        long epochtime = PushCallUtils.getEpochTime(timeString);

        long received_time = System.currentTimeMillis();
        long diff = received_time - epochtime;

        Logger.info("PushCallUtils", "push call from " + callerString + " sended at "
                + timeString + "(epoch=" + epochtime + "), received at "
                + received_time + " diff: " + diff);

        ((BaseComApplication) context.getApplicationContext())
                .getPushStateStore().recordReceiveDelay(context, diff);

        PushCallUtils.insertCallRecord(context, callerString, epochtime, callType, callIdentifier);

        // Keep the device awake briefly while the IMS service starts
        WakeLockManager.getInstance(context).acquire(
                "PushCallUtils", 0);
        Timer wakeLockTimer = new Timer();
        wakeLockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                WakeLockManager.getExistingInstance().release(
                        "PushCallUtils", 0);
            }
        }, 5000);

        // The service is started with the same launcher object that built the intent; an
        // IllegalStateException from either step is only logged, and the call-log record and wake
        // lock stay in place.
        try {
            Intent i = ((ImsServiceLauncher) SpitzApplication
                    .getObject(1))
                    .getStartIntent(context);
            i.putExtra("cause", "push");
            i.putExtra("push_time", epochtime);
            ((ImsServiceLauncher) SpitzApplication.getObject(1))
                    .startForegroundServiceCompat(context, i);
            // Rescheduled only after a successful start, because the catch skips this line.
            ServiceRecovery.scheduleAlarm(context);
        } catch (IllegalStateException e) {
            Logger.warnWithCause("PushCallUtils", "failed to start ims service", e);
        }
    }

    /**
     * AES in CBC mode with PKCS5 padding; key and IV are string resources passed through
     * SecureSettingsUtils.decrypt before use.
     */
    public static String encrypt(Context context, String req) {
        return ComUtil.encryptAes(
                SecureSettingsUtils.decrypt(context.getString(StringIds.aesKey())),
                SecureSettingsUtils.decrypt(context.getString(StringIds.aesIv())), "AES/CBC/PKCS5Padding",
                req);
    }

    /**
     * Joins the three values with commas, e.g. "id,pw,0312" for sipid "id", password "pw" and
     * telno "0312", then encrypts that single string.
     */
    public static String encryptAccount(Context context, String sipid, String password, String telno) {
        return encrypt(context, sipid + "," + password + "," + telno);
    }

    /**
     * The timing is the SystemEvent.ACOUNT_CHANGED name, and building the intent consumes and
     * clears the stored account.
     */
    private static Intent createAccountChangedIntent(Context context) {
        return createIntentWithStoredAccount(context, SystemEvent.ACOUNT_CHANGED.name());
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String version = null;

        try {
            PackageInfo info = IntentExtras.getPackageInfo(pm,
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /* do nothing */
        }

        return version;
    }

    public static String getAppName(Context context) {
        return SecureSettingsUtils.decrypt(context.getString(StringIds.appName()));
    }

    /**
     * Starts from the general error and narrows by the cause's type. SSLException and
     * ConnectTimeoutException are tested before the IOException branch, so they keep their own
     * messages; a null or unmatched cause keeps the general message.
     */
    public static String getConnectionErrorMessage(Context context,
            OssException e) {
        Throwable cause = e.getCause();
        int messageId = StringIds.msgGeneralError();

        Logger.debug("PushCallUtils", "getConnectionErrorMessage: Cause=[" + cause + "]");

        if (cause != null) {
            if (cause instanceof SSLException) {
                boolean isHandShakeException = (cause instanceof SSLHandshakeException)
                        || (cause instanceof SSLKeyException)
                        || (cause instanceof SSLPeerUnverifiedException);
                boolean isProtocolException = cause instanceof SSLProtocolException;

                messageId = StringIds.msgSslError();
            } else if (cause instanceof HttpException) {
                messageId = StringIds.msgHttpError();
            } else if (cause instanceof ConnectTimeoutException) {
                messageId = StringIds.msgTimeout();
            } else if (cause instanceof IOException) {
                // All SocketException subtypes end in the same socket error message; inside the
                // IOException branch, anything not listed maps to the connection error.
                if (cause instanceof SocketException) {
                    if (((SocketException) cause) instanceof BindException) {
                    } else if (((SocketException) cause) instanceof ConnectException) {
                    } else if (((SocketException) cause) instanceof NoRouteToHostException) {
                    } else if (((SocketException) cause) instanceof PortUnreachableException) {
                    }

                    messageId = StringIds.msgSocketError();
                } else if (cause instanceof SocketTimeoutException) {
                    messageId = StringIds.msgTimeout();
                } else if (cause instanceof UnknownHostException) {
                    messageId = StringIds.msgUnknownHost();
                } else if (cause instanceof ConnectionClosedException) {
                    messageId = StringIds.msgConnectionError();
                } else if (cause instanceof NoHttpResponseException) {
                    messageId = StringIds.msgTimeout();
                } else if (cause instanceof MalformedURLException) {
                    messageId = StringIds.msgInvalidUrl();
                } else {
                    messageId = StringIds.msgConnectionError();
                }
            } else if (cause instanceof URISyntaxException) {
                messageId = StringIds.msgInvalidUrl();
            }
        }

        return context.getString(messageId);
    }

    /**
     * Parses 14 digits of date and time followed by an RFC 822 offset such as +0900; the offset in
     * the string decides the instant. Returns -1 for empty or unparseable input.
     */
    public static long getEpochTime(String timeString) {

        if (TextUtils.isEmpty(timeString)) {
            Logger.warn("PushCallUtils", "Failed to getEpochTime. time is empty string. time=[" + timeString + "]");
            return -1;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMddHHmmssZ", Locale.JAPAN);
        formatter.setTimeZone(TimeZone.getDefault());

        Date date = null;
        try {
            date = formatter.parse(timeString);
        } catch (ParseException e) {
            Logger.warnWithCause("PushCallUtils", "Failed to getEpochTime. Cannot convert time=[" + timeString + "] to epochtime.", e);
        }

        if (null != date) {
            long dateMs = date.getTime();
            Logger.debug("PushCallUtils", "getEpochTime: (Sting):" + timeString + " is converted to (long): " + dateMs + " date: " + date);
            return dateMs;
        } else {
            return -1;
        }
    }

    /**
     * PROTOCOL_ERROR and IO_ERROR fall through to the cause-based mapping, ERROR_RESP to the
     * status-code mapping, and any other reason to the exception's own message.
     */
    public static String getErrorMessage(Context context, OssException e) {
        String message;
        switch (e.getReason()) {
            case ERROR_RESP: {
                message = getErrorResponseMessage(context, e.getStatusCode());
                break;
            }
            case NO_HEADER:
            case NO_BODY:
            case CRITICAL_ERROR: {
                message = context.getString(StringIds.msgHttpError());
                break;
            }
            case INVALID_ARGUMENT: {
                message = context.getString(StringIds.msgUnknownHost());
                break;
            }
            case APP_ERROR: {
                message = context.getString(StringIds.msgAppError());
                break;
            }
            case NO_RESP:
                message = context.getString(StringIds.msgTimeout());
                break;
            case PROTOCOL_ERROR:
            case IO_ERROR: {
                message = getConnectionErrorMessage(context, e);
                break;
            }
            default: {
                message = e.getMessage();
            }
        }
        return message;
    }

    /**
     * 400 gives a fixed message; 500 and 503 fill the server-error format with the code; any other
     * code, e.g. 404, fills the generic status format.
     */
    public static String getErrorResponseMessage(Context context,
            int statusCode) {
        String result;
        Logger.debug("PushCallUtils", "getErrorResponseMessage: StatusCode=[" + statusCode + "]");

        if (HttpURLConnection.HTTP_BAD_REQUEST == statusCode) {
            result = String.format(context.getString(StringIds.msgBadRequest()));
        } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == statusCode || HttpURLConnection.HTTP_UNAVAILABLE == statusCode) {
            result = String.format(context.getString(StringIds.msgServerErrorStatus()), statusCode);
        } else {
            result = String.format(context.getString(StringIds.msgErrorStatus()), statusCode);
        }
        return result;
    }

    public static String getFcpFqdn(Context context) {
        CallServiceResolver fcpResolver = (CallServiceResolver) ObjectCache
                .get(2);

        return fcpResolver.getSubtitle(context);
    }

    /**
     * Reads the four stored fields, then clears them before building the intent, so a second call
     * without a new storeAccount sends empty strings.
     */
    private static Intent createIntentWithStoredAccount(Context context, String timing) {
        String sipid = PrefUtils.readPref(context, "last_sipid", "", "_push_call");
        String sippw = PrefUtils.readPref(context, "last_sippw", "", "_push_call");
        String telno = PrefUtils.readPref(context, "last_telnum", "", "_push_call");
        String fcpFqdn = PrefUtils.readPref(context, "fqdn", "", "_push_call");

        clearStoredAccount(context);

        return newTimingIntent(context, timing)
                .putExtra("last_sipid", sipid)
                .putExtra("last_sippw", sippw)
                .putExtra("last_telnum", telno)
                .putExtra("fqdn", fcpFqdn);
    }

    public static String getProductName(Context context) {
        return SecureSettingsUtils.decrypt(context.getString(StringIds.productName()));
    }

    /**
     * Looks only at the newest type-3 record for the number; it is returned only if its duration
     * is still unset, and otherwise null is returned even when older rows match.
     */
    public static CallLogRecord getLatestPushCallRecord(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CallLogUris.CONTENT_URI, null,
                "type=? AND number=?",
                new String[]{String.valueOf(3), phoneNumber},
                "date DESC");

        CallLogRecord rec = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The stored duration is multiplied by 1000, so a stored -1 becomes the -1000
                // marker checked below.
                long duration = cursor.getLong(cursor.getColumnIndex("duration")) * 1000;
                // Only a record whose duration has not been set yet counts
                if (duration == -1000L) {
                    CallLogStore calllog = (CallLogStore) ObjectCache.get(9);
                    rec = calllog.toRecord(cursor);
                }
            }
            // Closed on every path that got a cursor, including when no row matched.
            cursor.close();
        }
        Logger.debug("PushCallUtils", "getLatestPushCallRecord number: " + phoneNumber + " exists: " + (rec != null));
        return rec;
    }

    public static String getDeviceModel(Context context) {
        return SecureSettingsUtils.decrypt(context.getString(StringIds.deviceModel()));
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * Fixed at 30 seconds; the context is not used.
     */
    public static int getSendTimeoutSeconds(Context context) {
        return 30;
    }

    public static String getPushCallServer(Context context) {
        return ComUtil.getStringSettingForCall(context, PrefKeys.PUSH_CALL_SERVER);
    }

    /**
     * Example with autoStoreServer true: an empty setting and FQDN "h" give "h" plus the decrypted
     * path, which is also saved so later calls read it directly; an empty FQDN returns that empty
     * value unsaved. A write failure is logged and the built URL is still returned.
     */
    public static String getPushCallServerOrDefault(Context context) {
        String serverUrl = getPushCallServer(context);

        if (TextUtils.isEmpty(serverUrl)) {
            if (autoStoreServer) {
                serverUrl = getFcpFqdn(context);
                if (!TextUtils.isEmpty(serverUrl)) {
                    serverUrl = serverUrl + SecureSettingsUtils.decrypt(context.getString(StringIds.pushCallServerPath()));
                    try {
                        ComUtil.updateStringSettingForCall(context, PrefKeys.PUSH_CALL_SERVER, serverUrl);
                    } catch (Exception e) {
                        Logger.errorWithCause("PushCallUtils", "failed to set push call setting server", e);
                    }
                }
            } else {
                serverUrl = SecureSettingsUtils.decrypt(context.getString(StringIds.pushCallServerPath()));
            }
        }
        return serverUrl;
    }

    /**
     * Returns "nothing" when there is no registration id or the request is "off"; otherwise
     * returns the id itself.
     */
    public static String getRegistrationStatus(Context context, String request) {
        String regId = PushHelper.getRegistrationId(context);
        if (TextUtils.isEmpty(regId) || "off".equals(request)) {
            regId = "nothing";
        }
        return regId;
    }

    /**
     * The listener is called asynchronously with the FCM token task; it is never called when
     * getToken returns null.
     */
    public static void fetchRegistrationId(OnCompleteListener<String> listener) {
        Task<String> token = null;

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        token = firebaseMessaging.getToken();

        if (token != null) {
            token.addOnCompleteListener(listener);
        }
    }

    /**
     * Returns "sipid,sippw,telno", or null when any part is empty; telno here comes from the
     * SERVICE_ID setting, not from the call setting that storeAccountIfEnabled uses.
     */
    public static String getSipInfo(Context context) {
        String sipid = ComUtil.getFrameworkStringSetting(context);
        String sippw = ComUtil.getBeagleStringSetting(context);
        String telno = ComUtil.getStringSettingForCall(context, PrefKeys.SERVICE_ID);

        if (TextUtils.isEmpty(sipid) || TextUtils.isEmpty(sippw) || TextUtils.isEmpty(telno)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(sipid);
        sb.append(",");
        sb.append(sippw);
        sb.append(",");
        sb.append(telno);
        return sb.toString();
    }

}
