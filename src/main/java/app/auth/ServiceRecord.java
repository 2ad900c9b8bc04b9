package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AuthValidatorBaseを拡張し、サービスレコードを取り扱う
 *
 * @see AuthValidatorBase
 */
public class ServiceRecord extends AuthValidatorBase {
  /**
   * This record has no field specs and no validate override, so only the base class checks apply.
   * E5000 and E6000 are accepted, as in OptionRecord.
   */
  private static Set<ElementId> codes = new HashSet<>(25);
  private static Map<ElementId, Set<RuleCode>> codeRules;
  private static Set<ElementId> requiredCodes;
  private static Set<RuleCode> requiredMessages;

  static {
    addAll(codes, new ElementId[]{
                                  ElementId.N0000, ElementId.E0001, ElementId.E0002, ElementId.E0003,
                                  ElementId.E0011, ElementId.E0012, ElementId.E0013, ElementId.E2000,
                                  ElementId.E3014, ElementId.E4000, ElementId.E5000, ElementId.E6000,
                                  ElementId.E9001, ElementId.E9002, ElementId.E9003, ElementId.E9011,
                                  ElementId.E9012, ElementId.E9013, ElementId.E9021, ElementId.E9022,
                                  ElementId.E9023, ElementId.E9031, ElementId.E9032, ElementId.E9033,
                                  ElementId.E9999
                                });
    // The 15 rule codes accompanying E3014.
    Set<RuleCode> rules = new HashSet<>(15);
    addAll(rules, new RuleCode[]{ RuleCode.E0211, RuleCode.E0212,
                                  RuleCode.E0213, RuleCode.E0221,
                                  RuleCode.E0222, RuleCode.E0223,
                                  RuleCode.E0231, RuleCode.E0232,
                                  RuleCode.E0233, RuleCode.E0234,
                                  RuleCode.E0341, RuleCode.E0342,
                                  RuleCode.E0343, RuleCode.E0344, 
                                  RuleCode.E0901 });
    codeRules = new HashMap<>(1);
    codeRules.put(ElementId.E3014, rules);
    requiredCodes = new HashSet<>(1);
    addAll(requiredCodes, new ElementId[]{ ElementId.E4000 });
    // 13 of the 15 rule codes are exceptional. E0344 and E0901 are in the E3014 set but not here.
    // Keep both lists in step when adding codes.
    requiredMessages = new HashSet<>(13);
    addAll(requiredMessages, new RuleCode[]{
                                            RuleCode.E0211, RuleCode.E0212,
                                            RuleCode.E0213, RuleCode.E0221,
                                            RuleCode.E0222, RuleCode.E0223,
                                            RuleCode.E0231, RuleCode.E0232,
                                            RuleCode.E0233, RuleCode.E0234,
                                            RuleCode.E0341, RuleCode.E0342,
                                            RuleCode.E0343
                                           });
  }

  /**
   * コンストラクタ
   */
  public ServiceRecord(HashMap<String, Object> data) {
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
   * 受入可能なエラーメッセージの集合を返却する。
   *
   * @return エラーメッセージ集合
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
