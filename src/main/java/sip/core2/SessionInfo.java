package sip.core2;

import sip.core.StackConfig;

/**
 * {@code SessionInfo} defines methods to get parameters common to all sessions.
 */
public interface SessionInfo extends StackConfig {

	/**
	 * Checks corresponding session is enabled
	 * @param role role of the session
	 * @return true if session with specified role is allowed
	 */
	boolean isEnabled(int role);

	/**
	 * Identity strings of the shared session context; implementations define their values.
	 */
	String getId();

	String getTitle();

	String getLabel();

}
