package sip.session;

import logging.LoggerFactory;
import sip.core2.ConfigBase;
import sip.core2.ImsFramework;

/**
 * Settings of the voice call service ("spitz.call"). The values are loaded into the framework by
 * CallControl from the settings store; this class names the keys. Bits 16-23 of a key carry its
 * type, as in ConfigBase: 0x01/0x11 int, 0x02/0x12 boolean, 0x03 String, 0x17 long.
 */
public class CallSettingNames extends ConfigBase {

    /**
     * Keys of the SILK codec entries read by MediaNegotiator.createCodec: entries 0-3 for mobile
     * networks, 4-7 for Wi-Fi, each in the order enable flag, rtpmap id, rate, max bitrate,
     * inband FEC, DTX, bitrate index, complexity. An entry and the one four places after it are
     * the same codec type and share the max bitrate key.
     */
    public static final int[][] CODEC_KEYS = new int[8][];

    static {
        for (int i = 0; i < 8; i++) {
            CODEC_KEYS[i] = new int[] {
                131099 + 3 * i, 1114131 + 4 * i, 1114132 + 4 * i, 1114163 + (i % 4),
                131100 + 3 * i, 131101 + 3 * i, 1114133 + 4 * i, 1114134 + 4 * i };
        }
    }

    public CallSettingNames(String id, ImsFramework framework) {
        super(id, framework.getFuser());
        logger = LoggerFactory.getLogger(CallSettingNames.class);
    }

    @Override
    public void onSet(int key, Object value) {
    }

    @Override
    public void onBeforeSet(int key, Object value) {
    }

    @Override
    public String getKeyName(int key) {
        return getName(key);
    }

    /**
     * Keys without a name of their own are named by their type and number, e.g. "I_0x10033".
     */
    public static String getName(int key) {
        switch (key) {
        case 65537: return "I_MAX_SESSIONS";
        case 65538: return "I_PRESENCE";
        case 65539: return "I_100REL_MODE";
        case 65540: return "I_TIMER_MODE";
        case 65541: return "I_PRECONDITION_MODE";
        case 65542: return "I_SESSION_EXPIRES";
        case 65543: return "I_MIN_SE";
        case 65544: return "I_AUTO_DROP_TIMER";
        case 65545: return "I_AUTO_CANCEL_TIMER";
        case 65546: return "I_AUTO_REJECT_TIMER";
        case 65547: return "I_BYE_CANCEL_TIMER";
        case 65548: return "I_COVERAGE_OUT_TIMER";
        case 65549: return "I_MIN_RTP_PORT";
        case 65550: return "I_MAX_RTP_PORT";
        case 65554: return "I_REJECT_CODE";
        case 65555: return "I_BUSY_CODE";
        case 65556: return "I_PTIME";
        case 65557: return "I_MAX_PTIME";
        case 65564: return "I_DTMF_MODE";
        case 65565: return "I_DTMF_PAYLOAD_TYPE";
        case 65566: return "I_AMR_PAYLOAD_TYPE";
        case 65567: return "I_AMR_MODESET_MOBILE";
        case 65568: return "I_AMR_MODESET_WIFI";
        case 65569: return "I_AMR_OCTET_ALIGN";
        case 65570: return "I_AMR_PRIORITY_MOBILE";
        case 65571: return "I_AMR_PRIORITY_WIFI";
        case 65572: return "I_G711A_PRIORITY_MOBILE";
        case 65573: return "I_G711A_PRIORITY_WIFI";
        case 65574: return "I_G711U_PRIORITY_MOBILE";
        case 65575: return "I_G711U_PRIORITY_WIFI";
        case 65576: return "I_G722_PRIORITY_MOBILE";
        case 65577: return "I_G722_PRIORITY_WIFI";
        case 65578: return "I_G729_PRIORITY_MOBILE";
        case 65579: return "I_G729_PRIORITY_WIFI";
        case 65586: return "I_SPBX_MODE";
        case 131075: return "B_USE_RTCP";
        case 131076: return "B_REINVITE_ENABLED";
        case 131077: return "B_TIMER_ENABLED";
        case 131078: return "B_AMR_SUPPORT_MOBILE";
        case 131079: return "B_AMR_SUPPORT_WIFI";
        case 131080: return "B_G711A_SUPPORT_MOBILE";
        case 131081: return "B_G711A_SUPPORT_WIFI";
        case 131082: return "B_G711U_SUPPORT_MOBILE";
        case 131083: return "B_G711U_SUPPORT_WIFI";
        case 131084: return "B_G722_SUPPORT_MOBILE";
        case 131085: return "B_G722_SUPPORT_WIFI";
        case 131086: return "B_G729_SUPPORT_MOBILE";
        case 131087: return "B_G729_SUPPORT_WIFI";
        case 131090: return "B_SRTP_SUPPORT_MOBILE";
        case 131091: return "B_SRTP_SUPPORT_WIFI";
        case 131092: return "B_SESSION_RECOVERY";
        case 196611: return "S_CRYPTO_SUITE";
        }
        String prefix;
        switch (key & 0xff0000) {
        case 0x010000: case 0x110000: prefix = "I_"; break;
        case 0x020000: case 0x120000: prefix = "B_"; break;
        case 0x030000: case 0x130000: prefix = "S_"; break;
        case 0x070000: case 0x170000: prefix = "L_"; break;
        default: prefix = "<UNKNOWN_CALL_KEY>_"; break;
        }
        return prefix + "0x" + Integer.toHexString(key);
    }
}
