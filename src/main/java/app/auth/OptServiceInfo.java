/*
 * Serves customer-info lookups from a string map given to the constructor, not from the parent,
 * which receives null. Field reads go straight to that map, integers are parsed from its text, and
 * option statuses read a key built from the option number.
 */
package app.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OptServiceInfo extends CustomerInfoBase {
    private HashMap<String, String> params;

    public OptServiceInfo(HashMap<String, String> data) {
        super(null);
        params = data;
    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
        return null;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return null;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return null;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return null;
    }

    @Override
    public int getAuthLevel() {
        return 0;
    }

    @Override
    public boolean isUserInfoRequired() {
        return false;
    }

    @Override
    public String getFirstValue(String field) {
        return params.get(field);
    }

    @Override
    public Integer getInteger(String field) {
        // A missing key gives null text, which parseInt rejects with NumberFormatException.
        return Integer.parseInt(getFirstValue(field));
    }

    @Override
    public ServiceFlag getOptServStatus(int option) {
        // Option 2, for example, reads the key optServCd2.
        return toOptServStatus(getInteger("optServCd" + String.valueOf(option)));
    }
}
