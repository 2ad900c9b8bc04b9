package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Sets one-shot alarms on an AlarmManager. This base sets a plain (inexact) alarm; subclasses
 * choose exact, idle-proof or alarm-clock alarms.
 */
public class AlarmSetter {

    protected final AlarmManager alarmManager;

    public AlarmSetter(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        setAlarm(type, triggerAtMillis, operation);
    }

    public void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
        alarmManager.set(type, triggerAtMillis, operation);
    }
}
