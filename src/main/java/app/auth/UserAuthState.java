/*
 * Reads a user's app-state response: the parent checks the response code against the static tables
 * here, then the userAppState, rNo050 and rDistingId fields are checked by spec. The numeric
 * userAppState is mapped to an AppStateCode, and getAuthLevel turns that state into a level.
 * Unlike the sibling checks, W0000 is an accepted code, and no code has detail codes, since both
 * the detail map and the detail set stay null.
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

public class UserAuthState extends NumElemAuthResponse {
    /**
     * Each constant stores its numeric code, matching the userAppState digits; INVALID uses -1 for
     * anything outside 0 to 5.
     */
    public enum AppStateCode {
        AUTHENTICATED(0),
        PRE_REG(1),
        TEMP_PW_AUTHENTICATED(2),
        TEMP_PW_PRE_REG(3),
        AUTHENTICATED_PW_UPDATE(4),
        PRE_REG_PW_UPDATE(5),
        INVALID(-1);

        private int code;

        AppStateCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static Set<ResponseCode> baseCodes = new HashSet<ResponseCode>(32);
    /**
     * Never assigned, so getExceptionalErrorCodes returns null.
     */
    private static Set<ErrorCode> baseDetails;
    private static Map<ResponseCode, Set<ErrorCode>> codeDetailMap;
    private static Set<ResponseCode> listedCodes;
    protected static List<FieldSpec> fieldSpecs;

    static {
        // The allowed-value list 0 to 5 matches the cases that stateFromIndex maps to named
        // states.
        FieldSpec FS_APP_STATE = new FieldSpec("userAppState", true, false, 1, 1,
                FieldKinds.FieldKind.HANKAKU_NUM, new String[] {"0", "1", "2", "3", "4", "5"});
        FieldSpec NO_050 = new FieldSpec(
                "rNo050", true, false, 11, 11, FieldKinds.FieldKind.TEL_NO_050);
        FieldSpec DISTING_ID = new FieldSpec(
                "rDistingId", true, false, 9, 9, FieldKinds.FieldKind.HANKAKU_NUM);

        fieldSpecs = new ArrayList<FieldSpec>(3);
        fieldSpecs.add(FS_APP_STATE);
        fieldSpecs.add(NO_050);
        fieldSpecs.add(DISTING_ID);

        addAll(baseCodes, ResponseCode.N0000,
               ResponseCode.W0000,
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
               ResponseCode.E2001,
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
               ResponseCode.E9999);

       codeDetailMap = null;  // this has no specific detail for each exceptional code

        // Twelve codes are listed as exceptional here, W0000 and E1013 among them.
        addAll(listedCodes = new HashSet<ResponseCode>(10), ResponseCode.W0000,
                ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023, ResponseCode.E1031,
                ResponseCode.E1032, ResponseCode.E1033, ResponseCode.E1101, ResponseCode.E1102,
                ResponseCode.E2000, ResponseCode.E2001, ResponseCode.E1013);
    }

    public UserAuthState(HashMap<String, Object> data) {
        super(data);
    }

    /**
     * Maps by switch rather than by each constant's stored code; any value other than 0 to 5, for
     * example 7 or -1, yields INVALID.
     */
    private AppStateCode stateFromIndex(int i) {
        switch (i) {
        case 0:
            return AppStateCode.AUTHENTICATED;
        case 1:
            return AppStateCode.PRE_REG;
        case 2:
            return AppStateCode.TEMP_PW_AUTHENTICATED;
        case 3:
            return AppStateCode.TEMP_PW_PRE_REG;
        case 4:
            return AppStateCode.AUTHENTICATED_PW_UPDATE;
        case 5:
            return AppStateCode.PRE_REG_PW_UPDATE;
        default:
            return AppStateCode.INVALID;
        }
    }

    public String getNo050() {
        return getFirstValue("rNo050");
    }

    public String getDistingId() {
        return getFirstValue("rDistingId");
    }

    public AppStateCode getAppState() {
        // The Integer from getInteger is unboxed into the int parameter, so a null value would
        // throw NullPointerException.
        return stateFromIndex(getInteger("userAppState"));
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
        return baseDetails;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return baseCodes;
    }

    @Override
    public boolean validate() {
        // Field specs are checked only after the parent's response-code check passes.
        if (!super.validate()) {
            return false;
        }
        FieldValidator validator = new FieldValidator(fieldSpecs, getData());
        return validator.isValid();
    }

    @Override
    public int getAuthLevel() {
        // States 0 and 2 give level 2; every other state, INVALID included, gives 0. For example,
        // userAppState 4 maps to AUTHENTICATED_PW_UPDATE and so to 0.
        AppStateCode code = getAppState();
        switch (code) {
        case AUTHENTICATED:
        case TEMP_PW_AUTHENTICATED:
            return 2;

        default:
            return 0;
        }
    }
}
