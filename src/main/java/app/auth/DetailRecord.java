package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AuthValidatorBaseを拡張し、詳細レコードを取り扱う。
 *
 * @see AuthValidatorBase
 */
public class DetailRecord extends AuthValidatorBase {
  /**
   * This record accepts the E1012 to E1101 group, which the other records do not list.
   */
  private static Set<ElementId> codes = new HashSet<>(31);
  private static Map<ElementId, Set<RuleCode>> codeRules;
  private static Set<ElementId> requiredCodes;
  private static Set<RuleCode> requiredMessages;

  static {
    addAll(codes, new ElementId[]{
                                  ElementId.N0000, ElementId.E0001, ElementId.E0002, ElementId.E0003,
                                  ElementId.E0011, ElementId.E0012, ElementId.E0013, ElementId.E1012,
                                  ElementId.E1013, ElementId.E1021, ElementId.E1022, ElementId.E1023,
                                  ElementId.E1031, ElementId.E1032, ElementId.E1033, ElementId.E1101,
                                  ElementId.E2000, ElementId.E3035, ElementId.E4000, ElementId.E9001,
                                  ElementId.E9002, ElementId.E9003, ElementId.E9011, ElementId.E9012,
                                  ElementId.E9013, ElementId.E9021, ElementId.E9022, ElementId.E9023,
                                  ElementId.E9031, ElementId.E9032, ElementId.E9033, ElementId.E9999
                                });
    // E3035 is the only response code with rule codes. There are four, despite the initial
    // capacity of 1, which the set grows past.
    Set<RuleCode> rules = new HashSet<>(1);
    addAll(rules, new RuleCode[]{ RuleCode.E0271, RuleCode.E0272,
                                  RuleCode.E0273, RuleCode.E0909});
    codeRules = new HashMap<>(1);
    codeRules.put(ElementId.E3035, rules);
    // Left empty on purpose, so none of the E3035 rule codes is treated as exceptional for this
    // record.
    requiredMessages = new HashSet<>(1);
    addAll(requiredMessages, new RuleCode[]{ });
  }

  /**
   * コンストラクタ
   */
  public DetailRecord(HashMap<String, Object> data) {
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
}
