/*
 * Reports whether at least one activity can handle a bare intent built from the given action. Only
 * the size of the list returned for MATCH_DEFAULT_ONLY is read.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ActivityChecker {

	public static boolean isActivityAvailable(Context context, String action) {
		Intent intent = new Intent(action);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = IntentExtras.queryActivities(pm, intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (activities.size() > 0) {
			return true;
		}
		return false;
	}

}
