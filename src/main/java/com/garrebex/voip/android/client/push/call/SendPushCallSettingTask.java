package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import pcall.network.OssException;
import app.util.Logger;

/**
 * Sends the push-call on/off setting of the current account for a screen: a "register" request
 * and then a "get" request to the push-call server, off the main thread. The callback runs on the
 * main thread.
 */
public class SendPushCallSettingTask {

	public interface Callback {
		void onFailed(OssException e);

		void onSuccess();
	}

	private final Context context;
	private Callback callback;

	public SendPushCallSettingTask(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * @param onOff "on" or "off"
	 */
	public void send(final String onOff) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				OssException error = null;
				PushCallHttpRequest request = new PushCallHttpRequest(context, new Bundle(), onOff,
						PushCallUtils.encrypt(context, PushCallUtils.getSipInfo(context)), null, null);
				try {
					PushCallUtils.validateServerResponse(context,
							(PushCallHttpRequest.PushCallResponse) request.sendRequest("register"), onOff, "register");
					PushCallUtils.validateServerResponse(context,
							(PushCallHttpRequest.PushCallResponse) request.sendRequest("get"), onOff, "get");
				} catch (OssException e) {
					Logger.warn("SendPushCallSettingTask", "Failed to send push call setting. reason=[" + e.getReason() + "]");
					error = e;
				} finally {
					request.release();
				}
				final OssException result = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null) {
							return;
						}
						if (result == null) {
							callback.onSuccess();
						} else {
							callback.onFailed(result);
						}
					}
				});
			}
		}).start();
	}
}
