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
 * AuthValidatorBaseを拡張し、050番号レコードを取り扱う。
 *
 * @see AuthValidatorBase
 */
public class No050Record extends AuthValidatorBase {
  private static Set<ElementId> codes = new HashSet<>(22);
  private static Map<ElementId, Set<RuleCode>> codeRules;
  private static Set<ElementId> requiredCodes;
  private static Set<RuleCode> requiredMessages;
  protected static List<FieldSpec> fields;

  static {
    // Unlike the other records, E2000 is absent from this list, and E3002 is the code carrying
    // rule codes.
    addAll(codes, new ElementId[]{
                                  ElementId.N0000, ElementId.E0001, ElementId.E0002, ElementId.E0003,
                                  ElementId.E0011, ElementId.E0012, ElementId.E0013, ElementId.E3002,
                                  ElementId.E4000, ElementId.E9001, ElementId.E9002, ElementId.E9003,
                                  ElementId.E9011, ElementId.E9012, ElementId.E9013, ElementId.E9021,
                                  ElementId.E9022, ElementId.E9023, ElementId.E9031, ElementId.E9032,
                                  ElementId.E9033, ElementId.E9999
                                });
    // The same seven codes are listed again in requiredMessages below, so every E3002 rule code is
    // also exceptional. A code added to one list and not the other changes that.
    Set<RuleCode> rules = new HashSet<>(7);
    addAll(rules, new RuleCode[]{ RuleCode.E0071, RuleCode.E0072,
                                  RuleCode.E0021, RuleCode.E0022,
                                  RuleCode.E0023, RuleCode.E0035,
                                  RuleCode.E0036 });
    codeRules = new HashMap<>(1);
    codeRules.put(ElementId.E3002, rules);
    requiredCodes = new HashSet<>(1);
    addAll(requiredCodes, new ElementId[]{ ElementId.E4000 });
    requiredMessages = new HashSet<>(7);
    addAll(requiredMessages, new RuleCode[]{
                                            RuleCode.E0071, RuleCode.E0072,
                                            RuleCode.E0021, RuleCode.E0022,
                                            RuleCode.E0023, RuleCode.E0035,
                                            RuleCode.E0036
                                           });
    // Two fields: the count no050Cnt and the numbers no050. getNo050 relies on the count to choose
    // between a single value and a List.
    fields = new ArrayList<>(2);
    fields.add(new FieldSpec("no050Cnt",    true, false,  1,  2, FieldKind.TEL_NO_050));
    fields.add(new FieldSpec("no050",       true, false, 11, 11, FieldKind.HANKAKU_NUM));
  }

  /**
   * コンストラクタ
   */
  public No050Record(HashMap<String, Object> data) {
    super(data);
  }

  /**
   * 受入可能なレスポンスコードの集合を返却する。
   *
   * @return レスポンスコードの集合
   */
  @Override
  protected Set<ElementId> getValidResponseCodes() {
    return codes;
  }

  /**
   * レスポンスコードのエラーメッセージマップを返却する。
   *
   * @return レスポンスコードの受入可能なメッセージ署名集合の辞書
   */
  @Override
  protected Map<ElementId, Set<RuleCode>> getErrorCodeMap() {
    return codeRules;
  }

  /**
   * 受入可能なエラーメッセージ署名の集合を返却する。
   *
   * @return エラーメッセージ署名集合
   */
  @Override
  protected Set<RuleCode> getExceptionalErrorCodes() {
    return requiredMessages;
  }

  /**
   * レスポンスコードの集合を返却する。
   *
   * @return レスポンスコードの集合
   */
  @Override
  protected Set<ElementId> getExceptionalResponseCodes() {
    return requiredCodes;
  }

  /**
   * レコードを妥当性判定する。
   * 
   * @return 妥当な場合はtrue
   */
  @Override
  public boolean validate() {
    // Field checks run only after the base checks pass, so a failed base check never reaches
    // FieldValidator.
    if (! super.validate()) { return false; }

    FieldValidator validator = new FieldValidator(fields, getData());
    return validator.validate();
  }

  /**
   * 050番号を取得する。
   *
   * @param idx 050番号インデックス
   * @return 050番号
   */
  public String getNo050(int idx) {
    // no050Cnt must be present, because comparing the Integer with 1 unboxes it. For any other
    // count the value is cast to ArrayList, and an index past its end throws.
    if (idx == 0 && getNo050Cnt() == 1) {
      return getFirstValue("no050");
    }
    else {
      return (String)((ArrayList)getData().get("no050")).get(idx);
    }
  }

  /**
   * データ数を取得する。
   *
   * @return 050番号のデータ数
   */
  public int countNo050() {
    // null gives 0, a String gives 1, and otherwise the value must be a List, or the cast throws.
    Object value = getData().get("no050");
    if (value == null) { return 0; }
    if (value instanceof String) {
      return 1;
    }
    List list = (List)value;
    return list.size();
  }

  /**
   * データ件数を取得する。
   *
   * @return 050番号の件数
   */
  public Integer getNo050Cnt() {
    return getInteger("no050Cnt");
  }
}
