package app.brabevik;

/**
 * A mobile data network other than the cellular one (WiMAX).
 */
public class MobileNetworkState extends NetworkState {

    public MobileNetworkState(NetworkInfo info, String localAddress) {
        super(info, localAddress);
    }
}
