package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import app.device.DeviceEnvironment;

import java.util.Map;

/**
 * Permission checks and requests, and the broadcast that lets the network monitor register its
 * display info listener again once READ_PHONE_STATE may have been granted.
 */
public class NetworkActions {

    public static final String ACTION_DISPLAY_LISTENER = DeviceEnvironment.ACTION_PREFIX + "DISPLAY_LISTENER";

    private static final String PREFS_NAME = "requested_permissions";
    private static final int REQUEST_CODE = 1;

    public static boolean hasPermissions(Context context, String[] permissions) {
        return AppUtils.hasPermissions(context, permissions);
    }

    /**
     * An empty result, as from a cancelled request, counts as not granted.
     */
    public static boolean allGranted(Map<String, Boolean> result) {
        return result != null && !result.isEmpty() && !result.containsValue(Boolean.FALSE);
    }

    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remembers the permissions as requested, so canRequestPermissions can tell a permanent
     * denial from a permission never asked for.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * True while the system request can still appear: a missing permission never requested, or
     * one whose rationale is to be shown. False once every missing one was denied for good.
     */
    public static boolean canRequestPermissions(Activity activity, String[] permissions) {
        if (shouldShowRationale(activity, permissions)) {
            return true;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (String permission : permissions) {
            if (!hasPermissions(activity, new String[]{permission}) && !prefs.getBoolean(permission, false)) {
                return true;
            }
        }
        return false;
    }

    public static void refreshPermissionState(Context context) {
        sendDisplayListener(context);
    }

    public static void refreshAfterPermission(Context context) {
        sendDisplayListener(context);
    }

    public static void releaseNetwork(Context context) {
        sendDisplayListener(context);
    }

    private static void sendDisplayListener(Context context) {
        Intent intent = new Intent(ACTION_DISPLAY_LISTENER);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
