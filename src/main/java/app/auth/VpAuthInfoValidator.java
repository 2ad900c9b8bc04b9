/*
 * Supplies the BasicOssHttpResponse superclass with the code tables for checking a VP
 * authentication-info reply. The tables are built once at class load and shared by every instance,
 * and the constructor only forwards the data.
 */
package app.auth;

import static app.auth.BasicOssHttpResponse.ResponseCode.*;
import static app.auth.BasicOssHttpResponse.ErrorCode.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * VP認証情報チェッククラス
 *
 */
public class VpAuthInfoValidator extends BasicOssHttpResponse{

	/**
	 * Holds the 25 codes returned by getValidResponseCodes. The initializer creates the set before
	 * the static block fills it.
	 */
	private static Set<ResponseCode> elementSet = new HashSet<ResponseCode>(25);
	private static Map<ResponseCode,Set<ErrorCode>> conditionRules;
	private static Set<ResponseCode> requiredElementSet;
	private static Set<ErrorCode> ruleSet;

	static {
		addAll(elementSet,
			N0000,E0001,E0002,E0003,E0011,E0012,E0013,
				E2000,E3011,E4000,
				E5000,E6000,
				E9001,E9002,E9003,E9011,E9012,E9013,E9021,E9022,E9023,E9031,E9032,E9033,E9999
		);

		// Ten error codes, E0311 to E0326, tied to E3011 only. ruleSet below repeats the same ten
		// codes for getExceptionalErrorCodes.
		Set<ErrorCode> rules = new HashSet<ErrorCode>(8);
		addAll(rules,E0311,E0312,E0313,E0314,E0321,E0322,E0323,E0324,E0325,E0326);
		conditionRules = new HashMap<>(1);
		conditionRules.put(ResponseCode.E3011,rules);

		requiredElementSet = new HashSet<ResponseCode>(4);
		// Returned by getExceptionalResponseCodes: E2000, E4000, E5000 and E6000, all of which are
		// also in elementSet.
		addAll(requiredElementSet, E2000,E4000,E5000,E6000);

		ruleSet = new HashSet<ErrorCode>(8);
		addAll(ruleSet,
				E0311,E0312,E0313,E0314,E0321,E0322,E0323,E0324,E0325,E0326
		);
	}

	/**
	 * インスタンスを構築します
	 * @param params 取得項目リスト
	 */
	public VpAuthInfoValidator(HashMap<String,Object> params){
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
