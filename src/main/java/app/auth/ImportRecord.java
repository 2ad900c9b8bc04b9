/*
 * Holds an import record's response data and validates it in two stages. validate runs the
 * BasicOssHttpResponse check, which gets this class's code sets through the four protected
 * overrides, and then applies the seven field rules in fields only if that check passes. Getters
 * read single values with getFirstValue or getInteger. They turn chargeCd and selectNmPt entries
 * into enum values through parseChargeStatus and parseListType. Here the exceptional response code
 * is W0000 rather than E4000, and W0000 is also among the accepted codes.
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
 * AuthValidatorBaseを拡張し、インポート情報レコードを取り扱う
 *
 * @see BasicOssHttpResponse
 */
public class ImportRecord extends BasicOssHttpResponse {
  /** 受入可能なレスポンスコードの集合 */
  private static Set<ResponseCode> codes = new HashSet<>(22);
  /** エラーコードマップ */
  private static Map<ResponseCode, Set<ErrorCode>> codeRules;
  /** 例外レスポンスコード集合 */
  private static Set<ResponseCode> requiredCodes;
  /** 例外エラーコード集合 */
  private static Set<ErrorCode> requiredMessages;
  /** フィールド仕様 */
  protected static List<FieldSpec> fields;

  static {
    // The accepted response codes; E3001 is the only one with its own error-code rules, and W0000
    // is also the exceptional code.
    addAll(codes, new ResponseCode[]{
                                  ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003, 
                                  ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E2000, 
                                  ResponseCode.E3001, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003, 
                                  ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021, 
                                  ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032, 
                                  ResponseCode.E9033, ResponseCode.E9999, ResponseCode.W0000
                                });
    // The four error codes tied to E3001 in codeRules.
    Set<ErrorCode> rules = new HashSet<>(5);
    addAll(rules, new ErrorCode[]{ ErrorCode.E0301, ErrorCode.E0302, ErrorCode.E0303, ErrorCode.E0304 }); 
    // Only E3001 has an entry, so a lookup for any other response code returns null.
    codeRules = new HashMap<>(1);
    codeRules.put(ResponseCode.E3001, rules);
    requiredCodes = new HashSet<>(1);
    requiredCodes.add(ResponseCode.W0000);
    // Each FieldSpec gives a data key, two flags, two numeric bounds and a FieldKind. chargeCd and
    // frdCdShowFlg also carry an array of literal values: "01" and "02" for chargeCd, and "0" and
    // "1" for frdCdShowFlg.
    fields = new ArrayList<>(7);
    // impDt is the only rule here with both flags set, and the only one whose second bound is -1.
    fields.add(new FieldSpec("impDt",             true,  true,   0, -1, FieldKind.ANY));
    fields.add(new FieldSpec("chargeCd",          true,  false,  2,  2, FieldKind.HANKAKU_NUM, 
          new String[]{ "01", "02" }));
    fields.add(new FieldSpec("optServNm",         true,  false,  1,  1, FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("optServCd",         false, false,  1,  1, FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("selectNmPtNm",      true,  false,  1,  1, FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("selectNmPt",        false, false,  1,  1, FieldKind.HANKAKU_NUM));
    fields.add(new FieldSpec("frdCdShowFlg",      true,  false,  1,  1, FieldKind.HANKAKU_NUM,
          new String[]{ "0", "1" }));
  }
  
  /**
   * コンストラクタ
   */
  public ImportRecord(HashMap<String, Object> data) {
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
    // The field rules are applied only after the base check passes. A new FieldValidator is built
    // over the shared fields list and this record's data.
    if (! super.validate()) { return false; }

    FieldValidator validator = new FieldValidator(fields, getData());
    return validator.validate();
  }

  /**
   * 情報が登録された年月日を返却する。
   * 
   * @return 情報登録年月日
   */
  public String getImpDt() {
    return getFirstValue("impDt");
  }

  /**
   * 選択肢の名称数を返却する。
   * 
   * @return 選択肢の名称数
   */
  public Integer getSelectNmPtNm() {
    return getInteger("selectNmPtNm");
  }

  /**
   * 選択肢を列挙型に変換して返す。
   *
   * @param i 対象となる添え字
   * @return 選択肢の種別
   */
  public ListType getSelectNmPtItem(int i) {
    // When i is 0 and selectNmPtNm is 1, the single value comes from getFirstValue. Otherwise
    // selectNmPt must be an ArrayList, and its i-th element is taken, so with selectNmPtNm 3 and i
    // 1 the second entry is converted. selectNmPtNm must be present, because the == 1 comparison
    // unboxes it.
    String value = i == 0 && getSelectNmPtNm() == 1 ? getFirstValue("selectNmPt") : 
      (String)((ArrayList)getData().get("selectNmPt")).get(i);
    return parseListType(value);
  }

  /**
   * 課金コードを列挙型に変換して返す。
   *
   * @return 課金コードの種別
   */
  public ChargeStatus getChargeCdType() {
    // Only the first chargeCd value is handed to parseChargeStatus; the field rule for chargeCd
    // lists "01" and "02".
    return parseChargeStatus(getFirstValue("chargeCd"));
  }
}
