/*
 * Error handler for OSS HTTP requests that shows any stored notice message on the activity.
 * handleRequestFailure first lets handleHttpError deal with the error level. It then treats an
 * unregistered contract state as handled, and otherwise falls through to onFailed. onHandled and
 * onFailed both read the stored notice message, clear it and then display it, and onFailed also
 * passes isRetryable to the display. submitError wraps a bare error level in an exception tagged
 * with an interface ID and passes it to the base handle.
 */
package com.garrebex.voip.android.com050plus.setting;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;

import pcall.network.BaseRequest.ErrorLevel;
import oss.OssUtil;
import app.oss.OssHttpErrorHandler;
import app.oss.OssHttpException;
import app.oss.OssHttpException.IfId;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.Logger;

/**
 * OSS通信エラーのHandlerクラス
 */
public class TimingErrorHandler extends OssHttpErrorHandler {

	private static final String TAG = "TimingAErrorHandler";
	private BasicOssActivity activity;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	protected TimingErrorHandler(BasicOssActivity context) {
		// Defaults to screen code COM0601 and no retry.
		this(context, ServiceCode.COM0601, false);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param saveErrorCode 保存対象とする画面コード
	 */
	protected TimingErrorHandler(BasicOssActivity context, ServiceCode saveErrorCode, boolean isRetryable) {
		super(context, saveErrorCode, isRetryable);
		activity = context;
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandled() {

		String error = OssUtil.getNoticeMessage(activity);

		// Nothing is shown when no notice message is stored.
		if (error != null && error.length() != 0) {

			// Cleared before showing, so a later handling pass does not show the same message
			// again.
			OssUtil.setNoticeMessage(activity, "");
			activity.showError(error, getCallback());

		}
	}

	/**
	 * handleRequestFailure
	 * OSS契約状態参照異常のハンドリング
	 */
	@Override
	public boolean handleRequestFailure(OssHttpException e, ServiceCode code, boolean isRetryable) {

		ErrorLevel httpError = e.getReason();
		Logger.info(TAG, "doHttpRequestFailed. HttpError=[" + httpError + "]");

		// 通信エラー完了
		if (handleHttpError(httpError, e.getStatusCode(), code)) {
			return true;
		}

		// Reached only when handleHttpError returned false, that is for APP_ERROR or when the base
		// handler did not complete the error.
		if (OssUtil.getContractState(getContext()) == ContractState.NONE) {
			// 契約状態＝未登録の場合
			onHandled();
			return true;
		}

		onFailed();
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onFailed() {

		String error = OssUtil.getNoticeMessage(activity);

		if (error != null && error.length() != 0) {
			OssUtil.setNoticeMessage(activity, "");
			activity.showErrorOrMessage(error, getCallback(), isRetryable());
		}

	}

	/** {@inheritDoc} */
	@Override
	public boolean handleHttpError(ErrorLevel httpError, int code, ServiceCode saveErrorCode) {

		switch (httpError) {
		case ERROR_RESP:
			onHandled();
			return true; // 処理済

		case APP_ERROR:
			// Shows the generic app error but reports the error as unhandled, so
			// handleRequestFailure goes on to the contract-state check.
			activity.showErrorResource(R.string.oss_app_err_other_9800, saveErrorCode);
			return false; // 未処理
		default:
			return super.handleHttpError(httpError, code, saveErrorCode);
		}
	}

	/**
	 *
	 * submitError
	 * OSS通信エラーの場合
	 */
	public boolean submitError(ErrorLevel level) {

		OssHttpException e = new OssHttpException(level);
		// Tags the synthetic exception with interface ID ID_3_25 before the base handler processes
		// it.
		e.setIfId(IfId.ID_3_25);

		return super.handle(e);
	}
}
