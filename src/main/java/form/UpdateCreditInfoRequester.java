package form;

import android.content.Context;

import app.form.FormRequest;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the card number creditNm, the security code secuCd and the expiry creditEx (yyyyMM) to the
 * UpdateUsrCardInf page, for the signed-in session.
 */
public class UpdateCreditInfoRequester extends FormRequest {

	public UpdateCreditInfoRequester(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params) {
		super(context, httpClient, deviceId, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("creditNm", getParams().get("creditNm")));
		params.add(new BasicNameValuePair("secuCd", getParams().get("secuCd")));
		params.add(new BasicNameValuePair("creditEx", getParams().get("creditEx")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/UpdateUsrCardInf.aspx";
	}

}
