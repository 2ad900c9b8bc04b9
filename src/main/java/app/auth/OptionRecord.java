/*
 * Defines the response-code and error-code rules for an option record and supplies them to
 * BasicOssHttpResponse through the four protected overrides. It has no field rules and no validate
 * override, so validation is left to the base class. E3015 is the only response code with its own
 * error-code rules, and E4000 is the only exceptional response code.
 */
package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AuthValidatorBaseを拡張し、オプションレコードを取り扱う
 *
 * @see BasicOssHttpResponse
 */
public class OptionRecord extends BasicOssHttpResponse {
  private static Set<ResponseCode> codes = new HashSet<>(25);
  private static Map<ResponseCode, Set<ErrorCode>> codeRules;
  private static Set<ResponseCode> requiredCodes;
  private static Set<ErrorCode> requiredMessages;

  static {
    // The 25 accepted response codes. They include E5000 and E6000, which ServiceRecord also
    // accepts but the demand, detail, import and 050 records do not.
    addAll(codes, new ResponseCode[]{
                                  ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, 
                                  ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E2000, 
                                  ResponseCode.E3015, ResponseCode.E4000, ResponseCode.E5000, ResponseCode.E6000, 
                                  ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011, 
                                  ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022, 
                                  ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033,
                                  ResponseCode.E9999
                                });
    // The 18 error codes tied to E3015 in codeRules.
    Set<ErrorCode> rules = new HashSet<>(18);
    addAll(rules, new ErrorCode[]{
                                 ErrorCode.E0351, ErrorCode.E0352, ErrorCode.E0353, ErrorCode.E0361,
                                 ErrorCode.E0362, ErrorCode.E0363, ErrorCode.E0371, ErrorCode.E0372,
                                 ErrorCode.E0373, ErrorCode.E0381, ErrorCode.E0382, ErrorCode.E0383,
                                 ErrorCode.E0391, ErrorCode.E0392, ErrorCode.E0393, ErrorCode.E0401,
                                 ErrorCode.E0402, ErrorCode.E0901 
                                });
    // Only E3015 has an entry, so a lookup for any other response code returns null.
    codeRules = new HashMap<>(1);
    codeRules.put(ResponseCode.E3015, rules);
    requiredCodes = new HashSet<>(1);
    requiredCodes.add(ResponseCode.E4000);
    // Fourteen of the 18 E3015 rule codes are exceptional. E0391, E0392, E0393 and E0901 appear in
    // the rules but not here.
    requiredMessages = new HashSet<>(14);
    addAll(requiredMessages, new ErrorCode[]{
                                            ErrorCode.E0351, ErrorCode.E0352, ErrorCode.E0353, ErrorCode.E0361,
                                            ErrorCode.E0362, ErrorCode.E0363, ErrorCode.E0371, ErrorCode.E0372,
                                            ErrorCode.E0373, ErrorCode.E0381, ErrorCode.E0382, ErrorCode.E0383,
                                            ErrorCode.E0401, ErrorCode.E0402 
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
  protected Set<ResponseCode> getValidResponseCodes() {
    // Each of the four overrides returns the shared static object itself, so a change to it
    // reaches every OptionRecord.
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
