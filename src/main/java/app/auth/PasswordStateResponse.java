/*
 * Describes a password authentication status response. It lists permitted and required response
 * codes, validates the passState and sessionId fields after the parent's checks, and converts the
 * numeric passState into a PasswordState. That state drives the auth level: 2 for a confirmed or
 * temporary password, otherwise 0. It also decides whether user information is needed, which
 * further requires success code N0000 and numeric-element auth turned off.
 */
package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oss.FieldKinds.FieldKind;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * パスワード認証状態確認 レスポンス
 */
public class PasswordStateResponse extends CustomerInfoBase {
	
	private static Set<ResponseCode> requiredCodes;
	/**
	 * Left unassigned in this class, so getExceptionalErrorCodes returns null.
	 */
	private static Set<ErrorCode> ignoredErrors;
	private static Set<ResponseCode> allowedCodes = new HashSet<ResponseCode>(32);
	private static Map<ResponseCode, Set<ErrorCode>> errorMap;
	static {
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
								ResponseCode.E1102,
								ResponseCode.E2000,
								ResponseCode.E2001,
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
		// Set to null, so no response code here carries a set of detail error codes.
		errorMap = null;
		
		// Ten codes, each also in allowedCodes, returned through getExceptionalResponseCodes.
		requiredCodes = new HashSet<ResponseCode>(10);
		addAll(requiredCodes, 
									 ResponseCode.E1021,
									 ResponseCode.E1022,
									 ResponseCode.E1023,
									 ResponseCode.E1031,
									 ResponseCode.E1032,
									 ResponseCode.E1033,
									 ResponseCode.E1101,
									 ResponseCode.E1102,
									 ResponseCode.E2000,
									 ResponseCode.E2001
									 );
	}
	
	protected static List<FieldSpec> paramSpecs;
	static {
		paramSpecs = new ArrayList<FieldSpec>();
		// passState must be a single half-width digit from "1" to "3", matching the cases in
		// toPasswordState.
		paramSpecs.add(new FieldSpec("passState",
								 true, false,
								 1, 1, FieldKind.HANKAKU_NUM,
								 new String[] {
								     "1",
								     "2",
								     "3"
								 }));
		// The session ID must be half-width alphanumeric, with length bounds 24 and 255.
		paramSpecs.add(new FieldSpec("sessionId",
								 true, false,
								 24, 255, FieldKind.HANKAKU_ALPHA_NUM));
	}

	public PasswordStateResponse(HashMap<String, Object> data) {
		super(data);
	}

	// パスワード番号からパスワード認証状態への変換
	private PasswordState toPasswordState(int code) {
	  PasswordState ret;
	  // Unknown codes map to INVALID; for example 2 gives AUTHENTICATED_PW_UPDATE, and 0 or 4
	  // gives INVALID.
	  switch (code) {
	  	case 1: ret = PasswordState.AUTHENTICATED; break;
	  	case 2: ret = PasswordState.AUTHENTICATED_PW_UPDATE; break;
	  	case 3: ret = PasswordState.TEMP_PW; break;
	    default:ret = PasswordState.INVALID; break;
	  }
	  return ret;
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

	@Override
	public boolean isUserInfoRequired() {
		// For example, N0000 with passState 1 and element auth off gives true, while the same with
		// passState 3 gives false.
		return ResponseCode.N0000 == getResponseCode()
				&& PasswordState.AUTHENTICATED == getPasswordState() && !isNumElemAuthOn();
	}
	
	@Override
	public boolean validate() {
		if (!super.validate()) {
			return false;
		}
		// Field checks run only once the parent validation has passed, and every spec in
		// paramSpecs must hold.
		return new FieldValidator(paramSpecs, getData()).isValid();
	}
		
	public PasswordState getPasswordState() {
		return toPasswordState(getInteger("passState"));
	}
	
	@Override
	public int getAuthLevel() {
		int level = 0;
		PasswordState passwordState = getPasswordState();
		// Only AUTHENTICATED and TEMP_PW reach level 2; AUTHENTICATED_PW_UPDATE and INVALID stay
		// at 0.
		switch (passwordState) {
			// パスワード認証済（認証済みパスワード）
			case AUTHENTICATED:
				level = 2;
				break;
			// パスワード認証済（一時パスワード）
			case TEMP_PW:
				level = 2;
				break;
			default: 
				break;
		}
		return level;
	}
	
	// パスワード認証状態のコード値
	public enum PasswordState {
		AUTHENTICATED(1),
		AUTHENTICATED_PW_UPDATE(2),
		TEMP_PW(3),
		/**
		 * INVALID's -1 matches no passState the spec accepts and is produced only by the default
		 * branch.
		 */
		INVALID(-1);
		private int value;
		PasswordState(int value) {
			this.value = value;
		}
	}
}
