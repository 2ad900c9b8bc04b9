/*
 * Runs a timer that switches logging off. scheduleTimeout or setAlarm sets an RTC_WAKEUP alarm
 * whose broadcast comes back to this receiver; onReceive then rebroadcasts ACTION_ENABLE_TIMEOUT,
 * turns the settings off and posts a notification. Each call reads and writes settings through a
 * new PhoneServiceConfig. createAlarmIntent and isAlarmScheduled build matching intents, so
 * setting, cancelling and checking all refer to one alarm.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;

import app.device.DeviceEnvironment;

import app.notification.NotificationHelper;

import app.phone.PhoneServiceConfig;

import app.util.AlarmSetter;
import app.util.Logger;
import app.util.NetworkUtil;

public class LogEnableReceiver extends BroadcastReceiver {

    private static final String TAG = "LogEnableReceiver";

    public static final String ACTION_ENABLE_TIMEOUT = DeviceEnvironment.configValue2 + "ENABLE_TIMEOUT";
    public static final String ACTION_MY_ENABLE_TIMEOUT = DeviceEnvironment.configValue2 + "MY_ENABLE_TIMEOUT";

    public static boolean isLogEnabled(Context context) {
        return getLogSettings(context).isEnabled();
    }

    public static void scheduleTimeout(Context context) {
        PhoneServiceConfig phoneServiceConfig = getLogSettings(context);
        // The value from getLastSeenTime is used as the timeout length in milliseconds, counted
        // from now.
        long timeout = phoneServiceConfig.getLastSeenTime();
        setAlarm(context, timeout);
    }

    public static void cancelAlarm(Context context) {
        PendingIntent intent = createAlarmIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches alarms by an equal PendingIntent, so rebuilding it here finds the
        // one set by setAlarm.
        alarmManager.cancel(intent);
    }

    public static boolean isAlarmScheduled(Context context) {
        Intent intent = new Intent(ACTION_MY_ENABLE_TIMEOUT, null, context, LogEnableReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one
        // exists, so non-null means createAlarmIntent has already made one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        return (sender != null ? true : false);
    }

    public static void setAlarm(Context context, long timeout) {
        Logger.d(TAG, "setAlarm: timeout=[" + timeout + "ms]");

        AlarmSetter alarmSetter = NetworkUtil.createAlarmSetter(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long firstSeenTime = System.currentTimeMillis();
        // Example: a timeout of 3,600,000 ms set at time T fires at T + 3,600,000 and wakes the
        // device if it is asleep; T is stored afterwards through setFirstSeenTime.
        long timeoutTime = firstSeenTime + timeout;

        PendingIntent intent = createAlarmIntent(context);

        alarmSetter.set(AlarmManager.RTC_WAKEUP, timeoutTime, intent);
        getLogSettings(context).setFirstSeenTime(firstSeenTime);
    }

    public static void setLogEnabled(Context context, boolean enable) {
        Logger.d(TAG, "Setting log enable:" + enable);

        PhoneServiceConfig phoneServiceConfig = getLogSettings(context);
        phoneServiceConfig.setEnabled(enable);
    }

    public static void showNotification(Context context, int notifyId) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(Intent.ACTION_MAIN, null, context.getApplicationContext(),
                ConfirmPermissionActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver; RESET_TASK_IF_NEEDED brings the app's task forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.createSoundNotification(
                context,
                R.drawable.ic_notify_app,
                context.getString(notifyId),
                context.getString(R.string.app_voip),
                context.getString(notifyId),
                pintent,
                Settings.System.DEFAULT_NOTIFICATION_URI);

        // Auto-cancel removes the notification once it is tapped.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        // Fixed id 0, so each call replaces the notification posted by the previous one.
        mNotificationManager.notify(0, notification);
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(ACTION_MY_ENABLE_TIMEOUT, null, context, LogEnableReceiver.class);
        // Request code 0 with the same action and class gives the same PendingIntent each time;
        // FLAG_UPDATE_CURRENT keeps it while refreshing its extras.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PhoneServiceConfig getLogSettings(Context context) {
        return new PhoneServiceConfig(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive: action=[" + intent.getAction() + "]");

        // Only the alarm's own action is handled; any other action is only logged.
        if (ACTION_MY_ENABLE_TIMEOUT.equals(intent.getAction())) {
            // Announce the timeout to the rest of the app
            context.sendBroadcast(new Intent(ACTION_ENABLE_TIMEOUT));

            PhoneServiceConfig phoneServiceConfig = getLogSettings(context);
            phoneServiceConfig.setEnabled(false);

            // Logs are cleared only when isLogEnabled reports false after setEnabled(false) above.
            if (!phoneServiceConfig.isLogEnabled()) {
                phoneServiceConfig.clearLogs();
            }
            phoneServiceConfig.setLoggingEnabled(false);

            showNotification(context, R.string.com0613_toast_disable);
        }
    }

}
