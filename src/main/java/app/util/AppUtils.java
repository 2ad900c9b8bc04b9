/*
 * Helpers for checking permissions, reading the process exit history and starting activities
 * without letting a launch failure escape. The three launchActivityForResult methods call down to
 * launchActivityForResultWithToast, and the three startActivitySafely methods call down to
 * startActivitySafelyWithToast. Each layer fills in a null message or Toast.LENGTH_LONG as its
 * default. On failure, the final methods show a toast unless the duration is negative, and they
 * use the string from the cached DeviceEnvironment when no message is given. getAppExitReasons
 * keeps a timestamp in shared preferences so that repeated calls can report only exits not yet
 * seen.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUtils {

    /**
     * Every permission is checked, with no early stop at the first denial. An empty array returns
     * true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean hasAllPermissions = true;
        for (String p : permissions) {
            hasAllPermissions &= ContextCompat.checkSelfPermission(context, p)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return hasAllPermissions;
    }

    /**
     * Returns null below Android 11, where the exit-info API is absent; otherwise it returns a
     * list, possibly empty, of ApplicationExitInfo strings in ascending time order. With
     * afterLastExit, only entries newer than the stored timestamp are kept, and the newest kept
     * timestamp is saved. For example, a stored value of 1000 and entries at 900, 1200 and 1500
     * give two strings and store 1500.
     */
    @SuppressLint("ApplySharedPref")
    public static ArrayList<String> getAppExitReasons(@NonNull Context context, boolean afterLastExit) {
        ArrayList<String> exitReasonsList = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final String KEY_LAST_APP_EXIT_DATE = "lastAppExitDate";
            long mostRecentExitDate = 0;

            SharedPreferences pref = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
            mostRecentExitDate = pref.getLong(KEY_LAST_APP_EXIT_DATE, 0);

            exitReasonsList = new ArrayList<>();

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package, pid 0 and maxNum 0 ask for every recorded exit of this app.
            List<ApplicationExitInfo> exitReasons = am.getHistoricalProcessExitReasons(null, 0, 0);
            if (exitReasons != null && exitReasons.size()>0) {
                // Sorting oldest first makes mostRecentExitDate end on the newest added entry,
                // which is the value that gets stored.
                Collections.sort(exitReasons, new Comparator<ApplicationExitInfo>() {
                    @Override
                    public int compare(final ApplicationExitInfo lhs, ApplicationExitInfo rhs) {
                        if (lhs == null || rhs == null) {
                            return 0;
                        }
                        return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
                    }
                });
            }

            long millis=0;
            String exitReason = null;
            for (ApplicationExitInfo exitInfo : exitReasons) {
                if (exitInfo != null) {
                    millis = exitInfo.getTimestamp();
                    if (afterLastExit) {
                        if (millis <= mostRecentExitDate) {
                            continue;
                        }
                    }
                    exitReason = exitInfo.toString();

                    exitReasonsList.add(exitReason);
                    mostRecentExitDate = millis;
                }
            }

            // なるべく重複しないようにするが、抜けは気にしない
            if (afterLastExit && exitReasonsList.size()>0) {
                // commit writes synchronously, which is why the ApplySharedPref lint warning is
                // suppressed.
                pref.edit().putLong(KEY_LAST_APP_EXIT_DATE, mostRecentExitDate).commit();
            }
        }
        return exitReasonsList;
    }

    public static boolean launchActivityForResult(Activity activity, Intent intent,
                                                  ActivityResultLauncher<Intent> launcher) {
        return launchActivityForResultWithMessage(activity, intent, launcher, null);
    }

    public static boolean launchActivityForResultWithMessage(Activity activity,
           Intent intent, ActivityResultLauncher<Intent> launcher, String errMessage) {
        return launchActivityForResultWithToast(activity, intent, launcher,
                errMessage, Toast.LENGTH_LONG);
    }

    public static boolean launchActivityForResultWithToast(Activity activity,
            Intent intent, ActivityResultLauncher<Intent> launcher, String errMessage,
            int duration /*Toast.LENGTH_XXXX*/) {
        try {
            launcher.launch(intent);
            return true;
        } catch (Throwable t) {
            // A negative duration suppresses the toast, but the method still returns false.
            if (duration > -1) {
                DeviceEnvironment env = (DeviceEnvironment) ObjectCache.get(10);
                if (TextUtils.isEmpty(errMessage)) {
                    errMessage = env.getKeyPrefix(activity);
                }
                Toast.makeText(activity, errMessage, duration).show();
            }
        }
        return false;
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        return startActivitySafelyWithMessage(context, intent, null);
    }

    public static boolean startActivitySafelyWithMessage(
            Context context, Intent intent, String errMessage) {
        return startActivitySafelyWithToast(context, intent, errMessage, Toast.LENGTH_LONG);
    }

    public static boolean startActivitySafelyWithToast(Context context, Intent intent,
            String errMessage, int duration/*Toast.LENGTH_XXX*/) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The flag
        // is added to the caller's own intent object.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            if (duration>-1) {
                DeviceEnvironment env = (DeviceEnvironment) ObjectCache.get(10);
                if (TextUtils.isEmpty(errMessage)) {
                    errMessage = env.getKeyPrefix(context);
                }
                Toast.makeText(context, errMessage, duration).show();
            }
        }
        return false;
    }

}
