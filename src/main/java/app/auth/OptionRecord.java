package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AuthValidatorBaseを拡張し、オプションレコードを取り扱う
 *
 * @see AuthValidatorBase
 */
public class OptionRecord extends AuthValidatorBase {
  /**
   * This record has no field specs and no validate override, so only the base class checks apply.
   */
  private static Set<ElementId> codes = new HashSet<>(25);
  private static Map<ElementId, Set<RuleCode>> codeRules;
  private static Set<ElementId> requiredCodes;
  private static Set<RuleCode> requiredMessages;

  static {
    // E5000 and E6000 are accepted here in addition to the codes common to the other records.
    addAll(codes, new ElementId[]{
                                  ElementId.N0000, ElementId.E0001, ElementId.E0002, ElementId.E0003, 
                                  ElementId.E0011, ElementId.E0012, ElementId.E0013, ElementId.E2000, 
                                  ElementId.E3015, ElementId.E4000, ElementId.E5000, ElementId.E6000, 
                                  ElementId.E9001, ElementId.E9002, ElementId.E9003, ElementId.E9011, 
                                  ElementId.E9012, ElementId.E9013, ElementId.E9021, ElementId.E9022, 
                                  ElementId.E9023, ElementId.E9031, ElementId.E9032, ElementId.E9033,
                                  ElementId.E9999
                                });
    // The 18 rule codes accompanying E3015.
    Set<RuleCode> rules = new HashSet<>(18);
    addAll(rules, new RuleCode[]{
                                 RuleCode.E0351, RuleCode.E0352, RuleCode.E0353, RuleCode.E0361,
                                 RuleCode.E0362, RuleCode.E0363, RuleCode.E0371, RuleCode.E0372,
                                 RuleCode.E0373, RuleCode.E0381, RuleCode.E0382, RuleCode.E0383,
                                 RuleCode.E0391, RuleCode.E0392, RuleCode.E0393, RuleCode.E0401,
                                 RuleCode.E0402, RuleCode.E0901 
                                });
    codeRules = new HashMap<>(1);
    codeRules.put(ElementId.E3015, rules);
    requiredCodes = new HashSet<>(1);
    requiredCodes.add(ElementId.E4000);
    // 14 of the 18 rule codes are exceptional. E0391, E0392, E0393 and E0901 are in the E3015 set
    // but not here. Keep both lists in step when adding codes.
    requiredMessages = new HashSet<>(14);
    addAll(requiredMessages, new RuleCode[]{
                                            RuleCode.E0351, RuleCode.E0352, RuleCode.E0353, RuleCode.E0361,
                                            RuleCode.E0362, RuleCode.E0363, RuleCode.E0371, RuleCode.E0372,
                                            RuleCode.E0373, RuleCode.E0381, RuleCode.E0382, RuleCode.E0383,
                                            RuleCode.E0401, RuleCode.E0402 
                                           });
  }

  /**
   * コンストラクタ
   */
  public OptionRecord(HashMap<String, Object> data) {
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
