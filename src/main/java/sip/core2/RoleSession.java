package sip.core2;

import net.oblafen.AudioRoute;

import sip.core.SipAddress;
import sip.core.SipSession;

/**
 * A SipSession tagged with a role index into ROLE_NAMES; the role cannot change after
 * construction.
 */
public abstract class RoleSession extends SipSession {

	/**
	 * Must be 0, 1 or 2. getModeName indexes ROLE_NAMES with it and throws
	 * ArrayIndexOutOfBoundsException otherwise; role 2 gives "Bridge".
	 */
	private int role;

	/**
	 * Name of each role. Element should be ordered by role id
	 */
	static final String	ROLE_NAMES[] = {
		"Master",
		"Slave",
		"Bridge"
	};

	/**
	 * Constructor with role to play, and initial start time.
	 * @param role role to play
	 * @param uri target of the client transaction
	 * @param sessionId session ID
	 * @param from address of originator
	 * @param startTime start time of the session
	 * @param to address of the destination
	 * @param timeoutInSeconds timeout in seconds
	 * @param callable party group of the session
	 */
	public RoleSession(int role, AudioRoute uri, String sessionId, SipAddress from,
			long startTime, SipAddress to, long timeoutInSeconds, ParticipantGroup callable) {

		super(uri, sessionId, from, startTime, to, timeoutInSeconds, callable);
		this.role = role;

	}

	/**
	 * Constructor with role to play.
	 * @param role role to play
	 * @param uri target of the client transaction
	 * @param sessionId session ID
	 * @param from address of originator
	 * @param to address of destination
	 * @param callable party group of the session
	 */
	public RoleSession(int role, AudioRoute uri, String sessionId, SipAddress from,
			SipAddress to, ParticipantGroup callable) {

		super(uri, sessionId, from, to, callable);
		this.role = role;
	}

	@Override
	protected String getDefaultTag() {
		return "ktag-";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		// Equality rests only on the session id, so any SipSession with the same id matches.
		// hashCode uses the same id to stay consistent.
		if (!(obj instanceof SipSession)) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		SipSession sess = (SipSession)obj;
		return getSessionId().equals(sess.getSessionId());
	}
	
	@Override
	public int hashCode() {
		return getSessionId().hashCode();
	}
	
	int getRole() {
		return role;
	}
	
	@Override
	public String getModeName(){
		return ROLE_NAMES[getRole()];
	}
	
}
