/*
 * Checks and reads a ticket-issue response through the BasicOssHttpResponse hooks and the
 * AuthInfoProvider interface. Static code sets are built once and handed to the base class through
 * the get...Codes overrides. A static list of field definitions feeds FieldValidator once
 * super.validate() passes. getLabel, getValue and getCount expose tranGwAd, nicNm and
 * payTranGwPNm. The other getters turn raw strings into a flag, a calendar or a CancelState.
 */
package app.auth;

import static oss.FieldKinds.FieldKind.ANY;
import static oss.FieldKinds.FieldKind.HANKAKU_ALPHA_NUM;
import static oss.FieldKinds.FieldKind.HANKAKU_NUM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oss.FieldSpec;
import oss.FieldValidator;

/*
 *  チケット発行サービス レスポンス.
 */
public class PublishTicketResponse extends BasicOssHttpResponse
        implements AuthInfoProvider {
    /**
     * Static and shared by all instances. validate passes it with the data map to FieldValidator.
     */
    protected static List<FieldSpec> fieldDefs;

    /**
     * Holds thirty codes, N0000 plus the error codes this response may carry, and
     * getValidResponseCodes returns it.
     */
    private static Set<ResponseCode> validCodes = new HashSet<>(30);

    /**
     * Never assigned in the static block, so getExceptionalErrorCodes returns null.
     */
    private static Set<ErrorCode> errorCodes;

    private static Map<ResponseCode, Set<ErrorCode>> codeMapping;

    private static Set<ResponseCode> retryCodes;

    static {
        addAll(validCodes, new ResponseCode[]{
                ResponseCode.N0000,
                ResponseCode.E0001,
                ResponseCode.E0002,
                ResponseCode.E0003,
                ResponseCode.E0011,
                ResponseCode.E0012,
                ResponseCode.E0013,
                ResponseCode.E1012,
                ResponseCode.E1013,
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1101,
                ResponseCode.E2000,
                ResponseCode.E9001,
                ResponseCode.E9002,
                ResponseCode.E9003,
                ResponseCode.E9011,
                ResponseCode.E9012,
                ResponseCode.E9013,
                ResponseCode.E9021,
                ResponseCode.E9022,
                ResponseCode.E9023,
                ResponseCode.E9031,
                ResponseCode.E9032,
                ResponseCode.E9033,
                ResponseCode.E9999});

        // Explicitly null, so getErrorCodeMap links no response code to error codes for this
        // response.
        codeMapping = null;

        // Ten codes, each also in validCodes, returned from getExceptionalResponseCodes. E1012 and
        // E1013 are included here but not in SipAccountInfo's set.
        retryCodes = new HashSet<>(10);
        addAll(retryCodes, new ResponseCode[]{
                ResponseCode.E1012,
                ResponseCode.E1013,
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1101,
                ResponseCode.E2000});

        fieldDefs = new ArrayList<>();
        fieldDefs.add(new FieldSpec("frdCdMailInFlg", true, false, 1, 1, HANKAKU_NUM, new String[]{"0", "1"}));
        fieldDefs.add(new FieldSpec("tranGwAd", true, false, 1, 128, ANY));
        fieldDefs.add(new FieldSpec("payTranGwPNm", true, false, 1, 5, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("freeTranGwPNm", true, false, 1, 5, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("nicNm", true, false, 11, 11, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("pingTm", true, false, 1, 6, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("pongTm", true, false, 1, 6, HANKAKU_NUM));
        // Only 1, 3 and 4 are accepted, the same numbers toCancelState maps to named states.
        fieldDefs.add(new FieldSpec("cancelUm", true, false, 1, 1, HANKAKU_NUM, new String[]{"1", "3", "4"}));
        // Fourteen digits, matching the yyyyMMddHHmmss pattern that getAccessDateTime parses.
        fieldDefs.add(new FieldSpec("accessDTime", true, false, 14, 14, HANKAKU_NUM));
    }

    public PublishTicketResponse(HashMap<String, Object> rooNodes) {
        super(rooNodes);
    }

    /**
     * Switching on the Integer unboxes it. 1, 3 and 4 map to named states, and any other number
     * gives INVALID.
     */
    private CancelState toCancelState(Integer value) {
        switch (value) {
            case 1:
                return CancelState.IN_SERVICE;
            case 3:
                return CancelState.CANCELED;
            case 4:
                return CancelState.OUT_OF_SERVICE;
            default:
                return CancelState.INVALID;
        }
    }

    @Override
    public String getLabel() {
        return getFirstValue("tranGwAd");
    }

    @Override
    public String getValue() {
        return getFirstValue("nicNm");
    }

    @Override
    public Integer getCount() {
        return getInteger("payTranGwPNm");
    }

    @Override
    public String toString() {
        // The result nests the base text, as in PublishTicketResult=[OssTicketResp=[base text],].
        String value = super.toString();
        value = "OssTicketResp=[" + value + "],";

        return "PublishTicketResult=[" + value + "]";
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        if (!result) return false;

        // Unlike CustomerInfoBase, the field checks here are not limited to an N0000 code: they
        // run whenever the base checks succeed.
        FieldValidator validator = new FieldValidator(fieldDefs, getData());
        result = validator.validate();

        return result;
    }

    public boolean isFrdCdMailIn() {
        // True only for 1, since the field definitions restrict frdCdMailInFlg to "0" or "1".
        return getInteger("frdCdMailInFlg").intValue() == 1;
    }

    public GregorianCalendar getAccessDateTime() throws ParseException {
        String value = getFirstValue("accessDTime");
        // Parsed in the JVM default time zone. Text that does not match throws ParseException
        // straight to the caller, unwrapped.
        Date parsed = new SimpleDateFormat("yyyyMMddHHmmss").parse(value);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.setTime(parsed);
        return calendar;
    }

    public CancelState getCancelState() {
        String value = getFirstValue("cancelUm");
        // A missing or empty cancelUm gives INVALID. "3" gives CANCELED, and non-numeric text
        // makes parseInt throw NumberFormatException.
        if (value != null && value.length() != 0) {
            return toCancelState(Integer.parseInt(value));
        }
        return CancelState.INVALID;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return validCodes;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return errorCodes;
    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
        return codeMapping;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return retryCodes;
    }

    /**
     * Each constant carries the numeric cancelUm code it stands for, and INVALID carries -1.
     */
    public enum CancelState {
        IN_SERVICE(1),
        CANCELED(3),
        OUT_OF_SERVICE(4),
        INVALID(-1);

        private int code;

        CancelState(int code) {
            this.code = code;
        }
    }
}
