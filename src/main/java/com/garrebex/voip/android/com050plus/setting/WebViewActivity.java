/*
 * Screen that shows web content in an embedded WebView, driven by Intent extras. onCreate first
 * checks that WebView is available; if it is not, dialog 11 offers only finishing. In method 1 it
 * loads target_url or a static HTML string, and in method 2 it POSTs form data built from
 * unique_id and req_screen_id to target_url. PageWebViewClient logs load errors and, in URL mode,
 * updates the back and forward buttons after each page finishes. ProgressWebChromeClient toggles
 * the progress bar and the stop button.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds;

import app.call.ComUtil;
import oss.OssUtil;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.DialogHelper;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class WebViewActivity extends BasicOssActivity {

	private static final String TAG = "WebViewActivity";

	/**
	 * Intent extra holding raw HTML; when it is present, method 1 shows this HTML instead of
	 * loading target_url.
	 */
	static final String EXTRA_STATIC_HTML = "static_html";

	private Button mBackButton;
	private Button mForwardButton;
	private WebView mWebView;

	private String mStaticHtml;
	private String mTargetUrl;
	/**
	 * True only when the method extra is 1; only then does onPageFinished update the navigation
	 * buttons.
	 */
	private boolean isLoadUrlMode;

	/**
	 *
	 * configureWebView
	 * WebViewの初期化
	 *
	 */
	private void configureWebView(WebView webView) {

		// Both clients are inner classes, so they reach the activity's buttons and fields
		// directly.
		webView.setWebViewClient(new PageWebViewClient());
		webView.setWebChromeClient(new ProgressWebChromeClient());

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// JavaScript stays enabled for every page this WebView loads, including posted and static
		// content.
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Intentから URLをPOSTする際のデータ列を取得.
	 */
	private byte[] buildPostData() throws IOException {

		// Builds exactly two form fields; a missing extra yields a null value, and how that is
		// encoded is left to OssUtil.buildQueryString.
		List<NameValuePair> nvps = new ArrayList<>(2);

		nvps.add(new BasicNameValuePair("uniqueID", getIntent().getStringExtra("unique_id")));
		nvps.add(new BasicNameValuePair("ReqScreenID", getIntent().getStringExtra("req_screen_id")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);

		try {
			// エンコード形式
			String charsetName = "UTF-8";

			// パラメータデータの文字列生成
			String param = OssUtil.buildQueryString(nvps, charsetName);
			Logger.info(TAG, "parameter=[" + param + "]");

			// エンコード形式の変更
			StringEntity urlEncodedformEntity = new StringEntity(param, charsetName);

			// エンティティの書き込み
			urlEncodedformEntity.writeTo(dataOut);

			// DataOutputStream writes straight through to out, so the bytes are complete once
			// writeTo returns.
			return out.toByteArray();

		} finally {
			try {
				// Closing also closes the wrapped ByteArrayOutputStream, which does not affect the
				// byte array already returned.
				dataOut.close();
			} catch (IOException ioException) {
				// Nothing
			}
		}
	}

	/**
	 * privateメソッド.
	 *
	 * ・Webブラウザのボタンを非表示にする.
	 */
	private void hideNavButtons() {

		findViewById(R.id.com_wv_btn01).setVisibility(View.INVISIBLE);
		findViewById(R.id.com_wv_btn02).setVisibility(View.INVISIBLE);
		findViewById(R.id.com_wv_btn03).setVisibility(View.INVISIBLE);
		findViewById(R.id.com_wv_btn04).setVisibility(View.INVISIBLE);
	}

	/**
	 * privateメソッド.
	 *
	 * @return URL読み込みモードの場合true
	 */
	private boolean isLoadUrlMode() {
		return isLoadUrlMode;
	}

	/**
	 * setupButtons
	 * ボタン生成
	 */
	private void setupButtons() {

		mBackButton = (Button) findViewById(R.id.com_wv_btn01);
		mBackButton.setEnabled(false);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled at once to block repeated taps; in URL mode, onPageFinished enables it
				// again according to the history.
				v.setEnabled(false);
				mWebView.goBack();
			}
		});

		mForwardButton = (Button) findViewById(R.id.com_wv_btn02);
		mForwardButton.setEnabled(false);
		mForwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				mWebView.goForward();
			}
		});

		Button reloadButton = (Button) findViewById(R.id.com_wv_btn03);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without static HTML, reloading means fetching target_url again; with static
				// HTML, reload() repeats whatever the WebView last loaded.
				if (mStaticHtml == null) {
					mWebView.loadUrl(mTargetUrl);
				} else {
					mWebView.reload();
				}
			}
		});

		Button stopButton = (Button) findViewById(R.id.com_wv_btn04);
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
			}
		});
	}

	@Override
	protected ServiceCode getStateListener() {

		// A missing extra counts as not coming from the admin menu.
		boolean isFromAdminMenu = getIntent().getBooleanExtra("is_come_from_admin_menu", false);

		if (isFromAdminMenu) {
			return ServiceCode.WEBVIEW_FROM_ADMIN;
		} else {
			return ServiceCode.WEBVIEW;
		}
	}

	/** {@inheritDoc} */
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		Logger.debug(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		disableBackKey();

		String title = getIntent().getStringExtra("target_url_title");

		if (title != null) {
			setTitle(title);
		}

		// When WebView is unavailable, the layout is never set and mWebView stays unassigned;
		// dialog 11 lets the user only finish.
		if (!ComUtil.isWebViewAvailable()) {
			// WebViewが有効でない場合、ダイアログ(ID:11)を表示
			Logger.warn(TAG, "WebView is disabled.");
			DialogHelper.show(this, 11, null);
			return;
		}

		setContentView(R.layout.com_wv);

		// URL読み込み方法を取得(1:URL読み込み、2:POST)
		int method = getIntent().getIntExtra("method", 1);
		// Any method other than 1 counts as non-URL mode, and only methods 1 and 2 load anything
		// below; method 3, for example, leaves the WebView blank.
		isLoadUrlMode = method == 1;

		mStaticHtml = getIntent().getStringExtra(EXTRA_STATIC_HTML);

		mTargetUrl = getIntent().getStringExtra("target_url");
		Logger.info(TAG, "onCreate: url=[" + mTargetUrl + "]");

		mWebView = (WebView) findViewById(R.id.com_wv_webview01);

		// ★②WebViewの初期化
		configureWebView(mWebView);
		// setupButtons has to run after mWebView is assigned, because its click listeners call
		// mWebView.
		setupButtons();

		switch (method) {
		case 1:

			if (mStaticHtml == null) {
				mWebView.loadUrl(mTargetUrl);
			} else {
				// The HTML goes through OssUtil.escapeUriChars before loading; onPageFinished
				// applies the same escaping when it reloads the HTML.
				String encodeHtml = OssUtil.escapeUriChars(mStaticHtml);
				mWebView.loadDataWithBaseURL(null, encodeHtml, "text/html", "utf-8", null);
			}

			break;

		case 2:

			// POST mode hides all four buttons, and onPageFinished skips button updates here
			// because isLoadUrlMode is false.
			hideNavButtons();
			String errMessage = "Failed to create form parameter(writeTo).";

			try {
				mWebView.postUrl(mTargetUrl, buildPostData());
			} catch (UnsupportedEncodingException ioException) {
				errMessage = "Failed to create form parameter(create StringEntity).";
				Logger.error(TAG, errMessage, ioException);
			} catch (IOException ioException) {
				Logger.error(TAG, errMessage, ioException);
			}

			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		Logger.debug(TAG, "onPause");
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		Logger.debug(TAG, "onRestart");
		super.onRestart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		Logger.debug(TAG, "onResume");
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		Logger.debug(TAG, "onStart");
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		Logger.debug(TAG, "onStop");
		super.onStop();
	}

	private class PageWebViewClient extends WebViewClient {

		/**
		 * Records whether the static HTML was just reloaded at the root of the history.
		 */
		private boolean mHtmlLoaded = false;

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.warn(TAG, "Error occurred in WebView. URL=[" + failingUrl + "],ErrorCode=[" + errorCodeName(errorCode) + "],description=[" + description + "]");
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			Logger.warn(TAG, "Error occurred in WebView. URL=[" + request.getUrl().toString() + "],ErrorCode=[" + errorCodeName(errorCode) + "],description=["
					+ error.getDescription() + "]");
		}

		/**
		 * privateメソッド.
		 *
		 * エラーコードを名称に変換する.
		 */
		private String errorCodeName(int errorCode) {

			// Maps WebViewClient error constants to their names for logging; any other value gives
			// "Unknown error code".
			switch (errorCode) {
			case WebViewClient.ERROR_AUTHENTICATION:
				return "ERROR_AUTHENTICATION";
			case WebViewClient.ERROR_BAD_URL:
				return "ERROR_BAD_URL";
			case WebViewClient.ERROR_CONNECT:
				return "ERROR_CONNECT";
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				return "ERROR_FAILED_SSL_HANDSHAKE";
			case WebViewClient.ERROR_FILE:
				return "ERROR_FILE";
			case WebViewClient.ERROR_FILE_NOT_FOUND:
				return "ERROR_FILE_NOT_FOUND";
			case WebViewClient.ERROR_HOST_LOOKUP:
				return "ERROR_HOST_LOOKUP";
			case WebViewClient.ERROR_IO:
				return "ERROR_IO";
			case WebViewClient.ERROR_PROXY_AUTHENTICATION:
				return "ERROR_PROXY_AUTHENTICATION";
			case WebViewClient.ERROR_REDIRECT_LOOP:
				return "ERROR_REDIRECT_LOOP";
			case WebViewClient.ERROR_TIMEOUT:
				return "ERROR_TIMEOUT";
			case WebViewClient.ERROR_TOO_MANY_REQUESTS:
				return "ERROR_TOO_MANY_REQUESTS";
			case WebViewClient.ERROR_UNKNOWN:
				return "ERROR_UNKNOWN";
			case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
				return "ERROR_UNSUPPORTED_AUTH_SCHEME";
			case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
				return "ERROR_UNSUPPORTED_SCHEME";
			default:
				return "Unknown error code";
			}
		}

		/**
		 * onPageFinished
		 * URLが読み込まれ、ボタン制御
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			// ★④URLが読み込まれた際に、VIEWの戻るボタン、進むボタンを制御する

			if (isLoadUrlMode()) {

				// At the root of the history, the static HTML, if any, is loaded once and the flag
				// is set. The next root-level finish clears the flag instead of loading again, so
				// those finishes alternate between loading and resetting.
				boolean canGoBack = view.canGoBack();

				if (!canGoBack) {
					if (mStaticHtml != null && !mHtmlLoaded) {
						mWebView.loadDataWithBaseURL(null, OssUtil.escapeUriChars(mStaticHtml), "text/html", "utf-8", null);
						mHtmlLoaded = true;
					} else {
						mHtmlLoaded = false;
					}
				}

				// Re-enables the buttons that were disabled on click, now matching the new
				// history.
				mBackButton.setEnabled(canGoBack);
				mForwardButton.setEnabled(view.canGoForward());
			}
		}
	}

	private class ProgressWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			ProgressBar pb01 = (ProgressBar) findViewById(R.id.com_wv_pb01);
			Button btn04 = (Button) findViewById(R.id.com_wv_btn04);

			// A value of 100 means loading is complete, so the bar is hidden, stop is disabled and
			// the page gets focus; any lower value shows the bar and enables stop.
			if (newProgress == 100) {
				pb01.setVisibility(View.GONE);
				btn04.setEnabled(false);
				view.requestFocus(View.FOCUS_DOWN);
			} else {
				pb01.setVisibility(View.VISIBLE);

				btn04.setEnabled(true);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle, DialogHelper dialogHelper) {

		switch (id) {
		case 11:
			// WebView無効時のダイアログ
			dialogHelper.setCancelable(false);
			return new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.webViewDisabledMessage())
					.setPositiveButton(ResourceIds.StringIds.positiveButtonLabel(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		default:
			break;
		}

		// Other IDs fall through to the base class.
		return super.onCreateDialog(id, bundle, dialogHelper);
	}
}
