package app.call;

import android.content.Context;

/**
 * Versions kept as string resources, such as the privacy policy version "20230201".
 */
public class VersionUtil {

	/** The string resource read as a number. */
	public static int getInteger(Context context, int resId) {
		return Integer.parseInt(context.getString(resId).trim());
	}
}
