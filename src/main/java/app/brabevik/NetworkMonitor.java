/*
 * Tracks the device's network connectivity and turns platform events into connected, disconnected
 * and changed callbacks on a listener. On API 29+ a default-network callback builds NetworkInfo
 * objects; on older releases a connectivity broadcast receiver and a VPN broadcast receiver feed
 * the same path. Each NetworkInfo goes through onNetworkInfoUpdated, which derives a local
 * address, wraps the info in a transport-specific NetworkState and passes it to
 * onConnectivityChanged, which dispatches to the WiFi, cellular or WiMAX handler allowed by
 * accessMode. Each handler compares the new state with the previous one kept in the states array
 * and with selectedType, which is mirrored into configStore. Disconnects are deferred by a
 * 10-second skew timer, and a lazy guard timer can hold back a WiFi connect. start3 registers the
 * sources and stop unregisters them.
 */
package app.brabevik;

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
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.util.DeviceProfile;
import app.util.IntentExtras;
import app.util.Logger;
import app.util.NetworkActions;
import app.util.TelephonyUtils;
import app.util.AddressHelper;

import sip.core2.ImsFramework;
import sip.core2.NetworkTypeNames;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Event handling runs on broadcast, network-callback, timer and helper threads; shared state is
 * guarded by synchronizing on this instance in onNetworkInfoUpdated, onNetworkInfoChanged, the
 * retry loop and SkewTimerTask.
 */
public class NetworkMonitor
{
    private final static String TAG = "NetworkMonitor";

    /**
     * onChanged receives the previous and the new state of the same transport; onDisconnected can
     * receive null from the start-up checker when no network is active.
     */
    public interface ConnectivityListener {
        void onConnected(NetworkState nstat);   //  Connected
        void onDisconnected(NetworkState pstat);   //  Disconnected
        void onChanged(NetworkState pstat, NetworkState nstat);   //  Connected -> Connected
    }

    private final Context context;
    private final ImsFramework configStore;
    private final ConnectivityListener listener;
    /**
     * Returned by getAddress in place of the selected network's address whenever overrideEnabled
     * is true, even if it is null.
     */
    private String overrideAddress;
    private boolean overrideEnabled;
    /**
     * Obtained from the application context so the service reference does not depend on the
     * lifetime of the context that was passed in.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Set by onConnectivityChanged for every state, including ignored types; VPN states built
     * later wrap it as their underlying network.
     */
    private NetworkState currentState;
    /**
     * Non-null only while a deferred disconnect is pending; SkewTimerTask treats null as
     * cancelled.
     */
    private SkewTimerTask skewTimer = null;
    /**
     * Non-null while a WiFi onConnected is being held back until mobile disconnects or the timer
     * expires.
     */
    private LazyGuardTask lazyGuardTimer = null;

    /**
     * Gates the handlers: WiFi events are handled for 0 or 2, cellular for 1 or 2, WiMAX for 4 or
     * 2, and VPN events and the VPN start-up path for 3.
     */
    private int accessMode;
    /**
     * -1 means nothing is selected; otherwise it is the states slot in use (0 cellular, 1 WiFi, 6
     * WiMAX) or the network type of a VpnState. getAddress indexes states with it.
     */
    private int selectedType = -1;

    /**
     * Network state entry.
     * This array maintains pre-versioned network states of cellular, WiFi, WiMAX.
     *
     * 0: Cellular
     * 1: WiFi
     * 6: WiMAX
     */
    private final NetworkState[] states = new NetworkState[10];   //  0)cellular, 1)wifi, ...

    /*
     * Connectivity change event listener.
     */
    private boolean connReceiverRegistered = false;
    /**
     * Used only below API 29; forwards each connectivity broadcast's NetworkInfo into
     * onNetworkInfoChanged.
     */
    private final BroadcastReceiver connReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "conReceiver begin");
            NetworkInfo ninfo = IntentExtras.getParcelableExtra(intent, ConnectivityIntents.EXTRA_NETWORK_INFO, NetworkInfo.class);
            // The extra is passed through resolveNetworkInfo; a null result drops the broadcast
            // without touching any state.
            ninfo = NetworkInfoUtils.resolveNetworkInfo(context, ninfo);
            if (ninfo != null) {
                Logger.info(TAG, "network state updated. " + "info=[" + ninfo + "]");
                onNetworkInfoChanged(ninfo);
            }
            Logger.debug(TAG, "conReceiver end");
        }
    };

    private boolean vpnReceiverRegistered = false;
    /**
     * Used only below API 29; turns VPN broadcasts into VpnState events for accessMode 3.
     */
    private final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String profile = intent.getStringExtra("profile_name");
            Serializable state1 = IntentExtras.getSerializableExtra(intent, "connection_state", Enum.class);
            int stat;
            try {
                // A missing or non-enum extra makes the cast or ordinal() throw; the catch maps
                // that to -1, which the filter below then ignores.
                stat = ((Enum<?>) state1).ordinal();
            } catch (Exception e) {
                Logger.error(TAG, "failed to get vpn state", e);
                stat = -1;
            }
            Logger.debug(TAG, "VPN event: profile=[" + profile + "], " + "stat=[" + VpnState.stateName(stat) + "]");

            // Only ordinal 3 (treated as connected) and ordinal 4 (treated as disconnected) go
            // further; every other value returns here.
            if (stat != 3 && stat != 4) {
                Logger.debug(TAG, "ignore VPN event. stat=[" + VpnState.stateName(stat) + "]");
                return;
            }

            Logger.info(TAG, "VPN state updated. stat=[" + VpnState.stateName(stat) + "]");
            // The interface name comes from the framework configuration; the same lookup is used
            // wherever a local address is recomputed.
            String intfname = configStore.getStringFor("framework", 196617);
            // -1 when no underlying network state has been recorded yet.
            int network = currentState != null ? currentState.getType() : -1;
            String laddr = NetworkInfoUtils.getLocalAddress(stat == 3, network, intfname);
            VpnState vpnState = new VpnState(stat, profile, laddr, currentState);
            // When accessMode is not 3 the VpnState is built but no callback is raised and
            // selectedType is left unchanged.
            if (3 == accessMode) {
                if (stat == 3) {
                    setSelectedType(vpnState.getNetworkType());
                    listener.onConnected(vpnState);
                } else {
                    setSelectedType(-1);
                    listener.onDisconnected(vpnState);
                }
            }
        }
    };

    /**
     * Only logs the telephony network type and override network type; it is registered on API 30+
     * only.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private final TelephonyUtils.DisplayInfoCallback displayListener = new TelephonyUtils.DisplayInfoCallback()
    {
        @Override
        public void onDisplayInfo(@NonNull TelephonyDisplayInfo displayInfo)
        {
int networkType = displayInfo.getNetworkType();
int overrideType = displayInfo.getOverrideNetworkType();
Logger.verbose(TAG, "DisplayInfoListener.onDisplayInfoChanged networkType: " + CellularNetworkState.networkTypeName(networkType) + " overrideNetworkType: " + TelephonyUtils.getOverrideNetworkTypeName(overrideType));
        }
    };

    private boolean displayListenerRegistered = false;


    /**
     * Registers nothing; no event reaches the listener until start3 is called.
     */
    public NetworkMonitor(Context context, ImsFramework configStore, ConnectivityListener listener) {
        Logger.verbose(TAG, "create");
        this.context = context;
        this.configStore = configStore;
        this.listener = listener;
        this.connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /*
     * Cellular
     */

    private boolean hasCellularChanged(CellularNetworkState nstat) {
        // A slot that is empty or holds another NetworkState subtype counts as changed.
        NetworkState pstat = states[0];
        if (!(pstat instanceof CellularNetworkState)) {
            return true;
        }
        CellularNetworkState cstat = (CellularNetworkState)pstat;

        String laddr = nstat.getLocalAddress();
        return laddr == null || !laddr.equals(cstat.getLocalAddress());
    }

    /**
     * Each handler compares the new state with the still-unchanged slot before the slot is
     * overwritten, so the slot assignment must stay after the handler call.
     */
    private void onConnectivityChanged(NetworkState nstat)
    {
        Logger.info(TAG, "onConnectivityChanged; nstat=[" + nstat + "]");
        Logger.verbose(TAG, "onConnectivityChanged; " + "selected=[" + NetworkTypeNames.nameOf(selectedType) + "], " + "accessMode=[" + AccessModes.modeName(accessMode) + "]");
        currentState = nstat;
        switch(nstat.getType())
        {
        case ConnectivityManager.TYPE_WIFI:
            // A pending lazy WiFi connect is dropped on any WiFi, cellular or WiMAX event, before
            // the handler runs.
            cancelLazyGuardTimer();
            handleWifiChange(nstat);
            states[1] = nstat;
            break;
        case ConnectivityManager.TYPE_MOBILE:
        // TYPE_MOBILE_HIPRI shares slot 0 with TYPE_MOBILE, so the two are compared against each
        // other.
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
            cancelLazyGuardTimer();
            handleMobileChange(nstat);
            states[0] = nstat;
            break;
        case ConnectivityManager.TYPE_WIMAX:
            cancelLazyGuardTimer();
            handleWimaxChange(nstat);
            states[6] = nstat;
            break;
        default:
            Logger.info(TAG, "ignore onConnectivityChanged event. " + "nstat=[" + nstat + "]");
            break;
        }
    }

    private void handleMobileChange(NetworkState nstat) {

        // Outside accessMode 1 or 2 the event is not handled here, although onConnectivityChanged
        // still stores it in slot 0.
        if (!(1 == accessMode || 2 == accessMode) ) {
            return;
        }

        if (Logger.isVerboseEnabled()) {
            Logger.verbose(TAG, "Mobile: selected=[" + NetworkTypeNames.nameOf(selectedType) + "]");
            Logger.verbose(TAG, "      : pstat=[" + states[0] + "]");
            Logger.verbose(TAG, "      : nstat=[" + nstat + "]");
        }

        //  No network or cellular selected
        if (selectedType == -1 || selectedType == 0) {
            // isNotConnected treats a null slot as disconnected, so the first connected cellular
            // event always takes this branch.
            if (isConnected(nstat) && isNotConnected(states[0])) {
                //  Disconnected -> Connected
                //  Raise onConnected event
                cancelSkewTimer();
                setSelectedType(0);
                if (!isSuspendedMobile(context, states[0])) {
                    Logger.debug(TAG, "Mobile: Disconnected -> Connected");
                    listener.onConnected(nstat);
                } else {
                    Logger.info(TAG, "Mobile: Suspended (Temporary disconnected) -> Connected");
                    // The cast holds because onNetworkInfoUpdated builds a CellularNetworkState
                    // for both mobile types.
                    if (!hasCellularChanged((CellularNetworkState)nstat)) {
                        Logger.info(TAG, "onMobileConnectivityChanged; ignore event; no changes");
                    } else {
                        listener.onChanged(states[0], nstat);
                    }
                }

            } else if (isNotConnected(nstat) && isConnected(states[0])) {
                //  Connected -> Disconnected
                //  onDisconnected event is raised when the skew timer expires
                if (isSuspendedMobile(context, nstat)) {
                    Logger.info(TAG, "Mobile: Connected -> Suspended (Temporary disconnected)");
                } else {
                    Logger.debug(TAG, "Mobile: Connected -> Disconnected");
                    setSelectedType(-1);
                }
                startSkewTimer(nstat);

            } else if (isConnected(nstat) && isConnected(states[0])) {
                //  Connected -> Connected
                //  Raise onChanged event
                if (!hasCellularChanged((CellularNetworkState)nstat)) {
                    Logger.verbose(TAG, "onMobileConnectivityChanged; ignore event; no changes");
                } else {
                    Logger.debug(TAG, "Mobile:Connected -> Connected");
                    cancelSkewTimer();
                    setSelectedType(0);
                    listener.onChanged(states[0], nstat);
                }
            }
        }
        //  WiFi selected
        else if (selectedType == 1) {
            //  Mobile disconnected: raise the deferred WiFi onConnected event
            if (DeviceProfile.isLazyWifiConnected(context)) {
                if (isNotConnected(nstat)) {
                    if (isConnected(states[1])) {
                        Logger.info(TAG, "raise lazy onConnected(WIFI) event");
                        listener.onConnected(states[1]);
                    } else {
                        Logger.warn(TAG, "unexpected onMobileConnectivityChanged; nstat=[" + nstat + "]");
                        Logger.warn(TAG, " pstat[WIFI]=[" + states[1] + "]");
                        Logger.warn(TAG, " pstat[MOBILE]=[" + states[0] + "]");
                    }
                }
            }
        }

        //  Update old state entry.
        states[0] = nstat;
    }

    /**
     * All three must hold: device support, SUSPENDED state and an address that is neither null,
     * empty nor "::".
     */
    private static boolean isSuspendedMobile(Context context,  NetworkState pstat) {
        return DeviceProfile.isSuspendSupported(context) &&
                isSuspended(pstat) && hasValidAddress(pstat);
    }

    private boolean isValidEvent(NetworkState nstat) {
        if (nstat.isConnected()) {
            String laddr = nstat.getLocalAddress();
            if (laddr == null || "0.0.0.0".equals(laddr) || "::".equals(laddr)) {
                Logger.info(TAG, "isValidEvent; skip invalid event. " + "nstat=[" + nstat + "]");
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /*
     * WiFi
     */
    private boolean isWifiChanged(WifiNetworkState nstat) {
        // WiFi counts as unchanged only when SSID, BSSID and local address are all non-null and
        // equal to the stored ones; a roam to another BSSID on the same SSID counts as a change.
        NetworkState pstat = states[1];
        if (!(pstat instanceof WifiNetworkState)) {
            return true;
        }
        WifiNetworkState oinfo = (WifiNetworkState)pstat;

        {
            String ssid = nstat.getProperty("wifi-ssid");
            if (ssid != null && ssid.equals(oinfo.getProperty("wifi-ssid"))) {
                String bssid = nstat.getProperty("wifi-bssid");
                if (bssid != null && bssid.equals(oinfo.getProperty("wifi-bssid"))) {
                    String laddr = nstat.getLocalAddress();
                    if (laddr != null && laddr.equals(oinfo.getLocalAddress())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void handleWifiChange(NetworkState nstat) {

        // Outside accessMode 0 or 2 the event is not handled here; onConnectivityChanged still
        // stores it in slot 1.
        if (!(0 == accessMode || 2 == accessMode)) {
            return;
        }

        if (Logger.isVerboseEnabled()) {
            Logger.verbose(TAG, "WiFi: selected=[" + NetworkTypeNames.nameOf(selectedType) + "]");
            Logger.verbose(TAG, "    : pstat=[" + states[1] + "]");
            Logger.verbose(TAG, "    : nstat=[" + nstat + "]");
        }

        // Unlike the cellular handler, WiFi transitions are evaluated whatever selectedType is, so
        // WiFi can take over from cellular or WiMAX.
        if (isConnected(nstat) && isNotConnected(states[1])) {
            //  Disconnected -> Connected
            Logger.debug(TAG, "WiFi: Disconnected -> Connected");
            cancelSkewTimer();
            // With no address nothing is selected or reported, but the caller still stores the
            // state, so the next connected WiFi event is handled as Connected -> Connected.
            if (nstat.getLocalAddress() != null) {
                setSelectedType(1);
                if (DeviceProfile.isLazyMobileDisconnected(context) && isConnected(states[0])) {
                    Logger.warn(TAG, "clear mobile state for lazyMobileDisconnected model");
                    // Clearing slot 0 makes the lazy-WiFi check below see mobile as down, so WiFi
                    // is reported at once and later mobile events compare against an empty slot.
                    states[0] = null;
                }
                // The WiFi onConnected is held for up to 10 s, released either by the guard timer
                // or by a mobile disconnect in handleMobileChange.
                if (DeviceProfile.isLazyWifiConnected(context) && isConnected(states[0])) {
                    Logger.info(TAG, "wait onConnected(WIFI) event until MOBILE is disconnected");
                    startLazyGuardTimer(nstat);
                } else {
                    listener.onConnected(nstat);
                }
            }
        } else if (isNotConnected(nstat)) {
            // WiFi dropped while mobile is still connected: cellular becomes selected with no skew
            // delay and no onDisconnected.
            if (isConnected(states[0])) {
                //  WiFi lost while mobile is still connected: fall back to mobile
                Logger.debug(TAG, "WiFi: Connected -> Disconnected, Mobile: Connected");
                setSelectedType(0);
                // A stored "::" mobile address is recomputed and written into the stored cellular
                // state itself.
                if ("::".equals(states[0].getLocalAddress())) {
                    String intfname = configStore.getStringFor("framework", 196617);
                    String laddr = NetworkInfoUtils.getLocalAddress(states[0].isConnected(), states[0].getType(), intfname);
                    Logger.info(TAG, "Illegal mobile local address found. Update. [::]-->[" + laddr + "]");
                    states[0].setLocalAddress(laddr);
                }
                // onConnected for mobile is raised only if WiFi was connected before this event,
                // so repeated WiFi disconnect events do not repeat it.
                if (isConnected(states[1])) {
                    listener.onConnected(states[0]);
                }
                return;
            }
            // WiFi dropped with no mobile fallback: the disconnect is deferred through the skew
            // timer.
            if (isConnected(states[1])) {
                Logger.debug(TAG, "WiFi: Connected -> Disconnected");
                setSelectedType(-1);
                startSkewTimer(nstat);
            }
        } else if (isConnected(nstat) && isConnected(states[1])) {
            Logger.debug(TAG, "WiFi: Connected -> Connected");
            cancelSkewTimer();
            setSelectedType(1);
            // A new state is WifiNetworkState whenever it comes from onNetworkInfoUpdated;
            // otherwise onChanged is raised without comparing.
            if (nstat instanceof WifiNetworkState && states[1] instanceof WifiNetworkState) {
                if (!isWifiChanged((WifiNetworkState)nstat)) {
                    Logger.verbose(TAG, "onWifiConnectivityChanged; ignore event; no changes");
                    return;
                }
            }
            listener.onChanged(states[1], nstat);
        }
    }

    /*
     * WiMAX
     */
    private void handleWimaxChange(NetworkState nstat) {

        // Outside accessMode 4 or 2 the event is not handled here; onConnectivityChanged still
        // stores it in slot 6.
        if (!(4 == accessMode || 2 == accessMode)) {
            return;
        }

        if (Logger.isVerboseEnabled()) {
            Logger.verbose(TAG, "WiMAX: selected=[" + NetworkTypeNames.nameOf(selectedType) + "]");
            Logger.verbose(TAG, "     : pstat=[" + states[6] + "]");
            Logger.verbose(TAG, "     : nstat=[" + nstat + "]");
        }

        // WiMAX is not handled while WiFi is selected; otherwise it can take over from cellular.
        if (selectedType == -1 || selectedType == 0 || selectedType == 6) {
            if (isConnected(nstat) && isNotConnected(states[6])) {
                Logger.verbose(TAG, "WiMAX: Disconnected -> Connected");
                cancelSkewTimer();
                setSelectedType(6);
                listener.onConnected(nstat);
            } else if (isNotConnected(nstat) && isConnected(states[6])) {
                Logger.verbose(TAG, "WiMAX: Connected -> Disconnected");
                setSelectedType(-1);
                startSkewTimer(nstat);
            } else if (isConnected(nstat) && (isConnected(states[0]) || isConnected(states[6]))) {
                Logger.verbose(TAG, "WiMAX: Connected -> Connected");
                cancelSkewTimer();
                setSelectedType(6);
                listener.onChanged(states[6], nstat);
            }
        }
    }

    /*
     * onConnectivityChanged() has failed to detect network state update event.
     * Retry to handle connected event.
     */
    private void retryConnectedEvent(NetworkInfo info) {
        // Waits grow 500, 1000, 2000, 4000 ms, so the fourth attempt comes 7.5 s after the first
        // failure. The loop runs on its own thread and holds the lock only around each attempt.
        long intval = 500;
        while (true) {
            Logger.debug(TAG, "retryConnectedEvent sleep: " + intval);
            try {
                Thread.sleep(intval);
            } catch (InterruptedException ignored) {
                // An interrupt only shortens the current wait; it does not end the loop.
                Logger.verbose(TAG, "retryConnectedEvent sleep interrupted.");
            }
            synchronized (NetworkMonitor.this) {
                // Stops when another NetworkInfo object has been processed since (identity
                // comparison, since onNetworkInfoUpdated records each object it gets) or when this
                // one is now dispatched.
                if (info != lastNetworkInfo || onNetworkInfoUpdated(info)) {
                    return;
                }
            }
            intval*=2;
        }
    }

    /**
     * Used for logging; -1 maps to NET_TYPE_UNKNOWN and unlisted values keep their number, for
     * example "TYPE_<UNKNOWN(42)>".
     */
    protected static final String typeName(int nettype) {
        switch (nettype) {
            case ConnectivityManager.TYPE_MOBILE_MMS:
                return "TYPE_MOBILE_MMS";
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "TYPE_MOBILE_SUPL";
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "TYPE_MOBILE_DUN";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "TYPE_MOBILE_HIPRI";
            case ConnectivityManager.TYPE_MOBILE:
                return "TYPE_MOBILE";
            case ConnectivityManager.TYPE_WIFI:
                return "TYPE_WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "TYPE_WIMAX";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "TYPE_BLUETOOTH";
            case ConnectivityManager.TYPE_ETHERNET:
                return "TYPE_ETHERNET";
            case ConnectivityManager.TYPE_VPN:
                return "TYPE_VPN";
            case -1:
                return "NET_TYPE_UNKNOWN";
            default:
                return "TYPE_<UNKNOWN(" + nettype + ")>";
        }
    }

    /**
     * Null is not suspended.
     */
    private static boolean isSuspended(NetworkState nstat) {
        return nstat != null && nstat.getState() == NetworkInfo.ConnectionState.SUSPENDED;
    }

    /**
     * Only CONNECTED counts; null and SUSPENDED both count as not connected.
     */
    private static boolean isConnected(NetworkState nstat) {
        return nstat != null && nstat.getState() == NetworkInfo.ConnectionState.CONNECTED;
    }

    /**
     * The complement of isConnected, so a SUSPENDED state counts as not connected here too.
     */
    private static boolean isNotConnected(NetworkState nstat) {
        return nstat == null || nstat.getState() != NetworkInfo.ConnectionState.CONNECTED;
    }

    /**
     * Rejects null, empty and the IPv6 unspecified address "::".
     */
    private static boolean hasValidAddress(NetworkState nstat) {
        return nstat != null && !TextUtils.isEmpty(nstat.getLocalAddress()) && !"::".equals(nstat.getLocalAddress());
    }

    /**
     * The last NetworkInfo object handled by onNetworkInfoUpdated()
     */
    private NetworkInfo lastNetworkInfo = null;

    /**
     * Returns true only when a state was built, passed isValidEvent and was dispatched; false
     * covers ignored types, WiMAX without an address and invalid connected states.
     */
    private synchronized boolean onNetworkInfoUpdated(@NonNull NetworkInfo info)
    {
        Logger.debug(TAG, "onNetworkInfoUpdated begin");
        // Recorded before any early return so the retry loop can tell whether a newer NetworkInfo
        // has arrived since.
        lastNetworkInfo = info;

        int type = info.getType();
        String intfname = configStore.getStringFor("framework", 196617);

        String laddr;
        String raddr = info.getAddress();
        // The address hint from the NetworkInfo is used only on API 29+ and only when it is
        // available, non-empty and not "::"; otherwise the address is looked up by connection
        // state, type and interface name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                !info.isAddressAvailable() ||
                TextUtils.isEmpty( raddr ) || "::".equals(raddr) ) {

            laddr = NetworkInfoUtils.getLocalAddress(info.isConnected(), type, intfname);
        } else {
            laddr = NetworkInfoUtils.getLocalAddressWithHint(info.isConnected(), type, intfname, raddr);
        }

        Logger.debug(TAG, "onNetworkInfoUpdated. " + "type=[" + typeName(type) + "], " + "info=[" + info + "], " + "local=[" + laddr + "]");

        NetworkState nstat;
        switch(type)
        {
        case ConnectivityManager.TYPE_WIFI:
            nstat = new WifiNetworkState(info, laddr);
            break;
        case ConnectivityManager.TYPE_WIMAX:
            // A connected WiMAX state with "::" is dropped here and reported as not handled.
            if (info.isConnected() && "::".equals(laddr)) {
                Logger.warn(TAG, "onNetworkInfoUpdated. failed to retrieve local addr for WiMAX. local=[" + laddr + "]");
                return false;  //  onConnected event is skipped.
            }
            nstat = new MobileNetworkState(info, laddr);
            break;
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
            CellularNetworkState nstat2 = new CellularNetworkState(info, laddr,
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            // CDMA links get the fixed APN label "cdma2000"; others have their APN queried.
            if (nstat2.isCdma()) {
                nstat2.setApn("cdma2000");
            } else {
                setApnInfo(context, nstat2);
            }
            nstat = nstat2;
            break;
        default:
            Logger.info(TAG, "ignored event. type=[" + NetworkMonitor.typeName(info.getType()) + "], " + "info=[" + info + "]");
            // Null keeps the state out of onConnectivityChanged, so currentState stays unchanged.
            nstat = null;
        }

        if (nstat != null && isValidEvent(nstat)) {
            onConnectivityChanged(nstat);
            return true;
        }
        else {
            Logger.debug(TAG, "onNetworkInfoUpdated end");
            return false;
        }
    }

    private synchronized void onNetworkInfoChanged(NetworkInfo info)
    {
        // A connected non-VPN info that reports no address takes the address-available flag from
        // the active network when both have the same type, which affects the hint choice in
        // onNetworkInfoUpdated.
        if (info.getType() != ConnectivityManager.TYPE_VPN) {
            if (info.isConnected() && !info.isAddressAvailable()) {       //  address is NOT available case
                NetworkInfo anwk = NetworkInfoUtils.getActiveNetworkInfo(context);
                if (anwk != null && anwk.getType() == info.getType() ) {
                    info.setAddressAvailable(anwk.isAddressAvailable());
                }
            }
        }
        else {
            // The VPN info itself is not a handled type in onNetworkInfoUpdated; the active
            // network's info is then processed in its place.
            onNetworkInfoUpdated(info);
            //    also report the current active network.
            info = NetworkInfoUtils.getActiveNetworkInfo(context);
            if (info == null)
                return;
            Logger.debug(TAG, "notify active network. networkInfo=[" + info + "]");
        }

        // An unhandled info starts a background retry with the same object.
        if (!onNetworkInfoUpdated(info))
            retryConnectedEventTask(info);
    }

    ////////////////////////////////////////////////////////////////////

    private BroadcastReceiver displayReceiver;

    /**
     * Does nothing if a receiver already exists; each broadcast retries
     * registerDisplayInfoListener, which does nothing once registration has succeeded.
     */
    private void registerDisplayReceiver()
    {
        BroadcastReceiver[] holder = {displayReceiver};
        if (holder[0] != null) return;
        holder[0] = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                registerDisplayInfoListener();
            }
        };

        this.displayReceiver = holder[0];
        this.context.registerReceiver(holder[0], new IntentFilter(NetworkActions.ACTION_DISPLAY_LISTENER));
    }

    private void registerDisplayInfoListener()
    {
        // The display-info callback exists only on API 30+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        if (!this.displayListenerRegistered) {
            // The flag is set only when TelephonyUtils reports success, so a failed attempt can be
            // retried later.
            if (!TelephonyUtils.registerDisplayInfoListener(this.context, this.displayListener)) return;
            this.displayListenerRegistered = true;
            Logger.debug(TAG, "registerDisplayInfoListener");
        }
    }

    /**
     * The NetworkInfo last reported as the default network; activeNetworks maps Network.toString()
     * to reported infos. Both are used only on API 29+ and activeNetworks is created in
     * registerDefaultCallback.
     */
    private NetworkInfo defaultNetwork;
    private HashMap<String, NetworkInfo> activeNetworks;

    private void retryConnectedEventTask(NetworkInfo info) {
        // Each failed update gets its own retry thread.
        new Thread(() -> retryConnectedEvent(info)).start();
    }

    /**
     * Null whenever the default-network callback is not registered.
     */
    private ConnectivityManager.NetworkCallback defaultCallback;

    //  NOTE: The status change event may be called from a background thread.
    private void setSelectedType(int type)
    {
        Logger.debug(TAG, "setSelected; " + "prev=[" + NetworkTypeNames.nameOf(selectedType) + "] -> " +
                "selected=[" + NetworkTypeNames.nameOf(type) + "]");
        // The previous value is captured before the field is overwritten, so a change from -1 to 1
        // stores 1 and -1. The field is assigned before the store is written, so a failing store
        // still leaves it updated.
        int prevType = selectedType;
        selectedType = type;
        try {
            configStore.setInt(65542, type);
            configStore.setInt(65544, prevType);
        } catch (Exception e) {
            Logger.error(TAG, "failed to update access network type", e);
        }
    }

    /**
     * On availability the old default, if different, is reported DISCONNECTED before the new one
     * is reported, so the listener sees the old network drop before the new one connects. A null
     * info on availability does nothing.
     */
    private void onDefaultNetworkChanged(@NonNull Network network, NetworkInfo info, boolean available)
    {
        final String name = network.toString();

        if (available) {
            if (info != null) {
                if (this.defaultNetwork != null) {
                    if (!NetworkInfoUtils.isSameNetwork(info, this.defaultNetwork)) {
                        this.defaultNetwork.setStatus(NetworkInfo.ConnectionStatus.DISCONNECTED, null, null);
                        NetworkMonitor.this.onNetworkInfoUpdated(this.defaultNetwork);
                    }
                }
                this.activeNetworks.put(name, info);
                this.defaultNetwork = info;
                NetworkMonitor.this.onNetworkInfoUpdated(info);
            }
        }
        else {
            // On loss the stored info replaces the null argument; a loss of any network other than
            // the current default is removed silently.
            info = this.activeNetworks.remove(name);
            if (info != null) {
                // Only the loss of the default network is reported; one it replaced was reported
                // as disconnected then.
                if (this.defaultNetwork != null)
                    if (NetworkInfoUtils.isSameNetwork(info, this.defaultNetwork)) {
                        this.defaultNetwork = null;
                        info.setStatus(NetworkInfo.ConnectionStatus.DISCONNECTED, null, null);
                        NetworkMonitor.this.onNetworkInfoUpdated(info);
                    }
            }
        }
    }

    /**
     * The callback collects capabilities, link properties and an address from separate callbacks
     * and reports the network only when all three are known.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void registerDefaultCallback()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        this.activeNetworks = new HashMap<>();
        this.defaultCallback = NetworkInfoUtils.CallbackHolder.wrap(new ConnectivityManager.NetworkCallback()
        {
            // is_available is set by onAvailable and cleared after the first report, so later
            // capability changes alone do not report again.
            private boolean is_available = false;
            private NetworkCapabilities capabilities = null;
            private LinkProperties linkProperties = null;
            private InetAddress inetAddress = null;

            private void onNotifyAvailable(@NonNull Network network, @NonNull NetworkCapabilities capabilities, @NonNull LinkProperties linkProperties) {
                Logger.debug(TAG, "DEFAULT onNotifyAvailable network: " + network);
                NetworkInfo info = NetworkInfoUtils.createNetworkInfo(context, network, capabilities, linkProperties);
                onDefaultNetworkChanged(network, info, true);
                this.is_available = false;
            }

            @Override
            public void onAvailable(@NonNull Network network) {
                Logger.debug(TAG, "DEFAULT onAvailable network: " + network);
                // Clears data kept from an earlier network so it is not combined with the new one.
                this.is_available = true;
                this.capabilities = null;
                this.linkProperties = null;
                this.inetAddress = null;
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                this.capabilities = capabilities;
                boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean isMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                TransportInfo transportInfo = capabilities.getTransportInfo();
                Logger.debug(TAG, "DEFAULT onCapabilitiesChanged network: " + network + " isWifi: " + isWifi + " isMobile: " + isMobile + " isVpn: " + isVpn + " transportInfo: " + transportInfo);

                // A capabilities change reports only while the first report is still pending.
                if (this.is_available) {
                    if (this.capabilities != null && this.linkProperties != null && this.inetAddress != null) {
                        onNotifyAvailable(network, this.capabilities, this.linkProperties);
                    }
                }
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                this.linkProperties = linkProperties;
                InetAddress inetAddress0 = this.inetAddress;
                this.inetAddress = AddressHelper.findAddress(linkProperties);

                boolean changed = false;
                String diff = "";
                if (this.inetAddress != null && !this.inetAddress.equals(inetAddress0)) {
                    changed = true;
                    diff = " changed from: " + inetAddress0;
                }
                Logger.debug(TAG, "DEFAULT onLinkPropertiesChanged network: " + network + " inetAddress: " + this.inetAddress + diff);

                if (this.is_available || changed) {
                    if (this.capabilities != null && this.linkProperties != null && this.inetAddress != null) {
                        onNotifyAvailable(network, this.capabilities, this.linkProperties);
                    }
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                Logger.debug(TAG, "DEFAULT onLost network: " + network);
                // Loss is handled through onDefaultNetworkChanged with no info.
                onDefaultNetworkChanged(network, null, false);
            }
        });

        this.connectivityManager.registerDefaultNetworkCallback(this.defaultCallback);
        // On API 29+ these flags mark the callback as running; the start-up checker reads them.
        this.connReceiverRegistered = true;
        this.vpnReceiverRegistered = true;
    }

    /**
     * A null APN is still stored and is only logged as a warning.
     */
    public static void setApnInfo(Context context, CellularNetworkState nstat)
    {
        String apn = nstat.queryApn();
        nstat.setApn(apn);

        if (apn == null) {
            Logger.warn(TAG, "setApnInfo: apn=[" + apn + "]");
        } else {
            Logger.debug(TAG, "setApnInfo: apn=[" + apn + "]");
        }
    }

    public boolean isOverrideEnabled() {
        return overrideEnabled;

    }

    /**
     * Runs on the configStore timer 10 s after startSkewTimer and delivers the deferred
     * disconnect.
     */
    private class SkewTimerTask extends TimerTask
    {
        private final NetworkState state;

        SkewTimerTask(NetworkState state) {
            this.state = state;
        }

        @Override
        public void run() {
            synchronized (NetworkMonitor.this) {
                Logger.debug(TAG, "expired skew task begin");
                // cancelSkewTimer clears the field, so a cancel that lands before run takes the
                // lock suppresses the callback.
                if (skewTimer == null) {
                    Logger.debug(TAG, "Skew timer is already cancelled");
                    return;
                }
                listener.onDisconnected(state);
                // Clears the selection even when a suspended mobile link had kept it at 0.
                setSelectedType(-1);
                skewTimer = null;
                Logger.debug(TAG, "expired skew task end");
            }
        }
    }

    /**
     * Delivers a held WiFi onConnected after 10 s, but only if slot 1 still shows WiFi connected.
     */
    private class LazyGuardTask extends TimerTask
    {
        private final NetworkState state;

        LazyGuardTask(NetworkState state) {
            this.state = state;
        }

        @Override
        public void run() {
            if (isConnected(states[1])) {
                Logger.debug(TAG, "expired lazy guard task");
                listener.onConnected(state);
            } else {
                Logger.info(TAG, "expired lazy guard task. skip onConnected event");
            }
            lazyGuardTimer = null;
        }
    }

    /**
     * Does not re-evaluate the stored states; only later events and the start-up checker see the
     * new mode.
     */
    public void setAccessMode(int mode)
    {
        Logger.verbose(TAG, "setAccessMode: mode=[" + AccessModes.modeName(mode) + "]");
        accessMode = mode;
    }

    public void setOverrideEnabled(boolean enabled) {
        this.overrideEnabled = enabled;
    }

    /**
     * On API 29+ registers the default-network callback; below that it registers both receivers,
     * each guarded by its flag so repeated calls do not register twice.
     */
    public void start3()
    {
        Logger.verbose(TAG, "start");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerDefaultCallback();
        }
        else {

            synchronized (connReceiver) {
                if (!connReceiverRegistered) {
                    Logger.verbose(TAG, "registering conReceiver");
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityIntents.CONNECTIVITY_ACTION);
                    context.registerReceiver(connReceiver, filter);
                    connReceiverRegistered = true;
                } else {
                    Logger.debug(TAG, "skip registering conReceiver");
                }
            }

            synchronized (vpnReceiver) {
                if (!vpnReceiverRegistered) {
                    Logger.verbose(TAG, "registering vpnReceiver");
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("vpn.connectivity");
                    context.registerReceiver(vpnReceiver, filter);
                    vpnReceiverRegistered = true;
                } else {
                    Logger.debug(TAG, "skip registering vpnReceiver");
                }
            }
        }

        //  Check the active network shortly after start and report it.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The checker reports the active network 500 ms after start, in case no event
                    // arrives for it.
                    Thread.sleep(500);
                    Logger.debug(TAG, "Connected checker: wakeup");
                    // For accessMode 3 a VpnState with state -1 is reported as connected whenever
                    // some network info is present.
                    if (accessMode == 3) {
                        if (vpnReceiverRegistered) {
                            Logger.verbose(TAG, "Connected checker: brabevik running");
                            NetworkInfo ninfo = NetworkInfoUtils.getCurrentNetworkInfo(context);
                            if (null != ninfo) {
                                Logger.verbose(TAG, "Connected checker: try to start service");
                                final String intfname = configStore.getStringFor("framework", 196617);
                                String laddr = AddressHelper.getLocalAddress(intfname);
                                VpnState vstat = new VpnState(-1, null, laddr, currentState);
                                setSelectedType(vstat.getNetworkType());
                                listener.onConnected(vstat);
                            }
                        } else {
                            Logger.verbose(TAG, "Connected checker: skip. brabevik stopped");
                        }
                    }
                    else {
                        if (connReceiverRegistered) {
                            Logger.verbose(TAG, "Connected checker: brabevik running");
                            // Skipped if an event has already selected a network.
                            if (selectedType == -1) {
                                Logger.debug(TAG, "Connected checker: network is not selected yet");
                                NetworkInfo ninfo = NetworkInfoUtils.getCurrentNetworkInfo(context);
                                if (null == ninfo) {
                                    Logger.debug(TAG, "Connected checker: has no active network. send dummy onDiconnected event");
                                    if (listener != null)
                                        listener.onDisconnected(null);   //  send dummy disconnected event
                                    return;
                                }
                                Logger.debug(TAG, "Connected checker: has active network. ninfo=[" + ninfo + "]");
                                // The result is not checked, so a failed update here starts no
                                // retry.
                                onNetworkInfoUpdated(ninfo); //  send dummy connected event
                            } else {
                                Logger.verbose(TAG, "Connected checker: skip. network is selected");
                            }
                        } else {
                            Logger.verbose(TAG, "Connected checker: skip. brabevik stopped");
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }.start();

        registerDisplayInfoListener();
        registerDisplayReceiver();
    }

    /**
     * Timers are cancelled first so no deferred callback fires after stop. The stored states and
     * selectedType are kept, so a later start3 compares against them.
     */
    public void stop()
    {
        Logger.verbose(TAG, "stop");
        cancelSkewTimer();
        cancelLazyGuardTimer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterDefaultCallback();
        }
        else {

            synchronized (connReceiver) {
                if (connReceiverRegistered) {
                    Logger.verbose(TAG, "unregistering conReceiver");
                    context.unregisterReceiver(connReceiver);
                    connReceiverRegistered = false;
                } else {
                    Logger.debug(TAG, "skip unregistering conReceiver");
                }
            }

            synchronized (vpnReceiver) {
                if (vpnReceiverRegistered) {
                    Logger.verbose(TAG, "unregistering vpnReceiver");
                    context.unregisterReceiver(vpnReceiver);
                    vpnReceiverRegistered = false;
                } else {
                    Logger.debug(TAG, "skip unregistering vpnReceiver");
                }
            }
        }

        unregisterDisplayReceiver();
        unregisterDisplayInfoListener();
    }

    /**
     * Any pending guard is replaced; the delay is 10000 ms and a framework flag is passed on to
     * the scheduler as an option.
     */
    private void startLazyGuardTimer(NetworkState nstat) {
        Logger.verbose(TAG, "startLazyGuardTimer. interval=[10000]");
        cancelLazyGuardTimer();
        lazyGuardTimer = new LazyGuardTask(nstat);
        boolean suppress_log10 = this.configStore.isEnabledFor("framework", 131096);
        this.configStore.scheduleTimerTaskWithOption(lazyGuardTimer, 10000L, suppress_log10);
    }

    /**
     * Any pending skew timer is replaced, so only the latest disconnect is reported.
     */
    private void startSkewTimer(NetworkState state)
    {
        Logger.verbose(TAG, "startSkewTimer. interval=[10000]");
        cancelSkewTimer();
        skewTimer = new SkewTimerTask(state);
        boolean suppress_log10 = configStore.isEnabledFor("framework", 131096);
        configStore.scheduleTimerTaskWithOption(skewTimer, 10000L, suppress_log10);
    }

    /**
     * Does nothing if no receiver is registered.
     */
    private void unregisterDisplayReceiver()
    {
        BroadcastReceiver[] holder = {displayReceiver};
        if (holder[0] == null) return;
        context.unregisterReceiver(holder[0]);
        holder[0] = null;
        displayReceiver = holder[0];
    }

    private void unregisterDisplayInfoListener()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        // The flag is cleared only when TelephonyUtils reports success.
        if (this.displayListenerRegistered) {
            if (!TelephonyUtils.unregisterDisplayInfoListener(this.context, this.displayListener))
                return;
            this.displayListenerRegistered = false;
            Logger.debug(TAG, "unregisterDisplayInfoListener");
        }
    }

    private void cancelLazyGuardTimer() {
        if (lazyGuardTimer != null) {
            Logger.verbose(TAG, "cancelLazyGuardTimer");
            // Clearing the field keeps a later cancel from acting on a finished task.
            configStore.cancelTimerTask(lazyGuardTimer);
            lazyGuardTimer = null;
        }
    }

    private void cancelSkewTimer()
    {
        if (skewTimer != null) {
            Logger.verbose(TAG, "cancelSkewTimer");
            // Clearing the field is what SkewTimerTask checks to see that it was cancelled.
            configStore.cancelTimerTask(skewTimer);
            skewTimer = null;
        }
    }

    /**
     * Clears both receiver flags because on API 29+ they describe the callback registration.
     */
    private void unregisterDefaultCallback()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        ConnectivityManager.NetworkCallback[] holder = {this.defaultCallback};
        if (holder[0] != null) {
            this.connectivityManager.unregisterNetworkCallback(holder[0]);
            holder[0] = null;
            this.defaultCallback = holder[0];

            this.connReceiverRegistered = false;
            this.vpnReceiverRegistered = false;
        }
    }

    /**
     * The override takes priority, even when it is null. Otherwise -1 gives null and any other
     * value reads that slot: selectedType 1 returns the WiFi state's local address.
     */
    public String getAddress()
    {
        if (this.overrideEnabled)
            return this.overrideAddress;

        if (selectedType == -1)
            return null;
        return states[selectedType].getLocalAddress();
    }
}
