/*
 * Implements RetryPolicy by forwarding registration results and retry requests to the
 * RetryTimerManager returned by BasicIpphoneService.getRetryTimer(), then reading its deadline
 * back. setConfig has to be called before isRetryAllowed, which reads the UICC type from the
 * config.
 */
package app.register;

import app.notification.RetryTimerManager;
import com.altaria.android.ims.core.service.BasicIpphoneService;

import sip.core2.ErrorInfo;
import sip.core2.ImsFramework;
import sip.core2.ProfileRegistry;

/*
 *	サービス毎のリトライ手順
 */
public class ServiceRetryPolicy implements RetryPolicy {
	private ImsFramework	config;
	
	public void setConfig(
			ImsFramework	config
			)
	{
		this.config = config;
	}
	
	// UICCタイプ取得
	private int readUiccType() {
		return config.getIntFor("framework", CoreConfig.I_UICC_TYPE);
	}

	private void sendRetryEvent(int code) {
		// コード-3のときだけエラー情報を付けて通知する
		ErrorInfo errInfo = null;
		if (-3 == code) {
			errInfo = new ErrorInfo("framework.core", -2);
		}
		BasicIpphoneService.getRetryTimer().updateTimerXMode(errInfo);
	}
	
	public boolean isRejectCode(
			int				code
			) {
		// Every code counts as a reject here, unlike RecoveryRetryPolicy's fixed list.
		boolean	isReject = true;
		return	isReject;
	}

	public long computeExpiry(long expires){
		RetryTimerManager timer = BasicIpphoneService.getRetryTimer();
		timer.onRetryResponse(1, expires);
		return timer.getRetryDeadline();
	}

	@Override
	public void onRegistrationResult(int code, long time) {
		RetryTimerManager timer = BasicIpphoneService.getRetryTimer();
		timer.onRetryResponse(code, time);
	}
	
	/*
	 *	半分時間の計算
	 */
	public final long halfInterval(
			long			expires
			) {
		return (expires / 2);
	}
	
	/*
	 *	リトライ実行判定
	 */
	public boolean isRetryAllowed(
			int				code
			) {
		boolean ret = true;
		int uiccType = this.readUiccType();
		// When ProfileRegistry classifies the type this way and its index is above 2, only 401
		// stops retries; every other case stops on 401 or 404.
		if(ProfileRegistry.isNcomFmc(uiccType)) {
			if (ProfileRegistry.getIndex(uiccType) > 2) {
				if(401 == code) {
					ret = false;
				}
			} else if (401 == code
					|| 404 == code) {
				ret = false;
			}
		} else if (401 == code
				|| 404 == code) {
			ret = false;
		}
		
		return ret;
	}
	
	public final long remainingTime(
			long		elapsed,
			long		deadline
			) {
		long remaining = deadline - elapsed;
		if(remaining <= this.halfInterval(deadline)) remaining = -1;
		return remaining;
	}
	
	// リトライタイマ開始
	public long scheduleRetry(int code, long delay) {
		// The retry event is sent before the timer gets response kind 2, and the timer's own
		// deadline is returned.
		this.sendRetryEvent(code);
		RetryTimerManager timer = BasicIpphoneService.getRetryTimer();
		timer.onRetryResponse(2, -1L);
		return timer.getRetryDeadline();
	}
}
