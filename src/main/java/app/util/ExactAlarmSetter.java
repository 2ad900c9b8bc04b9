/*
 * Schedules exact alarms and falls back to the parent AlarmSetter scheduling when Android 12 or
 * later denies exact alarms. Unlike the AllowWhileIdle variants, setExact is not allowed to fire
 * during Doze idle.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class ExactAlarmSetter extends AlarmSetter {

    public ExactAlarmSetter(AlarmManager am) {
        super(am);
    }

    @Override
    public void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
        String message;
        // exact alarm発行禁止度が増したOS12において禁止設定状態の場合
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12
            if(!alarmManager.canScheduleExactAlarms()){ //Exact Alarm発行許可が無効の場合
                super.setAlarm(type, triggerAtMillis, operation); //Inexact Alarm発行
                message = "set: call set().";
                Logger.log("ExactAlarmSetter", message);
                return;
            }
        }
        
        //以下、OS12以前もしくは、それ以降のバージョンでもExact Alarm発行許可が有効の場合のみ通過
        alarmManager.setExact(type, triggerAtMillis, operation);
        message = "set: call setExact().";
        Logger.log("ExactAlarmSetter", message);
    }
}
