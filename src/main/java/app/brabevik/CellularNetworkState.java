package app.brabevik;

import android.telephony.TelephonyManager;

/**
 * A cellular data network, with its access point name (APN) and the phone type of the radio.
 */
public class CellularNetworkState extends NetworkState {

    private final TelephonyManager telephonyManager;
    private String apn;

    public CellularNetworkState(NetworkInfo info, String localAddress, TelephonyManager telephonyManager) {
        super(info, localAddress);
        this.telephonyManager = telephonyManager;
    }

    public boolean isCdma() {
        return telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /**
     * au is the CDMA carrier.
     */
    public boolean isAu() {
        return isCdma();
    }

    /**
     * The APN of the data connection, as the network's extra info carries it; null when unknown.
     */
    public String queryApn() {
        return getInfo().getExtraInfo();
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
        setProperty("apn", apn);
    }

    /**
     * APN names compare without regard to case; a null name matches nothing.
     */
    public boolean hasApn(String name) {
        return apn != null && name != null && apn.equalsIgnoreCase(name);
    }

    public static String networkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: return "UNKNOWN";
            default: return "<UNKNOWN(" + networkType + ")>";
        }
    }
}
