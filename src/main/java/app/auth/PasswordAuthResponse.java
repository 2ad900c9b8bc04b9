/*
 * Declares the response codes a password authentication result may carry and shares the same
 * static sets across all instances through the base-class hooks. Response code E3031 is the single
 * entry in the error map, with detail codes E0271, E0272, E0273 and E0909. No exceptional error
 * codes are registered.
 */
package app.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * パスワード認証レスポンス
 */
public class PasswordAuthResponse extends BasicOssHttpResponse {

	/**
	 * Never assigned in this class, so getExceptionalResponseCodes returns null.
	 */
	private static Set<ResponseCode> requiredCodes;
	private static Set<ResponseCode> allowedCodes = new HashSet<ResponseCode>(31);
	private static Map<ResponseCode, Set<ErrorCode>> errorMap;
	private static Set<ErrorCode> ignoredErrors;
	static {
		// Differs from the contact authentication list by carrying E3031 in place of E2010 and
		// E3029.
		addAll(allowedCodes, 
								ResponseCode.N0000,
								ResponseCode.E0001,
								ResponseCode.E0002,
								ResponseCode.E0003,
								ResponseCode.E0011,
								ResponseCode.E0012,
								ResponseCode.E0013,
								ResponseCode.E1012,
								ResponseCode.E1013,
								ResponseCode.E1021,
								ResponseCode.E1022,
								ResponseCode.E1023,
								ResponseCode.E1031,
								ResponseCode.E1032,
								ResponseCode.E1033,
								ResponseCode.E1101,
								ResponseCode.E2000,
								ResponseCode.E3031,
								ResponseCode.E4000,
								ResponseCode.E9001,
								ResponseCode.E9002,
								ResponseCode.E9003,
								ResponseCode.E9011,
								ResponseCode.E9012,
								ResponseCode.E9013,
								ResponseCode.E9021,
								ResponseCode.E9022,
								ResponseCode.E9023,
								ResponseCode.E9031,
								ResponseCode.E9032,
								ResponseCode.E9033,
								ResponseCode.E9999);
		
		Set<ErrorCode> errorCodes = new HashSet<ErrorCode>(1);
		addAll(errorCodes, 
									 ErrorCode.E0271,
									 ErrorCode.E0272,
									 ErrorCode.E0273,
									 ErrorCode.E0909
									 );
		errorMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);
		// Any response code other than E3031 has no detail codes in this map.
		errorMap.put(ResponseCode.E3031, errorCodes);
	
		ignoredErrors = new HashSet<ErrorCode>(1);
		// No codes follow the set, so the exceptional error set is empty but not null.
		addAll(ignoredErrors);
	}

	public PasswordAuthResponse(HashMap<String, Object> data) {
		super(data);
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return allowedCodes;
	}
	
	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return requiredCodes;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return ignoredErrors;
	}

	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
		return errorMap;
	}
}
