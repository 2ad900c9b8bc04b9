/*
 * Schedules and cancels the wake-up alarm that fires the recovery intent from ImsServiceStarter.
 * scheduleAlarm always cancels the current alarm first. It then sets a one-shot elapsed-realtime
 * alarm after the configured interval, unless push call is enabled or the interval is not
 * positive.
 */
package app.recovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.call.ComUtil;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.SecureSettingsUtils;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.service.ImsServiceStarter;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.WakefulTriggerRegister;

import ims.ui.PrefKeys;

public class ServiceRecovery {

    private static final String TAG = "ServiceRecovery";

    public static void cancelAlarm(Context context) {
        Logger.debug(TAG, "cancelAlarm");
        AlarmManager alarmManager =
            (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context));
    }
    private static PendingIntent createAlarmIntent(Context context) {
        // The same request code 0 and intent are used each time, so cancelAlarm matches the alarm
        // set by scheduleAlarm.
        return PendingIntent.getBroadcast(context, 0, ImsServiceStarter.createRecoveryIntent(context),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int getRecoveryIntervalMillis(Context context) {
        int interval;
        try {
            interval = ComUtil.getIntSettingForCall(context, PrefKeys.RECOVERY_INTERVAL);
        } catch (Exception ex) {
            Logger.warning(TAG, "Settings has not been initialized");
            // Abnormal :Do not use prefKey.
            String defaultInterval = context.getString(
                    ResourceIds.StringIds.recoveryIntervalMinutesId());
            // When the settings are not ready, the interval comes from a resource string that is
            // decrypted and parsed as minutes.
            interval = Integer.valueOf(SecureSettingsUtils.decrypt(defaultInterval));
        }
        Logger.debug(TAG, "getRecoveryIntervalMinutes: " + interval);
        // Minutes become milliseconds; for example 15 gives 900000. Values above 35791 overflow
        // int.
        return interval * 60 * 1000;
    }

    public static void recoverService(Context context) {
        Logger.debug(TAG, "recoveryService");
        // The wakeful trigger is registered before the alarm is scheduled.
        WakefulTriggerRegister.register(context);
        scheduleAlarm(context);
    }

    public static void scheduleAlarm(Context context) {
        // cancel current alarm.
        cancelAlarm(context);

        int interval = getRecoveryIntervalMillis(context);

        // do not schedule if push call is enabled.
        if (PushCallUtils.isPushCallEnabled(context)) {
            // -1 marks the alarm as disabled; a configured interval of 0 or less also skips
            // scheduling.
            interval = -1;
        }

        // schedule recovery alarm.
        if (interval > 0) {
            AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            NetworkUtil.wrapAlarm(alarmManager).set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval,
                    createAlarmIntent(context));
        }
        Logger.debug(TAG, "setAlarm intervalMillis: " + interval + " (-1: disabled)");
    }
}
