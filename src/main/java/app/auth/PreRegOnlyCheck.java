package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Code sets for a pre-registration response; no field checks are added beyond the base validation.
 */
public class PreRegOnlyCheck extends AuthValidatorBase {
    private static Set<ElementId> baseCodes = new HashSet<ElementId>(32);
    private static Map<ElementId, Set<RuleCode>> codeDetailMap;
    private static Set<ElementId> listedCodes;
    private static Set<RuleCode> listedDetails;

    static {
        // E2010 and E3025 appear only in this class among these checks.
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
               ElementId.E2000,
               ElementId.E2010,
               ElementId.E3025,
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

        // E3025 has one detail code, E0907, the same code VpAuthVariantCheck uses for E3026.
        HashSet<RuleCode> ruleCodes = new HashSet<RuleCode>(1);
        addAll(ruleCodes, RuleCode.E0907);

        codeDetailMap = new HashMap<ElementId, Set<RuleCode>>(1);
        codeDetailMap.put(ElementId.E3025, ruleCodes);
        // listedDetails ends up an empty set, not null.
        listedDetails = new HashSet<RuleCode>(1);

        // no listed-exceptional element
        addAll(listedDetails);
    }

    public PreRegOnlyCheck(HashMap<String, Object> data) {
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
}
