package form;

import android.content.Context;

import app.form.FormRequest;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the current password oPw050 and the new password nPw050 to the UpdateAuthInf page. The
 * 050 number is not sent: the page works on the signed-in session.
 */
public class ChangePasswordRequest extends FormRequest {

	public ChangePasswordRequest(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("oPw050", getParams().get("oPw050")));
		params.add(new BasicNameValuePair("nPw050", getParams().get("nPw050")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/UpdateAuthInf.aspx";
	}

}
