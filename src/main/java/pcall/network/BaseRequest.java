package pcall.network;

import android.content.Context;

import app.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * HTTPリクエストの基底クラス。
 * <pre>
 * ・サブクラスが createRequest と URI の各部分(スキーム、ホスト、パス、クエリ)を与える。
 * ・send で送信し、応答を検査(checkResponse)してから本文を解析(parseResponse)する。
 * ・失敗は OssException(ErrorLevel) で通知する。
 * </pre>
 */
public abstract class BaseRequest {

    /**
     * 通信結果の種別。codeはプロセス間で受け渡す値。
     */
    public enum ErrorLevel {
        OK(0),
        ERROR_RESP(1),
        NO_RESP(2),
        NO_HEADER(3),
        NO_COOKIE(4),
        NO_BODY(5),
        PROTOCOL_ERROR(6),
        IO_ERROR(7),
        APP_ERROR(8),
        CRITICAL_ERROR(9),
        INVALID_ARGUMENT(10);

        private int code;

        ErrorLevel(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static final String TAG = "BaseRequest";

    private Context context;
    private HttpClient httpClient;
    private String cookiePolicy;
    private HashMap<String, String> params;

    private HttpRequestBase currentRequest;
    private Calendar startTime;
    private Calendar endTime;
    private Result result;

    /**
     * @param cookiePolicy Apache cookie policy name for the request, e.g. "compatibility"
     */
    protected BaseRequest(Context context, HttpClient httpClient, String cookiePolicy, HashMap<String, String> params) {
        this.context = context;
        this.httpClient = httpClient;
        this.cookiePolicy = cookiePolicy;
        this.params = params;
    }

    protected Context getContext() {
        return context;
    }

    protected HttpClient getHttpClient() {
        return httpClient;
    }

    protected void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /** Time the last request was handed to the client. */
    public Calendar getStartTime() {
        return startTime;
    }

    /** Time the last response (or failure) came back. */
    public Calendar getEndTime() {
        return endTime;
    }

    //-----------------------------------
    // Request parts (overridden by subclasses)
    //-----------------------------------
    protected abstract HttpRequestBase createRequest();

    protected boolean isSecure() {
        return false;
    }

    protected String getScheme() {
        return isSecure() ? "https" : "http";
    }

    /** Host, optionally with ":port". */
    protected String getHost() {
        return null;
    }

    protected String getPath() {
        return null;
    }

    protected String getQueryString() {
        return null;
    }

    /**
     * scheme://host/path?query. A URI that does not parse is a PROTOCOL_ERROR.
     */
    protected URI getUri() {
        StringBuilder sb = new StringBuilder();
        sb.append(getScheme()).append("://").append(getHost());
        String path = getPath();
        if (path != null) {
            if (!path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(path);
        }
        String query = getQueryString();
        if (query != null && query.length() != 0) {
            sb.append('?').append(query);
        }
        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new OssException(ErrorLevel.PROTOCOL_ERROR, "Failed to parse URI(" + sb + ")", e);
        }
    }

    /** One extra header line, "Name: value", or null for none. */
    protected String getExtraHeader() {
        return null;
    }

    protected void setHeaders(HttpRequestBase request) {
        String extra = getExtraHeader();
        if (extra != null) {
            int colon = extra.indexOf(':');
            if (colon > 0) {
                request.addHeader(extra.substring(0, colon).trim(), extra.substring(colon + 1).trim());
            }
        }
    }

    protected void configureRequest(HttpRequestBase request) {
    }

    protected void setBody(HttpRequestBase request) {
    }

    /** Connect and read timeout in seconds; null leaves the client's own. */
    protected Integer getTimeout() {
        return getPushServerSetting();
    }

    protected Integer getPushServerSetting() {
        return null;
    }

    /** Extra attempts after an I/O failure; null means none. */
    protected Integer getRetryCount() {
        return getRetryLimit();
    }

    protected Integer getRetryLimit() {
        return null;
    }

    /** Whether the response must come with a well-formed session cookie (see checkResponse). */
    protected boolean isAuthRequired() {
        return false;
    }

    //-----------------------------------
    // Sending
    //-----------------------------------
    protected HttpRequestBase buildRequest() {
        HttpRequestBase request = createRequest();
        setHeaders(request);
        configureRequest(request);
        setBody(request);
        if (cookiePolicy != null) {
            HttpClientParams.setCookiePolicy(request.getParams(), cookiePolicy);
        }
        Integer timeout = getTimeout();
        if (timeout != null && timeout.intValue() > 0) {
            HttpConnectionParams.setConnectionTimeout(request.getParams(), timeout.intValue() * 1000);
            HttpConnectionParams.setSoTimeout(request.getParams(), timeout.intValue() * 1000);
        }
        return request;
    }

    protected HttpRequestBase prepareRequest() {
        return buildRequest();
    }

    /**
     * Starts a new session: cookies kept by the client are dropped.
     */
    protected void prepare() {
        if (httpClient instanceof AbstractHttpClient) {
            ((AbstractHttpClient) httpClient).getCookieStore().clear();
        }
    }

    /**
     * Sends the request. An I/O failure is retried getRetryCount() times and then thrown as
     * IO_ERROR with the cause kept, so that the error handler can tell timeouts from refusals.
     */
    protected HttpResponse sendRequest(HttpRequestBase request) {
        if (httpClient == null) {
            throw new OssException(ErrorLevel.APP_ERROR, "No http client.");
        }
        currentRequest = request;
        Integer retry = getRetryCount();
        int attempts = (retry != null && retry.intValue() > 0) ? retry.intValue() + 1 : 1;
        IOException last = null;
        for (int i = 0; i < attempts; i++) {
            startTime = Calendar.getInstance();
            try {
                Logger.debug(TAG, "send: " + request.getRequestLine());
                HttpResponse response = httpClient.execute(request);
                endTime = Calendar.getInstance();
                return response;
            } catch (IOException e) {
                endTime = Calendar.getInstance();
                Logger.warn(TAG, "Failed to send. attempt=[" + (i + 1) + "/" + attempts + "]", e);
                last = e;
                if (request.isAborted()) {
                    break;
                }
            }
        }
        throw new OssException(ErrorLevel.IO_ERROR, last.getMessage(), last);
    }

    protected HttpResponse send(HttpRequestBase request) {
        return sendRequest(request);
    }

    protected HttpResponse execute(HttpRequestBase request) {
        return sendRequest(request);
    }

    /**
     * Checks, in order: a response at all, status 200, a Content-Type header, a body. With
     * checkSessionCookie, Set-Cookie headers that carry no cookie give NO_COOKIE.
     */
    protected ErrorLevel checkResponse(HttpResponse res, boolean checkSessionCookie) {
        if (res == null || res.getStatusLine() == null) {
            return ErrorLevel.NO_RESP;
        }
        if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return ErrorLevel.ERROR_RESP;
        }
        if (res.getLastHeader("Content-Type") == null) {
            return ErrorLevel.NO_HEADER;
        }
        if (checkSessionCookie) {
            for (Header header : res.getHeaders("Set-Cookie")) {
                HeaderElement[] elements = header.getElements();
                if (elements.length == 0 || elements[0].getName().length() == 0) {
                    return ErrorLevel.NO_COOKIE;
                }
            }
        }
        if (res.getEntity() == null) {
            return ErrorLevel.NO_BODY;
        }
        return ErrorLevel.OK;
    }

    /**
     * Hook to read cookies off a checked response. The client's cookie store already keeps them.
     */
    public void storeCookies(HttpResponse res) {
    }

    /**
     * Turns the body into the result. The base keeps only the content type.
     */
    protected Result parseResponse(String contentType, HttpEntity entity) {
        return new Result(contentType);
    }

    public Result getResult() {
        return result;
    }

    /**
     * Builds, sends, checks and parses. Any level other than OK is thrown with the status code.
     */
    public Result send() {
        try {
            HttpResponse res = sendRequest(buildRequest());
            ErrorLevel level = checkResponse(res, isAuthRequired());
            if (level != ErrorLevel.OK) {
                int status = res != null && res.getStatusLine() != null ? res.getStatusLine().getStatusCode() : -1;
                throw new OssException(level, status, "Bad response. level=[" + level + "]", null);
            }
            storeCookies(res);
            result = parseResponse(res.getLastHeader("Content-Type").getValue(), res.getEntity());
            return getResult();
        } finally {
            releaseConnection();
        }
    }

    protected void releaseConnection() {
        HttpRequestBase request = currentRequest;
        if (request != null) {
            request.releaseConnection();
        }
    }

    protected void close() {
        releaseConnection();
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
