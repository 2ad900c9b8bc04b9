package app.auth;

import static oss.FieldKinds.CharType.ANY;
import static oss.FieldKinds.CharType.HANKAKU_ALPHA_NUM;
import static oss.FieldKinds.CharType.HANKAKU_NUM;
import static oss.FieldKinds.CharType.TEL_NO_050;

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
public class SipAccountInfo extends AuthValidatorBase
        implements AuthInfoProvider {

    protected static List<FieldSpec> fieldDefs;

    private static Set<ElementId> validCodes = new HashSet<>(34);

    private static Set<RuleCode> errorCodes;

    /*
     * 正常以外の応答コードをエラーコードにマップする.
     */
    private static Map<ElementId, Set<RuleCode>> codeMapping;
    private static Set<ElementId> retryCodes;

    static {
        // Accepted response codes. Besides the codes the ticket response accepts, this adds E1034,
        // E1035, E1102, E2001, E3007 and E5000.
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
                ElementId.E1034,
                ElementId.E1035,
                ElementId.E1101,
                ElementId.E1102,
                ElementId.E2000,
                ElementId.E2001,
                ElementId.E3007,
                ElementId.E5000,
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

        // E3007 is the only code mapped to rule codes. It is accepted but is not in retryCodes.
        Set<RuleCode> errSet = new HashSet<>(2);
        addAll(errSet, new RuleCode[]{RuleCode.E0291, RuleCode.E0292});
        codeMapping = new HashMap<>(1);
        codeMapping.put(ElementId.E3007, errSet);

        retryCodes = new HashSet<>(11);
        // Every code here is also in validCodes. E1012 and E1013 are accepted but, unlike in the
        // ticket response, left out.
        addAll(retryCodes, new ElementId[]{
                ElementId.E1021,
                ElementId.E1022,
                ElementId.E1023,
                ElementId.E1031,
                ElementId.E1032,
                ElementId.E1033,
                ElementId.E1034,
                ElementId.E1035,
                ElementId.E1101,
                ElementId.E1102,
                ElementId.E2000,
                ElementId.E2001,
                ElementId.E5000});

        // Rules applied by validate() after the base check, in a static list shared by all
        // instances.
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
        // Only "01" and "02" pass, the same values CustomerInfoBase accepts for chargPlan.
        fieldDefs.add(new FieldSpec("chargPlan", true, false, 2, 2, HANKAKU_NUM, new String[]{"01", "02"}));
        fieldDefs.add(new FieldSpec("rNo050", true, false, 11, 11, TEL_NO_050));
        fieldDefs.add(new FieldSpec("rDistingId", true, false, 9, 9, HANKAKU_NUM));
    }


    public SipAccountInfo(HashMap<String, Object> rootNodes) {
        super(rootNodes);
    }

    public String getSipPwd() {
        return getFirstValue("sipPwd");
    }

    /**
     * Label, value and count come from the same fields as in PublishTicketResponse.
     */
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
    protected Map<ElementId, Set<RuleCode>> getErrorCodeMap() {
        return codeMapping;
    }

    @Override
    protected Set<RuleCode> getExceptionalErrorCodes() {
        return errorCodes;
    }

    @Override
    protected Set<ElementId> getExceptionalResponseCodes() {
        return retryCodes;
    }

    @Override
    protected Set<ElementId> getValidResponseCodes() {
        return validCodes;
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        // Field rules are checked only when the base check passed. As in PublishTicketResponse,
        // the response code is not tested here.
        if (!result) return false;

        FieldValidator validator = new FieldValidator(fieldDefs, getNodeMap());
        result = validator.validate();

        return result;
    }

    public String getTelNo050() {
        return getFirstValue("rNo050");
    }

    public String getFrdCd() {
        return getFirstValue("frdCd");
    }

    public String getSipId() {
        return getFirstValue("sipID");
    }
}
