package ims;

/**
 * Keys of the call settings in the ImsConstants.LABEL section that the other-settings screen
 * writes next to the sound engine values.
 */
public final class CallResult {

    /** IP precedence of the voice packets, the same value as "spitz.call" 1114170. */
    public static final int IP_PRECEDENCE_KEY = 0x010078;

    /** Interval between DTMF digits (ms). */
    public static final int DTMF_INTERVAL_KEY = 0x010079;

    /** Wait before the digits of a dial string are sent (ms). */
    public static final int DTMF_DELAY_KEY = 0x01007a;

    private CallResult() {
    }
}
