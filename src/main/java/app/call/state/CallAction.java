package app.call.state;

import java.io.Serializable;

/**
 * The class is serializable, so changing the fields changes its serialized form.
 */
@SuppressWarnings("serial")
public class CallAction implements Serializable {
	
	/**
	 * ACTION Constant
	 */
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_ACCEPT = 2;
	public static final int ACTION_REJECT = 3;
	public static final int ACTION_TERMINATE = 4;
	public static final int ACTION_KEYPAD = 5;
	public static final int ACTION_SPEAKER = 6;
	public static final int ACTION_MUTE = 7;
	public static final int ACTION_HOLD = 8;
	public static final int ACTION_BLUETOOTH = 9;
	public static final int ACTION_SPEAKER_DEFAULT_ROUTE_SPEAKER = 10;
	public static final int ACTION_BLUETOOTH_DEFAULT_ROUTE_SPEAKER = 11;
	
	/**
	 * RESULT Constant
	 */
	public static final int POS_START = 1;
	public static final int POS_END = 2;
	
	/**
	 * Main action, one of the ACTION constants. Any other value prints as "Unknown".
	 */
	private int x;
	/**
	 * Sub action: POS_START, POS_END, or POS_UNKNOWN (0) when not given.
	 */
	private int y;
	
	/**
	 * Create CallAction object
	 * @param x is main action(defined by ACTION Constant)
	 * @param y is sub action(defined by RESULT Constant)
	 */
	public CallAction(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Create CallAction object
	 * @param x is main action(defined by ACTION Constant)
	 * <br>RESULT is set to POS_UNKNOWN.
	 */
	public CallAction(int x) {
		this.x = x;
		// Zero matches neither POS_START nor POS_END, so toString prints the action name alone.
		this.y = POS_UNKNOWN;
	}
	
	/**
	 * Get sub action
	 */
	public final int getY() {
		return y;
	}
	
	/**
	 * Get main action
	 */
	public final int getX() {
		return x;
	}
	
	/**
	 * Action string
	 * @return name of the action, followed by the sub action if any
	 */
	public String toString() {
		String ret = "Unknown";
		switch(x) {
		case ACTION_CANCEL:					ret = "CANCEL";							break;
		case ACTION_ACCEPT:					ret = "ACCEPT";							break;
		case ACTION_REJECT:					ret = "REJECT";							break;
		case ACTION_TERMINATE:				ret = "TERMINATE";						break;
		case ACTION_KEYPAD:					ret = "KEYPAD";							break;
		case ACTION_SPEAKER:				ret = "SPEAKER";						break;
		case ACTION_MUTE:					ret = "MUTE";							break;
		case ACTION_HOLD:					ret = "HOLD";							break;
		case ACTION_BLUETOOTH:				ret = "BLUETOOTH";						break;
		case ACTION_SPEAKER_DEFAULT_ROUTE_SPEAKER:
											ret = "SPEAKER_DEFAULT_ROUTE_SPEAKER";	break;
		case ACTION_BLUETOOTH_DEFAULT_ROUTE_SPEAKER:
											ret = "BLUETOOTH_DEFAULT_ROUTE_SPEAKER";break;
		}
		
		// The sub action is appended after a space. For example, ACTION_HOLD with POS_END gives
		// "HOLD END".
		switch(y) {
		case POS_START:						ret += " START";						break;
		case POS_END:						ret += " END";							break;
		}
		return ret;
	}
	
	/**
	 * Result Constant
	 */
	private static final int POS_UNKNOWN = 0;
}
