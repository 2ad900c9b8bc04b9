/*
 * Wraps one response data map as a demand record and checks it in two stages. validate first runs
 * the BasicOssHttpResponse check, and it applies the field rules in fields only if that check
 * passes; the four protected overrides supply this class's response-code and error-code sets to
 * that base class. Repeating items (demdName, taxName, demdSum, showOrder) are held either as a
 * single String or as a List. The indexed getters use demdCnt to choose between those two forms,
 * while the count methods report how many values are actually stored. All rule sets are static,
 * built once when the class loads and shared by every instance.
 */
package app.auth;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oss.FieldKinds.FieldKind;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * AuthValidatorBaseを拡張し、請求情報レコードを取り扱う
 *
 * @see BasicOssHttpResponse
 */
public class DemandRecord extends BasicOssHttpResponse {
  /**
   * The 23 accepted response codes, including E3018, which has its own error-code rules below, and
   * E4000, which is also listed as exceptional.
   */
  private static Set<ResponseCode> codes = new HashSet<>(23);

  /** レスポンスコードごとのエラーコードマップ */
  private static Map<ResponseCode, Set<ErrorCode>> codeRules;

  /** 例外レスポンスコードの集合 */
  private static Set<ResponseCode> requiredCodes;

  /** 例外エラーコードの集合 */
  private static Set<ErrorCode> requiredMessages;

  /** フィールド仕様 */
  protected static List<FieldSpec> fields;
  

  static {
    addAll(codes, new ResponseCode[]{
                                  ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, 
                                  ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E2000, 
                                  ResponseCode.E3018, ResponseCode.E4000, ResponseCode.E9001, ResponseCode.E9002, 
                                  ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, 
                                  ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, 
                                  ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999
                                });
    // Error codes tied to E3018 in codeRules; E0515 and E0516 from this set are also the
    // exceptional error codes.
    Set<ErrorCode> rules = new HashSet<>(9);
    addAll(rules, new ErrorCode[]{
                                 ErrorCode.E0501, ErrorCode.E0502, ErrorCode.E0503, ErrorCode.E0511, 
                                 ErrorCode.E0512, ErrorCode.E0513, ErrorCode.E0514, ErrorCode.E0515, 
                                 ErrorCode.E0516
                                });
    // Only E3018 gets an entry, so a HashMap lookup for any other response code returns null.
    codeRules = new HashMap<>(1);
    codeRules.put(ResponseCode.E3018, rules);
    requiredCodes = new HashSet<>(1);
    addAll(requiredCodes, new ResponseCode[]{ResponseCode.E4000});
    // The exceptional error codes are a subset of the E3018 rules: only E0515 and E0516.
    requiredMessages = new HashSet<>(2);
    addAll(requiredMessages, new ErrorCode[]{ErrorCode.E0515, ErrorCode.E0516});
    // Each FieldSpec takes a data key, two flags, two numeric bounds and a FieldKind. Only the
    // five keys from demdYM to demdCnt have the first flag set, and only showOrder, demdName and
    // taxName have the second. demdYM's bounds of 6 and 6 match the width of the yyyyMM pattern
    // that getDemdYmCalendar parses.
    fields = new ArrayList<FieldSpec>();
    fields.add(new FieldSpec("demdYM",    true,  false,  6,  6,  FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("demdNo",    true,  false, 12, 12,  FieldKind.ANY));
    fields.add(new FieldSpec("chargReferID", true, false, 16, 16, FieldKind.HANKAKU_ALPHA_NUM));
    fields.add(new FieldSpec("demdTotal", true,  false,  1, 10,  FieldKind.ANY));
    fields.add(new FieldSpec("demdCnt",   true,  false,  1,  2,  FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("showOrder", false, true,   0,  2,  FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("demdName",  false, true,   0, 18,  FieldKind.ZENKAKU));
    fields.add(new FieldSpec("taxName",   false, true,   0, 18,  FieldKind.ZENKAKU));
    fields.add(new FieldSpec("demdSum",   false, false,  1, 10,  FieldKind.ANY));
  }

  public DemandRecord(HashMap<String, Object> data) {
    super(data);
  }

  public String getDemdYm() {
    return getFirstValue("demdYM");
  }

  /**
   * When index is 0 and demdCnt is 1, the value is read with getFirstValue. Otherwise demdSum must
   * hold a List, and the element at index is cast to String, so with demdCnt 3 and index 2 the
   * third entry comes back. demdCnt must be present, because the == 1 comparison unboxes it.
   */
  public String getDemdSum(int index) {
    if (index == 0 && getDemdCnt() == 1) {
      return getFirstValue("demdSum");
    }
    else {
      List dataList = (List)(getData().get("demdSum"));
      return (String) dataList.get(index);
    }
  }

  public String getDemdTotal() {
    return getFirstValue("demdTotal");
  }

  /**
   * Integer.MAX_VALUE stands for "no order", so an item without an order compares greater than any
   * item that has one.
   */
  public Integer getShowOrder(int index) {
    int defaultOrder = Integer.MAX_VALUE;
    if (index == 0 && getDemdCnt() == 1) {
      // A null from getInteger means showOrder is absent, which gives the default.
      Integer order = getInteger("showOrder");
      return (order != null ? order.intValue() : defaultOrder);
    }
    else {
      List<Object> orderList = (List<Object>)(getData().get("showOrder"));
      String order = (String)(orderList.get(index));
      // An empty entry also yields the default, and any other entry goes through Integer.parseInt.
      // For the list ["3", ""], index 0 gives 3 and index 1 gives Integer.MAX_VALUE. Non-numeric
      // text throws NumberFormatException.
      return order.length() != 0 ? Integer.parseInt(order) : defaultOrder;
    }
  }

  public Integer getDemdCnt() {
    return getInteger("demdCnt");
  }

  /**
   * Returns 0 when the key is absent, 1 when it holds a single String, and otherwise the List
   * size. The three count methods below apply the same rule to demdSum, showOrder and taxName.
   */
  public int countDemdName() {
    Object value = getData().get("demdName");
    if (value == null) { return 0; }
    if (value instanceof String) {
      return 1;
    }
    List list = (List)value;
    return list.size();
  }

  public int countDemdSum() {
    Object value = getData().get("demdSum");
    if (value == null) { return 0; }
    if (value instanceof String) {
      return 1;
    }
    List list = (List)value;
    return list.size();
  }

  public int countShowOrder() {
    Object value = getData().get("showOrder");
    if (value == null) { return 0; }
    if (value instanceof String) {
      return 1;
    }
    List list = (List)value;
    return list.size();
  }

  public int countTaxName() {
    Object value = getData().get("taxName");
    if (value == null) { return 0; }
    if (value instanceof String) {
      return 1;
    }
    List list = (List)value;
    return list.size();
  }

  /**
   * Uses the same single-or-list choice as getDemdSum, driven by demdCnt, but for the taxName key.
   */
  public String getTaxName(int index) {
    if (index == 0 && getDemdCnt() == 1) {
      return getFirstValue("taxName");
    }
    else {
      List dataList = (List)(getData().get("taxName"));
      return (String) dataList.get(index);
    }
  }

  /**
   * These four overrides return the shared static objects themselves, so a change made through any
   * of them reaches every DemandRecord.
   */
  @Override
  protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() { return codeRules; }
  @Override
  protected Set<ErrorCode> getExceptionalErrorCodes() { return requiredMessages; }
  @Override
  protected Set<ResponseCode> getExceptionalResponseCodes() { return requiredCodes; }
  @Override
  protected Set<ResponseCode> getValidResponseCodes() { return codes; }

  @Override
  public boolean validate() {
    // The base check runs first and returns early, so the field rules only see a record that has
    // already passed it.
    if (! super.validate()) { return false; }

    // A fresh FieldValidator is built on each call, over the shared fields list and this record's
    // data map.
    FieldValidator validator = new FieldValidator(fields, getData());
    return validator.validate();
  }
  
  /**
   * 請求番号を返却する。
   *
   * @return 請求番号(12桁)
   */
  public String getDemdNo() {
    return getFirstValue("demdNo");
  }

  /**
   * 請求名を返却する。
   *
   * @param index 請求名のインデックス
   * @return 請求名
   */
  public String getDemdName(int index) {
    // Chooses between the single value and the list element exactly as getDemdSum does, keyed on
    // demdCnt.
    if (index == 0 && getDemdCnt() == 1) {
      return getFirstValue("demdName");
    }
    else {    
      List dataList = (List)getData().get("demdName");
      return (String) dataList.get(index);
    }
  }

  /**
   * 請求年月をカレンダーとして取得する。
   */
  public GregorianCalendar getDemdYmCalendar()
    throws ParseException  {

    // The text is parsed from its start with the pattern yyyyMM. The day and time are not in the
    // pattern, so they take the first day of the month at midnight in the default time zone. Text
    // that cannot be parsed raises ParseException.
    String dateStr = getDemdYm();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
    Date date = format.parse(dateStr);
    // The new calendar begins at the current time, and setTime then moves it to the parsed
    // instant.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.clear();
    calendar.setTime(date);
    return calendar;
  }    
}
