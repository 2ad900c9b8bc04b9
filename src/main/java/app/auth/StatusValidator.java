/*
 * Checks a status inquiry reply and turns its status field into an AuthStatus. validate runs the
 * superclass check with the static code tables. For every response code that passes, it then runs
 * the FieldValidator check of the status field. getStatus reads the first status value, and
 * parseStatus maps it, returning INVALID for anything it cannot match. All tables are filled once
 * at class load and shared by every instance.
 */
package app.auth;

import static app.auth.BasicOssHttpResponse.ResponseCode.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oss.FieldKinds;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * 状態照会結果クラス
 *
 */
public class StatusValidator extends BasicOssHttpResponse{

	/**
	 * Holds the 30 codes returned by getValidResponseCodes; E4000 is not among them.
	 */
	private static Set<ResponseCode> elementSet = new HashSet<ResponseCode>(30);
	private static Set<ErrorCode> ruleSet;
	private static Map<ResponseCode,Set<ErrorCode>> conditionRules;
	private static Set<ResponseCode> requiredElementSet;
	protected static List<FieldSpec> checks = new ArrayList<FieldSpec>(1);

	static {
		addAll(elementSet,
				N0000,E0001,E0002,E0003,E0011,E0012,E0013,
				E1012,E1013,E1021,E1022,E1023,E1031,E1032,E1033,E1101,
				E2000,
				E9001,E9002,E9003,E9011,E9012,E9013,E9021,E9022,E9023,E9031,E9032,E9033,E9999
		);

		conditionRules = null;

		// Returned by getExceptionalResponseCodes. It holds eight codes: E1021 to E1033, E1101 and
		// E2000.
		requiredElementSet = new HashSet<ResponseCode>(10);
		addAll(requiredElementSet, E1021,E1022,E1023,E1031,E1032,E1033,E1101,E2000);

		// The value list holds "01" to "10", the codes of WAIT_AUTH through AUTHORIZED. The "00"
		// of NULL and the empty code of INVALID are not in it.
		checks.add(new FieldSpec("status",true,true,2,2,FieldKinds.FieldKind.HANKAKU_NUM,new String[]{"01","02","03","04","05","06","07","08","09","10"}));
	}

	/**
	 * 認証ステータス
	 *
	 */
	public enum AuthStatus{
		/**未認証*/
		NULL("00"),
		/**認証待ち*/
		WAIT_AUTH("01"),
		/**認証依頼済み*/
		REQ_AUTH("02"),
		/**認証待ちタイムアウト*/
		REQ_AUTH_TIMEOUT("03"),
		/**認証エラー*/
		AUTH_ERROR("04"),
		/**認証失敗*/
		FAIL_AUTH("05"),
		/**認証失敗（暗証番号入力不可）*/
		FAIL_NO_INPUT_PB("06"),
		/**認証失敗(サービス利用中)*/
		FAIL_BUSY("07"),
		/**認証失敗(認証見逃し)*/
		FAIL_MISSED("08"),
		/**認証失敗(その他)*/
		FAIL_OTHER("09"),
		/**認証済み*/
		AUTHORIZED("10"),
		/**不正な認証ステータス*/
		INVALID("");

		private String code;
		private AuthStatus(String code){this.code=code;}

		public String getCode() {
			return code;
		}
	}

	/**
	 * インスタンスを構築します
	 * @param params 検査対象データ
	 */
	public StatusValidator(HashMap<String,Object> params){
		super(params);
	}

	@Override
	protected Map<ResponseCode,Set<ErrorCode>> getErrorCodeMap(){
		return conditionRules;
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return elementSet;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return ruleSet;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return requiredElementSet;
	}

	/**
	 * ステータスを解析します
	 * @param code ステータス
	 * @return AuthStatus
	 */
	private AuthStatus parseStatus(String code){
		// Tries each code in declaration order from "00" to "10". For example, "05" matches
		// FAIL_AUTH on the sixth comparison. Null, an empty string or any value outside the list
		// returns INVALID, which is never compared because it is only the fallback.
		AuthStatus status = AuthStatus.NULL;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.WAIT_AUTH;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.REQ_AUTH;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.REQ_AUTH_TIMEOUT;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.AUTH_ERROR;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.FAIL_AUTH;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.FAIL_NO_INPUT_PB;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.FAIL_BUSY;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.FAIL_MISSED;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.FAIL_OTHER;
		if (status.getCode().equals(code)){
			return status;
		}
		status = AuthStatus.AUTHORIZED;
		if (status.getCode().equals(code)){
			return status;
		}
		return AuthStatus.INVALID;
	}

	@Override
	public boolean validate(){
		if (!super.validate()) return false;
		// The field spec is applied whatever the response code, and getData supplies the received
		// values it checks.
		return(new FieldValidator(checks,getData()).validate());
	}

	/**
	 * 認証ステータスを取得します
	 * @return 認証ステータス
	 */
	public AuthStatus getStatus(){
		// Nothing is checked here, so without an earlier validate call an out-of-range value
		// simply becomes INVALID.
		String data = getFirstValue("status");
		return parseStatus(data);
	}
}
