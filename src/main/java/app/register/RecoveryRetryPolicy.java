/*
 * Implements RetryPolicy by handing timing to a RetryBackoff built from the framework config. When
 * no config is set, it falls back to plain clock arithmetic.
 */
package app.register;

import sip.core2.ImsFramework;

/*
 *	リトライ間隔の計算をRetryBackoffに委ねる手順
 */
public class RecoveryRetryPolicy implements RetryPolicy {
	private ImsFramework	config;
	protected RetryBackoff	recovery = null;
	
	public void setConfig(
			ImsFramework	config
			)
	{
		this.config = config;
		// The old backoff is released before it is replaced, and setConfig(null) leaves none, so
		// later calls take the fallback branches.
		if(recovery != null) {
			recovery.release();
		}
		recovery = (this.config==null) ? null : this.createRecovery();
	}
	
	// Reject
	public boolean isRejectCode(
			int				code
			) {
		boolean	isReject = false;
		switch(code) {
		case 404:
		case 413:
		case 480:
		case 486:
		case 500:
		case 503:
		case 600:
		// The listed codes fall through to this line; the default does nothing, so any other code
		// stays false.
		case 603: isReject = true;
		default: break;
		}
		return	isReject;
	}

	public long computeExpiry(long delay){
		if(recovery == null) {
			return System.currentTimeMillis() + delay * 1000;
		} else {
			return recovery.scheduleNext(-1, delay, true);
		}
	}
	
	public void onRegistrationResult(int resultCode, long expiry) {
		if(recovery!=null && resultCode==0) recovery.reset();
	}
	
	/*
	 *	半分時間の計算
	 */
	public long halfInterval(
			long			expire
			) {
		return (expire / 2);
	}
	
	/*
	 *	リトライ実行判定
	 */
	public boolean isRetryAllowed(
			int				code
			) {
		switch(code) {
		case 401:
		case 403:
		case 404:
			return false;
		default:
			return true;
		}
	}
	
	public long remainingTime(
			long		current,
			long		deadline
			) {
		long remain = deadline - current;
		// The remainder is compared with half of the deadline value itself: current 60 and
		// deadline 100 give 40, which is not above 50, so the result is -1.
		if(remain <= this.halfInterval(deadline)) remain = -1;
		return remain;
	}
	
	public long scheduleRetry(
			int				code,
			long			expircacheVal
			) {
		if(recovery == null) {
			// Without a backoff the wait is at least 60 seconds: an expircacheVal of 30 waits 60,
			// and 120 waits 120.
			return System.currentTimeMillis()+Math.max(60, expircacheVal)*1000;
		} else {
			return recovery.scheduleNext(code, expircacheVal, false);
		}
	}
	
	protected RetryBackoff createRecovery() {
		return new RetryBackoff(config);
	}
}
