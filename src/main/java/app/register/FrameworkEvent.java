/*
 * Carries a framework notification as an integer kind plus optional detail text, with each event's
 * source fixed to the string "framework.core". kindName turns the kind into a readable label.
 */
package app.register;

import java.util.EventObject;

/**
 * フレームワークイベントクラス
 */
public class FrameworkEvent extends EventObject {

	/* event types */
	public static final class EventKind {
		public static final int	RECOVER_BLOCKED			= 1;
		public static final int REGISTRATION_STATE_CHANGE	= 0x02;
		public static final int SIPOUTBOUND_EVENT       	= 0x03;
		
		public static final String kindName(int kind) {
			switch(kind) {
			case RECOVER_BLOCKED:			return "RECOVER_BLOCKED";
			case REGISTRATION_STATE_CHANGE:	return "REGISTRATION_STATE_CHANGE";
			case SIPOUTBOUND_EVENT:			return "SIPOUTBOUND_EVENT";
			}
			// Unlisted kinds keep their number in the label, e.g. 7 gives "<UNKNOWN(7)>".
			return "<UNKNOWN(" + kind + ")>";
		}
	}
	
	// event content
	private int	code;
	private String	detail;
	
	/**
	 * コンストラクタ
	 * 
	 * @param	kind	- イベント種別
	 * @param	detail	- 付加情報（引数がなければnull指定可）
	 */
	public FrameworkEvent(int kind, String detail) {
		super("framework.core");
		this.code = kind;
		this.detail = detail;
	}
	
	/**
	 * 付加情報を返す
	 */
	public String getDetail() {
		return this.detail;
	}
	
	/**
	 * イベント種別を返す
	 */
	public int getCode() {
		return this.code;
	}
	
	/**
	 * イベント情報の文字列表現
	 */
	public String toString() {
		// Only the kind is shown; the detail text is left out.
		return EventKind.kindName(this.code);
	}
}
