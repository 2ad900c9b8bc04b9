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

/**
 * Reads the app state, the 050 number and the disting ID from a response, and derives the auth
 * level from the app state.
 */
public class UserAuthState extends BaseAuthNode {
    /**
     * The numeric codes match the allowed userAppState values; INVALID (-1) stands for any value
     * outside 0 to 5.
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

    private static Set<ElementId> baseCodes = new HashSet<ElementId>(32);
    private static Set<RuleCode> baseDetails;
    private static Map<ElementId, Set<RuleCode>> codeDetailMap;
    private static Set<ElementId> listedCodes;
    protected static List<FieldSpec> fieldSpecs;

    static {
        // Only "0" to "5" are allowed, the same values stateFromIndex maps; keep the two in step.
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

        // Unlike RegistrationValidator, W0000 is accepted here, and E3008 and E3024 are not.
        addAll(baseCodes, ElementId.N0000,
               ElementId.W0000,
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
               ElementId.E1102,
               ElementId.E2000,
               ElementId.E2001,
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
               ElementId.E9999);

       codeDetailMap = null;  // this has no specific detail for each exceptional code

        // Adds W0000 and E1013 to the codes RegistrationValidator lists; every listed code is also
        // in baseCodes.
        addAll(listedCodes = new HashSet<ElementId>(10), ElementId.W0000,
                ElementId.E1021, ElementId.E1022, ElementId.E1023, ElementId.E1031,
                ElementId.E1032, ElementId.E1033, ElementId.E1101, ElementId.E1102,
                ElementId.E2000, ElementId.E2001, ElementId.E1013);
    }

    public UserAuthState(HashMap<String, Object> data) {
        super(data);
    }

    /**
     * Maps 0 to 5 onto the enum by position; any other integer gives INVALID rather than throwing.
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
        // For example, userAppState "3" gives TEMP_PW_PRE_REG.
        return stateFromIndex(getInteger("userAppState"));
    }

    @Override
    protected Map<ElementId, Set<RuleCode>> getErrorCodeMap() {
        return codeDetailMap;
    }

    @Override
    protected Set<ElementId> getExceptionalResponseCodes() {
        return listedCodes;
    }

    @Override
    protected Set<RuleCode> getExceptionalErrorCodes() {
        return baseDetails;
    }

    @Override
    protected Set<ElementId> getValidResponseCodes() {
        return baseCodes;
    }

    @Override
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }
        FieldValidator validator = new FieldValidator(fieldSpecs, getData());
        return validator.isValid();
    }

    @Override
    public int getAuthLevel() {
        AppStateCode code = getAppState();
        // Level 2 only for the two authenticated states, normal or temporary password;
        // pre-registered, password-update and INVALID states all give 0.
        switch (code) {
        case AUTHENTICATED:
        case TEMP_PW_AUTHENTICATED:
            return 2;

        default:
            return 0;
        }
    }
}
