/*
 * Form request for InitSet.aspx that sends no050, pw050 and earlyStFlg from the parameter map
 * after the base form fields.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InitSet extends FormRequest {

	public InitSet(Context context, HttpClient httpClient, String deviceId,
			HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		// The base list is extended in place, so its fields come first and these three follow in
		// the order written.
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));
		// earlyStFlg is passed through exactly as it is stored in the map; it is not parsed or
		// checked here.
		params.add(new BasicNameValuePair("earlyStFlg", getParams().get(
				"earlyStFlg")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/InitSet.aspx";
	}

}
