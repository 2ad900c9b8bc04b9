package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Looks up the addresses and address codes of a postal code (SearchAddr).
 */
public class AddressConvRequester extends FormRequest {

	public AddressConvRequester(Context context, HttpClient httpClient,
			String cookiePolicy, HashMap<String, String> params) {
		super(context, httpClient, cookiePolicy, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("postNm", getParams().get("postNm")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/SearchAddr.aspx";
	}

}
