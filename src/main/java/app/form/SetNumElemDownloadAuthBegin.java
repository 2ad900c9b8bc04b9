/*
 * Form request for SetNumElemDnwBngAuthBegin.aspx that adds no050, pw050 and passCd from the
 * parameter map to the base form fields.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SetNumElemDownloadAuthBegin extends FormRequest {

	public SetNumElemDownloadAuthBegin(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		// The base list is extended in place, giving the order base fields, no050, pw050, passCd.
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));

		// passCd is the only field added beyond what SetNumElemDownloadAuthStateCheck sends.
		params.add(new BasicNameValuePair("passCd", getParams().get("passCd")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/SetNumElemDnwBngAuthBegin.aspx";
	}

}
