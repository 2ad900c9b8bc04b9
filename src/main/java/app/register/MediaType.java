/*
 * Maps "audio" and "video", ignoring case, to VOICE (1) and VIDEO (2); any other string, null
 * included, gives UNSUPORTED (0).
 */
package app.register;

/*
 *	メディア種別のenum型を表現するクラス
 */
public final class MediaType {

	public static final int VOICE = 1;
	public static final int VIDEO = 2;
	public static final int UNSUPORTED = 0;
	
	public static final int parseMediaType(
			String	type
			) {
		if(	"audio".equalsIgnoreCase(type)) {
			return VOICE;
		} else if("video".equalsIgnoreCase(type)) {
			return VIDEO;
		} else {
			return UNSUPORTED;
		}
	}
}
