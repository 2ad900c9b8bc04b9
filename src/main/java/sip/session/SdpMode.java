package sip.session;

/**
  * SDP pause and playback mode class.
 *
 */
public final class SdpMode {

	/**
	 * Inactive mode with silence. 
	 */
	public static final int SDP_INACTIVE_SILENT = 0x41;
	/** 
	 * Inactive mode without media. 
	 */
	public static final int SDP_INACTIVE_NOMEDIA = 0x42;
	/** 
	 * Send-only mode with silence. 
	 */
	public static final int SDP_SENDONLY_SILENT = 0x81;
	/**
	 * Send-only mode without media.
	 */
	public static final int SDP_SENDONLY_NOMEDIA = 0x82;
	/**
	 * Mode that holds and resumes within counterpart media.
	 */
	public static final int RTP_SOUND = 0x100;
	/**
	 * No SDP mode.
	 */
	public static final int NONE = 0x0;

	/**
	 * Converts SDP pause and playback mode text into numerical value.
	 * 
	 * @param sdpMode SDP pause and playback mode in text format
	 * @return Mode value. -1 means the conversion failed. 
	 */
	static public int parseSdpMode(String sdpMode)
	{
		// Matching ignores case and expects the constant names themselves; null or any other text
		// returns -1, which no mode uses.
		if ("NONE".equalsIgnoreCase(sdpMode)) {
			return NONE;
		}
		if ("SDP_INACTIVE_SILENT".equalsIgnoreCase(sdpMode)) {
			return SDP_INACTIVE_SILENT;
		}
		if ("SDP_INACTIVE_NOMEDIA".equalsIgnoreCase(sdpMode)) {
			return SDP_INACTIVE_NOMEDIA;
		}
		if ("SDP_SENDONLY_SILENT".equalsIgnoreCase(sdpMode)) {
			return SDP_SENDONLY_SILENT;
		}
		if ("SDP_SENDONLY_NOMEDIA".equalsIgnoreCase(sdpMode)) {
			return SDP_SENDONLY_NOMEDIA;
		}
		if ("RTP_SOUND".equalsIgnoreCase(sdpMode)) {
			return RTP_SOUND;
		}
		return -1;
	}

	/**
	 * Converts SDP mode from numerical value into text.
	 * 
	 * @param sdpMode SDP mode in numerical value
	 * @return Text of SDP mode
	 */
	static public String formatSdpMode(int sdpMode)
	{
		switch(sdpMode) {
		case NONE: return "None";
		case SDP_INACTIVE_SILENT: return "SDP_INACTIVE_SILENT";
		case SDP_INACTIVE_NOMEDIA: return "SDP_INACTIVE_NOMEDIA";
		case SDP_SENDONLY_SILENT: return "SDP_SENDONLY_SILENT";
		case SDP_SENDONLY_NOMEDIA: return "SDP_SENDONLY_NOMEDIA";
		case RTP_SOUND: return "RTP_SOUND";
		// -1, the parse-failure value, is reported as "Uknown"; every other unlisted value as
		// "<Uknown>".
		case -1: return "Uknown";
		default: return "<Uknown>";
		}
	}

	/**
	 * Returns whether the mode is an inactive mode.
	 * @param sdpMode SDP mode
	 * @return Returns true in case of an inactive mode.
	 */
	static public boolean isInactive(int sdpMode)
	{
		// Only the two SDP_INACTIVE values count (0x41, 0x42); the send-only values (0x81, 0x82),
		// RTP_SOUND and NONE give false.
		switch (sdpMode) {
		case SDP_INACTIVE_SILENT:
		case SDP_INACTIVE_NOMEDIA:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns whether media is silent or not. 
	 * @param sdpMode SDP mode
	 * @return Returns true in case of silent media
	 */
	static public boolean isSilent(int sdpMode)
	{
		// The values ending in 1 (0x41, 0x81) are the silent ones; those ending in 2 mean no media
		// and give false, as do RTP_SOUND and NONE.
		switch (sdpMode) {
		case SDP_INACTIVE_SILENT:
		case SDP_SENDONLY_SILENT:
			return true;
		default:
			return false;
		}
	}
}
