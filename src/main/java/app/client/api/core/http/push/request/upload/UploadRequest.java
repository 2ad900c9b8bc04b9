package app.client.api.core.http.push.request.upload;

import android.content.Context;

import com.altaria.android.ims.call.BaseComApplication;
import com.garrebex.voip.android.client.http.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import pcall.network.BaseRequest;
import pcall.network.OssException;
import pcall.network.PlainHttpClientFactory;

/**
 * A request that posts its parameters, form-encoded, to the push server; a failure is thrown as
 * HttpException with the reason the account server's requests give.
 */
public abstract class UploadRequest extends BaseRequest {

    protected UploadRequest(Context context, HashMap<String, String> params) {
        super(context, new PlainHttpClientFactory(BaseComApplication.getHttpConfig(context)).create(),
                "compatibility", params);
    }

    @Override
    protected HttpRequestBase createRequest() {
        return new HttpPost(getUri());
    }

    @Override
    protected void setBody(HttpRequestBase request) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : getParams().entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        try {
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new OssException(ErrorLevel.CRITICAL_ERROR, e);
        }
    }

    public void execute() throws HttpException {
        try {
            send();
        } catch (OssException e) {
            throw new HttpException(e.getReason(), e.getMessage(), e);
        }
    }
}
