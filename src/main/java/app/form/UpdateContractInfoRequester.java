package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Updates the customer's address and contact data (UpdateUsrInf).
 */
public class UpdateContractInfoRequester extends FormRequest {

	public UpdateContractInfoRequester(Context context, HttpClient httpClient,
			String cookiePolicy, HashMap<String, String> params) {
		super(context, httpClient, cookiePolicy, params);
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("postNm", getParams().get("postNm")));
		params.add(new BasicNameValuePair("adCd", getParams().get("adCd")));
		params.add(new BasicNameValuePair("address", getParams().get("address")));
		params.add(new BasicNameValuePair("banchi", getParams().get("banchi")));
		params.add(new BasicNameValuePair("apaNm", getParams().get("apaNm")));
		params.add(new BasicNameValuePair("contactNm", getParams().get("contactNm")));
		params.add(new BasicNameValuePair("mailAd", getParams().get("mailAd")));
		params.add(new BasicNameValuePair("reqNoticeMail", getParams().get("reqNoticeMail")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/UpdateUsrInf.aspx";
	}

}
