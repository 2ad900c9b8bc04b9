package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for 050 numbers that can be chosen (GetIpDnwBng): a list, or by the lower four digits.
 */
public class ApiRequest extends FormRequest {

	public ApiRequest(Context context, HttpClient httpClient,
			String cookiePolicy, HashMap<String, String> params) {
		super(context, httpClient, cookiePolicy, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("getNmKd", getParams().get("getNmKd")));
		params.add(new BasicNameValuePair("underFore", getParams().get("underFore")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/GetIpDnwBng.aspx";
	}

}
