package com.garrebex.voip.android.client.push;

import android.content.Context;

import app.call.PrefUtils;
import app.push2.PushHelper;
import oss.OssUtil;

/**
 * The push settings as the GCM-era push handlers read them: PushHelper's, in the same "_push"
 * store, with the registration state and the upload's retries besides.
 */
public class PushSettings extends PushHelper {

    /** The action of the intent that a push notification opens. */
    public static final String NOTIFICATION_ACTION = ACTION_PUSH_NOTIFICATION;

    public static String getPastRegistrationId(Context context) {
        return PrefUtils.getPref(context, "past_registration_id", "", "_push");
    }

    /** Keeps the last registration error: its code and the error id GCM gave. */
    public static void saveError(Context context, int code, String errorId) {
        PrefUtils.setPref(context, "error_code", code, "_push");
        PrefUtils.setPref(context, "error_id", errorId, "_push");
    }

    /** The registration state: 1 registered, 2 unregistered. */
    public static void setStatus(Context context, int status) {
        PrefUtils.setPref(context, "status", status, "_push");
    }

    /** Further tries of the registration id upload, as for the account server's requests. */
    public static int getRetryCount(Context context) {
        return OssUtil.getRetryCount(context);
    }

    /** Seconds between the upload's tries, as for the account server's requests. */
    public static int getRetryInterval(Context context) {
        return OssUtil.getHttpRetryInterval(context);
    }
}
