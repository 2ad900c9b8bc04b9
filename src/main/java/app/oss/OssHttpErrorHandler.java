/*
 * Turns a failed OSS HTTP request into a localized error message and a callback. handle passes the
 * exception to handleRequestFailure, which first asks handleHttpError to classify the request's
 * ErrorLevel. Only the NO_RESP, PROTOCOL_ERROR and IO_ERROR levels fall through to inspecting the
 * root cause exception. Outcomes that end in onHandled return true, while network I/O failures end
 * in onFailed or onTimeout and return the retry flag instead. Every path stores a message in
 * errorMessage before its callback runs, so subclasses can read it through getErrorMessage inside
 * onHandled, onFailed or onTimeout.
 */
package app.oss;

import android.content.Context;

import com.garrebex.voip.android.com050plus.R;

import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.Logger;
import pcall.network.BaseRequest.ErrorLevel;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * OSS の Http通信エラーハンドリングクラス
 */
public abstract class OssHttpErrorHandler {
    /**
     * Used to resolve every string resource, so it must be non-null whenever a message is built.
     */
    private Context context;
    /**
     * Default callback that handle passes on to handleRequestFailure.
     */
    private ServiceCode callback;
    /**
     * Also the value returned by every network I/O failure path in handleRequestFailure.
     */
    private boolean retryable;

    /**
     * Holds only the most recent message; each handling pass overwrites it.
     */
    private String errorMessage;

    protected OssHttpErrorHandler(Context context, ServiceCode callback, boolean retryable)
    {
        this.context = context;
        this.callback = callback;
        this.retryable = retryable;
    }

    /**
     * リソースから文字列を取得し、エラーメッセージに設定
     * @param id 文字列リソースID
     */
    private void setErrorFromResource(int id) {
        setErrorMessage(context.getString(id));
    }

    /**
     * エラーメッセージを設定
     * @param message エラーメッセージ
     */
    private void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    /**
     * エラーハンドリング後処理
     */
    protected abstract void onHandled();

    /**
     * エラーレスポンスハンドリング
     * @param statusCode HTTPステータスコード
     * @param callback コールバック
     * @return 常に true
     */
    protected boolean handleErrorResponse(int statusCode, ServiceCode callback) {
        String format;
        // The status range picks the format. 400–499 uses the 4xx text and 500–599 the 5xx text.
        // Anything else, such as 302 or 600, uses the generic one. For example, 404 yields the 4xx
        // format with 404 substituted by String.format.
        if (HttpStatus.SC_BAD_REQUEST <= statusCode && statusCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            format = context.getString(R.string.oss_app_err_sc_4xx);
        } else if (HttpStatus.SC_INTERNAL_SERVER_ERROR <= statusCode && statusCode < 600) {
            format = context.getString(R.string.oss_app_err_sc_5xx);
        } else {
            format = context.getString(R.string.oss_app_err_sc_other);
        }
        setErrorMessage(String.format(format, statusCode));
        // Always reported as handled, so a request the server answered is not retried.
        onHandled();
        return true;
    }

    /**
     * OssHttpExceptionのハンドリング
     * @param e OssHttpException
     * @return ハンドリング結果
     */
    public boolean handle(OssHttpException e) {
        // Uses the callback and retry flag given to the constructor.
        return handleRequestFailure(e, getCallback(), isRetryable());
    }

    /**
     * Http通信エラーハンドリング
     * @param e OssHttpException
     * @param callback 処理名
     * @param retryable リトライ可能フラグ
     * @return ハンドリング済みなら true、通信例外時はリトライ可能フラグ
     */
    protected boolean handleRequestFailure(OssHttpException e, ServiceCode callback, boolean retryable) {
        final ErrorLevel httpError = e.getReason();
        Logger.info("BasicOssHttpErrorHandler", "doHttpRequestFailed. HttpError=[" + httpError + "]");
        // Http通信エラーレベルチェック
        if (handleHttpError(httpError, e.getStatusCode(), callback)) {
            return true;
        }
        // 根本原因例外チェック
        Throwable cause = e.getCause();
        if (cause != null) {
            if (cause instanceof SSLException) {
                // SSLエラー
                int id =
                        (cause instanceof SSLHandshakeException || // 鍵交換・ClientHello/ServerHelloエラー
                                cause instanceof SSLKeyException || // 鍵交換エラー
                                cause instanceof SSLPeerUnverifiedException || // 証明書パス検証・ホスト名検証エラー
                                cause instanceof SSLProtocolException) ?    // 通信プロトコルエラー
                                R.string.oss_app_err_tls_9850 :
                                R.string.oss_app_err_tls_9850;
                setErrorFromResource(id);
            } else if (cause instanceof HttpException) {
                // 受信データエラー
                setErrorFromResource(R.string.oss_app_err_bad_data_9824);
            } else if (cause instanceof ConnectTimeoutException) {
                // 接続タイムアウト
                e.setReason(ErrorLevel.NO_RESP);
                // ConnectTimeoutException is itself an IOException, so it must be tested before
                // the general IOException branch. The reason is rewritten to NO_RESP so that later
                // readers of the exception see a timeout.
                setErrorFromResource(R.string.oss_app_err_trans_to_9811);
                onTimeout();
                // Timeouts skip onHandled and return the retry flag, leaving the retry decision to
                // the caller.
                return this.retryable;
            } else if (cause instanceof IOException) {
                // SocketException covers subclasses such as ConnectException and
                // NoRouteToHostException, so refused or unroutable connections land here.
                // SocketTimeoutException is not a SocketException and gets its own branch.
                if (cause instanceof SocketException) {
                    // 接続失敗
                    setErrorFromResource(R.string.oss_app_err_conn_9814);
                    onFailed();
                } else if (cause instanceof SocketTimeoutException) {
                    // 読み込みタイムアウト
                    e.setReason(ErrorLevel.NO_RESP);
                    // Read timeouts are treated like connect timeouts: the reason becomes NO_RESP,
                    // the timeout message is set and onTimeout runs.
                    setErrorFromResource(R.string.oss_app_err_trans_to_9811);
                    onTimeout();
                } else if (cause instanceof UnknownHostException) {
                    // DNS名前解決失敗
                    setErrorFromResource(R.string.oss_app_err_dns_resolve_9813);
                    onFailed();
                } else if (cause instanceof ConnectionClosedException) {
                    // 送受信エラー
                    setErrorFromResource(R.string.oss_app_err_conn_9815);
                    onFailed();
                } else if (cause instanceof NoHttpResponseException) {
                    // 応答なし
                    e.setReason(ErrorLevel.NO_RESP);
                    setErrorFromResource(R.string.oss_app_err_trans_to_9811);
                    onTimeout();
                } else {
                    // 送受信エラー
                    setErrorFromResource(R.string.oss_app_err_conn_9815);
                    // Any other IOException is reported as a send/receive failure.
                    onFailed();
                }
                // Every IOException cause returns here without calling onHandled.
                return this.retryable;
            } else {
                // IOException以外の例外
                setErrorFromResource(R.string.oss_app_err_other_9800);
            }
        } else {
            // 原因例外なし
            setErrorFromResource(R.string.oss_app_err_other_9800);
        }
        // Reached for SSL, HttpException, non-IO and missing causes, all of which are final and
        // report handled.
        onHandled();
        return true;
    }

    /**
     * タイムアウトハンドリング
     * <pre>onFailed()と同処理。</pre>
     */
    protected void onTimeout() {
        // Subclasses can override this to treat timeouts differently; by default a timeout takes
        // the same route as any other failure.
        onFailed();
    }

    /**
     * Http通信エラー時の処理
     */
    protected abstract void onFailed();

    /**
     * HTTP通信エラーハンドリング
     * @param httpError ErrorLevel
     * @param statusCode Httpレスポンスステータスコード
     * @param callback 処理名
     * @return ハンドリング済みなら true
     */
    public boolean handleHttpError(ErrorLevel httpError, int statusCode, ServiceCode callback) {
        // Returning false hands control back to handleRequestFailure for cause-based handling.
        // Returning true means a message was set and onHandled ran.
        switch (httpError) {
            case NO_RESP:
                return false;
            case NO_COOKIE:
                // クッキーなしエラー
                setErrorFromResource(R.string.oss_app_err_cookie_9841);
                onHandled();
                return true;
            case PROTOCOL_ERROR:
                return false;
            case IO_ERROR:
                return false;
            case NO_HEADER:
            case NO_BODY:
            case CRITICAL_ERROR:
                // 受信データエラー
                setErrorFromResource(R.string.oss_app_err_bad_data_9824);
                onHandled();
                return true;
            // A server answered with an error status, so the message comes from the status range.
            case ERROR_RESP:
                // HTTPエラーレスポンス
                return handleErrorResponse(statusCode, callback);
            // Any other ErrorLevel is reported as a generic error.
            default:
                setErrorFromResource(R.string.oss_app_err_other_9800);
                onHandled();
                return true;
        }
    }

    /**
     * context取得
     * @return android.content.Context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Read by subclasses in their callbacks; it is null until the first handling pass sets it.
     */
    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * callback（ServiceCode）取得
     * @return ServiceCode
     */
    protected ServiceCode getCallback() {
        return callback;
    }

    /**
     * リトライ可能判定
     * @return リトライ可なら true
     */
    protected boolean isRetryable() {
        return retryable;
    }

}
