/*
 * Adds SMS authentication results on top of the CustomerInfoBase checks. validate first runs the
 * whole customer validation. Then, only when the subclass requires SMS auth and the response code
 * is N0000, it demands an smsAuthInfo element and checks smsAuthState against a one-entry
 * definition list. getSmsAuthState turns the raw two-digit code into an SmsAuthState.
 */
package app.auth;

import static oss.FieldKinds.FieldKind.HANKAKU_NUM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.util.Logger;
import oss.FieldSpec;
import oss.FieldValidator;

/*
 *  SMS番号認証サービス レスポンス 認証結果解析.
 */
public abstract class SmsAuthResponseBase extends CustomerInfoBase {
    private static String logTag2 = "SmsAuthResponse";

    /**
     * Holds only the smsAuthState rule. The customer fields stay in the inherited fieldDefs, which
     * super.validate checks.
     */
    protected static List<FieldSpec> fieldDefs2;

    static {
        fieldDefs2 = new ArrayList<>(1);
        fieldDefs2.add(new FieldSpec("smsAuthState", true, false, 2, 2, HANKAKU_NUM, new String[]{"01", "02", "03", "04"}));
    }

    public SmsAuthResponseBase(HashMap<String, Object> rooNodes) {
        super(rooNodes);
    }

    private SmsAuthState toSmsAuthState(String code) {

        // Compares the code with each constant's code in turn. "02" gives SMS_AUTH_FAILED_RETRY,
        // and null falls through to the lock result just like "04".
        if (SmsAuthState.SMS_AUTH_SUCCESS.getCode().equals(code)) {
            return SmsAuthState.SMS_AUTH_SUCCESS;
        }
        if (SmsAuthState.SMS_AUTH_FAILED_RETRY.getCode().equals(code)) {
            return SmsAuthState.SMS_AUTH_FAILED_RETRY;
        }
        if (SmsAuthState.SMS_AUTH_ERROR_EXPIRED.getCode().equals(code)) {
            return SmsAuthState.SMS_AUTH_ERROR_EXPIRED;
        }
        if (SmsAuthState.SMS_AUTH_ERROR_LOCK.getCode().equals(code)) {
            return SmsAuthState.SMS_AUTH_ERROR_LOCK;
        }
        // 不明なコードはロック扱い
        return SmsAuthState.SMS_AUTH_ERROR_LOCK;
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        if (!result) return false;

        // The SMS checks apply only when required and when the code is N0000. Any other code
        // passes once the customer checks have passed.
        if (!isSmsAuthRequired()) return true;
        if (!ResponseCode.N0000.equals(getResponseCode())) return true;

        if (!hasSmsAuthInfo()) {
            Logger.log(logTag2, "Not found [smsAuthInfo] element(required). NG.");
            return false;
        }

        FieldValidator validator = new FieldValidator(fieldDefs2, getData());
        result = validator.validate();
        return result;
    }

    //-----------------------------------
    // Public
    //-----------------------------------
    public abstract boolean isSmsAuthRequired();

    public boolean hasSmsAuthInfo() {
        return (getFirstValue("smsAuthInfo") != null) ? true : false;
    }

    public SmsAuthState getSmsAuthState() {
        return toSmsAuthState(getFirstValue("smsAuthState"));
    }

    /**
     * Each constant carries the two-digit smsAuthState code allowed by fieldDefs2.
     */
    public enum SmsAuthState {
        SMS_AUTH_SUCCESS("01"),         // 認証OK
        SMS_AUTH_FAILED_RETRY("02"),    // 認証NG（再入力可）

        SMS_AUTH_ERROR_EXPIRED("03"),   // 認証期限切れ

        SMS_AUTH_ERROR_LOCK("04"),      // ロック
        ;

        private String code;

        SmsAuthState(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
