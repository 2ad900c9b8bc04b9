/*
 * Reference-counts Android wake locks per name and type on top of PowerManager. Each name-and-type
 * pair maps to one entry that owns a WakeLock. The platform lock is acquired when the count rises
 * from 0 and released when release brings it back to 0. Entries stay in the map afterwards, so the
 * same WakeLock object is reused on the next acquire. Public mutators are synchronized on the
 * single instance, and getInstance must run once with a Context before getExistingInstance returns
 * non-null.
 */
package app.util;

import android.content.Context;
import android.os.PowerManager;

import app.device.ObjectCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WakeLockManager {
    private final static String tag = "WakeLockManager";

    public final static int TYPE_PARTIAL = 0;
    public final static int TYPE_PROXIMITY_SCREEN_OFF = 1;

    /**
     * When true, each acquire and release logs the counts held for that lock type.
     */
    private static boolean debugLogging = true;
    private static WakeLockManager instance;
    private Context context;
    private Map<String, WakeLockEntry> wakeLocks;


    private WakeLockManager(Context context) {
        Logger.v(tag, "create WakeLocker instance");
        wakeLocks = new HashMap<>();
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Not synchronized: the first caller's context builds the instance, and later contexts are
     * ignored.
     */
    public static WakeLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeLockManager(context);
        }
        return instance;
    }

    public static WakeLockManager getExistingInstance() {
        if(instance == null) {
            Logger.w(tag, "getInstance: createInstance is not called yet.");
        }
        return instance;
    }

    /**
     * Maps the public TYPE_ constants to PowerManager levels; -1 marks an unknown type, which
     * acquireLimited, isHeld and release reject.
     */
    private static final int toWakeLockLevel(int type) {
        switch(type) {
            case TYPE_PARTIAL :
                return PowerManager.PARTIAL_WAKE_LOCK;
            case TYPE_PROXIMITY_SCREEN_OFF:
                return PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            default:
                return -1;
        }
    }

    private static final String typeName(int type) {
        switch(type) {
            case TYPE_PARTIAL :
                return "TYPE_PARTIAL";
            case TYPE_PROXIMITY_SCREEN_OFF:
                return "TYPE_PROXIMITY_SCREEN_OFF";
            default:
                return "TYPE_<UNKNOWN(" + type + ")>";
        }
    }

    public synchronized boolean acquire(String name, int type) {
        return acquireLimited(name, type, -1);
    }

    /**
     * A maxCount of 0 or less means no limit. With maxCount 2, the first two calls raise count to
     * 1 and 2; a third raises it to 3 and then clamps it back to 2, so two release calls free the
     * platform lock. Returns false only for an unknown type.
     */
    public synchronized boolean acquireLimited(String name, int type, int maxCount) {
        if (toWakeLockLevel(type) < 0) {
            Logger.w(tag, "invalid type. type=[" + typeName(type) +"]");
            return false;
        }

        String key = buildKey(name, type);
        WakeLockEntry entry = wakeLocks.get(key);
        if (entry == null) {
            entry = new WakeLockEntry(name, type);
            wakeLocks.put(key, entry);
        }

        // The platform lock is acquired only on the 0 to 1 transition, before incrementing, so
        // nested acquires share one WakeLock hold.
        if (entry.count == 0) {
            Logger.i(tag, "acuqire lock. " + entry);
            entry.acquire();
        }
        int count = ++entry.count;

        if (maxCount >0 && count > maxCount) {
            Logger.w(tag, "too many acquire. " + entry + ", maxCount=[" + maxCount + "]");
            entry.count = maxCount;
        } else {
            Logger.d(tag, "increment count. "+ entry + ", maxCount=[" + maxCount + "]");
        }

        if (debugLogging) {
            dump(type);
        }

        return true;
    }

    public synchronized boolean isHeld(String name, int type) {
        if (toWakeLockLevel(type) < 0) {
            Logger.w(tag, "invalid type. type=[" + typeName(type) + "]");
            return false;
        }

        String key = buildKey(name, type);
        WakeLockEntry entry = wakeLocks.get(key);

        // True while the count is positive, regardless of the platform lock's own state.
        if (entry != null && entry.count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean release(String name, int type) {
        if (toWakeLockLevel(type) < 0) {
            Logger.w(tag, "invalid type. type=[" + typeName(type) + "]");
            return false;
        }

        String key = buildKey(name, type);
        WakeLockEntry entry = wakeLocks.get(key);
        // A release beyond the count, or for an unknown name, returns false and leaves the
        // platform lock alone.
        if (entry != null && entry.count > 0) {
            entry.count--;
            // do NOT remove the entry from the map even if entry.count is 0.
            if (entry.count == 0 && entry.wakeLock != null) {
                Logger.i(tag, "release lock. " + entry);
                entry.release();
            }
        } else {
            Logger.i(tag, "skipped release request. " + entry);
            return false;
        }

        Logger.d(tag, "decrement count. " + entry);

        if (debugLogging) {
            dump(type);
        }

        return true;
    }

    /**
     * Releases each held lock once and zeroes its count, whatever the count was; the entries stay
     * in the map for reuse.
     */
    public synchronized void releaseAll() {
        Logger.i(tag, "releaseAll");
        Collection<WakeLockEntry> valueSet = wakeLocks.values();
        for (WakeLockEntry entry : valueSet) {
            if (entry.count != 0) {
                Logger.i(tag, "releaseAll: " + entry);
                entry.release();
                entry.count = 0;
            }
        }
    }

    private void dump(int type) {
        if (wakeLocks.isEmpty()) {
            Logger.v(tag, "dump: no active wakelocks");
            return;
        }

        StringBuffer sb = new StringBuffer();
        int total = 0;
        for (WakeLockEntry entry : wakeLocks.values()) {
            if (entry.type == type) {
                sb.append("[" + entry.name).append("]=[").append(entry.count).append("], ");
                total += entry.count;
            }
        }

        // Logs at info level only when more than one reference of this type is held; otherwise it
        // logs at verbose.
        if (total > 1) {
            Logger.i(tag, "dump: total=[" + total + "]; " + sb.toString() + "type=[" + typeName(type) + "]");
        } else {
            Logger.v(tag, "dump: total=[" + total + "]; " + sb.toString() + "type=[" + typeName(type) + "]");
        }
    }

    /**
     * Combines name and type: for example, "sync" with TYPE_PARTIAL gives "sync$0", so one name
     * can hold both lock types separately.
     */
    private String buildKey(String name, int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("$").append(type);
        return sb.toString();
    }

    /**
     * A non-static inner class, so it can reach the manager's context to create its WakeLock.
     */
    class WakeLockEntry {
        String name;
        int type;
        int count;
        PowerManager.WakeLock wakeLock;

        public WakeLockEntry(String name, int type) {
            this.name = name;
            this.type = type;
            this.count = 0;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(toWakeLockLevel(type), name);
        }

        public void acquire() {
            // wakeLock.acquire runs between the scope's enter and exit calls; a new IdentityScope
            // is used when ObjectCache returns none.
            IdentityScope scope = (IdentityScope) ObjectCache.get(17);
            if (scope == null) {
                scope = new IdentityScope();
            }

            Object ob = scope.enter();
            try {
                // create the wake lock again if it is missing
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(toWakeLockLevel(type), name);
                }

                wakeLock.acquire();
            } finally {
                // exit sits in finally, so it pairs with enter even if acquire throws.
                scope.exit(ob);
            }
        }

        public void release() {
            // Only logs a warning when the lock is not held; release is still called afterwards.
            if (!wakeLock.isHeld()) {
                Logger.w(tag, "releasing lock is not held. type=[" + typeName(type) + "]");
            }
            wakeLock.release();
        }

        @Override
        public String toString() {
            return new StringBuffer().append("name=[").append(name).append("], type=[").append(typeName(type))
                    .append("], count=[").append(count).append("]").toString();
        }
    }
}
