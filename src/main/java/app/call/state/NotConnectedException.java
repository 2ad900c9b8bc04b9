package app.call.state;

/**
 * Thrown when an outgoing call is made while the terminal is not registered or not connected to
 * the IMS service; the call screen then shows dialog 6.
 */
public class NotConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotConnectedException(String message) {
		super(message);
	}
}
