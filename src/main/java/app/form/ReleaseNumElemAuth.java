/*
 * Form request that posts no050 and pw050 to ReleaseNumElemAuth.aspx and otherwise depends on
 * FormRequest to build and send the request.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ReleaseNumElemAuth extends FormRequest {

	public ReleaseNumElemAuth(Context context, HttpClient httpClient, String deviceId,
			HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		// Appends to the base class's list, so that list must be mutable and the base fields come
		// first.
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/ReleaseNumElemAuth.aspx";
	}

}
