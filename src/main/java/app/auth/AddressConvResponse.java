package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oss.FieldKinds.FieldKind;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * 住所検索(SearchAddr)の応答: 郵便番号に当たる住所と住所コードの一覧。
 * addrCnt is the count; address and adCd repeat once per hit, in the same order.
 */
public class AddressConvResponse extends BasicOssHttpResponse {
    private static Set<ResponseCode> codes = new HashSet<ResponseCode>();
    private static Map<ResponseCode, Set<ErrorCode>> codeRules;
    private static Set<ResponseCode> exceptionalCodes;
    private static Set<ErrorCode> exceptionalErrors;
    private static List<FieldSpec> fields;

    static {
        addAll(codes, ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
                ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E3010,
                ResponseCode.E4000, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
                ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021,
                ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032,
                ResponseCode.E9033, ResponseCode.E9999);
        // Postal code errors come under E3010 and are shown against the field by the screens.
        Set<ErrorCode> rules = new HashSet<ErrorCode>();
        addAll(rules, ErrorCode.E0041, ErrorCode.E0042, ErrorCode.E0043, ErrorCode.E0044, ErrorCode.E0045);
        codeRules = new HashMap<ResponseCode, Set<ErrorCode>>(1);
        codeRules.put(ResponseCode.E3010, rules);
        exceptionalCodes = new HashSet<ResponseCode>();
        addAll(exceptionalCodes, ResponseCode.E4000);
        exceptionalErrors = new HashSet<ErrorCode>();
        addAll(exceptionalErrors, ErrorCode.E0041, ErrorCode.E0042, ErrorCode.E0043, ErrorCode.E0044, ErrorCode.E0045);
        fields = new ArrayList<FieldSpec>(3);
        fields.add(new FieldSpec("addrCnt", true, false, 1, 2, FieldKind.HANKAKU_NUM));
        fields.add(new FieldSpec("address", false, false, 1, 46, FieldKind.ZENKAKU));
        fields.add(new FieldSpec("adCd", false, false, 11, 11, FieldKind.HANKAKU_NUM));
    }

    public AddressConvResponse(HashMap<String, Object> data) {
        super(data);
    }

    public Integer getNumOfAddrCount() {
        return getInteger("addrCnt");
    }

    public int getNumOfAddr() {
        return count("address");
    }

    public int getNumOfAddrCode() {
        return count("adCd");
    }

    public String getAddress(int index) {
        return get("address", index);
    }

    public String getAddressCode(int index) {
        return get("adCd", index);
    }

    private int count(String name) {
        Object value = getData().get(name);
        if (value == null) {
            return 0;
        }
        return value instanceof List ? ((List<?>) value).size() : 1;
    }

    private String get(String name, int index) {
        Object value = getData().get(name);
        if (value instanceof List) {
            return (String) ((List<?>) value).get(index);
        }
        return (String) value;
    }

    @Override
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }
        return new FieldValidator(fields, getData()).validate();
    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
        return codeRules;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return exceptionalErrors;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return exceptionalCodes;
    }

    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return codes;
    }
}
