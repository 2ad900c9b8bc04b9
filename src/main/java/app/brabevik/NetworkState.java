package app.brabevik;

import android.net.ConnectivityManager;

import java.util.HashMap;

/**
 * One network as the network monitor reports it: the network's info, the local address the IMS
 * stack uses on it, and named properties ("type-name", and for Wi-Fi "wifi-ssid" and
 * "wifi-bssid").
 */
public class NetworkState {

    private final NetworkInfo info;
    private String localAddress;
    private final HashMap<String, String> properties = new HashMap<String, String>();

    public NetworkState(NetworkInfo info, String localAddress) {
        this.info = info;
        this.localAddress = localAddress;
        setProperty("type-name", info.getTypeName());
    }

    protected NetworkInfo getInfo() {
        return info;
    }

    /**
     * ConnectivityManager.TYPE_* of the network.
     */
    public int getType() {
        return info.getType();
    }

    public NetworkInfo.ConnectionState getState() {
        return info.getState();
    }

    public boolean isConnected() {
        return info.isConnected();
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * null for a property the network does not have.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    protected void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public boolean isWifi() {
        return getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobile() {
        return getType() == ConnectivityManager.TYPE_MOBILE
                || getType() == ConnectivityManager.TYPE_MOBILE_HIPRI;
    }

    public boolean isWimax() {
        return getType() == ConnectivityManager.TYPE_WIMAX;
    }

    @Override
    public String toString() {
        return "type=[" + info.getTypeName() + "], state=[" + getState() + "], local=[" + localAddress
                + "], properties=" + properties;
    }
}
