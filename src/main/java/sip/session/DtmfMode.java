package sip.session;

public final class DtmfMode {
	/**
	 * Not supported DTMF
	 */
	public static final int NONE = 0;
	/** 
	 * Inband mode: Send DTMF with RTP stream.
	 */
	public static final int INBAND = 1;
	/**
	 * Outband mode: Send DTMF with out of RTP stream.
	 */
	public static final int OUTBAND = 2;

	/**
	 * Converts DTMF mode into numerical values.
	 * 
	 * @param modeStr DTMF mode of string type 
	 * @return  DTMF mode when conversion succeeded. Returns -1 if the 
	 * conversion failed.
	 */
	static public int parseMode(String modeStr) {
		// Matching ignores case; null or unrecognized text fails every test and yields -1.
		if ("NONE".equalsIgnoreCase(modeStr)) {
			return NONE;
		}
		if ("INBAND".equalsIgnoreCase(modeStr)) {
			return INBAND;
		}
		if ("OUTBAND".equalsIgnoreCase(modeStr)) {
			return OUTBAND;
		}
		return -1;
	}

	/**
	 * Converts DTMF mode from numeric value to text value. 
	 * Returns text in mode. 
	 * @param mode DTMF mode of numerical value. 
	 * @return Text in mode.
	 */
	static public String formatMode(int mode) {
		switch(mode) {
		case NONE: return "None";
		case INBAND: return "Inband";
		case OUTBAND: return "Outband";
		// -1, the parse-failure value, gets its own text, apart from any other unlisted value.
		case -1: return "Uknown";
		default: return "<Uknown>";
		}
	}
}
