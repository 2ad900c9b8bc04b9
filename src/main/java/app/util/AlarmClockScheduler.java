/*
 * Schedules alarms through AlarmManager.setAlarmClock. Elapsed-realtime triggers are first
 * converted into wall-clock time, because AlarmClockInfo takes an epoch time.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

public class AlarmClockScheduler extends AlarmSetter {
    private static String tag = "WakefulAlarmSetter";

    public AlarmClockScheduler(AlarmManager alarmManager) {
        super(alarmManager);
    }

    private long toEpochMillis(int type, long triggerAtMillis) {
        switch (type) {
            case AlarmManager.ELAPSED_REALTIME:
            case AlarmManager.ELAPSED_REALTIME_WAKEUP:
                // Shifts the trigger by the current gap between the wall clock and the boot clock.
                // With wall time 1,000,000, elapsed 200,000 and trigger 260,000, the result is
                // 1,060,000, sixty seconds ahead; RTC types fall through unchanged.
                return System.currentTimeMillis() - SystemClock.elapsedRealtime() + triggerAtMillis;
        }
        return triggerAtMillis;
    }

    @Override
    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        long epochMillis = toEpochMillis(type, triggerAtMillis);
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(epochMillis, null);
        alarmManager.setAlarmClock(info, operation);

        Logger.v(tag, "invoke setAlarmClock.");
    }
}
