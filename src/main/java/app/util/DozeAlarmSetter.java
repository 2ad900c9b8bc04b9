/*
 * Schedules alarms that may fire while the device is idle in Doze, using exact timing whenever the
 * platform allows it.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class DozeAlarmSetter extends AlarmSetter {
    private static String TAG = "DozeAlarmSetter";

    public DozeAlarmSetter(AlarmManager am) {
        super(am);
    }

    @Override
    public void setAlarm(int type, long triggerAtMillis,
                              PendingIntent operation) {
        // From Android 12, exact alarms need permission, so without it the inexact call that is
        // allowed while idle is used instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12
            if(!alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
                Logger.debug(TAG, "invoke setAndAllowWhileIdle.");
                return;
            }
        }

        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        Logger.debug(TAG, "invoke setExactAndAllowWhileIdle.");
    }
}
