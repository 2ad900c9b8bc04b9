package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configures a vp-auth check whose requiresVpAuth returns true, so an N0000 response must carry
 * vpAuthInfo and a valid vpAuthState. Its static tables accept E3028 beyond the general codes,
 * with E0909 as its only detail code, and list no exceptional detail codes. It reports that user
 * info is not required and returns authentication level 0.
 */
public class VpAuthOnlyCheck extends VpAuthCheck {
    /**
     * Static and shared by all instances; filled once in the initializer below.
     */
    private static Set<ResponseCode> baseCodes = new HashSet<ResponseCode>(31);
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
               ResponseCode.E3028,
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
        addAll(ruleCodes, ErrorCode.E0909);

        // Only E3028 has a detail set.
        codeDetailMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);
        codeDetailMap.put(ResponseCode.E3028, ruleCodes);
        // Created empty and given no codes, so the exceptional detail set exists but has no
        // members.
        listedDetails = new HashSet<ErrorCode>(1);

        // no listed-exceptional element
        addAll(listedDetails);
    }

    public VpAuthOnlyCheck(HashMap<String, Object> data) {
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
    public boolean requiresVpAuth() {
        return true;
    }

    @Override
    public boolean isUserInfoRequired() {
        return false;
    }

    @Override
    public int getAuthLevel() {
        return 0;
    }
}
