package app.auth;

import static oss.FieldKinds.CharType.ANY;
import static oss.FieldKinds.CharType.HANKAKU_ALPHA_NUM;
import static oss.FieldKinds.CharType.HANKAKU_NUM;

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
public class PublishTicketResponse extends AuthValidatorBase
        implements AuthInfoProvider {
    /**
     * Rules applied by validate(), filled once in the static block and shared by all instances.
     */
    protected static List<FieldSpec> fieldDefs;

    private static Set<ElementId> validCodes = new HashSet<>(30);

    private static Set<RuleCode> errorCodes;

    private static Map<ElementId, Set<RuleCode>> codeMapping;

    private static Set<ElementId> retryCodes;

    static {
        // Response codes this response accepts. Every code in retryCodes below is also listed
        // here.
        addAll(validCodes, new ElementId[]{
                ElementId.N0000,
                ElementId.E0001,
                ElementId.E0002,
                ElementId.E0003,
                ElementId.E0011,
                ElementId.E0012,
                ElementId.E0013,
                ElementId.E1012,
                ElementId.E1013,
                ElementId.E1021,
                ElementId.E1022,
                ElementId.E1023,
                ElementId.E1031,
                ElementId.E1032,
                ElementId.E1033,
                ElementId.E1101,
                ElementId.E2000,
                ElementId.E9001,
                ElementId.E9002,
                ElementId.E9003,
                ElementId.E9011,
                ElementId.E9012,
                ElementId.E9013,
                ElementId.E9021,
                ElementId.E9022,
                ElementId.E9023,
                ElementId.E9031,
                ElementId.E9032,
                ElementId.E9033,
                ElementId.E9999});

        // No response code is mapped to rule codes for this response, so getErrorCodeMap() returns
        // null.
        codeMapping = null;

        retryCodes = new HashSet<>(10);
        // Accepted codes handed to the base class as exceptional. E0001 to E0013 and the E9xxx
        // codes are accepted but not listed here.
        addAll(retryCodes, new ElementId[]{
                ElementId.E1012,
                ElementId.E1013,
                ElementId.E1021,
                ElementId.E1022,
                ElementId.E1023,
                ElementId.E1031,
                ElementId.E1032,
                ElementId.E1033,
                ElementId.E1101,
                ElementId.E2000});

        fieldDefs = new ArrayList<>();
        fieldDefs.add(new FieldSpec("frdCdMailInFlg", true, false, 1, 1, HANKAKU_NUM, new String[]{"0", "1"}));
        fieldDefs.add(new FieldSpec("tranGwAd", true, false, 1, 128, ANY));
        fieldDefs.add(new FieldSpec("payTranGwPNm", true, false, 1, 5, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("freeTranGwPNm", true, false, 1, 5, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("nicNm", true, false, 11, 11, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("pingTm", true, false, 1, 6, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("pongTm", true, false, 1, 6, HANKAKU_NUM));
        // Only 1, 3 and 4 pass, the same codes toCancelState maps. Any other value read before
        // validation becomes INVALID or fails to parse.
        fieldDefs.add(new FieldSpec("cancelUm", true, false, 1, 1, HANKAKU_NUM, new String[]{"1", "3", "4"}));
        fieldDefs.add(new FieldSpec("accessDTime", true, false, 14, 14, HANKAKU_NUM));
    }

    public PublishTicketResponse(HashMap<String, Object> rooNodes) {
        super(rooNodes);
    }

    private CancelState toCancelState(Integer value) {
        // The switch unboxes value, so a null argument cannot be handled. getCancelState only
        // passes a parsed int.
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
        String value = super.toString();
        // A base string X gives PublishTicketResult=[OssTicketResp=[X],].
        value = "OssTicketResp=[" + value + "],";

        return "PublishTicketResult=[" + value + "]";
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        // Field rules run only after the base check passes. This class does not test the response
        // code before applying them.
        if (!result) return false;

        FieldValidator validator = new FieldValidator(fieldDefs, getNodeMap());
        result = validator.validate();

        return result;
    }

    public boolean isFrdCdMailIn() {
        // Validation allows only 0 or 1, so this is true only for 1.
        return getInteger("frdCdMailInFlg").intValue() == 1;
    }

    public GregorianCalendar getAccessDateTime() throws ParseException {
        String value = getFirstValue("accessDTime");
        // Expects 14 digits, year through second, in the default time zone. Parsing is lenient, so
        // out-of-range parts roll over instead of throwing.
        Date parsed = new SimpleDateFormat("yyyyMMddHHmmss").parse(value);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.setTime(parsed);
        return calendar;
    }

    public CancelState getCancelState() {
        String value = getFirstValue("cancelUm");
        // A missing or empty value gives INVALID. A non-numeric value throws NumberFormatException
        // from parseInt.
        if (value != null && value.length() != 0) {
            return toCancelState(Integer.parseInt(value));
        }
        return CancelState.INVALID;
    }

    @Override
    protected Set<ElementId> getValidResponseCodes() {
        return validCodes;
    }

    @Override
    protected Set<RuleCode> getExceptionalErrorCodes() {
        return errorCodes;
    }

    @Override
    protected Map<ElementId, Set<RuleCode>> getErrorCodeMap() {
        return codeMapping;
    }

    @Override
    protected Set<ElementId> getExceptionalResponseCodes() {
        return retryCodes;
    }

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
