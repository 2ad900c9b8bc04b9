package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Same code layout as VpAuthOnlyCheck, but built on SmsAuthResponseBase, with E3026 and detail
 * E0907 in place of E3028 and E0909.
 */
public class VpAuthVariantCheck extends SmsAuthResponseBase {
    private static Set<ElementId> baseCodes = new HashSet<ElementId>(31);
    private static Map<ElementId, Set<RuleCode>> codeDetailMap;
    private static Set<ElementId> listedCodes;
    private static Set<RuleCode> listedDetails;

    static {
        // E3026 is the key of codeDetailMap.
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
               ElementId.E3026,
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

        HashSet<RuleCode> ruleCodes = new HashSet<RuleCode>(1);
        addAll(ruleCodes, RuleCode.E0907);

        codeDetailMap = new HashMap<ElementId, Set<RuleCode>>(1);
        codeDetailMap.put(ElementId.E3026, ruleCodes);
        // listedDetails ends up an empty set, not null.
        listedDetails = new HashSet<RuleCode>(1);

        // no listed-exceptional element
        addAll(listedDetails);
    }

    public VpAuthVariantCheck(HashMap<String, Object> data) {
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
    public boolean requiresVpAuth() {
        // Fixed at true for every instance of this class.
        return true;
    }

    @Override
    public boolean isUserInfoRequired() {
        return false;
    }

    @Override
    public int getAuthLevel() {
        // Always 0, whatever the vp-auth result.
        return 0;
    }
}
