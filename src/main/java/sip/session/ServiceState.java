package sip.session;

/**
 * Call service state management class
 */
public final class ServiceState
{

	/** Initial state */
	public static final int INACTIVE = 0;

	/** Finished state */
	public static final int DISABLED = 100;

	/** Activating state */
	public static final int ACTIVATING = 200;

	/** Deactivating state */
	public static final int DEACTIVATING = 400;

	/** Operating state */
	public static final int ACTIVE = 300;

	/** Pending state while sessions are being stopped */
	public static final int PEND_STOP_SESSIONS = 401;

	/** Get net instance waiting state for Non-active state */
	public static final int PEND_NET_ACQUIRING = 301;

	/** Get net instance waiting state for  Active state */
	public static final int PEND_NET_WAITED = 302;

	/** Get net instance blocking state */
	public static final int PEND_NET_BLOCKED = 303;
	
	/** Get net instance finished state */
	public static final int PEND_NET_ACQUIRED = 304;
	
	/**
	 * The values follow neither the lifecycle nor the declaration order. DEACTIVATING (400) is
	 * declared before ACTIVE (300), the PEND_NET states are 301-304 and PEND_STOP_SESSIONS is 401.
	 * Any value outside these ten gives "<UNKNOWN>".
	 */
	static public final String describeServiceState(int serviceState)
	{
		switch(serviceState) {
		case INACTIVE: return "INACTIVE";
		case DISABLED: return "DISABLED";
		case ACTIVATING: return "ACTIVATING";
		case DEACTIVATING: return "DEACTIVATING";
		case ACTIVE: return "ACTIVE";
		case PEND_NET_ACQUIRING: return "PEND_NET_ACQUIRING";
		case PEND_NET_WAITED: return "PEND_NET_WAITED";
		case PEND_NET_BLOCKED: return "PEND_NET_BLOCKED";
		case PEND_NET_ACQUIRED: return "PEND_NET_ACQUIRED";
		case PEND_STOP_SESSIONS: return "PEND_STOP_SESSIONS";
		default: return "<UNKNOWN>";
		}
	}
}
