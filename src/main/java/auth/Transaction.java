package auth;

import app.auth.BasicOssHttpResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 本パスワード登録(RgtHonPwd)の応答。パスワード規則違反は E3036 の詳細エラーコード E0281〜E0286 で返る。
 */
public class Transaction extends BasicOssHttpResponse {

	private static Set<ResponseCode> allowedCodes = new HashSet<ResponseCode>(32);
	private static Set<ResponseCode> exceptionalCodes = new HashSet<ResponseCode>(9);
	private static Set<ErrorCode> exceptionalErrors = new HashSet<ErrorCode>(6);
	private static Map<ResponseCode, Set<ErrorCode>> errorMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);

	static {
		addAll(allowedCodes,
				ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
				ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E1012,
				ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023,
				ResponseCode.E1031, ResponseCode.E1032, ResponseCode.E1033, ResponseCode.E1101,
				ResponseCode.E1102, ResponseCode.E2000, ResponseCode.E3036, ResponseCode.E9001,
				ResponseCode.E9002, ResponseCode.E9003, ResponseCode.E9011, ResponseCode.E9012,
				ResponseCode.E9013, ResponseCode.E9021, ResponseCode.E9022, ResponseCode.E9023,
				ResponseCode.E9031, ResponseCode.E9032, ResponseCode.E9033, ResponseCode.E9999);
		addAll(exceptionalCodes,
				ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023, ResponseCode.E1031,
				ResponseCode.E1032, ResponseCode.E1033, ResponseCode.E1101, ResponseCode.E1102,
				ResponseCode.E2000);
		addAll(exceptionalErrors,
				ErrorCode.E0281, ErrorCode.E0282, ErrorCode.E0283, ErrorCode.E0284,
				ErrorCode.E0285, ErrorCode.E0286);
		errorMap.put(ResponseCode.E3036, exceptionalErrors);
	}

	public Transaction(HashMap<String, Object> data) {
		super(data);
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes() {
		return allowedCodes;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes() {
		return exceptionalCodes;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes() {
		return exceptionalErrors;
	}

	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap() {
		return errorMap;
	}
}
