package app.form;

import android.content.Context;
import android.os.Build;

import app.call.ComUtil;
import app.oss.OssXmlHandler;
import app.util.Logger;
import app.xml.XmlParseException;
import app.xml.XmlParser;
import ims.ui.PrefKeys;
import pcall.network.BaseRequest;
import pcall.network.OssException;
import pcall.network.Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.SAXException;

/**
 * OSSサーバーへのフォーム送信要求の基底クラス。
 * <pre>
 * ・送信先はOSSサーバー設定(アドレス、ポート、https)とサブクラスのページパス。
 * ・フォーム項目をPOSTし、応答のXMLを要素名→値のマップに変換して返す。
 * </pre>
 * The OSS settings are read from the settings store through ComUtil, as OssUtil's getters do.
 */
public abstract class FormRequest extends BaseRequest {

    /**
     * @param cookiePolicy Apache cookie policy name, e.g. "compatibility"
     * @param params form values by field name
     */
    public FormRequest(Context context, HttpClient httpClient, String cookiePolicy, HashMap<String, String> params) {
        super(context, httpClient, cookiePolicy, params);
    }

    /** Page on the OSS server, e.g. "/sFMCWeb/other/InitSet.aspx". */
    protected abstract String getPagePath();

    /**
     * The page name, which is also the interface label: "/sFMCWeb/other/InitSet.aspx" gives
     * "InitSet".
     */
    public String getName() {
        String path = getPagePath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Fields every request carries: the interface version. */
    protected List<NameValuePair> getDefaultParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ifVer", ComUtil.getStringSettingForCall(getContext(), PrefKeys.IF_VERSION)));
        return params;
    }

    /** The default fields plus the application version and the terminal. */
    protected List<NameValuePair> getFormParams() {
        List<NameValuePair> params = getDefaultParams();
        params.add(new BasicNameValuePair("apVer", ComUtil.getStringSettingForCall(getContext(), PrefKeys.AP_VERSION)));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        params.add(new BasicNameValuePair("osVer", Build.VERSION.RELEASE));
        return params;
    }

    @Override
    protected boolean isSecure() {
        return ComUtil.getBooleanSettingForCall(getContext(), PrefKeys.IS_SECURE);
    }

    @Override
    protected String getHost() {
        return ComUtil.getStringSettingForCall(getContext(), PrefKeys.OSS_SERVER_ADDR) + ":"
                + ComUtil.getIntSettingForCall(getContext(), PrefKeys.OSS_SERVER_PORT);
    }

    @Override
    protected String getPath() {
        return getPagePath();
    }

    @Override
    protected Integer getTimeout() {
        return ComUtil.getIntSettingForCall(getContext(), PrefKeys.HTTP_REQUEST_TIMEOUT);
    }

    @Override
    protected HttpRequestBase createRequest() {
        return new HttpPost(getUri());
    }

    @Override
    protected void setBody(HttpRequestBase request) {
        try {
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(getFormParams(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new OssException(ErrorLevel.CRITICAL_ERROR, "Failed to set form parameters to body.", e);
        }
    }

    /**
     * Reads the XML body into a map of element name to value (a List for repeated elements).
     * A body that is not well-formed XML is CRITICAL_ERROR.
     */
    @Override
    protected Result parseResponse(String contentType, HttpEntity entity) {
        InputStream is = null;
        try {
            is = entity.getContent();
            Map<String, Object> values = new XmlParser().parseStream(is, new OssXmlHandler());
            Logger.debug("FormRequest", getName() + " response=" + values);
            return new XmlParseException(contentType, new HashMap<String, Object>(values));
        } catch (SAXException e) {
            throw new OssException(ErrorLevel.CRITICAL_ERROR, "Failed to parse response.", e);
        } catch (IOException e) {
            throw new OssException(ErrorLevel.IO_ERROR, "Failed to read response.", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }
    }
}
