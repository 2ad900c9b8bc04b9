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
 * @see AuthValidatorBase
 */
public class DemandRecord extends AuthValidatorBase {
  /**
   * Response codes this record accepts. The capacity of 23 matches the entries added below.
   */
  private static Set<ElementId> codes = new HashSet<>(23);

  /** レスポンスコードごとのエラーコードマップ */
  private static Map<ElementId, Set<RuleCode>> codeRules;

  /** 例外レスポンスコードの集合 */
  private static Set<ElementId> requiredCodes;

  /** 例外エラーコードの集合 */
  private static Set<RuleCode> requiredMessages;

  /** フィールド仕様 */
  protected static List<FieldSpec> fields;
  

  static {
    // Runs once per class load. All instances share these sets and the field list, so nothing here
    // may depend on instance data.
    addAll(codes, new ElementId[]{
                                  ElementId.N0000, ElementId.E0001, ElementId.E0002, ElementId.E0003, 
                                  ElementId.E0011, ElementId.E0012, ElementId.E0013, ElementId.E2000, 
                                  ElementId.E3018, ElementId.E4000, ElementId.E9001, ElementId.E9002, 
                                  ElementId.E9003, ElementId.E9011, ElementId.E9012, ElementId.E9013, 
                                  ElementId.E9021, ElementId.E9022, ElementId.E9023, ElementId.E9031, 
                                  ElementId.E9032, ElementId.E9033, ElementId.E9999
                                });
    Set<RuleCode> rules = new HashSet<>(9);
    addAll(rules, new RuleCode[]{
                                 RuleCode.E0501, RuleCode.E0502, RuleCode.E0503, RuleCode.E0511, 
                                 RuleCode.E0512, RuleCode.E0513, RuleCode.E0514, RuleCode.E0515, 
                                 RuleCode.E0516
                                });
    // Only E3018 carries a rule-code set here. Every other accepted response code has no entry in
    // this map.
    codeRules = new HashMap<>(1);
    codeRules.put(ElementId.E3018, rules);
    requiredCodes = new HashSet<>(1);
    addAll(requiredCodes, new ElementId[]{ElementId.E4000});
    // E0515 and E0516 also appear in the E3018 rule set, so they belong to both the map and the
    // exceptional set.
    requiredMessages = new HashSet<>(2);
    addAll(requiredMessages, new RuleCode[]{RuleCode.E0515, RuleCode.E0516});
    fields = new ArrayList<FieldSpec>();
    // demdYM is 6 to 6, the six characters of the yyyyMM pattern parsed in getDemdYmCalendar.
    // Change both together.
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

  /**
   * Each field value is either a single String or a List of Strings, as the count methods below
   * assume.
   */
  public DemandRecord(HashMap<String, Object> data) {
    super(data);
  }

  public String getDemdYm() {
    return getFirstValue("demdYM");
  }

  public String getDemdSum(int index) {
    // demdCnt must be present, because comparing the Integer with 1 unboxes it. When the count is
    // 1 the value is read as a single value. Any other count, including index 0 with count 2,
    // reads from the List, and an index past its end throws.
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

  public Integer getShowOrder(int index) {
    // An absent or empty order yields Integer.MAX_VALUE, larger than any order of at most two
    // digits allowed by the spec.
    int defaultOrder = Integer.MAX_VALUE;
    if (index == 0 && getDemdCnt() == 1) {
      Integer order = getInteger("showOrder");
      return (order != null ? order.intValue() : defaultOrder);
    }
    else {
      List<Object> orderList = (List<Object>)(getData().get("showOrder"));
      String order = (String)(orderList.get(index));
      // The empty check comes first because Integer.parseInt("") throws NumberFormatException. Any
      // other non-numeric text still throws.
      return order.length() != 0 ? Integer.parseInt(order) : defaultOrder;
    }
  }

  public Integer getDemdCnt() {
    return getInteger("demdCnt");
  }

  /**
   * null gives 0, a String gives 1, and otherwise the value must be a List, or the cast throws.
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

  public String getTaxName(int index) {
    if (index == 0 && getDemdCnt() == 1) {
      return getFirstValue("taxName");
    }
    else {
      List dataList = (List)(getData().get("taxName"));
      return (String) dataList.get(index);
    }
  }

  @Override
  protected Map<ElementId, Set<RuleCode>> getErrorCodeMap() { return codeRules; }
  @Override
  protected Set<RuleCode> getExceptionalErrorCodes() { return requiredMessages; }
  @Override
  protected Set<ElementId> getExceptionalResponseCodes() { return requiredCodes; }
  @Override
  protected Set<ElementId> getValidResponseCodes() { return codes; }

  @Override
  public boolean validate() {
    // Field checks run only after the base checks pass.
    if (! super.validate()) { return false; }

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

    String dateStr = getDemdYm();
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. It is lenient
    // by default, so "202413" rolls over to January of the next year.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
    // Throws ParseException for text it cannot parse. Example: "202404" gives the 1st of April
    // 2024 at 00:00 in the default time zone, with MONTH = 3 because months start at zero.
    Date date = format.parse(dateStr);
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.clear();
    calendar.setTime(date);
    return calendar;
  }    
}
