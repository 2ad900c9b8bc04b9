/*
 * Form request that posts no050 with the oPw050 and nPw050 values to ForcePwdChange.aspx, on top
 * of the fields that FormRequest builds.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ForcePasswordChange extends FormRequest {

	public ForcePasswordChange(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		// The base list is extended in place, so the base fields come first, followed by no050,
		// oPw050 and nPw050 in that order.
		List<NameValuePair> params = super.getFormParams();

		// Values are copied from the map as they are, with no trimming or check for a missing key.
		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("oPw050", getParams().get("oPw050")));
		params.add(new BasicNameValuePair("nPw050", getParams().get("nPw050")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/ForcePwdChange.aspx";
	}

}
