package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for the bill of one month (SykiSkyInf).
 */
public class ApiRequest2 extends FormRequest {

	public ApiRequest2(Context context, HttpClient httpClient,
			String cookiePolicy, HashMap<String, String> params) {
		super(context, httpClient, cookiePolicy, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("bundleID", getParams().get("bundleID")));
		params.add(new BasicNameValuePair("inDemdYM", getParams().get("inDemdYM")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/SykiSkyInf.aspx";
	}

}
