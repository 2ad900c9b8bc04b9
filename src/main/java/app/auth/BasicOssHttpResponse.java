/*
 * Wraps a response held as a name-to-value map and sorts it into a ResultCode by checking its
 * "resCd" and "errCd" entries against code sets that each subclass supplies. Subclasses provide
 * the valid response codes, the exceptional response and error codes, and a map from response code
 * to the error codes allowed with it. resolveResult walks these in a fixed order and stores the
 * parsed codes in fields that getResponseCode and getErrorCode read back. A map value may be a
 * String or a List, and the getters take one element from a List. validate checks the map against
 * a static rule list that holds one rule for resMsg.
 */
package app.auth;

import com.garrebex.voip.android.com050plus.R;

import app.util.Logger;
import oss.FieldKinds;
import oss.FieldSpec;
import oss.FieldValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BasicOssHttpResponse {
    /**
     * Outcome categories returned by resolveResult: the _RESP_CD values come from the
     * response-code stage and the _ERR_CD values from the error-code stage, which runs only when
     * the subclass's error-code map lists the response code.
     */
    public enum ResultCode {
        NO_ERR,

        CRITICAL_RESP_CD,
        CRITICAL_ERR_CD,
        CRITICAL,

        NORMAL_RESP_CD,
        NORMAL_ERR_CD,
        EXCEPTIONAL_RESP_CD,
        EXCEPTIONAL_ERR_CD,

        UNEXPECTED_RESP_CD,
        UNEXPECTED_ERR_CD,
        NO_RESP_CD,
        NO_ERR_CD
    }

    /**
     * Each constant carries its wire code string; INVALID is the fallback constant rather than a
     * real code.
     */
    public enum CustomerType {
        INDIVISUAL("1"),
        INVALID("");

        private String code;

        public String getCode() {
            return code;
        }

        CustomerType(String code) {
            this.code = code;
        }
    }

    /**
     * Each constant carries the wire code that parseListType compares against; INVALID is never
     * matched by its code but is returned when nothing else matches.
     */
    public enum ListType {
        NONE("0"),
        LOWER4("1"),
        LIST("2"),
        INVALID("");

        private String code;

        public String getCode() {
            return code;
        }

        ListType(String code) {
            this.code = code;
        }
    }

    /**
     * Decoded by parseChargeStatus: "01" and "02" map to the two real states, and anything else,
     * including null, becomes INVALID.
     */
    public enum ChargeStatus {
        NO_CHARGE("01"),
        CHARGED("02"),
        INVALID("");

        private String code;

        public String getCode() {
            return code;
        }

        ChargeStatus(String code) {
            this.code = code;
        }
    }

    /**
     * Constant names must match the resCd text exactly, because resolveResult converts it with
     * valueOf; each constant holds a string resource id and a critical flag that resolveResult
     * checks after the exceptional set.
     */
    public static enum ResponseCode {
        N0000(R.string.oss_resp_code_msg_n0000),
        W0000(R.string.oss_resp_code_msg_w0000),
        E0001(R.string.oss_resp_code_msg_e0001, true),
        E0002(R.string.oss_resp_code_msg_e0002, true),
        E0003(R.string.oss_resp_code_msg_e0003, true),
        E0011(R.string.oss_resp_code_msg_e0011, true),
        E0012(R.string.oss_resp_code_msg_e0012, true),
        E0013(R.string.oss_resp_code_msg_e0013, true),
        E1012(R.string.oss_resp_code_msg_e1012, true),
        E1013(R.string.oss_resp_code_msg_e1013, true),
        E1021(R.string.oss_resp_code_msg_e1021),
        E1022(R.string.oss_resp_code_msg_e1022),
        E1023(R.string.oss_resp_code_msg_e1023),
        E1031(R.string.oss_resp_code_msg_e1031),
        E1032(R.string.oss_resp_code_msg_e1032),
        E1033(R.string.oss_resp_code_msg_e1033),
        E1034(R.string.oss_resp_code_msg_e1034),
        E1035(R.string.oss_resp_code_msg_e1035),
        E1101(R.string.oss_resp_code_msg_e1101),
        E1102(R.string.oss_resp_code_msg_e1102),
        E2000(R.string.oss_resp_code_msg_e2000),
        E2001(R.string.oss_resp_code_msg_e2001),
        E2010(R.string.oss_resp_code_msg_e2010),
        E3001(R.string.oss_resp_code_msg_e3001),
        E3002(R.string.oss_resp_code_msg_e3002),
        E3003(R.string.oss_resp_code_msg_e3003),
        E3004(R.string.oss_resp_code_msg_e3004),
        E3005(R.string.oss_resp_code_msg_e3005),
        E3006(R.string.oss_resp_code_msg_e3006),
        E3007(R.string.oss_resp_code_msg_e3007),
        E3008(R.string.oss_resp_code_msg_e3008),
        E3009(R.string.oss_resp_code_msg_e3009),
        E3010(R.string.oss_resp_code_msg_e3010),
        E3011(R.string.oss_resp_code_msg_e3011),
        E3014(R.string.oss_resp_code_msg_e3014),
        E3015(R.string.oss_resp_code_msg_e3015),
        E3016(R.string.oss_resp_code_msg_e3016),
        E3017(R.string.oss_resp_code_msg_e3017),
        E3018(R.string.oss_resp_code_msg_e3018),
        E3019(R.string.oss_resp_code_msg_e3019),
        E3024(R.string.oss_resp_code_msg_e3024),
        E3025(R.string.oss_resp_code_msg_e3025),
        E3026(R.string.oss_resp_code_msg_e3026),
        E3027(R.string.oss_resp_code_msg_e3027),
        E3028(R.string.oss_resp_code_msg_e3028),
        E3029(R.string.oss_resp_code_msg_e3029),
        E3030(R.string.oss_resp_code_msg_e3030),
        E3031(R.string.oss_resp_code_msg_e3031),
        E3032(R.string.oss_resp_code_msg_e3032),
        E3033(R.string.oss_resp_code_msg_e3033),
        E3034(R.string.oss_resp_code_msg_e3034),
        E3035(R.string.oss_resp_code_msg_e3035),
        E3036(R.string.oss_resp_code_msg_e3036),
        E3037(R.string.oss_resp_code_msg_e3037),
        E4000(R.string.oss_resp_code_msg_e4000),
        E5000(R.string.oss_resp_code_msg_e5000),
        E6000(R.string.oss_resp_code_msg_e6000),
        E9001(R.string.oss_resp_code_msg_e9001, true),
        E9002(R.string.oss_resp_code_msg_e9002, true),
        E9003(R.string.oss_resp_code_msg_e9003, true),
        E9011(R.string.oss_resp_code_msg_e9011, true),
        E9012(R.string.oss_resp_code_msg_e9012, true),
        E9013(R.string.oss_resp_code_msg_e9013, true),
        E9021(R.string.oss_resp_code_msg_e9021, true),
        E9022(R.string.oss_resp_code_msg_e9022, true),
        E9023(R.string.oss_resp_code_msg_e9023, true),
        E9031(R.string.oss_resp_code_msg_e9031, true),
        E9032(R.string.oss_resp_code_msg_e9032, true),
        E9033(R.string.oss_resp_code_msg_e9033, true),
        E9999(R.string.oss_resp_code_msg_e9999, true);

        private int messageId;
        /**
         * Set only by the two-argument constructor; constants built with one argument get false.
         */
        private boolean critical;

        public int getMessageId() {
            return messageId;
        }

        public boolean isCritical() {
            return critical;
        }

        /**
         * Delegates with critical set to false, so a constant is critical only when it passes true
         * explicitly.
         */
        private ResponseCode(int messageId) {
            this(messageId, false);
        }

        private ResponseCode(int messageId, boolean critical) {
            this.messageId = messageId;
            this.critical = critical;
        }
    }

    /**
     * Constant names must match the errCd text exactly, since resolveResult converts it with
     * valueOf; the critical flag decides between CRITICAL_ERR_CD and NORMAL_ERR_CD once the
     * exceptional check has passed.
     */
    public static enum ErrorCode {
        E0071(R.string.oss_err_code_msg_e0071, true),
        E0072(R.string.oss_err_code_msg_e0072, true),
        E0021(R.string.oss_err_code_msg_e0021),
        E0022(R.string.oss_err_code_msg_e0022),
        E0023(R.string.oss_err_code_msg_e0023),
        E0031(R.string.oss_err_code_msg_e0031, true),
        E0032(R.string.oss_err_code_msg_e0032, true),
        E0033(R.string.oss_err_code_msg_e0033, true),
        E0034(R.string.oss_err_code_msg_e0034, true),
        E0035(R.string.oss_err_code_msg_e0035),
        E0036(R.string.oss_err_code_msg_e0036),
        E0037(R.string.oss_err_code_msg_e0037, true),
        E0038(R.string.oss_err_code_msg_e0038, true),
        E0041(R.string.oss_err_code_msg_e0041),
        E0042(R.string.oss_err_code_msg_e0042),
        E0043(R.string.oss_err_code_msg_e0043),
        E0044(R.string.oss_err_code_msg_e0044),
        E0045(R.string.oss_err_code_msg_e0045),
        E0051(R.string.oss_err_code_msg_e0051, true),
        E0052(R.string.oss_err_code_msg_e0052, true),
        E0061(R.string.oss_err_code_msg_e0061, true),
        E0062(R.string.oss_err_code_msg_e0062, true),
        E0067(R.string.oss_err_code_msg_e0067, true),
        E0068(R.string.oss_err_code_msg_e0068, true),
        E0081(R.string.oss_err_code_msg_e0081),
        E0082(R.string.oss_err_code_msg_e0082),
        E0091(R.string.oss_err_code_msg_e0091),
        E0092(R.string.oss_err_code_msg_e0092),
        E0093(R.string.oss_err_code_msg_e0093),
        E0101(R.string.oss_err_code_msg_e0101),
        E0102(R.string.oss_err_code_msg_e0102),
        E0111(R.string.oss_err_code_msg_e0111),
        E0112(R.string.oss_err_code_msg_e0112),
        E0113(R.string.oss_err_code_msg_e0113),
        E0121(R.string.oss_err_code_msg_e0121, true),
        E0122(R.string.oss_err_code_msg_e0122, true),
        E0123(R.string.oss_err_code_msg_e0123, true),
        E0124(R.string.oss_err_code_msg_e0124),
        E0131(R.string.oss_err_code_msg_e0131),
        E0132(R.string.oss_err_code_msg_e0132),
        E0134(R.string.oss_err_code_msg_e0134),
        E0141(R.string.oss_err_code_msg_e0141),
        E0142(R.string.oss_err_code_msg_e0142),
        E0151(R.string.oss_err_code_msg_e0151),
        E0152(R.string.oss_err_code_msg_e0152),
        E0161(R.string.oss_err_code_msg_e0161),
        E0162(R.string.oss_err_code_msg_e0162),
        E0163(R.string.oss_err_code_msg_e0163),
        E0164(R.string.oss_err_code_msg_e0164),
        E0165(R.string.oss_err_code_msg_e0165),
        E0171(R.string.oss_err_code_msg_e0171),
        E0172(R.string.oss_err_code_msg_e0172),
        E0173(R.string.oss_err_code_msg_e0173),
        E0175(R.string.oss_err_code_msg_e0175),
        E0181(R.string.oss_err_code_msg_e0181),
        E0182(R.string.oss_err_code_msg_e0182),
        E0183(R.string.oss_err_code_msg_e0183),
        E0191(R.string.oss_err_code_msg_e0191, true),
        E0192(R.string.oss_err_code_msg_e0192, true),
        E0201(R.string.oss_err_code_msg_e0201, true),
        E0202(R.string.oss_err_code_msg_e0202, true),
        E0211(R.string.oss_err_code_msg_e0211),
        E0212(R.string.oss_err_code_msg_e0212),
        E0213(R.string.oss_err_code_msg_e0213),
        E0221(R.string.oss_err_code_msg_e0221),
        E0222(R.string.oss_err_code_msg_e0222),
        E0223(R.string.oss_err_code_msg_e0223),
        E0231(R.string.oss_err_code_msg_e0231),
        E0232(R.string.oss_err_code_msg_e0232),
        E0233(R.string.oss_err_code_msg_e0233),
        E0234(R.string.oss_err_code_msg_e0234),
        E0241(R.string.oss_err_code_msg_e0241),
        E0242(R.string.oss_err_code_msg_e0242),
        E0243(R.string.oss_err_code_msg_e0243),
        E0251(R.string.oss_err_code_msg_e0251),
        E0252(R.string.oss_err_code_msg_e0252),
        E0253(R.string.oss_err_code_msg_e0253),
        E0254(R.string.oss_err_code_msg_e0254, true),
        E0271(R.string.oss_err_code_msg_e0271),
        E0272(R.string.oss_err_code_msg_e0272),
        E0273(R.string.oss_err_code_msg_e0273),
        E0281(R.string.oss_err_code_msg_e0281),
        E0282(R.string.oss_err_code_msg_e0282),
        E0283(R.string.oss_err_code_msg_e0283),
        E0284(R.string.oss_err_code_msg_e0284),
        E0285(R.string.oss_err_code_msg_e0285),
        E0286(R.string.oss_err_code_msg_e0286),
        E0291(R.string.oss_err_code_msg_e0291, true),
        E0292(R.string.oss_err_code_msg_e0292, true),
        E0301(R.string.oss_err_code_msg_e0301, true),
        E0302(R.string.oss_err_code_msg_e0302, true),
        E0303(R.string.oss_err_code_msg_e0303, true),
        E0304(R.string.oss_err_code_msg_e0304, true),
        E0311(R.string.oss_err_code_msg_e0311),
        E0312(R.string.oss_err_code_msg_e0312),
        E0313(R.string.oss_err_code_msg_e0313),
        E0314(R.string.oss_err_code_msg_e0314),
        E0321(R.string.oss_err_code_msg_e0321),
        E0322(R.string.oss_err_code_msg_e0322),
        E0323(R.string.oss_err_code_msg_e0323),
        E0324(R.string.oss_err_code_msg_e0324),
        E0325(R.string.oss_err_code_msg_e0325),
        E0326(R.string.oss_err_code_msg_e0326),
        E0341(R.string.oss_err_code_msg_e0341),
        E0342(R.string.oss_err_code_msg_e0342),
        E0343(R.string.oss_err_code_msg_e0343),
        E0344(R.string.oss_err_code_msg_e0344),
        E0351(R.string.oss_err_code_msg_e0351),
        E0352(R.string.oss_err_code_msg_e0352),
        E0353(R.string.oss_err_code_msg_e0353),
        E0361(R.string.oss_err_code_msg_e0361),
        E0362(R.string.oss_err_code_msg_e0362),
        E0363(R.string.oss_err_code_msg_e0363),
        E0371(R.string.oss_err_code_msg_e0371),
        E0372(R.string.oss_err_code_msg_e0372),
        E0373(R.string.oss_err_code_msg_e0373),
        E0381(R.string.oss_err_code_msg_e0381),
        E0382(R.string.oss_err_code_msg_e0382),
        E0383(R.string.oss_err_code_msg_e0383),
        E0391(R.string.oss_err_code_msg_e0391, true),
        E0392(R.string.oss_err_code_msg_e0392, true),
        E0393(R.string.oss_err_code_msg_e0393, true),
        E0401(R.string.oss_err_code_msg_e0401),
        E0402(R.string.oss_err_code_msg_e0402),
        E0421(R.string.oss_err_code_msg_e0421, true),
        E0422(R.string.oss_err_code_msg_e0422, true),
        E0423(R.string.oss_err_code_msg_e0423, true),
        E0471(R.string.oss_err_code_msg_e0471, true),
        E0472(R.string.oss_err_code_msg_e0472, true),
        E0473(R.string.oss_err_code_msg_e0473, true),
        E0481(R.string.oss_err_code_msg_e0481, true),
        E0482(R.string.oss_err_code_msg_e0482, true),
        E0483(R.string.oss_err_code_msg_e0483, true),
        E0484(R.string.oss_err_code_msg_e0484, true),
        E0491(R.string.oss_err_code_msg_e0491),
        E0501(R.string.oss_err_code_msg_e0501, true),
        E0502(R.string.oss_err_code_msg_e0502, true),
        E0503(R.string.oss_err_code_msg_e0503, true),
        E0511(R.string.oss_err_code_msg_e0511, true),
        E0512(R.string.oss_err_code_msg_e0512, true),
        E0513(R.string.oss_err_code_msg_e0513, true),
        E0514(R.string.oss_err_code_msg_e0514, true),
        E0515(R.string.oss_err_code_msg_e0515),
        E0516(R.string.oss_err_code_msg_e0516),
        E0901(R.string.oss_err_code_msg_e0901),
        E0902(R.string.oss_err_code_msg_e0902),
        E0903(R.string.oss_err_code_msg_e0903),
        E0905(R.string.oss_err_code_msg_e0905, true),
        E0907(R.string.oss_err_code_msg_e0907),
        E0908(R.string.oss_err_code_msg_e0908, true),
        E0909(R.string.oss_err_code_msg_e0909);

        private int messageId;
        private boolean critical;

        public int getMessageId() {
            return messageId;
        }

        public boolean isCritical() {
            return critical;
        }

        private ErrorCode(int messageId) {
            this(messageId, false);
        }

        private ErrorCode(int messageId, boolean critical) {
            this.messageId = messageId;
            this.critical = critical;
        }
    }

    /**
     * Static, so one list is shared by every instance and every subclass; it is protected so a
     * subclass can append its own FieldSpec entries, which validate then applies to all responses.
     */
    protected static List<FieldSpec> validationRules;
    /**
     * Held by reference as passed to the constructor, so setValue and setInteger write into the
     * caller's map and getData hands back that same map.
     */
    private HashMap<String, Object> data;
    /**
     * Null until resolveResult parses resCd; if a later call returns earlier, the value from the
     * earlier call stays.
     */
    private ResponseCode responseCode;
    /**
     * Null until resolveResult reaches the error-code stage and errCd parses; it is not cleared
     * when a later call stops before that stage.
     */
    private ErrorCode errorCode;

    static {
        // Created with room for one entry; only the resMsg rule is added here, and the meaning of
        // its arguments is defined by FieldSpec.
        BasicOssHttpResponse.validationRules = new ArrayList<FieldSpec>(1);
        final FieldSpec fieldSpec = new FieldSpec("resMsg", true, true, 0, 128, FieldKinds.FieldKind.ZENKAKU);
        BasicOssHttpResponse.validationRules.add(fieldSpec);
    }

    /**
     * No copy or null check; a null map makes every getter throw NullPointerException on first
     * use.
     */
    public BasicOssHttpResponse(final HashMap<String, Object> data) {
        this.data = data;
    }

    /**
     * Helper for subclasses to fill their code sets; duplicates are absorbed by the Set, and the
     * method locks on the class object while it adds.
     */
    protected static synchronized <T> void addAll(final Set<T> set, final T... elements) {
        for (final T e : elements) {
            set.add(e);
        }
    }

    /**
     * Classification runs in a fixed order: resCd present, resCd parses, success shortcut,
     * subclass validity, exceptional set, critical flag, error-map lookup, then the same steps for
     * errCd. Example: resCd "E1021" that is valid, not exceptional and not in the error map
     * returns NORMAL_RESP_CD without reading errCd. If the map does list E1021 and errCd is
     * "E0021" in its set, the result is NORMAL_ERR_CD.
     */
    public ResultCode resolveResult() {
        // getResCode re-reads the map on each call, so a missing key and an empty string both end
        // here as NO_RESP_CD.
        if (this.getResCode() == null || this.getResCode().length() == 0) {
            Logger.log("BasicOssHttpResponse", "Critical error. Response code is null or empty.");
            return ResultCode.NO_RESP_CD;
        }
        try {
            // valueOf is exact and case-sensitive, so "n0000" or " N0000" throws and becomes
            // UNEXPECTED_RESP_CD.
            this.responseCode = ResponseCode.valueOf(this.getResCode());
        } catch (final IllegalArgumentException e) {
            Logger.log("BasicOssHttpResponse", "Critical error. Invalid response code. ResposneCode=[" + this.getResCode() + "]");
            return ResultCode.UNEXPECTED_RESP_CD;
        }
        // N0000 returns before any subclass set is consulted, so it need not appear in
        // getValidResponseCodes, and errorCode is left untouched.
        if (this.responseCode == ResponseCode.N0000) {
            Logger.log("BasicOssHttpResponse", "Success resopnse. ResponseCode=[" + this.responseCode + "]");
            return ResultCode.NO_ERR;
        }
        // The valid set must be non-null because contains is called on it directly; the
        // exceptional set may be null, which the check below allows.
        final Set<ResponseCode> validResponseCodeSet = this.getValidResponseCodes();
        final Set<ResponseCode> exceptionalResponseCodeSet = this.getExceptionalResponseCodes();
        if (!validResponseCodeSet.contains(this.responseCode)) {
            Logger.log("BasicOssHttpResponse", "Critical error. Invalid response code. ResposneCode=[" + this.responseCode + "]");
            return ResultCode.UNEXPECTED_RESP_CD;
        }
        // The exceptional check comes before the critical check, so a critical code such as E0001
        // returns EXCEPTIONAL_RESP_CD when the subclass lists it as exceptional.
        if (exceptionalResponseCodeSet != null && exceptionalResponseCodeSet.contains(this.responseCode)) {
            Logger.log("BasicOssHttpResponse", "Exceptional response code. ResponseCode=[" + this.responseCode + "]");
            return ResultCode.EXCEPTIONAL_RESP_CD;
        }
        if (this.responseCode.isCritical()) {
            Logger.log("BasicOssHttpResponse", "Critical error. Critical response code. ResposneCode=[" + this.responseCode + "]");
            return ResultCode.CRITICAL_RESP_CD;
        }
        // A null map, or one without this response code, means no error code is expected, so errCd
        // is never read on that path.
        final Map<ResponseCode, Set<ErrorCode>> errorCodeMap = this.getErrorCodeMap();
        if (errorCodeMap == null || !errorCodeMap.containsKey(this.responseCode)) {
            Logger.log("BasicOssHttpResponse", "Normal error response code. ResponseCode=[" + this.responseCode + "]");
            return ResultCode.NORMAL_RESP_CD;
        }
        // Reached only when the map expects an error code for this response code, so a missing or
        // empty errCd counts as a fault, not as success.
        if (this.getErrCd() == null || this.getErrCd().length() == 0) {
            Logger.log("BasicOssHttpResponse", "Critical error. Error code is null or empty. ResponseCode=[" + this.responseCode + "]");
            return ResultCode.NO_ERR_CD;
        }
        try {
            // Same exact-name rule as resCd; an unknown name leaves errorCode at whatever it held
            // before.
            this.errorCode = ErrorCode.valueOf(this.getErrCd());
        } catch (final IllegalArgumentException e2) {
            Logger.log("BasicOssHttpResponse", "Critical error. Invalid error code. ErrorCode=[" + this.getErrCd() + "]");
            return ResultCode.UNEXPECTED_ERR_CD;
        }
        // The set mapped to this response code must be non-null, since contains is called on it
        // without a check.
        final Set<ErrorCode> validErrorCodeSet = errorCodeMap.get(this.responseCode);
        final Set<ErrorCode> exceptionalErrorCodeSet = this.getExceptionalErrorCodes();
        if (!validErrorCodeSet.contains(this.errorCode)) {
            Logger.log("BasicOssHttpResponse", "Critical error. Invalid error code. ErrorCode=[" + this.errorCode + "]");
            return ResultCode.UNEXPECTED_ERR_CD;
        }
        // As with response codes, exceptional membership overrides the critical flag of the error
        // code.
        if (exceptionalErrorCodeSet != null && exceptionalErrorCodeSet.contains(this.errorCode)) {
            Logger.log("BasicOssHttpResponse", "Exceptional error code. ErrorCode=[" + this.errorCode + "]");
            return ResultCode.EXCEPTIONAL_ERR_CD;
        }
        if (this.errorCode.isCritical()) {
            Logger.log("BasicOssHttpResponse", "Critical error. Critical error code. ErrorCode=[" + this.errorCode + "]");
            return ResultCode.CRITICAL_ERR_CD;
        }
        // Reached only by a valid, non-exceptional, non-critical error code that is allowed for
        // this response code.
        Logger.log("BasicOssHttpResponse", "Normal error error code. ErrorCode=[" + this.errorCode + "]");
        return ResultCode.NORMAL_ERR_CD;
    }

    /**
     * Meaningful only after resolveResult has reached the error-code stage; otherwise it is null
     * or left over from an earlier call.
     */
    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    protected abstract Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap();

    public String getErrCd() {
        return this.getFirstValue("errCd");
    }

    protected abstract Set<ErrorCode> getExceptionalErrorCodes();

    protected abstract Set<ResponseCode> getExceptionalResponseCodes();

    /**
     * A missing key, a non-String value or empty text gives null; other text goes to
     * Integer.parseInt, so "12a" or " 5" throws NumberFormatException.
     */
    public Integer getInteger(final String name) {
        final String value = this.getFirstValue(name);
        Integer result;
        if (value == null || value.length() == 0) {
            result = null;
        } else {
            result = Integer.parseInt(value);
        }
        return result;
    }

    /**
     * Returns the live backing map, so changes to it show up in every getter and in validate.
     */
    public HashMap<String, Object> getData() {
        return this.data;
    }

    /**
     * Compares the constants' codes against the input, which makes a null input safe; "1" gives
     * INVALID because there is no numeric normalization, so "01" is the only form accepted.
     */
    protected ChargeStatus parseChargeStatus(final String statusCode) {
        if (ChargeStatus.NO_CHARGE.getCode().equals(statusCode)) {
            return ChargeStatus.NO_CHARGE;
        }
        if (ChargeStatus.CHARGED.getCode().equals(statusCode)) {
            return ChargeStatus.CHARGED;
        }
        return ChargeStatus.INVALID;
    }

    public ResponseCode getResponseCode() {
        return this.responseCode;
    }

    protected abstract Set<ResponseCode> getValidResponseCodes();

    public String getResCode() {
        return this.getFirstValue("resCd");
    }

    public String getResMsg() {
        return this.getFirstValue("resMsg");
    }

    /**
     * A List gives its first element, an empty List throws IndexOutOfBoundsException, and a
     * non-String element throws ClassCastException. A missing key or any other type gives null.
     */
    public String getFirstValue(final String name) {
        Object value = this.data.get(name);
        if (value instanceof List) {
            value = ((List)value).get(0);
        } else if (!(value instanceof String)) {
            return null;
        }
        return (String)value;
    }

    /**
     * For size 3 the index is 2; for size 1 both branches give 0; an empty List still calls get(0)
     * and throws IndexOutOfBoundsException. A missing key or other type gives null.
     */
    public String getLastValue(final String name) {
        Object value = this.data.get(name);
        if (value instanceof List) {
            final List<?> list = (List<?>)value;
            final int size = list.size();
            value = list.get(size > 1 ? (size - 1) : 0);
        } else if (!(value instanceof String)) {
            return null;
        }
        return (String)value;
    }

    /**
     * Exact string match: "0" gives NONE, "2" gives LIST, "1" gives LOWER4, and anything else,
     * including null or "00", gives INVALID.
     */
    protected ListType parseListType(final String listType) {
        if (ListType.NONE.getCode().equals(listType)) {
            return ListType.NONE;
        }
        if (ListType.LIST.getCode().equals(listType)) {
            return ListType.LIST;
        }
        if (ListType.LOWER4.getCode().equals(listType)) {
            return ListType.LOWER4;
        }
        return ListType.INVALID;
    }

    /**
     * The labels respCode, respMsg and errCode differ from the map keys resCd, resMsg and errCd.
     * Missing values print as null, for example
     * OssHttpResopnse=[respCode=[N0000],respMsg=[null],errCode=[null]].
     */
    @Override
    public String toString() {
        String str = "";
        str = str.concat("respCode=[" + this.getResCode() + "],");
        str = str.concat("respMsg=[" + this.getResMsg() + "],");
        str = str.concat("errCode=[" + this.getErrCd() + "]");
        str = "OssHttpResopnse=[" + str + "]";
        return str;
    }

    /**
     * String.valueOf turns a null Integer into the text "null", which is stored as is; getInteger
     * would then throw NumberFormatException instead of returning null.
     */
    public void setInteger(final String name, final Integer value) {
        this.setValue(name, String.valueOf(value));
    }

    /**
     * Overwrites any List already stored under the name, so getFirstValue and getLastValue then
     * both return this single String.
     */
    public void setValue(final String name, final String value) {
        this.data.put(name, value);
    }

    /**
     * Builds a new validator on each call from the shared static rules and the live map, so rules
     * added by subclasses and values set since construction are both included.
     */
    public boolean validate() {
        final FieldValidator fieldValidator = new FieldValidator(BasicOssHttpResponse.validationRules, this.getData());
        return fieldValidator.isValid();
    }
}
