/*
 * Supplies the fixed code tables that the parent response check consults for this response type. A
 * static initializer fills them once per class load, and every instance returns the same shared
 * sets and map from its getters. Besides the general codes, E3025 is accepted, and it alone has a
 * detail table, holding E0907.
 */
package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreRegOnlyCheck extends BasicOssHttpResponse {
    /**
     * Response codes this response may carry; the set is mutable and static, so a change to it
     * reaches every instance.
     */
    private static Set<ResponseCode> baseCodes = new HashSet<ResponseCode>(32);
    private static Map<ResponseCode, Set<ErrorCode>> codeDetailMap;
    /**
     * Never assigned here, so getExceptionalResponseCodes returns null.
     */
    private static Set<ResponseCode> listedCodes;
    private static Set<ErrorCode> listedDetails;

    static {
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
               ResponseCode.E2000,
               ResponseCode.E2010,
               ResponseCode.E3025,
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

        HashSet<ErrorCode> ruleCodes = new HashSet<ErrorCode>(1);
        addAll(ruleCodes, ErrorCode.E0907);

        // Only E3025 has an entry, so other codes have no detail set in this map.
        codeDetailMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);
        codeDetailMap.put(ResponseCode.E3025, ruleCodes);
        // Created empty and given no codes below, so the exceptional detail set is empty but not
        // null.
        listedDetails = new HashSet<ErrorCode>(1);

        // no listed-exceptional element
        addAll(listedDetails);
    }

    public PreRegOnlyCheck(HashMap<String, Object> data) {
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
}
