/*
 * Keeps the CPU partly awake during a call by cycling a partial wake lock through WakeLockManager
 * under this class's tag. Once start posts the refresher, it alternately acquires the lock for 60
 * seconds and releases it for 180 seconds, rescheduling itself on the handler each time.
 */
package app.call.state;

import android.content.Context;
import android.os.Handler;

import app.util.Logger;
import app.util.WakeLockManager;

public class CpuWakeControl {
	private static final String TAG = "CallActivity#CpuWakeControl";

	private Handler handler;
	private Runnable refreshTask;
	private WakeLockManager wakeLockManager = null;

	public CpuWakeControl(Context context, Handler handler) {
		wakeLockManager = WakeLockManager.getInstance(context);
		this.handler = handler;
		this.refreshTask = new WakeLockRefresher(handler);
	}

	private void acquireWakeLock() {
		if (!this.isWakeLockHeld()) {
			wakeLockManager.acquire(TAG, 0);
			Logger.info(TAG, "Partial WakeLock acquire.");
		}
	}

	private void releaseWakeLock() {
		if (this.isWakeLockHeld()) {
			wakeLockManager.release(TAG, 0);
			Logger.info(TAG, "Partial WakeLock released.");
		}
	}

	/**
	 * Stopping first releases any held lock and removes a pending refresher, so a repeated start
	 * begins a fresh cycle with an acquire instead of queueing a second refresher.
	 */
	public void start() {
		if (this.handler != null) {
			this.stopRefresh();
			this.handler.post(this.refreshTask);
		}
	}

	/**
	 * After this the handler is null, so start and stopRefresh do nothing.
	 */
	public void destroy() {
		this.stopRefresh();
		this.wakeLockManager = null;
		this.handler = null;
		this.refreshTask = null;
		Logger.info(TAG, "Partial WakeLock destroy.");
	}
	
	public boolean isWakeLockHeld() {
		return wakeLockManager.isHeld(TAG, 0);
	}

	public void stopRefresh() {
		if (this.handler != null) {
			this.releaseWakeLock();
			this.handler.removeCallbacks(this.refreshTask);
		}
	}

	private class WakeLockRefresher implements Runnable {
		private Handler handler;

		public WakeLockRefresher(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			if (this.handler != null) {
				if (CpuWakeControl.this.isWakeLockHeld()) {
					CpuWakeControl.this.releaseWakeLock();
					this.handler.postDelayed(this, 180000);
				} else {
					CpuWakeControl.this.acquireWakeLock();
					this.handler.postDelayed(this, 60000);
				}

			}
		}
	}
}
