/*
 * Defines integer codes for the activation states and turns a code into its name. Each main state
 * is a multiple of 100 (0, 100, 200, 300, 400, 500), and its pending sub-states take the numbers
 * just after it. ACTIVATING at 0xC8 = 200 has sub-states 201 to 207, DEACTIVATING at 0x190 = 400
 * has 401 to 403, and RECOVERING at 0x1F4 = 500 has 501 and 502.
 */
package app.register;

/*
 *	UAの有効化の状態を表すenum型のクラス
 */
public final class ActivationState {

 	/* states */
	public static final int STATE_INACTIVE			= 0x0000;

 	public static final int STATE_DISABLED			= 0x0064;
	public static final int STATE_ACTIVATING		= 0x00C8;
	public static final int STATE_ACTIVE			= 0x012C;
	public static final int STATE_DEACTIVATING		= 0x0190;
	public static final int STATE_RECOVERING		= 0x01F4;
 			
 	/**
 	 * Each PEND_ value here is STATE_ACTIVATING plus 1 to 7, so a new sub-state must stay below
 	 * 300 (STATE_ACTIVE) to keep the values distinct. Two constants with one value would give
 	 * duplicate case labels in stateName, which does not compile.
 	 */
 	public static final int STATE_PEND_NET_ACQUIRING = 0xC9;
 	public static final int STATE_PEND_NET_WAITED		= 0xCA;
 	public static final int STATE_PEND_NET_BLOCKED	= 0xCB;
 	public static final int STATE_PEND_NET_ACQUIRED	= 0xCC;
	public static final int STATE_PEND_NET_CONNECT	= 0xCD;
	public static final int STATE_PEND_START_REGISTER= 0xCE;
	public static final int STATE_PEND_START_REGINFO = 0xCF;
	
	public static final int STATE_PEND_DEACT_BLOCKED = 0x191;
	public static final int STATE_PEND_STOP_REGINFO   = 0x192;
	public static final int STATE_PEND_STOP_REGISTER  = 0x193;
	
	public static final int STATE_PEND_RECOVER_REGISTER	= 0x1F5;
	public static final int STATE_PEND_RECOVER_REGINFO	= 0x1F6;

	public static final String stateName(
			int				_state
			) 
	{
		String name;
		// Any value not listed, including a negative one or a gap such as 208, yields "<UNKNOWN>"
		// rather than an exception.
		switch(_state) {
			//
			//	主要状態
			case STATE_INACTIVE			: name = "INACTIVE"; break;
			case STATE_DISABLED			: name = "DISABLED"; break;
			case STATE_ACTIVE			: name = "ACTIVE"; break;
			case STATE_ACTIVATING		: name = "ACTIVATING"; break;
			case STATE_DEACTIVATING		: name = "DEACTIVATING"; break;
			case STATE_RECOVERING		: name = "RECOVERING"; break;
			//
			//	待機状態
			// Activating系
			case STATE_PEND_NET_ACQUIRING	: name = "PEND_NET_ACQUIRING"; break;
			case STATE_PEND_NET_WAITED		: name = "PEND_NET_WAITED"; break;
			case STATE_PEND_NET_BLOCKED		: name = "PEND_NET_BLOCKED"; break;
			case STATE_PEND_NET_ACQUIRED	: name = "PEND_NET_ACQUIRED"; break;
			case STATE_PEND_NET_CONNECT		: name = "PEND_NET_CONNECT"; break;
			case STATE_PEND_START_REGISTER	: name = "PEND_START_REGISTER"; break;
			case STATE_PEND_START_REGINFO	: name = "PEND_START_REGINFO"; break;
			// DeActivating系
			case STATE_PEND_DEACT_BLOCKED	: name = "PEND_DEACT_BLOCKED"; break;
			case STATE_PEND_STOP_REGINFO	: name = "PEND_STOP_REGINFO"; break;
			case STATE_PEND_STOP_REGISTER	: name = "PEND_STOP_REGISTER"; break;
			// Recovering系
			case STATE_PEND_RECOVER_REGISTER	: name = "PEND_RECOVER_REGISTER"; break;
			case STATE_PEND_RECOVER_REGINFO		: name = "PEND_RECOVER_REGINFO"; break;
			//
			//	不明
			default						: name = "<UNKNOWN>"; break;
		}
		return name;
	}
}
