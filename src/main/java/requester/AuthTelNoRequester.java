package requester;

import android.content.Context;

import app.form.FormRequest;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the passcode passCd that confirms the 050 number of a pre-registered contract to the
 * IpDnwBngAuth page, for the session opened by the pre-registration.
 */
public class AuthTelNoRequester extends FormRequest {

	public AuthTelNoRequester(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("passCd", getParams().get("passCd")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/IpDnwBngAuth.aspx";
	}

}
