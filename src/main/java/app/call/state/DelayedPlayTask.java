/*
 * Timer task that, when the SDT delay expires on the Timer thread, posts a PlayRunnable to the
 * call screen's handler.
 */
package app.call.state;

import java.util.TimerTask;

class DelayedPlayTask extends TimerTask {
	final CallUi outer;
	final int callIndex;

	DelayedPlayTask(CallUi tsTel, final int currentCallId) {
		outer = tsTel;
		callIndex = currentCallId;
	}
	
	@Override
	public void run() {
		outer.handler.post(new PlayRunnable(this));
	}
}
