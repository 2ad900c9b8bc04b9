/*
 * Carries the failure reason, optional HTTP status, message and cause of an OSS request, plus an
 * interface identifier naming which request failed. The constructors pass straight to
 * OssException. The identifier is set afterwards through setIfId and defaults to NULL. toString
 * joins the set fields into one bracketed line for logs.
 */
package app.oss;

import pcall.network.BaseRequest.ErrorLevel;
import pcall.network.OssException;

/**
 * OSS独自の例外
 *
 */
public class OssHttpException extends OssException {

    public OssHttpException(ErrorLevel reason) {
        super(reason);
    }

    public OssHttpException(ErrorLevel reason, String msg) {
        super(reason, msg);
    }

    public OssHttpException(ErrorLevel reason, Throwable cause) {
        super(reason, cause);
    }

    public OssHttpException(ErrorLevel reason, String msg, Throwable cause) {
        super(reason, msg, cause);
    }

    public OssHttpException(ErrorLevel reason, int statusCode, String msg, Throwable cause) {
        super(reason, statusCode, msg, cause);
    }

    /**
     * Starts as NULL rather than null, so getIfId returns a constant unless a caller explicitly
     * sets null.
     */
    private OssHttpException.IfId ifId = IfId.NULL;

    public OssHttpException.IfId getIfId() {
        return ifId;
    }

    public void setIfId(OssHttpException.IfId ifId) {
        this.ifId = ifId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Fields appear in the order IfId, reason, statusCode, msg, cause, each wrapped in
        // brackets.
        builder.append("OssHttpException=[");
        builder.append("IfId=[" + getIfId() + "],");
        builder.append("reason=[" + getReason() + "],");
        // A status of -1 is left out, since the code treats it as no status.
        if (getStatusCode() != -1) {
            builder.append("statusCode=[" + getStatusCode() + "],");
        }
        if (getMessage() != null) {
            builder.append("msg=[" + getMessage() + "],");
        }
        if (getCause() != null) {
            builder.append("cause=[" + getCause().getStackTrace() + "]");
        }
        return builder.append("]").toString();
    }

    /**
     * Pairs each interface constant with a numeric code and a label. Codes run 0 to 34 in
     * declaration order, and the last constant uses 1000.
     */
    public enum IfId {
        NULL(0, "Unknown"),
        ID_1(1, "DispRgtKyk"),
        ID_2(2, "GetIpDnwBng"),
        ID_3(3, "SearchAddr"),
        ID_4(4, "RgtKyk"),
        ID_5(5, "IpDnwBngAuth"),
        ID_6(6, "SMSAuthSetBegin"),
        ID_7(7, "SMSAuth"),
        ID_8(8, "DispInitSetBegin"),
        ID_9(9, "InitSet"),
        ID_10(10, "RgtHonPwd"),
        ID_11(11, "KrPwdHkko"),
        ID_12(12, "ForcePwdChange"),
        ID_13(13, "StartKnrMnu"),
        ID_14(14, "UpdateUsrInf"),
        ID_15(15, "UpdateAuthInf"),
        ID_16(16, "UpdateUsrCardInf"),
        ID_17(17, "SykiSkyInf"),
        ID_18(18, "DeleteKyk"),
        ID_19(19, "AuthStateChk"),
        ID_20(20, "UsrStateChk"),
        ID_21(21, "DispStartWebPage"),
        ID_22(22, "InitSetNumElemSMSAuthBegin"),
        ID_23(23, "InitSetNumElemSMSAuth"),
        ID_24(24, "InitSetNumElemDnwBngAuthBegin"),
        ID_25(25, "InitSetNumElemDnwBngAuthStateChk"),
        ID_26(26, "KnrMnuNumElemSMSAuthBegin"),
        ID_27(27, "KnrMnuNumElemSMSAuth"),
        ID_28(28, "KnrMnuNumElemDnwBngAuthBegin"),
        ID_29(29, "KnrMnuNumElemDnwBngAuthStateChk"),
        ID_30(30, "SetNumElemSMSAuthBegin"),
        ID_31(31, "SetNumElemSMSAuth"),
        ID_32(32, "SetNumElemDnwBngAuthBegin"),
        ID_33(33, "SetNumElemDnwBngAuthStateChk"),
        ID_34(34, "ReleaseNumElemAuth"),
        ID_3_25(1000, "TelCallHkko"),
        ;
        private int code;
        private String label;

        /**
         * Code and label are fixed at declaration and have no setters.
         */
        private IfId (int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
