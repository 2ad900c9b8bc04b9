/*
 * Converts feature mode text to the DISABLED, ENABLED and MANDATORY codes and back, with UNDEFINED
 * (-1) for anything else.
 */
package app.register;

/*
 *	featureモードのenum型を表現するクラス
 */
public final class FeatureMode {

	public static final int DISABLED = 0;
	public static final int ENABLED = 1;
	public static final int MANDATORY = 2;
	
	// "Disabled", "Enabled", "Mandatory"のいずれにも該当しない場合
	public static final int UNDEFINED = -1;
	
	/**
	 * Compares the parsed codes, so case is ignored and two unrecognised strings, null included,
	 * count as the same mode: sameMode("x", null) is true.
	 */
	public static final boolean sameMode(String m1, String m2) {
		return (parseMode(m1) == parseMode(m2));
	}
	public static final int parseMode(
			String	mode
			) {
		if("Disabled".equalsIgnoreCase(mode)) {
			return DISABLED;
		} else if("Enabled".equalsIgnoreCase(mode)) {
			return ENABLED;
		} else if("Mandatory".equalsIgnoreCase(mode)) {
			return MANDATORY;
		} else {
			return UNDEFINED;
		}
	}
	public static final String modeName(
			int	mode
			) {
		switch(mode) { 
		case DISABLED:	return "Disabled";
		case ENABLED:	return "Enabled";
		case MANDATORY:	return "Mandatory";
		case UNDEFINED:	return "UNDEFINED";
		default:	return "<Undefined>";
		}
	}
}
