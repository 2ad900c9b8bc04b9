/*
 * Defines the response-code and error-code rules for a service record and supplies them to
 * BasicOssHttpResponse through the four protected overrides. It adds no field rules and does not
 * override validate, so validation is what the base class does with these sets. Its layout matches
 * OptionRecord, with E3014 as the response code that has its own error-code rules.
 */
package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AuthValidatorBaseを拡張し、サービスレコードを取り扱う
 *
 * @see BasicOssHttpResponse
 */
public class ServiceRecord extends BasicOssHttpResponse {
  private static Set<ResponseCode> codes = new HashSet<>(25);
  private static Map<ResponseCode, Set<ErrorCode>> codeRules;
  private static Set<ResponseCode> requiredCodes;
  private static Set<ErrorCode> requiredMessages;

  static {
    // The same 25 response codes as OptionRecord, except that E3014 takes the place of E3015.
    addAll(codes, new ResponseCode[]{
                                  ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
                                  ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E2000,
                                  ResponseCode.E3014, ResponseCode.E4000, ResponseCode.E5000, ResponseCode.E6000,
                                  ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011,
                                  ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022,
                                  ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033,
                                  ResponseCode.E9999
                                });
    // The 15 error codes tied to E3014 in codeRules; E0901 is also in the OptionRecord rules.
    Set<ErrorCode> rules = new HashSet<>(15);
    addAll(rules, new ErrorCode[]{ ErrorCode.E0211, ErrorCode.E0212,
                                  ErrorCode.E0213, ErrorCode.E0221,
                                  ErrorCode.E0222, ErrorCode.E0223,
                                  ErrorCode.E0231, ErrorCode.E0232,
                                  ErrorCode.E0233, ErrorCode.E0234,
                                  ErrorCode.E0341, ErrorCode.E0342,
                                  ErrorCode.E0343, ErrorCode.E0344, 
                                  ErrorCode.E0901 });
    // Only E3014 has an entry, so a lookup for any other response code returns null.
    codeRules = new HashMap<>(1);
    codeRules.put(ResponseCode.E3014, rules);
    // E4000 is the single exceptional response code, and it is also in the accepted codes.
    requiredCodes = new HashSet<>(1);
    addAll(requiredCodes, new ResponseCode[]{ ResponseCode.E4000 });
    // Thirteen of the 15 rule codes are exceptional; E0344 and E0901 are rule codes only.
    requiredMessages = new HashSet<>(13);
    addAll(requiredMessages, new ErrorCode[]{
                                            ErrorCode.E0211, ErrorCode.E0212,
                                            ErrorCode.E0213, ErrorCode.E0221,
                                            ErrorCode.E0222, ErrorCode.E0223,
                                            ErrorCode.E0231, ErrorCode.E0232,
                                            ErrorCode.E0233, ErrorCode.E0234,
                                            ErrorCode.E0341, ErrorCode.E0342,
                                            ErrorCode.E0343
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
  protected Set<ResponseCode> getValidResponseCodes() {
    // Each of the four overrides returns the shared static object itself, so a change to it
    // reaches every ServiceRecord.
    return codes;
  }

  /**
   * レスポンスコードのエラーメッセージマップを返却する。
   *
   * @return レスポンスコードの受入可能なメッセージ署名集合の辞書
   */
  @Override
  protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
    return codeRules;
  }

  /**
   * 受入可能なエラーメッセージの集合を返却する。
   *
   * @return エラーメッセージ集合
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
