/*
 * Builds one JSON POST for the push-call server and turns a successful reply into a
 * PushCallResponse holding the parsed JSON. The caller picks the method name through sendRequest,
 * which runs execute: the base class builds the request, which is logged and sent, and transport
 * errors and non-OK levels become OssException. The body combines the constructor's fields with
 * the current method, and uuid and fqdn fall back to stored values when not given. One instance
 * can send several methods in turn, and release closes it afterwards.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds;

import app.device.ObjectCache;
import pcall.network.BaseRequest;
import pcall.network.OssException;
import pcall.network.PlainHttpClientFactory;
import pcall.network.Result;
import app.call.resolver.CallServiceResolver;
import app.util.Logger;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUSH着信のリクエストを処理するクラス.
 * 
 */
/**
 * PUSH着信設定リクエスト
 */
public class PushCallHttpRequest extends BaseRequest {
	public String logTag = "PushCallHttpClient";

	/**
	 * The constructor parses the body into a JSONObject, so a body that is not a JSON object
	 * throws JSONException and no instance is made. execute fills in the HTTP status after
	 * parsing.
	 */
	public class PushCallResponse extends Result {
		private String body;
		private JSONObject json;
		private int httpStatus;

		public PushCallResponse(String responseContentTypeName, String body) throws JSONException {
			super(responseContentTypeName);
			this.body = body;
			this.json = new JSONObject(body);
		}

		/**
		 * After construction json is never null, and a key missing from the reply makes
		 * JSONObject.get throw JSONException instead of returning null.
		 */
		public Object getJsonValue(String key) throws JSONException {
			if (json != null) {
				return json.get(key);
			} else {
				return null;
			}
		}

		public int getHttpStatus() {
			return this.httpStatus;
		}

		public void setHttpStatus(int status) {
			this.httpStatus = status;
		}
	}

	private String uuid;
	private String fqdn;
	/**
	 * Replaced on every sendRequest call and read by buildJsonBody.
	 */
	private String method;
	private final String sipInfo;
	private final String pushFlag;
	private CallServiceResolver pushDataHandler;
	private Bundle requestBundle;

	/**
	 * The optional argument becomes the push flag. A null oldIccid or fqdn selects the stored uuid
	 * or the PushCallUtils.getFcpFqdn value, and non-null values override them.
	 */
	public PushCallHttpRequest(Context context, @NonNull Bundle requestBundle, String optional, String sipInfo,
	                           String oldIccid, String fqdn) {
		super(context, null, "compatibility", null);
		this.requestBundle = requestBundle;
		this.pushFlag = optional;
		this.sipInfo = sipInfo;
		this.uuid = oldIccid != null ? oldIccid : PushCallUtils.getUuid(context);
		this.fqdn = fqdn != null ? fqdn : PushCallUtils.getFcpFqdn(context);
		// buildJsonBody checks this for null before adding its extras.
		pushDataHandler = (CallServiceResolver) ObjectCache.get(2);
		HttpClient httpClient = createHttpClient();
		setHttpClient(httpClient);
	}

	private HttpClient createHttpClient() {
		List<String> serverCertChain = BaseComApplication.getHttpConfig(getContext());
		return new PlainHttpClientFactory(serverCertChain).create();
	}

	private String contentType() {
		return "application/json; charset=UTF-8";
	}

	/**
	 * Parse and I/O errors are only printed, so logging the body cannot abort a send.
	 */
	private void logEntity(HttpEntity post) {

		String charset = EntityUtils.getContentCharSet(post);

		try {
			String data = EntityUtils.toString(post, charset);
			Logger.debug(logTag, "---------- content ----------");
			Logger.debug(logTag, data);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void logHeaders(Header[] headers) {
		for (Header head : headers) {
			Logger.debug(logTag, head.getName() + ":" + head.getValue());
		}
	}

	private void logRequest(HttpRequestBase request) {

		Logger.debug(logTag, request.getRequestLine().toString());
		logHeaders(request.getAllHeaders());

		// The cast relies on createRequest producing an HttpPost.
		logEntity(((HttpPost) request).getEntity());
	}

	/**
	 * Only an OK level from checkResponse yields a result. A send that throws
	 * IllegalArgumentException maps to INVALID_ARGUMENT, IllegalStateException maps to
	 * PROTOCOL_ERROR, and an OssException is rethrown unchanged.
	 */
	public Result execute() {
		HttpRequestBase request = buildRequest();

		logRequest(request);

		HttpResponse response;
		try {
			response = send(request);
		} catch (IllegalArgumentException e) {
			Logger.warn(logTag, "BasicResponseContent : send -> " + "IllegalArgumentException.");
			e.printStackTrace();
			throw new OssException(ErrorLevel.INVALID_ARGUMENT, "Invalid SipServer Name (IllegalArgumentException).");
		} catch (IllegalStateException e) {
			Logger.warn(logTag, "BasicResponseContent : send -> " + "IllegalStateException.");
			e.printStackTrace();
			throw new OssException(ErrorLevel.PROTOCOL_ERROR, "IllegalStateException", e);
		} catch (OssException e) {
			Logger.warn(logTag, "BasicResponseContent : send -> BasicHttpException.");
			e.printStackTrace();
			throw e;
		}

		// CRITICAL_ERROR is thrown without a status code, while other non-OK levels reach the
		// default branch carrying the HTTP status.
		ErrorLevel ret = checkResponse(response, true);
		if (ErrorLevel.CRITICAL_ERROR == ret) {
			throw new OssException(ret);
		}

		Logger.debug(logTag, response.getStatusLine().toString());
		int statusCode = response.getStatusLine().getStatusCode();
		Result result;
		switch (ret) {
			case OK:
				logHeaders(response.getAllHeaders());
				// If there are several Content-Type headers the last one is used. A missing header
				// is only logged, and null is passed on.
				Header header = response.getLastHeader("Content-Type");
				if (header == null) {
					Logger.warn(logTag, "Content-Type header is not found.");
				}
				HttpEntity entity = response.getEntity();
				try {
					result = parseResponse(header != null ? header.getValue() : null, entity);
					((PushCallResponse) result).setHttpStatus(statusCode);
				} catch (OssException e) {
					// A parse failure has no status of its own, so the reply's status is attached
					// before rethrowing.
					e.setStatusCode(statusCode);
					throw e;
				}
				break;
			default:
				throw new OssException(ret, statusCode);
		}
		return result;
	}

	/**
	 * The worker calls this with "register" and then "get" on the same instance.
	 */
	public Result sendRequest(String method) {
		this.method = method;
		return execute();
	}

	/**
	 * A JSONException leaves the body null. Any required value that is null then aborts with an
	 * OssException at level OK carrying the localized parameter-error message.
	 */
	protected String buildJsonBody() throws OssException {
		String registId = PushCallUtils.getRegistrationStatus(getContext(), pushFlag);
		String osId = PushCallUtils.getDeviceModel(getContext());
		String aplId = PushCallUtils.getAppName(getContext());
		String ifVersion = PushCallUtils.getProductName(getContext());
		JSONObject json = null;
		String body;
		try {
			json = new JSONObject();
			json.put("method", method);
			json.put("pushid", registId);
			json.put("osid", osId);
			json.put("aplid", aplId);
			json.put("sipinfo", sipInfo);
			json.put("uuid", uuid);
			json.put("fqdn", fqdn);
			json.put("ifver", ifVersion);
			json.put("pushflag", pushFlag);
			if (pushDataHandler != null) {
				// The flag goes into the shared bundle before the handler adds its fields, so the
				// handler sees the same value.
				requestBundle.putString("pushflag", pushFlag);
				pushDataHandler.addCallExtras(getContext(), json, requestBundle);
			}
			body = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			body = null;
		}

		// JSONObject.put with a null value drops the key, so a missing value shows up in the
		// warning as an absent key.
		if (method == null || registId == null || osId == null || aplId == null || sipInfo == null || uuid == null ||
				fqdn == null || ifVersion == null || pushFlag == null) {
			Logger.warn(logTag, "Abort. Parameter lacks: " + body);
			throw new OssException(ErrorLevel.OK, getContext().getString(ResourceIds.StringIds.pushCallParameterError()));
		}
		return body;
	}

	/**
	 * A length of -1 means the length is unknown, and the reply is rejected with APP_ERROR. A
	 * zero-length body decodes to an empty string, which JSONObject rejects, so it also ends as
	 * APP_ERROR, as do read and parse failures.
	 */
	protected Result parseResponse(String responseContentTypeName, HttpEntity entity) {
		long length = entity.getContentLength();
		Logger.debug(logTag, "Content-Length=[" + length + "]");
		if (length == -1) {
			throw new OssException(ErrorLevel.APP_ERROR);
		} else {
			PushCallHttpRequest.PushCallResponse compatResponse;
			String charset = EntityUtils.getContentCharSet(entity);
			try {
				String data = EntityUtils.toString(entity, charset);
				Logger.debug(logTag, "---------- content ----------");
				Logger.debug(logTag, data);
				compatResponse = new PushCallResponse(responseContentTypeName, data);
			} catch (ParseException e) {
				Logger.error(logTag, "Failed on handleResponseContent", e);
				throw new OssException(ErrorLevel.APP_ERROR);
			} catch (JSONException e) {
				throw new OssException(ErrorLevel.APP_ERROR);
			} catch (IOException e) {
				Logger.error(logTag, "Failed on handleResponseContent", e);
				throw new OssException(ErrorLevel.APP_ERROR);
			}
			return compatResponse;
		}
	}

	public void release() {
		close();
	}

	@Override
	protected void setHeaders(HttpRequestBase request) {
		request.addHeader("Cache-Control", "max-age=0");
		request.addHeader("User-Agent", PushCallUtils.getUserAgent(getContext()));
	}

	@Override
	protected HttpRequestBase createRequest() {
		return new HttpPost(getUri());
	}

	@Override
	protected Integer getTimeout() {
		return PushCallUtils.getSendTimeoutSeconds(getContext());
	}

	@Override
	protected String getPath() {
		// The address is scheme and host only.
		return null;
	}

	@Override
	protected URI getUri() {
		String urlStr = getScheme() + "://" + getHost();
		URI uri;
		try {
			uri = new URI(urlStr);
		} catch (URISyntaxException e) {
			throw new OssException(ErrorLevel.PROTOCOL_ERROR, "Failed to parse URI(" + urlStr + ")", e);
		}
		try {
			new URL(urlStr);
		} catch (MalformedURLException e) {
			throw new OssException(ErrorLevel.PROTOCOL_ERROR, "Failed to parse URI(" + urlStr + ")", e);
		}
		return uri;
	}

	@Override
	protected String getHost() {
		return PushCallUtils.getPushCallServerOrDefault(getContext());
	}

	@Override
	protected Integer getRetryCount() {
		return 0;
	}

	@Override
	protected boolean isSecure() {
		return PushCallUtils.isNotifyEnabled(getContext());
	}

	/**
	 * An unsupported charset becomes CRITICAL_ERROR, and the missing-parameter OssException from
	 * buildJsonBody passes through unchanged.
	 */
	@Override
	protected void setBody(HttpRequestBase request) {
		try {
			String strBody = buildJsonBody();
			StringEntity strEntity = new StringEntity(strBody, "UTF-8");
			strEntity.setContentType(contentType());
			((HttpPost) request).setEntity(strEntity);
		} catch (UnsupportedCharsetException uee) {
			throw new OssException(ErrorLevel.CRITICAL_ERROR, "Failed to set form parameters to body.");
		}
	}
}
