/*
 * Supplies the BasicOssHttpResponse superclass with the response and error code tables for an
 * other-authentication inquiry reply. A static block builds the tables once, every instance shares
 * them, and the constructor only forwards the received data.
 */
package app.auth;

import static app.auth.BasicOssHttpResponse.ResponseCode.*;
import static app.auth.BasicOssHttpResponse.ErrorCode.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * その他認証照会応答データチェッククラス
 *
 */
public class OtherAuthCheckValidator extends BasicOssHttpResponse{

	private static Set<ResponseCode> requiredElementSet;
	private static Set<ResponseCode> elementSet = new HashSet<ResponseCode>(32);
	private static Map<ResponseCode,Set<ErrorCode>> conditionRules;
	private static Set<ErrorCode> ruleSet;

	static {
		// Holds 33 codes for getValidResponseCodes. The field's own initializer has already
		// created the set, so it can be filled here.
		addAll(elementSet,
				N0000,E0001,E0002,E0003,E0011,E0012,E0013,
				E1012,E1013,E1021,E1022,E1023,E1031,E1032,E1033,E1101,
				E2000,E2010,E3033,E4000,
				E9001,E9002,E9003,E9011,E9012,E9013,E9021,E9022,E9023,E9031,E9032,E9033,E9999
		);

		// E3033 is the only response code given condition codes, and E0907 is its only condition
		// code.
		Set<ErrorCode> conditionCodes = new HashSet<ErrorCode>(1);
		addAll(conditionCodes,E0907);
		conditionRules = new HashMap<>(1);
		conditionRules.put(E3033,conditionCodes);

		ruleSet = new HashSet<ErrorCode>(1);
		// addAll is called with no codes, so the set that getExceptionalErrorCodes returns stays
		// empty.
		addAll(ruleSet);
	}

	/**
	 * インスタンスを構築します
	 * @param params 検査対象データ
	 */
	public OtherAuthCheckValidator(HashMap<String,Object> params){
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
}
