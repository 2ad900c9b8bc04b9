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
 * Supplies the code sets for a registration response and adds field checks on rNo050 and
 * rDistingId after the base validation.
 */
public class RegistrationValidator extends AuthValidatorBase {
    private static Set<ElementId> baseCodes = new HashSet<ElementId>(32);
    private static Map<ElementId, Set<RuleCode>> codeDetailMap;
    private static Set<ElementId> listedCodes;
    private static Set<RuleCode> listedDetails;
    protected static List<FieldSpec> fieldSpecs;

    static {
        // UserAuthState declares these same two specs with the same arguments; change both classes
        // together.
        FieldSpec NO_050 = new FieldSpec(
                "rNo050", true, false, 11, 11, FieldKinds.FieldKind.TEL_NO_050);
        FieldSpec DISTING_ID = new FieldSpec(
                "rDistingId", true, false, 9, 9, FieldKinds.FieldKind.HANKAKU_NUM);

        fieldSpecs = new ArrayList<FieldSpec>(2);
        fieldSpecs.add(NO_050);
        fieldSpecs.add(DISTING_ID);

        addAll(baseCodes, ElementId.N0000,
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
               ElementId.E3008,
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
               ElementId.E9999,
               ElementId.E2001,
               ElementId.E3024);

        HashSet<RuleCode> ruleCodes = new HashSet<RuleCode>(4);
        addAll(ruleCodes, RuleCode.E0321,
              RuleCode.E0322,
              RuleCode.E0323,
              RuleCode.E0324,
              RuleCode.E0325,
              RuleCode.E0326,
              RuleCode.E0908);

        // Only E3024 carries detail rule codes here.
        codeDetailMap = new HashMap<ElementId, Set<RuleCode>>(1);
        codeDetailMap.put(ElementId.E3024, ruleCodes);

        // Every listed code also appears in baseCodes; keep that true when editing either set.
        addAll(listedCodes = new HashSet<ElementId>(10), ElementId.E1021, ElementId.E1022,
               ElementId.E1023, ElementId.E1031, ElementId.E1032, ElementId.E1033,
               ElementId.E1101, ElementId.E1102, ElementId.E2000, ElementId.E2001);
        // Same seven codes as the E3024 entry in codeDetailMap, but held in a separate set, so
        // changing one does not change the other.
        addAll(listedDetails = new HashSet<RuleCode>(4), RuleCode.E0321, RuleCode.E0322,
               RuleCode.E0323, RuleCode.E0324, RuleCode.E0325, RuleCode.E0326, RuleCode.E0908);
    }

    public RegistrationValidator(HashMap<String, Object> data) {
        super(data);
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
        return listedDetails;
    }

    @Override
    protected Set<ElementId> getValidResponseCodes() {
        return baseCodes;
    }

    @Override
    public boolean validate() {
        // Field checks run only after the base validation passes, so a rejected response never
        // reaches FieldValidator.
        if (!super.validate()) {
            return false;
        }
        FieldValidator validator = new FieldValidator(fieldSpecs, getData());
        return validator.isValid();
    }
}
