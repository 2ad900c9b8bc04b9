/*
 * Schedules numbered timeouts on an Android Handler and reports each one to a TimerListener with
 * the id and channel given when it was started. A map keyed by the id's decimal string holds the
 * pending runnable, so at most one timer per id exists. Cancelling removes both the posted
 * callback and the map entry, and a timeout fires the listener only if its entry is still in the
 * map.
 */
package app.call.state;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

public class CallTimer {
	
	private Handler handler;
	private TimerListener listener;
	/**
	 * Keys are String.valueOf(id); an entry is present only from posting until the timeout runs or
	 * a cancel removes it.
	 */
	private HashMap<String, TimerRunnable> timers= new HashMap<String, TimerRunnable>();
	
	
	public CallTimer(Handler handler, TimerListener listener) {
		super();
		this.handler = handler;
		this.listener = listener;
		Logger.debug("CallActivity#Timer", "create");
	}

	public synchronized void cancelAll() {
		Logger.debug("CallActivity#Timer", "cancelTimer: all");
		for(Map.Entry<String, TimerRunnable> entry: this.timers.entrySet()) {
			Logger.debug("CallActivity#Timer", "cancelTimer: id=" + entry.getKey());
			handler.removeCallbacks(entry.getValue());
		}
		this.timers.clear();
	}
	
	public synchronized void cancelTimer(int id) {
		String timerId = String.valueOf(id);
		Logger.debug("CallActivity#Timer", "cancelTimer: id=" + timerId);
		TimerRunnable runnable = timers.get(timerId);
		if (runnable != null) {
			handler.removeCallbacks(runnable);
			timers.remove(timerId);
		} else {
			Logger.debug("CallActivity#Timer", "cancelTimer: not started");
		}
	}
	
	public synchronized boolean isTimerStarted(int id) {
		String timerId = String.valueOf(id);
		TimerRunnable runnable = timers.get(timerId);
		Logger.debug("CallActivity#Timer", 
				"isTimerStarted: id=" + timerId + " : " + (runnable != null));
		return runnable != null;
	}
	
	/**
	 * Replaces any pending timer with this id, so the delay counts from now. startTimer instead
	 * keeps the earlier timer and drops the new delay and channel.
	 */
	public synchronized void restartTimer(int id, int option, long delay) {
		String timerId = String.valueOf(id);
		Logger.debug("CallActivity#Timer", 
				"restartTimer: id=" + timerId + 
				" ch=" + option + " value=" + delay);
		TimerRunnable runnable = timers.get(timerId);
		
		if (runnable != null) {
			this.cancelTimer(id);
		}
		runnable = new TimerRunnable(id, option);
		timers.put(timerId, runnable);
		this.handler.postDelayed(runnable, delay);
	}
	
	public synchronized void startTimer(int id, int option, long delay) {
		String timerId = String.valueOf(id);
		Logger.debug("CallActivity#Timer", 
				"startTimer: id=" + timerId + 
				" ch=" + option + " value=" + delay);
		TimerRunnable runnable = timers.get(timerId);
		if (runnable == null) {
			runnable = new TimerRunnable(id, option);
			timers.put(timerId, runnable);
			this.handler.postDelayed(runnable, delay);
		} else {
			Logger.debug("CallActivity#Timer", "startTimer: already started");
		}
	}
	
	private class TimerRunnable implements Runnable {
		int timerId;
		int channel;
		
		public TimerRunnable(int timerId, int channel) {
			super();
			this.timerId = timerId;
			this.channel = channel;
		}

		/**
		 * Runs on the handler's thread without taking the CallTimer lock. The map check skips a
		 * runnable that a cancel already removed. The entry is removed only after onTimeout
		 * returns, so a startTimer for the same id called from inside onTimeout finds it present
		 * and posts nothing.
		 */
		@Override
		public void run() {
			Logger.debug("CallActivity#Timer", 
					"timeout: id=" + timerId + " ch=" + channel);
			TimerRunnable runnable = timers.get(String.valueOf(timerId));
			if (runnable != null) {
				listener.onTimeout(timerId, channel);
				timers.remove(String.valueOf(timerId));
			}
		}
	}

	public interface TimerListener {
		public void onTimeout(int timerId, int option);
	}
}
