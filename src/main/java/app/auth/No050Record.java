/*
 * Represents a response that lists 050 numbers. validate runs the BasicOssHttpResponse check,
 * which receives the code sets below through the four protected overrides, and then runs the field
 * rules for no050Cnt and no050 only if that check passes. no050 holds either a single String or a
 * List. getNo050 uses the no050Cnt value to choose between the two forms, while countNo050 reports
 * how many values the data map actually contains.
 */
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
 * @see BasicOssHttpResponse
 */
public class No050Record extends BasicOssHttpResponse {
  private static Set<ResponseCode> codes = new HashSet<>(22);
  private static Map<ResponseCode, Set<ErrorCode>> codeRules;
  private static Set<ResponseCode> requiredCodes;
  private static Set<ErrorCode> requiredMessages;
  protected static List<FieldSpec> fields;

  static {
    // The 22 accepted response codes; E3002 is the only one with its own error-code rules.
    addAll(codes, new ResponseCode[]{
                                  ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
                                  ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E3002,
                                  ResponseCode.E4000, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
                                  ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021,
                                  ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032,
                                  ResponseCode.E9033, ResponseCode.E9999
                                });
    // The seven error codes tied to E3002 in codeRules.
    Set<ErrorCode> rules = new HashSet<>(7);
    addAll(rules, new ErrorCode[]{ ErrorCode.E0071, ErrorCode.E0072,
                                  ErrorCode.E0021, ErrorCode.E0022,
                                  ErrorCode.E0023, ErrorCode.E0035,
                                  ErrorCode.E0036 });
    // Only E3002 has an entry, so a lookup for any other response code returns null.
    codeRules = new HashMap<>(1);
    codeRules.put(ResponseCode.E3002, rules);
    // E4000 is the single exceptional response code, and it is also in the accepted codes.
    requiredCodes = new HashSet<>(1);
    addAll(requiredCodes, new ResponseCode[]{ ResponseCode.E4000 });
    // This holds the same seven codes as the E3002 rules, so every E3002 rule code is also an
    // exceptional error code.
    requiredMessages = new HashSet<>(7);
    addAll(requiredMessages, new ErrorCode[]{
                                            ErrorCode.E0071, ErrorCode.E0072,
                                            ErrorCode.E0021, ErrorCode.E0022,
                                            ErrorCode.E0023, ErrorCode.E0035,
                                            ErrorCode.E0036
                                           });
    // There are two rules: no050Cnt with bounds 1 and 2, and no050 with bounds 11 and 11. Each
    // takes a data key, two flags, two numeric bounds and a FieldKind.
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

  /**
   * レコードを妥当性判定する。
   * 
   * @return 妥当な場合はtrue
   */
  @Override
  public boolean validate() {
    // The base check comes first and returns early. Only after it passes does a new FieldValidator
    // check the shared fields against this record's data.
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
    // With idx 0 and no050Cnt 1, the value is read by getFirstValue. Every other case expects
    // no050 to be an ArrayList and takes element idx, so for no050Cnt 2 and idx 1 the second
    // number is returned. no050Cnt must be set, since the comparison unboxes it.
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
    // Returns 0 when no050 is absent, 1 for a single String, and otherwise the List size. This
    // counts the values actually stored and is computed separately from no050Cnt, which is read
    // from its own key.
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
    // Read with getInteger from the no050Cnt key; it decides whether getNo050 takes the single
    // form or the list form.
    return getInteger("no050Cnt");
  }
}
