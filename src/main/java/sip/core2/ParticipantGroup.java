package sip.core2;

import sip.MethodList;

import sip.core.DialogManager;
import sip.core.SipSession2;

/**
 * Provides a group of party which has given role.
 */
public abstract class ParticipantGroup extends DialogManager {

	/**
	 * Indexes RoleSession.ROLE_NAMES, so it must be 0 to 2 for getLabel to work.
	 */
	private int roleIndex;

	/**
	 * Constructor with role
	 * @param role role of this party to play
	 * @param context common context
	 */
	protected ParticipantGroup(int role, SessionInfo context) {
		super(context);
		this.roleIndex = role;
	}

	@Override
	public String getLabel() {
		return RoleSession.ROLE_NAMES[roleIndex];
	}

	/**
	 * Collects the messages of all sessions into one list.
	 * @return messages of the sessions in the manager
	 */
	public MethodList collectAllSessions() {
		MethodList ml = new MethodList();
		// Sessions without a message list are skipped, and an empty group yields an empty list.
		for (SipSession2 session : this.getHandlers()) {
			MethodList smap = session.getMessageFactory();
			if (smap != null) {
				ml.addAllFrom(smap);
			}
		}
		return ml;
	}
}
