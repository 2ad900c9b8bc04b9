/*
 * Describes one SIP response from the authentication server, built from a string-keyed data map
 * and checked against fixed code tables. Static initialisers fill one shared table each for the
 * response codes this response may carry, the error codes allowed under E3004, the single response
 * code E4000, a second group of error codes, and two field specs. The base class reads the tables
 * through the four getters overridden below. validate runs the base class checks first and then
 * checks no050 and distingId against the field specs, which are the same two fields the getters
 * read.
 */
package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oss.FieldKinds;
import oss.FieldSpec;
import oss.FieldValidator;

/**************
 * 認証サーバSIPレスポンス
 *
 */
public class SipResponse extends BasicOssHttpResponse {

	/**
	 * Response codes accepted for this response; the number passed to HashSet is only an initial
	 * capacity, not a limit.
	 */
	private static Set<ResponseCode> keyTypes = new HashSet<>(22);
	static {
		BasicOssHttpResponse.addAll(keyTypes,
				ResponseCode.N0000,
				ResponseCode.E0001,
				ResponseCode.E0002,
				ResponseCode.E0003,
				ResponseCode.E0011,
				ResponseCode.E0012,
				ResponseCode.E0013,
				ResponseCode.E3004,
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
	}

	/**
	 * Maps a response code to the error codes allowed with it; only E3004 has an entry, so a
	 * lookup for any other code returns null.
	 */
	private static Map<ResponseCode, Set<ErrorCode>> valueTypesByKey;
	static {
		// Error codes allowed under E3004; every code also placed in itemSet below appears here as
		// well.
		HashSet<ErrorCode> valueTypes = new HashSet<>(84);
		BasicOssHttpResponse.addAll(valueTypes,
				ErrorCode.E0071,
				ErrorCode.E0072,
				ErrorCode.E0031,
				ErrorCode.E0032,
				ErrorCode.E0033,
				ErrorCode.E0034,
				ErrorCode.E0037,
				ErrorCode.E0038,
				ErrorCode.E0041,
				ErrorCode.E0042,
				ErrorCode.E0043,
				ErrorCode.E0045,
				ErrorCode.E0051,
				ErrorCode.E0052,
				ErrorCode.E0061,
				ErrorCode.E0062,
				ErrorCode.E0067,
				ErrorCode.E0068,
				ErrorCode.E0081,
				ErrorCode.E0082,
				ErrorCode.E0091,
				ErrorCode.E0092,
				ErrorCode.E0093,
				ErrorCode.E0101,
				ErrorCode.E0102,
				ErrorCode.E0111,
				ErrorCode.E0112,
				ErrorCode.E0113,
				ErrorCode.E0121,
				ErrorCode.E0122,
				ErrorCode.E0123,
				ErrorCode.E0124,
				ErrorCode.E0131,
				ErrorCode.E0132,
				ErrorCode.E0134,
				ErrorCode.E0141,
				ErrorCode.E0142,
				ErrorCode.E0151,
				ErrorCode.E0152,
				ErrorCode.E0161,
				ErrorCode.E0162,
				ErrorCode.E0163,
				ErrorCode.E0164,
				ErrorCode.E0165,
				ErrorCode.E0171,
				ErrorCode.E0172,
				ErrorCode.E0173,
				ErrorCode.E0175,
				ErrorCode.E0181,
				ErrorCode.E0182,
				ErrorCode.E0183,
				ErrorCode.E0191,
				ErrorCode.E0192,
				ErrorCode.E0201,
				ErrorCode.E0202,
				ErrorCode.E0211,
				ErrorCode.E0212,
				ErrorCode.E0213,
				ErrorCode.E0221,
				ErrorCode.E0222,
				ErrorCode.E0223,
				ErrorCode.E0231,
				ErrorCode.E0232,
				ErrorCode.E0233,
				ErrorCode.E0234,
				ErrorCode.E0241,
				ErrorCode.E0242,
				ErrorCode.E0243,
				ErrorCode.E0251,
				ErrorCode.E0252,
				ErrorCode.E0253,
				ErrorCode.E0254,
				ErrorCode.E0342,
				ErrorCode.E0343,
				ErrorCode.E0344,
				ErrorCode.E0471,
				ErrorCode.E0472,
				ErrorCode.E0473,
				ErrorCode.E0481,
				ErrorCode.E0482,
				ErrorCode.E0483,
				ErrorCode.E0484,
				ErrorCode.E0491,
				ErrorCode.E0903);

		// Sized 1 because exactly one key is stored.
		valueTypesByKey = new HashMap<>(1);
		valueTypesByKey.put(ResponseCode.E3004, valueTypes);
	}

	/**
	 * Holds only E4000, which is also in keyTypes.
	 */
	private static Set<ResponseCode> keyValueTypes = new HashSet<>(1);
	static {
		keyValueTypes.add(ResponseCode.E4000);
	}

	/**
	 * A narrower group of error codes, each drawn from the E3004 set above;
	 * getExceptionalErrorCodes hands it to the base class.
	 */
	private static Set<ErrorCode> itemSet = new HashSet<>(54);
	static {
		BasicOssHttpResponse.addAll(itemSet,
				ErrorCode.E0041,
				ErrorCode.E0042,
				ErrorCode.E0043,
				ErrorCode.E0045,
				ErrorCode.E0081,
				ErrorCode.E0082,
				ErrorCode.E0091,
				ErrorCode.E0092,
				ErrorCode.E0093,
				ErrorCode.E0101,
				ErrorCode.E0102,
				ErrorCode.E0111,
				ErrorCode.E0112,
				ErrorCode.E0113,
				ErrorCode.E0124,
				ErrorCode.E0131,
				ErrorCode.E0132,
				ErrorCode.E0134,
				ErrorCode.E0141,
				ErrorCode.E0142,
				ErrorCode.E0151,
				ErrorCode.E0152,
				ErrorCode.E0161,
				ErrorCode.E0162,
				ErrorCode.E0163,
				ErrorCode.E0164,
				ErrorCode.E0165,
				ErrorCode.E0171,
				ErrorCode.E0172,
				ErrorCode.E0173,
				ErrorCode.E0175,
				ErrorCode.E0181,
				ErrorCode.E0182,
				ErrorCode.E0183,
				ErrorCode.E0211,
				ErrorCode.E0212,
				ErrorCode.E0213,
				ErrorCode.E0221,
				ErrorCode.E0222,
				ErrorCode.E0223,
				ErrorCode.E0231,
				ErrorCode.E0232,
				ErrorCode.E0233,
				ErrorCode.E0234,
				ErrorCode.E0241,
				ErrorCode.E0242,
				ErrorCode.E0243,
				ErrorCode.E0251,
				ErrorCode.E0252,
				ErrorCode.E0253,
				ErrorCode.E0342,
				ErrorCode.E0343,
				ErrorCode.E0491,
				ErrorCode.E0903);
	}

	/**
	 * Specs for the two body fields; FieldValidator in validate checks the response data against
	 * them.
	 */
	protected static List<FieldSpec> items = new ArrayList<FieldSpec>(2);
	static {
		// The name here must match the key getNo050 reads, so renaming one means renaming the
		// other.
		items.add(new FieldSpec("no050", true, false, 11, 11, FieldKinds.FieldKind.TEL_NO_050));
		// Same pairing with getDistingId; the kind argument selects the half-width digit check.
		items.add(new FieldSpec("distingId", true, false, 9, 9, FieldKinds.FieldKind.HANKAKU_NUM));
	}



	/*************
	 * コンストラクタ
	 *
	 */
	public SipResponse(HashMap<String, Object> data)
	{
		super(data);
	}



	/*************
	 * レスポンスコードに対するエラーコードのマップ
	 *
	 * @return
	 */
	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getErrorCodeMap()
	{
		// Returns the shared static map itself, so any change made through it is seen by every
		// SipResponse.
		return SipResponse.valueTypesByKey;
	}



	/*************
	 * 例外的に複数のエラーコードを返すエラーコードの集合を取得する。
	 *
	 * @return Set<ErrorCode>
	 */
	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes()
	{
		// Like the other overrides, hands back the static set itself rather than a copy.
		return SipResponse.itemSet;
	}



	/*************
	 * 例外的に複数のエラーコードを返すレスポンスコードの集合を取得する。
	 *
	 * @return Set<ResponseCode>
	 */
	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes()
	{
		return SipResponse.keyValueTypes;
	}



	/*************
	 * 取得可能なレスポンスコードの集合を取得する。
	 *
	 * @return Set<ResponseCode>
	 */
	@Override
	protected Set<ResponseCode> getValidResponseCodes()
	{
		return SipResponse.keyTypes;
	}



	/*************
	 * リクエストデータのバリデーションを行う。
	 *
	 * @return boolean
	 */
	@Override
	public boolean validate()
	{
		// Short-circuits: when the base checks fail, the field validator is never built.
		if (!super.validate()){
			return false;
		}
		// Checks the same map the base class holds, and only the fields listed in items.
		FieldValidator validator = new FieldValidator(SipResponse.items, getData());
		return validator.validate();
	}



	/*************
	 * 携帯回線接続番号を取得する。
	 *
	 * @return String
	 */
	public String getNo050()
	{
		// Reads the value under the key declared in the first field spec.
		return getFirstValue("no050");
	}



	/*************
	 * 識別IDを取得する。
	 *
	 * @return String
	 */
	public String getDistingId()
	{
		// Reads the value under the key declared in the second field spec.
		return getFirstValue("distingId");
	}
}
