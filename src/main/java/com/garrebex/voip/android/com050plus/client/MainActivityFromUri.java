/*
 * Rewrites an incoming launch URI into one of three forms and hands it to
 * ConfirmPermissionActivity, then finishes. The three forms are a tel: URI with a checked number,
 * an initset: URI carrying the original query pairs, or welcome:. Every empty, malformed or
 * unknown input ends up as welcome:.
 */
package com.garrebex.voip.android.com050plus.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;

import app.util.Logger;

import app.call.resolver.CallServiceResolver;

/*
 * アプリ起動用Activity
 */
public class MainActivityFromUri extends BaseActivity
{
	private CallServiceResolver numberConverter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.i("MainActivityFromUri", "onCreate");
		super.onCreate(savedInstanceState);

		Intent intent = null;
		Uri data = getIntent().getData();
		String str = data.toString();

		Logger.i("MainActivityFromUri", "intent uri: " + str);

		numberConverter = (CallServiceResolver) SpitzApplication.getObject(2);

		if ("com050voip".equals(data.getScheme())) {
			if (str.indexOf("keypad?") != -1) {
				int pos = str.indexOf("keypad?");
				str = str.substring(pos + 7);
				if (str == null || str.length() == 0) {
					data = null;
				}
				else {
					// Everything up to and including "tel=" is dropped, so "tel=0312" becomes
					// "0312"; without "tel=" the whole remainder is treated as the number.
					pos = str.indexOf("tel=");
					if (pos != -1) {
						str = str.substring(pos+4);
					}
					str = numberConverter.replaceEncodings(str);
					// Only digits, letters, '+', '*', '#' and '-' are accepted, and at least one
					// is required; any other character left after replaceEncodings sends the user
					// to welcome:.
					if (!str.matches("[-0-9a-zA-Z+*#]+")) {
						data = Uri.parse("welcome:");
					}
					else {
						data = Uri.parse("tel:" + str);
					}
				}
			}
			else if (str.indexOf("initset") != -1) {
				Uri.Builder myUriBuilder = new Uri.Builder();
				myUriBuilder.scheme("initset");
				// The new URI keeps only the scheme and well-formed key=value pairs, so the host
				// and path of the original URI are dropped.
				data = appendQueryParams(myUriBuilder, data.getQuery()).build();
			}
			else {
				data = null;
			}
		}
		else if ("tel".equals(data.getScheme())) {
			// Drops the four characters of "tel:", so "tel:0312" yields "0312".
			str = data.toString().substring(4);
			if (str == null || str.length() == 0) {
				data = Uri.parse("welcome:");
			}
			else {
				str = numberConverter.replaceEncodings(str);
				if (!str.matches("[-0-9a-zA-Z+*#]+")) {
					data = Uri.parse("welcome:");
				}
				else {
					data = Uri.parse("tel:" + str);
				}
			}
		}
		else {
			Logger.w("MainActivityFromUri", "Unknown scheme");
			data = Uri.parse("welcome:");
		}
		// Catches both the empty keypad query and any com050voip URI that is neither keypad nor
		// initset.
		if (data == null) {
			Logger.w("MainActivityFromUri", "uri == null");
			data = Uri.parse("welcome:");
		}

		intent = new Intent(Intent.ACTION_MAIN, data, getApplicationContext(), ConfirmPermissionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Splits the query on '&', then each piece on its first '=' only; "a=b=c" becomes key "a" with
	 * value "b=c", and a piece with no '=' is skipped.
	 */
	private Uri.Builder appendQueryParams(Uri.Builder builder, String query) {
		if (query == null || query.length() == 0) {
			return builder;
		}

		String[] params = query.split("&");
		if (params == null || params.length == 0) {
			return builder;
		}

		for(String aParam : params) {
			String[] args = aParam.split("=", 2);
			if (args != null && args.length == 2) {
				builder.appendQueryParameter(args[0], args[1]);
			}
		}
		return builder;
	}
}
