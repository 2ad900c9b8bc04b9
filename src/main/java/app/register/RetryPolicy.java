/*
 * Declares the operations a retry rule set provides: reject and retry checks on response codes,
 * plus deadline and half-interval calculations. RecoveryRetryPolicy and ServiceRetryPolicy
 * implement it.
 */
package app.register;

import sip.core2.ImsFramework;

/*
 *	リトライ手順を規定するインターフェース
 */
public interface RetryPolicy {

	void setConfig(
			ImsFramework	config
			);

	boolean isRejectCode(
			int				code
			);

	long computeExpiry(
			long				expires
			);
	void onRegistrationResult(
			int				code,
			long			time
			);
	long halfInterval(
			long			deadline
			);
	boolean isRetryAllowed(
			int				code
			);
	long remainingTime(
			long			elapsed,
			long			deadline
			);
	long scheduleRetry(
			int				code,
			long			delay
			);
}
