/*
 * Runs on the handler that DelayedPlayTask posts to and plays SDT on the stored call's session. It
 * skips playback once stopSdt has cleared the timer, and for incoming calls it first calls
 * config.setRouting(2).
 */
package app.call.state;

import app.sound.Call;
import app.util.Logger;

class PlayRunnable implements Runnable {
	final DelayedPlayTask task;

	PlayRunnable(DelayedPlayTask delayedPlayTask) {
		task = delayedPlayTask;
	}
	
	@Override
	public void run() {
		Logger.info("", "Play SDT: run");
    	if (task.outer.sdtTimer != null) {
        	Logger.info("", "");

        	Call session = task.outer.host.getCallSession(task.callIndex);

        	if (task.outer.host.isIncomingCall()) {
        		task.outer.config.setRouting(2);
        	}

          	session.playSdt();
    	}
    	Logger.info("", "Play SDT: end");
	}
}
