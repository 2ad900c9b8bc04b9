package app.util;

import android.app.AlarmManager;

/**
 * Alarm setters for network timers (retries, recovery, time-outs), which must fire on time also
 * while the device dozes.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** Exact alarms that also fire in idle (DozeAlarmSetter falls back to inexact without permission). */
    public static AlarmSetter createAlarmSetter(AlarmManager alarmManager) {
        return new DozeAlarmSetter(alarmManager);
    }

    public static AlarmSetter wrapAlarm(AlarmManager alarmManager) {
        return createAlarmSetter(alarmManager);
    }
}
