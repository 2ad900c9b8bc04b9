/*
 * Form request for KrPwdHkko.aspx that sends no050 and mailAd. A constructor flag decides which
 * base field set they are added to.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MailPasswordRequest extends FormRequest {

	/**
	 * Fixed when the object is built; true selects the base class's full form fields, false its
	 * default fields.
	 */
	private boolean useMainParams;

	public MailPasswordRequest(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params,
			boolean useMainParams) {
		super(context, httpClient, deviceId, params);
		this.useMainParams = useMainParams;
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params;
		// Either base list is extended in place, so no050 and mailAd always come after whichever
		// base set was chosen.
		if (this.useMainParams == true) {
			params = super.getFormParams();
		} else {
			params = super.getDefaultParams();
		}

		params.add(new BasicNameValuePair("no050", getParams().get("no050")));
		params.add(new BasicNameValuePair("mailAd", getParams().get("mailAd")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/KrPwdHkko.aspx";
	}

}
