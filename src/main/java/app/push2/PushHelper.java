/*
 * Gathers push helpers: two broadcast action names built from the configured package prefix, and a
 * mapping from registration error codes to localized messages. It also has getters and setters for
 * push settings kept through PrefUtils, each passing "_push" as the last argument. isPushSupported
 * reads a string resource instead of preferences.
 */
package app.push2;

import android.content.Context;

import com.altaria.android.ims.call.ResourceIds.StringIds;

import app.device.DeviceEnvironment;

import app.call.PrefUtils;

public class PushHelper {

    public static final String ACTION_REGISTRATION_RESULT;
    public static final String ACTION_PUSH_NOTIFICATION;
    public final static String PREFIX_KEY = "a";

    static {
        // Built once when the class loads, from the CONFIG_PACKAGE_NAME value at that moment.
        ACTION_REGISTRATION_RESULT = DeviceEnvironment.CONFIG_PACKAGE_NAME + "REGISTRATION_RESULT";
        ACTION_PUSH_NOTIFICATION = DeviceEnvironment.CONFIG_PACKAGE_NAME + "PUSH_NOTIFICATION";
    }

    /**
     * Known codes map to their own string resources. Any other code, including null, falls back to
     * the default message, since equals is called on the literal.
     */
    public static String getErrorMessage(Context context, String s) {
        int l = StringIds.pushErrorDefault();
        if ("SERVICE_NOT_AVAILABLE".equals(s))
            l = StringIds.pushErrorServiceNotAvailable();
        else if ("ACCOUNT_MISSING".equals(s))
            l = StringIds.pushErrorAccountMissing();
        else if ("AUTHENTICATION_FAILED".equals(s))
            l = StringIds.pushErrorAuthenticationFailed();
        else if ("INVALID_SENDER".equals(s))
            l = StringIds.pushErrorInvalidSender();
        else if ("PHONE_REGISTRATION_ERROR".equals(s))
            l = StringIds.pushErrorPhoneRegistration();
        else if ("INVALID_PARAMETERS".equals(s))
            l = StringIds.pushErrorInvalidParameters();
        else if ("REGISTRATION_TIMEOUT".equals(s))
            l = StringIds.pushErrorRegistrationTimeout();
        return context.getString(l);
    }

    public static String getRegistrationId(Context context) {
        // Returns an empty string when no ID has been stored.
        return PrefUtils.getPref(context, "registration_id", "", "_push");
    }

    public static boolean isPushConfirmDone(Context context) {
        return PrefUtils.readPref(context, "is_push_confirm_done", false, "_push");
    }

    public static boolean isPushEnabled(Context context) {
        return PrefUtils.readPref(context, "push_enabled", false, "_push");
    }

    public static void setPastRegistrationId(Context context, String s) {
        // Stored under a key separate from registration_id, so setting one leaves the other
        // unchanged.
        PrefUtils.setPref(context, "past_registration_id", s, "_push");
    }

    public static void setPushConfirmDone(Context context, boolean flag) {
        PrefUtils.setPrefValue(context, "is_push_confirm_done", flag, "_push");
    }

    public static void setPushEnabled(Context context, boolean flag) {
        PrefUtils.setPrefValue(context, "push_enabled", flag, "_push");
    }

    public static void setRegistrationId(Context context, String s) {
        PrefUtils.setPref(context, "registration_id", s, "_push");
    }

    public static boolean isPushSupported(Context context) {
        // parseBoolean is true only for "true" in any letter case. Any other resource text counts
        // as unsupported.
        return Boolean.parseBoolean(context.getString(StringIds.pushSupported()));
    }
}
