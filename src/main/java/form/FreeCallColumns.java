package form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

import app.form.FormRequest;

/**
 * Cancels the contract (DeleteKyk), sending the cancellation reasons canResAns1 to canResAns6
 * the user gave.
 */
public class FreeCallColumns extends FormRequest {

	public FreeCallColumns(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		// The answers are appended after the base fields; an unanswered one is sent as null.
		List<NameValuePair> params = super.getFormParams();
		for (int i = 1; i <= 6; i++) {
			params.add(new BasicNameValuePair("canResAns" + i, getParams().get("canResAns" + i)));
		}
		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/DeleteKyk.aspx";
	}
}
