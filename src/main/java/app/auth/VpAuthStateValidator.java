/*
 * Checks a VP authentication-state reply and reads its state code. validate first runs the
 * superclass check against the static code tables. Only for response code N0000 does it then
 * require a vpAuthInfo element and run FieldValidator over the vpAuthState spec. getAuthState maps
 * the first vpAuthState value through parseAuthState. Tables and field spec are built once when
 * the class loads and shared by all instances.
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
 * VP認証状態参照クラス
 *
 */
public class VpAuthStateValidator extends BasicOssHttpResponse{

	/**ログ出力用タグ*/
	private static String resultName = "SetNumElemDnwBngAuthStateChkResult";

	private static Set<ResponseCode> elementSet = new HashSet<ResponseCode>(31);
	private static Set<ResponseCode> requiredElementSet;
	private static Map<ResponseCode,Set<ErrorCode>> conditionRules;
	private static Set<ErrorCode> ruleSet;
	/**
	 * Field specs passed to FieldValidator on every validate call. The list is static and
	 * protected, so any change to it reaches every instance.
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

		// These three stay null, so the matching getters return null to the superclass.
		requiredElementSet = null;
		conditionRules = null;
		ruleSet = null;
		// The listed strings are the three VpAuthState codes, so a new state must be added both
		// here and in the enum.
		checks.add(new FieldSpec("vpAuthState",true,false,2,2,FieldKinds.FieldKind.HANKAKU_NUM,new String[]{"01","02","03"}));
	}

	/**
	 * VP認証状態
	 *
	 */
	public enum VpAuthState{
		/**VP認証成功*/
		VP_AUTH_SUCCESS("01"),
		/**VP認証失敗処理中*/
		VP_AUTH_FAILED_ONGOING("02"),
		/**VP確認処理中エラー*/
		VP_AUTH_ERROR("03");

		private String code;
		private VpAuthState(String code){this.code=code;}

		public String getCode() {
			return code;
		}
	}

	/**
	 * インスタンスを構築します
	 * @param params 検査対象データ
	 */
	public VpAuthStateValidator(HashMap<String,Object> params) {
		super(params);
	}

	/**
	 * VP認証状態を解析します
	 * @param code VP認証状態コード
	 * @return VP認証状態
	 */
	private VpAuthState parseAuthState(String code){
		// Checks each state in order. Because String.equals is false for null, a null or unknown
		// code such as "09" falls through to VP_AUTH_ERROR, the same result as "03".
		VpAuthState vStatus = VpAuthState.VP_AUTH_SUCCESS;
		if (vStatus.getCode().equals(code)){
			return vStatus;
		}
		vStatus = VpAuthState.VP_AUTH_FAILED_ONGOING;
		if (vStatus.getCode().equals(code)){
			return vStatus;
		}
		vStatus = VpAuthState.VP_AUTH_ERROR;
		if (vStatus.getCode().equals(code)){
			return vStatus;
		}
		return vStatus;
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
		// Any other response code that passed the superclass check is accepted without reading the
		// VP fields.
		if (getResponseCode()==N0000){
			if (!hasVpAuthInfo()){
				Logger.log(resultName,"Not found ["+"vpAuthInfo"+"] element(required). NG.");
				return false;
			}
			return(new FieldValidator(checks,getData()).validate());
		}
		return true;
	}

	/**
	 * VP認証情報有無
	 * @return 存在する場合はtrue、存在しない場合はfalseを返却します
	 */
	public boolean hasVpAuthInfo(){
		return getFirstValue("vpAuthInfo")!=null;
	}

	/**
	 * VP認証状態を取得します
	 * @return VP認証状態
	 */
	public VpAuthState getAuthState(){
		// The value is not checked here; only validate applies the field spec.
		String data = getFirstValue("vpAuthState");
		return parseAuthState(data);
	}
}
