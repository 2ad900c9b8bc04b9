package sip.core2;

/**
 * Names of the network types, numbered as android.net.ConnectivityManager numbers them.
 */
public final class NetworkTypeNames {

    private NetworkTypeNames() {
    }

    public static String nameOf(int type) {
        switch (type) {
        case -1:
            return "NONE";
        case 0:
            return "MOBILE";
        case 1:
            return "WIFI";
        case 6:
            return "WIMAX";
        case 7:
            return "BLUETOOTH";
        case 9:
            return "ETHERNET";
        case 17:
            return "VPN";
        }
        return "<UNKNOWN(" + type + ")>";
    }
}
