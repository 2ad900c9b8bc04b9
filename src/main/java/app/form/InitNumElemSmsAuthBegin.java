/*
 * Form request that posts no050 and pw050 to InitSetNumElemSMSAuthBegin.aspx, adding only those
 * two fields to what FormRequest supplies.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InitNumElemSmsAuthBegin extends FormRequest {

	public InitNumElemSmsAuthBegin(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		// Extends the base class's list in place; a key missing from the map is added with a null
		// value instead of being left out.
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));
		
		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/InitSetNumElemSMSAuthBegin.aspx";
	}

}
