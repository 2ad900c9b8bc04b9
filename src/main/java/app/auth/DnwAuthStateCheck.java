/*
 * Declares the code tables that a DNW authentication-state reply is checked against and passes
 * them to the NumElemAuthResponse superclass through four overridden getters. The tables are
 * static: they are built once when the class loads, and every instance shares them. The
 * constructor only forwards the received data, and getAuthLevel always returns the fixed level 1.
 */
package app.auth;

import static app.auth.BasicOssHttpResponse.ResponseCode.*;
import static app.auth.BasicOssHttpResponse.ErrorCode.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DNW認証状態参照応答受信データチェッククラス
 *
 */
public class DnwAuthStateCheck extends NumElemAuthResponse{

	/**
	 * Returned by getValidResponseCodes and holds 25 response codes. Java runs this initializer
	 * before the static block below, so the set already exists when addAll fills it there.
	 */
	private static Set<ResponseCode> elementSet = new HashSet<ResponseCode>(25);
	private static Map<ResponseCode,Set<ErrorCode>> conditionRules;
	private static Set<ResponseCode> requiredElementSet;
	private static Set<ErrorCode> ruleSet;

	static {
		addAll(elementSet,
			N0000,E0001,E0002,E0003,E0011,E0012,E0013,
			E2000,E3010,E4000,
			E5000,E6000,
			E9001,E9002,E9003,E9011,E9012,E9013,E9021,E9022,E9023,E9031,E9032,E9033,E9999
		);

		// Holds 25 error codes, which the map below ties to E3010 and to no other response code.
		Set<ErrorCode> conditionCodes = new HashSet<ErrorCode>(25);
		addAll(conditionCodes,
				E0041,E0042,E0043,E0045,
				E0121,E0122,E0123,E0124,
				E0131,E0132,E0134,
				E0141,E0142,
				E0151,E0152,
				E0161,E0162,E0163,E0164,
				E0171,E0172,E0173,E0175,
				E0191,E0192
		);
		conditionRules = new HashMap<>(1);
		conditionRules.put(E3010,conditionCodes);

		requiredElementSet = new HashSet<ResponseCode>(1);
		requiredElementSet.add(E4000);

		// Returned by getExceptionalErrorCodes. It holds the codes of conditionCodes except E0121,
		// E0122, E0123, E0191 and E0192, which leaves 20 codes.
		ruleSet = new HashSet<ErrorCode>(20);
		addAll(ruleSet,
				E0041,E0042,E0043,E0045,
				E0124,
				E0131,E0132,E0134,
				E0141,E0142,
				E0151,E0152,
				E0161,E0162,E0163,E0164,
				E0171,E0172,E0173,E0175
		);
	}

	/**
	 * インスタンスを構築します
	 * @param params 検査対象データ
	 */
	public DnwAuthStateCheck(HashMap<String,Object> params) {
		super(params);
	}

	/**
	 * 認証レベルを返します
	 * @return 認証レベル
	 */
	@Override
	public int getAuthLevel(){
		return 1;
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

}
