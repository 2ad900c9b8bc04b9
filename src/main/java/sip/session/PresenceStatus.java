/*
 * Maps presence names, compared case-insensitively, to integer codes.
 */
package sip.session;

public final class PresenceStatus
{
	public static final int AVAILABLE = 0;
	public static final int DND = 1;
	public static final int OFFLINE = 2;
	public static final int UNKNOWN = 0xffffffff;

	static public int parsePresence(String presenceStr)
	{
		if ("AVAILABLE".equalsIgnoreCase(presenceStr)) {
			return AVAILABLE;
		}
		if ("DND".equalsIgnoreCase(presenceStr)) {
			return DND;
		}
		if ("OFFLINE".equalsIgnoreCase(presenceStr)) {
			return OFFLINE;
		}
		if ("UNKNOWN".equalsIgnoreCase(presenceStr)) {
			return UNKNOWN;
		}
		// Null or unmatched text gives -1, equal to UNKNOWN since 0xffffffff is -1 as an int.
		return -1;
	}



}
