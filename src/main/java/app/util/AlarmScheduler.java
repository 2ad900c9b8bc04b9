package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay on its own worker threads and backs each task with a wake-up alarm that
 * broadcasts the given action. The owner hands that broadcast to handleAlarm, which runs the task
 * at once if the device slept past its time; a task runs only once either way.
 */
public class AlarmScheduler {
    private static final String TAG = "AlarmScheduler";
    private static final String EXTRA_TASK_ID = "alarm_task_id";

    private final ScheduledThreadPoolExecutor executor;
    private final Context context;
    private final String action;
    private final AlarmManager alarmManager;
    private final Map<Integer, AlarmTask> tasks = new HashMap<>();
    private int nextId = 0;

    private AlarmScheduler(int threads, String action, Context context) {
        this.executor = new ScheduledThreadPoolExecutor(threads);
        this.action = action;
        this.context = context.getApplicationContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmScheduler create(int threads, String action, Context context) {
        return new AlarmScheduler(threads, action, context);
    }

    public ScheduledFuture<?> scheduleTask(Runnable runnable, long delay, TimeUnit unit) {
        AlarmTask task;
        synchronized (tasks) {
            task = new AlarmTask(++nextId, runnable);
            tasks.put(task.id, task);
        }
        task.future = executor.schedule(task, delay, unit);
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + unit.toMillis(delay), task.alarmIntent);
        return task;
    }

    /**
     * Runs the task named by the alarm unless it has already run or was cancelled.
     */
    public void handleAlarm(Intent intent) {
        AlarmTask task;
        synchronized (tasks) {
            task = tasks.get(intent.getIntExtra(EXTRA_TASK_ID, -1));
        }
        if (task != null && !executor.isShutdown()) {
            Logger.debug(TAG, "handleAlarm: id=[" + task.id + "]");
            executor.execute(task);
        }
    }

    public void shutdown() {
        ArrayList<AlarmTask> pending;
        synchronized (tasks) {
            pending = new ArrayList<>(tasks.values());
        }
        for (AlarmTask task : pending) {
            task.cancel(false);
        }
        executor.shutdownNow();
    }

    private class AlarmTask extends FutureTask<Object> implements ScheduledFuture<Object> {
        final int id;
        final PendingIntent alarmIntent;
        ScheduledFuture<?> future;

        AlarmTask(int id, Runnable runnable) {
            super(runnable, null);
            this.id = id;
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_TASK_ID, id);
            this.alarmIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        protected void done() {
            synchronized (tasks) {
                tasks.remove(id);
            }
            alarmManager.cancel(alarmIntent);
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return future != null ? future.getDelay(unit) : 0;
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
        }
    }
}
