package tracker;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows which activity is in front, and which activity classes asked to be tracked.
 */
public class ActivityTracker {
    private static final Set<Class<?>> registered = new HashSet<Class<?>>();

    private Activity resumed;

    public static synchronized void register(Class<?> activityClass) {
        registered.add(activityClass);
    }

    public synchronized void onActivityResumed(Activity activity) {
        resumed = activity;
    }

    public synchronized void onActivityPaused(Activity activity) {
        if (resumed == activity) {
            resumed = null;
        }
    }
}
