/*
 * Base for numeric-element authentication responses. It reads the numElemAuthState and contactNm
 * entries of the parsed response map, maps the state to an ON/OFF enum, and extends the common
 * validation with field checks. Which fields are checked depends on the auth level a subclass
 * reports and on whether the response code is N0000 or W0000. The two spec lists are static and
 * shared by all subclasses.
 */
package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.Logger;
import oss.FieldKinds.FieldKind;
import oss.FieldSpec;
import oss.FieldValidator;

/**
 * 数字要素認証レスポンス基底クラス
 */
public abstract class NumElemAuthResponse extends BasicOssHttpResponse {

	private static String TAG = "NumElemResponse";
	
	protected static List<FieldSpec> numElemParamSpecs;

	// 数字要素ステータスのみを検証するリスト
	protected static List<FieldSpec> contactParamSpecs;

	static {
		numElemParamSpecs = new ArrayList<FieldSpec>();
		// The state must be one half-width digit, and only "0" or "1" is accepted.
		numElemParamSpecs.add(new FieldSpec("numElemAuthState",
										true, false,
										1, 1, FieldKind.HANKAKU_NUM,
										new String[] {
								     "0",
								     "1"
								 							 }));
		// The contact number is checked as TEL_NO2 with the length bounds 10 and 11.
		numElemParamSpecs.add(new FieldSpec("contactNm",
										 true, false,
										10,
										11, 
										FieldKind.TEL_NO2));

		contactParamSpecs = new ArrayList<FieldSpec>();
		// Reuses the state spec added first, so the state entry must stay at index 0 of
		// numElemParamSpecs.
		contactParamSpecs.add(numElemParamSpecs.get(0));
	};
    
	public NumElemAuthResponse(HashMap<String, Object> data) {
		super(data);
	}

	/**
	 * 数字要素の有効／無効ステータスへの変換
	 * @param state 変換を行いたい値
	 * @return 数字要素有効／無効ステータス
	 */
	private NumElemAuthState toNumElemState(Integer state) {
		// Null and any value other than ON's 1 fall back to OFF; for example 1 gives ON, while 0,
		// 5 and null give OFF.
		return state != null ? NumElemAuthState.ON.getValue() == state.intValue() ? NumElemAuthState.ON
				: NumElemAuthState.OFF : NumElemAuthState.OFF;
	}

	/**
	 * 数字要素の有効／無効ステータスを取得する
	 * @return 数字要素の有効／無効ステータス
	 */
	public NumElemAuthState getNumElemAuthState() {
		return toNumElemState(getInteger("numElemAuthState"));
	}

	/**
	 * 数字要素が有効かどうかの判定を行う
	 * @return true：数字要素が有効 false：数字要素が無効
	 */
	public boolean isNumElemAuthOn() {
		return NumElemAuthState.ON.equals(getNumElemAuthState());
	}
	
	/**
	 * 数字要素ステータスを設定する
	 * @param numElemState 数字要素ステータス
	 */
	public void setNumElemAuthState(NumElemAuthState numElemState) {
		// A null argument throws NullPointerException when getValue is called on it.
		setInteger("numElemAuthState", numElemState.getValue());
	}

	public abstract int getAuthLevel();

	@Override
	public boolean validate() {
		FieldValidator fv = null;
		// 共通Validationを行い、その結果を判定する
		if (!super.validate()) {
			return false;
		}
		// 認証レベルを取得
		int authLevel = getAuthLevel();
		// A level of 0 or below skips every element check and passes.
		if (authLevel > 0) {
			ResponseCode code = getResponseCode();
			// レスポンスコードが正常もしくは警告の場合、数字要素認証を確認する
			if (ResponseCode.N0000 == code || ResponseCode.W0000 == code) {
				// The numElemAuthInfo element is mandatory for a normal or warning response;
				// without it, validation logs and fails.
				if (hasNumElemAuthInfo()) {
					// Level 1 checks only the state field, whatever the state's value.
					if (1 == authLevel) {
						// 認証レベル1の場合
						fv = new FieldValidator(contactParamSpecs, getData());				
					} else if (2 == authLevel) {
						// 認証レベル2の場合、数字要素のステータスが有効ならば、数字要素ステータスと電話帳情報をチェックする。無効ならば数字要素ステータスのみをチェックする。
						fv = isNumElemAuthOn() ? new FieldValidator(numElemParamSpecs, getData()) : new FieldValidator(contactParamSpecs, getData());
					}
				} else {
				  Logger.log(TAG, "Not found [numElemAuthInfo] element(required). NG.");
				  return false;
				}
				// A level other than 1 or 2, for example 3, leaves fv null, and the response
				// passes.
				return fv == null || fv.isValid();
			}
		}
		return true;
	}

	/**
	 * 数字要素情報が設定されているかを確認する
	 * 
	 * @return true：数字要素情報が設定されている false：数字要素情報が設定されていない
	 */
	public boolean hasNumElemAuthInfo() {
		// Only presence is tested; the element's content is not examined here.
		return null != getFirstValue("numElemAuthInfo");
	}

	/**
	 * コンタクト名を取得する処理
	 * 
	 * @return コンタクト名
	 */
	public String getContactNm() {
		// An absent contactNm yields "" rather than null, so callers need no null check.
		String contactNm = getLastValue("contactNm");
		return contactNm != null ? contactNm : "";
	}
	
	/**
	 * 数字要素選択肢ステータス
	 */
	public enum NumElemAuthState {
		/**
		 * OFF：数字要素非表示
		 */
		OFF(0),

		/**
		 * ON：数字要素表示
		 */
		ON(1);

		private int value;

		NumElemAuthState(int value) {
			this.value = value;
		}

		/**
		 * 数字を取得する
		 * 
		 * @return 数字
		 */
		public int getValue() {
			return this.value;
		}
	}
	
}
