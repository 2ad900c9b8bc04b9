/*
 * Checks and reads a SIP account lookup response through the same hooks PublishTicketResponse
 * uses. Static sets list the valid and the exceptional response codes. One map links response code
 * E3007 to error codes E0291 and E0292. Once super.validate() passes, validate checks thirteen
 * element definitions with FieldValidator. Getters return the SIP ID and password, the 050 number,
 * frdCd, and the AuthInfoProvider values tranGwAd, nicNm and payTranGwPNm.
 */
package app.auth;

import static oss.FieldKinds.FieldKind.ANY;
import static oss.FieldKinds.FieldKind.HANKAKU_ALPHA_NUM;
import static oss.FieldKinds.FieldKind.HANKAKU_NUM;
import static oss.FieldKinds.FieldKind.TEL_NO_050;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oss.FieldSpec;
import oss.FieldValidator;

/*
 *  SIPアカウント参照サービス レスポンス.
 */
public class SipAccountInfo extends BasicOssHttpResponse
        implements AuthInfoProvider {

    /**
     * Static and shared by all instances. It holds thirteen entries and is checked by validate.
     */
    protected static List<FieldSpec> fieldDefs;

    /**
     * Thirty-six codes, including E3007 and E5000, returned by getValidResponseCodes.
     */
    private static Set<ResponseCode> validCodes = new HashSet<>(34);

    /**
     * Never assigned, so getExceptionalErrorCodes returns null.
     */
    private static Set<ErrorCode> errorCodes;

    /*
     * 正常以外の応答コードをエラーコードにマップする.
     */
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
                ResponseCode.E1034,
                ResponseCode.E1035,
                ResponseCode.E1101,
                ResponseCode.E1102,
                ResponseCode.E2000,
                ResponseCode.E2001,
                ResponseCode.E3007,
                ResponseCode.E5000,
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

        // Only E3007 receives a mapping. Its set holds E0291 and E0292, and getErrorCodeMap
        // returns this map.
        Set<ErrorCode> errSet = new HashSet<>(2);
        addAll(errSet, new ErrorCode[]{ErrorCode.E0291, ErrorCode.E0292});
        codeMapping = new HashMap<>(1);
        codeMapping.put(ResponseCode.E3007, errSet);

        // Thirteen codes, each also in validCodes. E1012 and E1013 are valid here but are not
        // listed as exceptional.
        retryCodes = new HashSet<>(11);
        addAll(retryCodes, new ResponseCode[]{
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1034,
                ResponseCode.E1035,
                ResponseCode.E1101,
                ResponseCode.E1102,
                ResponseCode.E2000,
                ResponseCode.E2001,
                ResponseCode.E5000});

        fieldDefs = new ArrayList<>(13);
        fieldDefs.add(new FieldSpec("sipID", true, false, 8, 8, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("sipPwd", true, false, 8, 8, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("tranGwAd", true, false, 1, 128, ANY));
        fieldDefs.add(new FieldSpec("payTranGwPNm", true, false, 1, 5, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("freeTranGwPNm", true, false, 1, 5, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("nicNm", true, false, 11, 11, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("pingTm", true, false, 1, 6, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("pongTm", true, false, 1, 6, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("ticketEx", true, true, 8, 8, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("frdCd", true, false, 8, 8, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("chargPlan", true, false, 2, 2, HANKAKU_NUM, new String[]{"01", "02"}));
        // rNo050 uses TEL_NO_050 and is the value getTelNo050 returns.
        fieldDefs.add(new FieldSpec("rNo050", true, false, 11, 11, TEL_NO_050));
        fieldDefs.add(new FieldSpec("rDistingId", true, false, 9, 9, HANKAKU_NUM));
    }


    public SipAccountInfo(HashMap<String, Object> rootNodes) {
        super(rootNodes);
    }

    public String getSipPwd() {
        return getFirstValue("sipPwd");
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
    protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
        return codeMapping;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return errorCodes;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return retryCodes;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return validCodes;
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        if (!result) return false;

        // The same two-stage check as in PublishTicketResponse: the field definitions apply for
        // any response code once the base checks pass.
        FieldValidator validator = new FieldValidator(fieldDefs, getData());
        result = validator.validate();

        return result;
    }

    public String getTelNo050() {
        // Reads rNo050, not the no050 element used by CustomerInfoBase.
        return getFirstValue("rNo050");
    }

    public String getFrdCd() {
        return getFirstValue("frdCd");
    }

    public String getSipId() {
        return getFirstValue("sipID");
    }
}
