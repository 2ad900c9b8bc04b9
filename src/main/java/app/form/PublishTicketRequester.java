package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for a call ticket (TelCallHkko): the line state and the SIP settings of the 050 number.
 */
public class PublishTicketRequester extends FormRequest {

	public PublishTicketRequester(Context context, HttpClient httpClient,
			String cookiePolicy, HashMap<String, String> params) {
		super(context, httpClient, cookiePolicy, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/TelCallHkko.aspx";
	}

}
