/*
 * Sends one FormRequest through AsyncTaskRunner and hands the parsed response or an error to a
 * ResponseListener via the activity's runOnUiThread. start stores the request, shows the
 * activity's progress dialog when enabled and submits the task, keeping the Future for
 * cancellation. execute sends the request and posts either the value map or a null result with the
 * stored error. onPostExecute re-enables views and closes the dialog. Delivery then happens either
 * directly or from the dialog's dismiss callback, and deliverResult clears the activity's OSS
 * session in a finally block.
 */
package app.oss;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.garrebex.voip.android.com050plus.setting.BasicOssActivity;

import app.form.FormRequest;
import app.util.AsyncTaskRunner;
import app.util.DialogHelper;
import app.util.Logger;
import app.xml.XmlParseException;
import oss.OssUtil;
import pcall.network.BaseRequest.ErrorLevel;
import pcall.network.OssException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * 非同期タスク
 */
public class RequestTask implements AsyncTaskRunner.AsyncTask {
	/**
	 * Null when the request failed.
	 */
	private Map<String,Object> result;
	/**
	 * Set when execute caught an OssException; deliverResult uses it to choose onError over
	 * onResponse.
	 */
	private OssHttpException error;

	private BasicOssActivity activity;
	private FormRequest params;
	/**
	 * closeProgressDialog also clears this when no dialog is showing, which switches delivery from
	 * the dismiss callback to a direct call.
	 */
	private boolean progressEnabled;
	private List<View> disabledViews; // 非活性化対象Viewリスト
    private ResponseListener listener;
	/**
	 * コンストラクタ
	 * @param activity BasicOssActivity（コールバック先）
	 * @param listener ResponseListener
	 */
	public RequestTask(BasicOssActivity activity, ResponseListener listener){
		this(activity, listener, true);
	}

	/**
	 * コンストラクタ
	 * @param activity BasicOssActivity（コールバック先）
	 * @param listener ResponseListener
	 * @param disabledViews 非活性化対象Viewリスト
	 */
	public RequestTask(BasicOssActivity activity, ResponseListener listener, List<View> disabledViews){
		this(activity, listener, true, disabledViews);
	}

	/**
	 * コンストラクタ
	 * @param activity BasicOssActivity（コールバック先）
	 * @param listener ResponseListener
	 * @param progressEnabled ProgressDialog表示フラグ
	 */
	public RequestTask(BasicOssActivity activity, ResponseListener listener, boolean progressEnabled) {
		this(activity, listener, progressEnabled, null);
	}

	/**
	 * コンストラクタ
	 * @param activity BasicOssActivity（コールバック先）
	 * @param listener ResponseListener
	 * @param progressEnabled ProgressDialog表示フラグ
	 * @param disabledViews 非活性化対象Viewリスト
	 */
	public RequestTask(BasicOssActivity activity, ResponseListener listener, boolean progressEnabled, List<View> disabledViews){
        this.activity = activity;
        this.listener = listener;
        this.progressEnabled = progressEnabled;
    	this.disabledViews = disabledViews;
	}

    /**
     * Delivers the result once the progress dialog is dismissed, so the listener runs after the
     * dialog is gone.
     */
    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Logger.debug("RequestTask", "onDismiss");
            deliverResult();
        }
    }

    /**
     * プログレスダイアログを閉じる。
     */
    private void closeProgressDialog() {
        Logger.debug("RequestTask", "closeProgressDialog: isOpenProgressDialog=[" + this.progressEnabled + "]");
        if (this.progressEnabled) {
            if (getActivity() != null) {
                // If the dialog checked through DialogHelper is not showing, no dismiss callback
                // will come. The flag is therefore cleared so that onPostExecute delivers
                // directly.
                if (!DialogHelper.isDialogShowing(getActivity(), 9)) {
                    this.progressEnabled = false;
                }
                getActivity().dismissProgressDialog();
            } else {
                Logger.warn("RequestTask", "Failed to dismissProgressDialog(). Activity is not running...");
            }
        }
    }

    /**
     * 非活性化対象Viewリストの活性化
     * @param views 対象Viewリスト
     */
	private void enableViews(List<View> views) {
		if (views == null) return;
		for (View view : views) {
			view.setEnabled(true);
		}
	}

	private BasicOssActivity getActivity(){
		return activity;
	}

	private OssHttpException getError() {
		return error;
	}
    private ResponseListener getListener() {
        return listener;
    }

    private Map<String, Object> getResult() {
		return result;
	}

    /**
     * Set by start after submitting; postResult and cancel both read it.
     */
    private Future future;

    private void deliverResult() {
        // Tells the activity the request finished before the listener runs.
        if (activity != null) activity.onReady();
        try {
            try {
                OssHttpException error = getError();
                if (error == null) {
                    getListener().onResponse(getResult());
                } else {
                    Logger.warnWithCause("RequestTask", "Failed to send http request. ", error);
                    getListener().onError(getError());
                }
            } catch (final WindowManager.BadTokenException e) {
                // Activityが既に無効な場合は無視する
                Logger.warnWithCause("RequestTask", "Failed to Callback(onPostSend/onFailed). Activity is not running... Ignore.", e);
            } catch (final Throwable e) {
                // Any other failure inside a listener is wrapped as an APP_ERROR and passed to the
                // activity's own request error handler.
                getActivity().createRequestHandler().handle(new OssHttpException(ErrorLevel.APP_ERROR, e));
                Logger.error("RequestTask", "Exception occurred. ", e);
            }
        } finally {
            // The session is cleared on every outcome, including listener failures.
            getActivity().setOssSession(null);
        }
    }

    protected void onPostExecute(Map<String, Object> result) {
        enableViews(disabledViews);
        this.result = result;
        closeProgressDialog();
        // If this is still true, a dialog is showing and DismissListener will call deliverResult.
        // Delivering here too would call the listener twice.
        if (progressEnabled) {
            Logger.info("RequestTask", "Wait completed to dismiss ProgressDialog.....");
        } else {
            deliverResult();
        }
    }

    private void postResult(final Map<String, Object> result) {
        // Nothing is delivered when the activity is null or destroyed, and the listener is then
        // never called.
        if (activity != null && !activity.isDestroyed())
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // could be cancelled already
                    if(future != null) {
                        // A cancelled Future only logs, so the listener is not called after
                        // cancel.
                        if (future.isCancelled()) {
                            onCancelled();
                        }
                        else {
                            onPostExecute(result);
                        }
                    }
                }
            });
    }

    @Override
    public void execute() {
        try {
            // The value map returned by the sent request becomes the result.
            postResult(((XmlParseException)params.send()).getValues());
        }
        catch (OssException e) {
            error = new OssHttpException(e.getReason(), e.getStatusCode(), e.getMessage(), e.getCause());
            // Tags the error with the interface id matched from the request name.
            error.setIfId(OssUtil.findRegStateByLabel(params.getName()));
            postResult(null);
        }
    }

    public void cancel() {
        // Needs start to have run, since future is set there. The dismiss listener is cleared
        // before the dialog closes so that dismissal does not deliver a result.
        future.cancel(true);
        enableViews(disabledViews);
        ((BasicOssActivity) activity).clearDismissListener();
        closeProgressDialog();
        ((BasicOssActivity) activity).setOssSession(null);
    }

    protected void showProgressDialog2() {
        if (progressEnabled) {
            if (getActivity() != null) {
                getActivity().showProgressDialog(new DismissListener());
            } else {
                Logger.warn("RequestTask", "Failed to showProgressDialog(). Activity is not running...");
            }
        }
    }

    public void start( FormRequest... params) {
        // Only the first request is used; calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        this.params = params[0];
	    showProgressDialog2();
		future = AsyncTaskRunner.submit(this);
	}

    protected void onCancelled() {
        Logger.info("RequestTask", "onCancelled");
    }
}
