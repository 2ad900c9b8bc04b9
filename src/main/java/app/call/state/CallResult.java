/*
 * Records the cause code and reason text set when a call ends, and turns them, together with the
 * call record's type and duration, into a result code.
 */
package app.call.state;

import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import app.util.Logger;

public class CallResult {
	private int cause;
	private String reason;
	private int lastCause;

	public int getCause() {
		return cause;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Type 2 and the default branch return 1 for any positive duration, type 3 ignores duration,
	 * and every case that breaks out ends at 4. Cause 487 gives 3 for type 2 but 2 otherwise. For
	 * type 2 with zero duration, cause 400 gives 5 unless lastCause is also 400, which yields 4.
	 */
	public int resolveResult(CallLogRecord callRecord) {
		Logger.info("CallActivity#CallResult", "Result:reason = " + reason);
		switch (callRecord.getType()) {
		case 2:
			if (callRecord.getDuration() > 0L) {
				return 1;
			}
			if (cause == 487) {
				Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
				return 3;
			}
			if (cause == lastCause) {
				break;
			}
			if (cause == 486 || cause == 600) {
				break;
			}
			if (cause == 400 || cause == 500) {
				Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
				return 5;
			}
			break;
		case 3:
			if (cause == 487) {
				Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
				return 2;
			}
			if (cause == 480) {
				Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
				return 6;
			}
			break;
		default:
			if (callRecord.getDuration() > 0L) {
				return 1;
			}
			if (cause == 487) {
				Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
				return 2;
			}
			if (cause == 480) {
				Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
				return 6;
			}
		}

		Logger.info("CallActivity#CallResult", "Result:cause = " + cause);
		return 4;
	}

	public void setCause(int cause) {
		this.cause = cause;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	void setLastCause(int lastCause) {
		this.lastCause = lastCause;
	}
}
