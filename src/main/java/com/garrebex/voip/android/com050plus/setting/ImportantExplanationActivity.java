/*
 * Shows an important notice as HTML, taken from the "param" HashMap extra wrapped in an
 * ImportRecord. Declining closes the screen. Accepting opens SelectPhoneActivity and forwards the
 * record's data under the same "param" key. Links tapped in the notice open in WebViewActivity
 * rather than inside this page.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;

import app.auth.ImportRecord;

import app.jaltatix.ConfigKeys;

import app.util.IntentExtras;

import app.util.Logger;

import java.util.HashMap;

import oss.OssUtil;

public class ImportantExplanationActivity extends BasicOssActivity {

	private static final String TAG = "ImportantExplanationActivity";
	private ImportRecord explanation;

	@Override
	protected ConfigKeys.ServiceCode getStateListener() {
		return ConfigKeys.ServiceCode.COM0203;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com0203);

		disableBackKey();

		// The extra is read as a HashMap; the record supplies both the notice text and the data
		// forwarded on accept.
		HashMap params = IntentExtras.getExtra(getIntent(), "param", HashMap.class);
		explanation = new ImportRecord(params);

		((Button) findViewById(R.id.com0203_btn01)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.i(TAG, "[Not Accept] is pushed.");
				// Finishes only this screen; no result is set.
				ImportantExplanationActivity.this.finish();
			}
		});

		((Button) findViewById(R.id.com0203_btn02)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.i(TAG, "[Accept] is pushed.");

				Intent intent = new Intent(ImportantExplanationActivity.this, SelectPhoneActivity.class);
				intent.putExtra("param", explanation.getData());

				// This screen is not finished here, so it stays below SelectPhoneActivity in the
				// back stack.
				startActivity(intent);
			}
		});

		String importantNotice = explanation.getImpDt();
		// A null or empty notice is logged and replaced by an empty string, so the WebView shows a
		// blank page.
		if (importantNotice == null || importantNotice.length() == 0) {
			Logger.w(TAG, "Notice is empty.");
			importantNotice = "";
		}
		WebView web = (WebView) findViewById(R.id.com0203_webview01);
		web.setWebViewClient(new NoticeWebViewClient());
		// The text passes through OssUtil.escapeUriChars and is loaded as UTF-8 HTML with no base
		// URL.
		web.loadDataWithBaseURL(null, OssUtil.escapeUriChars(importantNotice), "text/html", "utf-8", null);
	}

	/* (Non Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		super.onDestroy();
	}

	/* (Non Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Logger.d(TAG, "onPause");
		super.onPause();
	}

	/* (Non Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		Logger.d(TAG, "onRestart");
		super.onRestart();
	}

	/* (Non Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Logger.d(TAG, "onResume");
		super.onResume();
	}

	/* (Non Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		Logger.d(TAG, "onStart");
		super.onStart();
	}

	/* (Non Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		Logger.d(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Both overloads send the tapped URL to WebViewActivity with method 1 and return true, so this
	 * WebView never navigates itself; the request overload is used on newer platforms and the
	 * string one on older ones.
	 */
	private class NoticeWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			Intent i = new Intent(ImportantExplanationActivity.this, WebViewActivity.class);
			i.putExtra("target_url", request.getUrl().toString());
			i.putExtra("method", 1);

			ImportantExplanationActivity.this.startActivity(i);

			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Intent i = new Intent(ImportantExplanationActivity.this, WebViewActivity.class);
			i.putExtra("target_url", url);
			i.putExtra("method", 1);

			ImportantExplanationActivity.this.startActivity(i);

			return true;
		}
	}
}
