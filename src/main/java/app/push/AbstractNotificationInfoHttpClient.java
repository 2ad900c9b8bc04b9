/*
 * Base for clients that download a notification-info XML document with a plain HTTP GET and parse
 * it into an XmlArticle. The constructor builds the HTTP client from the application's HTTP
 * config, and subclasses only supply the address through getUri, which createRequest wraps in a
 * GET. fetchNotificationInfo runs prepareRequest, execute and checkResponse from BaseRequest and
 * turns any non-OK level into an OssException. It then parses the body either from the stream or
 * from memory, depending on Content-Length, and releases the connection on every path.
 */
package app.push;

import android.content.Context;

import app.article.XmlArticle;

import app.util.Logger;

import com.garrebex.voip.android.com050plus.client.push.PushNotifyHelper;
import com.altaria.android.ims.call.BaseComApplication;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;

import pcall.network.BaseRequest;
import pcall.network.OssException;
import pcall.network.PlainHttpClientFactory;
import pcall.network.Result;

public abstract class AbstractNotificationInfoHttpClient extends BaseRequest {

    protected AbstractNotificationInfoHttpClient(Context ctx) {
        super(ctx, new PlainHttpClientFactory(BaseComApplication.getHttpConfig(ctx)).create(), "compatibility", null);
    }

    @Override
    protected String getExtraHeader() {

        return null;
    }

    @Override
    protected Integer getRetryLimit() {

        return null;
    }

    @Override
    protected String getQueryString() {

        return null;
    }

    /**
     * リクエストに追加の設定を行う（何もしない）
     * 
     * @param req アクセスに使用する HTTP リクエストを渡します。
     */
    @Override
    protected void configureRequest(HttpRequestBase req) {

    }

    /**
     * No authentication is requested for these downloads.
     */
    @Override
    protected boolean isAuthRequired() {

        return false;
    }

    /**
     * @return アクセスに使用する HTTP GET リクエストを返します。
     */
    @Override
    protected HttpRequestBase createRequest() {

        return new HttpGet(getUri());
    }

    @Override
    protected Integer getPushServerSetting() {
        // The push setting the base request consults is the push helper's stored icon setting for
        // this context.
        return PushNotifyHelper.getPushIconSetting(getContext());
    }

    public Result fetchNotificationInfo() throws OssException {

        try {
            HttpResponse resp = execute(prepareRequest());
            // checkResponse is called with false, and only OK lets processing continue; ERROR_RESP
            // is reported with the HTTP status code, and any other level with its own name as the
            // message.
            ErrorLevel err = checkResponse(resp, false);
            switch (err) {
            case OK:
                break;
            case ERROR_RESP:
                throw new OssException(err, resp.getStatusLine().getStatusCode());
            default:
                throw new OssException(err, err.toString());
            }

            Header contentType = resp.getLastHeader("Content-Type");
            if (contentType == null) {
                Logger.warn("AbstractNotificationInfoHttpClient", "Content-Type header is not found.");
            }
            try {
                HttpEntity entity = resp.getEntity();
                long len = entity.getContentLength();
                Logger.debug("AbstractNotificationInfoHttpClient", "Content-Length=[" + len + "]");
                XmlArticle xmlArticle;
                // Bodies of unknown length (-1) or of at least 2048 bytes are parsed from the
                // stream; for example, Content-Length 512 takes the in-memory branch, while 4096
                // or a response without a length streams.
                if (len == -1 || 2048 <= len) {
                    InputStream is = null;
                    try {
                        is = entity.getContent();
                        xmlArticle = new XmlArticle(contentType.getValue());
                        xmlArticle.parse(is);
                    } finally {
                        // Closes the stream even when parsing throws; the outer finally still
                        // releases the connection afterwards.
                        if (is != null)
                            is.close();
                    }
                } else {
                    String charset = EntityUtils.getContentCharSet(entity);

                    // Falls back to UTF-8 when the entity declares no charset, and the same
                    // charset both decodes the body and re-encodes it for parseBytes.
                    if (charset == null || charset.length() == 0) {
                        charset = "UTF-8";
                    }
                    String content = EntityUtils.toString(entity, charset);
                    xmlArticle = new XmlArticle(contentType.getValue());
                    xmlArticle.parseBytes(content.getBytes(charset));
                }
                return xmlArticle;
            } catch (XmlPullParserException e) {
                Logger.error("AbstractNotificationInfoHttpClient", "Failed to parse content.", e);
                throw new OssException(ErrorLevel.APP_ERROR, "Failed to parse content.", e);
            } catch (Exception e) {
                Logger.error("AbstractNotificationInfoHttpClient", "Failed to get content.", e);
                throw new OssException(ErrorLevel.CRITICAL_ERROR, "Failed to get content.", e);
            }
        } finally {
            // Runs on every path, including the OssException thrown for a non-OK response level.
            releaseConnection();
        }
    }

}
