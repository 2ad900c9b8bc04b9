package auth;

import app.auth.BasicOssHttpResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 二段階認証解除(ReleaseNumElemAuth)の応答。結果コードだけを持つ。
 */
public class ChangePasswordRequest extends BasicOssHttpResponse {

	private static Set<ResponseCode> allowedCodes = new HashSet<ResponseCode>(32);

	static {
		addAll(allowedCodes,
				ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
				ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E1012,
				ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023,
				ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033, ResponseCode.E1101,
				ResponseCode.E2000, ResponseCode.E4000, ResponseCode.E9001, ResponseCode.E9002,
				ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013,
				ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031,
				ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999);
	}

	public ChangePasswordRequest(HashMap<String, Object> data) {
		super(data);
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return allowedCodes;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return null;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return null;
	}

	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
		return null;
	}
}
