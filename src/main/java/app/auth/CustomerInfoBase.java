/*
 * Reads and checks the customer-information part of an authentication response, kept in the data
 * map inherited from NumElemAuthResponse. A single static list of field definitions is shared by
 * every instance and subclass. validate() feeds that list to FieldValidator, and replaceFieldDef
 * swaps entries inside the same list. The getters read elements by name, and the count and index
 * methods handle an element that arrives either as one String or as a List of Strings. validate()
 * builds on super.validate() and runs the customer checks only when the subclass requires user
 * info and the response code is N0000.
 */
package app.auth;

import static oss.FieldKinds.FieldKind.HANKAKU_ALPHA_NUM;
import static oss.FieldKinds.FieldKind.HANKAKU_NUM;
import static oss.FieldKinds.FieldKind.HANKAKU_NUM_SYMBOL;
import static oss.FieldKinds.FieldKind.MAIL_ADDR;
import static oss.FieldKinds.FieldKind.TEL_NO2;
import static oss.FieldKinds.FieldKind.TEL_NO_050;
import static oss.FieldKinds.FieldKind.ZENKAKU;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import pcall.network.BaseRequest;
import app.oss.OssHttpException;
import app.util.Logger;
import oss.FieldSpec;
import oss.FieldValidator;

/*
 * OssCustomerInfoBase
 *  顧客情報表示サービス レスポンス.
 *  （共通部分）
 */
public abstract class CustomerInfoBase extends NumElemAuthResponse {
    /**
     * Tag passed to Logger when validate rejects a response for a missing userInfo element.
     */
    private static String logTag = "CustomerInfo";

    /**
     * Static, so one list serves every instance and subclass. validate reads it and
     * replaceFieldDef writes into it, so a replacement changes what all later validations check.
     */
    protected static List<FieldSpec> fieldDefs;

    static {
        fieldDefs = new ArrayList<>();
        // Each entry names an element and gives its FieldKind. Some entries also pass a fixed
        // array of codes, for example payMeans with "01", "02", "03" or "99".
        fieldDefs.add(new FieldSpec( "userDv", true, false, 1, 1, HANKAKU_NUM, new String[]{"1"}));
        fieldDefs.add(new FieldSpec("chargPlan", true, false, 2, 2, HANKAKU_NUM, new String[]{"01", "02"}));
        fieldDefs.add(new FieldSpec("optServNm", true, false, 1, 1, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("optServCd", false, false, 1, 1, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("contractUm", false, false, 1, 1, HANKAKU_NUM, new String[]{"0", "1"}));
        fieldDefs.add(new FieldSpec("campCdNm", true, false, 1, 1, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("campNm", false, false, 1, 50, ZENKAKU));
        fieldDefs.add(new FieldSpec("campCd", false, false, 4, 4, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("no050", true, false, 11, 11, TEL_NO_050));
        fieldDefs.add(new FieldSpec("kanjSei", true, false, 1, 19, ZENKAKU));
        fieldDefs.add(new FieldSpec("kanjMei", true, false, 1, 19, ZENKAKU));
        fieldDefs.add(new FieldSpec("kanaSei", true, false, 1, 17, ZENKAKU));
        fieldDefs.add(new FieldSpec("kanaMei", true, false, 1, 17, ZENKAKU));
        fieldDefs.add(new FieldSpec("postNm", true, false, 7, 7, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("adCd", true, false, 11, 11, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("address", true, false, 1, 46, ZENKAKU));
        // banchi, tatenm, agentCd and skyNNo are the only entries whose third argument is true.
        // banchi and tatenm also take a lower bound of 0.
        fieldDefs.add(new FieldSpec("banchi", true, true, 0, 14, ZENKAKU));
        fieldDefs.add(new FieldSpec("tatenm", true, true, 0, 20, ZENKAKU));
        fieldDefs.add(new FieldSpec("contactNm", true, false, 10, 11, TEL_NO2));
        fieldDefs.add(new FieldSpec("mailAd", true, false, 1, 255, MAIL_ADDR));
        fieldDefs.add(new FieldSpec("reqNoticeMail", true, false, 1, 1, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("payMeans", true, false, 2, 2, HANKAKU_NUM, new String[]{"01", "02", "03", "99"}));
        fieldDefs.add(new FieldSpec("agentCd", true, true, 8, 8, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("rDistingId", true, false, 9, 9, HANKAKU_NUM));
        fieldDefs.add(new FieldSpec("chargReferID", true, false, 16, 16, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("demdBaseYM", true, false, 6, 6, HANKAKU_NUM));
        // skyNNo is checked here and checked again at the end of validate, where its presence must
        // agree with payMeans.
        fieldDefs.add(new FieldSpec("skyNNo", true, true, 10, 10, HANKAKU_ALPHA_NUM));
        fieldDefs.add(new FieldSpec("lastLoginDate", true, false, 1, 16, HANKAKU_NUM_SYMBOL));
    }

    public CustomerInfoBase(HashMap<String, Object> rooNodes) {
        super(rooNodes);
    }

    /*
     同じ項目名の項目定義を置き換える.
     */
    private void replaceFieldDef(FieldSpec field) {
        // The index is kept in step with the loop so set() can replace in place. Only the first
        // spec with a matching name is replaced, and nothing is added when no name matches.
        int index = 0;
        for (FieldSpec spec : fieldDefs) {
            if (spec.getName().equals(field.getName())) {
                fieldDefs.set(index, field);
                break;
            }
            index++;
        }
    }

    //-----------------------------------
    // Public
    //-----------------------------------
    public abstract boolean isUserInfoRequired();

    /**
     * validate uses this presence check before it runs field validation.
     */
    public boolean hasUserInfo() {
        return (getFirstValue("userInfo") != null) ? true : false;
    }

    public String getNo050() {
        return getFirstValue("no050");
    }

    public String getAddress() {
        return getFirstValue("address");
    }

    public String getAdCd() {
        return getFirstValue("adCd");
    }

    public String getRDistingId() {
        return getFirstValue("rDistingId");
    }

    public GregorianCalendar getDemdBaseMonth() throws OssHttpException {
        // 請求基準（請求发生月）取得
        String ym = getFirstValue("demdBaseYM");
        // "000000" marks an unset month and yields null instead of a parse error, so callers must
        // handle a null result.
        if ("000000".equals(ym)) return null;

        // The month is parsed with the pattern yyyyMM. Text that cannot be parsed becomes an
        // OssHttpException at CRITICAL_ERROR level, carrying the raw value.
        DateFormat formatter = new SimpleDateFormat("yyyyMM");
        Date parsed;
        try {
            parsed = formatter.parse(ym);

        } catch (ParseException ex) {
            throw new OssHttpException(BaseRequest.ErrorLevel.CRITICAL_ERROR,
                    "Failed to parse bill base month(" + ym + ").", ex);
        }
        GregorianCalendar calendar = new GregorianCalendar();
        // After clearing, the only state comes from the parsed instant: the first day of that
        // month at midnight in the JVM default time zone.
        calendar.clear();
        calendar.setTime(parsed);

        return calendar;
    }

    public String getChargReferId() {
        return getFirstValue("chargReferID");
    }

    public String getBanchi() {
        return getFirstValue("banchi");
    }
    public String getTatenm() {
        return getFirstValue("tatenm");
    }

    public String getCreditEx() {
        return getFirstValue("creditEx");
    }

    public String getCreditNm() {
        return getFirstValue("creditNm");
    }

    public String getKanaMei() {
        return getFirstValue("kanaMei");
    }

    public String getKanaSei() {
        return getFirstValue("kanaSei");
    }

    public String getKanjMei() {
        return getFirstValue("kanjMei");
    }

    public String getKanjSei() {
        return getFirstValue("kanjSei");
    }

    public String getLastLoginDate() {
        return getFirstValue("lastLoginDate");
    }

    public String getMailAd() {
        return getFirstValue("mailAd");
    }

    /**
     * This is the count declared in the response, read as a number. getCampCdCount instead counts
     * the campCd elements actually present.
     */
    public Integer getCampCdNm() {
        return getInteger("campCdNm");
    }
    /**
     * A single element is stored as a plain String and repeated elements as a List. So null gives
     * 0, a String gives 1 and a List gives its size; three campCd elements give 3.
     */
    public int getCampCdCount() {
        Object obj = getData().get("campCd");
        if (obj == null) return 0;
        else if (obj instanceof String) {
            return 1;
        }
        else {
            List list = (List) obj;
            return list.size();
        }
    }

    /**
     * Uses the same String-or-List counting as getCampCdCount, applied to campNm.
     */
    public int getCampNmCount() {
        Object obj = getData().get("campNm");
        if (obj == null) return 0;
        else if (obj instanceof String) {
            return 1;
        }
        else {
            List list = (List) obj;
            return list.size();
        }
    }

    public Integer getOptServNm() {
        return getInteger("optServNm");
    }

    /**
     * Uses the same String-or-List counting as getCampCdCount, applied to optServCd.
     */
    public int getOptServCdCount() {
        Object obj = getData().get("optServCd");
        if (obj == null) return 0;
        else if (obj instanceof String) {
            return 1;
        }
        else {
            List list = (List) obj;
            return list.size();
        }
    }

    /**
     * Uses the same String-or-List counting as getCampCdCount, applied to contractUm.
     */
    public int getContractUmCount() {
        Object obj = getData().get("contractUm");
        if (obj == null) return 0;
        else if (obj instanceof String) {
            return 1;
        }
        else {
            List list = (List) obj;
            return list.size();
        }
    }

    public String getSkyNNo() {
        return getFirstValue("skyNNo");
    }

    /**
     * At index 0 the shape depends on optServNm: when it is 1, optServCd is one value read through
     * getInteger; otherwise it is a List and entry 0 is taken. Any other index reads the List, so
     * index 1 with two codes takes the second. The code is then mapped by toOptServStatus.
     */
    public ServiceFlag getOptServStatus(int index) {

        Integer optServCd;
        if (index != 0) {
            List<String> codes = (List) getData().get("optServCd");
            optServCd = Integer.valueOf(codes.get(index));
        } else {
            int optServNm = getOptServNm();
            if (optServNm == 1) {
                // 1件のみの場合は配列ではなく単一の値
                optServCd = getInteger("optServCd");
            } else {
                List<String> codes = (List) getData().get("optServCd");
                optServCd = Integer.valueOf(codes.get(index));
            }
        }
        return toOptServStatus(optServCd);
    }

    /**
     * Only code 1 maps to DISABLE_INTERNATIONAL_CALL. Every other code, 0 included, gives INVALID.
     */
    protected ServiceFlag toOptServStatus(int status) {
        switch (status) {
            case 1:
                return ServiceFlag.DISABLE_INTERNATIONAL_CALL;

            default:
                return ServiceFlag.INVALID;

        }
    }

    public String getPw050() {
        return getFirstValue("pw050");
    }

    public String getPayMeans() {
        return getFirstValue("payMeans");
    }

    public String getSecuCd() {
        return getFirstValue("secuCd");
    }

    public String getContactNm2() {
        return getFirstValue("contactNm");
    }

    /**
     * Follows the same pattern as getOptServStatus for contractUm. For index 0 it decides between
     * a single value and a List from the optServNm count, not from the number of contractUm
     * elements.
     */
    public int getContractUm(int index) {
        if (index != 0) {
            List<String> codes = (List) getData().get("contractUm");
            return Integer.valueOf(codes.get(index));
        } else {
            int count = getOptServNm();
            if (count == 1) {
                return getInteger("contractUm");
            } else {
                List<String> codes = (List) getData().get("contractUm");
                return Integer.valueOf(codes.get(index));
            }
        }
    }

    public String getPostNm() {
        return getFirstValue("postNm");
    }

    /**
     * Any value other than the INDIVISUAL code, including a missing userDv, yields INVALID.
     */
    public CustomerType getCustomerType() {
        return CustomerType.INDIVISUAL.getCode().equals(getFirstValue("userDv"))
                ? CustomerType.INDIVISUAL : CustomerType.INVALID;
    }

    public boolean isInternationalCallAllowed() {
        // True unless the value is exactly "true", so a missing element also counts as allowed.
        return (!"true".equals(getFirstValue("disableInternationalCall"))) ? true : false;
    }

    //-----------------------------------
    // Public Sets
    //-----------------------------------
    public void setAddress(String ad) {
        setValue("address", ad);
    }

    public void setAdCd(String adCd) {
        setValue("adCd", adCd);
    }
    public void setBanchi(String banci) {
        setValue("banchi", banci);
    }

    public void setTatenm(String tatenm) {
        setValue("tatenm", tatenm);
    }

    public void setMailAd(String mail) {
        setValue("mailAd", mail);
    }
    public void setPayMeans(String payMeans) {
        setValue("payMeans", payMeans);
    }

    public void setContactNm(String contactNm) {
        setValue("contactNm", contactNm);
    }

    public void setPostNm(String postNm) {
        setValue("postNm", postNm);
    }

    /**
     * Puts back a contactNm spec built with the same arguments as the static block. It replaces
     * whatever contactNm spec the shared list holds at that moment, for all instances.
     */
    public void resetContactNmFieldDef() {
        replaceFieldDef(new FieldSpec("contactNm", true, false, 10, 11, TEL_NO2));
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        if (!result) return false;

        // The remaining checks run only when the subclass requires user info and the response code
        // is N0000. Any other case passes once the base checks pass.
        if (!isUserInfoRequired()) return true;
        if (!ResponseCode.N0000.equals(getResponseCode())) return true;

        if (!hasUserInfo()) {
            Logger.log(logTag, "Not found [userInfo] element(required). NG.");
            return false;
        }

        // Checks the data against the shared fieldDefs, including any replacement made earlier
        // through replaceFieldDef.
        FieldValidator validator = new FieldValidator(fieldDefs, getData());
        result = validator.validate();
        if (!result) return false;

        // 支払方法が"02"のときだけ skyNNo が必要で、それ以外では空であること
        if ("02".equals(getPayMeans())) {
            return getSkyNNo() != null && getSkyNNo().length() != 0;
        }
        // Here null and an empty string both count as empty, so payMeans "01" with no skyNNo
        // passes.
        return getSkyNNo() == null || getSkyNNo().length() == 0;
    }

    /**
     * The code 1 matches the case toOptServStatus maps to DISABLE_INTERNATIONAL_CALL, and INVALID
     * stands for every other code.
     */
    public enum ServiceFlag {
        DISABLE_INTERNATIONAL_CALL(1),

        INVALID(-1),
        ;

        private int code;

        ServiceFlag(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
