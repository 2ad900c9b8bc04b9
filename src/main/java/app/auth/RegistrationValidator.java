/*
 * Checks a registration response in two stages: the parent checks the response code against the
 * static tables built here, then each named field is checked against the spec list. E3024 is the
 * only code with detail codes, namely E0321 to E0326 and E0908, and those same details are also
 * listed as exceptional. All tables are static, filled once at class load and shared by every
 * instance.
 */
package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oss.FieldKinds;
import oss.FieldSpec;
import oss.FieldValidator;

public class RegistrationValidator extends BasicOssHttpResponse {
    private static Set<ResponseCode> baseCodes = new HashSet<ResponseCode>(32);
    private static Map<ResponseCode, Set<ErrorCode>> codeDetailMap;
    private static Set<ResponseCode> listedCodes;
    private static Set<ErrorCode> listedDetails;
    /**
     * Protected and static, so subclasses see the same two specs, and a change to the list reaches
     * all instances.
     */
    protected static List<FieldSpec> fieldSpecs;

    static {
        // Specifies rNo050 with kind TEL_NO_050 and 11 in both numeric arguments, and below it
        // rDistingId with HANKAKU_NUM and 9 in both.
        FieldSpec NO_050 = new FieldSpec(
                "rNo050", true, false, 11, 11, FieldKinds.FieldKind.TEL_NO_050);
        FieldSpec DISTING_ID = new FieldSpec(
                "rDistingId", true, false, 9, 9, FieldKinds.FieldKind.HANKAKU_NUM);

        fieldSpecs = new ArrayList<FieldSpec>(2);
        fieldSpecs.add(NO_050);
        fieldSpecs.add(DISTING_ID);

        addAll(baseCodes, ResponseCode.N0000,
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
               ResponseCode.E1102,
               ResponseCode.E2000,
               ResponseCode.E3008,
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
               ResponseCode.E9999,
               ResponseCode.E2001,
               ResponseCode.E3024);

        HashSet<ErrorCode> ruleCodes = new HashSet<ErrorCode>(4);
        addAll(ruleCodes, ErrorCode.E0321,
              ErrorCode.E0322,
              ErrorCode.E0323,
              ErrorCode.E0324,
              ErrorCode.E0325,
              ErrorCode.E0326,
              ErrorCode.E0908);

        codeDetailMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);
        codeDetailMap.put(ResponseCode.E3024, ruleCodes);

        // The assignment sits inside the argument, so listedCodes is created and filled in one
        // step; it holds ten codes, E1021 through E2001.
        addAll(listedCodes = new HashSet<ResponseCode>(10), ResponseCode.E1021, ResponseCode.E1022,
               ResponseCode.E1023, ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033,
               ResponseCode.E1101, ResponseCode.E1102, ResponseCode.E2000, ResponseCode.E2001);
        addAll(listedDetails = new HashSet<ErrorCode>(4), ErrorCode.E0321, ErrorCode.E0322,
               ErrorCode.E0323, ErrorCode.E0324, ErrorCode.E0325, ErrorCode.E0326, ErrorCode.E0908);
    }

    public RegistrationValidator(HashMap<String, Object> data) {
        super(data);
    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
        return codeDetailMap;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return listedCodes;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return listedDetails;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return baseCodes;
    }

    @Override
    public boolean validate() {
        // Field checks run only when the parent's check passes, so a rejected response code
        // returns false before any field is inspected.
        if (!super.validate()) {
            return false;
        }
        // A new validator is built on each call over the current data, and its result is the final
        // answer.
        FieldValidator validator = new FieldValidator(fieldSpecs, getData());
        return validator.isValid();
    }
}
