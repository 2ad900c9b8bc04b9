package app.brabevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import app.util.AddressHelper;
import app.util.Logger;

/**
 * Builds NetworkInfo from the ConnectivityManager and finds the local address to use on a
 * network. A local address that cannot be found is "::" for the connection-state calls and null
 * for the server-directed calls.
 */
public final class NetworkInfoUtils {

    private static final String TAG = "NetworkInfoUtils";
    private static final String NO_ADDRESS = "::";

    private NetworkInfoUtils() {
    }

    /** Keeps the network callbacks the monitors register and later unregister. */
    public static final class CallbackHolder {
        private CallbackHolder() {
        }

        public static ConnectivityManager.NetworkCallback wrap(ConnectivityManager.NetworkCallback callback) {
            return callback;
        }
    }

    /** NetworkInfo of a system network; null without capabilities. */
    public static NetworkInfo createNetworkInfo(Context context, Network network,
                                                NetworkCapabilities capabilities, LinkProperties linkProperties) {
        if (capabilities == null) {
            return null;
        }
        int type;
        String typeName;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            type = ConnectivityManager.TYPE_VPN;
            typeName = "VPN";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = ConnectivityManager.TYPE_WIFI;
            typeName = "WIFI";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = ConnectivityManager.TYPE_MOBILE;
            typeName = "MOBILE";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            type = ConnectivityManager.TYPE_ETHERNET;
            typeName = "ETHERNET";
        } else {
            type = -1;
            typeName = "UNKNOWN";
        }
        String interfaceName = (linkProperties != null) ? linkProperties.getInterfaceName() : null;
        InetAddress address = AddressHelper.findAddress(linkProperties);
        boolean suspended = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        return new NetworkInfo(type, typeName, (network != null) ? network.toString() : null, interfaceName,
                (address != null) ? address.getHostAddress() : null,
                suspended ? NetworkInfo.ConnectionStatus.SUSPENDED : NetworkInfo.ConnectionStatus.CONNECTED);
    }

    /** The default network's info, or null when there is none. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return null;
        }
        return createNetworkInfo(context, network, cm.getNetworkCapabilities(network), cm.getLinkProperties(network));
    }

    public static NetworkInfo getCurrentNetworkInfo(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return getActiveNetworkInfo(context);
    }

    /** The given info, or the active network's when there is none. */
    public static NetworkInfo resolveNetworkInfo(Context context, NetworkInfo info) {
        return (info != null) ? info : getActiveNetworkInfo(context);
    }

    /** Both describe the same system network (or, without ids, the same type and interface). */
    public static boolean isSameNetwork(NetworkInfo a, NetworkInfo b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.getNetworkId() != null && b.getNetworkId() != null) {
            return a.getNetworkId().equals(b.getNetworkId());
        }
        return a.getType() == b.getType() && TextUtils.equals(a.getInterfaceName(), b.getInterfaceName());
    }

    /**
     * The local IPv4 address: of the named interface when one is configured, else of the first
     * interface that is up. "::" while disconnected or when none is found.
     */
    public static String getLocalAddress(boolean connected, int type, String interfaceName) {
        if (!connected) {
            return NO_ADDRESS;
        }
        String address = TextUtils.isEmpty(interfaceName)
                ? findInterfaceAddress() : AddressHelper.getLocalAddress(interfaceName);
        return (address != null) ? address : NO_ADDRESS;
    }

    /** As getLocalAddress, but the network's own address (the hint) is taken when connected. */
    public static String getLocalAddressWithHint(boolean connected, int type, String interfaceName, String hint) {
        if (connected && !TextUtils.isEmpty(hint) && !NO_ADDRESS.equals(hint)) {
            return hint;
        }
        return getLocalAddress(connected, type, interfaceName);
    }

    /**
     * The local address the system routes from towards the server (no packet is sent); else the
     * named interface's address; null when neither is found.
     */
    public static String getLocalAddress(String interfaceName, int type, String serverHost) {
        if (!TextUtils.isEmpty(serverHost)) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(new InetSocketAddress(AddressHelper.resolve(serverHost), 9));
                InetAddress local = socket.getLocalAddress();
                if (local != null && !local.isAnyLocalAddress()) {
                    return local.getHostAddress();
                }
            } catch (IOException | RuntimeException e) {
                Logger.debug(TAG, "no route to server host=[" + serverHost + "]: " + e.getMessage());
            }
        }
        return TextUtils.isEmpty(interfaceName) ? findInterfaceAddress() : AddressHelper.getLocalAddress(interfaceName);
    }

    public static String resolveLocalAddress(String interfaceName, int type, String remoteHost) {
        return getLocalAddress(interfaceName, type, remoteHost);
    }

    private static String findInterfaceAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.debug(TAG, "no network interface: " + e.getMessage());
        }
        return null;
    }
}
