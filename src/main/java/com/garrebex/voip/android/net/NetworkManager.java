package com.garrebex.voip.android.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user the network settings are registered for and which network modes are on.
 */
public class NetworkManager {

    /**
     * A network mode the user can switch on and off.
     */
    public enum NetworkMode {
        AUTO;

        public void enable(NetworkManager manager) {
            manager.setModeEnabled(this, true);
        }

        public void disable(NetworkManager manager) {
            manager.setModeEnabled(this, false);
        }
    }

    private static NetworkManager instance;

    private final SharedPreferences prefs;

    private NetworkManager(Context context) {
        prefs = context.getSharedPreferences("network_manager", Context.MODE_PRIVATE);
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void register(String userId) {
        prefs.edit().putString("user_id", userId).apply();
    }

    void setModeEnabled(NetworkMode mode, boolean enabled) {
        prefs.edit().putBoolean(mode.name(), enabled).apply();
    }
}
