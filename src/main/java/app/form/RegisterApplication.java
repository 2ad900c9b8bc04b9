/*
 * Builds the form for RgtKyk.aspx from a large parameter map. Most fields are passed through
 * unchanged. The optServCd fields are expanded from the count stored in optServNm. The useZenkaku
 * flag sets how the name fields are converted through OssUtil: either kanj fields go to half
 * width, or all four name fields go to full width and the kana fields then go through
 * replaceHyphens. banchi and tatenm are always converted to full width.
 */
package app.form;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

import oss.OssUtil;

public class RegisterApplication extends FormRequest {

	/**
	 * Set once in the constructor; true sends the kanji name fields in half width with kana
	 * unchanged, false sends all four name fields in full width.
	 */
	private boolean useZenkaku;

	public RegisterApplication(Context context, HttpClient httpClient,
			String deviceId, HashMap<String, String> params, boolean useZenkaku) {
		super(context, httpClient, deviceId, params);
		this.useZenkaku = useZenkaku;
	}

	/**
	 * Returns a string of the same length in which every U+2010 character becomes U+FF0E; for
	 * example "ア‐イ" becomes "ア．イ". A null or empty input is returned as it is.
	 */
	private String replaceHyphens(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}

		int len = text.length();

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);

			if (c == '\u2010') {
				c = '\uff0e';
			}

			builder.append(c);
		}

		return builder.toString();
	}

	@Override
	protected List<NameValuePair> getFormParams() {
		List<NameValuePair> params = super.getFormParams();

		params.add(new BasicNameValuePair("userDv", getParams().get("userDv")));
		params.add(new BasicNameValuePair("chargPlan", getParams().get(
				"chargPlan")));

		// optServNm is sent as given and is also used as the number of optServCd fields that
		// follow.
		String optServNm = getParams().get("optServNm");

		params.add(new BasicNameValuePair("optServNm", optServNm));

		// Integer.parseInt throws NumberFormatException if the value is missing or not a number,
		// so the map must hold a numeric string. A value of 0 or less adds no optServCd fields.
		int count = Integer.parseInt(optServNm);

		for (int i = 0; i < count; i++) {
			// Keys are numbered from 1; for example, a count of 2 adds optServCd1 and optServCd2,
			// read from the map under the same names.
			String key = "optServCd" + (i + 1);
			params.add(new BasicNameValuePair(key, getParams().get(key)));
		}

		params.add(new BasicNameValuePair("selectNmKd", getParams().get(
				"selectNmKd")));
		params.add(new BasicNameValuePair("no050", getParams().get("no050")));

		// Only the kanji fields are converted in this branch; the kana values are passed through
		// as they are.
		if (useZenkaku) {
			params.add(new BasicNameValuePair("kanjSei", OssUtil
					.toHalfWidthString(getParams().get("kanjSei"))));
			params.add(new BasicNameValuePair("kanjMei", OssUtil
					.toHalfWidthString(getParams().get("kanjMei"))));
			
			params.add(new BasicNameValuePair("kanaSei", getParams().get("kanaSei")));
			params.add(new BasicNameValuePair("kanaMei", getParams().get("kanaMei")));
		} else {
			params.add(new BasicNameValuePair("kanjSei", OssUtil
					.toFullWidthString(getParams().get("kanjSei"))));
			params.add(new BasicNameValuePair("kanjMei", OssUtil
					.toFullWidthString(getParams().get("kanjMei"))));

			// In this branch the kana values are converted to full width first, and only then does
			// replaceHyphens run on the result.
			String kanaSei = OssUtil.toFullWidthString(getParams().get("kanaSei"));
			String kanaMei = OssUtil.toFullWidthString(getParams().get("kanaMei"));
			
			params.add(new BasicNameValuePair("kanaSei", replaceHyphens(kanaSei)));
			params.add(new BasicNameValuePair("kanaMei", replaceHyphens(kanaMei)));
		}

		params.add(new BasicNameValuePair("postNm", getParams().get("postNm")));
		params.add(new BasicNameValuePair("adCd", getParams().get("adCd")));
		params.add(new BasicNameValuePair("address", getParams()
				.get("address")));
		// banchi and tatenm are converted to full width whatever useZenkaku is set to.
		params.add(new BasicNameValuePair("banchi", OssUtil
				.toFullWidthString(getParams().get("banchi"))));
		params.add(new BasicNameValuePair("tatenm", OssUtil
				.toFullWidthString(getParams().get("tatenm"))));
		params.add(new BasicNameValuePair("contactNm", getParams().get(
				"contactNm")));
		params.add(new BasicNameValuePair("mailAd", getParams().get("mailAd")));
		params.add(new BasicNameValuePair("pw050", getParams().get("pw050")));
		params.add(new BasicNameValuePair("reqNoticeMail", getParams().get(
				"reqNoticeMail")));
		params.add(new BasicNameValuePair("payMeans", getParams().get(
				"payMeans")));
		params.add(new BasicNameValuePair("creditNm", getParams().get(
				"creditNm")));
		params.add(new BasicNameValuePair("secuCd",
				getParams().get("secuCd")));
		params.add(new BasicNameValuePair("creditEx", getParams().get(
				"creditEx")));
		params.add(new BasicNameValuePair("agentCd", getParams().get("agentCd")));
		params.add(new BasicNameValuePair("frdCd", getParams().get("frdCd")));
		params.add(new BasicNameValuePair("campCd", getParams().get("campCd")));

		return params;
	}

	@Override
	protected String getPagePath() {
		return "/sFMCWeb/other/RgtKyk.aspx";
	}

}
