/*
 * Decides whether a NEW_OUTGOING_CALL is taken over, and if so re-issues the call as an
 * ACTION_CALL intent from the app. handleNewOutgoingCall checks a stored flag, the broadcast
 * result data, the phone-call switch and the stored call hook mode. publishActionCall then runs,
 * either at once or after a delay on the main looper. It first sets "key_action_call_by_app" in
 * the "outgoing_call_pref" SharedPreferences and starts OutgoingCallService, and only then starts
 * the call, so the broadcast caused by the app's own intent is ignored. The other methods wrap
 * CALL_REDIRECTION role checks and requests on API 29+, and toggle both main entry activities
 * together with the phone-call setting.
 */
package app.outgoingcall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;

import app.call.ComUtil;
import app.call.SettingStore;
import app.notification.NotificationHelper;
import app.util.AppUtils;
import app.util.Logger;
import app.voip.bridge.ImsSettingsHandler;
import ims.ui.PrefKeys;
import oss.OssUtil;

import com.altaria.android.ims.call.ResourceIds;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivityFromPhone;
import com.garrebex.voip.android.com050plus.client.MainActivityFromUri;
import com.garrebex.voip.android.com050plus.client.outgoing.OutgoingCallService;

public class OutgoingCallUtils {

    /**
     * Decides whether a NEW_OUTGOING_CALL is taken over by the app, depending on the call hook mode.
     *
     * @return true if the call is republished as ACTION_CALL by the app, false if it is ignored.
     */
    public static boolean handleNewOutgoingCall(
            final Context ctx,
            final String resultData,
            final String newPhoneNo,
            final long actionCallDelayTimeout
    ) {
        Logger.debug("OutgoingCallUtils", "checkCallHook");

        String log = "";
        // This check comes first so that an ACTION_CALL this class issued itself is not taken over
        // again; otherwise the call would be republished in a loop.
        if (isActionCallByApp(ctx)) {
            log = "Ignore NEW_OUTGOING_CALL. Because action_CALL is published by app.";
        } else if (resultData == null) {
            log = "Ignore NEW_OUTGOING_CALL. Because getResultData() returned null.";
        } else if (isPhoneCallEnabled(ctx) == false) {
            log = "Ignore NEW_OUTGOING_CALL. VoIPConfig.B_ENABLE_PHONE_CALL is false.";
        } else {
            final String callHookMode = OutgoingCallUtils.getCallHookMode(ctx);
            Logger.debug("OutgoingCallUtils", "callHookMode=[" + callHookMode + "]");

            // The stored mode must equal a resource string exactly. The primary and secondary
            // modes take the same path, and any value matching none of the three modes ends as
            // "Unknown mode" and returns false.
            if (ctx.getString(ResourceIds.StringIds.callHookModePrimaryId()).equals(callHookMode)) {
                OutgoingCallUtils.publishActionCall(ctx, newPhoneNo, actionCallDelayTimeout);
                return true;

            } else if (ctx.getString(ResourceIds.StringIds.callHookModeSecondaryId()).equals(callHookMode)) {
                OutgoingCallUtils.publishActionCall(ctx, newPhoneNo, actionCallDelayTimeout);
                return true;
            } else if (ctx.getString(ResourceIds.StringIds.callHookModeIgnoreId()).equals(callHookMode)) {
                log = "Ignore NEW_OUTGOING_CALL.";

            } else {
                log = "Ignore NEW_OUTGOING_CALL. Unknown mode.";

            }
        }

        Logger.debug("OutgoingCallUtils", log);

        return false;
    }

    /**
     * @return the stored call hook mode, or the default mode if none is stored.
     */
    public static String getCallHookMode(Context context) {
        // A null setting falls back to the default mode from a string resource, so callers always
        // get a value from one of the two sources.
        String mode = ComUtil.getStringSettingForCall(context, PrefKeys.CALL_HOOK_MODE);
        if (mode == null) {
            mode = SettingStore.readStringResourceFrom(context, ResourceIds.StringIds.defaultCallHookModeId());
        }
        return mode;
    }

    /**
     * @return the delay before ACTION_CALL is published, in milliseconds.
     */
    public static long getCallDelayTimeout(Context context) {
        ImsSettingsHandler settings = new ImsSettingsHandler(context);
        // The resource holds seconds, with 2 as the fallback. For example, 2 becomes 2 * 1000 =
        // 2000 ms, which handleNewOutgoingCall's caller can pass as actionCallDelayTimeout.
        return settings.getIntResource(R.string.defval_action_call_delay_timeout, 2) * 1000;   // [ms]
    }

    public static Notification buildServiceNotification(Context context) {
        // The ticker, text and content intent are null, so the notification shows only the
        // app_voip title.
        return NotificationHelper.createForegroundNotification(context,
                R.drawable.ic_notify_app, null, context.getString(R.string.app_voip), null, null);
    }

    public static boolean getPrefBoolean(Context ctx, String key, boolean default_) {
        // Uses the same file name and mode as setPrefBoolean, so reads see values written there.
        SharedPreferences pref = ctx.getSharedPreferences("outgoing_call_pref", Context.MODE_PRIVATE);

        boolean val = pref.getBoolean(key, default_);

        Logger.debug("OutgoingCallUtils", "getPrefBoolean: key=[" + key + "], value=[" + val + "]");

        return val;
    }

    public static boolean isActionCallByApp(Context ctx) {
        return getPrefBoolean(ctx, "key_action_call_by_app", false);
    }

    /**
     * CALL_REDIRECTION role availability check.
     *
     * <p>Always true below API 29.</p>
     */
    @SuppressLint("WrongConstant")
    public static boolean isCallRedirectionRoleAvailable(final Context ctx) {
        boolean availability = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // "role" is the RoleManager service name. The literal is used instead of the constant,
            // which the WrongConstant suppression covers.
            final RoleManager rm = (RoleManager) ctx.getSystemService("role");

            // On API 29+ the result comes from the system. Below it, the initial true is returned
            // unchanged.
            availability = rm.isRoleAvailable("android.app.role.CALL_REDIRECTION");
        }

        Logger.info("OutgoingCallUtils", "isCallRedirectionRoleAvailable: " + availability);

        return availability;
    }

    /**
     * CALL_REDIRECTION role held check.
     *
     * <p>Always true below API 29.</p>
     */
    @SuppressLint("WrongConstant")
    public static boolean isCallRedirectionRoleHeld(Context ctx) {
        boolean held = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final RoleManager rm = (RoleManager) ctx.getSystemService("role");

            held = rm.isRoleHeld("android.app.role.CALL_REDIRECTION");
        }

        Logger.info("OutgoingCallUtils", "isCallRedirectionRoleHeld: " + held);

        return held;
    }

    public static boolean isPhoneCallEnabled(Context ctx) {
        return OssUtil.isPhoneCallEnabled(ctx);
    }

    private static Uri buildTelUri(final String no) {
        // Uri.encode escapes characters such as '#' but leaves digits and '*'. For example,
        // "*31#123" becomes "tel:*31%23123".
        final String uriString = "tel:" + Uri.encode(no);

        return Uri.parse(uriString);
    }

    private static void publishActionCall(
            final Context ctx,
            final String phoneNo,
            final long delay
    ) {
        Logger.info("OutgoingCallUtils", "publishActionCall, phoneNo=[" + phoneNo + "], delay=[" + delay + "]");

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Mark the CALL intent as published by this app so the hook ignores it.
                setActionCallByApp(ctx, true);

                final Intent callIntent = new Intent(Intent.ACTION_CALL, buildTelUri(phoneNo));
                // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-Activity context, such
                // as the one a broadcast receiver gets.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.startActivitySafely(ctx, callIntent);
            }
        };

        // A positive delay, such as 2000 ms from getCallDelayTimeout, posts the runnable to the
        // main looper. A zero or negative delay runs it synchronously on the caller's thread.
        if (delay > 0) {
            // Run on the main looper after the delay.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(r, delay);
        } else {
            // Run immediately on the current thread.
            r.run();
        }
    }

    @SuppressLint("WrongConstant")
    public static void requestCallRedirectionRole(
            Activity myActivity,
            ActivityResultLauncher<Intent> reqRoleLauncher
    ) {
        Logger.info("OutgoingCallUtils", "requestCallRedirectionRole");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final RoleManager rm = (RoleManager) myActivity.getSystemService("role");
            // The request intent is launched through the caller's ActivityResultLauncher, so the
            // result arrives in that launcher's callback. Below API 29 nothing is launched, and
            // that callback is never invoked.
            final Intent reqRoleInt = rm.createRequestRoleIntent("android.app.role.CALL_REDIRECTION");

            reqRoleLauncher.launch(reqRoleInt);
        }
    }

    public static void setPrefBoolean(
            final Context ctx,
            final String key,
            final boolean val,
            final boolean default_
    ) {
        final SharedPreferences pref = ctx.getSharedPreferences("outgoing_call_pref", Context.MODE_PRIVATE);

        // The previous value is read only for the log line.
        final boolean prev = pref.getBoolean(key, default_);
        Logger.debug("OutgoingCallUtils", "setPrefBoolean: key=[" + key + "], prev=[" + prev + "], new=[" + val + "]");

        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);
        // commit writes synchronously, so in publishActionCall the flag is stored before the call
        // intent is started.
        editor.commit();                // Commit to storage.
    }

    /**
     * Stores whether ACTION_CALL is published by the app.
     *
     * @param val true starts the OutgoingCallService as well.
     */
    public static void setActionCallByApp(Context ctx, boolean val) {
        // The default false matches the one isActionCallByApp reads with.
        setPrefBoolean(ctx, "key_action_call_by_app", val, false);

        if (val) {
            Logger.debug("OutgoingCallUtils", "Start OutgoingCallService.....");

            // The service is started only when the flag is set to true. startForegroundService
            // requires the service to call startForeground shortly after it starts.
            ctx.startForegroundService(
                    new Intent(ctx, OutgoingCallService.class)
            );
        }
    }

    public static void setCallHookMode(Context context, String callHookMode) {
        ComUtil.updateStringSettingForCall(context, PrefKeys.CALL_HOOK_MODE, callHookMode);
    }

    /**
     * Enables or disables the MainActivityFromPhone and MainActivityFromUri components.
     */
    public static void setMainActivitiesEnabled(Context context, boolean enabled) {

        // Both activities always get the same state. DONT_KILL_APP keeps the app process running
        // while the components change.
        int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
                new ComponentName(context, MainActivityFromPhone.class), newState, PackageManager.DONT_KILL_APP
        );
        pm.setComponentEnabledSetting(
                new ComponentName(context, MainActivityFromUri.class), newState, PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Stores the phone call flag and updates the entry activities to match.
     */
    public static void setPhoneCallEnabled(Context context, boolean enabled) {
        // The stored flag is written first, then both entry activities are toggled to match it.
        OssUtil.setPhoneCallEnabled(context, enabled);
        setMainActivitiesEnabled(context, enabled);
    }
}
