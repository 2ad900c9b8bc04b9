package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.util.Logger;
import oss.FieldKinds;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * Adds a vp-auth state check to customer-info responses, and subclasses decide through
 * requiresVpAuth whether it applies. When it applies and the response code is N0000, validate
 * demands a vpAuthInfo value and a two-digit vpAuthState from 01 to 05. Other responses pass once
 * the parent's check passes. getVpAuthState turns the stored text into a VpAuthStateCode.
 */
public abstract class VpAuthCheck extends CustomerInfoBase {
    public enum VpAuthStateCode {
        VP_AUTH_SUCCESS("01"),
        VP_AUTH_FAILED_ONGOING("02"),
        VP_AUTH_FAILED_RETRY("03"),
        VP_AUTH_ERROR_EXPIRED("04"),
        VP_AUTH_ERROR_LOCK("05");

        private String code;

        VpAuthStateCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private static String logTag3 = "VpAuthResponse";

    protected static List<FieldSpec> fieldSpecs;

    static {
        FieldSpec FS_VP_AUTH_STATE = new FieldSpec("vpAuthState", true, false, 2, 2,
                FieldKinds.FieldKind.HANKAKU_NUM, new String[] {"01", "02", "03", "04", "05"});

        fieldSpecs = new ArrayList<FieldSpec>(1);
        fieldSpecs.add(FS_VP_AUTH_STATE);
    }

    public VpAuthCheck(HashMap<String, Object> data) {
        super(data);
    }

    /**
     * Compares the constants' codes in order against the input; each comparison is called on the
     * constant, so null input causes no exception. Any input not matching 01 to 04, such as 05, 07
     * or null, returns VP_AUTH_ERROR_LOCK.
     */
    private VpAuthStateCode matchVpAuthState(String code) {
        VpAuthStateCode ret;
        ret = VpAuthStateCode.VP_AUTH_SUCCESS;
        if (ret.getCode().equals(code)) {
            return ret;
        }

        ret = VpAuthStateCode.VP_AUTH_FAILED_ONGOING;
        if (ret.getCode().equals(code)) {
            return ret;
        }

        ret = VpAuthStateCode.VP_AUTH_FAILED_RETRY;
        if (ret.getCode().equals(code)) {
            return ret;
        }

        ret = VpAuthStateCode.VP_AUTH_ERROR_EXPIRED;
        if (ret.getCode().equals(code)) {
            return ret;
        }

        ret = VpAuthStateCode.VP_AUTH_ERROR_LOCK;
        ret.getCode().equals(code);
        return ret;
    }

    @Override
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }

        // vpAuthInfo is required only when the API requires vp-auth and the response code is N0000.
        if (requiresVpAuth() && getResponseCode() == ResponseCode.N0000) {
            // A missing vpAuthInfo is logged under logTag3 and fails the check before the field
            // specs are applied.
            if (!hasVpAuthInfo()) {
                Logger.log(logTag3, "Not found [vpAuthInfo] element(required). NG.");
                return false;
            }
            // Only vpAuthState is covered by fieldSpecs, so this checks that one field.
            FieldValidator validator = new FieldValidator(fieldSpecs, getData());
            return validator.isValid();
        }
        return true;
    }

    public abstract boolean requiresVpAuth();

    public boolean hasVpAuthInfo() {
        return getFirstValue("vpAuthInfo") != null;
    }

    public VpAuthStateCode getVpAuthState() {
        return matchVpAuthState(getFirstValue("vpAuthState"));
    }
}
