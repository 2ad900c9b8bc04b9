package app.brabevik;

import android.net.ConnectivityManager;

/**
 * A VPN connection, told by its state code: 3 connected, 4 idle (disconnected); -1 when the
 * state is not known, as for a VPN found already up.
 */
public class VpnState extends NetworkState {

    private final NetworkState underlying;

    public VpnState(int state, String profile, String localAddress, NetworkState underlying) {
        super(new NetworkInfo(ConnectivityManager.TYPE_VPN, "VPN", null, null, localAddress,
                state == 4 ? NetworkInfo.ConnectionStatus.DISCONNECTED : NetworkInfo.ConnectionStatus.CONNECTED),
                localAddress);
        this.underlying = underlying;
        setProperty("vpn-profile", profile);
    }

    /**
     * The type of the network the VPN runs over, -1 when none is known.
     */
    public int getNetworkType() {
        return underlying != null ? underlying.getType() : -1;
    }

    public static String stateName(int state) {
        switch (state) {
            case 0: return "INIT";
            case 1: return "CONNECTING";
            case 2: return "CANCELLED";
            case 3: return "CONNECTED";
            case 4: return "IDLE";
            case 5: return "DISCONNECTING";
            case 6: return "UNUSABLE";
            default: return "UNKNOWN";
        }
    }
}
