package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

/**
 * Keeps the app's usage state on the device: properties (contract state, push notification and
 * push call switches, logging), call statistics (counts, talk time, results) and counted events
 * (push and registration failures, network events, dial buttons). Everything is kept in one
 * preferences file; properties are written on commit, counters at once. Parameters handed to the
 * app (paramStore) are read from a second file.
 */
public class PushStateStore {

    private static final String TAG = "PushStateStore";
    private static final String PREFS = "push_state_store";
    private static final String PARAMS = "push_state_params";

    /** Parameters handed to the app by name; a name without a value reads as null. */
    public static class ParamStore {
        private final SharedPreferences prefs;

        ParamStore(Context context) {
            prefs = context.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);
        }

        public String getString(String name) {
            return prefs.getString(name, null);
        }
    }

    protected final Context context;
    protected final ParamStore paramStore;
    private final Map<String, String> pending = new HashMap<>();

    public PushStateStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.paramStore = new ParamStore(this.context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void increment(Context context, String key, long delta) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putLong(key, prefs.getLong(key, 0L) + delta).apply();
    }

    // ---- state shared by every process ----

    /** Counts a named event, e.g. a dial button press. */
    public static void record(Context context, String event) {
        Logger.debug(TAG, "record: event=[" + event + "]");
        increment(context, "event_" + event, 1);
    }

    public static void setPushCallEnabledState(Context context, boolean enabled) {
        Logger.debug(TAG, "setPushCallEnabledState: enabled=[" + enabled + "]");
        prefs(context).edit().putString("prop_push_call", enabled ? "ON" : "OFF").apply();
    }

    public static void setEnabled(Context context, boolean enabled) {
        setPushCallEnabledState(context, enabled);
    }

    // ---- properties ----

    /** Loads nothing eagerly; parameters and properties are read when asked for. */
    public void init(Context context) {
        Logger.debug(TAG, "init");
    }

    /** Set now, written by the next commit. */
    public synchronized void setProperty(String name, String value) {
        pending.put(name, value);
    }

    public synchronized String getProperty(String name) {
        return pending.containsKey(name) ? pending.get(name) : prefs(context).getString(name, null);
    }

    public synchronized void commit(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> e : pending.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        pending.clear();
        editor.commit();
    }

    public void setLogEnabled(Context context, boolean enable) {
        setProperty("prop_log_enabled", enable ? "ON" : "OFF");
        commit(context);
    }

    /** Drops properties set but not committed, so reads show what is stored. */
    public synchronized void refresh(Context context) {
        pending.clear();
    }

    /** Forgets every property and counter, as after a fresh install (the account was reset). */
    public synchronized void resetAll(Context context) {
        pending.clear();
        prefs(context).edit().clear().commit();
    }

    /** Writes the properties set since the last commit, after the account state changed. */
    public void notifyStateChanged(Context context) {
        Logger.debug(TAG, "notifyStateChanged");
        commit(context);
    }

    /**
     * A parameter handed to the app is taken when it is set and reads as the setting's type
     * (1 int, 2 long, 3 boolean, 11 text).
     */
    protected boolean validateParam(String name, String group, int key, int type) {
        String value = paramStore.getString(name);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            switch (type) {
            case 1:
                Integer.parseInt(value);
                return true;
            case 2:
                Long.parseLong(value);
                return true;
            case 3:
                return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            case 11:
                return true;
            default:
                Logger.warn(TAG, "validateParam: unknown type. name=[" + name + "], type=[" + type + "]");
                return false;
            }
        } catch (NumberFormatException e) {
            Logger.warn(TAG, "validateParam: invalid value. name=[" + name + "], value=[" + value + "]");
            return false;
        }
    }

    // ---- call statistics ----

    /** Marks the time of the last call state change. */
    public void update() {
        prefs(context).edit().putLong("last_update", System.currentTimeMillis()).apply();
    }

    /** A call that ended; one not answered counts as missed, by its type. */
    public void update(boolean answered, Object callType) {
        update();
        if (!answered) {
            increment(context, "missed_" + callType, 1);
        }
    }

    public void addTalkTime(long duration) {
        increment(context, "talk_time", duration);
    }

    public void setLastCallDuration(long duration) {
        prefs(context).edit().putLong("last_call_duration", duration).apply();
    }

    public void countOutgoingCall(boolean connected, String number, boolean onHold) {
        increment(context, connected ? "outgoing_connected" : "outgoing_failed", 1);
        if (onHold) {
            increment(context, "outgoing_held", 1);
        }
    }

    public void countIncomingCall(boolean connected, String number, boolean onHold) {
        increment(context, connected ? "incoming_connected" : "incoming_failed", 1);
        if (onHold) {
            increment(context, "incoming_held", 1);
        }
    }

    public void recordIncomingResult(boolean ok, String server) {
        increment(context, ok ? "incoming_ok" : "incoming_ng", 1);
    }

    public void recordOutgoingResult(boolean ok, String server) {
        increment(context, ok ? "outgoing_ok" : "outgoing_ng", 1);
    }

    /** The media session's report of the call, kept as text. */
    public void recordSessionInfo(Object sessionInfo) {
        prefs(context).edit().putString("last_session_info", String.valueOf(sessionInfo)).apply();
    }

    // ---- push and network events ----

    public void setPushFailed(boolean recovered, String server) {
        Logger.info(TAG, "push failed. recovered=[" + recovered + "], server=[" + server + "]");
        increment(context, recovered ? "push_recovered" : "push_failed", 1);
    }

    public void setUserFailed(boolean recovered, String server) {
        Logger.info(TAG, "user failed. recovered=[" + recovered + "], server=[" + server + "]");
        increment(context, recovered ? "user_recovered" : "user_failed", 1);
    }

    public void recordEvent(String event, String detail) {
        Logger.info(TAG, "event=[" + event + "], detail=[" + detail + "]");
        increment(context, "event_" + event, 1);
    }

    /** How long a push took to arrive, in ms. */
    public void recordReceiveDelay(Context context, long delayMillis) {
        prefs(context).edit().putLong("last_receive_delay", delayMillis).apply();
        increment(context, "receive_delay_total", delayMillis);
        increment(context, "receive_count", 1);
    }
}
