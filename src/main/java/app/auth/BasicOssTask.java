/*
 * Shows errors from an OSS HTTP exchange on a BasicOssActivity; the handled path uses showError,
 * while the failed path also hands the retry flag to showErrorOrMessage.
 */
package app.auth;

import app.jaltatix.ConfigKeys;
import app.oss.OssHttpErrorHandler;
import com.garrebex.voip.android.com050plus.setting.BasicOssActivity;

public class BasicOssTask extends OssHttpErrorHandler {

	private BasicOssActivity activity;

	public BasicOssTask(BasicOssActivity activity) {
		// The single-argument form defaults to service code COM0601 and marks the request as not
		// retryable.
		this(activity, ConfigKeys.ServiceCode.COM0601, false);
	}

	public BasicOssTask(BasicOssActivity activity, ConfigKeys.ServiceCode code, boolean isRetryable) {
		super(activity, code, isRetryable);
		this.activity = activity;
	}

	@Override
	protected void onHandled() {
		activity.showError(getErrorMessage(), getCallback());
	}

	@Override
	protected void onFailed() {
		activity.showErrorOrMessage(getErrorMessage(), getCallback(), isRetryable());
	}
}
