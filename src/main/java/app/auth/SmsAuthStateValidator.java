/*
 * Checks an SMS authentication-state reply and reads its state code. validate first runs the
 * superclass check against the static code tables. Only when the response code is N0000 does it
 * then require an smsAuthInfo element and run FieldValidator over the smsAuthState spec.
 * getAuthState maps the first smsAuthState value to SmsAuthState through parseAuthState. The
 * tables and the field spec are built once at class load and shared by all instances.
 */
package app.auth;

import static app.auth.BasicOssHttpResponse.ResponseCode.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.util.Logger;
import oss.FieldKinds;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * SMS認証状態参照クラス
 *
 */
public class SmsAuthStateValidator extends BasicOssHttpResponse{

	/**ログ出力用タグ*/
	private static String resultName = "SetNumElemSMSAuthResult";

	private static Set<ResponseCode> elementSet = new HashSet<ResponseCode>(31);
	private static Set<ResponseCode> requiredElementSet;
	private static Map<ResponseCode,Set<ErrorCode>> conditionRules;
	private static Set<ErrorCode> ruleSet;
	/**
	 * Field specs handed to FieldValidator on each validate call. The list is static and
	 * protected, so any change to it is seen by every instance.
	 */
	protected static List<FieldSpec> checks = new ArrayList<FieldSpec>(1);

	static {
		addAll(elementSet,
			N0000,E0001,E0002,E0003,E0011,E0012,E0013,
			E1012,E1013,E1021,E1022,E1023,E1031,E1032,E1033,E1101,
			E2000,
			E4000,
			E9001,E9002,E9003,E9011,E9012,E9013,E9021,E9022,E9023,E9031,E9032,E9033,E9999
		);

		// These three stay null, so getExceptionalResponseCodes, getErrorCodeMap and
		// getExceptionalErrorCodes return null.
		requiredElementSet = null;
		conditionRules = null;
		ruleSet = null;
		// The listed strings are exactly the three codes of SmsAuthState, so a new state has to be
		// added in both places.
		checks.add(new FieldSpec("smsAuthState",true,false,2,2,FieldKinds.FieldKind.HANKAKU_NUM,new String[]{"01","02","03"}));
	}

	/**
	 * SMS認証状態
	 *
	 */
	public enum SmsAuthState{
		/**SMS認証成功*/
		SMS_AUTH_SUCCESS("01"),
		/**SMS認証失敗(リトライ中)*/
		SMS_AUTH_FAILED_RETRY("02"),
		/**SMS確認処理中エラー*/
		SMS_AUTH_ERROR("03");
		private String code;
		private SmsAuthState(String code){this.code=code;}
		public String getCode() {
			return code;
		}
	}

	/**
	 * インスタンスを構築します
	 * @param params 検査対象データ
	 */
	public SmsAuthStateValidator(HashMap<String,Object> params) {
		super(params);
	}

	/**
	 * SMS認証状態を解析します
	 * @param code SMS認証状態コード
	 * @return SMS認証状態
	 */
	private SmsAuthState parseAuthState(String code){
		// Compares the code with each state in turn. String.equals returns false for a null
		// argument, so null and any unknown value such as "04" fall through to SMS_AUTH_ERROR, the
		// same result as "03".
		SmsAuthState status = SmsAuthState.SMS_AUTH_SUCCESS;
		if (status.getCode().equals(code)){
			return status;
		}
		status = SmsAuthState.SMS_AUTH_FAILED_RETRY;
		if (status.getCode().equals(code)){
			return status;
		}
		status = SmsAuthState.SMS_AUTH_ERROR;
		if (status.getCode().equals(code)){
			return status;
		}
		return status;
	}

	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
		return conditionRules;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return ruleSet;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return requiredElementSet;
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return elementSet;
	}

	@Override
	public boolean validate() {
		if (!super.validate()) return false;
		// A reply with any other response code that passed the superclass check is accepted
		// without looking at the SMS fields.
		if (getResponseCode()==N0000){
			if (!hasSmsAuthInfo()){
				Logger.log(resultName,"Not found ["+"smsAuthInfo"+"] element(required). NG.");
				return false;
			}
			return(new FieldValidator(checks,getData()).validate());
		}
		return true;
	}

	/**
	 * SMS認証情報有無
	 * @return 存在する場合はtrue、存在しない場合はfalseを返却します
	 */
	public boolean hasSmsAuthInfo(){
		return getFirstValue("smsAuthInfo")!=null;
	}

	/**
	 * SMS認証状態を取得します
	 * @return SMS認証状態
	 */
	public SmsAuthState getAuthState(){
		// The value is not checked here; the field spec is applied only in validate.
		String data = getFirstValue("smsAuthState");
		return parseAuthState(data);
	}
}
