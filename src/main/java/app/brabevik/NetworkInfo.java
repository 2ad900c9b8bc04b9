package app.brabevik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's view of one network, built from the ConnectivityManager's Network, capabilities and
 * link properties: its legacy type (ConnectivityManager.TYPE_*), connection state, interface
 * name and IP address.
 */
public class NetworkInfo implements Parcelable {

    /** Coarse connection state. */
    public enum ConnectionState {
        CONNECTING, CONNECTED, SUSPENDED, DISCONNECTING, DISCONNECTED, UNKNOWN
    }

    /** Fine connection status; each maps onto one ConnectionState. */
    public enum ConnectionStatus {
        CONNECTING(ConnectionState.CONNECTING),
        CONNECTED(ConnectionState.CONNECTED),
        SUSPENDED(ConnectionState.SUSPENDED),
        DISCONNECTING(ConnectionState.DISCONNECTING),
        DISCONNECTED(ConnectionState.DISCONNECTED);

        private final ConnectionState state;

        ConnectionStatus(ConnectionState state) {
            this.state = state;
        }

        public ConnectionState toState() {
            return state;
        }
    }

    private final int type;
    private final String typeName;
    private final String networkId;
    private final String interfaceName;
    private final String address;
    private ConnectionStatus status;
    private String reason;
    private String extraInfo;
    private boolean addressAvailable;

    public NetworkInfo(int type, String typeName, String networkId, String interfaceName, String address,
                       ConnectionStatus status) {
        this.type = type;
        this.typeName = typeName;
        this.networkId = networkId;
        this.interfaceName = interfaceName;
        this.address = address;
        this.status = status;
        this.addressAvailable = address != null;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The id of the system Network this describes, or null. */
    public String getNetworkId() {
        return networkId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getName() {
        return interfaceName;
    }

    /** The network's own IP address as text, or null. */
    public String getAddress() {
        return address;
    }

    public boolean isAddressAvailable() {
        return addressAvailable;
    }

    public void setAddressAvailable(boolean available) {
        this.addressAvailable = available;
    }

    public synchronized ConnectionState getState() {
        return status.toState();
    }

    public synchronized ConnectionStatus getStatus() {
        return status;
    }

    public synchronized boolean isConnected() {
        return status == ConnectionStatus.CONNECTED;
    }

    public synchronized String getReason() {
        return reason;
    }

    public synchronized String getExtraInfo() {
        return extraInfo;
    }

    public synchronized void setStatus(ConnectionStatus status, String reason, String extraInfo) {
        this.status = status;
        this.reason = reason;
        this.extraInfo = extraInfo;
    }

    public void updateStatus(ConnectionStatus status, String reason, String extraInfo) {
        setStatus(status, reason, extraInfo);
    }

    @Override
    public synchronized String toString() {
        return "type: " + typeName + ", state: " + getState() + "/" + status
                + ", reason: " + reason + ", extra: " + extraInfo
                + ", interface: " + interfaceName + ", address: " + address
                + (addressAvailable ? "" : " (unavailable)");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(typeName);
        dest.writeString(networkId);
        dest.writeString(interfaceName);
        dest.writeString(address);
        dest.writeString(status.name());
        dest.writeString(reason);
        dest.writeString(extraInfo);
        dest.writeInt(addressAvailable ? 1 : 0);
    }

    public static final Creator<NetworkInfo> CREATOR = new Creator<NetworkInfo>() {
        @Override
        public NetworkInfo createFromParcel(Parcel in) {
            NetworkInfo info = new NetworkInfo(in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString(), ConnectionStatus.valueOf(in.readString()));
            info.reason = in.readString();
            info.extraInfo = in.readString();
            info.addressAvailable = in.readInt() != 0;
            return info;
        }

        @Override
        public NetworkInfo[] newArray(int size) {
            return new NetworkInfo[size];
        }
    };
}
