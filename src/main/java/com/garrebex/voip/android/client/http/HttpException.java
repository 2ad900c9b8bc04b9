package com.garrebex.voip.android.client.http;

import pcall.network.BaseRequest.ErrorLevel;

/**
 * A request to the push server failed; the reason says how (no response, error response, I/O
 * error...), as for the account server's requests.
 */
public class HttpException extends Exception {

    private final ErrorLevel reason;

    public HttpException(ErrorLevel reason, String message) {
        super(message);
        this.reason = reason;
    }

    public HttpException(ErrorLevel reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public ErrorLevel getReason() {
        return reason;
    }
}
