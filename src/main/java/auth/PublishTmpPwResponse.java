package auth;

import app.auth.BasicOssHttpResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仮パスワード発行(KrPwdHkko)の応答。メールアドレスの誤りは E3037 の詳細エラーコード E0171〜E0175 で返る。
 */
public class PublishTmpPwResponse extends BasicOssHttpResponse {

	private static Set<ResponseCode> allowedCodes = new HashSet<ResponseCode>(32);
	private static Set<ResponseCode> exceptionalCodes = new HashSet<ResponseCode>(9);
	private static Set<ErrorCode> exceptionalErrors = new HashSet<ErrorCode>(4);
	private static Map<ResponseCode, Set<ErrorCode>> errorMap = new HashMap<ResponseCode, Set<ErrorCode>>(1);

	static {
		addAll(allowedCodes,
				ResponseCode.N0000, ResponseCode.E0001, ResponseCode.E0002, ResponseCode.E0003,
				ResponseCode.E0011, ResponseCode.E0012, ResponseCode.E0013, ResponseCode.E1012,
				ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022, ResponseCode.E1023,
				ResponseCode.E1101, ResponseCode.E1102, ResponseCode.E2000, ResponseCode.E2001,
				ResponseCode.E3037, ResponseCode.E9001, ResponseCode.E9002, ResponseCode.E9003,
				ResponseCode.E9011, ResponseCode.E9012, ResponseCode.E9013, ResponseCode.E9021,
				ResponseCode.E9022, ResponseCode.E9023, ResponseCode.E9031, ResponseCode.E9032,
				ResponseCode.E9033, ResponseCode.E9999);
		addAll(exceptionalCodes,
				ResponseCode.E1012, ResponseCode.E1013, ResponseCode.E1021, ResponseCode.E1022,
				ResponseCode.E1023, ResponseCode.E1101, ResponseCode.E1102, ResponseCode.E2000,
				ResponseCode.E2001);
		addAll(exceptionalErrors,
				ErrorCode.E0171, ErrorCode.E0172, ErrorCode.E0173, ErrorCode.E0175);
		errorMap.put(ResponseCode.E3037, exceptionalErrors);
	}

	public PublishTmpPwResponse(HashMap<String, Object> data) {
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
