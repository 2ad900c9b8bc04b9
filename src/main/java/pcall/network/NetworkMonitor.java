/*
 * Tracks whether the device has a connected default network of a monitored kind and reports it to
 * listeners as CONNECTED or DISCONNECTED. On Android Q and later, a default-network callback feeds
 * updateNetwork, which passes NetworkInfo objects to dispatchNetworkState. On older releases, a
 * broadcast receiver reads the active network on each broadcast and dispatches it.
 * dispatchNetworkState sends the first state after startMonitoring to handleCurrentNetworkState,
 * which calls onCurrentNetworkState. It sends every later state to handleNetworkStateChanged,
 * which compares it with connectedNetworkType and calls onNetworkStateChanged only on a
 * transition. Callback events and posted state requests run on the main looper through
 * mainHandler.
 */
package pcall.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brabevik.ConnectivityIntents;
import app.brabevik.NetworkInfo;
import app.brabevik.NetworkInfoUtils;
import app.util.AddressHelper;
import app.util.Logger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NetworkMonitor {
    @NonNull
    private Context context;
    @Nullable
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The default network last announced by the Q+ callback. updateNetwork uses it to detect a
     * switch of default network and to decide whether a lost network is the current one. It is
     * null until the first announcement and again after the current network is lost.
     */
    @Nullable
    private NetworkInfo activeNetwork;
    /**
     * Announced networks keyed by Network.toString(). The map is created only in
     * registerDefaultCallback, so it stays null on releases before Q, where updateNetwork is never
     * called.
     */
    @Nullable
    private HashMap<String, NetworkInfo> networkStates;
    @Nullable
    private BroadcastReceiver receiver;

    /**
     * Bound to the main looper, so default-network callback events and requestCurrentNetworkState
     * runs are handled on the main thread.
     */
    private Handler mainHandler;
    private ConnectivityManager connectivityManager;
    // -1 means no connected network
    private int connectedNetworkType = -1;
    /**
     * ConnectivityReceiver reads this under the instance lock, so a broadcast that arrives after
     * stopMonitoring is ignored.
     */
    private boolean started;
    // The first state after startMonitoring() is reported as the current state, later ones as changes
    private boolean waitingForInitialState;

    /**
     * A HashSet, so adding the same listener twice registers it once, and the notification order
     * is not defined.
     */
    private Set<Listener> listeners = new HashSet<>();

    public enum ConnectionState {
        NULL,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * onCurrentNetworkState receives the single initial state after startMonitoring;
     * onNetworkStateChanged receives later transitions.
     */
    public interface Listener {
        void onCurrentNetworkState(ConnectionState state);
        void onNetworkStateChanged(ConnectionState state);
    }

    /**
     * Construction does not start monitoring; startMonitoring must be called for any callback to
     * fire.
     */
    public NetworkMonitor(@NonNull Context context, Listener listener) {
        this.context = context;

        if (listener != null) {
            listeners.add(listener);
        }

        mainHandler = new Handler(Looper.getMainLooper());
        connectivityManager = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The field already holds -1 here, so this call changes nothing and logs nothing.
        setConnectedNetworkType(-1);
    }

    /**
     * The request it posts re-evaluates the active network and reports the result to every
     * listener, not only the new one. Whether the result arrives as a current state or as a change
     * depends on waitingForInitialState at the time it runs.
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }

        Logger.i("PcallNetworkMonitor", "registerListener: " + listener + " listeners: " + listeners.size());

        requestCurrentNetworkState();
    }

    /**
     * Removing the last listener does not stop monitoring.
     */
    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
        Logger.i("PcallNetworkMonitor", "unregisterListener: " + listener);
    }

    private void setWaitingForInitialState(boolean waiting) {
        waitingForInitialState = waiting;
    }

    /**
     * The field is written and logged only when the value differs, so repeated calls with the same
     * type are silent.
     */
    private void setConnectedNetworkType(int networkType) {
        int oldType = connectedNetworkType;

        if (oldType != networkType) {
            connectedNetworkType = networkType;
            Logger.d("PcallNetworkMonitor", "setConnectedNetwork. [" + typeName(oldType) + "]-->[" + typeName(networkType) + "]");
        }
    }

    private int getConnectedNetworkType() {
        return connectedNetworkType;
    }

    /**
     * Queries the active network directly instead of using the tracked state, so it works before
     * startMonitoring. For example, a connected Wi-Fi network gives CONNECTED, while no active
     * network, or a connected type outside isMonitoredType, gives DISCONNECTED.
     */
    public ConnectionState getConnectionState() {
        NetworkInfo activeNetwork = NetworkInfoUtils.getActiveNetworkInfo(context);

        if (activeNetwork == null) {
            return ConnectionState.DISCONNECTED;
        }

        int type = activeNetwork.getType();
        boolean connected = activeNetwork.isConnected();
        if (isMonitoredType(type) && connected) {
            return ConnectionState.CONNECTED;
        }

        return ConnectionState.DISCONNECTED;
    }

    /**
     * Only these five legacy types count as a connection; any other type, such as Ethernet or
     * Bluetooth, is treated as no connection at all.
     */
    private boolean isMonitoredType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_VPN:
                return true;
            default:
                return false;
        }
    }

    private boolean isWaitingForInitialState() {
        return waitingForInitialState;
    }

    private void notifyCurrentState(ConnectionState currentState) {
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onCurrentNetworkState(currentState);
            }
        }
    }

    private void notifyStateChanged(ConnectionState newState) {
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onNetworkStateChanged(newState);
            }
        }
    }

    /**
     * Decides the transition from connectedNetworkType and the new network. For example, with old
     * WIFI and new MOBILE connected, it sends DISCONNECTED then CONNECTED and leaves MOBILE
     * stored. With old WIFI and new MOBILE not connected, it sends nothing and keeps WIFI. With
     * old -1 and new WIFI connected, it sends CONNECTED.
     */
    private void handleNetworkStateChanged(NetworkInfo activeNetwork) {
        int oldNetworkType = getConnectedNetworkType();
        Logger.d("PcallNetworkMonitor", "networkStateChanged. current connected network=[" + typeName(oldNetworkType) + "]");

        if (activeNetwork == null) {
            Logger.d("PcallNetworkMonitor", "networkStateChanged: Active network does not exist.");

            // A missing network produces DISCONNECTED only if something was connected before, so
            // repeated losses notify once.
            if (oldNetworkType != -1) {
                Logger.i("PcallNetworkMonitor", "networkStateChanged: Transit to Disconnected.");
                setConnectedNetworkType(-1);
                notifyStateChanged(ConnectionState.DISCONNECTED);
            } else {
                Logger.i("PcallNetworkMonitor", "networkStateChanged: Ignore. Stay " + typeName(oldNetworkType) + ".");
            }

            return;
        }

        Logger.v("PcallNetworkMonitor", activeNetwork.toString());

        int type = activeNetwork.getType();

        if (!isMonitoredType(type)) {
            Logger.d("PcallNetworkMonitor", "networkStateChanged: Active network(" + typeName(type) + ") is NOT monitoring target.");
            if (oldNetworkType != -1) {
                Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network is changed. [" + typeName(oldNetworkType) + "]-->[" + typeName(type) + "]");
                setConnectedNetworkType(-1);
                notifyStateChanged(ConnectionState.DISCONNECTED);
            } else {
                Logger.i("PcallNetworkMonitor", "networkStateChanged: Ignore. Stay " + typeName(type) + ".");
            }
            return;
        }

        Logger.d("PcallNetworkMonitor", "networkStateChanged: Active network(" + typeName(type) + ") is monitoring target.");

        // Same type as before: a connected network is a no-op, while a disconnected one is the
        // loss of the current network.
        if (oldNetworkType == type) {
            Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network(" + typeName(type) + ") is NOT changed.");
            boolean connected = activeNetwork.isConnected();
            if (connected) {
                Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network(" + typeName(type) + ") state is connected.");
            } else {
                Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network(" + typeName(type) + ") state is disconnected. Transit to Disconnected.");
                setConnectedNetworkType(-1);
                notifyStateChanged(ConnectionState.DISCONNECTED);
            }
        } else {
            Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network is changed. [" + typeName(oldNetworkType) + "]-->[" + typeName(type) + "]");
            boolean connected = activeNetwork.isConnected();
            // Switching between two monitored types is reported as two separate transitions, with
            // DISCONNECTED always coming before CONNECTED.
            if (oldNetworkType != -1) {
                if (connected) {
                    Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network state is connected. [" + typeName(oldNetworkType) + "]-->[" + typeName(type) + "]. Notify disconnected and connected.");

                    setConnectedNetworkType(-1);
                    notifyStateChanged(ConnectionState.DISCONNECTED);
                    setConnectedNetworkType(type);
                    notifyStateChanged(ConnectionState.CONNECTED);
                } else {
                    Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network state is disconnected. Stay " + typeName(oldNetworkType) + ".");
                }
            } else {
                if (connected) {
                    Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network state is connected. [" + typeName(oldNetworkType) + "]-->[" + typeName(type) + "]");
                    setConnectedNetworkType(type);
                    notifyStateChanged(ConnectionState.CONNECTED);
                } else {
                    Logger.i("PcallNetworkMonitor", "networkStateChanged: Active network state is disconnected. Stay " + typeName(oldNetworkType) + ".");
                }
            }
        }
    }

    /**
     * Always sends exactly one onCurrentNetworkState, even when nothing is connected. It then
     * stores the type as the baseline that later change handling compares against.
     */
    private void handleCurrentNetworkState(NetworkInfo activeNetwork) {
        Logger.d("PcallNetworkMonitor", "currentNetworkStateNotified");

        if (activeNetwork == null) {
            Logger.d("PcallNetworkMonitor", "currentNetworkStateNotified: Active network does not exist.");
            notifyCurrentState(ConnectionState.DISCONNECTED);
            setConnectedNetworkType(-1);
            return;
        }

        int type = activeNetwork.getType();
        if (!isMonitoredType(type)) {
            Logger.i("PcallNetworkMonitor", "currentNetworkStateNotified: Active network(" + typeName(type) + ") is NOT monitoring target.");
            notifyCurrentState(ConnectionState.DISCONNECTED);
            setConnectedNetworkType(-1);
        } else {
            Logger.i("PcallNetworkMonitor", "currentNetworkStateNotified: Active network(" + typeName(type) + ") is monitoring target.");
            boolean connected = activeNetwork.isConnected();
            if (connected) {
                Logger.i("PcallNetworkMonitor", "currentNetworkStateNotified: Active network is connected.");
                notifyCurrentState(ConnectionState.CONNECTED);
                setConnectedNetworkType(type);
            } else {
                Logger.i("PcallNetworkMonitor", "currentNetworkStateNotified: Active network is disconnected.");
                notifyCurrentState(ConnectionState.DISCONNECTED);
                setConnectedNetworkType(-1);
            }
        }
    }

    /**
     * The callback collects capabilities, link properties and an address for the default network,
     * and announces it through notifyAvailable only once all three are present. The available flag
     * is set by onAvailable and cleared by notifyAvailable, so each onAvailable leads to at most
     * one announcement. A later address change can still trigger another announcement.
     */
    private void registerDefaultCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkStates = new HashMap<>();

            networkCallback = NetworkInfoUtils.CallbackHolder.wrap(new ConnectivityManager.NetworkCallback() {
                private boolean available = false;
                private NetworkCapabilities capabilities = null;
                private LinkProperties linkProperties = null;
                private InetAddress inetAddress = null;

                @Override
                public void onAvailable(@NonNull Network network) {
                    Logger.v("PcallNetworkMonitor", "DEFAULT onAvailable network: " + network);
                    available = true;

                    // Cleared so that values from the previous default network are never combined
                    // with those of the new one.
                    capabilities = null;
                    linkProperties = null;
                    inetAddress = null;
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties lp) {
                    linkProperties = lp;

                    InetAddress previousInetAddress = inetAddress;
                    inetAddress = AddressHelper.getInetAddress(lp);

                    String inetAddressChangedMessage = "";
                    boolean changed = false;
                    // A move from a null previous address to a real one counts as a change; a new
                    // null address never does.
                    if (inetAddress != null && !inetAddress.equals(previousInetAddress)) {
                        changed = true;
                        inetAddressChangedMessage = " changed from: " + previousInetAddress;
                    }

                    Logger.v("PcallNetworkMonitor", "DEFAULT onLinkPropertiesChanged network: " + network + " inetAddress: " + inetAddress + inetAddressChangedMessage);

                    // An address change is reported even when the network was already announced
                    if (available || changed) {
                        if (capabilities != null && linkProperties != null && inetAddress != null) {
                            notifyAvailable(network, capabilities, linkProperties);
                        }
                    }
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    // Stored even when no announcement is pending, so a later link-properties
                    // change can use it.
                    capabilities = networkCapabilities;

                    boolean isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    boolean isMobile = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    boolean isVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                    Logger.v("PcallNetworkMonitor", "DEFAULT onCapabilitiesChanged network: " + network + " isWifi: " + isWifi + " isMobile: " + isMobile + " isVpn: " + isVpn + " transportInfo: " + transportInfo);

                    // Without a pending onAvailable, capability updates such as a changed
                    // transport info do not re-announce the network.
                    if (!available) {
                        return;
                    }

                    if (capabilities != null && linkProperties != null && inetAddress != null) {
                        notifyAvailable(network, capabilities, linkProperties);
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    Logger.v("PcallNetworkMonitor", "DEFAULT onLost network: " + network);
                    // No NetworkInfo is passed; updateNetwork finds the stored entry by the
                    // network's key.
                    updateNetwork(network, null, false);
                }

                private void notifyAvailable(@NonNull Network network, @NonNull NetworkCapabilities capabilities, @NonNull LinkProperties linkProperties) {
                    Logger.v("PcallNetworkMonitor", "DEFAULT onNotifyAvailable network: " + network);

                    NetworkInfo networkInfo = NetworkInfoUtils.createNetworkInfo(context, network, capabilities, linkProperties);
                    updateNetwork(network, networkInfo, true);
                    // Cleared after announcing, so further capability changes for the same network
                    // stay silent.
                    available = false;
                }
            });

            connectivityManager.registerDefaultNetworkCallback(networkCallback, mainHandler);
        }
    }

    private void unregisterDefaultCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        }
    }

    /**
     * Calling stopMonitoring first keeps repeated starts from registering twice. The waiting flag
     * is set before registering, so the first state dispatched afterwards is reported as the
     * current one. On Q+, an explicit request is posted as well; whichever dispatch reaches the
     * main thread first becomes the initial state.
     */
    @SuppressLint("MissingPermission")
    public synchronized void startMonitoring() {
        Logger.d("PcallNetworkMonitor", "startMonitoring");
        stopMonitoring();
        setWaitingForInitialState(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerDefaultCallback();
            requestCurrentNetworkState();
        } else {
            receiver = new ConnectivityReceiver();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityIntents.CONNECTIVITY_ACTION));
        }

        started = true;
    }

    /**
     * The state held in activeNetwork, networkStates and connectedNetworkType is not cleared; the
     * next startMonitoring reports a fresh current state.
     */
    public synchronized void stopMonitoring() {
        Logger.d("PcallNetworkMonitor", "stopMonitoring");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterDefaultCallback();
        } else {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
        started = false;
    }

    /**
     * The active network is read when the runnable runs on the main thread, not at the time of the
     * call.
     */
    private void requestCurrentNetworkState() {
        mainHandler.post(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                NetworkInfo activeNetwork = NetworkInfoUtils.getActiveNetworkInfo(context);
                dispatchNetworkState(activeNetwork);
            }
        });
    }

    /**
     * Used only to build log messages; -1 maps to its own name.
     */
    private String typeName(int type) {
        switch (type) {
            case -1:
                return "NW_TYPE_NULL";
            case ConnectivityManager.TYPE_MOBILE:
                return "NW_TYPE_MOBILE";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "NW_TYPE_MOBILE_HIPRI";
            case ConnectivityManager.TYPE_WIFI:
                return "NW_TYPE_WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "NW_TYPE_WIMAX";
            case ConnectivityManager.TYPE_VPN:
                return "NW_TYPE_VPN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * For example, if Wi-Fi is active and a mobile network becomes the default, the Wi-Fi info is
     * first marked DISCONNECTED and dispatched, which sends DISCONNECTED because the stored type
     * matches. The mobile info is then stored and dispatched, which sends CONNECTED if it reports
     * connected, because the stored type is now -1.
     */
    private void updateNetwork(@NonNull Network network, NetworkInfo info, boolean available) {
        String key = network.toString();

        if (available) {
            if (info != null) {
                // A different default network replaces the previous one: report the old one as disconnected first
                if (activeNetwork != null && !NetworkInfoUtils.isSameNetwork(info, activeNetwork)) {
                    // activeNetwork is the same object stored in networkStates, so its map entry
                    // also shows DISCONNECTED from now on.
                    activeNetwork.updateStatus(NetworkInfo.ConnectionStatus.DISCONNECTED, null, null);
                    dispatchNetworkState(activeNetwork);
                }

                networkStates.put(key, info);
                activeNetwork = info;
                dispatchNetworkState(info);
            }
        } else {
            // A network lost before it was ever announced has no entry, so its loss is ignored.
            info = networkStates.remove(key);
            if (info != null) {
                // activeNetwork is cleared, and the loss reported, only when the lost network is
                // the current one. Losing another network, already reported as disconnected when
                // it was replaced, leaves it in place and sends nothing.
                if (activeNetwork != null && NetworkInfoUtils.isSameNetwork(info, activeNetwork)) {
                    activeNetwork = null;
                    info.updateStatus(NetworkInfo.ConnectionStatus.DISCONNECTED, null, null);
                    dispatchNetworkState(info);
                }
            }
        }
    }

    /**
     * The flag is cleared after the first call, so each startMonitoring produces one initial
     * report and only change reports after that.
     */
    private void dispatchNetworkState(NetworkInfo networkInfo) {
        if (isWaitingForInitialState()) {
            handleCurrentNetworkState(networkInfo);
            setWaitingForInitialState(false);
        } else {
            handleNetworkStateChanged(networkInfo);
        }
    }

    /**
     * Holds the same lock as startMonitoring and stopMonitoring, so a broadcast is never handled
     * while monitoring is being started or stopped. The active network is read from the receiver's
     * own context argument.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (NetworkMonitor.this) {
                if (started) {
                    Logger.v("PcallNetworkMonitor", "onReceive");

                    NetworkInfo activeNetwork = NetworkInfoUtils.getActiveNetworkInfo(context);
                    dispatchNetworkState(activeNetwork);
                }
            }
        }
    }
}
