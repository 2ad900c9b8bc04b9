package sip.session;

/**
 * Names of the codec types used by the media streams and sound libraries: the payloadType of
 * MediaStream.Codec and the codec type handed to the sound library.
 */
public final class CodecNames {

    /**
     * Values without a codec give "<UNKNOWN>".
     */
    public static final String nameOf(int codec) {
        switch (codec) {
        case 0: return "AMR";
        case 1: return "PCMA";
        case 2: return "PCMU";
        case 3: return "G722";
        case 4: return "G729";
        case 5: return "GSM";
        case 6: return "SILK_NB";
        case 7: return "SILK_MB";
        case 8: return "SILK_WB";
        case 9: return "SILK_SWB";
        case 999: return "DTMF";
        default: return "<UNKNOWN>";
        }
    }
}
