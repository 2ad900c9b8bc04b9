/*
 * Keeps phone-service settings through LogManager's getSettings: an enabled flag and first and
 * last seen times, all under ImsConstants.LABEL. It gives IpphoneService to the base class as the
 * service class. It also extends log-state saving so the Logger level follows the chosen state.
 */
package app.phone;

import android.content.Context;

import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.altaria.android.ims.call.ComApplication;

import app.logging.LogManager;
import app.util.LogLevels;
import app.util.Logger;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

/**
 * 
 * 電話サービス設定クラス.<br>
 * サービス有効状態・時刻・ログレベルなどの設定を持つ.
 *
 */
public class PhoneServiceConfig extends LogManager {
	
	
	// コンテキスト
	private Context context;

	
	/**
	 * 電話サービス設定クラスコンストラクタ.<br>
	 * 使用するコンテキストを設定.
	 * 
	 * @param context  アプリケーションコンテキスト
	 */
	public PhoneServiceConfig(Context context) {
		super(context);
		// Kept for the app-mode lookup in saveLogState.
		this.context = context;
	}
	
	/**
	 * 最初の時刻を取得.
	 * 
	 * @return 最初の時刻（ミリ秒）
	 */
	public long getFirstSeenTime() {
		return getSettings().getLong(ImsConstants.LABEL, PrefKeys.FIRST_SEEN_TIME);
	}
	
	/**
	 * 最後の時刻を取得
	 * 
	 * @return 最後の時刻（ミリ秒）
	 */
	public long getLastSeenTime() {
		return getSettings().getLong(ImsConstants.LABEL, PrefKeys.LAST_SEEN_TIME);
	}
	
	/**
	 * サービスが有効かどうかを取得
	 * 
	 * @return 有効ならtrue、無効ならfalse
	 */
	public boolean isEnabled() {
		return getSettings().getBoolean(ImsConstants.LABEL, PrefKeys.SERVICE_ENABLED);
	}
	
	/**
	 * サービス有効/無効状態を設定
	 * 
	 * @param enabled  有効状態（有効ならtrue、無効ならfalse）
	 */
	public void setEnabled(boolean enabled) {
		getSettings().setBoolean(ImsConstants.LABEL, PrefKeys.SERVICE_ENABLED, enabled);
	}
	
	/**
	 * 最初の時刻を設定
	 * 
	 * @param firstSeenTime  時刻（ミリ秒）
	 */
	public void setFirstSeenTime(long firstSeenTime) {
		getSettings().setLong(ImsConstants.LABEL, PrefKeys.FIRST_SEEN_TIME, firstSeenTime);
	}
	
	/**
	 * 使用するサービスクラスを取得
	 * 
	 * @return IpphoneServiceクラス
	 */
	@Override
	protected Class<?> getServiceClass() {
		return IpphoneService.class;
	}

	
	/**
	 * ログ状態と対応するログレベルを設定.
	 * 
	 * @param enabled  ログ有効状態（有効ならtrue、無効ならfalse）
	 */
	@Override
	public void saveLogState(boolean enabled) {
		// The base behaviour runs first. When logging is enabled, the level string stored under
		// "beagle" and the given number is read back; when it is disabled, the app mode name is
		// used instead.
		super.saveLogState(enabled);
		String level;
		if (enabled) {
			level = getSettings().getString("beagle",
					1114113);
		} else {
			level = ComApplication.getAppModeName(context);
		}
		// The chosen string is applied to Logger and then written back under the same keys, so
		// disabling overwrites the stored level with the mode name.
		Logger.setLevel(LogLevels.parseLogLevel(level));
		getSettings().setString("beagle",
				1114113, level);
	}
}
