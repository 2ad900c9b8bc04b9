/*
 * Message carrying a dialog id and an int state, sent as DIALOG_STATE_UPDATE and rendered for logs
 * with the state's name.
 */
package sip.core2;

/**
 * Propagates state changes of dialogs.
 *
 */
public class DialogMessage extends SipMessage {

	/**
	 * Dialog states
	 *
	 */
	public static final class DialogState {

		public static final int IDLE = 0;
		public static final int RINGING = 1;
		public static final int ALERTING = 2;
		public static final int ESTABLISHED = 3;

		/**
		 * Maps the four codes 0 to 3 to names; any other value falls through to a placeholder
		 * holding the raw number, so 7 gives <UNKNWON(7)>.
		 */
		public static final String stateName(int state) {

			switch(state) {
			case IDLE:
				return "IDLE";

			case RINGING:
				return "RINGING";

			case ALERTING:
				return "ALERTING";
				
			case ESTABLISHED:
				return "ESTABLISHED";

			}
			return "<UNKNWON(" + state + ")>";
		}
	}

	private String dialogId;
	private int state;

	public DialogMessage(String source, String destination,
			String dialogId, int state) {
		super(MessageType.DIALOG_STATE_UPDATE, source, destination);
		this.dialogId = dialogId;
		this.state = state;
	}

	public String getDialogId() {
		return dialogId;
	}

	public int getState() {
		return state;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(",");
		sb.append("id=[").append(getDialogId()).append("],");
		// Appends to the base header, so the log line shows type, source, destination, dialog id
		// and state name.
		sb.append("state=[")
			.append(DialogState.stateName(state)).append("]");

		return sb.toString();
	}
}
