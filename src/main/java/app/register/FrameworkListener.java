package app.register;

import sip.core2.SipEventListener;

/*
 * Framework Listener Interface
 */
public interface FrameworkListener extends SipEventListener {

	/* event handling */
	public void onFrameworkEvent(FrameworkEvent event);
}
