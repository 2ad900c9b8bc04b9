package app.brabevik;

/**
 * A Wi-Fi network. The access point is told by the network's extra info (its SSID), so a change
 * of access point shows as a change of the "wifi-ssid" property.
 */
public class WifiNetworkState extends NetworkState {

    public WifiNetworkState(NetworkInfo info, String localAddress) {
        super(info, localAddress);
        setProperty("wifi-ssid", info.getExtraInfo());
    }
}
