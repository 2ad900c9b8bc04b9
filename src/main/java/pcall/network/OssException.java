package pcall.network;

import pcall.network.BaseRequest.ErrorLevel;

/**
 * 通信処理の例外。失敗の種別(ErrorLevel)と、あればHTTPステータスコードを持つ。
 * Unchecked, so request hooks can throw it without declaring it. A status code of -1 means none.
 */
public class OssException extends RuntimeException {
    private ErrorLevel reason;
    private int statusCode = -1;

    public OssException(ErrorLevel reason) {
        this.reason = reason;
    }

    public OssException(ErrorLevel reason, String msg) {
        super(msg);
        this.reason = reason;
    }

    public OssException(ErrorLevel reason, int statusCode) {
        this(reason, statusCode, null, null);
    }

    public OssException(ErrorLevel reason, Throwable cause) {
        super(cause);
        this.reason = reason;
    }

    public OssException(ErrorLevel reason, String msg, Throwable cause) {
        super(msg, cause);
        this.reason = reason;
    }

    public OssException(ErrorLevel reason, int statusCode, String msg, Throwable cause) {
        super(msg, cause);
        this.reason = reason;
        this.statusCode = statusCode;
    }

    public ErrorLevel getReason() {
        return reason;
    }

    public void setReason(ErrorLevel reason) {
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
