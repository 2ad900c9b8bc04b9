/*
 * Defines the response-code and error-code rules for a detail record and supplies them to
 * BasicOssHttpResponse through the four protected overrides. It adds no field rules and does not
 * override validate, so validating a DetailRecord is whatever the base class does with these sets.
 */
package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AuthValidatorBaseを拡張し、詳細レコードを取り扱う。
 *
 * @see BasicOssHttpResponse
 */
public class DetailRecord extends BasicOssHttpResponse {
  private static Set<ResponseCode> codes = new HashSet<>(31);
  private static Map<ResponseCode, Set<ErrorCode>> codeRules;
  private static Set<ResponseCode> requiredCodes;
  private static Set<ErrorCode> requiredMessages;

  static {
    // The 32 accepted response codes; E3035 is the only one with its own error-code rules.
    addAll(codes, new ResponseCode[]{
                                  ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
                                  ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E1012,
                                  ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023,
                                  ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033, ResponseCode.E1101,
                                  ResponseCode.E2000, ResponseCode.E3035, ResponseCode.E4000, ResponseCode.E9001,
                                  ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012,
                                  ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023,
                                  ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999
                                });
    // The four error codes tied to E3035 in codeRules.
    Set<ErrorCode> rules = new HashSet<>(1);
    addAll(rules, new ErrorCode[]{ ErrorCode.E0271, ErrorCode.E0272,
                                  ErrorCode.E0273, ErrorCode.E0909});
    // Only E3035 has an entry, so a lookup for any other response code returns null.
    codeRules = new HashMap<>(1);
    codeRules.put(ResponseCode.E3035, rules);
    // It is filled from an empty array, so the exceptional error-code set has no members.
    requiredMessages = new HashSet<>(1);
    addAll(requiredMessages, new ErrorCode[]{ });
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
  protected Set<ResponseCode> getValidResponseCodes() {
    return codes;
  }

  /**
   * レスポンスコードのエラーメッセージマップを返却する。
   *
   * @return レスポンスコードの受入可能なメッセージ署名集合の辞書
   */
  @Override
  protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
    // Returns the shared static map itself, so every DetailRecord sees the same rules.
    return codeRules;
  }

  /**
   * 受入可能なエラーメッセージ署名の集合を返却する。
   *
   * @return エラーメッセージ署名集合
   */
  @Override
  protected Set<ErrorCode> getExceptionalErrorCodes() {
    return requiredMessages;
  }

  /**
   * レスポンスコードの集合を返却する。
   *
   * @return レスポンスコードの集合
   */
  @Override
  protected Set<ResponseCode> getExceptionalResponseCodes() {
    return requiredCodes;
  }
}
